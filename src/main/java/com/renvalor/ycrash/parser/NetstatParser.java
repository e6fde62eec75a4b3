/*
 * Builds NetstatData from netstat output as a list of tables of connection rows. parse classifies
 * each line: a line mentioning 'address' starts a new table, a line beginning with a known
 * protocol is parsed into a row and appended to the current table, and anything else is ignored.
 * parseNetstatRow counts tokens to choose between the longer Unix layout, which has queue sizes
 * and a pid, and the shorter Windows one. Absent or unparsable fields stay null or zero, and the
 * row is still built.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.NetstatTable;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatParser {

	private static final Logger s_logger = LogManager.getLogger(NetstatParser.class);

	public static final String ADDRESS = "address";

	public enum LineType {
		TABLE_HEADING, ROW, OTHER;
	}

	/**
	 * Sample o/p from netstat -a command
	 * Active Internet connections (servers and established)
	 * Proto Recv-Q Send-Q Local Address           Foreign Address         State
	 * tcp        0      0 127.0.0.1:configsync    0.0.0.0:*               LISTEN
	 * tcp        0      0 127.0.0.1:17123         0.0.0.0:*               LISTEN
	 * tcp        0      0 10.0.0.21:ssh           10.0.0.37:49835         ESTABLISHED
	 * tcp        0  15860 server-a.example:589    server-b.example:54347  ESTABLISHED
	 * tcp        0      0 server-a.example:57     server-b.example:25000  TIME_WAIT
	 * udp        0      0 server-c.example:ntp    0.0.0.0:*
	 * udp        0      0 server-a.example:46883  127.0.0.53:domain ESTABLISHED
	 * udp        0      0 server-b.example:46883  127.0.0.53:domain  LISTEN
	 * icmp      64      0 203.0.113.176:icmp  0.0.0.0:icmp   LISTEN
	 * 
	 * @param content
	 * @return
	 */
	public static NetstatData parse(List<String> content) {
		NetstatData netstatData = new NetstatData();
		NetstatTable table = null;
		try {
			for (String line : content) {
				LineType lineType = computeLineType(line);
				switch (lineType) {
				case TABLE_HEADING:
					table = new NetstatTable();
					netstatData.addNetstatTable(table);
					break;
				case ROW:
					NetstatRow row = parseNetstatRow(line);
					// Output without any heading gets a table created at its first row, and later
					// rows join it until a heading opens another.
					if (table == null) {
						table = new NetstatTable(); // For windows, there isn't a table header
						netstatData.addNetstatTable(table);
					}
					table.addNetstatRow(row);
					break;
				default:
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse Netstat: " + ExceptionUtil.getDetails(e));
		}
		return netstatData;
	}

	protected static NetstatRow parseNetstatRow(String line) {
		NetstatRow row = null;
		try {
			// Tokens are split on spaces only, so runs of spaces collapse but tabs stay inside
			// tokens.
			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			int length = tokenizer.countTokens();
			
			// Unix rows carry at least five tokens; the sample udp line with no state has exactly
			// five. Windows rows have protocol, two addresses and an optional state, so four at
			// most.
			if(length > 4){
				row = parseUnixNetstatRow(tokenizer);
			}else{
				row = parseWindowsNetstatRow(tokenizer);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse NetstatRow: " + line + ", because: " + ExceptionUtil.getDetails(e));
		}
		return row;
	}

	/**
	 * Reads protocol, local address, foreign address and state in that order. A fourth token that
	 * does not start with a letter is dropped.
	 */
	private static NetstatRow parseWindowsNetstatRow(StringTokenizer tokenizer) {

		String protocol = null;
		if (tokenizer.hasMoreTokens()) {
			protocol = tokenizer.nextToken();
		}
		String localAddress = null;
		if (tokenizer.hasMoreTokens()) {
			localAddress = tokenizer.nextToken();
		}
		String foreignAddress = null;
		if (tokenizer.hasMoreTokens()) {
			foreignAddress = tokenizer.nextToken();
		}

		String state = null;
		if (tokenizer.hasMoreTokens()) {
			String stateToken = tokenizer.nextToken();
			if (Character.isAlphabetic(stateToken.codePointAt(0))) {
				state = stateToken;
			}
		}

		return new NetstatRow(protocol, localAddress, foreignAddress, state);

	}

	/**
	 * Columns follow the Unix sample: protocol, Recv-Q, Send-Q, local address, foreign address,
	 * state, then an optional pid. If the state is absent and a numeric token sits there, it is
	 * taken in the state slot and dropped, so the pid is read from the token after it.
	 */
	private static NetstatRow parseUnixNetstatRow(StringTokenizer tokenizer) {
		String protocol = null;
		if (tokenizer.hasMoreTokens()) {
			protocol = tokenizer.nextToken();
		}

		long receiveQ = 0;
		if (tokenizer.hasMoreTokens()) {
			receiveQ = parseLong(tokenizer.nextToken());
		}

		long sendQ = 0;
		if (tokenizer.hasMoreTokens()) {
			sendQ = parseLong(tokenizer.nextToken());
		}

		String localAddress = null;
		if (tokenizer.hasMoreTokens()) {
			localAddress = tokenizer.nextToken();
		}
		String foreignAddress = null;
		if (tokenizer.hasMoreTokens()) {
			foreignAddress = tokenizer.nextToken();
		}

		String state = null;
		if (tokenizer.hasMoreTokens()) {
			String stateToken = tokenizer.nextToken();
			if (Character.isAlphabetic(stateToken.codePointAt(0))) {
				state = stateToken;
			}
		}
		long pid = 0;
		if (tokenizer.hasMoreTokens()) {
			pid = parseLong(tokenizer.nextToken());
		}

		return new NetstatRow(pid, protocol, receiveQ, sendQ, localAddress, foreignAddress, state);
	}

	/**
	 * Returns 0 for any token that is not a valid long, so queue sizes and pid default to zero.
	 */
	protected static long parseLong(String token) {
		try {
			return Long.parseLong(token);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Matched as prefixes of the lowercased line, so 'TCP' and 'tcp6' lines also count as rows.
	 */
	public static final String[] PROTOCOLS = new String[] { "tcp", "udp", "icmp", "ip" };

	public static LineType computeLineType(String line) {
		try {
			// Lowercasing lets upper-case headers and protocol names match; the row parser still
			// gets the line as it was.
			line = line.toLowerCase().trim();
			if (line.contains(ADDRESS))
				return LineType.TABLE_HEADING;

			for (String protocol : PROTOCOLS) {
				if (line.startsWith(protocol)) {
					return LineType.ROW;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to computeLineType: " + ExceptionUtil.getDetails(e));
		}

		return LineType.OTHER;
	}

}
