package com.lanrevan.verify;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing and encryption of the verification requests: the fields as form text, their digest, and the cipher that
 * the vendor's server undoes with the product's key.
 */
public class CryptUtils {

	/**
	 * Both the digest and the key derivation hash UTF-8 bytes, so the server must encode the same
	 * text the same way.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** The fields as "k=v&k=v" in the map's order, values as they are. */
	public static String buildParams(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// An ampersand goes only between pairs, so an empty map gives an empty string and one
			// pair gives "k=v".
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(param.getKey()).append('=').append(param.getValue());
		}
		return text.toString();
	}

	/** SHA-256 of the text's UTF-8 bytes, in lower-case hex. */
	public static String digest(String text) throws GeneralSecurityException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8))) {
			// %02x keeps the leading zero, so each byte is exactly two digits and the result is
			// always 64 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * AES/CBC/PKCS5Padding under the SHA-256 of key, a random 16-byte IV in front of the cipher text, all as Base64
	 * without line breaks.
	 */
	public static String encrypt(String key, String text) throws GeneralSecurityException {
		// Each call draws a fresh IV, so the same text encrypts differently every time. The
		// receiver reads the first 16 bytes back as the IV.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Hashing the key always yields 32 bytes, so this is AES-256 whatever the key's length.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8)), "AES"),
				new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
		// PKCS5 pads to whole 16-byte blocks: a 20-byte text gives 32 cipher bytes, 48 with the
		// IV, and 64 Base64 characters.
		byte[] message = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, message, 0, iv.length);
		System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
		return Base64.encodeToString(message, Base64.NO_WRAP);
	}
}
