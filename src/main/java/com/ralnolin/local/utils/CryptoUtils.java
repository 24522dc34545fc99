/*
 * encrypt and decrypt derive the same key on every call, so a value stored by encrypt in one run
 * reads back with decrypt in any later run.
 */
package com.ralnolin.local.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the service password kept in the properties files: AES-GCM with a
 * fresh random IV, stored as Base64 of IV followed by cipher text.
 */
public class CryptoUtils {

	private static final String KEY_SEED = "ralnolin.local.service.password";
	/**
	 * decrypt splits each stored value at this offset, so both methods must agree on it.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * doFinal appends this tag on encrypt and checks it on decrypt, so a changed value or wrong
	 * key throws.
	 */
	private static final int TAG_BITS = 128;

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
		// The first 16 digest bytes make an AES-128 key; changing the seed makes every stored
		// value unreadable.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public static String encrypt(String clearText) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV each call means the same password encrypts to a different string each time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
		// Example: a 5-byte password gives 12 + 5 + 16 = 33 bytes, 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decrypt(String encryptedText) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encryptedText.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted value", e);
		}
		// Rejects values with no bytes after the IV.
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
