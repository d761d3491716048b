/*
 * Fits a tight-binding function to dose-response data, with some of its parameters fixed by fit
 * constraints, then assesses the fit. fit() resets the shared state, checks that the three input
 * arrays have equal length and that the function accepts the constraints, and on failure returns
 * an empty map. Otherwise it removes extreme outliers and excluded points, runs CurveFit in
 * estimateFitParameters, copies each required parameter's constraint into the results, and merges
 * outlier and removed indices. It then runs FitAssessmentTightBinding when parameters were set.
 * main fits a fixed 24-point set with S, Km and Eo constrained and prints the outcome.
 */
package curvefit.wrapper;

import curvefit.assessment.ExtremeOutlierDetection;
import curvefit.assessment.FitAssessment;
import curvefit.assessment.FitAssessmentTightBinding;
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

public class TightBindingCurveFitter extends CurveFitter {

	private static final String TIGHT_BINDING_VERSION = "1.0.7";

	/**
	 * The same function object is used for input checks, CurveFit and the assessment.
	 */
	public TightBindingCurveFitter(Function function) {
		super(function);
		this.function = function ;
	} 

	/**
	 * Leaves function as the CurveFitter no-argument constructor sets it; fit() calls methods on
	 * it at once.
	 */
	public TightBindingCurveFitter() {
	}

	/**
	 * Order Vo, Ki, background, Eo matches how main fills trueParams.
	 */
	private void printTrueValues( double[] trueParams ) {
		System.out.println( "True Parameter Values:" ) ;
		System.out.println( "\tVo = " + trueParams[ 0 ] ) ;
		System.out.println( "\tKi = " + trueParams[ 1 ] ) ;
		System.out.println( "\tbackground = " + trueParams[ 2 ] ) ;
		System.out.println( "\tEo = " + trueParams[ 3 ] ) ;
	}
	
	// ********** BEGIN FIT and SUBMETHODS ********** 
	@Override
	public HashMap<String, Object> fit(double[] doses, double[] responses, String[] exclusions, boolean useOutlierDetection) {
		// All three start anew, and parameters is null, so that the early return on invalid input
		// or a failed fit yields an empty map, not the previous call's results, and the maps an
		// earlier call returned stay as they were.
		infoWarningError.clearAll() ;
		fitResults = new HashMap<String, Object>() ;
		assessmentResults = new HashMap<String, Object>() ;
		parameters = null ;
		
		// Both checks run even when the first fails, so the lengths error and the parameter errors
		// are all recorded in one pass.
		boolean isValid = checkValidInputs(doses, responses, exclusions, fitConstraints, infoWarningError) ;
		if( !isValid ) {
			return fitResults ;
		}
		addRequiredParameterValuesToFitResults( fitConstraints ) ;
		boolean keepExcluded = true ;
		ArrayList<DoseResponseIndex> allDataPoints = createDataList( doses, responses, exclusions, keepExcluded ) ;
		ExtremeOutlierDetection extremeOutlierDetection = new ExtremeOutlierDetection() ;
		extremeOutlierDetection.updateThresholds(assessmentConstants) ;
		// remove extreme Outliers for more efficient and accurate curve fit
		ArrayList<DoseResponseIndex> nonExtremeDataPoints = extremeOutlierDetection.removeExtremeOutliers( allDataPoints )  ;
		ArrayList<Integer> extremeOutlierIndices = extremeOutlierDetection.getOutlierIndices() ;
		// remove exclusions for curve fitting
		ArrayList<DoseResponseIndex> nonExcludedNonExtremeDataPoints = filterExcluded( nonExtremeDataPoints, exclusions ) ;
		fitResults = estimateFitParameters( nonExcludedNonExtremeDataPoints, useOutlierDetection ) ;
		// Needed because estimateFitParameters may replace fitResults with CurveFit's map, which
		// drops the values added before the fit.
		for( String requiredParamName : function.getRequiredParameters() ) {
			fitResults.put( requiredParamName, fitConstraints.get(requiredParamName) ) ;
		}
		// Never null: estimateFitParameters always stores a list under this key. The extreme
		// indices are appended in place.
		ArrayList<Integer> outlierIndices = (ArrayList<Integer>) fitResults.get("outlierIndices");
		outlierIndices.addAll(extremeOutlierIndices);
		fitResults.put("outlierIndices", outlierIndices) ;
		ArrayList<Integer> allRemovedIndices = addExcludedIndices( outlierIndices, exclusions);
		fitResults.put("allRemovedIndices", allRemovedIndices) ;
		fetchOutliers((List<Integer>) fitResults.get("outlierIndices"), doses, responses);
		// A fit that failed without parameters is not assessed.
		if( parameters != null ) {
			// The assessment gets the fitted points, the non-extreme points and every removed
			// index.
			assessmentResults = assessFitAddWarningsErrors( nonExcludedNonExtremeDataPoints, nonExtremeDataPoints, allRemovedIndices, infoWarningError ) ;
		}
		return fitResults;
	}
	
