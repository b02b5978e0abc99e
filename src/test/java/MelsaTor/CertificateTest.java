package MelsaTor;

import MelsaTor.TopCspSdk0018Def.*;
import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class CertificateTest extends SdfTestBase {
    final byte[] buf = new byte[8192];
    final IntByReference len = new IntByReference();

    /** The CSR's subject and public key as openssl reads them, after it checks the signature. */
    String csr(int type, int index) throws Exception {
        assertEquals(0, api.SDF_GuangQi_Cert_Get_CSR(session, "CN=device,O=Org\0".getBytes(), type, index, buf, len));
        Files.write(new File(Pki.DIR, "device.csr").toPath(), out(buf, len));
        return CspUtils.bytesToHex(Pki.run(Pki.DIR, "openssl req -inform DER -in device.csr -verify -noout -subject"
                + " && openssl req -inform DER -in device.csr -pubkey -noout | openssl pkey -pubin -outform DER"));
    }

    @Test
    void requestsAndPkcs12() throws Exception {
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 14, PASSWORD, 8));
        ECCrefPublicKey.ByReference sm2 = new ECCrefPublicKey.ByReference();
        assertEquals(0, api.SDF_ExportSignPublicKey_ECC(session, 14, sm2));
        String info = csr(SGD_SM2, 14);
        assertTrue(info.contains(CspUtils.bytesToHex("CN = device, O = Org".getBytes())));
        assertTrue(info.endsWith(CspUtils.bytesToHex(Arrays.copyOfRange(sm2.getX(), 32, 64)) + CspUtils.bytesToHex(Arrays.copyOfRange(sm2.getY(), 32, 64))));
        RSArefPublicKey.ByReference rsa = new RSArefPublicKey.ByReference();
        assertEquals(0, api.SDF_ExportSignPublicKey_RSA(session, 14, rsa));
        assertTrue(csr(SGD_RSA, 14).contains(CspUtils.bytesToHex(Arrays.copyOfRange(rsa.getM(), 1024 - 256, 1024))));

        Pki.run(Pki.DIR, "openssl x509 -req -inform DER -in device.csr -CA root.crt -CAkey root.key -out device.crt");
        byte[] cert = Arrays.copyOf(Pki.read("device.crt"), 4096);
        assertEquals(0, api.SDF_GuangQi_Cert_Get_pkcs12(session, cert, 14, "p12pass\0".getBytes(), buf, len));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(out(buf, len)), "p12pass".toCharArray());
        assertNotNull(store.getKey(store.aliases().nextElement(), "p12pass".toCharArray()));
        byte[] other = Arrays.copyOf(Pki.read("other.crt"), 4096);
        assertNotEquals(0, api.SDF_GuangQi_Cert_Get_pkcs12(session, other, 14, "p12pass\0".getBytes(), buf, len));
    }

    @Test
    void signAndEnvelope() throws Exception {
        byte[] data = "enveloped data".getBytes(), uuid = "uuid-1\0".getBytes(), cipher = new byte[64], env = new byte[8192];
        byte[] sign = Pki.read("sign.crt"), recip = Pki.read("other.crt"), key = Pki.read("other.key"), signKey = Pki.read("sign.key");
        IntByReference cipherLen = new IntByReference(), envLen = new IntByReference();
        assertEquals(0, api.SDF_SignAndEnveloped_P7(session, uuid, data, data.length, SGD_SM4_CBC, recip, recip.length,
                sign, sign.length, signKey, signKey.length, cipher, cipherLen, env, envLen));
        assertEquals(0, api.SDF_VerifyAndDenveloped_P7(session, uuid, cipher, cipherLen.getValue(), env, envLen.getValue(),
                sign, sign.length, key, key.length, buf, len));
        assertArrayEquals(data, out(buf, len));
        assertNotEquals(0, api.SDF_VerifyAndDenveloped_P7(session, "uuid-2\0".getBytes(), cipher, cipherLen.getValue(), env,
                envLen.getValue(), sign, sign.length, key, key.length, buf, len));
        assertNotEquals(0, api.SDF_VerifyAndDenveloped_P7(session, uuid, cipher, cipherLen.getValue(), env, envLen.getValue(),
                recip, recip.length, key, key.length, buf, len));
    }
}
