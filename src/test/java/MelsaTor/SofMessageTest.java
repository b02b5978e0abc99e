/*
 * Signs and verifies data and files with the server key, seals and opens envelopes for enc.crt,
 * and makes signed messages in attached and detached form. Each test calls the SOF interface,
 * checks a zero return, reads the result from the shared buffer with out, then changes the input
 * or credentials and expects a nonzero return.
 */
package MelsaTor;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.Signature;

import static org.junit.jupiter.api.Assertions.*;

class SofMessageTest extends SofTestBase {
    static final byte[] DATA = "signed by the server".getBytes();

    @Test
    void signatures() throws Exception {
        byte[] cert = Pki.read("sign.crt");
        // The signature is checked both through the two SOF argument orders and through JCA
        // SHA256withRSA with the key from sign.crt, which shows it is a plain SHA256withRSA
        // signature over DATA.
        assertEquals(0, sof.SOF_SignData(session, DATA, DATA.length, buf, len));
        byte[] sig = out();
        assertEquals(0, sof.SOF_VerifySignedData(session, DATA, DATA.length, cert, cert.length, sig, sig.length));
        assertEquals(0, sof.SOF_VerifySignedData_ex(session, cert, cert.length, sig, sig.length, DATA, DATA.length));
        Signature java = Signature.getInstance("SHA256withRSA");
        java.initVerify(cert("sign.crt"));
        java.update(DATA);
        assertTrue(java.verify(sig));
        // Flipping one bit of byte 3 must make both verify calls fail.
        sig[3] ^= 1;
        assertNotEquals(0, sof.SOF_VerifySignedData(session, DATA, DATA.length, cert, cert.length, sig, sig.length));
        assertNotEquals(0, sof.SOF_VerifySignedData_ex(session, cert, cert.length, sig, sig.length, DATA, DATA.length));

        File file = File.createTempFile("signed", ".txt");
        Files.write(file.toPath(), DATA);
        byte[] name = file.getPath().getBytes();
        assertEquals(0, sof.SOF_SignFile(session, name, name.length, buf, len));
        // out() and len still hold the file signature, since nothing has written to buf since
        // SignFile; the second check reuses them after the file content has changed.
        assertEquals(0, sof.SOF_VerifySignedFile(session, name, name.length, cert, cert.length, out(), len.getValue()));
        Files.write(file.toPath(), "changed".getBytes());
        assertNotEquals(0, sof.SOF_VerifySignedFile(session, name, name.length, cert, cert.length, out(), len.getValue()));
        file.delete();
    }

    @Test
    void envelopes() throws Exception {
        byte[] cert = Pki.read("enc.crt");
        assertEquals(0, sof.SOF_EncryptData(session, cert, cert.length, DATA, DATA.length, buf, len));
        byte[] env = out();
        // The envelope opens only with the 6-byte password "secret"; "wrong" must fail.
        assertNotEquals(0, sof.SOF_DecryptData(session, "wrong".getBytes(), 5, env, env.length, buf, len));
        assertEquals(0, sof.SOF_DecryptData(session, "secret".getBytes(), 6, env, env.length, buf, len));
        assertArrayEquals(DATA, out());

        // The sealed and opened files are named from plain's path plus a suffix, and all three are
        // deleted at the end.
        File plain = File.createTempFile("plain", ".txt"), sealed = new File(plain + ".env"), opened = new File(plain + ".out");
        Files.write(plain.toPath(), DATA);
        byte[] in = plain.getPath().getBytes(), mid = sealed.getPath().getBytes(), back = opened.getPath().getBytes();
        assertEquals(0, sof.SOF_EncryptFile(session, in, in.length, cert, cert.length, mid, mid.length));
        assertEquals(0, sof.SOF_DecryptFile(session, "secret".getBytes(), 6, mid, mid.length, back, back.length));
        assertArrayEquals(DATA, Files.readAllBytes(opened.toPath()));
        plain.delete();
        sealed.delete();
        opened.delete();
    }

    @Test
    void signedMessages() throws Exception {
        assertEquals(0, sof.SOF_SignMessage(session, DATA, DATA.length, buf, len));
        byte[] attached = out();
        assertEquals(0, sof.SOF_SignMessageDetach(session, DATA, DATA.length, buf, len));
        byte[] detached = out();
        // Checking the attached message depends on the trust list: it fails without root and
        // passes with it. The test leaves root trusted.
        trustRoot(false);
        assertNotEquals(0, sof.SOF_VerifySignedMessage(session, attached, attached.length));
        trustRoot(true);
        assertEquals(0, sof.SOF_VerifySignedMessage(session, attached, attached.length));
        assertEquals(0, sof.SOF_VerifySignedMessageDetach(session, detached, detached.length, DATA, DATA.length));
        // The detached signature must fail against content other than DATA.
        assertNotEquals(0, sof.SOF_VerifySignedMessageDetach(session, detached, detached.length, "other".getBytes(), 5));
        // Info type 1 returns the signed content and type 2 the signer certificate in DER.
        assertEquals(0, sof.SOF_GetInfoFromSignedMessage(session, attached, attached.length, 1, buf, len));
        assertArrayEquals(DATA, out());
        assertEquals(0, sof.SOF_GetInfoFromSignedMessage(session, attached, attached.length, 2, buf, len));
        assertArrayEquals(cert("sign.crt").getEncoded(), out());
    }
}