	/**
	 * Merges the fit's outlier indices into the outlierIndices field and then builds
	 * allRemovedIndices from a clone, so adding excluded indices does not change outlierIndices.
	 * Example: outliers [2] plus excluded points with index 5 give outlierIndices [2] and
	 * allRemovedIndices [2, 5].
	 */
	private void storeOutliers(double[] doses, double[] responses) {
		List<Integer> outliers = (List<Integer>) fitResults.get("outlierIndices");
		outlierIndices.addAll(outliers);
		fitResults.put("outlierIndices", outlierIndices) ;
		ArrayList<Integer> allRemovedIndices = (ArrayList<Integer>) outlierIndices.clone();
		for( DoseResponseIndex dri : excludedPoints ) {
			allRemovedIndices.add( dri.getIndex() ) ;
		}
		fitResults.put("allRemovedIndices", allRemovedIndices) ;
	}

	protected boolean checkValidInputs(double[] doses, double[] responses, String[] exclusions, HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError) {
		boolean valid = true ;
		// Only the lengths are compared; a null array throws NullPointerException here.
		if( doses.length != responses.length || doses.length != exclusions.length ) {
			infoWarningError.addError( "Doses, responses, and exclusions are not the same length" ) ;
			valid = false ;
		}
		// The function itself decides which constraints it needs and is given infoWarningError to
		// record what is wrong.
		boolean validParams = function.applyCheckRequiredParameters(fitConstraints, infoWarningError) ;
		if( !validParams ) {
			valid = false ;
		}
		return valid ;
	}

	/**
	 * Stores the indices in the extremeOutlierIndices field and appends them to outlierIndices, so
	 * each call adds them again.
	 */
	private ArrayList<DoseResponseIndex> removeExtremeOutliers(ArrayList<DoseResponseIndex> doseResponseIndices) {
		ExtremeOutlierDetection extremeOutlierDetection = new ExtremeOutlierDetection() ;
		extremeOutlierDetection.updateThresholds(assessmentConstants) ;
		doseResponseIndices = extremeOutlierDetection.removeExtremeOutliers( doseResponseIndices )  ;
		extremeOutlierIndices = extremeOutlierDetection.getOutlierIndices() ;
		for( Integer outlierIndex : extremeOutlierIndices ) {
			outlierIndices.add(outlierIndex) ;
		}
		return doseResponseIndices ;
	}

