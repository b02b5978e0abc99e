package MelsaTor;

import MelsaTor.TopCspSdk0018Def.*;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.Test;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class Sm2Test extends SdfTestBase {
    static final byte[] ID = "1234567812345678".getBytes(), DATA = "sm2 data".getBytes();

    static ECCrefPrivateKey.ByReference generate(ECCrefPublicKey.ByReference pub) {
        ECCrefPrivateKey.ByReference pri = new ECCrefPrivateKey.ByReference();
        assertEquals(0, api.SDF_GenerateKeyPair_ECC(session, SGD_SM2, 256, pub, pri));
        return pri;
    }

    static byte[] decrypt(ECCrefPrivateKey.ByReference pri, ECCCipher.ByReference cipher) {
        byte[] buf = new byte[64];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_ExternalDecrypt_ECC(session, SGD_SM2_3, pri, cipher, buf, len));
        return out(buf, len);
    }

    static void sameKey(Pointer a, Pointer b) {
        assertArrayEquals(SymmetricTest.DATA, RsaTest.decrypt(b, RsaTest.encrypt(a)));
    }

    @Test
    void signatures() {
        ECCrefPublicKey.ByReference pub = new ECCrefPublicKey.ByReference();
        ECCrefPrivateKey.ByReference pri = generate(pub);
        byte[] e = new byte[32];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_Hash_OneStep(session, SGD_SM3, pub, ID, ID.length, DATA, DATA.length, e, len));
        ECCSignature.ByReference sig = new ECCSignature.ByReference();
        assertEquals(0, api.SDF_ExternalSign_ECC(session, SGD_SM2_1, pri, e, 32, sig));
        assertEquals(0, api.SDF_ExternalVerify_ECC(session, SGD_SM2_1, pub, e, 32, sig));
        assertEquals(0, api.SDF_ExternalVerify_ECC_Ex(session, SGD_SM2_1, pub, 0, ID, ID.length, DATA, DATA.length, sig));
        e[0] ^= 1;
        assertNotEquals(0, api.SDF_ExternalVerify_ECC(session, SGD_SM2_1, pub, e, 32, sig));

        assertNotEquals(0, api.SDF_InternalSign_ECC(session, 6, e, 32, sig));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 6, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_InternalSign_ECC(session, 6, e, 32, sig));
        assertEquals(0, api.SDF_InternalVerify_ECC(session, 6, e, 32, sig));
        assertEquals(0, api.SDF_InternalSign_ECC_Ex(session, 6, 0, ID, ID.length, DATA, DATA.length, sig));
        assertEquals(0, api.SDF_ExportSignPublicKey_ECC(session, 6, pub));
        assertEquals(0, api.SDF_ExternalVerify_ECC_Ex(session, SGD_SM2_1, pub, 0, ID, ID.length, DATA, DATA.length, sig));
    }

    @Test
    void encryptionAndSessionKeys() {
        ECCrefPublicKey.ByReference pub = new ECCrefPublicKey.ByReference();
        ECCrefPrivateKey.ByReference pri = generate(pub);
        ECCCipher.ByReference cipher = new ECCCipher.ByReference(), moved = new ECCCipher.ByReference();
        assertEquals(0, api.SDF_ExternalEncrypt_ECC(session, SGD_SM2_3, pub, DATA, DATA.length, cipher));
        assertArrayEquals(DATA, decrypt(pri, cipher));
        byte[] buf = new byte[64];
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 7, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_InternalEncrypt_ECC_Ex(session, 7, SGD_SM2_3, DATA, DATA.length, cipher));
        assertEquals(0, api.SDF_InternalDecrypt_ECC_Ex(session, 7, SGD_SM2_3, cipher, buf, len));
        assertArrayEquals(DATA, out(buf, len));

        PointerByReference ref = new PointerByReference();
        Pointer first = handle(api.SDF_GenerateKeyWithIPK_ECC(session, 7, 128, cipher, ref), ref);
        sameKey(first, handle(api.SDF_ImportKeyWithISK_ECC(session, 7, cipher, ref), ref));
        assertEquals(0, api.SDF_ExchangeDigitEnvelopeBaseOnECC(session, 7, SGD_SM2_3, pub, cipher, moved));
        sameKey(first, SymmetricTest.importKey(decrypt(pri, moved)));
        Pointer second = handle(api.SDF_GenerateKeyWithEPK_ECC(session, 128, SGD_SM2_3, pub, cipher, ref), ref);
        sameKey(second, SymmetricTest.importKey(decrypt(pri, cipher)));
    }

    @Test
    void importKeyPair() {
        ECCrefPublicKey.ByReference internal = new ECCrefPublicKey.ByReference(), pub = new ECCrefPublicKey.ByReference();
        ECCrefPrivateKey.ByReference pri = generate(pub);
        assertEquals(0, api.SDF_ExportEncPublicKey_ECC(session, 8, internal));
        byte[] sm4 = SymmetricTest.KEY;
        EnvelopedKeyBlob.ByReference blob = new EnvelopedKeyBlob.ByReference();
        ECCCipher.ByReference cipher = new ECCCipher.ByReference();
        assertEquals(0, api.SDF_ExternalEncrypt_ECC(session, SGD_SM2_3, internal, sm4, 16, cipher));
        blob.setECCCipehrBlob(cipher);
        blob.setPubKey(pub);
        blob.setcbEncryptedPrivKey(SymmetricTest.crypt(true, SymmetricTest.importKey(sm4), SGD_SM4_ECB, pri.getK()));
        assertNotEquals(0, api.SDF_Import_Keypair_ECC(session, 8, blob));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 8, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_Import_Keypair_ECC(session, 8, blob));
        assertEquals(0, api.SDF_ExportEncPublicKey_ECC(session, 8, internal));
        assertArrayEquals(pub.getX(), internal.getX());
        assertArrayEquals(pub.getY(), internal.getY());
    }

    @Test
    void keyAgreement() {
        byte[] sponsor = "sponsor".getBytes(), responder = "responder".getBytes();
        ECCrefPublicKey.ByReference sPub = new ECCrefPublicKey.ByReference(), sTmp = new ECCrefPublicKey.ByReference();
        ECCrefPublicKey.ByReference rPub = new ECCrefPublicKey.ByReference(), rTmp = new ECCrefPublicKey.ByReference();
        PointerByReference ref = new PointerByReference();
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 9, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 10, PASSWORD, PASSWORD.length));
        Pointer agreement = handle(api.SDF_GenerateAgreementDataWithECC(session, 9, 128, sponsor, sponsor.length, sPub, sTmp, ref), ref);
        Pointer rKey = handle(api.SDF_GenerateAgreementDataAndKeyWithECC(session, 10, 128, responder, responder.length,
                sponsor, sponsor.length, sPub, sTmp, rPub, rTmp, ref), ref);
        Pointer sKey = handle(api.SDF_GenerateKeyWithECC(session, responder, responder.length, rPub, rTmp, agreement, ref), ref);
        sameKey(rKey, sKey);
        sameKey(sKey, rKey);
    }
}
