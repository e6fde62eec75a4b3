/*
 * Chooses the licence type once and caches it, then applies that type on each accept call. accept
 * always returns true: a refused request is signalled only by an IllegalAccessException, and NAMED
 * passes with no check here. The node-lock check compares every address of every network interface
 * with the configured IP map.
 */
package com.renvalor.framework.license;

import com.renvalor.util.AppOffering;
import com.renvalor.util.NodeLockConfigLoader;
import com.websina.license.LicenseManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Who may use the pages under the licence: NODE_LOCKED when node-locked.json lists IPs (this
 * machine must hold one of them), CONCURRENT when the licence offering says so (ConcurrentLicense
 * counts the sessions), otherwise NAMED (no limit here). A refusal is an IllegalAccessException.
 */
public class UserLicenseLimit {

	private static final Logger s_logger = LogManager.getLogger(UserLicenseLimit.class);

	public static final int NAMED = 1;
	public static final int NODE_LOCKED = 2;
	public static final int CONCURRENT = 3;

	public static final String NODE_LOCKED_MSG = "This installation runs on a machine the license is not locked to. Configure its IP address in node-locked.json.";
	public static final String CONCURRENT_MSG = "All the concurrent sessions of the license are in use. Please try again later.";

	/**
	 * Null until the first getUserLicenseType call. After that the type stays fixed, so later
	 * changes to node-locked.json or to the licence do not alter it.
	 */
	private static Integer s_userLicenseType;

	public static synchronized int getUserLicenseType() throws IllegalAccessException {
		if (s_userLicenseType == null) {
			Map<String, Boolean> ips = NodeLockConfigLoader.getConfigData().getIps();
			String offering = LicenseManager.getInstance().getFeature(AppOffering.FEATURE_1);
			// Node-locking wins over the offering: with any IP listed, the type is NODE_LOCKED
			// even if the offering mentions CONCURRENT. The offering test ignores case, so
			// "Concurrent-Pro" gives CONCURRENT.
			s_userLicenseType = (ips != null && !ips.isEmpty()) ? NODE_LOCKED
					: (offering != null && offering.toUpperCase().contains("CONCURRENT")) ? CONCURRENT : NAMED;
			s_logger.info("User license type: " + s_userLicenseType);
		}
		return s_userLicenseType;
	}

	/**
	 * The node-lock settings error, null when there is none.
	 */
	public static String getInitializationErrMessage() throws IllegalAccessException {
		return NodeLockConfigLoader.nodeLockInitErrorMsg;
	}

	public static boolean accept(HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException {
		switch (getUserLicenseType()) {
		case NODE_LOCKED:
			// The IP map is fetched from NodeLockConfigLoader on each request, while the type
			// itself stays cached.
			if (!isLockedNode(NodeLockConfigLoader.getConfigData().getIps())) {
				throw new IllegalAccessException(NODE_LOCKED_MSG);
			}
			break;
		case CONCURRENT:
			if (!ConcurrentLicense.isSessionWithInLimit(request)) {
				throw new IllegalAccessException(CONCURRENT_MSG);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private static boolean isLockedNode(Map<String, Boolean> ips) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Only an address mapped to TRUE counts. An address mapped to false, or absent
					// from the map, does not match.
					if (Boolean.TRUE.equals(ips.get(address.getHostAddress()))) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// A failure to list the interfaces ends in false, so the request is refused with
			// NODE_LOCKED_MSG.
			s_logger.error("Failed to read the network addresses: " + e.getMessage());
		}
		return false;
	}
}
