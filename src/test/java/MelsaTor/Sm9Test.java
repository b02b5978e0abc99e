/*
 * Runs the SDF interface's SM9 identity-based operations against a device opened with a temporary
 * config that registers two user identities: signing, encryption, key wrapping and key exchange.
 * Each test pairs a producing call with its matching consuming call, then checks that a wrong
 * identity, PIN, user index or altered value gives a nonzero return. The instance fields buf, len,
 * pub, pubLen and ref are reused by every call in a test, so each result is read out before the
 * next call writes over them.
 */
package MelsaTor;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class Sm9Test extends SdfTestBase {
    /**
     * These identity strings match the config entries for users 1 and 2 written in openWithUsers,
     * so index 1 stands for ALICE and index 2 for BOB.
     */
    static final byte[] ALICE = "alice@example".getBytes(), BOB = "bob@example".getBytes(), DATA = "sm9 data".getBytes();
    /**
     * buf receives each operation's output with its length in len; pub receives an exported public
     * key, which later calls pass with a fixed length of 32.
     */
    final byte[] buf = new byte[128], pub = new byte[32];
    final IntByReference len = new IntByReference(), pubLen = new IntByReference();
    final PointerByReference ref = new PointerByReference();

    @BeforeAll
    static void openWithUsers() throws Exception {
        File conf = File.createTempFile("sm9", ".conf");
        conf.deleteOnExit();
        // The device must be opened with this file so that the user indexes used in the tests
        // resolve to these identities; deleteOnExit keeps the file until the JVM exits.
        Files.write(conf.toPath(), "sm9.user.1=alice@example\nsm9.user.2=bob@example\n".getBytes());
        PointerByReference ref = new PointerByReference();
        device = handle(api.SDF_OpenDevice_WithConfFile(ref, conf.getPath().getBytes()), ref);
        session = handle(api.SDF_OpenSession(device, ref), ref);
    }

    @Test
    void signatures() {
        // Signs with user 1's own key, so the signature verifies under ALICE and must fail under
        // BOB.
        assertEquals(0, api.SDF_InternalSign_SM9_With_User(session, 1, PASSWORD, 8, DATA, DATA.length, buf, len));
        byte[] sig = out(buf, len);
        assertEquals(0, api.SDF_ExportSignPublicKey_SM9(session, 1, pub, pubLen));
        assertEquals(0, api.SDF_ExternalVerify_SM9(session, pub, 32, ALICE, ALICE.length, DATA, DATA.length, sig, sig.length));
        assertEquals(0, api.SDF_InternalVerify_SM9_With_MSK(session, 1, ALICE, ALICE.length, DATA, DATA.length, sig, sig.length));
        assertNotEquals(0, api.SDF_ExternalVerify_SM9(session, pub, 32, BOB, BOB.length, DATA, DATA.length, sig, sig.length));
        // This variant takes the identity as an argument and signs for BOB under key index 1; the
        // check below passes a signature length of 32.
        assertEquals(0, api.SDF_InternalSign_SM9_With_MSK(session, 1, BOB, BOB.length, PASSWORD, 8, DATA, DATA.length, buf, len));
        assertEquals(0, api.SDF_ExternalVerify_SM9(session, pub, 32, BOB, BOB.length, DATA, DATA.length, out(buf, len), 32));
        // An eight-byte wrong PIN must be refused.
        assertNotEquals(0, api.SDF_InternalSign_SM9_With_User(session, 1, "wrongpin".getBytes(), 8, DATA, DATA.length, buf, len));
    }

    @Test
    void encryption() {
        assertEquals(0, api.SDF_ExportEncPublicKey_SM9(session, 1, pub, pubLen));
        assertEquals(0, api.SDF_ExternalEncrypt_SM9(session, pub, 32, ALICE, ALICE.length, DATA, DATA.length, buf, len));
        byte[] cipher = out(buf, len);
        assertEquals(0, api.SDF_InternalDecrypt_SM9_With_User(session, 1, PASSWORD, 8, cipher, cipher.length, buf, len));
        assertArrayEquals(DATA, out(buf, len));
        // User 2 is BOB, and the ciphertext was made for ALICE, so this decryption must fail.
        assertNotEquals(0, api.SDF_InternalDecrypt_SM9_With_User(session, 2, PASSWORD, 8, cipher, cipher.length, buf, len));
        // Encrypts and decrypts for BOB through the identity-taking variants, with the same key
        // index 1 on both sides.
        assertEquals(0, api.SDF_InternalEncrypt_SM9_With_MSK(session, 1, BOB, BOB.length, DATA, DATA.length, buf, len));
        cipher = out(buf, len);
        assertEquals(0, api.SDF_InternalDecrypt_SM9_With_MSK(session, 1, PASSWORD, 8, BOB, BOB.length, cipher, cipher.length, buf, len));
        assertArrayEquals(DATA, out(buf, len));
    }

    @Test
    void wrappedKeys() {
        assertEquals(0, api.SDF_ExportEncPublicKey_SM9(session, 1, pub, pubLen));
        // The wrapped key bytes go to buf with their length in len, and ref returns a key handle;
        // unwrapping those bytes must give the same key, as compared by Sm2Test.sameKey.
        Pointer first = handle(api.SDF_ExternalWrapKey_SM9(session, pub, 32, ALICE, ALICE.length, buf, len, ref), ref);
        // len.getValue() is read here, before the next wrap call writes a new length into len.
        Sm2Test.sameKey(first, handle(api.SDF_UnwrapWrapKey_SM9_With_User(session, 1, PASSWORD, 8, buf, len.getValue(), ref), ref));
        Pointer second = handle(api.SDF_InternalWrapKey_SM9_With_MSK(session, 1, BOB, BOB.length, buf, len, ref), ref);
        Sm2Test.sameKey(second, handle(api.SDF_UnwrapWrapKey_SM9_With_MSK(session, 1, PASSWORD, 8, BOB, BOB.length, buf, len.getValue(), ref), ref));
    }

    @Test
    void keyExchange() {
        // A (user 1, peer BOB) makes ra, rA and gA; B (user 2, peer ALICE) uses ra to make rb, sb
        // and s2; A finishes from all of them. Every output length goes into the same len, so the
        // later calls pass a fixed length of 32.
        byte[] ra = new byte[32], rA = new byte[32], gA = new byte[32], rb = new byte[32], sb = new byte[32], s2 = new byte[32];
        assertEquals(0, api.SDF_ECDH_GenParamA_SM9(session, 1, PASSWORD, 8, BOB, BOB.length, ra, len, rA, len, gA, len));
        Pointer keyB = handle(api.SDF_ECDH_GetKeyB_SM9(session, 2, PASSWORD, 8, ALICE, ALICE.length, ra, 32, rb, len, sb, len, s2, len, ref), ref);
        Pointer keyA = handle(api.SDF_ECDH_GetKeyA_SM9(session, 1, PASSWORD, 8, BOB, BOB.length, rA, 32, rb, 32, sb, 32, gA, 32, s2, 32, ra, 32, ref), ref);
        Sm2Test.sameKey(keyA, keyB);
        // Flipping one bit of B's sb must make A's side reject the exchange.
        sb[0] ^= 1;
        assertNotEquals(0, api.SDF_ECDH_GetKeyA_SM9(session, 1, PASSWORD, 8, BOB, BOB.length, rA, 32, rb, 32, sb, 32, gA, 32, s2, 32, ra, 32, ref));
    }
}
