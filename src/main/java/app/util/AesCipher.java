/*
 * Encrypts UTF-8 text with AES in CBC mode with PKCS5 padding and returns the result as Base64.
 * Both the IV and the key come from constant strings passed through StringCodec.transform in
 * decode mode. So every call that uses the key from createKey runs with the same key and IV. The
 * returned string holds only the ciphertext.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final StringCodec codec = new StringCodec();

    public static String encrypt(String input, SecretKey key
    ) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // NO_WRAP keeps the Base64 output on a single line with no line breaks.
        return encryptAndEncode(input, key, Base64.NO_WRAP);
    }

    public static String encryptAndEncode(String input, SecretKey key, int base64op
    ) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Despite its name, this array holds the UTF-8 plaintext; encryption happens only in
        // doFinal below.
        byte[] cipherText = input.getBytes("UTF8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key,
                new IvParameterSpec((StringCodec.transform("zszOyM7MzsDOxsTGwMbExg==", false)).getBytes()));
        return Base64.encodeToString(cipher.doFinal(cipherText), base64op);
    }

    public static SecretKey createKey() {
        // AES accepts only 16, 24 or 32 key bytes; any other length makes cipher.init fail with
        // InvalidKeyException.
        return new SecretKeySpec(StringCodec.transform("rb2Sb6bkvCwCrmc1erCUuT==", false).getBytes(),
                "AES");
    }


}
