package org.lansavel.util;

/**
 * General helpers: time units, sleeping, phone number and password checks.
 */
public class Utils {
	public static final long MINUTE = 60L * 1000L;
	public static final long DAY = 24L * 60L * MINUTE;
	public static final long WEEK = 7L * DAY;

	private static final int COMPARED_DIGITS = 7;

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Keeps only the digits of a number (and a leading '+').
	 */
	public static String stripNumber(String number) {
		if (number == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String trimmed = number.trim();
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * True when both numbers end in the same last 7 digits (the whole numbers when one is shorter).
	 */
	public static boolean last7digitComp(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		String a = first.replace("+", "");
		String b = second.replace("+", "");
		if (a.length() < COMPARED_DIGITS || b.length() < COMPARED_DIGITS) {
			return a.equals(b);
		}
		return a.substring(a.length() - COMPARED_DIGITS).equals(b.substring(b.length() - COMPARED_DIGITS));
	}

	/**
	 * A phone number: an optional leading '+', then digits, '*' and '#', with spaces, dashes,
	 * dots and brackets allowed between them.
	 */
	public static boolean isGeneralPhoneNumberValid(String number) {
		if (number == null) {
			return false;
		}
		String cleaned = number.trim().replaceAll("[\\s\\-.()]", "");
		return cleaned.matches("\\+?[0-9*#]+");
	}

	/**
	 * The trimmed number when it is valid, else null.
	 */
	public static String isGeneralPhoneNumberValidTrim(String number) {
		if (!isGeneralPhoneNumberValid(number)) {
			return null;
		}
		return number.trim();
	}

	/**
	 * A password holds more than white space (Login takes a blank stored password for none).
	 */
	public static boolean isValidPassword(String password) {
		return password != null && password.trim().length() > 0;
	}
}