	/**
	 * Only a convergence failure keeps the partial parameters and results. Input, singular-matrix
	 * and other exceptions leave parameters null and fitResults as fit() made them.
	 */
	private HashMap<String, Object> estimateFitParameters(ArrayList<DoseResponseIndex> doseResponseIndices, boolean useOutlierDetection) {
		// The CurveFit must get the fit constants and initial estimates before fit is called.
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
			parameters = curveFit.getParameters() ;
			fitResults = curveFit.getFitResults() ;
			infoWarningError.addInfo( "Unable to fit the curve (Failed to Convergence)" + cex.getMessage() ) ;
		} catch (SingularMatrixException smex) {
			infoWarningError.addError( "Unable to fit the curve (Singular Matrix): " + smex.getMessage() ) ;
		} catch (Exception ex) {
			infoWarningError.addError( "Unexpected error duing curve fit routine: " + ex.getMessage()) ;
		} finally {
			// Guarantees fit() an outlier list even after an input, singular-matrix or unexpected
			// failure, when fitResults is still the empty map fit() made.
			if( !fitResults.containsKey("outlierIndices")) {
				fitResults.put("outlierIndices", new ArrayList<Integer>()) ;
			}
			fitResults.put("outlierIndices", fitResults.get("outlierIndices")) ;
		}
		return fitResults ;
	}
	// ********** END FIT and SUBMETHODS **********
	
	// FitAssessmentTightBinding
	private HashMap<String, Object> assessFitAddWarningsErrors(ArrayList<DoseResponseIndex> nonExcludedNonExtremeDataPoints, ArrayList<DoseResponseIndex> nonExtremeDataPoints, ArrayList<Integer> outlierExcludedIndices, InfoWarningError infoWarningError) {
		// The assessment map returned here replaces the empty assessmentResults in fit().
		FitAssessment fitAssessment = new FitAssessmentTightBinding( function, assessmentConstants, nonExcludedNonExtremeDataPoints, nonExtremeDataPoints, outlierExcludedIndices, fitResults, parameters, fitConstraints  ) ;
		return fitAssessment.getAssessment() ;
	}	

	@Override
	public String getVersion() {
		return TIGHT_BINDING_VERSION;
	}

	/**
	 * Twelve doses, each given twice; each dose is about three times the one before, from 1.69e-11
	 * to 3.0e-6.
	 */
	public static double[] getData2x() {
		double[] x = new double[24] ;
		x[0] = 1.69E-11 ;
		x[1] = 1.69E-11 ;
		x[2] = 5.08E-11 ;
		x[3] = 5.08E-11 ;
		x[4] = 1.52E-10 ;
		x[5] = 1.52E-10 ;
		x[6] = 4.57E-10 ;
		x[7] = 4.57E-10 ;
		x[8] = 1.37E-9 ;
		x[9] = 1.37E-9 ;
		x[10] = 4.12E-9 ;
		x[11] = 4.12E-9 ;
		x[12] = 1.23E-8 ;
		x[13] = 1.23E-8 ;
		x[14] = 3.7E-8 ;
		x[15] = 3.7E-8 ;
		x[16] = 1.11E-7 ;
		x[17] = 1.11E-7 ;
		x[18] = 3.33E-7 ;
		x[19] = 3.33E-7 ;
		x[20] = 1.0E-6 ;
		x[21] = 1.0E-6 ;
		x[22] = 3.0E-6 ;
		x[23] = 3.0E-6 ;
		return x ;
	}

	/**
	 * Paired by index with getData2x: the responses fall from about 90 at the lowest doses to
	 * between 0 and 3 at the highest.
	 */
	public static double[] getData2y() {
		double[] y = new double[24] ;
		y[0] = 91.67159042 ;
		y[1] = 89.28494171 ;
		y[2] = 88.68827953 ;
		y[3] = 92.15976857 ;
		y[4] = 83.64377202 ;
		y[5] = 86.51859888 ;
		y[6] = 65.74390665 ;
		y[7] = 64.27937221 ;
		y[8] = 36.77866997 ;
		y[9] = 38.1889624 ;
		y[10] = 12.53248871 ;
		y[11] = 12.80369879 ;
		y[12] = 2.714683766 ;
		y[13] = 1.629843441 ;
		y[14] = 0.322869144 ;
		y[15] = 1.244983421 ;
		y[16] = 0.756805274 ;
		y[17] = 0.268627128 ;
		y[18] = 0.219551018 ;
		y[19] = 1.516193502 ;
		y[20] = 2.058613664 ;
		y[21] = 2.329823746 ;
		y[22] = 1.895887616 ;
		y[23] = 1.570435518 ;
		return y ;
	}

	/**
	 * The first loop generates and prints synthetic tight-binding data, with 20 taken off point 3
	 * and point 1 excluded, but x, y and exclusions are then replaced by the fixed getData2 set,
	 * so only that set is fitted.
	 */
	public static void main(String argv[]) {

		// the x values
		int numPoints = 10 ;
		double xStart = 1e-09 ;
		double xFactor = 5.0 ;
		double s = 1.0 ;
		double km = 1.0 ;
		double[] x = new double[numPoints];
		double[] y = new double[numPoints];
		String[] exclusions = new String[numPoints];

		// create a set of "true parameters"
		double[] trueParams = new double[4];

		double Eo = 0.00012345 ;

		trueParams[0] = 105.0; //Vo
		trueParams[1] = 0.0000001; //Ki
		trueParams[2] = 5.0; //background
		trueParams[3] = Eo; //Eo

		// Generate the y data for each parameter with no noise
		GenericTightBinding tightBindingFunction = new TightBindingCompetitiveInhibition() ;
		// Called with s and km before the first evaluate.
		tightBindingFunction.computeTightBindingConstant(s, km) ;
		for (int i = 0; i < numPoints; i++) {
			x[i] = xStart * Math.pow( xFactor, i ) ;
			y[i] = tightBindingFunction.evaluate( x[i], trueParams) ;
			if( i == 3 ) {
				y[i] -= 20 ;
			}
			System.out.println( i + "\t" + x[i] + "\t" + y[i] ) ;
			exclusions[i] = "N" ;
			if( i == 1 ) {
				exclusions[i] = "Y" ;
			}
		} 

		// This replaces the synthetic arrays; every fixed point is marked "N".
		x = getData2x() ;
		y = getData2y() ;
		exclusions = new String[x.length] ;
		for( int i = 0; i < x.length; i++ ) {
			exclusions[i] = "N" ;
		}

		// Built with the same function object that computeTightBindingConstant was called on.
		TightBindingCurveFitter tightBindingFitter = new TightBindingCurveFitter(tightBindingFunction) ;
		
		boolean useOutlierDetection = true ;
		// Set before fit(), which returns an empty map if the function rejects these constraints.
		tightBindingFitter.setFitConstraint( "S", s ) ;
		tightBindingFitter.setFitConstraint( "Km", km ) ;
		tightBindingFitter.setFitConstraint("Eo", Eo);
		HashMap<String, Object> results = tightBindingFitter.fit(x, y, exclusions, useOutlierDetection) ;

		tightBindingFitter.printTrueValues(trueParams);
		
		System.out.println( "Resulting values: " ) ;
		for( String fitOutputParameter : results.keySet() ) {
			System.out.println( "\t" + fitOutputParameter + " = " + results.get(fitOutputParameter) ) ;
		}
		System.out.println( "Fit Assessment" ) ;
		
		tightBindingFitter.printResults(tightBindingFitter.getFitAssessment()) ;
		tightBindingFitter.printInfoWarningError( tightBindingFitter.getInfoWarningError() ) ;
	}

}
