package curvefit.functions;

import curvefit.util.DoseResponsePoint;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Function plotted on a log scale:
 * y = Min + (Max - Min)/(1+10^((LogEC50-x)*Hill Slope))
 */
public class EC50 extends GenericFunction {

	public static final int NUMBER_OF_PARAMETERS = 4;
		
	private final String FUNCTION_NAME = "EC50";
	private String[] requiredParameterArray = new String[] {};
	private String[] parameterNameArray = new String[] {"Min","Max","EC50","Slope"};
	
	private String[] fixableParameterArray = new String[] {"Min","Max","EC50","Slope"};
	protected String[] fittableParameterArray = new String[] {"Min","Max","EC50","Slope"};

	public static final double HI_THRESHOLD = 0.9; // percentiles of the transition region to use when calculating the initial guess for the parameters
	public static final double LO_THRESHOLD = 0.1;
	
	protected static Logger log = Logger.getLogger(EC50.class.getName());


	public EC50() {
		functionName = FUNCTION_NAME;
		requiredParameters = Arrays.asList(requiredParameterArray);
		parameterNames = Arrays.asList(parameterNameArray);
		fixableParameters = Arrays.asList(fixableParameterArray);
		fittableParameters = Arrays.asList(fittableParameterArray);
	}
	
	/**
	 * At x equal to logec50 the power term is 1, so the value is the midpoint (Min+Max)/2. With
	 * Min 0, Max 100, logec50 -6, slope 1 and x -5, the value is 100/1.1, about 90.9. x is the log
	 * dose, matching useLogXScale.
	 */
	@Override
	public double evaluate(double x, double[] params) {
		// unpack parameters
		double bot = params[0];
		double top = params[1];
		double logec50 = params[2];
		double hill = params[3];
		
		double exppart = Math.pow(10.0, (logec50-x)*hill);
		double denom = 1.0 + exppart;
		double value = bot + (top- bot)/denom;
		
		return value;
	}
	
	@Override
	public double[] evaluateMultiple(double[] x, double[] allParameters) {
		// unpack parameters
		double bot = allParameters[0];
		double top = allParameters[1];
		double logec50 = allParameters[2];
		double hill = allParameters[3];
		
		int len = x.length;
		double[] y = new double[len];
		
		for (int i=0; i<len; i++){
			
			double exppart = Math.pow(10.0, (logec50-x[i])*hill);
			double denom = 1.0 + exppart;
			double value = bot + (top- bot)/denom;
			y[i] = value;
		}
		
		return y;
	}
	
	/**
	 * Each case is the analytic derivative of evaluate with respect to params[parameterIndex]. The
	 * bot and top derivatives sum to 1 at every x.
	 */
	@Override
	public double evaluatePartialDerivative(double x, double[]params, int parameterIndex) {
		// unpack parameters
		double bot, top, logec50, hill, exppart, denom, value;
		switch(parameterIndex) {
			case 0: // bot
				bot = params[0];
				top = params[1];
				logec50 = params[2];
				hill = params[3];
				exppart = Math.pow(10.0, (logec50-x)*hill);
				denom = 1.0 + exppart;
				value = 1.0 - 1.0/denom;
				return value;
				
			case 1: // top
				bot = params[0];
				top = params[1];
				logec50 = params[2];
				hill = params[3];
				exppart = Math.pow(10.0, (logec50-x)*hill);
				denom = 1.0 + exppart;
				value = 1.0/denom;
				return value;
				
			case 2: // logec50
				bot = params[0];
				top = params[1];
				logec50 = params[2];
				hill = params[3];
				exppart = Math.pow(10.0, (logec50-x)*hill);
				denom = 1.0 + exppart;
				// Uses d(10^u)/du = 10^u*ln(10), with u = (logec50-x)*hill.
				value = -(top-bot) / (denom*denom)*exppart*Math.log(10)*hill;
				return value;	
				
			case 3: // hill
				bot = params[0];
				top = params[1];
				logec50 = params[2];
				hill = params[3];
				exppart = Math.pow(10.0, (logec50-x)*hill);
				denom = 1.0 + exppart;
				value = -(top-bot) / (denom*denom)*exppart*Math.log(10)*(logec50 - x);
				return value;
		}
		log.warn("No such value in case.");
		throw new RuntimeException("No such parameter index: "+parameterIndex);
			
	}

