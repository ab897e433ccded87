/*
 * A reversible byte transform between plain strings and Base64 text; one loop rewrites every byte
 * in place in both directions.
 */
package app.util;

import android.util.Base64;

public class StringCodec {
    // Inverts each byte after XOR with its index; encoding returns Base64, decoding expects Base64 input.
    public static String transform(String input,boolean encode){
        byte[] b;
        if(encode){
            b=input.getBytes();
        }else {
            b=Base64.decode(input, Base64.NO_WRAP);
        }
        int length = b.length;
        int i, j;
        for (j = 0; j < length; j++) {
            i = 0;
            // Nine bits are summed, but masking with 255 keeps eight, giving ~(b ^ j); byte 0 at
            // index 1 becomes 254.
            for (int c = 0; c < 9; c++)
                i += (1 << c) * ((((b[j] ^ j) >> (c)) & 1) == 0 ? 1 : 0);
            b[j] = (byte) (255&i);
        }
        return encode?new String(Base64.encodeToString(b,Base64.NO_WRAP)):new String(b);
    }
}
