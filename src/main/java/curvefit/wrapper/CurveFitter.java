package curvefit.wrapper;

import curvefit.exceptions.IllegalParameterValueException;
import curvefit.fitting.FittingEngine;
import curvefit.functions.Function;
import curvefit.util.DoseResponseIndex;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A CurveFitter's primary responsibilities are to: (1) fit dose-response data to a specified dose-response function, and
 * (2) Provide a "goodness of fit" assessment. This level of generality in a superclass supports the use of functions
 * other than a single fixed model.
 * 
 * The CurveFitter is simpler to use than the FittingEngine. First, set the fit constraints, assessment constants, fit
 * constants, and fitting function. Once these are set, call fit() and read the fit results and the fit assessment.
 * CurveFitter will also populate an InfoWarningError object with appropriate information, warnings, or error messages,
 * where necessary. This InfoWarningError instance variable would be appropriate to display in the GUI's error box, or to
 * include in logging messages.
 */
public abstract class CurveFitter implements ICurveFitter {
	/**
	 * Codes stored by setOperatorOverride: ">" maps to 1, "<" to -1 and the empty string to 0.
	 */
	public static final int GREATER_THAN = 1;
	public static final int LESS_THAN = -1;
	public static final int NONE = 0;
	protected Function function = null;
	private boolean errorOverride = false;
	private int operatorOverride = NONE; 
	/**
	 * Filled by subclasses from the fitting engine, in the Function's parameter order; null until
	 * a fit has stored it.
	 */
	protected double[] parameters; // Primitive ordering of fitting parameters
	private HashMap<String, Double> outputParameters; // Named fitting parameters

	/**
	 * A map of parameter names to constraint values. Used as input parameter to the fitting engine.
	 */
	protected HashMap<String, Double> fitConstraints;

	/**
	 * Unlike fitConstraints, any key is accepted here, with no check against the Function's names.
	 */
	protected HashMap<String, Double> assessmentConstants = new HashMap<String, Double>();
	protected HashMap<String, Double> fitConstants = new HashMap<String, Double>();
	/**
	 * Null means no estimates were given; the map is passed on to the engine as it is.
	 */
	protected HashMap<String, Double> initialParameterEstimates = null;

	protected HashMap<String, Object> fitResults = new HashMap<String, Object>();

    protected HashMap<String, Object> assessmentResults = new HashMap<String, Object>();
	protected InfoWarningError infoWarningError = new InfoWarningError();

	// The following hold information on the data points used when fitting and the
	// indices of those outside expected parameters.
	protected ArrayList<DoseResponseIndex> excludedPoints = new ArrayList<DoseResponseIndex>();
    protected ArrayList<Integer> outlierIndices = new ArrayList<Integer>();
	protected ArrayList<Integer> extremeOutlierIndices = new ArrayList<Integer>();

	private List<String> paramNames;
	private int numParams;
	/**
	 * The logger is named after FittingEngine, so this class logs under that name.
	 */
	protected static Logger log = Logger.getLogger(FittingEngine.class.getName());

	/**
	 * This constructor leaves function, paramNames, outputParameters and fitConstraints null until
	 * setFunction is called.
	 */
	public CurveFitter() {
	}

	public CurveFitter(Function function) {
		setFunction(function);
	}

	/**
	 * @param function
	 *            The function used when fitting. Its parameter names seed the output parameters and
	 *            the fit constraint keys.
	 */
	@Override
	public void setFunction(Function function) {
		this.function = function;

		this.paramNames = function.getParameterNames();

		// Make and initialize output parameters and fit constraints
		this.outputParameters = new HashMap<String, Double>();
		this.fitConstraints = new HashMap<String, Double>();

		// Every declared parameter gets a key, with null meaning unconstrained. The constraint
		// setters accept only names already present as keys, so the keys must be seeded here.
		for (String paramName : paramNames) {
			outputParameters.put(paramName, null);
			fitConstraints.put(paramName, null);
		}
	}

	@Override
	public void setFitConstraints(HashMap<String, Double> fitConstraints) {
		// Only names the Function declared are copied; others are logged and dropped. A null value
		// in the argument clears that constraint.
		for (String paramName : fitConstraints.keySet()) {
			if (this.fitConstraints.containsKey(paramName)) {
				this.fitConstraints.put(paramName, fitConstraints.get(paramName));
			} else {
				log.warn("Unknown fit constraint key: " + paramName);
			}
		}
	}

