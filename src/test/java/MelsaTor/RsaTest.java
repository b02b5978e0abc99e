package MelsaTor;

import MelsaTor.TopCspSdk0018Def.RSArefPrivateKey;
import MelsaTor.TopCspSdk0018Def.RSArefPublicKey;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.Arrays;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class RsaTest extends SdfTestBase {
    static final byte[] DATA = "rsa data".getBytes();

    static BigInteger num(byte[] field) {
        return new BigInteger(1, field);
    }

    /** The key inside a PKCS#1 v1.5 block that the pair's private exponent opens. */
    static byte[] unwrap(byte[] c, RSArefPrivateKey pri) {
        byte[] m = num(c).modPow(num(pri.getD()), num(pri.getM())).toByteArray();
        int i = 1;
        while (m[i] != 0) i++;
        return Arrays.copyOfRange(m, i + 1, m.length);
    }

    static byte[] encrypt(Pointer key) {
        return SymmetricTest.crypt(true, key, SGD_SM4_CBC, SymmetricTest.DATA);
    }

    static byte[] decrypt(Pointer key, byte[] enc) {
        return SymmetricTest.crypt(false, key, SGD_SM4_CBC, enc);
    }

    @Test
    void generatedPairAgainstJavaMath() {
        RSArefPublicKey.ByReference pub = new RSArefPublicKey.ByReference();
        RSArefPrivateKey.ByReference pri = new RSArefPrivateKey.ByReference();
        assertEquals(0, api.SDF_GenerateKeyPair_RSA(session, 1024, pub, pri));
        RSArefPublicKey.ByReference filled = new RSArefPublicKey.ByReference();
        filled.setBits(pri.getBits());
        filled.setM(pri.getM());
        filled.setE(pri.getE());
        byte[] m = new byte[128], c = new byte[128];
        m[5] = 7;
        IntByReference len = new IntByReference();
        assertEquals(0, api.SDF_ExternalPublicKeyOperation_RSA(session, filled, m, 128, c, len));
        BigInteger n = num(pri.getM());
        assertEquals(num(m).modPow(num(pri.getE()), n), num(c));
        assertEquals(num(m), num(c).modPow(num(pri.getD()), n));
        assertEquals(n, num(pri.getPrime()[0]).multiply(num(pri.getPrime()[1])));
        RSArefPrivateKey copy = new RSArefPrivateKey();
        copy.setD(pri.getD());
        copy.setPrime(pri.getPrime());
        copy.setPexp(pri.getPexp());
        copy.setCoef(pri.getCoef());
        BigInteger p = num(copy.getPrime()[0]), q = num(copy.getPrime()[1]);
        assertEquals(num(copy.getD()).mod(q.subtract(BigInteger.ONE)), num(copy.getPexp()[1]));
        assertEquals(q.modInverse(p), num(copy.getCoef()));
    }

    @Test
    void internalSignature() {
        byte[] sig = new byte[256];
        IntByReference len = new IntByReference();
        RSArefPublicKey.ByReference pub = new RSArefPublicKey.ByReference();
        assertEquals(0, api.SDF_ExportSignPublicKey_RSA(session, 4, pub));
        assertNotEquals(0, api.SDF_InternalSign_RSA(session, 4, SGD_SHA256, DATA, DATA.length, sig, len));
        assertNotEquals(0, api.SDF_InternalPrivateKeyOperation_RSA(session, 4, sig, 256, sig, len));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 4, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_InternalSign_RSA(session, 4, SGD_SHA256, DATA, DATA.length, sig, len));
        assertEquals(0, api.SDF_ExternalVerify_RSA(session, SGD_SHA256, pub, DATA, DATA.length, sig, len.getValue()));
        sig[9] ^= 1;
        assertNotEquals(0, api.SDF_ExternalVerify_RSA(session, SGD_SHA256, pub, DATA, DATA.length, sig, len.getValue()));
        assertEquals(0, api.SDF_ReleasePrivateKeyAccessRight(session, 4));
    }

    @Test
    void sessionKeys() {
        byte[] wrapped = new byte[256], moved = new byte[256];
        IntByReference len = new IntByReference(), movedLen = new IntByReference();
        PointerByReference ref = new PointerByReference();
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 5, PASSWORD, PASSWORD.length));
        Pointer first = handle(api.SDF_GenerateKeyWithIPK_RSA(session, 5, 128, wrapped, len, ref), ref);
        Pointer second = handle(api.SDF_ImportKeyWithISK_RSA(session, 5, wrapped, len.getValue(), ref), ref);
        assertArrayEquals(SymmetricTest.DATA, decrypt(second, encrypt(first)));

        RSArefPublicKey.ByReference pub = new RSArefPublicKey.ByReference();
        RSArefPrivateKey.ByReference pri = new RSArefPrivateKey.ByReference();
        assertEquals(0, api.SDF_GenerateKeyPair_RSA(session, 1024, pub, pri));
        assertEquals(0, api.SDF_ExchangeDigitEnvelopeBaseOnRSA(session, 5, pub, wrapped, len.getValue(), moved, movedLen));
        Pointer third = SymmetricTest.importKey(unwrap(out(moved, movedLen), pri));
        assertArrayEquals(SymmetricTest.DATA, decrypt(third, encrypt(first)));

        Pointer fourth = handle(api.SDF_GenerateKeyWithEPK_RSA(session, 128, pub, wrapped, len, ref), ref);
        Pointer fifth = SymmetricTest.importKey(unwrap(out(wrapped, len), pri));
        assertArrayEquals(SymmetricTest.DATA, decrypt(fifth, encrypt(fourth)));
    }
}
