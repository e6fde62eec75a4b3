/*
 * Keeps a history of actions issued per process, stored as one JSON line at a given path, and uses
 * it to decide whether a process was already acted on recently. Saving reads the existing history,
 * merges the new entries and rewrites the whole file. Recency checks match an action to a process
 * when the process id is its last space-separated word, and compare its timestamp against a fixed
 * threshold.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsManager {

	private static final Logger s_logger = LogManager.getLogger(StoreMan.class);

	/**
	 * Hours, minutes and seconds are separated by hyphens, not colons, so stored timestamps must
	 * use exactly this shape or parsing fails.
	 */
	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
	/**
	 * A process counts as recently handled for two hours after an action was stamped.
	 */
	public static final int THRESHOLD_TIME_MINUTES = 120;

	/**
	 * Parses in the default time zone; a string not matching STANDARD_DATE_FORMAT makes parse
	 * throw, which callers catch and log.
	 */
	public static Calendar buildCalendar(String timestampString) throws Exception {

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(STANDARD_DATE_FORMAT); // Standard date format
		calendar.setTime(formatter.parse(timestampString));
		return calendar;
	}

	public static String buildCalendarString(Calendar calendar) throws Exception {

		Date date = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(STANDARD_DATE_FORMAT);
		return dateFormat.format(date);
	}

	/**
	 * Re-reads the history file on every call, so a check sees whatever was last saved; a missing
	 * or unreadable file yields null, which counts as no recent action.
	 */
	protected static boolean isActionTakenRecently(String m3ActionsHistoryStoragePath, String processId,
			Calendar currentTime) {

		M3ActionsHistory history = readActions(m3ActionsHistoryStoragePath);
		return isActionTakenRecently(history, processId, currentTime);
	}

	/**
	 * True when any stored action naming the process was taken less than THRESHOLD_TIME_MINUTES
	 * before currentTime. The action must end with the process id as its last word. A parse failure on any entry stops the scan and returns whatever was found so far.
	 */
	protected static boolean isActionTakenRecently(M3ActionsHistory history, String processId, Calendar currentTime) {

		boolean isActionTakenRecently = Boolean.FALSE;
		try {
			if (history == null || history.getActions() == null) {
				return Boolean.FALSE;
			}

			Set<M3Action> actions = history.getActions();
			for (M3Action m3Action : actions) {

				if (!m3Action.getAction().endsWith(" " + processId)) {
					continue;
				}
				// Worked example: an action stamped at 10-00-00 plus 120 minutes gives 12-00-00; a
				// current time of 11-59 is before that, so the action is recent, while exactly
				// 12-00 is not, since after() is strict.
				Calendar calendar = buildCalendar(m3Action.getTimestamp());
				calendar.add(Calendar.MINUTE, THRESHOLD_TIME_MINUTES);
				calendar.getTime();
				if (calendar.after(currentTime)) {
					isActionTakenRecently = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isActionTakenRecently: " + ExceptionUtil.getDetails(e));
		}
		return isActionTakenRecently;
	}

	/**
	 * Every action gets the same timestamp, so a whole batch ages out of the threshold together;
	 * an empty or null set writes nothing and returns false.
	 */
	public static boolean saveActions(String m3ActionsHistoryStoragePath, Set<String> actions, Calendar currentTime) {
		try {
			if (actions == null || actions.size() == 0) {
				return Boolean.FALSE;
			}

			// The TreeSet orders and de-duplicates entries by M3Action's own ordering before they
			// are merged.
			Set<M3Action> m3Actions = new TreeSet<M3Action>();
			String currentTimeStr = M3ActionsManager.buildCalendarString(currentTime);
			for (String action : actions) {
				m3Actions.add(new M3Action(currentTimeStr, action));
			}

			return saveActions(m3ActionsHistoryStoragePath, m3Actions);
		} catch (Exception e) {
			s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public static boolean saveActions(String m3ActionsHistoryStoragePath, Set<M3Action> actions) {
		try {
			if (actions == null || actions.size() == 0) {
				return Boolean.FALSE;
			}

			// A missing or unparsable history starts a fresh one, so a corrupt file is replaced by
			// the new batch rather than blocking the save.
			M3ActionsHistory history = readActions(m3ActionsHistoryStoragePath);
			if (history == null) {
				history = new M3ActionsHistory();
			}

			history.addActions(actions);
			String historyString = new Gson().toJson(history);
			List<String> content = new ArrayList<String>();
			content.add(historyString);
			// The merged history is written as a single line, which readActions relies on when it
			// reads only the first line.
			StoreMan.create(m3ActionsHistoryStoragePath, content);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Returns null both when the file is absent and when its first line is not valid history JSON;
	 * callers treat null as an empty history.
	 */
	public static M3ActionsHistory readActions(String m3ActionsHistoryStoragePath) {
		try {
			List<String> content = StoreMan.read(m3ActionsHistoryStoragePath);
			M3ActionsHistory history = new Gson().fromJson(content.get(0), M3ActionsHistory.class);
			return history;
		} catch (Exception e) {
			s_logger.error("Actions History doesn't exist: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
