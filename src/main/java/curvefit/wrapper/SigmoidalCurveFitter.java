/*
 * Fits the EC50 sigmoid, a four-parameter curve in log dose, to dose-response data and then
 * assesses the fit. fit() clears the shared state, drops extreme outliers and then excluded
 * points, and hands what is left to a CurveFit in estimateFitParameters, which fills the inherited
 * fitResults and parameters fields. fit() then adds the extreme-outlier indices to the fit's
 * outlier list, records every removed index, and runs FitAssessmentEC50 only when parameters were
 * set. The static main methods build synthetic or fixed data, run fit and print the true values,
 * results, assessment and messages.
 */
package curvefit.wrapper;

import curvefit.assessment.ExtremeOutlierDetection;
import curvefit.assessment.FitAssessment;
import curvefit.assessment.FitAssessmentEC50;
import curvefit.exceptions.ConvergenceException;
import curvefit.exceptions.InputParameterException;
import curvefit.fitting.CurveFit;
import curvefit.functions.EC50;
import curvefit.functions.Function;
import curvefit.util.DoseResponseIndex;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ejml.alg.dense.decomposition.SingularMatrixException;

public class SigmoidalCurveFitter extends CurveFitter {

	/**
	 * Returned by getVersion.
	 */
	private final String EC50_VERSION = "1.0.2";

	public SigmoidalCurveFitter() {
		// The EC50 instance becomes the fitter's function, which both CurveFit and
		// FitAssessmentEC50 use.
		super(new EC50());
	}
	
	/**
	 * Index order min, max, logEC50, slope matches how the main methods fill trueParams.
	 */
	private void printTrueValues( double[] trueParams ) {
		System.out.println( "True Parameter Values:" ) ;
		System.out.println( "\tMin = " + trueParams[ 0 ] ) ;
		System.out.println( "\tMax = " + trueParams[ 1 ] ) ;
		System.out.println( "\tLogEC50 = " + trueParams[ 2 ] ) ;
		System.out.println( "\tSlope= " + trueParams[ 3 ] ) ;
	}
	
	// ********** BEGIN FIT **********
	@Override
	public HashMap<String, Object> fit(double[] doses, double[] responses, String[] exclusions, boolean useOutlierDetection) {
		System.out.println( "Version C" ) ;
		printFitConstants() ;
		
		// Without this, messages from an earlier fit would be reported with this one.
		infoWarningError.clearAll() ;
		// New maps and no parameters, so a failed fit returns none of an earlier fit's results.
		fitResults = new HashMap<String, Object>() ;
		assessmentResults = new HashMap<String, Object>() ;
		parameters = null ;
		boolean keepExcluded = false ;
		ArrayList<DoseResponseIndex> allDataPoints = createDataList( doses, responses, exclusions, keepExcluded ) ;
		ExtremeOutlierDetection extremeOutlierDetection = new ExtremeOutlierDetection() ;
		// Thresholds come from assessmentConstants, so they must be updated before
		// removeExtremeOutliers runs.
		extremeOutlierDetection.updateThresholds(assessmentConstants) ;
		// remove extreme Outliers for more efficient and accurate curve fit
		ArrayList<DoseResponseIndex> nonExtremeDataPoints = extremeOutlierDetection.removeExtremeOutliers( allDataPoints )  ;
		// Read only after removeExtremeOutliers, which produces these indices; they are kept so
		// they can be merged into the fit's outlier list below.
		ArrayList<Integer> extremeOutlierIndices = extremeOutlierDetection.getOutlierIndices() ;
		// remove exclusions for curve fitting
		ArrayList<DoseResponseIndex> nonExcludedNonExtremeDataPoints = filterExcluded( nonExtremeDataPoints, exclusions ) ;
		System.out.println( "Version D" ) ;
		printFitConstants() ;
		// estimateFitParameters sets the fitResults field itself and returns that same map.
		fitResults = estimateFitParameters( nonExcludedNonExtremeDataPoints, useOutlierDetection) ;
		System.out.println( "Version E" ) ;
		printFitConstants() ;
		// Never null here, because the finally block in estimateFitParameters always stores an
		// outlierIndices list. Worked example: the fit flags [4] and extreme detection found [7],
		// giving [4, 7]; duplicates are not removed.
		ArrayList<Integer> outlierIndices = (ArrayList<Integer>) fitResults.get("outlierIndices");
		outlierIndices.addAll(extremeOutlierIndices);
		// addAll changed the stored list in place, so this put stores the same object again.
		fitResults.put("outlierIndices", outlierIndices) ;
		// Kept under its own key, so outlierIndices keeps only the outlier indices.
		ArrayList<Integer> allRemovedIndices = addExcludedIndices( outlierIndices, exclusions);
		fitResults.put("allRemovedIndices", allRemovedIndices) ;
		// the outliers are stored only as indices, so rebuild the outlier points from the original data
		ArrayList<DoseResponseIndex> outlierPoints = fetchOutliers((List<Integer>) fitResults.get("outlierIndices"), doses, responses);
		// Assessment needs a parameter vector. When parameters is null, assessmentResults stays
		// empty.
		if( parameters != null ) {
			// Gets only the points that were actually fitted, plus the rebuilt outlier points, and
			// its map replaces the empty assessmentResults.
			assessmentResults = assessFitAddWarningsErrors( nonExcludedNonExtremeDataPoints, outlierPoints, infoWarningError ) ;
		} 
		// The assessment is not in this map; callers read it through getFitAssessment, as the main
		// methods do.
		return fitResults;
	}
	// ********** END FIT **********

