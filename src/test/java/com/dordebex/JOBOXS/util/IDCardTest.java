/*
 * Checks IDCard.verify through a helper that builds a fresh IDCard for every call, so no state
 * carries between assertions; each test groups codes that must all pass or all fail for one
 * reason.
 */
package com.dordebex.JOBOXS.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDCardTest {

	private boolean verify(String code) {
		return new IDCard().verify(code);
	}

	@Test
	public void acceptsValidNumbers() {
		assertTrue(verify("11010519491231002X"));
		assertTrue(verify("440308199003071235"));
		// 29 February of a leap year
		assertTrue(verify("110101200002290018"));
	}

	@Test
	public void refusesWrongLengthOrFormat() {
		assertFalse(verify(""));
		assertFalse(verify("44030819900307123"));
		assertFalse(verify("4403081990030712355"));
		assertFalse(verify("4403081990030712A5"));
		// This code has the right length but puts an X among the 17 leading digits instead of at
		// the end.
		assertFalse(verify("44030819900307X235"));
	}

	@Test
	public void refusesImpossibleBirthDates() {
		// 1900 is not a leap year; the check digit is right for these 17 digits
		assertFalse(verify("110101190002290011"));
		// a birth date in the future, with its right check digit
		assertFalse(verify("440308209912311239"));
	}

	@Test
	public void refusesWrongCheckDigit() {
		assertFalse(verify("440308199003071236"));
		// Each code keeps the 17 leading digits of a valid code above and changes only the last
		// character.
		assertFalse(verify("110105194912310020"));
	}
}
