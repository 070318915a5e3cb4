/*
 * Builds a new DES/CBC/PKCS5Padding Cipher on every call, so calls share no cipher state. The
 * public methods wrap doFinal with UTF-8 text on one side and single-line Base64 (NO_WRAP) on the
 * other; decryptDES reverses encryptDES only with the same key.
 */
package com.obletia.icongo.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES/CBC/PKCS5Padding with a key of at least 8 characters; its first 8 bytes are also the IV.
 * Cipher text is Base64 of the UTF-8 bytes.
 */
public class DES {

	private static Cipher cipher(int mode, String key) throws Exception {
		// The length rule counts UTF-8 bytes: fewer than 8 makes DESKeySpec and IvParameterSpec
		// throw, and only the first 8 bytes are used.
		byte[] k = key.getBytes("UTF-8");
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)),
				new IvParameterSpec(k, 0, 8));
		return c;
	}

	public static String encryptDES(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decryptDES(String cipherText, String key) throws Exception {
		byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}
}
