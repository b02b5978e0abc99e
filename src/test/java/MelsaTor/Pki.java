package MelsaTor;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Test certificates made once with the openssl command: a root that issued sign, enc (its key under
 * the password "secret") and tsa, and a self-signed other. RSA-1024, to stay small and fast.
 */
final class Pki {
    static final File DIR = make();

    private static File make() {
        try {
            File dir = Files.createTempDirectory("pki").toFile();
            run(dir, "openssl req -x509 -newkey rsa:1024 -nodes -keyout root.key -out root.crt -subj /CN=Root -days 30\n"
                    + "for n in sign enc tsa other; do openssl req -newkey rsa:1024 -nodes -keyout $n.key -out $n.csr -subj /CN=$n/O=Org; done\n"
                    + "printf 'extendedKeyUsage=clientAuth\\n' > sign.ext; printf 'extendedKeyUsage=critical,timeStamping\\n' > tsa.ext; : > enc.ext\n"
                    + "for n in sign enc tsa; do openssl x509 -req -in $n.csr -CA root.crt -CAkey root.key -out $n.crt -days 30 -extfile $n.ext; done\n"
                    + "openssl x509 -req -in other.csr -signkey other.key -out other.crt -days 30\n"
                    + "openssl pkey -in enc.key -out enc.pem -aes128 -passout pass:secret && mv enc.pem enc.key");
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a shell script in dir and gives its output; it must succeed. */
    static byte[] run(File dir, String script) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", script).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = readAll(p.getInputStream());
        assertEquals(0, p.waitFor(), script);
        return out;
    }

    static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(DIR, name).toPath());
    }
}
