// Stand-in for the ESB vendor's SDK class of the same name: AES-256 with upper-case hex text.
package com.asiainfo.openplatform.utils;

import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    public static byte[] decodeHexUpper(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String encodeAES256HexUpper(String text, byte[] key) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : aes(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static String decodeAES256HexUpper(String hex, byte[] key) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(decodeHexUpper(hex)), StandardCharsets.UTF_8);
    }

    private static Cipher aes(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
