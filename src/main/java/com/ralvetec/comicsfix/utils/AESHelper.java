/*
 * Wraps streams and files in AES-256-CBC ciphers under two key schemes. The OpenSSL-style methods
 * use the "Salted__" header, an 8-byte salt, and a key and IV derived from password and salt by
 * EVP_BytesToKey with one MD5 round. decryptOpenSSL reads that layout from a file, and
 * encryptOpenSSL writes it to bytes. The stream methods instead take the password's UTF-8 bytes,
 * zero-padded to 32, as the key, with a 16-byte IV of zeros. Failures, encryption included, come
 * out as DecryptException.
 */
package com.ralvetec.comicsfix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.utils.IOUtils;

public class AESHelper {

	/**
	 * Carries the underlying exception as its cause, set through initCause since no message is
	 * passed.
	 */
	public static class DecryptException extends Exception {
		private static final long serialVersionUID = -789792784557126938L;

		public DecryptException(Throwable throwable) {
			initCause(throwable);
		}
	}

	private static final Charset ASCII = Charset.forName("ASCII");
	private static final int INDEX_KEY = 0;
	private static final int INDEX_IV = 1;
	private static final int ITERATIONS = 1;
	private static final int KEY_SIZE_BITS = 256;
	/**
	 * The salt starts after the 8-byte header and ends where the ciphertext begins, at byte 16.
	 */
	private static final int SALT_OFFSET = 8;  // openssl
	private static final int SALT_SIZE = 8;    // openssl
	private static final int CIPHERTEXT_OFFSET = 16; // openssl



	/**
	 * The returned stream encrypts what is written to it; closing it writes the final padded
	 * block.
	 */
	public static CipherOutputStream getCipherOutputStream(OutputStream os, String password) throws DecryptException {
		try {
			Cipher cipher = buildCipher(password, Cipher.ENCRYPT_MODE);
			return new CipherOutputStream(os, cipher);
		} catch (Exception e) {
			throw new DecryptException(e);
		}
	}

	public static CipherInputStream getCipherInputStream(InputStream is, String password) throws DecryptException {
		try {
			Cipher cipher = buildCipher(password, Cipher.DECRYPT_MODE);
			return new CipherInputStream(is, cipher);
		} catch (Exception e) {
			throw new DecryptException(e);
		}
	}

	/**
	 * Reads the 16-byte header and salt from in, then streams the rest through the cipher into
	 * out. The time is logged in whole seconds by integer division, so 2,900 ms logs 2.
	 */
	public static void decryptOpenSSL(File in, File out, String password) throws DecryptException {
		try {
			long start = System.currentTimeMillis();
			FileInputStream is = new FileInputStream(in);
			FileOutputStream os = new FileOutputStream(out);

			Cipher cipher = buildOpenSSLCipher(is, password);

			CipherInputStream cis = new CipherInputStream(is, cipher);

			IOUtils.copy(cis, os);
			cis.close();
			os.close();
			long end = System.currentTimeMillis();
			FsLog.log("--- Time: " + (end - start) / 1000);
		} catch (Exception e) {
			FsLog.log(e);
			throw new DecryptException(e);
		}

	}

	/**
	 * The output is the 8 header bytes, a fresh 8-byte salt, then the ciphertext. PKCS5 padding
	 * rounds the ciphertext up to the next 16-byte multiple, so a 20-byte input gives 8 + 8 + 32 =
	 * 48 bytes. Input and header use the platform default charset.
	 */
	public static byte[] encryptOpenSSL(String inStr, String password) throws DecryptException {
		try {
			byte[] header = "Salted__".getBytes();
			byte[] salt = new byte[SALT_SIZE];
			Random r = new Random();
			r.nextBytes(salt);

			Cipher cipher = buildOpenSSLCipher(salt, password);
			byte[] encBytes = cipher.doFinal(inStr.getBytes());
			byte[] outBytes = new byte[header.length + salt.length + encBytes.length];

			System.arraycopy(header, 0, outBytes, 0, header.length);
			System.arraycopy(salt, 0, outBytes, header.length, salt.length);
			System.arraycopy(encBytes, 0, outBytes, header.length + salt.length, encBytes.length);

			return outBytes;
		} catch (Exception e) {
			FsLog.log(e);
			throw new DecryptException(e);
		}
	}

