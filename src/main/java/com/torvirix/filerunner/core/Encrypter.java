package com.torvirix.filerunner.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the server passwords kept in settings.json with the user's keyphrase. Each value gets
 * its own random salt and IV; the key is derived from the keyphrase with PBKDF2 and the text is
 * sealed with AES-GCM. The stored form is Base64 of salt + IV + ciphertext (with the GCM tag), so
 * a wrong keyphrase or an altered value fails the tag check instead of giving garbage.
 */
public final class Encrypter {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 210_000;
	private static final int KEY_BITS = 256;
	private static final int SALT_BYTES = 16;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Encrypter() {
	}

	public static String encrypt(char[] keypass, String plainText) throws GeneralSecurityException {
		byte[] salt = randomBytes(SALT_BYTES);
		byte[] iv = randomBytes(IV_BYTES);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(keypass, salt), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + sealed.length)
				.put(salt).put(iv).put(sealed).array());
	}

	/**
	 * Empty values are returned as they are, since empty passwords are stored unencrypted.
	 *
	 * @throws GeneralSecurityException
	 *             on a wrong keyphrase or a value that was not made by encrypt
	 */
	public static String decrypt(String cipherText, char[] keypass) throws GeneralSecurityException {
		if (cipherText == null || cipherText.isEmpty()) {
			return cipherText;
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(cipherText);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Value is not encrypted", e);
		}
		if (data.length < SALT_BYTES + IV_BYTES + TAG_BITS / 8) {
			throw new GeneralSecurityException("Value is not encrypted");
		}
		byte[] salt = Arrays.copyOfRange(data, 0, SALT_BYTES);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(keypass, salt), new GCMParameterSpec(TAG_BITS, data, SALT_BYTES, IV_BYTES));
		byte[] plain = cipher.doFinal(data, SALT_BYTES + IV_BYTES, data.length - SALT_BYTES - IV_BYTES);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec deriveKey(char[] keypass, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(keypass, salt, ITERATIONS, KEY_BITS);
		try {
			byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			spec.clearPassword();
		}
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
