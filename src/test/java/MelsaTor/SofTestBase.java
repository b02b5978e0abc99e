/*
 * Shared base for the signature-server tests: before each test class runs it opens one session and
 * keeps it in a static field, and it gives every test instance an output buffer with a length
 * holder. The helpers parse test certificates, put root.crt into or take it out of the trust list,
 * and copy or decode the part of the buffer that the last call wrote.
 */
package MelsaTor;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.BeforeAll;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Opens a signature-server session on the test certificates' folder through TopSvsSdk0020Interface.
 */
abstract class SofTestBase {
    static final TopSvsSdk0020Interface sof = TopSvsSdk0020Interface.TopCspSdk0020Inter;
    /**
     * Shared by all tests of a class; each call to openSession replaces it.
     */
    static Pointer session;
    /**
     * SOF calls write their output here with the byte count in len; 16384 bytes must be enough for
     * the largest result.
     */
    final byte[] buf = new byte[16384];
    final IntByReference len = new IntByReference();

    @BeforeAll
    static void openSession() {
        PointerByReference ref = new PointerByReference();
        byte[] dir = Pki.DIR.getPath().getBytes();
        assertEquals(0, sof.SOF_OpenSession(ref, dir, dir.length));
        session = ref.getValue();
    }

    static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Pki.read(name)));
    }

    static void trustRoot(boolean trusted) throws Exception {
        byte[] root = Pki.read("root.crt");
        // The delete's return is ignored, so this works whether or not root is already in the
        // list. The name is 4 bytes with no NUL here, while the add below ends it with a NUL.
        sof.SOF_DelCertTrustList(session, "root".getBytes(), 4);
        if (trusted) {
            assertEquals(0, sof.SOF_SetCertTrustList(session, root, "root\0".getBytes(), root.length));
        }
    }

    /**
     * Copies only the first len bytes, so it must be called before the next call writes over buf
     * and len.
     */
    byte[] out() {
        return Arrays.copyOf(buf, len.getValue());
    }

    String text() {
        // Decodes with the platform default charset.
        return new String(out());
    }
}
