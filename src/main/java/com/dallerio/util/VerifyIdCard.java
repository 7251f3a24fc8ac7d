/*
 * Checks an ID number in three stages and stops at the first failure: shape by regex, birth date
 * by strict parsing, then a weighted checksum.
 */
package com.dallerio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 18 位居民身份证号：17 位数字加一位数字或 X，第 7–14 位是真实的出生日期，末位是 GB 11643 校验码
 */
public class VerifyIdCard {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	public static boolean verify(String idCard) {
		if (idCard == null || !idCard.matches("\\d{17}[\\dX]")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing rejects dates such as 19900230 instead of rolling them into March.
		format.setLenient(false);
		try {
			format.parse(idCard.substring(6, 14));
		} catch (ParseException e) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
		}
		// For example, 110101199003071233 sums to 174, 174 % 11 is 9, and index 9 holds '3',
		// matching its last character; ending in 4 instead fails.
		return CHECK_CODES.charAt(sum % 11) == idCard.charAt(17);
	}
}
