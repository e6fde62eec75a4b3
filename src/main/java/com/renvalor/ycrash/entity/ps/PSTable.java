package com.renvalor.ycrash.entity.ps;

import java.util.HashMap;
import java.util.Map;

/**
 * The processes of the ps output by process id.
 */
public class PSTable {
	private Map<Long, PSData> psDatas = new HashMap<Long, PSData>();

	public Map<Long, PSData> getPSDatas() {
		return psDatas;
	}
}
