/*
 * AES encryption and decryption in ECB mode with no padding, plus hex conversion between strings
 * and byte arrays. Each call builds a fresh Cipher from the raw key. Input must therefore be a
 * multiple of 16 bytes and the key 16, 24 or 32 bytes long, or the JCE throws.
 */
package app.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HexAes {
	private static void appendHexByte(StringBuffer sb, byte b) {
		final String TBL = "0123456789ABCDEF";
		// The 0x0f mask removes sign extension: (byte)0xA7 is -89, -89 >> 4 is -6, and -6 & 0x0f
		// is 10, which gives 'A'.
		sb.append(TBL.charAt((b >> 4) & 0x0f));
		sb.append(TBL.charAt((b >> 0) & 0x0f));
	}

	// encryption and decryption function for AES
	private static byte[] decryptBlock(byte[] key, byte[] cipherText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
		Cipher decrypt = Cipher.getInstance("AES/ECB/NoPadding");
		decrypt.init(Cipher.DECRYPT_MODE, skeyspec);
		// Without padding, an input length that is not a multiple of 16 fails here with
		// IllegalBlockSizeException.
		return decrypt.doFinal(cipherText);
	}

	public static byte[] decrypt(byte[] key, byte[] cipherText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		return decryptBlock(key, cipherText);
	}

	private static byte[] encryptBlock(byte[] key, byte[] plainText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
		Cipher encrypt = Cipher.getInstance("AES/ECB/NoPadding");
		encrypt.init(Cipher.ENCRYPT_MODE, skeyspec);
		return encrypt.doFinal(plainText);
	}

	public static byte[] encrypt(byte[] key, byte[] plainText)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		return encryptBlock(key, plainText);
	}


	public static byte[] hexToBytes(String s) {
		// An odd-length string loses its last character; for example, "ABC" yields one byte. A
		// null string throws NullPointerException.
		int nLenth = s.length() / 2;
		byte[] bytes = new byte[nLenth];
		for (int i = 0; i < nLenth; i++) {
			// Each pair is parsed as an int from 0 to 255 and then narrowed, so "FF" becomes -1; a
			// non-hex pair throws NumberFormatException.
			bytes[i] = Integer.valueOf(s.substring(i * 2, i * 2 + 2), 16)
					.byteValue();
		}
		return bytes;
	}

	
	public static String bytesToHex(byte buffer[]) {
		// A null buffer gives an empty string rather than an exception.
		if (buffer == null)
			return "";
		// Sized for two characters per byte; for example, {0x01, (byte)0xFF} gives "01FF".
		final StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++)
			appendHexByte(sb, buffer[i]);
		return sb.toString();
	}
}