	@Override
	public String getParameterName(int parameterIndex) {
		
		switch(parameterIndex) {
			case 0:
				return "Min";
			case 1:
				return "Max";
			case 2:
				return "EC50";
			case 3:
				return "Slope";
			default:
				log.warn("No such value in case.");
				throw new RuntimeException("No such parameter index: "+parameterIndex);
		}
	
	}
	
	/**
	 * Built from getParameterName, so the list order always matches the parameter indices. A new
	 * list is returned on every call.
	 */
	@Override
	public List<String> getParameterNames() {
	
		ArrayList<String> parameterNames = new ArrayList<String>();
		for (int i=0;i<NUMBER_OF_PARAMETERS; i++){
			parameterNames.add(getParameterName(i));
		}
		return parameterNames;
	}

	/**
	 * Uses the median x as the EC50 guess. fitValues needs at least two entries. A non-null
	 * fitValues[0] sets Min and moves the guess to the second-smallest x. A non-null fitValues[1]
	 * sets Max and moves it to the second-largest x. When both are set, the second wins.
	 */
	public double[] initializeParametersOld(double[] x, double[] y, Double[] fitValues ) {
		double[] params = new double[NUMBER_OF_PARAMETERS];
		
		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for (int i=0; i<y.length; i++){
			if (y[i]<minY){
				minY = y[i];
			}
			if (y[i]>maxY){
				maxY = y[i];
			}
		}
		
		double hill = 1.0;
		
		ArrayList<Double> xValues = new ArrayList<Double>();
		for (int i=0; i<x.length; i++){
			xValues.add(x[i]);
		}
		Collections.sort(xValues);
		int len = xValues.size();
		double medianX;
		if (len % 2 == 0) {
			  medianX = (xValues.get(len/2) + xValues.get(len/2 - 1))/2;
		  }
		  else {
			  medianX = xValues.get((len - 1)/2);
		  }
		
		if (fitValues[0] != null){
			minY = fitValues[0];
			medianX = xValues.get(1);
		}
		if(fitValues[1] != null){
			maxY = fitValues[1];
			medianX = xValues.get(x.length-2);
		}
		
		params[0]= minY;
		params[1] = maxY;
		params[2] = medianX;
		params[3] = hill;
		
		return params;
	}
	
	
	/**
	 * Initialize the parameters, sets bounds at left and right of sigmoid response
	 */
	@Override
	public double[] initializeParameters(double[] x, double[] y, Double[] fitValues) {
		ArrayList<DoseResponsePoint> avgDoseResponses = computeSortedAveragePerDose(x, y);
		if (avgDoseResponses.isEmpty()) {
			// With no data, fall back to Min 0, Max 100, log EC50 -6 and slope 1.
			double[] params = {0, 100, -6, 1};
			return params;
		}
		
		Collections.sort(avgDoseResponses, DoseResponsePoint.DOSE_ORDER); // sort by dose in ascending order

		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for (DoseResponsePoint drp : avgDoseResponses) {
			if (drp.getResponse() > maxY) {
				maxY = drp.getResponse();
			}
			if (drp.getResponse() < minY) {
				minY = drp.getResponse();
			}
		}
		// Each end level is the mean response of up to three doses at that end. With only two
		// doses, both ends average the same two points.
		final int END_DOSE_AVERAGE = 3;
		
		// compute the minimum and maximum responses as the average of the lowest and highest values
		double avgLowDoseResponse = 0;
		for (int i=0; i<Math.min(END_DOSE_AVERAGE,avgDoseResponses.size()); i++) {
			avgLowDoseResponse += avgDoseResponses.get(i).getResponse();
		}
		
		double avgHighDoseResponse = 0;
		for (int i=avgDoseResponses.size()-1; i>=Math.max(0,avgDoseResponses.size()-END_DOSE_AVERAGE); i--) {
			avgHighDoseResponse += avgDoseResponses.get(i).getResponse();
		}
		avgLowDoseResponse /= Math.min(END_DOSE_AVERAGE,avgDoseResponses.size());
		avgHighDoseResponse /= Math.min(END_DOSE_AVERAGE,avgDoseResponses.size());
		
		// using the estimates of the minimum and maximum responses, find the dose bounds of the response transition
		// and average them and make that the parameter of the log(EC50) of the sigmoid.
		// logEC50 = average( logDose just after responding has become larger or smaller than HI_THRESHOLD of the span between minimum response and maximum response,
		//						logDose just before responding has become larger or smaller than LO_THRESHOLD of the span between minimum response and maximum response)
		int len = avgDoseResponses.size();
		
		int leftIndex = 0;		// index stores the lower bound of the transition range
		int rightIndex = len-1;	// index stores the higher bound of the transition range 
		double prevResponse = avgDoseResponses.get(0).getResponse();
		// With a low level of 0 and a high level of 100, the thresholds are 90 and 10.
		double hiThreshold = avgLowDoseResponse + (avgHighDoseResponse - avgLowDoseResponse) * HI_THRESHOLD;
		double loThreshold = avgLowDoseResponse + (avgHighDoseResponse - avgLowDoseResponse) * LO_THRESHOLD;

		
		// Flat data, where both levels are equal, takes the repressing branch. There the strict
		// comparisons never hold, so the indices stay 0 and len-1 and the guess is the midpoint of
		// the lowest and highest dose.
		if (avgHighDoseResponse > avgLowDoseResponse) {
			// this case corresponds to an activating dose-response curve
			for (int i=1; i<len; i++) {			// use left and right index as variables tracking the log(x) bounds of the transition in the response
				double oneResponse = avgDoseResponses.get(i).getResponse();
				
				if (oneResponse > hiThreshold && prevResponse < hiThreshold) {
					// update right index if the current response is larger than the HI_THRESHOLD percentile and the previous was smaller than HI_THRESHOLD percentile.
					rightIndex = i-1;
				}
				if (prevResponse < loThreshold && oneResponse > loThreshold && i < rightIndex) {
					// update left index if the current response is larger than the LO_THRESHOLD percentile and the previous was smaller than LO_THRESHOLD percentile.
					leftIndex = i;
				}
				
				prevResponse = oneResponse;
			}
		} else {
			// this case corresponds to a repressing dose-response curve
			for (int i=1; i<len; i++) {
				double oneResponse = avgDoseResponses.get(i).getResponse();
				
				if (oneResponse < hiThreshold && prevResponse > hiThreshold) {
					leftIndex = i-1;	// update left and right index based on where the response drops below HI_THRESHOLD and LO_THRESHOLD percentiles respectively
				}
				if (prevResponse > loThreshold && oneResponse < loThreshold && i < rightIndex) {
					rightIndex = i;
				}
				
				prevResponse = oneResponse;
			}
		}
		
		double loDose = avgDoseResponses.get(leftIndex).getDose();		// average the doses corresponding to left and right index.
		double hiDose = avgDoseResponses.get(rightIndex).getDose();
		// Both doses are on the log scale, so their mean is a geometric midpoint in dose.
		double avgDose = (loDose + hiDose) / 2;
		
		// create the parameter array
		double[] parameters = new double[getFittableParameters().size()];
		
		// Min and Max are ordered so that Min <= Max whichever direction the curve runs.
		double minEstimate = Math.min(avgHighDoseResponse, avgLowDoseResponse);
		double maxEstimate = Math.max(avgHighDoseResponse, avgLowDoseResponse);
		parameters[0] = minEstimate;
		parameters[1] = maxEstimate;
		parameters[2] = avgDose;
		parameters[3] = 1; 		// slope of the sigmoid is initialized as 1 for all datasets.
				
		return parameters;
	}

	@Override
	public int getNumParameters() {
		return NUMBER_OF_PARAMETERS;
	}

	@Override
	public boolean useLogXScale() {
		return true;
	}


	/**
	 * Any name other than "EC50" counts as fixable, including names not in the parameter list. A
	 * null name throws NullPointerException.
	 */
	@Override
	public boolean isFixableParameter(String param) {
		if (param.equals("EC50")) {
			return false;
		}
		return true;
	}


	@Override
	public boolean isRequiredParameter(String param) {
		return false;
	}


	@Override
	public List<String> getRequiredParameters() {
		return new ArrayList<String>();
	}


	@Override
	public boolean applyCheckRequiredParameters(
			HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError) {
		return true;
	}
}
