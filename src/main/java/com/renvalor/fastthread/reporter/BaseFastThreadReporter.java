/*
 * Reporters turn an AnalysisResult into text, and one variant also takes a file path.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;

public abstract class BaseFastThreadReporter {

	public abstract String report(AnalysisResult result);

	public abstract String report(AnalysisResult result, String filePath);
}
