/*
 * Provides helpers for handlers: checks string maps for null values and runs each command in a map
 * through ExecUtil, storing its output under the same key. It also finds a command in a fixed list
 * of system directories. isTriggeringCron checks whether a cron expression fires at a given time
 * by testing each field of the time against the tables CronObject builds from the expression.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.CronObject;
import oracle.rat.tfa.CronType;

public class HandlersUtil
{
	/**
	 * Removes each tag key from the caller's map itself before checking, so those keys are gone
	 * afterwards and a null value under a tag is not reported.
	 */
	public static boolean containsNullValue(HashMap<String, String> map,
		List<String> tags)
	{
		// Remove the tags first
		if (tags != null)
		{
			tags.forEach((tag) ->
			{
				String v = map.remove(tag);
			});
		}
		return (containsNullValue(map));
	}

	/**
	 * Returns true at the first key whose value is null; an empty map gives false.
	 */
	public static boolean containsNullValue(HashMap<String, String> map)

	{
		boolean retstatus = false;
		for (String key : map.keySet())
		{
			if (map.get(key) == null)
			{
				retstatus = true;
				break;
			}
		}

		return (retstatus);
	}

	/**
	 * These wrappers default to stripping line breaks and to debug off.
	 */
	public static HashMap<String, String> exec2Cmds(
		HashMap<String, Object> cmdMap)
	{
		return (exec2Cmds(cmdMap, false, false));
	}

	public static HashMap<String, String> exec2Cmds(
		HashMap<String, Object> cmdMap, boolean keepEscapeLineBreaks)
	{
		return (exec2Cmds(cmdMap, keepEscapeLineBreaks, false));
	}

	/**
	 * A value may be a single command String or an argument array String[], each run with a
	 * 30-second limit passed to ExecUtil. A value of any other type runs nothing and stores
	 * exeString as the previous key left it, or the empty string for the first key.
	 */
	public static HashMap<String, String> exec2Cmds(
		HashMap<String, Object> cmdMap, boolean keepEscapeLineBreaks,
		boolean debug)
	{
		HashMap<String, String> retmap = new HashMap<String, String>();
		Set<String> keys = cmdMap.keySet();
		String exeString = "";
		for (String key : keys)
		{
			if (cmdMap.get(key) instanceof String)
			{
				exeString =
					ExecUtil.execCommand((String) cmdMap.get(key), 30,
						TimeUnit.SECONDS, debug);
			}
			else if (cmdMap.get(key) instanceof String[])
			{
				exeString =
					ExecUtil.execCommand((String[]) cmdMap.get(key), 30,
						TimeUnit.SECONDS, debug);
			}
			// Strip line breaks unless asked to keep them
			if (!keepEscapeLineBreaks)
				exeString = exeString.replace("\n", "").replace("\r", "");
			// When line breaks are stripped, multi-line output is joined, e.g. "a\nb\r\n" is
			// stored as "ab".
			retmap.put(key, exeString);
		}
		return retmap;
	}

	public static HashMap<String, String> execCmds(
		HashMap<String, String> cmdMap)
	{
		return (execCmds(cmdMap, false, false));
	}

	public static HashMap<String, String> execCmds(
		HashMap<String, String> cmdMap, boolean keepEscapeLineBreaks)
	{
		return (execCmds(cmdMap, keepEscapeLineBreaks, false));
	}

	/**
	 * Same as exec2Cmds, but every value is one command string.
	 */
	public static HashMap<String, String> execCmds(
		HashMap<String, String> cmdMap, boolean keepEscapeLineBreaks,
		boolean debug)
	{
		Set<String> keys = cmdMap.keySet();
		HashMap<String, String> retmap = new HashMap<String, String>();
		String exeString = "";
		for (String key : keys)
		{
			exeString =
				ExecUtil.execCommand(cmdMap.get(key), 30, TimeUnit.SECONDS,
					debug);
			// Strip line breaks unless asked to keep them
			if (!keepEscapeLineBreaks)
				exeString = exeString.replace("\n", "").replace("\r", "");
			retmap.put(key, exeString);
		}
		return retmap;
	}

	/**
	 * Checks bin, usr/bin, usr/local/bin, sbin, then usr/sbin under the root and returns the first
	 * path that exists, e.g. "/usr/bin/ls" when only that one exists. Returns the empty string
	 * when none has the command; only existence is checked.
	 */
	public static String getCommandLocation(String command)
	{

		String location = "";
		if (Files.exists(Paths.get(File.separator + "bin" + File.separator
			+ command)))
		{
			location = File.separator + "bin" + File.separator + command;
		}
		else if (Files.exists(Paths.get(File.separator + "usr"
			+ File.separator + "bin" + File.separator + command)))
		{
			location =
				File.separator + "usr" + File.separator + "bin"
					+ File.separator + command;
		}
		else if (Files.exists(Paths.get(File.separator + "usr"
			+ File.separator + "local" + File.separator + "bin"
			+ File.separator + command)))
		{
			location =
				File.separator + "usr" + File.separator + "local"
					+ File.separator + "bin" + File.separator + command;
		}
		else if (Files.exists(Paths.get(File.separator + "sbin"
			+ File.separator + command)))
		{
			location = File.separator + "sbin" + File.separator + command;

		}
		else if (Files.exists(Paths.get(File.separator + "usr"
			+ File.separator + "sbin" + File.separator + command)))
		{
			location =
				File.separator + "usr" + File.separator + "sbin"
					+ File.separator + command;
		}
		return (location);
	}

	public static boolean isTriggeringCron(String cron, Date currDate)
	{
		CronType cronType = new CronType(currDate);
		CronObject cronObj = new CronObject(cron);

		// Logs both sides of every comparison made below, for debugging.
		TFACLogger.logger
			.debug("HandlersUtil cronType minutes : " + cronType.getMinDate());
		TFACLogger.logger
			.debug("HandlersUtil cronType hours   : " + cronType.getHourDate());
		TFACLogger.logger
			.debug("HandlersUtil cronType day     : " + cronType.getDayDate());
		TFACLogger.logger.debug("HandlersUtil cronType month   : "
			+ cronType.getMonthDate());
		TFACLogger.logger
			.debug("HandlersUtil cronType dow     : " + cronType.getDowDate());
		TFACLogger.logger.debug("HandlersUtil isTriggeringCron() "
			+ "minHash : " + cronObj.getMinHash().entrySet());
		TFACLogger.logger.debug("HandlersUtil isTriggeringCron() "
			+ "hourHash : " + cronObj.getHourHash().entrySet());
		TFACLogger.logger.debug("HandlersUtil isTriggeringCron() "
			+ "dayHash : " + cronObj.getDayHash().entrySet());
		TFACLogger.logger.debug("HandlersUtil isTriggeringCron() "
			+ "monthHash : " + cronObj.getMonthHash().entrySet());
		TFACLogger.logger.debug("HandlersUtil isTriggeringCron() "
			+ "dowHash : " + cronObj.getDowHash().entrySet());

		// Fires only when minute, hour, day, month and day of week are all keys of the matching
		// CronObject tables, tested in that order; the first miss returns false.
		if (cronObj.getMinHash().containsKey(cronType.getMinDate()))
		{
			if (cronObj.getHourHash().containsKey(cronType.getHourDate()))
			{
				if (cronObj.getDayHash().containsKey(cronType.getDayDate()))
				{
					if (cronObj.getMonthHash().containsKey(cronType
						.getMonthDate()))
					{

						// Day of week is looked up as a two-digit string, e.g. 3 becomes "03",
						// while the other fields use their getter values as they are.
						if (cronObj.getDowHash().containsKey(String.format(
							"%02d", cronType.getDowDate())))
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}
}
