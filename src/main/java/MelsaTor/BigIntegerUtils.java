/*
 * Converts a BigInteger into a fixed 32-byte big-endian array by copying the bytes of toByteArray
 * into the right end of the array, dropping a leading zero sign byte, or returning null when the
 * value needs more than 32 bytes.
 */
package MelsaTor;

import java.math.BigInteger;

public class BigIntegerUtils {
    public static byte[] asUnsigned32ByteArray(BigInteger x) {
        byte[] ans = new byte[32];
        byte[] tmp = x.toByteArray();

        if (tmp.length > 33)
            return null;

        if (tmp.length != 33) {
            int i = ans.length - 1;
            int j = tmp.length - 1;
            while (j >= 0) {
                ans[i] = tmp[j];
                j--;
                i--;
            }
            return ans;
        }else{
            if (tmp[0] != 0)
                return null;
            System.arraycopy(tmp, 1, ans, 0, 32);
            return ans;
        }
    }
}
