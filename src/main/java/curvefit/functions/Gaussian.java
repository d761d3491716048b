/*
 * Models a normal curve scaled by an area factor, mag·e^(−(x−mean)²/(2·std²))/(√(2π)·std), with
 * parameters in the fixed order mean, std, magnitude. A fitter gets starting values from
 * initializeParameters. It evaluates points through evaluate or evaluateMultiple and takes
 * gradients from evaluatePartialDerivative, and each of these reads the parameter array by
 * position. The constructor builds the name lists once: none are required, and all three are
 * fixable and fittable.
 */
package curvefit.functions;

import curvefit.util.DoseResponsePoint;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Gaussian extends GenericFunction
{

	public static final int NUMBER_OF_PARAMETERS = 3;
	public final static String FUNCTION_NAME = "Gaussian";
	private String requiredParameterArray[] = {};
	private String parameterNameArray[] = {"Mean", "Std", "Magnitude"};
	private String fixableParameterArray[] = {"Mean", "Std", "Magnitude"};
	private String fittableParameterArray[] = {"Mean", "Std", "Magnitude"};

	private static final double TWOPI = 2.0 * Math.PI;

	public Gaussian()
	{
		functionName = FUNCTION_NAME;
		this.requiredParameters = Arrays.asList(requiredParameterArray);
		this.parameterNames = Arrays.asList(parameterNameArray);
		this.fixableParameters = Arrays.asList(fixableParameterArray);
		this.fittableParameters = Arrays.asList(fittableParameterArray);
	}

	public double evaluate(double x, double[] params)
	{
		// Parameters are: mean,stdev,magnitude

		// magnitude * e^(-(x-mean)^2/(2*std^2)) / (sqrt(2*pi) * std)

		double mean = params[0];
		double std = params[1];
		double mag = params[2];
		// Dividing by √(2π)·std makes the peak at x = mean equal mag/(√(2π)·std), so Magnitude
		// acts as the area under the curve rather than its height.
		double exppart = Math.exp(-Math.pow(x - mean, 2.0) / (2.0 * std * std));
		double value = mag * exppart / (Math.sqrt(TWOPI) * std);
		return (value);
	}

	public double evaluatePartialDerivative(double x, double[] params, int parameterIndex)
	{
		double mean = params[0];
		double std = params[1];

		double value;
		switch(parameterIndex)
		{
			case (0):
				// d/dMean is f·(x−mean)/std², so the full function value is reused.
				double origValue = evaluate(x, params);
				double extra = (x - mean) / (std * std);
				value = origValue * extra;
				break;
			case (1):
				double orig = evaluate(x, params);
				// d/dStd adds −1/std from the normalising denominator to (x−mean)²/std³ from the
				// exponent, both multiplied by f.
				double derivA = -1.0 / std;
				double derivB = Math.pow(x - mean, 2.0) / (std * std * std);
				value = orig * (derivA + derivB);
				break;
			case (2):
				// The function is linear in Magnitude, so its derivative is the curve evaluated
				// with Magnitude set to 1.
				value = evaluate(x, new double[] {mean, std, 1.0});
				break;
			default:
				System.out.println("No such value in case.");
				throw new RuntimeException("No such parameter index: " + parameterIndex);
		}

		return (value);
	}

	/**
	 * Overrides the base lookup, which returns a message string for a bad index; here any index
	 * outside 0 to 2 throws instead.
	 */
	public String getParameterName(int parameterIndex)
	{
		switch(parameterIndex)
		{
			case (0):
				return ("Mean");
			case (1):
				return ("Std");
			case (2):
				return ("Magnitude");
			default:
				System.out.println("No such value in case.");
				throw new RuntimeException("No such parameter index: " + parameterIndex);
		}
	}

	/**
	 * Estimates mean and std as the response-weighted mean and standard deviation of the doses,
	 * with each y weighting its x. Example x = {1,2,3}, y = {1,2,1}: Σxy = 8 and Σy = 4, so mean =
	 * 2; Σx²y = 18, so variance = 18/4 − 4 = 0.5 and std ≈ 0.707. fitValues is not read.
	 */
	public double[] initializeParameters(double[] x, double[] y, Double[] fitValues)
	{
		double[] params = new double[NUMBER_OF_PARAMETERS];
		// Std = A = sqrt( sum( x^2f(x) / sum( f(x) - mean^2 ) )
		// Mean = mu = sum( x f(x) ) / sum(f(x))
		double sum = 0.0; // sum of x*f(x) = mu*sum(f(x))
		double sumsq = 0.0; // sum of x^2 * f(x) = (mean^2 + stdev^2) * sum(f(x))
		double cnt = 0.0; // sum of f(x)
		int len = x.length;
		for(int i = 0; i < len; i++)
		{
			sum += y[i] * x[i];
			cnt += y[i];
			sumsq += x[i] * x[i] * y[i];
		}

		// mu = mean
		double mean = sum / cnt;
		// If the responses sum to zero, or negative responses make the weighted variance negative,
		// mean or std comes out NaN or infinite.
		double std = Math.sqrt((sumsq / cnt) - (mean * mean));

		// find max
		ArrayList<DoseResponsePoint> yList = new ArrayList<DoseResponsePoint>();
		int ylen = y.length;
		for(int i = 0; i < ylen; i++)
		{
			yList.add(new DoseResponsePoint(x[i], y[i]));
		}
		Collections.sort(yList);
		// Takes the response of the last point under DoseResponsePoint's natural ordering; an
		// empty input throws here.
		double mag = yList.get(ylen - 1).getResponse();
		// Turns that peak height into an area so that evaluate at x = mean returns it; with
		// response 2 and std 0.707, mag ≈ 2·2.507·0.707 ≈ 3.54.
		mag = mag * Math.sqrt(TWOPI) * std;


		params[0] = mean;
		params[1] = std;
		params[2] = mag;
		return (params);
	}

	/**
	 * Alternative estimate: mean is the middle dose among the three last-sorted points, and std is
	 * the median distance of all doses from that mean. Magnitude is scaled as in
	 * initializeParameters. At least three points are needed, since index ylen − 3 is read.
	 */
	public double[] initializeParametersOld(double[] x, double[] y, Double[] fitValues)
	{
		double[] params = new double[NUMBER_OF_PARAMETERS];
		double mean = params[0];
		double std = params[1];
		double mag = params[2];


		// Assume last three points contain mean point
		// Take the median dose of the three highest responses
		ArrayList<DoseResponsePoint> yList = new ArrayList<DoseResponsePoint>();
		int ylen = y.length;
		for(int i = 0; i < ylen; i++)
		{
			yList.add(new DoseResponsePoint(x[i], y[i]));
		}
		Collections.sort(yList);
		mag = yList.get(ylen - 1).getResponse();

		ArrayList<Double> xList = new ArrayList<Double>();
		xList.add(yList.get(ylen - 1).getDose());
		xList.add(yList.get(ylen - 2).getDose());
		xList.add(yList.get(ylen - 3).getDose());
		Collections.sort(xList);
		mean = xList.get(1);

		// Find median absolute deviation from mean
		// gives estimate of stdev
		ArrayList<Double> madList = new ArrayList<Double>();
		for(int i = 0; i < ylen; i++)
		{
			madList.add(Math.abs(x[i] - mean));
		}
		Collections.sort(madList);
		// ylen / 2 is integer division before rounding, so five points give index 2 and four
		// points also give index 2, the upper middle value.
		int medianIndex = Math.round(ylen / 2);
		std = madList.get(medianIndex);

		// multiply magnitude by std*sqrt(2*pi)
		mag = mag * Math.sqrt(TWOPI) * std;

		params[0] = mean;
		params[1] = std;
		params[2] = mag;
		return (params);
	}

	public double[] initializeParametersOlder(double[] x, double[] y, Double[] fitValues)
	{
		double[] params = new double[NUMBER_OF_PARAMETERS];
		double mean = params[0];
		double std = params[1];
		double mag = params[2];

		// Mean is the median dose of the three highest responses
		ArrayList<DoseResponsePoint> yList = new ArrayList<DoseResponsePoint>();
		int ylen = y.length;
		for(int i = 0; i < ylen; i++)
		{
			yList.add(new DoseResponsePoint(x[i], y[i]));
		}
		Collections.sort(yList);
		mag = yList.get(ylen - 1).getResponse();

		ArrayList<Double> xList = new ArrayList<Double>();
		xList.add(yList.get(ylen - 1).getDose());
		xList.add(yList.get(ylen - 2).getDose());
		xList.add(yList.get(ylen - 3).getDose());
		Collections.sort(xList);
		mean = xList.get(1);

		// Median absolute deviation from mean estimates stdev
		ArrayList<Double> madList = new ArrayList<Double>();
		for(int i = 0; i < ylen; i++)
		{
			madList.add(Math.abs(x[i] - mean));
		}
		Collections.sort(madList);
		int medianIndex = Math.round(ylen / 2);
		std = madList.get(medianIndex);

		mag = mag * Math.sqrt(TWOPI) * std;

		params[0] = mean;
		params[1] = std;
		params[2] = mag;
		return (params);
	}

	public int getNumParameters()
	{
		return (NUMBER_OF_PARAMETERS);
	}

	public boolean useLogXScale()
	{
		return (false);
	}


	/**
	 * Returns parameterNames directly rather than the base merge of fittable and required names;
	 * with no required names both give the same three entries.
	 */
	public List<String> getFitParameters()
	{
		return (parameterNames);
	}

	public double[] evaluateMultiple(double[] x, double[] allParameters)
	{
		double mean = allParameters[0];
		double std = allParameters[1];
		double mag = allParameters[2];

		// Calculate these here to avoid recalculating for multiple data points
		double twoStdSq = 2.0 * std * std;

		int len = x.length;
		double[] output = new double[len];
		for(int i = 0; i < len; i++)
		{
			double exppart = Math.exp(-Math.pow(x[i] - mean, 2.0) / (twoStdSq));
			double value = mag * exppart / (Math.sqrt(TWOPI) * std);
			output[i] = value;
		}

		return (output);
	}

	/**
	 * No parameters are required, so this passes without reading the constraints or adding
	 * messages.
	 */
	public boolean applyCheckRequiredParameters(HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError)
	{
		return (true);
	}

	public boolean isFixableParameter(String param)
	{
		if(fixableParameters.contains(param))
		{
			return (true);
		} else
		{
			return (false);
		}
	}

	public boolean isRequiredParameter(String param)
	{
		return (false);
	}

	public List<String> getParameterNames() {
		return parameterNames;
	}

}
