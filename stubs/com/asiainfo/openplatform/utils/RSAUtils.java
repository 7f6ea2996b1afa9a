// Stand-in for the ESB vendor's SDK class of the same name: RSA (PKCS#1 padding) block by block, Base64 text.
package com.asiainfo.openplatform.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;

public class RSAUtils {

    public static String encryptByPublicKey(String text, String key) throws Exception {
        return encrypt(publicKey(key), text);
    }

    public static String decryptByPrivateKey(String data, String key) throws Exception {
        return decrypt(privateKey(key), data);
    }

    public static String encryptByPrivateKey(String text, String key) throws Exception {
        return encrypt(privateKey(key), text);
    }

    public static String decryptByPublicKey(String data, String key) throws Exception {
        return decrypt(publicKey(key), data);
    }

    private static Key publicKey(String key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    private static Key privateKey(String key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    private static String encrypt(Key key, String text) throws Exception {
        return Base64.getEncoder().encodeToString(blocks(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(Key key, String data) throws Exception {
        return new String(blocks(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    // One RSA block holds the key's size in bytes, less 11 bytes of PKCS#1 padding on the way in.
    private static byte[] blocks(int mode, Key key, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        int keyBytes = ((RSAKey) key).getModulus().bitLength() / 8;
        int blockSize = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < input.length; i += blockSize) {
            out.write(cipher.doFinal(input, i, Math.min(blockSize, input.length - i)));
        }
        return out.toByteArray();
    }
}
