package MelsaTor;

import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.Test;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.security.MessageDigest;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class HashTest extends SdfTestBase {
    static final byte[] DATA = "a message hashed in parts and at once".getBytes();

    static byte[] oneStep(int alg, byte[] data) {
        byte[] md = new byte[64];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_Hash_OneStep(session, alg, null, null, 0, data, data.length, md, len));
        return out(md, len);
    }

    @Test
    void sm3Vector() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                CspUtils.bytesToHex(oneStep(SGD_SM3, "abc".getBytes())));
    }

    @Test
    void partsEqualOneStep() {
        byte[] md = new byte[64];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_HashInit(session, SGD_SM3, null, null, 0));
        assertEquals(0, api.SDF_HashUpdate(session, DATA, 10));
        assertEquals(0, api.SDF_HashUpdate(session, java.util.Arrays.copyOfRange(DATA, 10, DATA.length), DATA.length - 10));
        assertEquals(0, api.SDF_HashFinal(session, md, len));
        assertArrayEquals(oneStep(SGD_SM3, DATA), out(md, len));
        assertNotEquals(0, api.SDF_HashUpdate(session, DATA, DATA.length));
        assertNotEquals(0, api.SDF_HashFinal(session, md, len));
    }

    @Test
    void sha256() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), oneStep(SGD_SHA256, DATA));
    }

    @Test
    void hmacSha256() throws Exception {
        byte[] key = "hmac key".getBytes();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] expected = mac.doFinal(DATA);
        byte[] md = new byte[64];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_HmacInit(session, SGD_SHA256, key, key.length));
        assertEquals(0, api.SDF_HmacUpdate(session, DATA, DATA.length));
        assertEquals(0, api.SDF_HmacFinal(session, md, len));
        assertArrayEquals(expected, out(md, len));
        assertEquals(0, api.SDF_Hmac_OneStep(session, SGD_SHA256, key, key.length, DATA, DATA.length, md, len));
        assertArrayEquals(expected, out(md, len));
        assertEquals(0, api.SDF_HmacInitCtx(session, SGD_SHA256, key, key.length));
        assertEquals(0, api.SDF_HmacUpdateCtx(session, DATA, DATA.length));
        assertEquals(0, api.SDF_HmacFinalCtx(session, md, len));
        assertArrayEquals(expected, out(md, len));
        assertEquals(0, api.SDF_HmacCtx_OneStep(session, SGD_SHA256, key, key.length, DATA, DATA.length, md, len));
        assertArrayEquals(expected, out(md, len));
    }
}
