/*
 * Tallies the rows of the first netstat table into one result object. Each row adds a count for
 * its TCP state and its protocol. When its foreign address is not loopback, the wildcard address
 * or the ":::" form, it also adds counts for its host and its host-state pair. Failures are logged
 * rather than thrown, so a caller gets back a result even when analysis stops partway.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.NetstatTable;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(NetstatAnalyzer.class);

	public static NetstatAnalysisResult analyze(NetstatData netstatData) {
		NetstatAnalysisResult result = new NetstatAnalysisResult();
		
		try {
			// Only the first table is read; a null argument or an empty table list throws here and
			// is caught below, returning an empty result.
			NetstatTable table = netstatData.getNetstatTables().get(0);
			List<NetstatRow> rows = table.getNetstatRows();
			for (NetstatRow netstatRow : rows) {
				// An exception from computeTCPState or computeProtocol aborts all remaining rows,
				// while computeHostState catches its own and lets the loop continue.
				computeTCPState(result, netstatRow);
				computeHostState(result, netstatRow);
				computeProtocol(result, netstatRow);
			}		
		} catch(Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
		}
		
		return result;
	}

	private static void computeProtocol(NetstatAnalysisResult result, NetstatRow netstatRow) {
		String protocol = netstatRow.getProtocol();		
		result.incrementProtocol(protocol);
	}

	private static void computeHostState(NetstatAnalysisResult result, NetstatRow netstatRow) {
		try {
			String hostPort = netstatRow.getForeignAddress();
			if (!isForeignHost(hostPort)) {
				return;
			}			

			String state = netstatRow.getState();
			// A missing state is recorded as an empty string, so the host still gets a host-state
			// entry.
			state = StringUtil.isValid(state) ? state : "";
			String host = extractHost(hostPort);
			result.incrementHost(host);
			result.incrementHostState(new HostState(host, state));
		} catch(Exception e) {
			s_logger.error("Failed to computeHostState: " + ExceptionUtil.getDetails(e));
		}		
	}

	private static String extractHost(String hostPort) {
		return ParserUtil.ploughBeforeLastIndex(hostPort, ":", 1);
	}

	public static boolean isForeignHost(String hostPort) {
		if (hostPort.contains("127.0.0.1") || hostPort.contains("0.0.0.0") || hostPort.contains(":::")) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}

	private static void computeTCPState(NetstatAnalysisResult result, NetstatRow netstatRow) {
		String tcpState = netstatRow.getState();
		// Rows whose state StringUtil.isValid rejects are left out of the TCP-state tally.
		if (!StringUtil.isValid(tcpState)) {
			return;
		}
		
		result.incrementTCPState(tcpState);
	}		
}
