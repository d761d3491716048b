package curvefit.wrapper;

import curvefit.assessment.FitAssessment;
import curvefit.assessment.FitAssessmentSimple;
import curvefit.exceptions.ConvergenceException;
import curvefit.exceptions.InputParameterException;
import curvefit.fitting.CurveFit;
import curvefit.functions.Function;
import curvefit.functions.GenericTightBinding;
import curvefit.functions.TightBindingCompetitiveInhibition;
import curvefit.util.DoseResponseIndex;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ejml.alg.dense.decomposition.SingularMatrixException;

/**
 * CurveFitter that works with any dose-response Function.
 */
public class GenericCurveFitter extends CurveFitter {
	/**
	 * The associated version for the GenericCurveFitter
	 */
	private static final String GENERIC_FIT_VERSION = "1.0.1";

	/**
	 * Instantiate a GenericCurveFitter that will use the provided Function
	 * 
	 * @param function
	 */
	public GenericCurveFitter(Function function) {
		super(function);
		this.function = function;
	}

	/**
	 * Instantiate a GenericCurveFitter that will require a subsequent call to <code>setFunction()</code> before
	 * performing any fitting.
	 */
	public GenericCurveFitter() {
		super();
	}

	/*
	 * Implementation of CurveFitter fit()
	 */
	@Override
	public HashMap<String, Object> fit(double[] x, double[] y, String[] exclusions, boolean useOutlierDetection) {
		// Starts new maps and no parameters, so results of a previous fit cannot leak into this
		// one, and the maps an earlier call returned stay as they were.
		infoWarningError.clearAll();
		fitResults = new HashMap<String, Object>();
		assessmentResults = new HashMap<String, Object>();
		parameters = null;

		// Check that the inputs have been provided and are valid
		boolean isValid = checkValidInputs(x, y, exclusions, fitConstraints, infoWarningError);
		// On invalid input the new, empty map is returned, and the reasons are in
		// infoWarningError.
		if (!isValid) {
			return fitResults;
		}

		// Add the required parameter and function value pairs to the output
		addRequiredParameterValuesToFitResults(fitConstraints);

		// Creates a DoseResponseIndex ArrayList
		boolean keepExcluded = true; // user-excluded points are filtered out below
		// All points are kept here; filterExcluded removes the user-excluded ones next. As a
		// result, excludedPoints ends empty.
		ArrayList<DoseResponseIndex> allDataPoints = createDataList(x, y, exclusions, keepExcluded);

		// Filter only the included points
		ArrayList<DoseResponseIndex> nonExcludedDataPoints = filterExcluded(allDataPoints, exclusions);

		// Perform the actual curve fitting
		fitResults = estimateFitParameters(nonExcludedDataPoints, useOutlierDetection);

		// Add the required parameter and function value pairs to the output
		for (String requiredParamName : function.getRequiredParameters()) {
			// Added again because estimateFitParameters replaces fitResults with the engine's map,
			// dropping the entries added before the fit.
			fitResults.put(requiredParamName, fitConstraints.get(requiredParamName));
		}

		// When user provides exclusions and uses automated exclusions, handle those
		// First append MT detected outliers to outlierIndices, then call addExcludedIndices before assessment
		// The addExcludedIndices adds any user-marked outliers to those of MT detected outliers,
		ArrayList<Integer> outlierIndices = (ArrayList<Integer>) fitResults.get("outlierIndices"); // outlierIndices is
																									// key into
																									// fitResults--
																									// from fitting
																									// engine.
		outlierIndices.addAll(extremeOutlierIndices);
		fitResults.put("outlierIndices", outlierIndices);
		// This returns a copy holding detected outliers plus user-excluded indices; outlierIndices
		// keeps the detected outliers alone.
		ArrayList<Integer> allRemovedIndices = addExcludedIndices(outlierIndices, exclusions);
		fitResults.put("allRemovedIndices", allRemovedIndices);

		fetchOutliers( 
				(List<Integer>) fitResults.get("outlierIndices"),	
				x, y);

		// The assessment sees only the points the fit used, plus the parameters and fitResults
		// left by estimateFitParameters. A fit that failed without parameters is not assessed.
		if (parameters != null) {
			assessmentResults = assessFitSimple(nonExcludedDataPoints, allRemovedIndices, infoWarningError);
		}
		return fitResults;
	}

