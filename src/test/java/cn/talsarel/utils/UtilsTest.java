/*
 * Checks the Utils, CipherUtil and Lunar results that screens depend on: whole months of age, the
 * age text, the future-date test, the password hash and the lunar date text. Dates are built at a
 * fixed time of day or moved relative to today, so the day counts do not depend on when the test
 * runs.
 */
package cn.talsarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The age, date, password and lunar rules the screens rely on. */
public class UtilsTest {

	private static long day(int y, int m, int d) {
		// The month is given one-based and turned into Calendar's zero-based month.
		return new GregorianCalendar(y, m - 1, d, 9, 30).getTimeInMillis();
	}

	/** MeasureActivity's chart x and reference index; 0 means now (BaseInfoProcessor). */
	@Test
	public void monthOfAge() {
		// From the 31st to the 1st of the month after next counts as one month; a full year gives
		// 12, a day short gives 11, and an end before the start gives -1.
		assertEquals(1, Utils.getMonthOfAge(day(2020, 1, 31), day(2020, 3, 1)));
		assertEquals(12, Utils.getMonthOfAge(day(2020, 1, 15), day(2021, 1, 15)));
		assertEquals(11, Utils.getMonthOfAge(day(2020, 1, 15), day(2021, 1, 14)));
		assertEquals(-1, Utils.getMonthOfAge(day(2020, 1, 15), day(2020, 1, 14)));
		Calendar b = Calendar.getInstance();
		b.add(Calendar.MONTH, -3);
		// A second argument of 0 means now, so a birth three months ago gives 3.
		assertEquals(3, Utils.getMonthOfAge(b.getTimeInMillis(), 0));
	}

	/** MoreActivity's age text, counted to today. */
	@Test
	public void dayExpression() {
		// A birthday of 0 gives no text.
		assertEquals("", Utils.getDayExpression(0));
		long now = System.currentTimeMillis();
		assertEquals("出生30天", Utils.getDayExpression(now - 30 * 86400000L - 1000));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		Calendar b = Calendar.getInstance();
		b.add(Calendar.MONTH, -14);
		b.set(Calendar.DAY_OF_MONTH, 1);
		// Day 1 of a month 14 months back gives a day count of today − 1; on the 20th that is
		// 1岁2个月19天.
		assertEquals("1岁2个月" + (today - 1) + "天", Utils.getDayExpression(b.getTimeInMillis()));
		b.add(Calendar.MONTH, 9);
		assertEquals("5个月" + (today - 1) + "天", Utils.getDayExpression(b.getTimeInMillis()));
	}

	/** BabyinfoActivity passes DatePicker's zero-based month. */
	@Test
	public void futureDate() {
		Calendar c = Calendar.getInstance();
		// Today is not in the future, tomorrow is, and yesterday is not; the month goes in
		// zero-based, as Calendar gives it.
		assertFalse(Utils.isFutureDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertTrue(Utils.isFutureDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
		c.add(Calendar.DAY_OF_MONTH, -2);
		assertFalse(Utils.isFutureDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
	}

	/** Login sends the hash; AlterPwdActivity checks the old password against the saved hash. */
	@Test
	public void passwordHash() {
		String hash = CipherUtil.generatePassword("secret1");
		// The hash is repeatable and differs from the plain text; an empty stored hash matches no
		// password.
		assertEquals(hash, CipherUtil.generatePassword("secret1"));
		assertNotEquals("secret1", hash);
		assertTrue(CipherUtil.validatePassword(hash, "secret1"));
		assertFalse(CipherUtil.validatePassword(hash, "secret2"));
		assertFalse(CipherUtil.validatePassword("", "secret1"));
	}

	/** MileStoneActivity reads the month from the two characters before the day. */
	@Test
	public void lunarNewYearText() {
		// GregorianCalendar months are zero-based, so 1 is February and 11 is December.
		String newYear = new Lunar(new GregorianCalendar(2024, 1, 10)).toString();
		assertTrue(newYear, newYear.endsWith("1月初一"));
		assertEquals("龙", new Lunar(new GregorianCalendar(2024, 1, 10)).animalsYear());
		String eve = new Lunar(new GregorianCalendar(2024, 1, 9)).toString();
		assertTrue(eve, eve.endsWith("腊月三十"));
		String eleventh = new Lunar(new GregorianCalendar(2024, 11, 1)).toString();
		assertTrue(eleventh, eleventh.endsWith("冬月初一"));
		// The two characters before the day must not read "1月", which a numeric eleventh month
		// would end with.
		assertFalse(eleventh, eleventh.substring(eleventh.length() - 4, eleventh.length() - 2).equals("1月"));
	}
}
