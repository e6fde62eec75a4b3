package com.renvalor.entity.threshold;

import java.util.Map;

/**
 * Contents of threshold-settings.json (read with Gson), e.g.
 * {"thresholds": {"CPU_PERCENTAGE": 80}, "apps": {"billing": {"GC_MAX_PAUSE_TIME": 2}}}.
 * "thresholds" overrides the built-in defaults, "apps" overrides them for one application name.
 * The keys are Threshold names.
 */
public class ThresholdSettings {

	private Map<String, Float> thresholds;
	private Map<String, Map<String, Float>> apps;

	public Map<String, Float> getThresholds() {
		return thresholds;
	}

	public Map<String, Map<String, Float>> getApps() {
		return apps;
	}
}
