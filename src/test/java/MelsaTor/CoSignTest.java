package MelsaTor;

import MelsaTor.TopCspSdk0018Def.*;
import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.Test;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class CoSignTest extends SdfTestBase {
    final ECCrefPrivateKey.ByReference d1 = new ECCrefPrivateKey.ByReference(), d2 = new ECCrefPrivateKey.ByReference();
    final ECCrefPublicKey.ByReference q1 = new ECCrefPublicKey.ByReference(), p1 = new ECCrefPublicKey.ByReference();
    final ECCrefPublicKey.ByReference q2 = new ECCrefPublicKey.ByReference(), pub = new ECCrefPublicKey.ByReference();
    final byte[] k1 = random(), k2 = random(), k3 = random();

    static byte[] random() {
        byte[] k = new byte[32];
        assertEquals(0, api.SDF_GenerateRandom(session, 32, k));
        return k;
    }

    void jointKey() {
        assertEquals(0, api.SDF_CoSignGetPQ_ECC_Ex(session, 32, k1, d1, q1, p1));
        assertEquals(0, api.SDF_CoSignGetQ_ECC_Ex(session, 32, k2, q2));
        assertEquals(0, api.SDF_CoSignGetPublicKey_ECC_Ex(session, d2, p1, pub));
    }

    @Test
    void coSign() {
        jointKey();
        byte[] e = random(), data = new byte[96];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_CoSignGetMidResult_ECC_Ex(session, q1, q2, d2, 32, k2, 32, k3, 32, e, len, data));
        assertEquals(96, len.getValue());
        ECCSignature.ByReference sig = new ECCSignature.ByReference();
        assertEquals(0, api.SDF_CoSign_ECC_Ex(session, 32, k1, 96, data, d1, sig));
        assertEquals(0, api.SDF_ExternalVerify_ECC(session, SGD_SM2_1, pub, e, 32, sig));
        assertNotEquals(0, api.SDF_ExternalVerify_ECC(session, SGD_SM2_1, pub, random(), 32, sig));
    }

    @Test
    void coDecrypt() {
        jointKey();
        byte[] plain = "co-decrypted".getBytes(), buf = new byte[64];
        ECCCipher.ByReference cipher = new ECCCipher.ByReference();
        ECCrefPublicKey.ByReference t1 = new ECCrefPublicKey.ByReference(), t2 = new ECCrefPublicKey.ByReference();
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_ExternalEncrypt_ECC(session, SGD_SM2_3, pub, plain, plain.length, cipher));
        assertEquals(0, api.SDF_CoDecryptGetT1_ECC_Ex(session, d1, cipher, t1));
        assertEquals(0, api.SDF_CoDecryptGetT2_ECC_Ex(session, d2, t1, t2));
        assertEquals(0, api.SDF_CoDecryptEnd_ECC_Ex(session, cipher, t2, buf, len));
        assertArrayEquals(plain, out(buf, len));
        cipher.C[0] ^= 1;
        assertNotEquals(0, api.SDF_CoDecryptEnd_ECC_Ex(session, cipher, t2, buf, len));
    }
}