	/*
	 * Some basics. Are all the inputs there? Valid arrays? Are the fixed param values ok?
	 */
	protected boolean checkValidInputs(double[] doses, double[] responses, String[] exclusions,
			HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError) {
		boolean valid = true;

		// ...are all arrays of required information there and same length?
		if (!((doses.length == responses.length) && (doses.length == exclusions.length))) {
			infoWarningError.addError("Doses, responses, and exclusions are not the same length");
			valid = false;
		}

		// ... do required parameter constraints satisfy requirements?
		boolean validParams = function.applyCheckRequiredParameters(fitConstraints, infoWarningError);
		if (validParams == false) {
			valid = false;
		}
		return valid;
	}

	private HashMap<String, Object> estimateFitParameters(ArrayList<DoseResponseIndex> doseResponseIndices,
			boolean useOutlierDetection) {

		// Estimate fit parameters
		CurveFit curveFit = new CurveFit(this.function);
		curveFit.updateFitConstants(fitConstants);
		curveFit.setInitialParameterEstimates(initialParameterEstimates);
		try {
			curveFit.fit(doseResponseIndices, fitConstraints, useOutlierDetection);
			fitResults = curveFit.getFitResults();
			parameters = curveFit.getParameters();
		} catch (InputParameterException ipex) {
			infoWarningError.addError(ipex.getMessage());
		} catch (ConvergenceException cex) {
			// A convergence failure still keeps the partial parameters and results. It is recorded
			// as info rather than an error, so assessment runs on those values.
			parameters = curveFit.getParameters();
			fitResults = curveFit.getFitResults();
			
			infoWarningError.addInfo("Unable to fit the curve (Failed to Convergence)" + cex.getMessage());

		} catch (SingularMatrixException smex) {
			// After this or any other error, fitResults is still the new map fit() made, holding
			// only the required parameters, and parameters stays null.
			infoWarningError.addError("Unable to fit the curve (Singular Matrix): " + smex.getMessage());
		} catch (Exception ex) {
			infoWarningError.addError("Unexpected error duing curve fit routine: " + ex.getMessage());
		} finally {
			// assure that the results do not contain a null value for outlierIndices.
			if (!fitResults.containsKey("outlierIndices")) {
				fitResults.put("outlierIndices", new ArrayList<Integer>());
			}
			fitResults.put("outlierIndices", fitResults.get("outlierIndices"));
		}
		return fitResults;
	}

	/**
	 * Assess the fit. Requires a complete and successful computation of a curve fit using the MT code.
	 * 
	 * @param nonExcludedNonExtremePoints
	 *            the data points used in the assessment
	 * @param outlierExcludedIndices
	 *            indices of detected outliers and user-excluded points
	 * @param infoWarningError
	 *            the InfoWarningError of this fit
	 * 
	 * @return The assessments HashMap produced.
	 */
	private HashMap<String, Object> assessFitSimple(ArrayList<DoseResponseIndex> nonExcludedNonExtremePoints,
			ArrayList<Integer> outlierExcludedIndices, InfoWarningError infoWarningError) {
		FitAssessment fitAssessment = new FitAssessmentSimple(function, this.assessmentConstants,
				nonExcludedNonExtremePoints, outlierExcludedIndices, fitResults, parameters, fitConstraints);

		return fitAssessment.getAssessment();
	}

	@Override
	public String getVersion() {
		return GENERIC_FIT_VERSION;
	}

	/*
	 * Test the fit methods. Compute a synthetic vector of responses using the tight binding, competitive inhibition
	 * function with specified, constant parameters, then fit a stored data set and print the results and assessment.
	 */

