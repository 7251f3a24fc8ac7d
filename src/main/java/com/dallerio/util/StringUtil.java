/*
 * Blank checks where whitespace-only counts as empty, so "  " is empty; isEmpty and notEmpty just
 * delegate to empty.
 */
package com.dallerio.util;

public class StringUtil {

	/** null、空串或只有空白 */
	public static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(String s) {
		return empty(s);
	}

	public static boolean notEmpty(String s) {
		return !empty(s);
	}
}
