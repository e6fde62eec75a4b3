package com.renvalor.entity.threshold;

import com.renvalor.util.ThresholdLoader;

import java.util.Map;

/**
 * Limits beyond which a problem is reported. Each has a built-in default that threshold-settings.json
 * may override, globally or per application (see ThresholdSettings).
 */
public enum Threshold {

	/** Seconds. */
	GC_MAX_PAUSE_TIME(5f),
	/** Lowest acceptable GC throughput, percent. */
	GC_THROUGHPUT_PERCENTAGE(95f),
	CPU_PERCENTAGE(80f),
	MEMORY_PERCENTAGE(80f),
	DISK_PERCENTAGE(90f),
	/** CPU a thread must keep using across samples to be reported, percent. */
	THREAD_CONSISTENT_CPU_PERCENTAGE(50f);

	private final float defaultValue;

	Threshold(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	public float value() {
		ThresholdSettings settings = ThresholdLoader.settings();
		Float value = settings != null ? valueIn(settings.getThresholds()) : null;
		return value != null ? value : defaultValue;
	}

	public float value(String appName) {
		ThresholdSettings settings = ThresholdLoader.settings();
		if (appName != null && settings != null && settings.getApps() != null) {
			Float value = valueIn(settings.getApps().get(appName));
			if (value != null) {
				return value;
			}
		}
		return value();
	}

	private Float valueIn(Map<String, Float> values) {
		return values != null ? values.get(name()) : null;
	}
}