	// not used -- see fit instead
	private ArrayList<DoseResponseIndex> removeExtremeOutliers(ArrayList<DoseResponseIndex> doseResponseIndices) {
		// Does the same threshold update and removal as fit(), but does not read the outlier
		// indices back.
		ExtremeOutlierDetection extremeOutlierDetection = new ExtremeOutlierDetection() ;
		extremeOutlierDetection.updateThresholds(assessmentConstants) ;
		doseResponseIndices = extremeOutlierDetection.removeExtremeOutliers( doseResponseIndices )  ;
		return doseResponseIndices ;
	}

	/**
	 * Prints each key and value of fitConstants in the map's iteration order; fit() calls it at
	 * three points to show the constants before, during and after the fit.
	 */
	public void printFitConstants() {
		for( String fitCon : fitConstants.keySet() ) {
			System.out.println( "fitCon " + fitCon + "\t" + fitConstants.get(fitCon)) ;
		}
	}
	
	/**
	 * Reports failures through infoWarningError instead of throwing. A convergence failure is only
	 * info, and the partial parameters and results are kept. An InputParameterException leaves
	 * parameters null and fitResults empty, as fit() set them.
	 */
	private HashMap<String, Object> estimateFitParameters(ArrayList<DoseResponseIndex> doseResponseIndices, boolean useOutlierDetection) {
		// The CurveFit must get the fit constants and initial estimates before its fit call, since
		// these three lines only configure it.
		CurveFit curveFit = new CurveFit( function ) ;
		curveFit.updateFitConstants(fitConstants) ;
		curveFit.setInitialParameterEstimates( initialParameterEstimates ) ;
		try {
			curveFit.fit(doseResponseIndices, fitConstraints, useOutlierDetection) ;
			fitResults = curveFit.getFitResults() ;
			parameters = curveFit.getParameters() ;
		} catch (InputParameterException ipex) {
			infoWarningError.addError( ipex.getMessage() ) ;
		} catch (ConvergenceException cex) {
			infoWarningError.addInfo( "Unable to fit the curve " + cex.getMessage() ) ;
			parameters = curveFit.getParameters() ;
			fitResults = curveFit.getFitResults() ;
		} catch (SingularMatrixException smex) {
			// Singular-matrix and unexpected failures are errors, yet unlike input errors they
			// still take whatever parameters and results CurveFit holds, so fit() goes on to
			// assess them if parameters is not null.
			infoWarningError.addError( "Unable to fit the curve: " + smex.getMessage() ) ;
			parameters = curveFit.getParameters() ;
			fitResults = curveFit.getFitResults() ;
		} catch (Exception ex) {
			infoWarningError.addError( "Unexpected error duing curve fit routine: " + ex.getMessage()) ;
			parameters = curveFit.getParameters() ;
			fitResults = curveFit.getFitResults() ;
		} finally {
			// Makes sure fit() always finds an outlier list to cast and extend. Worked example:
			// after an input error fitResults is still the empty map from fit(), and it gets an
			// empty list here.
			if( !fitResults.containsKey("outlierIndices")) {
				fitResults.put("outlierIndices", new ArrayList<Integer>()) ;
			}
			fitResults.put("outlierIndices", fitResults.get("outlierIndices")) ;
		}
		return fitResults ;
	}
	
	
	@Override
	public String getVersion() {
		return EC50_VERSION;
	}

