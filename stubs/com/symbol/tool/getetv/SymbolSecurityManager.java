/*
 * Plain stand-in for the maker's token service, which can't be had here. getETV gives a token
 * computed from the key (its SHA-256 in hex); the stand-in framework only prints it and checks
 * nothing.
 */
package com.symbol.tool.getetv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SymbolSecurityManager {

	public String getETV(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder token = new StringBuilder();
			for (byte b : digest) {
				token.append(String.format("%02x", b));
			}
			return token.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
