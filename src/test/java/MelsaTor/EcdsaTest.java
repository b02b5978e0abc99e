package MelsaTor;

import MelsaTor.TopCspSdk0018Def.*;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class EcdsaTest extends SdfTestBase {
    static final byte[] DIGEST = new byte[32];

    static {
        DIGEST[1] = 5;
    }

    /** A number right-aligned in an 80-byte field, through the project's 32-byte helper. */
    static byte[] field(BigInteger x) {
        byte[] f = new byte[80];
        System.arraycopy(BigIntegerUtils.asUnsigned32ByteArray(x), 0, f, 48, 32);
        return f;
    }

    @Test
    void generatedPairs() {
        for (int curve : new int[]{SGD_SECP256R1, SGD_BRAINPOOLP256T1}) {
            ClibECDSArefPublicKey.ByReference pub = new ClibECDSArefPublicKey.ByReference();
            ClibECDSArefPrivateKey.ByReference pri = new ClibECDSArefPrivateKey.ByReference();
            ClibECDSASignature.ByReference sig = new ClibECDSASignature.ByReference();
            assertEquals(0, api.SDF_GenerateKeyPair_ECDSA(session, curve, pub, pri));
            assertEquals(curve, pub.getCurve());
            assertEquals(0, api.SDF_ExternalSign_ECDSA(session, pri, DIGEST, 32, sig));
            assertEquals(0, api.SDF_ExternalVerify_ECDSA(session, pub, DIGEST, 32, sig));
            byte[] other = DIGEST.clone();
            other[0] ^= 1;
            assertNotEquals(0, api.SDF_ExternalVerify_ECDSA(session, pub, other, 32, sig));
        }
        assertNotEquals(0, api.SDF_GenerateKeyPair_ECDSA(session, SGD_ECDSA_ED25519,
                new ClibECDSArefPublicKey.ByReference(), new ClibECDSArefPrivateKey.ByReference()));
    }

    @Test
    void internalPair() {
        ClibECDSASignature.ByReference sig = new ClibECDSASignature.ByReference();
        assertNotEquals(0, api.SDF_InternalSign_ECDSA(session, 11, DIGEST, 32, sig));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 11, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_InternalSign_ECDSA(session, 11, DIGEST, 32, sig));
        assertEquals(0, api.SDF_InternalVerify_ECDSA(session, 11, DIGEST, 32, sig));
        ClibECDSArefPublicKey.ByReference pub = new ClibECDSArefPublicKey.ByReference();
        assertEquals(0, api.SDF_ExportSignPublicKey_ECDSA(session, 11, pub));
        assertEquals(0, api.SDF_ExternalVerify_ECDSA(session, pub, DIGEST, 32, sig));
    }

    @Test
    void javaSignatureVerifies() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair pair = gen.generateKeyPair();
        Signature signer = Signature.getInstance("NONEwithECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(DIGEST);
        byte[] der = signer.sign();
        int rLen = der[3], sLen = der[5 + rLen];
        ClibECDSASignature.ByReference sig = new ClibECDSASignature.ByReference();
        sig.setR(field(new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rLen))));
        sig.setS(field(new BigInteger(1, Arrays.copyOfRange(der, 6 + rLen, 6 + rLen + sLen))));
        ClibECDSArefPublicKey.ByReference pub = new ClibECDSArefPublicKey.ByReference();
        pub.setBits(256);
        pub.setCurve(SGD_SECP256R1);
        pub.setX(field(((ECPublicKey) pair.getPublic()).getW().getAffineX()));
        pub.setY(field(((ECPublicKey) pair.getPublic()).getW().getAffineY()));
        assertEquals(0, api.SDF_ExternalVerify_ECDSA(session, pub, DIGEST, 32, sig));
    }
}
