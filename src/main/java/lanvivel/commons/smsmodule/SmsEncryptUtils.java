/*
 * Encrypts and decrypts short strings with AES under one key built from a constant string,
 * carrying the ciphertext as Base64 text so it fits in an SMS body. decrypt is the exact reverse
 * of encrypt. Both directions convert between strings and bytes with the platform default charset,
 * so sender and receiver must agree on it.
 */
package lanvivel.commons.smsmodule;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SmsEncryptUtils {
    private static final String KEY_STRING = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
    /**
     * The key bytes are fixed at class load; AES accepts only 16, 24 or 32 bytes, and any other
     * length makes init throw InvalidKeyException.
     */
    private static final byte[] keyValue = KEY_STRING.getBytes();
    private static final String ENCRYPTION_ALGORITHM = "AES";

    public static String encrypt(String valueToEnc) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = buildKey();
        Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        c.init(Cipher.ENCRYPT_MODE, key);

        byte[] encValue = c.doFinal(valueToEnc.getBytes());
        String encryptedValue = Base64.encodeToString(encValue, Base64.DEFAULT);
        return encryptedValue;
    }

    public static String decrypt(String encryptedValue) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = buildKey();
        Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        c.init(Cipher.DECRYPT_MODE, key);
        // Base64.DEFAULT output from encrypt contains line breaks, which this decode accepts.
        byte[] decodedValue = Base64.decode(encryptedValue, Base64.DEFAULT);
        byte[] decryptedValue = c.doFinal(decodedValue);
        return new String(decryptedValue);
    }

    private static Key buildKey() {
        Key key = new SecretKeySpec(keyValue, ENCRYPTION_ALGORITHM);
        return key;
    }
}
