package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.parser.ParserUtil;

import java.util.ArrayList;
import java.util.List;

public class StackTrace {
	private List<String> stackLines = new ArrayList<String>();

	public List<String> getStackLines() {
		return stackLines;
	}

	public void addLine(String line) {
		stackLines.add(line);
	}

	public int size() {
		return stackLines.size();
	}

	/**
	 * Same frames in the same order, ignoring lock ids and addresses ("<0x..>", "@...") so the
	 * same code path holding different objects still matches.
	 */
	public boolean isAlmostEquals(StackTrace other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < stackLines.size(); i++) {
			String a = ParserUtil.removeLockId(stackLines.get(i));
			String b = ParserUtil.removeLockId(other.stackLines.get(i));
			if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return String.join("\n", stackLines);
	}
}
