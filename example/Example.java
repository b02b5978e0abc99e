import MelsaTor.CspUtils;
import MelsaTor.TopCspSdk0018Api;
import MelsaTor.TopCspSdk0018Def;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * A caller of the library: opens the device and a session, prints the device information and
 * some random bytes, and closes both.
 */
public class Example {
    public static void main(String[] args) {
        TopCspSdk0018Api api = new TopCspSdk0018Api();
        PointerByReference ref = new PointerByReference();
        check(api.SDF_OpenDevice(ref), "SDF_OpenDevice");
        Pointer device = ref.getValue();
        check(api.SDF_OpenSession(device, ref), "SDF_OpenSession");
        Pointer session = ref.getValue();

        TopCspSdk0018Def.DeviceInfo.ByReference info = new TopCspSdk0018Def.DeviceInfo.ByReference();
        check(api.SDF_GetDeviceInfo(session, info), "SDF_GetDeviceInfo");
        System.out.println("issuer:   " + new String(info.getIssuerName()));
        System.out.println("device:   " + new String(info.getDeviceName()));
        System.out.println("serial:   " + new String(info.getDeviceSerial()));
        System.out.println("version:  " + info.getDerviceVersion() + ", standard " + info.getStandardVersion());
        System.out.printf("symmetric 0x%x, hash 0x%x, buffer %d%n", info.getSymAlgAbility(), info.getHashAlgAbility(), info.getBufferSize());

        byte[] random = new byte[16];
        check(api.SDF_GenerateRandom(session, random.length, random), "SDF_GenerateRandom");
        System.out.println("random:   " + CspUtils.bytesToHex(random));

        check(api.SDF_CloseSession(session), "SDF_CloseSession");
        check(api.SDF_CloseDevice(device), "SDF_CloseDevice");
    }

    private static void check(int rv, String call) {
        if (rv != 0) {
            throw new IllegalStateException(call + " failed: 0x" + Integer.toHexString(rv));
        }
    }
}
