package curvefit;

import curvefit.functions.Function;

import java.util.Arrays;
import java.util.Random;

/**
 * Generates dose-response data from the project's own functions with known parameters and a little
 * fixed-seed Gaussian noise.
 */
public class FitData {

	/**
	 * n doses, each repeated reps times: start, start*factor, ...
	 */
	public static double[] doses(double start, double factor, int n, int reps) {
		double[] x = new double[n * reps];
		for (int i = 0; i < x.length; i++) {
			x[i] = start * Math.pow(factor, i / reps);
		}
		return x;
	}

	/**
	 * Responses of the function at the doses (at log10 dose when the function uses a log scale).
	 */
	public static double[] responses(Function function, double[] doses, double[] params, double noise, long seed) {
		Random random = new Random(seed);
		double[] y = new double[doses.length];
		for (int i = 0; i < doses.length; i++) {
			double x = function.useLogXScale() ? Math.log10(doses[i]) : doses[i];
			y[i] = function.evaluate(x, params) + noise * random.nextGaussian();
		}
		return y;
	}

	public static String[] noExclusions(int n) {
		String[] exclusions = new String[n];
		Arrays.fill(exclusions, "N");
		return exclusions;
	}

	public static double get(java.util.Map<String, Object> map, String key) {
		return ((Number) map.get(key)).doubleValue();
	}
}
