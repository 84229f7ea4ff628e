/*
 * DateFormatUtil's formats: minutes since the epoch shown in Japan time, and channel numbers.
 */
package jp.ixneno.media;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Checks DateFormatUtil under a Japan default locale, restored in finally: minutes since the epoch
 * as dates and times, zero giving empty strings, and channel numbers by broadcast type.
 */
public class DateFormatUtilTest {

	@Test
	public void datesAndTimesAreShownInJapanTimeAndZeroIsEmpty() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(2026, Calendar.DECEMBER, 16, 0, 30);
			int minutes = (int) (c.getTimeInMillis() / 60 / 1000);
			assertEquals("12月 16日 (水)", DateFormatUtil.formatDate(minutes));
			assertEquals("00:30", DateFormatUtil.formatTime(minutes));
			// 1000 minutes is 16:40 UTC, and the nine hours of Japan time make it 01:40 the next
			// day.
			assertEquals("01:40", DateFormatUtil.formatTime(1000));
			assertEquals("", DateFormatUtil.formatDate(0));
			assertEquals("", DateFormatUtil.formatTime(0));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void terrestrialChannelsShowTheirSubNumber() {
		// Type 0 shows the last digit as a sub-number after a dash unless it is zero.
		assertEquals("101-1", DateFormatUtil.formatChannelNo(0, 1011));
		assertEquals("101", DateFormatUtil.formatChannelNo(0, 1010));
		assertEquals("005", DateFormatUtil.formatChannelNo(1, 5));
		assertEquals("1011", DateFormatUtil.formatChannelNo(2, 1011));
	}
}
