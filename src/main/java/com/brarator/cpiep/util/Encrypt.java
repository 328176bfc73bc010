/*
 * Encrypts text to lowercase hex AES ciphertext that can go into a URL, and decrypts it back; each
 * direction gets a freshly initialised cipher from getCipher, so both sides must use the same key
 * string.
 */
package com.brarator.cpiep.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 功能：AES加解密,密文为十六进制字符串,可直接放入URL
 */
public class Encrypt {

	/**
	 * 功能：加密字符串
	 * @param str 字符串
	 * @param key 密钥
	 * @return 十六进制密文
	 * @throws Exception
	 */
	public String encrypt(String str, String key) throws Exception {
		byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes two hex digits, high nibble first; the 0xf mask drops the sign
			// bits, so byte -1 prints as ff.
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * 功能：解密字符串,非密文时抛出异常
	 * @param str 十六进制密文
	 * @param key 密钥
	 * @return 解密后的字符串
	 * @throws Exception
	 */
	public String decrypt(String str, String key) throws Exception {
		if (str.length() % 2 != 0) {
			throw new IllegalArgumentException("not a cipher text: " + str);
		}
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(str.charAt(2 * i), 16);
			int lo = Character.digit(str.charAt(2 * i + 1), 16);
			// Character.digit returns -1 for any non-hex character, such as g.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a cipher text: " + str);
			}
			bytes[i] = (byte) (hi * 16 + lo);
		}
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(bytes), "UTF-8");
	}

	private Cipher getCipher(int mode, String key) throws Exception {
		// The key is the first 16 bytes of the key string's SHA-256 digest, which gives AES-128.
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}
}
