/*
 * Checks the SDF symmetric functions: SM4 and AES block encryption against a fixed vector and the
 * JCA, streamed against one-shot encryption, padding and MAC, keys wrapped under KEKs, and
 * per-field encryption of maps. Keys are imported as native handles with importKey, and crypt runs
 * a one-shot encrypt or decrypt with the shared all-zero IV.
 */
package MelsaTor;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.*;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class SymmetricTest extends SdfTestBase {
    /**
     * KEY is 16 bytes, IV is 16 zero bytes, and DATA is 32 bytes, two full 16-byte blocks, so the
     * unpadded CBC and ECB calls accept it.
     */
    static final byte[] KEY = CspUtils.hexToByteArray("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] IV = new byte[16];
    static final byte[] DATA = "thirty-two bytes of plain text!!".getBytes();

    static Pointer importKey(byte[] key) {
        PointerByReference ref = new PointerByReference();
        return handle(api.SDF_ImportKey(session, key, key.length, ref), ref);
    }

    static byte[] crypt(boolean enc, Pointer key, int alg, byte[] data) {
        // Gives 32 bytes of spare room beyond the input. Each call gets its own copy of IV, so the
        // shared array stays unchanged whatever the native call does with its IV argument.
        byte[] buf = new byte[data.length + 32];
        IntByReference len = new IntByReference();
        assertEquals(0, enc ? api.SDF_Encrypt(session, key, alg, IV.clone(), data, data.length, buf, len)
                : api.SDF_Decrypt(session, key, alg, IV.clone(), data, data.length, buf, len));
        return out(buf, len);
    }

    @Test
    void sm4Vector() {
        // A known-answer check: the plaintext is KEY itself, encrypted under KEY with SM4 in ECB
        // mode.
        assertEquals("681edf34d206965e86b3e94f536e4246", CspUtils.bytesToHex(crypt(true, importKey(KEY), SGD_SM4_ECB, KEY)));
    }

    @Test
    void aesCbcAgainstJava() throws Exception {
        // The JCA's AES/CBC/NoPadding, with the same key and zero IV, must give the same bytes as
        // the SDF call for the 32-byte DATA.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        assertArrayEquals(aes.doFinal(DATA), crypt(true, importKey(KEY), SGD_AES_CBC, DATA));
    }

    @Test
    void cbcRoundTripAndStream() {
        Pointer key = importKey(KEY);
        byte[] enc = crypt(true, key, SGD_SM4_CBC, DATA);
        assertArrayEquals(DATA, crypt(false, key, SGD_SM4_CBC, enc));
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[64];
        IntByReference len = new IntByReference();
        // Feeds 20 bytes and then 12, and appends each piece of output in order, including
        // Final's; the result must equal the one-shot ciphertext enc.
        assertEquals(0, api.SDF_EncryptInit(session, SGD_SM4_CBC, 0, IV, key));
        assertEquals(0, api.SDF_EncryptUpdate(session, DATA, 20, buf, len));
        stream.write(buf, 0, len.getValue());
        assertEquals(0, api.SDF_EncryptUpdate(session, Arrays.copyOfRange(DATA, 20, 32), 12, buf, len));
        stream.write(buf, 0, len.getValue());
        assertEquals(0, api.SDF_EncryptFinal(session, buf, len));
        stream.write(buf, 0, len.getValue());
        assertArrayEquals(enc, stream.toByteArray());
        // Decrypting all of enc in a single update returns the full plaintext, so Final must
        // return 0 bytes.
        assertEquals(0, api.SDF_DecryptInit(session, SGD_SM4_CBC, 0, IV, key));
        assertEquals(0, api.SDF_DecryptUpdate(session, enc, enc.length, buf, len));
        assertArrayEquals(DATA, out(buf, len));
        assertEquals(0, api.SDF_DecryptFinal(session, buf, len));
        assertEquals(0, len.getValue());
    }

    @Test
    void paddingAndMac() {
        Pointer key = importKey(KEY);
        byte[] buf = new byte[64];
        IntByReference len = new IntByReference();
        // Unpadded SM4-CBC refuses 20 bytes. The SM1 algorithm and an 8-byte key each return a
        // specific nonzero code.
        assertNotEquals(0, api.SDF_Encrypt(session, key, SGD_SM4_CBC, IV, DATA, 20, buf, len));
        assertEquals(0x01000009, api.SDF_Encrypt(session, key, SGD_SM1_ECB, IV, DATA, 32, buf, len));
        assertEquals(0x01000015, api.SDF_Encrypt(session, importKey(new byte[8]), SGD_SM4_ECB, IV, DATA, 32, buf, len));
        // The _Ex variant pads 20 bytes up to 32, and the matching decrypt removes the padding and
        // returns the original 20.
        assertEquals(0, api.SDF_Encrypt_Ex(session, key, SGD_SM4_CBC, IV, DATA, 20, buf, len));
        assertEquals(32, len.getValue());
        byte[] enc = out(buf, len);
        assertEquals(0, api.SDF_Decrypt_Ex(session, key, SGD_SM4_CBC, IV, enc, enc.length, buf, len));
        assertArrayEquals(Arrays.copyOf(DATA, 20), out(buf, len));
        // The SM4 MAC must equal the last CBC block, bytes 16 to 32, of encrypting DATA with the
        // same key and zero IV.
        assertEquals(0, api.SDF_CalculateMAC(session, key, SGD_SM4_MAC, IV, DATA, DATA.length, buf, len));
        assertArrayEquals(Arrays.copyOfRange(crypt(true, key, SGD_SM4_CBC, DATA), 16, 32), out(buf, len));
    }

    @Test
    void keysUnderKek() {
        byte[] wrapped = new byte[64];
        IntByReference len = new IntByReference();
        PointerByReference ref = new PointerByReference();
        // Generates a 128-bit key wrapped under KEK 1, then imports those bytes under the same
        // KEK; data encrypted with the first handle decrypting with the second shows they hold one
        // key.
        Pointer first = handle(api.SDF_GenerateKeyWithKEK(session, 128, SGD_SM4_ECB, 1, wrapped, len, ref), ref);
        Pointer second = handle(api.SDF_ImportKeyWithKEK(session, SGD_SM4_ECB, 1, wrapped, len.getValue(), ref), ref);
        assertArrayEquals(DATA, crypt(false, second, SGD_SM4_CBC, crypt(true, first, SGD_SM4_CBC, DATA)));
        byte[] buf = new byte[64];
        // Encrypts directly under KEK 2 with AES-256-CBC; that KEK exported as a session key must
        // decrypt the result, and its handle is then destroyed.
        assertEquals(0, api.SDF_Encrypt_KEK_NoPad(session, SGD_AES256_CBC, 2, IV, DATA, DATA.length, buf, len));
        Pointer kek = handle(api.SDF_KEK_To_SessionKey(session, 2, ref), ref);
        assertArrayEquals(DATA, crypt(false, kek, SGD_AES256_CBC, out(buf, len)));
        assertEquals(0, api.SDF_DestroyKey(session, kek));
    }

    @Test
    void mulField() throws Exception {
        // The second map is empty and "Zoë" is not ASCII, so the round trip also covers empty
        // records and non-ASCII text. Encrypted values must be 32 lowercase hex characters, here
        // for "42".
        Map<String, String> fields = new HashMap<>();
        fields.put("name", "Zoë");
        fields.put("id", "42");
        List<Map<String, String>> data = Arrays.asList(fields, new HashMap<String, String>());
        List<Map<String, String>> enc = api.SDF_EncryptKEK_MulField(session, SGD_SM4_CBC, 3, IV, data);
        assertTrue(enc.get(0).get("id").matches("[0-9a-f]{32}"));
        assertEquals(data, api.SDF_DecryptKEK_MulField(session, SGD_SM4_CBC, 3, IV, enc));
        // KEK index 65 makes the call return null instead of a list.
        assertNull(api.SDF_EncryptKEK_MulField(session, SGD_SM4_CBC, 65, IV, data));
    }
}
