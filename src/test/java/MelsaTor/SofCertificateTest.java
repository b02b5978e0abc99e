/*
 * Covers the certificate functions of the signature-server session: managing the trust list,
 * validating certificates against an application policy, choosing the sign and encrypt algorithms,
 * and reading fields from the server's signing certificate. Every call writes into the shared buf
 * and len from SofTestBase, and out or text reads each result before the next call. The static
 * session is shared by all tests in the class, so a trust entry or method a test sets stays in
 * force for the tests that run after it.
 */
package MelsaTor;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.Test;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class SofCertificateTest extends SofTestBase {

    /**
     * Sets the policy first, as OIDs joined by '|' or empty for none. result starts at -2, so if
     * the call never writes it the method returns a nonzero value.
     */
    int validate(String name, String policy) throws Exception {
        byte[] cert = Pki.read(name);
        IntByReference result = new IntByReference(-2);
        assertEquals(0, sof.SOF_InitCertAppPolicy(session, policy.getBytes(), policy.length()));
        assertEquals(0, sof.SOF_ValidateCert(session, cert, cert.length, result));
        return result.getValue();
    }

    @Test
    void missingFolder() {
        // Opening a folder that does not exist must fail and record the same code as the last
        // error. openSession then opens a new session on the test folder and stores it in the
        // static session.
        byte[] dir = "/nonexistent/server".getBytes();
        int rv = sof.SOF_OpenSession(new PointerByReference(), dir, dir.length);
        assertNotEquals(0, rv);
        assertEquals(rv, sof.SOF_GetLastError());
        openSession();
    }

    @Test
    void trustListAndValidation() throws Exception {
        trustRoot(true);
        byte[] other = Pki.read("other.crt");
        // The alias is NUL-terminated when added but passed as 5 bytes with no NUL when deleted.
        // Aliases come back joined by '|', here "root|other".
        assertEquals(0, sof.SOF_SetCertTrustList(session, other, "other\0".getBytes(), other.length));
        assertEquals(0, sof.SOF_GetCertTrustListAltNames(session, buf, len));
        assertEquals("root|other", text());
        assertEquals(0, sof.SOF_GetCertTrustList(session, "root\0".getBytes(), buf, len));
        assertArrayEquals(cert("root.crt").getEncoded(), out());
        assertEquals(0, sof.SOF_DelCertTrustList(session, "other".getBytes(), 5));
        // sign.crt passes with no policy and with a two-OID policy, but a policy holding only the
        // first OID rejects it.
        assertEquals(0, validate("sign.crt", ""));
        assertEquals(0, validate("sign.crt", "1.3.6.1.5.5.7.3.8|1.3.6.1.5.5.7.3.2"));
        assertNotEquals(0, validate("sign.crt", "1.3.6.1.5.5.7.3.8"));
        // other.crt fails even with no policy; its trust entry was deleted above.
        assertNotEquals(0, validate("other.crt", ""));
        // Once root is removed from the list, sign.crt no longer validates and looking up "root"
        // fails.
        trustRoot(false);
        assertNotEquals(0, validate("sign.crt", ""));
        assertNotEquals(0, sof.SOF_GetCertTrustList(session, "root\0".getBytes(), buf, len));
    }

    @Test
    void methods() {
        IntByReference alg = new IntByReference();
        // RSA with SHA-1 is accepted and read back unchanged; SM3_SM2 and SM1_CBC are refused. The
        // test ends with RSA|SHA256 and SM4_CBC set on the shared session.
        assertEquals(0, sof.SOF_SetSignMethod(session, SGD_RSA | SGD_SHA1));
        assertEquals(0, sof.SOF_GetSignMethod(session, alg));
        assertEquals(SGD_RSA | SGD_SHA1, alg.getValue());
        assertNotEquals(0, sof.SOF_SetSignMethod(session, SGD_SM3_SM2));
        assertEquals(0, sof.SOF_SetSignMethod(session, SGD_RSA | SGD_SHA256));
        assertEquals(0, sof.SOF_SetEncryptMethod(session, SGD_AES_CBC));
        assertEquals(0, sof.SOF_GetEncryptMethod(session, alg));
        assertEquals(SGD_AES_CBC, alg.getValue());
        assertNotEquals(0, sof.SOF_SetEncryptMethod(session, SGD_SM1_CBC));
        assertEquals(0, sof.SOF_SetEncryptMethod(session, SGD_SM4_CBC));
    }

    @Test
    void certificateInfo() throws Exception {
        X509Certificate sign = cert("sign.crt");
        // Index 1 returns the DER of sign.crt. It is copied to der because each later call writes
        // over buf.
        assertEquals(0, sof.SOF_GetServerCertificate(session, 1, buf, len));
        assertArrayEquals(sign.getEncoded(), out());
        byte[] der = out();
        // Type 0x31 gives the common name, type 2 the serial number as hex, and type 6 the
        // validity as notBefore|notAfter in UTC yyyyMMddHHmmssZ form. Type 99 is refused.
        assertEquals(0, sof.SOF_GetCertInfo(session, der, der.length, 0x31, buf, len));
        assertEquals("sign", text());
        assertEquals(0, sof.SOF_GetCertInfo(session, der, der.length, 2, buf, len));
        assertEquals(sign.getSerialNumber(), new java.math.BigInteger(text(), 16));
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(0, sof.SOF_GetCertInfo(session, der, der.length, 6, buf, len));
        assertEquals(time.format(sign.getNotBefore()) + "|" + time.format(sign.getNotAfter()), text());
        assertEquals(0, sof.SOF_GetCertInfoByOid(session, der, der.length, "2.5.4.3".getBytes(), 7, buf, len));
        assertEquals("sign", text());
        assertNotEquals(0, sof.SOF_GetCertInfo(session, der, der.length, 99, buf, len));
    }
}
