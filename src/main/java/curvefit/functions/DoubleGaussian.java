/*
 * Models a response as the sum of two normal-distribution curves, each scaled so its magnitude
 * parameter is the area under that curve; six parameters in the fixed order Mean1, Std1,
 * Magnitude1, Mean2, Std2, Magnitude2 are shared by evaluation, derivatives, naming and the
 * initial guess. A fitter calls initializeParameters to get starting values, then evaluate or
 * evaluateMultiple for model values and evaluatePartialDerivative per index during optimisation.
 * The name lists are set once in the constructor and returned directly by getParameterNames and
 * getFitParameters.
 */
package curvefit.functions;

import curvefit.util.DoseResponsePoint;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DoubleGaussian extends GenericFunction {

	public static final int NUMBER_OF_PARAMETERS = 6;
	public static final String FUNCTION_NAME = "DoubleGaussian";
	/**
	 * Empty, so no parameter must be supplied before fitting, which matches isRequiredParameter
	 * always returning false.
	 */
	private String[] requiredParameterArray = new String[] {};
	private String[] parameterNameArray = new String[] {"Mean1","Std1","Magnitude1", 
			"Mean2","Std2","Magnitude2"};
	
	private String[] fixableParameterArray = new String[] {"Mean1","Std1","Magnitude1", 
			"Mean2","Std2","Magnitude2"};
	
	private String[] fittableParameterArray = new String[] {"Mean1","Std1","Magnitude1", 
			"Mean2","Std2","Magnitude2"};

	public DoubleGaussian() {
		functionName = FUNCTION_NAME;
		requiredParameters = Arrays.asList(requiredParameterArray);
		parameterNames = Arrays.asList(parameterNameArray);
		fixableParameters = Arrays.asList(fixableParameterArray);
		fittableParameters = Arrays.asList(fittableParameterArray);
	}
	
	@Override
	public double evaluate(double x, double[] params) {
		
		// unpack parameters
		double mean1 = params[0];
		double std1 = params[1];
		double mag1 = params[2];
		double mean2 = params[3];
		double std2 = params[4];
		double mag2 = params[5];
		
	
		// With Std1 = 1, Magnitude1 = 1 and x = Mean1 the first term is 1/sqrt(2π) ≈ 0.399; a
		// standard deviation of zero gives infinity or NaN from the division.
		double exppart1 = Math.exp(-Math.pow(x-mean1,2.)/(2.*std1*std1));
		double value1 = mag1* exppart1 /(Math.sqrt(2*Math.PI)*std1);
		
		double exppart2 = Math.exp(-Math.pow(x-mean2,2.)/(2.*std2*std2));
		double value2 = mag2* exppart2 /(Math.sqrt(2*Math.PI)*std2);
		
		double value = value1+ value2;
		
		
		return value;
	}

	private double evaluateOne(double x, double mean, double std, double mag) {
		// calculates one of two gaussians
		double exppart = Math.exp(-Math.pow(x-mean,2.)/(2.*std*std));
		double value = mag* exppart /(Math.sqrt(2*Math.PI)*std);
		return value;
	}
	
	@Override
	public double evaluatePartialDerivative(double x, double[] params,
			int parameterIndex) {
		// unpack parameters
		double mean1 = params[0];
		double std1 = params[1];
		double mag1 = params[2];
		double mean2 = params[3];
		double std2 = params[4];
		double mag2 = params[5];
		
		double origValue;
		double extra;
		double value;
		double orig, derivA, derivB;


		// Each derivative reuses the single-curve value times a factor: for a mean, (x-mean)/std²;
		// for a std, (x-mean)²/std³ - 1/std, so at x = mean with std = 1 it equals minus the curve
		// value; for a magnitude, the curve is linear in it, so the derivative is the curve with
		// magnitude 1.
		switch(parameterIndex) {
			case 0:
				origValue = evaluateOne(x,mean1,std1,mag1);
				extra = (x-mean1)/(std1*std1);
				value = origValue*extra;
				return value;
			case 1:
				orig = evaluateOne(x,mean1,std1,mag1);
				derivA = -1./std1;
				derivB = Math.pow(x-mean1,2.)/(std1*std1*std1);
				value = orig * (derivA+derivB);
				return value;
			case 2:
				value = evaluateOne(x,mean1,std1,1.);
				return value;	
			case 3:
				origValue = evaluateOne(x,mean2,std2,mag2);
				extra = (x-mean2)/(std2*std2);
				value = origValue*extra;
				return value;
			case 4:
				orig = evaluateOne(x,mean2,std2,mag2);
				derivA = -1./std2;
				derivB = Math.pow(x-mean2,2.)/(std2*std2*std2);
				value = orig * (derivA+derivB);
				return value;
			case 5:
				value = evaluateOne(x,mean2,std2,1.);
				return value;
			default:
				System.out.println("No such value in case.");
				throw new RuntimeException("No such parameter index: "+parameterIndex);
		}
		
	}

	@Override
	public String getParameterName(int parameterIndex) {
		
		switch(parameterIndex) {
			case 0:
				return "Mean1";
			case 1:
				return "Std1";
			case 2:
				return "Magnitude1";
			case 3:
				return "Mean2";
			case 4:
				return "Std2";
			case 5:
				return "Magnitude2";
			
			default:
				System.out.println("No such value in case.");
				throw new RuntimeException("No such parameter index: "+parameterIndex);
		}
	
	}

	@Override
	public double[] initializeParameters(double[] x, double[] y, Double[] fitValues ) {
		// The parameters array is all zeros here, so these locals start at 0 and are overwritten
		// below.
		double[] params = new double[NUMBER_OF_PARAMETERS];
		double mean1 = params[0];
		double std1 = params[1];
		double mag1 = params[2];
		
		ArrayList<DoseResponsePoint> yList = new ArrayList<DoseResponsePoint>();
		int ylen = y.length;
		for (int i=0; i<ylen; i++){
			yList.add(new DoseResponsePoint(x[i], y[i]));
		}
		Collections.sort(yList); // sorted by y-value
		
		// magnitude based on the largest response
		mag1 = yList.get(ylen-1).getResponse();
		
		// mean is the median dose of the 3 largest responses
		ArrayList<Double> xList = new ArrayList<Double>();
		xList.add(yList.get(ylen-1).getDose());
		xList.add(yList.get(ylen-2).getDose());
		xList.add(yList.get(ylen-3).getDose());
		Collections.sort(xList);
		mean1 = xList.get(1);
		
		ArrayList<Double> madList = new ArrayList<Double>();
		for (int i=0; i<ylen; i++){
			madList.add(Math.abs(x[i]-mean1));
		}
		Collections.sort(madList);
		// ylen/2 is integer division before rounding, so with 7 points the index is 3, the middle
		// of the sorted deviations.
		int medianIndex =  Math.round(ylen/2); // get median-absolute-deviation centered at 'mean'
		std1 = madList.get(medianIndex);
		
		// Converts peak height to area so evaluate returns about that height at Mean1; a peak of
		// 10 with Std1 = 2 gives 10 × 2.5066 × 2 ≈ 50.13.
		mag1 = mag1 * (Math.sqrt(2*Math.PI)*std1);
		
		params[0] = mean1;
		params[1] = std1;
		params[2] = mag1;
		params[3] = mean1/2.0;
		params[4] = std1;
		params[5] = mag1/2.0;
		
		return params;
	}

	@Override
	public int getNumParameters() {
		return NUMBER_OF_PARAMETERS;
	}

	@Override
	public boolean useLogXScale() {
		return false;
	}

	@Override
	public List<String> getFitParameters() {
		return parameterNames;
	}

	@Override
	public double[] evaluateMultiple(double[] x, double[] allParameters) {
		double mean = allParameters[0];
		double std = allParameters[1];
		double mag = allParameters[2];
		
		// Computed once per call for the first curve; the second curve goes through evaluateOne,
		// so each output equals evaluate at that x.
		double twoStdSq = 2.*std*std;
		
		int len = x.length;
		double[] output = new double[len];
		for (int i=0; i<len; i++){
			double exppart = Math.exp(-Math.pow(x[i]-mean,2.)/twoStdSq);
			double value = mag* exppart /(Math.sqrt(2*Math.PI)*std);
			// add the second gaussian, as in evaluate
			output[i] = value + evaluateOne(x[i], allParameters[3], allParameters[4], allParameters[5]);
		}
		return output;
	}

	@Override
	public List<String> getParameterNames() {
		return parameterNames;
	}

	@Override
	public boolean applyCheckRequiredParameters(
			HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError) {
		return true;
	}

	@Override
	public boolean isFixableParameter(String param) {
		// Membership is checked against the list set in the constructor, so the test is
		// case-sensitive and all six names are fixable.
		if (fixableParameters.contains(param)){
			return true;
		}
		return false;
	}

	@Override
	public boolean isRequiredParameter(String param) {
		return false;
	}

}
