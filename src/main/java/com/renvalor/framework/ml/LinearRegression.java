package com.renvalor.framework.ml;

/**
 * Least-squares straight line y = slope * x + intercept through the given points.
 */
public class LinearRegression {

	private final double slope;
	private final double intercept;

	public LinearRegression(double[] x, double[] y) {
		int n = x.length;
		double sumX = 0, sumY = 0;
		for (int i = 0; i < n; i++) {
			sumX += x[i];
			sumY += y[i];
		}
		double meanX = n > 0 ? sumX / n : 0;
		double meanY = n > 0 ? sumY / n : 0;
		double sxx = 0, sxy = 0;
		for (int i = 0; i < n; i++) {
			sxx += (x[i] - meanX) * (x[i] - meanX);
			sxy += (x[i] - meanX) * (y[i] - meanY);
		}
		// Fewer than two distinct x values give no slope: the line is flat at the mean.
		slope = sxx > 0 ? sxy / sxx : 0;
		intercept = meanY - slope * meanX;
	}

	public double slope() {
		return slope;
	}

	@Override
	public String toString() {
		return "y = " + slope + " * x + " + intercept;
	}
}
