package MelsaTor;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Opens the device and a session through TopCspSdk0018Api, as a caller does, for each test class.
 */
abstract class SdfTestBase {
    static final TopCspSdk0018Api api = new TopCspSdk0018Api();
    static final byte[] PASSWORD = "11111111".getBytes();
    static Pointer device, session;

    @BeforeAll
    static void open() {
        PointerByReference ref = new PointerByReference();
        assertEquals(0, api.SDF_OpenDevice(ref));
        device = ref.getValue();
        assertEquals(0, api.SDF_OpenSession(device, ref));
        session = ref.getValue();
    }

    @AfterAll
    static void close() {
        api.SDF_CloseSession(session);
        api.SDF_CloseDevice(device);
    }

    static Pointer handle(int rv, PointerByReference ref) {
        assertEquals(0, rv);
        return ref.getValue();
    }

    static byte[] out(byte[] buf, IntByReference len) {
        return java.util.Arrays.copyOf(buf, len.getValue());
    }
}
