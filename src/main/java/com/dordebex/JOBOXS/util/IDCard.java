/*
 * verify runs its checks in a fixed order and stops at the first failure, storing that failure's
 * message in codeError. A success clears it. One instance remembers only its latest result, so
 * check getCodeError before calling verify again.
 */
package com.dordebex.JOBOXS.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 18位居民身份证号码校验：格式、出生日期、校验位
 */
public class IDCard {

	/**前17位的加权因子*/
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**加权和除以11的余数对应的校验位*/
	private static final String CHECK_CODES = "10X98765432";

	private String codeError = "";

	@SuppressLint("SimpleDateFormat")
	public boolean verify(String code) {
		if (code == null || code.length() == 0) {
			codeError = "请输入身份证号码";
			return false;
		}
		if (code.length() != 18) {
			codeError = "身份证号码应为18位";
			return false;
		}
		// Only an uppercase X passes; a lowercase x fails here before the checksum is tried.
		if (!code.matches("\\d{17}[\\dX]")) {
			codeError = "身份证号码格式错误，前17位应为数字，最后一位应为数字或X";
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		Date birthday;
		try {
			// Characters 7 to 14 hold the birth date. Non-lenient parsing rejects an impossible
			// month or day, such as month 13 or day 32, instead of rolling it over.
			birthday = format.parse(code.substring(6, 14));
		} catch (ParseException e) {
			codeError = "身份证号码中的出生日期无效";
			return false;
		}
		if (birthday.after(new Date())) {
			codeError = "身份证号码中的出生日期无效";
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (code.charAt(i) - '0') * WEIGHTS[i];
		}
		// The remainder indexes the check table directly: a remainder of 0 requires '1', and a
		// remainder of 2 requires 'X'.
		if (code.charAt(17) != CHECK_CODES.charAt(sum % 11)) {
			codeError = "身份证号码校验位错误";
			return false;
		}
		codeError = "";
		return true;
	}

	/**最近一次校验失败的原因*/
	public String getCodeError() {
		return codeError;
	}
}
