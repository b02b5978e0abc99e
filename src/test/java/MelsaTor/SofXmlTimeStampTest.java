/*
 * Signs XML with the server key and makes timestamp requests and responses on the signature-server
 * session, then verifies each result and reads fields back. Each check is followed by a check on
 * changed input: an edited XML body, a zero digest, or a 20-byte digest length.
 */
package MelsaTor;

import org.junit.jupiter.api.Test;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class SofXmlTimeStampTest extends SofTestBase {

    @Test
    void xmlSignature() throws Exception {
        byte[] xml = "<doc><item>value</item></doc>".getBytes();
        // Root is trusted before XML signing, so verification does not depend on an earlier test.
        trustRoot(true);
        assertEquals(0, sof.SOF_SignDataXML(session, xml, xml.length, buf, len));
        byte[] signed = out();
        assertEquals(0, sof.SOF_VerifySignedDataXML(session, signed, signed.length));
        // Changes the element text inside the signed document; verification must then fail.
        byte[] changed = text().replace(">value<", ">other<").getBytes();
        assertNotEquals(0, sof.SOF_VerifySignedDataXML(session, changed, changed.length));
        // Info type 1 returns text that contains the original document, and type 4 returns the
        // signer certificate.
        assertEquals(0, sof.SOF_GetXMLSignatureInfo(session, signed, signed.length, 1, buf, len));
        assertTrue(text().contains("<doc><item>value</item></doc>"));
        assertEquals(0, sof.SOF_GetXMLSignatureInfo(session, signed, signed.length, 4, buf, len));
        assertArrayEquals(cert("sign.crt").getEncoded(), out());
    }

    @Test
    void timeStamp() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("stamped".getBytes());
        // The request is built from a 32-byte SHA-256 digest, and the response must verify against
        // that digest but not against 32 zero bytes.
        assertEquals(0, sof.SOF_CreateTimeStampRequest(session, digest, 32, buf, len));
        byte[] request = out();
        assertEquals(0, sof.SOF_CreateTimeStampResponse(session, request, request.length, buf, len));
        byte[] response = out();
        assertEquals(0, sof.SOF_VerifyTimeStamp(session, response, response.length, digest, 32));
        assertNotEquals(0, sof.SOF_VerifyTimeStamp(session, response, response.length, new byte[32], 32));
        // Info type 3 returns the stamped digest, and type 1 returns a UTC time in yyyyMMddHHmmssZ
        // form that must be within 60 seconds of now.
        assertEquals(0, sof.SOF_GetTimeStampInfo(session, response, response.length, 3, buf, len));
        assertArrayEquals(digest, out());
        assertEquals(0, sof.SOF_GetTimeStampInfo(session, response, response.length, 1, buf, len));
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(time.parse(text()).getTime() - System.currentTimeMillis()) < 60000);
        // A digest length of 20 must be refused.
        assertNotEquals(0, sof.SOF_CreateTimeStampRequest(session, digest, 20, buf, len));
    }
}
