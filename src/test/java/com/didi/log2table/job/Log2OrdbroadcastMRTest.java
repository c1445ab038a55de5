/*
 * Tests of Log2OrdbroadcastMR.main that build order and broadcast input files under target/data,
 * run the job for a given day or for none, and compare the sorted lines of that day's output.
 * Every case shares the same directory tree on disk, and files left by one run stay for the next.
 */
package com.didi.log2table.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Runs the whole job through main in local mode, on the paths that the test configuration.xml
 * points into target/data.
 */
public class Log2OrdbroadcastMRTest {

	private static final String DATA = "target/data/";

	/** An order line of 38 "||"-separated fields. */
	private static String order(String oid, String type, String channel, String area) {
		// Every field is "x" except index 0 (oid), 5 (type), 31 (channel) and 32 (area), so only
		// these four can appear in the output.
		String[] fields = new String[38];
		Arrays.fill(fields, "x");
		fields[0] = oid;
		fields[5] = type;
		fields[31] = channel;
		fields[32] = area;
		return String.join("||", fields);
	}

	/** A broadcast line of 12 "|"-separated fields. */
	private static String broadcast(String time, String oid, String did, String bonus, String strategy) {
		// Time, oid, did and bonus fill fields 0 to 3, and strategy lands at index 8, giving 12
		// fields.
		return time + "|" + oid + "|" + did + "|" + bonus + "|x|x|x|x|" + strategy + "|x|x|x";
	}

	private static void write(String path, String... lines) throws Exception {
		File file = new File(DATA + path);
		// Parent directories are created first; called with no lines, this writes an empty file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
	}

	private static List<String> output(String day) throws Exception {
		List<String> lines = new ArrayList<>();
		// Only "part-" files are read, so any other file in the output directory is ignored.
		for (File part : new File(DATA + "ods/ordbroadcast/" + day).listFiles((dir, name) -> name.startsWith("part-"))) {
			lines.addAll(Files.readAllLines(part.toPath()));
		}
		// Sorting makes the result independent of how rows are split across part files.
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void joinsOrdersWithBroadcastsOfTheDayAndTheDayBefore() throws Exception {
		// The short lines have too few fields, and no output row comes from them.
		write("mysql/order/2026/12/01/orders", order("1001", "2", "ch1", "bj"), order("1002", "1", "ch2", "sh"), "1003||short");
		write("log/ordbroadcast/2026/12/01/log", broadcast("200", "1001", "d1", "5", "near"), broadcast("300", "1004", "d3", "0", "far"), "1001|short");
		write("log/ordbroadcast/2026/11/30/log", broadcast("100", "1001", "d2", "0", "far"));
		// The row for 1004 has no matching order, so channel, area and type are empty, and the 100
		// row for 1001 comes from the previous day's log.
		List<String> expected = Arrays.asList(
				"0||100||ch1||bj||1001||d2||0||far||2",
				"0||200||ch1||bj||1001||d1||5||near||2",
				"0||300||||||1004||d3||0||far||");
		Log2OrdbroadcastMR.main(new String[] { "2026/12/01" });
		assertEquals(expected, output("2026/12/01"));
		// A second run for the same day must yield the same rows, not added ones.
		Log2OrdbroadcastMR.main(new String[] { "2026/12/01" });
		assertEquals(expected, output("2026/12/01"));
	}

	@Test
	public void takesYesterdayWithoutArgumentOrSetting() throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		String yesterday = df.format(cal.getTime());
		// This moves the calendar to the day before yesterday, whose broadcast log is written
		// empty.
		cal.add(Calendar.DATE, -1);
		write("mysql/order/" + yesterday + "/orders", order("2001", "3", "ch3", "gz"));
		write("log/ordbroadcast/" + yesterday + "/log", broadcast("400", "2001", "d4", "1", "near"));
		write("log/ordbroadcast/" + df.format(cal.getTime()) + "/log");
		Log2OrdbroadcastMR.main(new String[0]);
		assertEquals(Arrays.asList("0||400||ch3||gz||2001||d4||1||near||3"), output(yesterday));
	}

	@Test(expected = IOException.class)
	public void failsWhenATaskFails() throws Exception {
		write("mysql/order/2026/12/03");
		// The content "x" is not gzip data, so reading this file fails and main must throw
		// IOException.
		write("log/ordbroadcast/2026/12/03/log.gz", "x");
		write("log/ordbroadcast/2026/12/02");
		Log2OrdbroadcastMR.main(new String[] { "2026/12/03" });
	}

	@Test
	public void refusesADayNotInTheFormat() throws Exception {
		try {
			Log2OrdbroadcastMR.main(new String[] { "2026-12-16" });
			fail("no ParseException");
		} catch (ParseException expected) {
		}
		// A rejected day leaves no output directory behind.
		assertFalse(new File(DATA + "ods/ordbroadcast/2026-12-16").exists());
	}
}
