/*
 * Covers the SDF vehicle-key functions. SDF_ManageKeK stores KEK records by mode and reads them
 * back by tag, and also gives the same 32-byte value each time for one user string. The proxy and
 * ECU calls return a private key encrypted to a temporary SM2 key, plus its public key. checkPair
 * opens that encrypted key with the temporary private key, then signs and verifies to show that it
 * belongs to the returned public key.
 */
package MelsaTor;

import MelsaTor.TopCspSdk0018Def.*;
import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static MelsaTor.TopCspSdk0018Sgd.*;
import static org.junit.jupiter.api.Assertions.*;

class VehicleKeyTest extends SdfTestBase {
    static final byte[] TAG = "vehicle-tag".getBytes();

    @Test
    void kekRecords() {
        // Mode 1 stores one record each for indexes 12 and 13 under the same tag, with a 16-byte
        // key and 8-byte MAC; 136 is the byte size of one record.
        for (int index = 12; index <= 13; index++) {
            ManageKey.ByReference in = new ManageKey.ByReference(), out = new ManageKey.ByReference();
            in.setIndex(index);
            in.setKeyLen(16);
            in.setMacLen(8);
            in.setKeyTag(TAG);
            assertEquals(0, api.SDF_ManageKeK(session, 1, in, in.getSizeof(), out, new IntByReference(136)));
        }
        ManageKey.ByReference one = new ManageKey.ByReference();
        IntByReference size = new IntByReference(136);
        // Mode 3 fetches one record by tag; its generation time and the first 8 MAC bytes must be
        // filled in.
        assertEquals(0, api.SDF_ManageKeK(session, 3, TAG, TAG.length, one, size));
        assertNotEquals(0, one.getKeyGentime());
        assertFalse(Arrays.equals(new byte[8], Arrays.copyOf(one.getKeyMac(), 8)));
        ManageKey[] all = (ManageKey[]) new ManageKey().toArray(4);
        // Mode 4 gets room for 4 records (4 * 136) and must return 272 bytes, two records, with
        // indexes 12 + 13 = 25.
        size.setValue(4 * 136);
        assertEquals(0, api.SDF_ManageKeK(session, 4, TAG, TAG.length, all, size));
        assertEquals(272, size.getValue());
        assertEquals(25, all[0].getIndex() + all[1].getIndex());
        assertNotEquals(0, api.SDF_ManageKeK(session, 3, "other".getBytes(), 5, one, size));

        byte[] a = new byte[32], b = new byte[32], c = new byte[32];
        // Mode 2 returns 32 bytes for a user string: repeating "user-a" gives the same bytes, and
        // "user-b" gives different ones.
        assertEquals(0, api.SDF_ManageKeK(session, 2, "user-a".getBytes(), 6, a, size));
        assertEquals(32, size.getValue());
        assertEquals(0, api.SDF_ManageKeK(session, 2, "user-b".getBytes(), 6, b, size));
        assertEquals(0, api.SDF_ManageKeK(session, 2, "user-a".getBytes(), 6, c, size));
        assertFalse(Arrays.equals(a, b));
        assertArrayEquals(a, c);
    }

    /**
     * Splits a 64-byte X||Y into two 32-byte coordinates of a 256-bit public key.
     */
    static ECCrefPublicKey.ByReference point(byte[] xy) {
        ECCrefPublicKey.ByReference p = new ECCrefPublicKey.ByReference();
        p.setBits(256);
        p.setX_new(Arrays.copyOf(xy, 32));
        p.setY_new(Arrays.copyOfRange(xy, 32, 64));
        return p;
    }

    /** Opens what a vehicle call encrypted to the temporary key and checks it signs for pubKey. */
    static void checkPair(ECCrefPrivateKey.ByReference tmpPri, byte[] ed1, byte[] ed2, byte[] pubKey, byte[] tmpCsp) {
        // tmpCsp is the ephemeral point, with ed2 as the M field and ed1 as the 32-byte C.
        // Decrypting with tmpPri gives the 32-byte private key, stored in the last 32 bytes of K.
        // Signing a zero digest with it and verifying under pubKey shows the two form one key
        // pair.
        ECCrefPublicKey c1 = point(tmpCsp);
        ECCCipher.ByReference cipher = new ECCCipher.ByReference();
        cipher.setX(c1.getX());
        cipher.setY(c1.getY());
        cipher.setM(ed2);
        cipher.setL(32);
        cipher.setC(ed1);
        ECCrefPrivateKey.ByReference pri = new ECCrefPrivateKey.ByReference();
        pri.setBits(256);
        System.arraycopy(Sm2Test.decrypt(tmpPri, cipher), 0, pri.K, 32, 32);
        ECCSignature.ByReference sig = new ECCSignature.ByReference();
        byte[] e = new byte[32];
        assertEquals(0, api.SDF_ExternalSign_ECC(session, SGD_SM2_1, pri, e, 32, sig));
        assertEquals(0, api.SDF_ExternalVerify_ECC(session, SGD_SM2_1, point(pubKey), e, 32, sig));
    }

    @Test
    void carProxyAndEcu() {
        ECCrefPublicKey.ByReference tmp = new ECCrefPublicKey.ByReference();
        ECCrefPrivateKey.ByReference tmpPri = Sm2Test.generate(tmp);
        byte[] tmpXy = new byte[64];
        // The X and Y arrays hold each 32-byte coordinate in their last 32 bytes, so those halves
        // are joined into the 64-byte X||Y the calls take.
        System.arraycopy(tmp.getX(), 32, tmpXy, 0, 32);
        System.arraycopy(tmp.getY(), 32, tmpXy, 32, 32);
        byte[] ed1 = new byte[32], ed2 = new byte[32], agent = new byte[64], ecu = new byte[64], tmpCsp = new byte[64];
        // The proxy call returns the encrypted key parts, the agent public key and tmpCsp. The ECU
        // call also takes the agent key, and flipping the last byte of that key must make it fail.
        assertEquals(0, api.SDF_GuangQi_Car_Proxy(session, 64, tmpXy, ed1, ed2, agent, tmpCsp));
        checkPair(tmpPri, ed1, ed2, agent, tmpCsp);
        assertEquals(0, api.SDF_GuangQi_Car_Ecu(session, 64, tmpXy, 64, agent, ed1, ed2, ecu, tmpCsp));
        checkPair(tmpPri, ed1, ed2, ecu, tmpCsp);
        agent[63] ^= 1;
        assertNotEquals(0, api.SDF_GuangQi_Car_Ecu(session, 64, tmpXy, 64, agent, ed1, ed2, ecu, tmpCsp));
    }
}