	// openssl
	private static byte[][] EVP_BytesToKey(int key_len, int iv_len, MessageDigest md, byte[] salt, byte[] data, int count) {
		// Each round hashes the previous digest, the password and the salt. Key bytes are taken
		// first, then IV bytes, from the digests in order. With a 32-byte key, a 16-byte IV and
		// 16-byte MD5 digests, round 1 fills key bytes 0–15, round 2 fills key bytes 16–31, and
		// round 3 fills the IV.
		byte[][] both = new byte[2][];
		byte[] key = new byte[key_len];
		int key_ix = 0;
		byte[] iv = new byte[iv_len];
		int iv_ix = 0;
		both[0] = key;
		both[1] = iv;
		byte[] md_buf = null;
		int nkey = key_len;
		int niv = iv_len;
		int i = 0;
		if (data == null) {
			return both;
		}
		int addmd = 0;
		for (; ; ) {
			md.reset();
			if (addmd++ > 0) {
				md.update(md_buf);
			}
			md.update(data);
			if (null != salt) {
				// Exactly SALT_SIZE bytes are hashed, so a salt shorter than 8 bytes throws.
				md.update(salt, 0, SALT_SIZE);
			}
			md_buf = md.digest();

			i = 1;
			// With count 1 this loop does not run; a larger count rehashes each digest count − 1
			// more times.
			while (i < count) {
				md.reset();
				md.update(md_buf);
				md_buf = md.digest();
				i++;
			}
			i = 0;
			if (nkey > 0) {
				while (true) {
					if (nkey == 0)
						break;
					if (i == md_buf.length)
						break;
					key[key_ix++] = md_buf[i];
					nkey--;
					i++;
				}
			}
			// The IV only takes bytes that remain in this digest after the key is complete.
			if (niv > 0 && i != md_buf.length) {
				while (true) {
					if (niv == 0)
						break;
					if (i == md_buf.length)
						break;
					iv[iv_ix++] = md_buf[i];
					niv--;
					i++;
				}
			}
			if (nkey == 0 && niv == 0) {
				break;
			}
		}
		// The last digest is overwritten with zeros before returning.
		for (i = 0; i < md_buf.length; i++) {
			md_buf[i] = 0;
		}
		return both;
	}


	/**
	 * Reads the first 16 bytes and takes bytes 8–15 as the salt, leaving the stream at the
	 * ciphertext. It must therefore run before the stream is wrapped in a CipherInputStream. Bytes
	 * 0–7 are read past without comparison.
	 */
	private static Cipher buildOpenSSLCipher(FileInputStream is, String password) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] headerSaltAndCipherText = new byte[CIPHERTEXT_OFFSET];

		is.read(headerSaltAndCipherText, 0, headerSaltAndCipherText.length);

		byte[] salt = Arrays.copyOfRange(headerSaltAndCipherText, SALT_OFFSET, CIPHERTEXT_OFFSET);

		Cipher aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding");

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// KEY_SIZE_BITS / Byte.SIZE gives a 32-byte key, and the 16-byte AES block sets the IV
		// length. ASCII encoding turns each non-ASCII password character into '?'.
		byte[][] keyAndIV = EVP_BytesToKey(KEY_SIZE_BITS / Byte.SIZE, aesCBC.getBlockSize(), md5, salt, password.getBytes(ASCII), ITERATIONS);
		SecretKeySpec key = new SecretKeySpec(keyAndIV[INDEX_KEY], "AES");
		IvParameterSpec iv = new IvParameterSpec(keyAndIV[INDEX_IV]);

		aesCBC.init(Cipher.DECRYPT_MODE, key, iv);

		return aesCBC;
	}

	/**
	 * Uses the same derivation as the stream version, but with a caller-supplied salt and in
	 * encrypt mode.
	 */
	private static Cipher buildOpenSSLCipher(byte[] salt, String password) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

		Cipher aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding");

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[][] keyAndIV = EVP_BytesToKey(KEY_SIZE_BITS / Byte.SIZE, aesCBC.getBlockSize(), md5, salt, password.getBytes(ASCII), ITERATIONS);
		SecretKeySpec key = new SecretKeySpec(keyAndIV[INDEX_KEY], "AES");
		IvParameterSpec iv = new IvParameterSpec(keyAndIV[INDEX_IV]);


		aesCBC.init(Cipher.ENCRYPT_MODE, key, iv);

		return aesCBC;
	}

	// not openssl
	private static Cipher buildCipher(String password, int optmode) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		// The password's UTF-8 bytes fill the start of a 32-byte key and the rest stays zero, so a
		// 3-byte password fills bytes 0–2. More than 32 bytes makes arraycopy throw, and callers
		// rethrow that as DecryptException.
		byte[] rawKey = new byte[32];
		byte[] keyBytes = password.getBytes("UTF-8");
		System.arraycopy(keyBytes, 0, rawKey, 0, keyBytes.length);
		keyBytes = rawKey;
		byte[] ivBytes = new byte[16];
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(optmode, newKey, ivSpec);

		return cipher;
	}

}
