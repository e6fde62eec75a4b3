/*
 * Builds a netstat comparison report from two analysis results. Protocol, host and TCP-state
 * counts are compared in that fixed order, and each one goes through compareMap. compareMap pairs
 * the two sides' counts key by key. addData then routes each pair to the matching collection of
 * the shared report object.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatComparator {
	private final static Logger s_logger = LogManager.getLogger(NetstatComparator.class);

	/**
	 * Either argument may be null. The report is still returned, and it holds only the side that
	 * exists, or nothing if both are null.
	 */
	public static CompareReportNetstat compare(NetstatAnalysisResult baseline, NetstatAnalysisResult benchmark) {
		CompareReportNetstat crNetwork = new CompareReportNetstat();
		
		compareProtocols(crNetwork, baseline, benchmark);
		
		compareHosts(crNetwork, baseline, benchmark);
		
		compareTCPStates(crNetwork, baseline, benchmark);
		
		return crNetwork;
	}

	public static void compareProtocols(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
		Map<String, Integer> baselineProtocols = (baselineResult != null )? baselineResult.getProtocols() : null;
		Map<String, Integer> benchmarkProtocols = (benchmarkResult != null )? benchmarkResult.getProtocols() : null;
		
		compareMap(crNetwork, baselineProtocols, benchmarkProtocols, NetstatDataType.PROTOCOL);
	}
	
	public static void compareHosts(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
		Map<String, Integer> baselineHosts = (baselineResult != null )? baselineResult.getHosts() : null;
		Map<String, Integer> benchmarkHosts = (benchmarkResult != null )? benchmarkResult.getHosts() : null;
		
		compareMap(crNetwork, baselineHosts, benchmarkHosts, NetstatDataType.HOST);
	}
	
	public static void compareTCPStates(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
		Map<String, Integer> baselineTCPStates = (baselineResult != null )? baselineResult.getTcpStates() : null;
		Map<String, Integer> benchmarkTCPStates = (benchmarkResult != null )? benchmarkResult.getTcpStates() : null;
		
		compareMap(crNetwork, baselineTCPStates, benchmarkTCPStates, NetstatDataType.TCP_STATE);
	}

	public static enum NetstatDataType {
		PROTOCOL, HOST, TCP_STATE;
	}

	/**
	 * Adds one CompareData per key to the report and leaves the report untouched when both maps
	 * are null. A key that is present on only one side gets null for the other side, as does a key
	 * stored with a null count.
	 */
	protected static void compareMap(	CompareReportNetstat crNetwork, Map<String, Integer> baselineMap, Map<String, Integer> benchmarkMap, NetstatDataType dataType) {
		try {
			if (baselineMap == null && benchmarkMap == null) {
				return;
			}

			if (baselineMap == null && benchmarkMap != null) {
				Set<String> keys = benchmarkMap.keySet();
				for (String key : keys) {
					Integer value = benchmarkMap.get(key);
					addData(crNetwork, key, new CompareData(null, value), dataType);
				}

				return;
			}

			if (baselineMap != null && benchmarkMap == null) {
				Set<String> keys = baselineMap.keySet();
				for (String key : keys) {
					Integer value = baselineMap.get(key);
					addData(crNetwork, key, new CompareData(value, null), dataType);
				}

				return;
			}

			if ( baselineMap != null && benchmarkMap != null) {
				// Rows follow the larger map's iteration order first, and keys found only on the
				// other side come after. For example, baseline {TCP:5, UDP:2} and benchmark
				// {TCP:3, RAW:1} are the same size, so benchmark is chosen. The rows are then
				// TCP(5,3), RAW(null,1), UDP(2,null).
				Map<String, Integer> base = (baselineMap.size() > benchmarkMap.size() ) ? baselineMap : benchmarkMap;
				// LinkedHashSet drops duplicate keys while keeping insertion order, so every key
				// appears in exactly one row.
				Set<String> keys = new LinkedHashSet<String>(base.keySet());
				keys.addAll(baselineMap.keySet());
				keys.addAll(benchmarkMap.keySet());
				for (String key : keys) {
					Integer baselineValue = baselineMap.get(key);
					Integer benchMarkValue = benchmarkMap.get(key);

					addData(crNetwork, key, new CompareData(baselineValue, benchMarkValue), dataType);
				}
			}
			
		} catch (Exception e) {
			// Any failure is only logged and not rethrown, so rows added before the exception
			// remain in the report.
			s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Chooses the report collection from dataType. The break statements keep each row in exactly
	 * one collection.
	 */
	private static void addData(CompareReportNetstat crNetwork, String key, CompareData compareData, NetstatDataType dataType) { 
		switch (dataType) {
			case PROTOCOL: {
				crNetwork.addProtocol(key, compareData);
			}
			break;
	
			case HOST: {
				crNetwork.addHost(key, compareData);
			}
			break;
	
			case TCP_STATE: {
				crNetwork.addTCPState(key, compareData);
			}
			break;
		}
	}
}
