package MelsaTor;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class DeviceTest extends SdfTestBase {

    @Test
    void deviceInfoAndRandom() {
        TopCspSdk0018Def.DeviceInfo.ByReference info = new TopCspSdk0018Def.DeviceInfo.ByReference();
        assertEquals(0, api.SDF_GetDeviceInfo(session, info));
        assertTrue(new String(info.getIssuerName()).length() > 0);
        assertEquals(info.getDeviceName().length, new String(info.getDeviceName()).trim().length());
        assertNotEquals(0, info.getSymAlgAbility() & TopCspSdk0018Sgd.SGD_SM4);
        byte[] a = new byte[24], b = new byte[24];
        assertEquals(0, api.SDF_GenerateRandom(session, 20, a));
        assertEquals(0, api.SDF_GenerateRandom(session, 20, b));
        assertFalse(Arrays.equals(a, b));
        assertArrayEquals(new byte[4], Arrays.copyOfRange(a, 20, 24));
        assertNotEquals(0, api.SDF_GenerateRandom(session, 0, a));
    }

    @Test
    void accessRight() {
        assertNotEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 1, "wrong".getBytes(), 5));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(session, 1, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_ReleasePrivateKeyAccessRight(session, 1));
    }

    @Test
    void settingsFile() throws Exception {
        File conf = File.createTempFile("device", ".conf");
        Files.write(conf.toPath(), "password=abcdefgh\n".getBytes());
        PointerByReference ref = new PointerByReference();
        Pointer dev = handle(api.SDF_OpenDevice_WithConfFile(ref, conf.getPath().getBytes()), ref);
        Pointer ses = handle(api.SDF_OpenSession(dev, ref), ref);
        assertNotEquals(0, api.SDF_GetPrivateKeyAccessRight(ses, 2, PASSWORD, PASSWORD.length));
        assertEquals(0, api.SDF_GetPrivateKeyAccessRight(ses, 2, "abcdefgh".getBytes(), 8));
        assertEquals(0, api.SDF_CloseSession(ses));
        assertEquals(0, api.SDF_CloseDevice(dev));
        assertNotEquals(0, api.SDF_OpenDevice_WithConfFile(ref, (conf.getPath() + ".missing").getBytes()));
        conf.delete();
        open();
    }
}