	private HashMap<String, Object> assessFitAddWarningsErrors(ArrayList<DoseResponseIndex> dataPoints, ArrayList<DoseResponseIndex> outlierPoints, InfoWarningError infoWarningError) {
		// Builds the EC50 assessment from the fit's function, constants, points, outliers,
		// results, parameters and constraints, and returns its map.
		FitAssessment fitAssessment = new FitAssessmentEC50( function, assessmentConstants, dataPoints, outlierPoints, fitResults, parameters, fitConstraints  ) ;
		return fitAssessment.getAssessment() ;
	}

	/**
	 * Makes ten noise-free points. The doses run 1e-9, 5e-9, 2.5e-8 and so on up to 1e-9·5^9,
	 * about 1.95e-3, and each is evaluated at its log10, so logEC50 = -5 (dose 1e-5) falls inside
	 * the range. It then fits with outlier detection and prints the true against the fitted
	 * values.
	 */
	public static void mainSweden( String[] argv ) {

		// the x values
		int numPoints = 10;
		double xStart = 1e-9 ;
		double xFactor = 5.0 ;
		double x[] = new double[numPoints];
		double y[] = new double[numPoints];
		String exclusions[] = new String[numPoints];

		// create a set of "true parameters"
		double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
		trueParams[0] = 5.0; //min
		trueParams[1] = 15.0; //max
		trueParams[2] = -5.0; //logEc50
		trueParams[3] = 1.1;  //slope

		// Generate the y data for each parameter with no noise
		Function ec50Function = new EC50() ;
		// Every point is marked "N" in exclusions.
		for (int i = 0; i < numPoints; i++) {
			x[i] = xStart * Math.pow( xFactor, i ) ;
			y[i] = ec50Function.evaluate( Math.log10(x[i]), trueParams);
			exclusions[i] = "N" ;
		}

		SigmoidalCurveFitter sigmoidalFitter = new SigmoidalCurveFitter();
		boolean userOutlierDetection = true ;
		HashMap<String, Object> fitResults = sigmoidalFitter.fit(x, y, exclusions, userOutlierDetection);
		sigmoidalFitter.printTrueValues( trueParams) ;

		System.out.println( "Resulting values: " ) ;
		for( String fitOutputParameter : fitResults.keySet() ) {
			System.out.println( "\t" + fitOutputParameter + " = " + fitResults.get(fitOutputParameter) ) ;
		}
		System.out.println( "Fit Assessment" ) ;
		sigmoidalFitter.printResults( sigmoidalFitter.getFitAssessment() ) ;
		sigmoidalFitter.printInfoWarningError( sigmoidalFitter.getInfoWarningError() ) ;
	}

	/**
	 * Runs the same synthetic ten-point fit and printout as mainSweden.
	 */
	public static void mainReal( String[] argv ) {

		// the x values
		int numPoints = 10;
		double xStart = 1e-9 ;
		double xFactor = 5.0 ;
		double x[] = new double[numPoints];
		double y[] = new double[numPoints];
		String exclusions[] = new String[numPoints];

		// create a set of "true parameters"
		double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
		trueParams[0] = 5.0; //min
		trueParams[1] = 15.0; //max
		trueParams[2] = -5.0; //logEc50
		trueParams[3] = 1.1;  //slope

		// Generate the y data for each parameter with no noise
		Function ec50Function = new EC50() ;
		// Doses grow by a factor of 5 from 1e-9, and the function is evaluated at log10 of each
		// dose.
		for (int i = 0; i < numPoints; i++) {
			x[i] = xStart * Math.pow( xFactor, i ) ;
			y[i] = ec50Function.evaluate( Math.log10(x[i]), trueParams);
			exclusions[i] = "N" ;
		}

		SigmoidalCurveFitter sigmoidalFitter = new SigmoidalCurveFitter();
		boolean userOutlierDetection = true ;
		HashMap<String, Object> fitResults = sigmoidalFitter.fit(x, y, exclusions, userOutlierDetection);
		sigmoidalFitter.printTrueValues( trueParams) ;

		System.out.println( "Resulting values: " ) ;
		for( String fitOutputParameter : fitResults.keySet() ) {
			System.out.println( "\t" + fitOutputParameter + " = " + fitResults.get(fitOutputParameter) ) ;
		}
		System.out.println( "Fit Assessment" ) ;
		sigmoidalFitter.printResults( sigmoidalFitter.getFitAssessment() ) ;
		sigmoidalFitter.printInfoWarningError( sigmoidalFitter.getInfoWarningError() ) ;
	}

	public void test2(String[] argv) {
	}

