package com.dalnoza.bhinstitute.mobxz.helper;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Base64 text as the services send it.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	/** Decodes Base64 text into the UTF-8 string that it carries. */
	public static String decodeString(String encoded) {
		// Invalid Base64 throws IllegalArgumentException, and malformed UTF-8 bytes become
		// replacement characters.
		return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
