/*
 * Checks the scheduling rules through two calls: SyncsScheduler.checkSchedule, which says whether
 * a schedule is due at a given instant, and Common.getNextRunDate, whose result the next helper
 * formats for comparison. Each case builds a schedule and a sync that holds only lastRun, both
 * from text times, so the expected results read as local wall-clock times. The test instants sit
 * two seconds into a minute. Pairs of checks around each boundary show that a run is due, and that
 * it is not due a minute early or late.
 */
package com.cyvatec.sync;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.Common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class ScheduleTest {

	/**
	 * Parses and formats in the default time zone, so the epoch values and the expected strings
	 * agree wherever the tests run.
	 */
	SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	long at(String date) throws Exception {
		return f.parse(date).getTime();
	}

	/**
	 * Takes the arguments as key and value pairs; an odd count would fail on the last key.
	 */
	Properties schedule(String... pairs) {
		Properties p = new Properties();
		for (int x = 0; x < pairs.length; x += 2)
			p.put(pairs[x], pairs[x + 1]);
		return p;
	}

	Properties sync(String lastRun) throws Exception {
		Properties s = new Properties();
		s.put("lastRun", "" + at(lastRun));
		return s;
	}

	/**
	 * A null result stays null, so a schedule with no next run can be checked with assertNull.
	 */
	String next(Properties schedule, Properties sync) {
		Date d = Common.getNextRunDate(schedule, sync);
		return d == null ? null : f.format(d);
	}

	@Test
	public void minutesAndHours() throws Exception {
		Properties minutely = schedule("scheduleType", "minutely", "minutelyAmount", "5");
		Properties sync = sync("12/07/2026 10:00:30");
		// lastRun 10:00:30 plus five minutes is 10:05:30. A check at 10:05:02 is short of it, and
		// 10:06, the first whole minute after it, is when the run is due.
		assertFalse(SyncsScheduler.checkSchedule(minutely, sync, -1, at("12/07/2026 10:05:02")));
		assertTrue(SyncsScheduler.checkSchedule(minutely, sync, -1, at("12/07/2026 10:06:02")));
		assertEquals("12/07/2026 10:06:00", next(minutely, sync));
		// The same rule in hours: 10:00:30 plus two hours is 12:00:30, so 12:00 is early and 12:01
		// is due.
		Properties hourly = schedule("scheduleType", "hourly", "hourlyAmount", "2");
		assertFalse(SyncsScheduler.checkSchedule(hourly, sync, -1, at("12/07/2026 12:00:02")));
		assertTrue(SyncsScheduler.checkSchedule(hourly, sync, -1, at("12/07/2026 12:01:02")));
		assertEquals("12/07/2026 12:01:00", next(hourly, sync));
	}

	@Test
	public void dailyAtSeveralTimesWithAndWithoutCatchUp() throws Exception {
		// Times are comma separated and may be in 24-hour form or carry AM/PM; 06:15 PM is 18:15.
		Properties daily = schedule("scheduleType", "daily", "dailyAmount", "1", "scheduleTime", "09:30,06:15 PM", "allowCatchup", "false");
		Properties sync = sync("12/07/2026 10:00:00");
		assertTrue(SyncsScheduler.checkSchedule(daily, sync, -1, at("12/07/2026 18:15:02")));
		// Without catch-up the run is due only in the scheduled minute, 18:15, and not one minute
		// later.
		assertFalse(SyncsScheduler.checkSchedule(daily, sync, -1, at("12/07/2026 18:16:02")));
		assertEquals("12/07/2026 18:15:00", next(daily, sync));
		daily.put("allowCatchup", "true");
		// With catch-up, a missed 18:15 still runs at 20:00, and the next date stays at 18:15
		// until lastRun moves past it.
		assertTrue(SyncsScheduler.checkSchedule(daily, sync, -1, at("12/07/2026 20:00:02")));
		assertEquals("12/07/2026 18:15:00", next(daily, sync));
		assertEquals("12/08/2026 09:30:00", next(daily, sync("12/07/2026 18:16:00")));
		// a next run date set in the future does not hold a daily schedule back
		long soon = (System.currentTimeMillis() + 7200000) / 60000 * 60000;
		daily.put("scheduleTime", new SimpleDateFormat("HH:mm").format(new Date(soon)));
		Properties later = new Properties();
		later.put("lastRun", "" + (soon + 10 * 86400000L));
		assertTrue(SyncsScheduler.checkSchedule(daily, later, -1, soon + 2000));
		assertEquals(f.format(new Date(soon)), next(daily, later));
		// after a run the scheduler sets lastRun a minute ahead: the next run is tomorrow's
		long now = System.currentTimeMillis();
		daily.put("scheduleTime", new SimpleDateFormat("HH:mm").format(new Date(now)));
		// now is not rounded, but the expected next date is rounded, because scheduled times carry
		// only hours and minutes.
		later.put("lastRun", "" + (now + 60000));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(now / 60000 * 60000);
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(f.format(tomorrow.getTime()), next(daily, later));
	}

	@Test
	public void weeklyOnItsDaysAndMonthlyOnItsDates() throws Exception {
		// 12/07/2026 is a Monday, (2); Wednesday is (4)
		Properties weekly = schedule("scheduleType", "weekly", "weeklyAmount", "1", "scheduleTime", "08:00", "weekDays", "(4)", "allowCatchup", "false");
		Properties sync = sync("12/07/2026 10:00:00");
		assertFalse(SyncsScheduler.checkSchedule(weekly, sync, -1, at("12/08/2026 08:00:02")));
		assertTrue(SyncsScheduler.checkSchedule(weekly, sync, -1, at("12/09/2026 08:00:02")));
		assertEquals("12/09/2026 08:00:00", next(weekly, sync));
		// with catch-up: the time passed on Tuesday is no run missed; Wednesday's, missed, runs on Friday, and not on the day after a run
		weekly.put("allowCatchup", "true");
		assertEquals("12/09/2026 08:00:00", next(weekly, sync));
		// Midnight on Wednesday is still before 08:00, so nothing is due yet.
		assertFalse(SyncsScheduler.checkSchedule(weekly, sync, -1, at("12/09/2026 00:00:02")));
		assertTrue(SyncsScheduler.checkSchedule(weekly, sync, -1, at("12/11/2026 09:00:02")));
		assertFalse(SyncsScheduler.checkSchedule(weekly, sync("12/09/2026 08:01:00"), -1, at("12/10/2026 08:00:02")));

		Properties monthly = schedule("scheduleType", "monthly", "monthlyAmount", "1", "scheduleTime", "23:45", "monthDays", "(1)(15)", "allowCatchup", "false");
		assertTrue(SyncsScheduler.checkSchedule(monthly, sync, -1, at("12/15/2026 23:45:02")));
		assertFalse(SyncsScheduler.checkSchedule(monthly, sync, -1, at("12/16/2026 23:45:02")));
		assertEquals("12/15/2026 23:45:00", next(monthly, sync));
		assertEquals("01/01/2027 23:45:00", next(monthly, sync("12/15/2026 23:46:00")));
		monthly.put("allowCatchup", "true");
		assertTrue(SyncsScheduler.checkSchedule(monthly, sync, -1, at("12/16/2026 10:00:02")));
		// An empty weekDays list leaves no day to run on, so there is no next date.
		assertNull(next(schedule("scheduleType", "weekly", "scheduleTime", "08:00", "weekDays", ""), sync));
	}
}