	/**
	 * Fits twelve fixed doses, each measured three times, to the recorded responses below, with
	 * the Min and Max constraints set.
	 */
	public static void main(String[] argv) {

		int numPoints = 36 ;
		double x[] = new double[numPoints];
		double y[] = new double[numPoints];

		// Indices 3k to 3k+2 share one dose, so each group of three holds replicates.
		x[2] = 1.8E-12 ;
		x[1] = 1.8E-12 ;
		x[0] = 1.8E-12 ;
		x[5] = 7.3E-12 ;
		x[4] = 7.3E-12 ;
		x[3] = 7.3E-12 ;
		x[8] = 2.9E-11 ;
		x[7] = 2.9E-11 ;
		x[6] = 2.9E-11 ;
		x[11] = 1.2E-10 ;
		x[10] = 1.2E-10 ;
		x[9] = 1.2E-10 ;
		x[14] = 4.6E-10 ;
		x[13] = 4.6E-10 ;
		x[12] = 4.6E-10 ;
		x[17] = 1.9E-9 ;
		x[16] = 1.9E-9 ;
		x[15] = 1.9E-9 ;
		x[20] = 7.4E-9 ;
		x[19] = 7.4E-9 ;
		x[18] = 7.4E-9 ;
		x[23] = 3.0E-8 ;
		x[22] = 3.0E-8 ;
		x[21] = 3.0E-8 ;
		x[26] = 1.2E-7 ;
		x[25] = 1.2E-7 ;
		x[24] = 1.2E-7 ;
		x[29] = 4.8E-7 ;
		x[28] = 4.8E-7 ;
		x[27] = 4.8E-7 ;
		x[32] = 1.9E-6 ;
		x[31] = 1.9E-6 ;
		x[30] = 1.9E-6 ;
		x[35] = 7.6E-6 ;
		x[34] = 7.6E-6 ;
		x[33] = 7.6E-6 ;
		y[0] = 0.081 ;
		y[1] = 0.091 ;
		y[2] = 0.098 ;
		y[3] = 0.087 ;
		y[4] = 0.097 ;
		y[5] = 0.087 ;
		y[6] = 0.074 ;
		y[7] = 0.063 ;
		y[8] = 0.079 ;
		y[9] = 0.320 ;
		y[10] = 0.391 ;
		y[11] = 0.389 ;
		y[12] = 0.391 ;
		y[13] = 0.310 ;
		y[14] = 0.390 ;
		y[15] = 0.330 ;
		y[16] = 0.330 ;
		y[17] = 0.380 ;
		y[18] = 0.980 ;
		y[19] = 0.890 ;
		y[20] = 0.970 ;
		y[21] = 0.800 ;
		y[22] = 0.880 ;
		y[23] = 0.880 ;
		y[24] = 0.790 ;
		y[25] = 0.890 ;
		y[26] = 0.790 ;
		y[27] = 0.020 ;
		y[28] = 0.920 ;
		y[29] = 0.770 ;
		y[30] = 0.420 ;
		y[31] = 0.840 ;
		y[32] = 0.940 ;
		y[33] = 0.920 ;
		y[34] = 0.950 ;
		y[35] = 0.950 ;
		String exclusions[] = new String[numPoints];

		// create a set of "true parameters"
		double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
		// These are only printed for comparison; the responses here are fixed values, not
		// generated from them.
		trueParams[0] = 0.90; //min
		trueParams[1] = 0.70; //max
		trueParams[2] = -10.0; //logEc50
		trueParams[3] = 1.1;  //slope

		for (int i = 0; i < numPoints; i++) {
			exclusions[i] = "N" ;
		}

		SigmoidalCurveFitter sigmoidalFitter = new SigmoidalCurveFitter();
		boolean userOutlierDetection = true ;
		// Set before fit(), because fit() reads fitConstraints only when it runs.
		sigmoidalFitter.setFitConstraint( "Max", 0.9) ;
		sigmoidalFitter.setFitConstraint( "Min", 0.1) ;
		HashMap<String, Object> fitResults = sigmoidalFitter.fit(x, y, exclusions, userOutlierDetection);
		sigmoidalFitter.printTrueValues( trueParams) ;

		System.out.println( "Resulting values: " ) ;
		for( String fitOutputParameter : fitResults.keySet() ) {
			System.out.println( "\t" + fitOutputParameter + " = " + fitResults.get(fitOutputParameter) ) ;
		}
		System.out.println( "Fit Assessment" ) ;
		sigmoidalFitter.printResults( sigmoidalFitter.getFitAssessment() ) ;
		sigmoidalFitter.printInfoWarningError( sigmoidalFitter.getInfoWarningError() ) ;

	}
}
