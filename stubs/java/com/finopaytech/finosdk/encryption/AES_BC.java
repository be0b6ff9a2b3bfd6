// Stand-in for the Fino micro-ATM SDK's AES helper, which no registry serves: written from this
// program's calls. AES in CBC mode with PKCS5 padding through javax.crypto; the key is Base64 text,
// and the random IV is sent in front of the cipher text.
package com.finopaytech.finosdk.encryption;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_BC {
    private static final AES_BC INSTANCE = new AES_BC();

    public static AES_BC getInstance() {
        return INSTANCE;
    }

    /** Encrypts the text with the key and returns IV and cipher text as Base64 text. */
    public String encryptEncode(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Decrypts Base64 text made by encryptEncode with the same key. */
    public String decryptDecode(String encoded, String key) {
        try {
            byte[] in = Base64.decode(encoded, Base64.DEFAULT);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
