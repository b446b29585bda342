package com.ixtezo.imserver.common.utils;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class StringUtils {

	private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	public static boolean isEmpty(String str) {
		return null == str || str.isEmpty();
	}

	/**
	 * Eight random letters and digits.
	 */
	public static String randomCode() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			code.append(CODE_CHARS.charAt(ThreadLocalRandom.current().nextInt(CODE_CHARS.length())));
		}
		return code.toString();
	}

	/**
	 * A new unique message id.
	 */
	public static String newStanzaId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Joins the items with the separator; null gives null.
	 */
	public static String listToString(Collection<String> list, String separator) {
		return null == list ? null : String.join(separator, list);
	}

}
