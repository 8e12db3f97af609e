/*
 * Round-trips passwords through Encrypter with a passphrase and checks that two encryptions of one
 * password differ, that a wrong passphrase, one altered byte or text that was never encrypted all
 * make decrypt throw GeneralSecurityException, and that an empty string decrypts to itself.
 */
package com.torvirix.filerunner.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class EncrypterTest {

	private static final char[] KEY = "correct horse battery".toCharArray();

	@Test
	void decryptGivesTheTextBack() throws Exception {
		// Non-ASCII characters check that the text survives the conversion to bytes and back.
		String password = "pässw0rd ✓";
		String encrypted = Encrypter.encrypt(KEY, password);
		assertFalse(encrypted.contains("w0rd"));
		assertEquals(password, Encrypter.decrypt(encrypted, KEY));
		// A fresh salt and IV each time, so equal passwords don't give equal values.
		assertNotEquals(encrypted, Encrypter.encrypt(KEY, password));
	}

	@Test
	void wrongKeyphraseOrAlteredValueFails() throws Exception {
		String encrypted = Encrypter.encrypt(KEY, "secret");
		assertThrows(GeneralSecurityException.class, () -> Encrypter.decrypt(encrypted, "correct horse battery!".toCharArray()));

		// Flips the lowest bit of the last decoded byte; decrypt has to reject the change rather
		// than return altered text.
		byte[] altered = Base64.getDecoder().decode(encrypted);
		altered[altered.length - 1] ^= 1;
		assertThrows(GeneralSecurityException.class, () -> Encrypter.decrypt(Base64.getEncoder().encodeToString(altered), KEY));
		// Text that is not Base64 at all must also end as a GeneralSecurityException.
		assertThrows(GeneralSecurityException.class, () -> Encrypter.decrypt("plain text password", KEY));
	}

	@Test
	void emptyPasswordsStayAsTheyAre() throws Exception {
		assertEquals("", Encrypter.decrypt("", KEY));
	}
}
