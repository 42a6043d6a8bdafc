/*
 * Decrypts hex text laid out as 8 IV bytes, then ciphertext, then 8 more IV bytes. The two 8-byte
 * ends join into the 16-byte IV. Inputs of 16 bytes or fewer give null.
 */
package app.license;

import java.util.Arrays;

public class AesDecryptor extends KeyedAesCipher {

    public AesDecryptor(String secret) {
        super(secret);
    }

    public String decrypt(String inputString) {
        byte[] input = hexToBytes(inputString);
        byte[] ivValues = new byte[16];

        if (input != null && input.length>16) {
            System.arraycopy(input, 0, ivValues, 0, 8);
            System.arraycopy(input, input.length-8,  ivValues, 8, 8);
            return aesDecrypt(Arrays.copyOfRange(input, 8, input.length-8), ivValues);
        }

        return null;
    }
}