	public static double[] getData2x() {
		// Each dose appears twice, and consecutive doses are about threefold apart, for example
		// 1.69e-11 to 5.08e-11.
		double[] x = new double[24];
		x[0] = 1.69e-11;
		x[1] = 1.69e-11;
		x[2] = 5.08e-11;
		x[3] = 5.08e-11;
		x[4] = 1.52e-10;
		x[5] = 1.52e-10;
		x[6] = 4.57e-10;
		x[7] = 4.57e-10;
		x[8] = 1.37e-09;
		x[9] = 1.37e-09;
		x[10] = 4.12e-09;
		x[11] = 4.12e-09;
		x[12] = 1.23e-08;
		x[13] = 1.23e-08;
		x[14] = 3.70e-08;
		x[15] = 3.70e-08;
		x[16] = 1.11e-07;
		x[17] = 1.11e-07;
		x[18] = 3.33e-07;
		x[19] = 3.33e-07;
		x[20] = 1e-06;
		x[21] = 1e-06;
		x[22] = 3e-06;
		x[23] = 3e-06;
		return x;
	}

	public static double[] getData2y() {
		double[] y = new double[24];
		// Aligned index by index with getData2x.
		y[0] = 91.67159042;
		y[1] = 89.28494171;
		y[2] = 88.68827953;
		y[3] = 92.15976857;
		y[4] = 83.64377202;
		y[5] = 86.51859888;
		y[6] = 65.74390665;
		y[7] = 64.27937221;
		y[8] = 36.77866997;
		y[9] = 38.18896240;
		y[10] = 12.53248871;
		y[11] = 12.80369879;
		y[12] = 2.714683766;
		y[13] = 1.629843441;
		y[14] = 0.322869144;
		y[15] = 1.244983421;
		y[16] = 0.756805274;
		y[17] = 0.268627128;
		y[18] = 0.219551018;
		y[19] = 1.516193502;
		y[20] = 2.058613664;
		y[21] = 2.329823746;
		y[22] = 1.895887616;
		y[23] = 1.570435518;
		return y;
	}

	public static void main(String[] argv) {
		String[] exclusions;
		// true parameter values for synthetic data considering only tight-binding, competitive inhibition
		int numPoints = 10;
		double xStart = 1.0e-9;
		double xFactor = 5.0;
		double s = 1.0;
		double km = 1.0;
		double x[] = new double[numPoints];
		double y[] = new double[numPoints];
		exclusions = new String[numPoints];

		double[] trueParams = new double[4];
		double Eo = 0.00012345;
		trueParams[0] = 105.0;
		trueParams[1] = 1e-7;
		trueParams[2] = 5.0;
		trueParams[3] = Eo;

		GenericTightBinding tightBindingFunction = new TightBindingCompetitiveInhibition();
		tightBindingFunction.computeTightBindingConstant(s, km);

		// Compute a synthetic dose-response sequence
		for (int i = 0; i < numPoints; i++) {
			// Doses grow fivefold: i = 3 gives 1.25e-7, and i = 9 gives 1.953125e-3.
			x[i] = xStart * Math.pow(xFactor, i);
			y[i] = tightBindingFunction.evaluate(x[i], trueParams);
			// lower point 3 by 20
			if (i == 3) {
				y[i] = y[i] - 20.0;
			}

			System.out.println(i + "\t" + x[i] + "\t" + y[i]);
			exclusions[i] = "N";

			if (i == 1)
				exclusions[i] = "Y";
		}

		// The stored data set replaces the synthetic data for the fit
		x = getData2x();
		y = getData2y();
		// All "N", so no stored point is user-excluded; the synthetic data above is only printed.
		exclusions = new String[x.length];
		for (int i = 0; i < x.length; i++) {
			exclusions[i] = "N";
		}

		// Fit the data; arguments to fit are doses, responses, and exclusions array
		GenericCurveFitter genericFitter = new GenericCurveFitter(tightBindingFunction);
		// These names must match the Function's parameter names; an unknown name is logged and
		// ignored.
		genericFitter.setFitConstraint("S", s);
		genericFitter.setFitConstraint("Km", km);
		genericFitter.setFitConstraint("Eo", Eo);

		boolean useOutlierDetection = true;
		HashMap<String, Object> results = genericFitter.fit(x, y, exclusions, useOutlierDetection);
		System.out.println("Resulting values: ");
		for (String fitOutputParameter : results.keySet()) {
			System.out.println("\t" + fitOutputParameter + " = " + results.get(fitOutputParameter));
		}

		System.out.println("Fit Assessment");
		genericFitter.printResults(genericFitter.getFitAssessment());

		genericFitter.printInfoWarningError(genericFitter.getInfoWarningError());
	}
}