	/**
	 * @param paramName
	 *            The named parameter's constraint
	 * @param value
	 *            The new value to constrain the parameter, or null, if unconstrained
	 */
	public void setFitConstraint(String paramName, Double value) {
		if (fitConstraints.containsKey(paramName)) {
			fitConstraints.put(paramName, value);
		} else {
			log.warn("Unknown fit constraint key: " + paramName);
		}
	}

	/**
	 * @param paramName
	 *            The named parameter's constraint
	 * @param valueString
	 *            The new value to constrain the parameter, or null, if unconstrained
	 */
	public void setFitConstraint(String paramName, String valueString) {
		try {
			if (fitConstraints.containsKey(paramName)) {
				if ((valueString != null) && valueString.trim().length() > 0) {
					// Double parsing ignores leading and trailing whitespace, so " 1.5 " gives
					// 1.5. An unparseable value is logged and leaves the previous constraint
					// unchanged.
					fitConstraints.put(paramName, new Double(valueString));
				} else {
					// A null or blank string clears the constraint rather than leaving it as it
					// was.
					fitConstraints.put(paramName, null); // null means unconstrained
				}
			} else {
				log.warn("Unknown fit constraint key: " + paramName);
			}
		} catch (java.lang.NumberFormatException nfe) {
			log.warn("Nonnumeric fit constraint value " + paramName + " = " + valueString);
		}
	}

	@Override
	public void setAssessmentConstants(HashMap<String, Double> assessmentConstantPairs) {
		// Merges into the existing map: keys missing from the argument keep their earlier values.
		for (String thresholdName : assessmentConstantPairs.keySet()) {
			assessmentConstants.put(thresholdName, assessmentConstantPairs.get(thresholdName));
		}
	}

	/**
	 * @param key
	 *            Name of the assessment constant
	 * @param value
	 *            double value for the assessment constant
	 */
	@Override
	public void setAssessmentConstant(String key, Double value) {
		assessmentConstants.put(key, value);
	}

	/**
	 * @param key
	 *            Name of the assessment constant
	 * @param valueString
	 *            String value for the assessment constant
	 */
	public void setAssessmentConstant(String key, String valueString) {
		try {
			// A null or blank string leaves any existing value unchanged, unlike setFitConstraint,
			// where blank clears.
			if ((valueString != null) && valueString.trim().length() > 0) {
				assessmentConstants.put(key, new Double(valueString));
			}

		} catch (java.lang.NumberFormatException nfe) {
			log.warn("Nonnumeric assessment constant value " + key + " = " + valueString);
		}
	}

	@Override
	public void setFitConstants(HashMap<String, Double> fitConstantsPairs) {
		for (String constantName : fitConstantsPairs.keySet()) {
			fitConstants.put(constantName, fitConstantsPairs.get(constantName));
		}
	}

	/**
	 * @param constantName
	 *            Name of the fit constant
	 * @param value
	 *            double value for the fit constant
	 */
	@Override
	public void setFitConstant(String constantName, Double value) {
		fitConstants.put(constantName, value);
	}

	/**
	 * @param constantName
	 *            Name of the fit constant
	 * @param valueString
	 *            String for the fit constant
	 */
	public void setFitConstant(String constantName, String valueString) {
		try {
			// A null or blank string leaves any existing value unchanged, and a nonnumeric one is
			// only logged.
			if ((valueString != null) && valueString.trim().length() > 0) {
				fitConstants.put(constantName, new Double(valueString));
			}

		} catch (java.lang.NumberFormatException nfe) {
			log.warn("Nonnumeric fit constant value " + constantName + " = " + valueString);
		}
	}

	/**
	 * Returns those points corresponding to the indices provides.
	 * 
	 * @param indices
	 *            Indices corresponding to points in doses and responses that are flagged as outliers.
	 * @param doses
	 *            An array of the original, numeric dose values provided.
	 * @param responses
	 *            An array of response values provided, aligned with the doses above.
	 * @return The dose-response points at the given indices
	 */
	protected ArrayList<DoseResponseIndex> fetchOutliers(List<Integer> indices, double[] doses, double[] responses) {
		ArrayList<DoseResponseIndex> outliers = new ArrayList<DoseResponseIndex>();
		// Every index must be valid for both arrays. The result follows the order of indices, and
		// duplicates are kept.
		for (Integer index : indices) {
			outliers.add(new DoseResponseIndex(doses[index], responses[index], index));
		}

		return outliers;
	}

