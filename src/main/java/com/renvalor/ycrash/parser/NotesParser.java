/*
 * Reads note lines of "key=value" into a Notes object. A key equal to "tags" stores its text as
 * is, while other keys are matched to an ErrorType and need a whole-number value. Lines with an
 * unknown key or a non-numeric value are skipped. Keys and tag text come from MetaDataParser's
 * helpers, and an exception in the loop is logged with the partly filled Notes still returned.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesParser {

	private static final Logger s_logger = LogManager.getLogger(NotesParser.class);

	public enum ErrorType {
		GC_ERROR("gcError"), TD_ERROR("tdError"), HEAP_ERROR("heapError"), TAGS("tags");

		private String error;

		ErrorType(String error) {
			this.error = error;
		}

		/**
		 * Matching is by containment in declaration order, so a key such as "Error" resolves to
		 * GC_ERROR.
		 */
		public static ErrorType fromText(String input) {
			for (ErrorType errorType : ErrorType.values()) {
				if (errorType.error.contains(input)) {
					return errorType;
				}
			}
			return null;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}
	}

	public static Notes parse(List<String> notesFileContent) {
		Notes notes = new Notes();
		try {
			for (String note : notesFileContent) {
				String key = MetaDataParser.getKey(note);
				// A line with no "=" gives the whole line as its key, so the key is never null here.
				if(!key.equals(ErrorType.TAGS.getError())){
					Integer value = getValue(note);
					ErrorType errorType = computeErrorType(key);
					if (errorType == null || value == null)
						continue;
					switch (errorType) {
					case GC_ERROR:
						notes.setGcError(value);
						break;
					case TD_ERROR:
						notes.setTdError(value);
						break;
					case HEAP_ERROR:
						notes.setHeapError(value);
						break;
					default:
					}
				} else {
					notes.setTags(MetaDataParser.getValue(note));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse notes: " + ExceptionUtil.getDetails(e));
		}
		return notes;
	}

	public static ErrorType computeErrorType(String key) {
		return ErrorType.fromText(key);
	}

	/**
	 * For "heapError = 12" this gives 12, while "heapError = high" makes valueOf throw, so null is
	 * returned and parse skips the line.
	 */
	public static Integer getValue(String line) {
		try {
			String value = ParserUtil.plough(line, MetaDataParser.EQUALS, MetaDataParser.EQUALS_LEN);
			return Integer.valueOf(value.trim());
		} catch (Exception e) {
		}
		return null;
	}
}
