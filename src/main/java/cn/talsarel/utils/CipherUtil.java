package cn.talsarel.utils;

/**
 * One-way password hash: SHA-256 of the UTF-8 password, 64 lower-case hex digits. It is
 * deterministic, so the server can compare it with the hash of the password it was given.
 */
public class CipherUtil {

	public static String generatePassword(String password) {
		return MD5.hex("SHA-256", password);
	}

	/** True when password (plain) hashes to the stored hash. */
	public static boolean validatePassword(String hash, String password) {
		return generatePassword(password).equals(hash);
	}
}