	public List<String> getFitParams() {
		return paramNames;
	}

	public void setErrorOverride(boolean override) {
		errorOverride = override;
	}

	public void setOperatorOverride(String value) throws IllegalParameterValueException {
		// value must be non-null. Anything other than ">", "<" or "" is rejected with an
		// exception.
		if (value.equals(">")) {
			operatorOverride = GREATER_THAN;
		} else if (value.equals("<")) {
			operatorOverride = LESS_THAN;
		} else if (value.equals("")) {
			operatorOverride = NONE;
		} else {
			throw new IllegalParameterValueException("Found " + value + " expecting <, >, or empty string");
		}
	}

	/**
	 * The top level fit routine. This is the main interface for curve fitting, providing the fitting parameter
	 * estimations and associated goodness of fit values.
	 * 
	 * This method should be called after the Function has been set, fit constants appropriately set, and fit assessment
	 * thresholds set.
	 * 
	 * @param doses
	 *            <code>doses</code>
	 * @param responses
	 *            <code>responses</code>
	 * @param exclusions
	 *            an array of characters matching in length to the doses and responses arrays. Values should be "y" or
	 *            "n".
	 * @param detectOutliers
	 *            whether outlier detection is applied during the fit
	 * @return A HashMap containing the parameters required by the fit engine, and the results of the fit operation
	 */
	@Override
	public abstract HashMap<String, Object> fit(double[] doses, double[] responses, String[] exclusions, boolean detectOutliers);

	/**
	 * @return fit parameters output by the fitting engine
	 */
	public HashMap<String, Object> getFitResults() {
		return fitResults;
	}

	/**
	 * @return assessment of goodness of fit by the fitting engine
	 */
	@Override
	public HashMap<String, Object> getFitAssessment() {
		return assessmentResults;
	}

	/**
	 * @return The information, warnings, or errors recorded by the CurveFitter.
	 */
	@Override
	public InfoWarningError getInfoWarningError() {
		return infoWarningError;
	}

	/**
	 * Override this function to set any function specific fitting constants
	 * 
	 * @param function
	 *            The function that the fitting constants will be applied to
	 * @param fixedParameters
	 *            Treating parameter values as fixed, calculate any fitting constants required for the fits, using the fit
	 *            parameter values provided by the function. The Function instance may access any Function constants needed
	 *            to help configure these constants.
	 * @return true if all conditions have been met to calculate the fitting constants.
	 */
	protected boolean initializeFunctionConstants(Function function, HashMap<String, Double> fixedParameters) {
		// The default accepts any input; subclasses override this to derive constants and report
		// failure.
		return true;
	}

	/**
	 * Every element must be non-null, since unboxing a null throws NullPointerException.
	 */
	private double[] convertToDoublePrimitiveVec(Double[] vec) {
		double[] output = new double[vec.length];
		for (int i = 0; i < vec.length; i++) {
			output[i] = vec[i].doubleValue();
		}

		return output;
	}

	/**
	 * @param params
	 *            vector of parameter values,
	 * @param userParams
	 *            loaded earlier, assuming named parameters are not all aligned with provides <code>params</code>
	 *            parameter order.
	 * 
	 *            This should alternatively be the well known order defined by the Function.
	 *            
	 *            This changes the provided params array in place.
	 */
	private void alignParamsWithFixedUserParams(double[] params, HashMap<String, Double> userParams) {
		for (int i = 0; i < numParams; i++) {
			String oneName = function.getParameterName(i);
			Double value = userParams.get(oneName);
			if (value != null) {
				params[i] = value.doubleValue();
			}
		}
	}

	/**
	 * @return The function used when fitting.
	 */
	@Override
	public Function getFunction() {
		return this.function;
	}

	/*
	 * The following are utility functions used by CurveFitters. They are protected so that subclasses can use them, but
	 * they are not part of a public interface.
	 */

