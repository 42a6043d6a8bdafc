/*
 * Base for AES/CBC/PKCS5Padding decryption keyed by the SHA-256 digest of a secret; the digest's
 * 32 bytes make an AES-256 key. Subclasses pass ciphertext and IV to aesDecrypt, which returns
 * UTF-8 text, or null on any failure.
 */
package app.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyedAesCipher {
    String secret;
    byte[] keyHash;

    public KeyedAesCipher(String secret) {
        this.secret = secret;
        this.keyHash = sha256(secret);
    }

    private byte[] sha256(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            return digest.digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Reads two hex digits per byte, high digit times 16 plus the low digit: "a0" gives 160,
     * stored as byte -96. An odd trailing digit is ignored, empty input gives null, and a non-hex
     * digit throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexInput) {
        if (hexInput.length()<1)
            return null;

        byte[] results = new byte[hexInput.length()/2];
        for (int i = 0; i<hexInput.length()/2; i++) {
            results[i] = (byte)((Integer.parseInt(hexInput.substring(i*2,i*2+1),16) * 16 + Integer.parseInt(hexInput.substring(i*2+1,i*2+2),16)));
        }
        return results;
    }

    protected String aesDecrypt(byte[] encrypted, byte[] iv) {
        String ret;

        try {
            Cipher cipher;

            cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
            cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec(this.keyHash, "AES"), new IvParameterSpec(iv) );

            byte[] plainText = cipher.doFinal(encrypted);
            ret = new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }

        return ret;
    }
}
