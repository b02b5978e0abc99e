package MelsaTor;

import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FileTest extends SdfTestBase {

    @Test
    void fileLifecycle() {
        String name = "data.bin";
        assertEquals(0, api.SDF_CreateFile(session, name, 8, 10));
        assertNotEquals(0, api.SDF_CreateFile(session, name, 8, 10));
        assertEquals(0, api.SDF_WriteFile(session, name, 8, 0, 4, "abcd".getBytes()));
        assertEquals(0, api.SDF_WriteFile(session, name, 8, 6, 4, "wxyz".getBytes()));
        assertNotEquals(0, api.SDF_WriteFile(session, name, 8, 8, 4, "past".getBytes()));
        byte[] buf = new byte[16];
        IntByReference len = new IntByReference(16);
        assertEquals(0, api.SDF_ReadFile(session, name, 8, 0, len, buf));
        assertArrayEquals("abcd\0\0wxyz".getBytes(), out(buf, len));
        len.setValue(6);
        assertEquals(0, api.SDF_ReadFile(session, name, 8, 7, len, buf));
        assertArrayEquals("xyz".getBytes(), out(buf, len));
        assertEquals(0, api.SDF_DeleteFile(session, name, 8));
        assertNotEquals(0, api.SDF_ReadFile(session, name, 8, 0, len, buf));
    }

    @Test
    void nameLengthOver128() {
        assertEquals(16777247, api.SDF_CreateFile(session, "x", 129, 10));
        assertEquals(16777247, api.SDF_ReadFile(session, "x", 129, 0, new IntByReference(1), new byte[1]));
        assertEquals(16777247, api.SDF_WriteFile(session, "x", 129, 0, 1, new byte[1]));
        assertEquals(16777247, api.SDF_DeleteFile(session, "x", 129));
    }
}
