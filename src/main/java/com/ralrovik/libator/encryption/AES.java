/*
 * Encrypts and decrypts byte arrays, strings and files with AES keys derived from a password,
 * using several key-derivation and file-layout variants that are chosen by a leading version line.
 * The getPassword* methods turn the password into key bytes. The 15/16/17 ciphers run
 * AES/CBC/NoPadding with an IV of 16 zero bytes and pad with the byte value 6, while
 * encrypt/decrypt hand the work to AESBouncyCastle. decryptFile reads the version line and
 * dispatches to the matching decrypt variant. encryptFile18 and decryptFile18 stream a file in
 * 16-byte blocks behind an encrypted header and end it with an encrypted MD5 trailer. The static
 * initializer runs before any method and can lower PASSWORD_LENGTH, which changes the keys that
 * getPassword0, getPassword15 and getPassword16 produce.
 */
package com.ralrovik.libator.encryption;

import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AES {

	private static final String CLASS_NAME = AES.class.getName();

	/**
	 * Key length in bytes for the padded and folded derivations (getPassword0, 15, 16). It starts
	 * at 32 (256 bits) and is only lowered by the static initializer. getPassword17 and
	 * getPassword18 always return 32 bytes whatever this holds.
	 */
	private static int PASSWORD_LENGTH = 32;
	
	static {
		String name = AES.class.getName();
		Security.addProvider(new BouncyCastleProvider());
		Logger.warn(name, "static", "BC: "+BouncyCastleProvider.class.getPackage().getImplementationVersion());
		try {
			if (!Logger.isAndroid()) {
				// When the JRE policy caps AES below 256 bits, the key length becomes the cap in
				// bytes, e.g. 128 / 8 = 16, so those keys become AES-128. Android skips the check
				// and keeps 32. Any exception here is only printed and leaves the value at 32.
				int maxLen = Cipher.getMaxAllowedKeyLength("AES");
				if (maxLen < 256) {
					PASSWORD_LENGTH = maxLen/8;
					if (PASSWORD_LENGTH != 32) {
						Logger.warn(name, "static", "JRE password length: "+PASSWORD_LENGTH);
						System.out.println("JRE password length: "+PASSWORD_LENGTH);
					}
				}
			}

		} catch (Exception ex) {
			System.out.println("Exception: "+ex.toString());
		}
	}

	/**
	 * Pads the password with '.' up to PASSWORD_LENGTH characters, or cuts it to that many. The
	 * length is counted in chars but converted with the platform default charset, so the key has
	 * exactly PASSWORD_LENGTH bytes only when every character encodes to one byte. For example,
	 * "abc" becomes "abc" followed by 29 dots, giving 32 bytes.
	 */
	public static byte[] getPassword0(String password) {
		for (int i = 0; password.length() < PASSWORD_LENGTH; i++)
			password+= "."; // 32 * 8 = 256bit

		if(password.length() > PASSWORD_LENGTH)
			password = password.substring(0, PASSWORD_LENGTH);

		byte[] bytes = password.getBytes();
		Logger.debug(CLASS_NAME, "getPassword", "password length: "+bytes.length);

		return bytes;
	}

	/**
	 * Key is the first 32 bytes of the 64-byte SHA-512 digest of the UTF-8 password, so every
	 * password, including the empty one, gives a 32-byte key.
	 */
	public static byte[] getPassword18(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest crypt = MessageDigest.getInstance("SHA-512");
		byte[] bytes = password.getBytes("UTF-8");
		byte[] digest = crypt.digest(bytes);
		byte[] digres = new byte[32];
		System.arraycopy(digest, 0, digres, 0, 32);
		return digres;
	}

	public static byte[] getPassword17(String password) throws UnsupportedEncodingException {
		// Returns the 32-byte SHA3-256 digest of the UTF-8 password. Both encrypt17/decrypt17 and
		// the 1.8 file format depend on this exact derivation.
		SHA3.DigestSHA3 digestSHA3 = new SHA3.DigestSHA3(256);
		byte[] bytes = password.getBytes("UTF-8");
		digestSHA3.update(bytes);
		return digestSHA3.digest();
	}

	/**
	 * Like getPassword15 for short passwords. For longer ones, the bytes beyond PASSWORD_LENGTH
	 * are added into the key rather than dropped, so every byte of the password affects the key.
	 */
	public static byte[] getPassword16(String password) {
		byte[] bytes = new byte[PASSWORD_LENGTH];
		String pw = password;
		for (int i = 0; pw.length() < PASSWORD_LENGTH; i++)
			pw+= "."; // 32 * 8 = 256bit
		byte[] bpw = pw.getBytes();

		// Copies at most PASSWORD_LENGTH bytes. The dot-padding above counts chars, so bpw is at
		// least PASSWORD_LENGTH bytes long.
		System.arraycopy(bpw, 0, bytes, 0, Math.min(PASSWORD_LENGTH, bpw.length));
		if(bpw.length > PASSWORD_LENGTH) {
			Logger.trace(CLASS_NAME, "getPassword16", "long password: "+bpw.length);
			// fold the overlong part back into the key
			for (int i = PASSWORD_LENGTH; i < bpw.length; i++) {
				// Overflow byte i is added at position i mod PASSWORD_LENGTH, with byte
				// wrap-around. With a 35-byte password and length 32, bytes 32, 33 and 34 are
				// added into positions 0, 1 and 2.
				int idx = i % PASSWORD_LENGTH;
				bytes[idx]+=bpw[i];
			}
		}

		Logger.debug(CLASS_NAME, "getPassword16", "password length: "+bytes.length);
		return bytes;
	}

	/**
	 * Same padding and truncation as getPassword0 with a different log tag. decrypt15, and so
	 * every 1.2–1.5 file, depends on this exact output.
	 */
	public static byte[] getPassword15(String password) {
		for (int i = 0; password.length() < PASSWORD_LENGTH; i++)
			password+= "."; // 32 * 8 = 256bit

		if(password.length() > PASSWORD_LENGTH)
			password = password.substring(0, PASSWORD_LENGTH);

		byte[] bytes = password.getBytes();
		Logger.debug(CLASS_NAME, "getPassword15", "password length: "+bytes.length);

		return bytes;
	}

	public static byte[] encryptString(String password, String clearText) throws DataLengthException, IllegalStateException, InvalidCipherTextException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
		// Text is encoded as UTF-8, which decryptString reverses.
		return encrypt(password, clearText.getBytes("UTF-8"));
	}

	public static byte[] encrypt(String password, byte[] clear) throws DataLengthException, IllegalStateException, InvalidCipherTextException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
		AESBouncyCastle aes = new AESBouncyCastle();
		byte[] bytes = getPassword18(password);
		// Key is getPassword18(password). The block cipher mode and format are set by
		// AESBouncyCastle, so decrypt must pair with this method rather than with decrypt17.
		aes.setKey(getPassword18(password));
		return aes.encrypt(clear);
	}

	public static String decryptString(String password, byte[] encrypted) throws UnsupportedEncodingException, DataLengthException, IllegalStateException, InvalidCipherTextException, NoSuchAlgorithmException, NoSuchProviderException {
		byte[] clear = decrypt(password, encrypted);
		// Decrypted bytes are read as UTF-8. Bytes that are not valid UTF-8 are replaced, not
		// reported.
		return new String(clear, "UTF-8");
	}

	public static byte[] decrypt(String password, byte[] encrypted) throws DataLengthException, IllegalStateException, InvalidCipherTextException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException {

		AESBouncyCastle aes = new AESBouncyCastle();
		// Must derive the key exactly as encrypt does (getPassword18), or the output is garbage or
		// AESBouncyCastle throws.
		aes.setKey(getPassword18(password));
		byte[] clear = aes.decrypt(encrypted);
		return clear;
	}

	public static byte[] encrypt17(String password, byte[] clear) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
		SecretKeySpec skeySpec = new SecretKeySpec(getPassword17(password), "AES");
		// With NoPadding, doFinal throws IllegalBlockSizeException unless the input is a multiple
		// of 16, hence the manual padding below. The zero IV means equal plaintexts under one
		// password give equal ciphertexts.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

		// pad to a full block with the byte value 6
		if (clear.length %16 != 0) {
			// Rounds up to the next multiple of 16: 20 bytes gives (20/16 + 1) * 16 = 32, so 12
			// bytes of value 6 are added. Input already a multiple of 16, including empty input,
			// is left as is.
			int len = ((clear.length/16)+1)*16;
			byte[] clean = new byte[len];
			System.arraycopy(clear, 0, clean, 0, clear.length);
			for (int i = clear.length; i < len; i++) {
				clean[i] = 6;
			}
			clear = clean;
		}

		byte[] encrypted = cipher.doFinal(clear);

		return encrypted;
	}

	public static String decryptString16(String password, byte[] encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		byte[] decrypted = decrypt16(password, encrypted);
		return new String(decrypted, "UTF-8");
	}

	public static String decryptString15(String password, byte[] encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		byte[] decrypted = decrypt15(password, encrypted);
		return new String(decrypted, "UTF-8");
	}

	public static byte[] decrypt17(String password, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
		SecretKeySpec skeySpec = new SecretKeySpec(getPassword17(password), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// Mirrors encrypt17: same SHA3-256 key and zero IV. The input length must be a multiple of
		// 16, otherwise doFinal throws IllegalBlockSizeException.
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

		byte[] decrypted = cipher.doFinal(encrypted);
		int len = decrypted.length;
		int n = 0;
		// strip trailing padding bytes
		while (len > 0 && decrypted[len - 1] == 6) {
			n++;
			len--;
		}

		if (n != 0) {
			byte[] clean = new byte[decrypted.length - n];
			System.arraycopy(decrypted, 0, clean, 0, clean.length);
			decrypted = clean;
		}

		return decrypted;
	}

	public static byte[] decrypt16(String password, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// Same steps as decrypt17, but the key comes from getPassword16, which matches files of
		// version 1.6.
		SecretKeySpec skeySpec = new SecretKeySpec(getPassword16(password), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

		byte[] decrypted = cipher.doFinal(encrypted);
		int len = decrypted.length;
		int n = 0;
		// strip trailing padding bytes
		while (len > 0 && decrypted[len - 1] == 6) {
			n++;
			len--;
		}

		if (n != 0) {
			byte[] clean = new byte[decrypted.length - n];
			System.arraycopy(decrypted, 0, clean, 0, clean.length);
			decrypted = clean;
		}

		return decrypted;
	}

	public static byte[] decrypt15(String password, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// Same steps as decrypt17, but the key comes from getPassword15. It serves version 1.5 and
		// the older versions handled at the end of decryptFile.
		SecretKeySpec skeySpec = new SecretKeySpec(getPassword15(password), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

		byte[] decrypted = cipher.doFinal(encrypted);
		int len = decrypted.length;
		int n = 0;
		// strip trailing padding bytes
		while (len > 0 && decrypted[len - 1] == 6) {
			n++;
			len--;
		}

		if (n != 0) {
			byte[] clean = new byte[decrypted.length - n];
			System.arraycopy(decrypted, 0, clean, 0, clean.length);
			decrypted = clean;
		}

		return decrypted;
	}

	/**
	 * Reads one byte at a time so the stream stops right after the '\n', leaving the body unread
	 * for readAll. The newline is not returned, a '\r' would be kept, and each byte becomes one
	 * char, so the version line must be single-byte text.
	 */
	private static String readLine(InputStream f) throws IOException {
		StringBuffer buf = new StringBuffer();
		while(true) {
			int c = f.read();
			if(c < 0)
				break;
			if(c == '\n')
				break;
			buf.append((char)c);
		}
		return buf.toString();
	}

	private static byte[] readAll(InputStream f) throws IOException {
		// The result length is whatever available() reports when called. The count returned by
		// read is not used to trim the array, so the caller gets the whole remainder only if the
		// stream reports it all as available.
		byte[] bytes = new byte[f.available()];
		int len = f.read(bytes);
		return bytes;
	}

	private static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(bytes);
	}

	/**
	 * Two lowercase hex digits per byte, masked to 0–255 first: byte -1 becomes "ff", and 5
	 * becomes "05" through the added leading zero.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for(byte b: bytes) {
			int i = ((int)b & 0xff);
			if(i < 0x10)
				builder.append('0');
			builder.append(Integer.toHexString(i));
		}
		return builder.toString();
	}

	/**
	 * Expects an even number of hex digits: "0aff" gives {0x0a, (byte)0xff}. An odd length throws
	 * StringIndexOutOfBoundsException on the last pair.
	 */
	public static byte[] fromHex(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static byte[] decryptFile(String password, String filename) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// Reads the version line first, and the line count that follows depends on it. Versions
		// 1.5–1.7 store a base64 body. After decryption that body holds 16 ASCII digits of length,
		// 16 checksum bytes, 16 fixed marker bytes and then the data from offset 48.
		InputStream inputStream = Configuration.getInstance().getFileTools().getInputStream(filename, Configuration.getInstance().getContext());
		String version = readLine(inputStream);
		Logger.debug(CLASS_NAME, "decryptFile", "Version: "+version);
		String size = null;
		String md5 = null;
		// A 1.2 file has one extra line after the version line, and 1.3/1.4 files have two. Those
		// lines must be consumed here so readAll starts at the base64 body.
		if (version.startsWith("1.2")) {
			md5 = readLine(inputStream);
		}

		if (version.startsWith("1.3") || version.startsWith("1.4")) {
			size = readLine(inputStream);
			md5 = readLine(inputStream);
		}

		if (version.startsWith("1.5")) {
			Logger.debug(CLASS_NAME, "decryptFile", "Version 1.5");
			byte[] content64 = readAll(inputStream);
			inputStream.close();

			Logger.debug(CLASS_NAME, "decryptFile", "content64: "+new String(content64)+" length: "+content64.length);
			byte[] content = decodeBase64(content64);
			Logger.debug(CLASS_NAME, "decryptFile", "content length: "+content.length);

			byte[] dec = decrypt15(password, content);
			Logger.debug(CLASS_NAME, "decryptFile", "dec length: "+dec.length);

			// The length is parsed from 16 zero-padded digits, e.g. "0000000000000005" gives 5. If
			// decryption yields non-digits, parseInt throws NumberFormatException.
			String sLen = new String(dec, 0, 16);
			int len = Integer.parseInt(sLen);
			Logger.debug(CLASS_NAME, "decryptFile", "fileLength: "+sLen+" -> "+len);

			String checksum = new String(dec, 16, 16);
			byte[] decFile = new byte[len];
			// Copies at most len bytes and at most what follows the 48-byte header. Any shortfall
			// leaves zero bytes at the end of the len-sized result.
			System.arraycopy(dec, 48, decFile, 0, Math.min(len, dec.length-48));
			byte[] md5H = md5(decFile);
			String snMd5H = toHex(md5H);
			boolean md5same = checksum.equals(snMd5H);

			return decFile;
		}

		if (version.startsWith("1.6")) {
			Logger.debug(CLASS_NAME, "decryptFile", "Version 1.6");
			byte[] content64 = readAll(inputStream);
			inputStream.close();

			Logger.debug(CLASS_NAME, "decryptFile", "content64: "+new String(content64)+" length: "+content64.length);
			byte[] content = decodeBase64(content64);
			Logger.debug(CLASS_NAME, "decryptFile", "content length: "+content.length);

			byte[] dec = decrypt16(password, content);
			Logger.debug(CLASS_NAME, "decryptFile", "dec length: "+dec.length);

			String sLen = new String(dec, 0, 16);
			int len = Integer.parseInt(sLen);
			Logger.debug(CLASS_NAME, "decryptFile", "fileLength: "+sLen+" -> "+len);

			String checksum = new String(dec, 16, 16);
			byte[] decFile = new byte[len];
			System.arraycopy(dec, 48, decFile, 0, Math.min(len, dec.length-48));
			byte[] md5H = md5(decFile);
			String snMd5H = toHex(md5H);
			boolean md5same = checksum.equals(snMd5H);

			return decFile;
		}

		if (version.startsWith("1.7")) {
			Logger.debug(CLASS_NAME, "decryptFile", "Version 1.7");
			byte[] content64 = readAll(inputStream);
			inputStream.close();

			Logger.debug(CLASS_NAME, "decryptFile", "content64: "+new String(content64)+" length: "+content64.length);
			byte[] content = decodeBase64(content64);
			Logger.debug(CLASS_NAME, "decryptFile", "content length: "+content.length);

			byte[] dec = decrypt17(password, content);
			Logger.debug(CLASS_NAME, "decryptFile", "dec length: "+dec.length);

			String sLen = new String(dec, 0, 16);
			int len = Integer.parseInt(sLen);
			Logger.debug(CLASS_NAME, "decryptFile", "fileLength: "+sLen+" -> "+len);

			String checksum = new String(dec, 16, 16);
			byte[] decFile = new byte[len];
			System.arraycopy(dec, 48, decFile, 0, Math.min(len, dec.length-48));
			byte[] md5H = md5(decFile);
			String snMd5H = toHex(md5H);
			boolean md5same = checksum.equals(snMd5H);

			return decFile;
		}

		// Any version line not matched above, including 1.2–1.4, reaches here. The whole remainder
		// is base64-decoded and decrypted with the 1.5 key derivation.
		byte[] content = readAll(inputStream);
		inputStream.close();


		byte[] decrypted = decrypt15(password, decodeBase64(content));

		if(size != null && size.length() > 0) {
			int len = decrypted.length;
			int size1 = (Integer.parseInt(size));
		}

		if(md5 != null && md5.length() > 0) {
			byte[] md5sum = md5(decrypted);
			byte[] md5sum1 = decrypt15(password, md5sum);
			boolean ok = md5.startsWith(encodeBase64ToString(md5sum1));
		}

		return decrypted;
	}

	public static void encryptToFile17(String password, String message, String target) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Logger.debug(CLASS_NAME, "encryptFile17", "start");

		byte[] bytes = message.getBytes("UTF-8");
		byte[] md5sum = md5(bytes);
		// The byte length is left-padded with '0' to 16 ASCII digits, e.g. 6 becomes
		// "0000000000000006". This is the header that decryptFile parses.
		String fileLen = ""+bytes.length;
		while (fileLen.length() < 16) {
			fileLen = "0" + fileLen;
		}
		Logger.debug(CLASS_NAME, "encryptFile17", "fileLength: "+fileLen);

		if (Logger.isAndroid())
			Logger.debug(CLASS_NAME, "encryptFile17", "md5: "+encodeBase64(md5sum));

		// The 48 header bytes are three full AES blocks. encrypt17 pads only the message tail, so
		// a 6-byte message gives 54 bytes and then 64 after padding.
		int size = 16+16+16 + bytes.length;
		byte[] all = new byte[size];
		System.arraycopy(fileLen.getBytes("ASCII"), 0, all, 0, 16);
		System.arraycopy(md5sum, 0, all, 16, 16);
		System.arraycopy("SafeAtorSafeAtor".getBytes("ASCII"), 0, all, 16+16, 16);
		System.arraycopy(bytes, 0, all, 16+16+16, bytes.length);
		Logger.debug(CLASS_NAME, "encryptFile17", "all: "+size);

		byte[] encrypted17 = encrypt17(password, all);
		byte[] encrypted = encodeBase64(encrypted17);

		OutputStream f = Configuration.getInstance().getFileTools().getOutputStream(target, Configuration.getInstance().getContext());
		// The output is the version line "1.7\n" followed by base64 ciphertext, the layout
		// decryptFile's 1.7 branch reads back.
		f.write(("1.7\n").getBytes("ASCII"));
		f.write(encrypted);
		f.close();
	}

	/**
	 * Builds the same 1.7 layout as encryptToFile17 from a file read in 4096-byte chunks. It
	 * writes to filename + ".safeator", overwriting an existing file, and leaves the source in
	 * place.
	 */
	public static void notused_encryptFile17(String password, String filename) throws Exception {
		Logger.debug(CLASS_NAME, "encryptFile17", "start");

		File file = new File(filename);
		if (! file.isFile() || ! file.canRead())
			throw new FileNotFoundException(filename);

		ByteArrayOutputStream bo = new ByteArrayOutputStream((int)file.length());
		byte[] buf = new byte[4096];
		FileInputStream fis = new FileInputStream(file);
		while (true) {
			int read = fis.read(buf);
			if (read <= 0)
				break;
			bo.write(buf, 0, read);
		}
		fis.close();
		byte[] bytes = bo.toByteArray();
		byte[] md5sum = md5(bytes);
		String fileLen = ""+bytes.length;
		while (fileLen.length() < 16) {
			fileLen = "0" + fileLen;
		}
		Logger.debug(CLASS_NAME, "encryptFile17", "fileLength: "+fileLen);

		int size = 16+16+16 + bytes.length;
		byte[] all = new byte[size];
		System.arraycopy(fileLen.getBytes("ASCII"), 0, all, 0, 16);
		System.arraycopy(md5sum, 0, all, 16, 16);
		System.arraycopy("SafeAtorSafeAtor".getBytes("ASCII"), 0, all, 16+16, 16);
		System.arraycopy(bytes, 0, all, 16+16+16, bytes.length);
		Logger.debug(CLASS_NAME, "encryptFile17", "all: "+size);

		byte[] encrypted17 = encrypt17(password, all);
		byte[] encrypted = encodeBase64(encrypted17);

		FileOutputStream f = new FileOutputStream(filename+".safeator");
		f.write(("1.7\n").getBytes("ASCII"));
		f.write(encrypted);
		f.close();
	}

	/**
	 * Writes "1.8\n", a 32-byte encrypted header (16 length digits plus 16 marker bytes), then one
	 * 16-byte ciphertext block per 16 source bytes, then the MD5 trailer. The source file is
	 * deleted afterwards.
	 */
	public static void encryptFile18(String password, String filename, StatusListener statusListener) throws Exception {
		Logger.debug(CLASS_NAME, "encryptFile18", "start");

		File file = new File(filename);
		if (! file.isFile() || ! file.canRead())
			throw new FileNotFoundException(filename);

		long len = file.length();
		String fileLen = ""+file.length();
		while (fileLen.length() < 16) {
			fileLen = "0" + fileLen;
		}
		Logger.debug(CLASS_NAME, "encryptFile18", "fileLength: "+fileLen);

		byte[] all = new byte[16+16];
		System.arraycopy(fileLen.getBytes("ASCII"), 0, all, 0, 16);
		System.arraycopy("SafeAtorSafeAtor".getBytes("ASCII"), 0, all, 16, 16);

		SecretKeySpec skeySpec = new SecretKeySpec(getPassword17(password), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

		// The two header blocks are encrypted together in CBC. doFinal then resets the cipher to
		// its initialized state, so each later doFinal starts again from the same IV.
		byte[] encrypted17 = cipher.doFinal(all);

		// Refuses to overwrite an existing target. The check runs before the output stream is
		// opened, so nothing is written in that case.
		File target = new File(filename+".safeator");
		if (target.exists())
			throw new Exception("File "+filename+".safeator already exists");

		OutputStream fos = new BufferedOutputStream(new FileOutputStream(filename+".safeator"));
		fos.write(("1.8\n").getBytes("ASCII"));
		fos.write(encrypted17);

		MessageDigest md = MessageDigest.getInstance("MD5");

		byte[] buf = new byte[16];
		InputStream fis = new BufferedInputStream(new FileInputStream(file));
		long totalLen = 0;
		int lastPerc = 0;
		while (true) {
			int read = fis.read(buf);
			if (read <= 0)
				break;

			totalLen += read;

			// Only a short final read is padded with 6s. The buffer is reused, so those slots
			// would otherwise still hold bytes from the previous block.
			if (read < 16) {
				for (int i = read; i < 16; i++)
					buf[i] = 6;
			}

			// Each block is a separate doFinal, so every block is encrypted independently under
			// the same key and IV. decryptFile18 relies on this block-by-block layout.
			byte[] encrypted = cipher.doFinal(buf);
			fos.write(encrypted);
			// The digest covers the first read bytes of each ciphertext block, not the plaintext.
			// decryptFile18 hashes the same bytes for its check.
			md.update(encrypted, 0, read);

			// Percent progress is computed in float and truncated, and reported only when it
			// rises. An empty source never enters the loop, so there is no division by a zero
			// length.
			int perc = (int)(totalLen * 100.0F / len);
			if (perc > lastPerc) {
				if (statusListener != null)
					statusListener.setStatus("Encrypted: "+perc+"%");
				lastPerc = perc;
			}
		}

		fis.close();
		fis = null;

		byte[] md5sum = md.digest();
		// The 16-byte MD5 is encrypted as one more block and forms the trailer that decryptFile18
		// reads last.
		byte[] encrypted = cipher.doFinal(md5sum);
		fos.write(encrypted);
		fos.close();

		file.delete();
	}

	public static void decryptFile18(String password, String filename, StatusListener statusListener) throws Exception {

		File file = new File(filename);
		if (! file.isFile() || ! file.canRead())
			throw new Exception("Could not open file: "+filename);

		InputStream fis = new BufferedInputStream(new FileInputStream(new File(filename)));
		String version = readLine(fis);
		Logger.debug(CLASS_NAME, "decryptFile18", "Version: "+version);

		// Only version 1.8 is handled. Any other version line returns without writing output or
		// deleting anything.
		if (version.startsWith("1.8")) {
			Logger.debug(CLASS_NAME, "decryptFile18", "Version 1.8");

			SecretKeySpec skeySpec = new SecretKeySpec(getPassword17(password), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));

			byte[] buf = new byte[16+16];
			int len = fis.read(buf);
			if (len != buf.length)
				throw new Exception("wrong header");

			// The output name is the input name without ".safeator". The method refuses to
			// overwrite an existing output.
			if (! filename.endsWith(".safeator"))
				throw new Exception("Version "+version+" not supported");

			String outputFilename = filename.substring(0, filename.length()-".safeator".length());
			File outputFile = new File(outputFilename);
			if (outputFile.exists())
				throw new Exception("File "+outputFilename+"already exists");

			buf = cipher.doFinal(buf);
			String lenStr = new String(buf, 0, 16);
			long fileLen;
			try {
				fileLen = Long.parseLong(lenStr);
			} catch (NumberFormatException ex) {
				fis.close();
				throw ex;
			}

			OutputStream fos = new BufferedOutputStream(new FileOutputStream(outputFilename));

			MessageDigest md = MessageDigest.getInstance("MD5");
			buf = new byte[16];
			long totalLen = 0;
			int remain = 0;
			int lastPerc = 0;
			while(true) {
				len = fis.read(buf);
				if (len <= 0)
					break;

				totalLen += len;

				// The stored length limits how many bytes are written from the padded last block.
				// With fileLen 20, the first block writes 16, then totalLen is 32 > 20, so 20 % 16
				// = 4 bytes are written and the loop stops.
				if (totalLen > fileLen) {
					remain = (int)(fileLen % 16L);
					len = remain;
					Logger.warn(CLASS_NAME, "decryptFile18", "len: "+len);
				}

				byte[] write = cipher.doFinal(buf);
				fos.write(write, 0, len);
				// Hashes the ciphertext prefix of the block, matching the digest that
				// encryptFile18 built.
				md.update(buf, 0, len);

				int perc = (int)(totalLen * 100.0F / fileLen);
				if (perc > lastPerc) {
					if (statusListener != null)
						statusListener.setStatus("Decrypted: "+perc+"%");
					lastPerc = perc;
				}

				if (totalLen > fileLen)
					break;
			}
			// The block after the data is the encrypted MD5 trailer.
			fis.read(buf);

			byte[] md5sumNew = new byte[16];
			byte[] md5sum = cipher.doFinal(buf);
			System.arraycopy(md5sum, 0, md5sumNew, 0, 16);
			md5sum = md5sumNew;
			Logger.warn(CLASS_NAME, "decryptFile18", "md5sum: "+toHex(md5sum));

			byte[] md5sum2 = md.digest();
			Logger.warn(CLASS_NAME, "decryptFile18", "md5: "+toHex(md5sum2));

			fis.close();
			fis = null;
			fos.close();
			// The decrypted file is already written and closed at this point, so on a mismatch it
			// stays on disk. The source is deleted only when all 16 bytes match.
			for (int i = 0; i < 16; i++) {
				if(md5sum[i] != md5sum2[i])
					throw new Exception("md5sum doesn't match");
			}

			file.delete();
			return;
		}
	}

	/**
	 * The Base64 class is looked up by name at run time, so neither platform's class is needed at
	 * compile time. If the class is absent, Class.forName throws ClassNotFoundException, which
	 * reaches the caller.
	 */
	public static byte[] encodeBase64(byte[] bytes) throws UnsupportedEncodingException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		// On Android, android.util.Base64.encode is called with flags 0 (DEFAULT). Elsewhere,
		// sun.misc.BASE64Encoder is used and its String result is converted to UTF-8 bytes.
		if (Logger.isAndroid()) {
			final String base64ClassName = "android.util.Base64";
			Class base64Class = Class.forName(base64ClassName);
			if (base64Class != null) {
				Method base64Method = base64Class.getMethod("encode", byte[].class, int.class);
				if (base64Method != null) {
					byte[] encoded = (byte[]) base64Method.invoke(null, bytes, 0);
					return encoded;
				}
			}
		} else {
			final String base64ClassName = "sun.misc.BASE64Encoder";
			Class base64Class = Class.forName(base64ClassName);
			if (base64Class != null) {
				Object base64EncoderObject = base64Class.newInstance();
				Method base64Method = base64EncoderObject.getClass().getMethod("encode", byte[].class);
				if (base64Method != null) {
					String base64 = (String) base64Method.invoke(base64EncoderObject, bytes);

					byte[] encoded = base64.getBytes("UTF-8");
					return encoded;
				}
			} else {
				Logger.warn(CLASS_NAME, "encodeBase64", "Could not find class "+base64ClassName);
			}
		}

		return null;
	}

	/**
	 * Reverses encodeBase64 with the platform's matching decoder. Off Android, the bytes are first
	 * read as a UTF-8 string for decodeBuffer.
	 */
	public static byte[] decodeBase64(byte[] bytes) throws UnsupportedEncodingException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		if (Logger.isAndroid()) {
			final String base64ClassName = "android.util.Base64";
			Class base64Class = Class.forName(base64ClassName);
			if (base64Class != null) {
				Method base64Method = base64Class.getMethod("decode", byte[].class, int.class);
				if (base64Method != null) {
					byte[] decoded = (byte[]) base64Method.invoke(null, bytes, 0);
					return decoded;
				}
			}
		} else {
			final String base64ClassName = "sun.misc.BASE64Decoder";
			Class base64Class = Class.forName(base64ClassName);
			if (base64Class != null) {
				Object base64EncoderObject = base64Class.newInstance();
				Method base64Method = base64EncoderObject.getClass().getMethod("decodeBuffer", String.class);
				if (base64Method != null) {
					byte[] decoded = (byte[]) base64Method.invoke(base64EncoderObject, new String(bytes, "UTF-8"));

					return decoded;
				}
			}
		}

		return null;
	}

	/**
	 * Same lookup as encodeBase64 but returns the text directly. decryptFile uses it to compare
	 * against its stored checksum line.
	 */
	public static String encodeBase64ToString(byte[] bytes) throws UnsupportedEncodingException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		if (Logger.isAndroid()) {
			final String base64ClassName = "android.util.Base64";
			Class base64Class = Class.forName(base64ClassName);
			if (base64Class != null) {
				Method base64Method = base64Class.getMethod("encodeToString", byte[].class, int.class);
				if (base64Method != null) {
					String encoded = (String) base64Method.invoke(null, bytes, 0);
					return encoded;
				}
			}
		} else {
			final String base64ClassName = "sun.misc.BASE64Encoder";
			Class base64Class = Class.forName(base64ClassName);
			if (base64Class != null) {
				Object base64EncoderObject = base64Class.newInstance();
				Method base64Method = base64EncoderObject.getClass().getMethod("encode", byte[].class);
				if (base64Method != null) {
					String base64 = (String) base64Method.invoke(base64EncoderObject, bytes);

					return base64;
				}
			}
		}

		return null;
	}

}