	/**
	 * Creates an ArrayList of DoseResponseIndex based on the provided doses, responses and exclusion directives.
	 * 
	 * @param doses
	 *            doses for each response in the responses vector
	 * @param responses
	 *            responses corresponding to doses
	 * @param exclusions
	 *            an array of characters matching in length to the doses and responses arrays. Values should be "y" or
	 *            "n".
	 * @param keepExcluded
	 *            indicates whether points marked for exclusion should be kept in the returned list
	 * @return An ArrayList of DoseResponseIndex
	 */
	protected ArrayList<DoseResponseIndex> createDataList(double[] doses, double[] responses, String[] exclusions,
			boolean keepExcluded) {
		// exclusions and responses must be at least as long as doses, and every exclusions entry
		// must be non-null. Only "y" in either case marks a point; any other value, such as "n" or
		// "", keeps it.
		int numPoints = doses.length;
		ArrayList<DoseResponseIndex> dataList = new ArrayList<DoseResponseIndex>(numPoints);
		// Cleared on each call, so it holds only this call's excluded points. With keepExcluded
		// true it ends empty.
		excludedPoints.clear();
		for (int i = 0; i < numPoints; i++) {
			if (exclusions[i].equalsIgnoreCase("y") && !keepExcluded) {
				excludedPoints.add(new DoseResponseIndex(doses[i], responses[i], i));

			} else {
				// The original index is kept so points can be traced back to the input arrays
				// after filtering.
				dataList.add(new DoseResponseIndex(doses[i], responses[i], i));
			}
		}

		return dataList;
	}

	/**
	 * Log the contents of the passed InfoWarningError object: Info, Warnings, and Errors.
	 * 
	 * @param iwe
	 *            An InfoWarningError object
	 */
	public void printInfoWarningError(InfoWarningError iwe) {
		// Warnings and errors are logged at info level too, prefixed "W:" and "E:".
		if (iwe.getInfo().size() > 0) {
			for (String info : iwe.getInfo()) {
				log.info("Info: " + info);
			}
		} else {
			log.info("No info.");
		}

		if (iwe.getWarnings().size() > 0) {
			for (String warning : iwe.getWarnings()) {
				log.info("W: " + warning);
			}
		} else {
			log.info("No warnings.");
		}

		if (iwe.getErrors().size() > 0) {
			for (String error : iwe.getErrors()) {
				log.info("E: " + error);
			}
		} else {
			log.info("No errors.");
		}
	}

	public void printResults(HashMap<String, Object> results) {
		for (String key : results.keySet()) {
			log.info(key + "\t" + results.get(key));
		}
	}

	@Override
	public void setInitialParameterEstimates(HashMap<String, Double> initialParameterEstimates) {
		this.initialParameterEstimates = initialParameterEstimates;
	}
	
	/**
	 * Append the required function parameter and parameter value to the fitResults map.
	 * 
	 * @param fitConstraints
	 *            required parameter constraints
	 */
	protected void addRequiredParameterValuesToFitResults(HashMap<String, Double> fitConstraints) {
		// A required parameter with no constraint is recorded with a null value.
		for (String requiredParam : function.getRequiredParameters()) {
			fitResults.put(requiredParam, fitConstraints.get(requiredParam));
		}
	}

	protected ArrayList<Integer> addExcludedIndices(ArrayList<Integer> indices, String[] exclusions) {
		ArrayList<Integer> allRemovedIndices = (ArrayList<Integer>) indices.clone();
		for (int i = 0; i < exclusions.length; i++) {
			// Appends to the clone and returns it, leaving the given list unchanged. An index already
			// present, such as an outlier also marked "y", is not added twice.
			if (exclusions[i].equalsIgnoreCase("y") && !allRemovedIndices.contains(i)) {
				allRemovedIndices.add(i);
			}
		}
		return allRemovedIndices;
	}

	protected ArrayList<DoseResponseIndex> filterExcluded(ArrayList<DoseResponseIndex> nonExtremeDataPoints,
			String[] exclusions) {
		// Keep only the points not marked for exclusion.
		ArrayList<DoseResponseIndex> nonExcludedPoints = new ArrayList<DoseResponseIndex>();
		for (DoseResponseIndex dataPoint : nonExtremeDataPoints) {
			// Looked up by original index, so exclusions must cover every index in the list.
			// Lower-casing makes "Y" and "y" both exclude.
			String excludeValue = exclusions[dataPoint.getIndex()].toLowerCase();
			if (!excludeValue.equals("y")) {
				nonExcludedPoints.add(dataPoint);
			}
		}
		return nonExcludedPoints;
	}
}
