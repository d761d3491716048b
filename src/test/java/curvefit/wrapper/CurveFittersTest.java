/*
 * Drives SigmoidalCurveFitter, TightBindingCurveFitter and GenericCurveFitter through fit with
 * data generated at known parameters. The tests read the recovered values from the returned map
 * and the fit assessment from getFitAssessment. Errors are read through getInfoWarningError, where
 * an invalid input or a refused fit leaves no fitted values in the returned map. Constraints and
 * assessment constants are set as numbers or as strings, and a fit after a failure is checked so
 * that a map returned earlier keeps its values.
 */
package curvefit.wrapper;

import static curvefit.FitData.doses;
import static curvefit.FitData.get;
import static curvefit.FitData.noExclusions;
import static curvefit.FitData.responses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import curvefit.exceptions.IllegalParameterValueException;
import curvefit.functions.DoubleGaussian;
import curvefit.functions.EC50;
import curvefit.functions.Function;
import curvefit.functions.Gaussian;
import curvefit.functions.GenericTightBinding;
import curvefit.functions.TightBindingCompetitiveInhibition;
import curvefit.functions.TightBindingNonCompetitiveInhibition;
import curvefit.functions.TightBindingUnCompetitiveInhibition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class CurveFittersTest {

	/**
	 * Shared S and Km given to every tight-binding fit. For the uncompetitive model they give a =
	 * 1 + KM / S ≈ 3.56.
	 */
	private static final double S = 4.1e-5;
	private static final double KM = 1.05e-4;

	// Min, Max, log EC50, Slope; 11 doses in triplicate, noise of standard deviation 2
	private static final double[] EC50_PARAMS = {5.0, 95.0, -7.0, 1.2};
	/**
	 * Doses from 1e-10 to about 5.9e-6 (3^10 = 59049), log -10 to -5.23, which brackets the log
	 * EC50 of -7, with 33 points in all.
	 */
	private static final double[] EC50_DOSES = doses(1e-10, 3.0, 11, 3);
	/**
	 * The fixed seed 7 makes these shared static arrays the same in every test, so no test may
	 * change them.
	 */
	private static final double[] EC50_RESPONSES = responses(new EC50(), EC50_DOSES, EC50_PARAMS, 2.0, 7L);

	private static HashMap<String, Object> fitSigmoidal(SigmoidalCurveFitter fitter, boolean detectOutliers) {
		// Every point is marked "N" and none is excluded.
		return fitter.fit(EC50_DOSES, EC50_RESPONSES, noExclusions(EC50_DOSES.length), detectOutliers);
	}

	@Test
	public void sigmoidalFitRecoversParametersAndAssessesTheFit() {
		SigmoidalCurveFitter fitter = new SigmoidalCurveFitter();
		HashMap<String, Object> results = fitSigmoidal(fitter, true);
		assertEquals(5.0, get(results, "Min"), 2.0);
		assertEquals(95.0, get(results, "Max"), 2.0);
		assertEquals(-7.0, get(results, "EC50"), 0.05);
		assertEquals(1.2, get(results, "Slope"), 0.15);
		assertTrue(fitter.getInfoWarningError().getErrors().isEmpty());

		HashMap<String, Object> assessment = fitter.getFitAssessment();
		// sigma is the residual spread, close to the generated noise
		assertEquals(2.0, get(assessment, "sigma"), 0.6);
		assertTrue(get(assessment, "%R^2") > 99.0);
		// The three plateau counts must add up to the number of unique doses, so each dose falls
		// in exactly one region.
		int plateauDoses = (Integer) assessment.get("DosesLPlateau") + (Integer) assessment.get("DosesBetweenPlateaus")
				+ (Integer) assessment.get("DosesRPlateau");
		assertEquals(assessment.get("NumberOfUniqueDoses"), plateauDoses);
		assertTrue(assessment.get("lowerMonotonicity") instanceof Double);
		assertTrue(assessment.get("upperMonotonicity") instanceof Double);
	}

	@Test
	public void sigmoidalFitHoldsStringConstraintsAndStartsFromInitialEstimates() {
		SigmoidalCurveFitter fitter = new SigmoidalCurveFitter();
		// The surrounding spaces are accepted, and Max is held at 100.
		fitter.setFitConstraint("Max", " 100 ");
		fitter.setFitConstraint("Max", "not a number"); // ignored: the constraint stays 100
		HashMap<String, Object> results = fitSigmoidal(fitter, false);
		assertEquals(100.0, get(results, "Max"), 0.0);
		// A fixed parameter reports a standard error of exactly 0.
		assertEquals(0.0, get(results, "Max_SE"), 0.0);

		fitter.setFitConstraint("Max", ""); // blank clears it
		// With the constraint cleared, Max is fitted again and moves off 100.
		assertTrue(Math.abs(get(fitSigmoidal(fitter, false), "Max") - 100.0) > 1e-6);

		// Noise-free data and estimates at the true values: the robust fit stays exactly there
		double[] exact = responses(new EC50(), EC50_DOSES, EC50_PARAMS, 0.0, 0L);
		HashMap<String, Double> estimates = new HashMap<>();
		String[] names = {"Min", "Max", "EC50", "Slope"};
		for (int i = 0; i < names.length; i++) {
			estimates.put(names[i], EC50_PARAMS[i]);
		}
		fitter.setInitialParameterEstimates(estimates);
		// detectOutliers true adds the "_ROUT" keys checked below, and the zero deltas require the
		// robust fit not to move from the exact start.
		results = fitter.fit(EC50_DOSES, exact, noExclusions(exact.length), true);
		assertEquals(-7.0, get(results, "EC50_ROUT"), 0.0);
		assertEquals(1.2, get(results, "Slope_ROUT"), 0.0);
	}

	@Test
	public void tightBindingFitRecoversKiForEachInhibitionModel() {
		GenericTightBinding[] models = {new TightBindingCompetitiveInhibition(),
				new TightBindingNonCompetitiveInhibition(), new TightBindingUnCompetitiveInhibition()};
		// Eo equals Ki here, the range where binding is tight.
		double[] params = {100.0, 5e-9, 2.0, 5e-9}; // Vo, Ki, Background, Eo
		// Twelve doses in duplicate from 1e-11 to about 1.77e-6.
		double[] x = doses(1e-11, 3.0, 12, 2);
		for (GenericTightBinding model : models) {
			// The constant is set only so responses() can evaluate the model; the fitter learns S
			// and Km from the constraints below.
			model.computeTightBindingConstant(S, KM);
			double[] y = responses(model, x, params, 1.0, 11L);
			TightBindingCurveFitter fitter = new TightBindingCurveFitter(model);
			fitter.setFitConstraint("S", S);
			fitter.setFitConstraint("Km", KM);
			// S and Km are required; Eo is fixed at its true value, leaving Vo, Ki and Background
			// free.
			fitter.setFitConstraint("Eo", 5e-9);
			HashMap<String, Object> results = fitter.fit(x, y, noExclusions(x.length), true);
			String name = model.getClass().getSimpleName();
			assertEquals(name, 5e-9, get(results, "Ki"), 0.5e-9);
			assertEquals(name, 100.0, get(results, "Vo"), 2.0);
			assertTrue(name, fitter.getInfoWarningError().getErrors().isEmpty());
		}
	}

	@Test
	public void tightBindingCurveTypeFollowsAssessmentConstants() {
		TightBindingCompetitiveInhibition function = new TightBindingCompetitiveInhibition();
		function.computeTightBindingConstant(S, KM);
		double[] x = doses(1e-11, 3.0, 12, 2);
		double[] y = responses(function, x, new double[]{100.0, 5e-9, 2.0, 5e-9}, 1.0, 3L);
		// A fresh model with no constant set; S and Km reach it only through the constraints.
		TightBindingCurveFitter fitter = new TightBindingCurveFitter(new TightBindingCompetitiveInhibition());
		fitter.setFitConstraint("S", S);
		fitter.setFitConstraint("Km", KM);
		fitter.setFitConstraint("Eo", 5e-9);
		fitter.fit(x, y, noExclusions(x.length), false);
		HashMap<String, Object> assessment = fitter.getFitAssessment();
		assertEquals("FS (Full S-curve)", assessment.get("curveType"));
		assertTrue(get(assessment, "LoBendPt") < get(assessment, "HiBendPt"));
		// Twelve unique doses, split among the three plateau counts.
		assertEquals(12, (Integer) assessment.get("DosesLPlateau") + (Integer) assessment.get("DosesBetweenPlateaus")
				+ (Integer) assessment.get("DosesRPlateau"));

		// Requiring more left-plateau doses than there are leaves one plateau: incomplete S-curve
		fitter.setAssessmentConstant("MIN LEFT PLATEAU COUNT", "50");
		fitter.setAssessmentConstant("MIN LEFT PLATEAU COUNT", " "); // blank keeps 50
		fitter.fit(x, y, noExclusions(x.length), false);
		assertEquals("IS (Incomplete S-curve)", fitter.getFitAssessment().get("curveType"));
	}

	@Test
	public void fittersReportInvalidInputWithEmptyResults() {
		// Three points, enough to reach the input checks.
		double[] x = {1e-9, 1e-8, 1e-7};
		double[] y = {90.0, 50.0, 10.0};
		CurveFitter[] fitters = {new TightBindingCurveFitter(new TightBindingCompetitiveInhibition()),
				new GenericCurveFitter(new TightBindingCompetitiveInhibition())};
		for (CurveFitter fitter : fitters) {
			// No S or Km given
			HashMap<String, Object> results = fitter.fit(x, y, noExclusions(3), false);
			assertTrue(results.isEmpty());
			List<String> errors = fitter.getInfoWarningError().getErrors();
			assertTrue(errors.contains("Missing required parameter S"));
			assertTrue(errors.contains("Missing required parameter Km"));

			fitter.setFitConstraint("S", S);
			fitter.setFitConstraint("Km", KM);
			// Two exclusion flags for three doses trigger the length check.
			results = fitter.fit(x, y, noExclusions(2), false);
			assertTrue(results.isEmpty());
			// The length message is at index 0, so the missing-parameter errors of the previous
			// call are not ahead of it.
			assertEquals("Doses, responses, and exclusions are not the same length",
					fitter.getInfoWarningError().getErrors().get(0));
		}
	}

	@Test
	public void failedRefitKeepsEarlierResultsAndReturnsNone() {
		// Every parameter fixed leaves none free, so the engine rejects the second fit
		SigmoidalCurveFitter sigmoidal = new SigmoidalCurveFitter();
		HashMap<String, Object> first = fitSigmoidal(sigmoidal, true);
		String[] names = {"Min", "Max", "EC50", "Slope"};
		for (int i = 0; i < names.length; i++) {
			sigmoidal.setFitConstraint(names[i], EC50_PARAMS[i]);
		}
		HashMap<String, Object> second = fitSigmoidal(sigmoidal, true);
		// The engine's refusal reaches the fitter's error list as its message.
		assertTrue(sigmoidal.getInfoWarningError().getErrors().contains("No free parameters"));
		assertFalse(second.containsKey("EC50"));
		assertTrue(sigmoidal.getFitAssessment().isEmpty());
		// The first result map keeps its fitted EC50 after the failed refit.
		assertEquals(-7.0, get(first, "EC50"), 0.05);

		// Every well excluded leaves no points to fit
		TightBindingCompetitiveInhibition function = new TightBindingCompetitiveInhibition();
		function.computeTightBindingConstant(S, KM);
		double[] x = doses(1e-11, 3.0, 12, 2);
		double[] y = responses(function, x, new double[]{100.0, 5e-9, 2.0, 5e-9}, 1.0, 3L);
		String[] allExcluded = new String[x.length];
		// Marking every well "Y" leaves no points to fit.
		Arrays.fill(allExcluded, "Y");
		CurveFitter[] fitters = {new TightBindingCurveFitter(new TightBindingCompetitiveInhibition()),
				new GenericCurveFitter(new TightBindingCompetitiveInhibition())};
		for (CurveFitter fitter : fitters) {
			fitter.setFitConstraint("S", S);
			fitter.setFitConstraint("Km", KM);
			first = fitter.fit(x, y, noExclusions(x.length), false);
			second = fitter.fit(x, y, allExcluded, false);
			assertFalse(second.containsKey("Ki"));
			assertTrue(fitter.getFitAssessment().isEmpty());
			// The successful first fit still holds Ki near 5e-9.
			assertEquals(5e-9, get(first, "Ki"), 0.5e-9);
		}
	}

	@Test(expected = IllegalParameterValueException.class)
	public void operatorOverrideRejectsAnythingButComparisons() throws IllegalParameterValueException {
		SigmoidalCurveFitter fitter = new SigmoidalCurveFitter();
		// Execution stops at the first call that throws, and the expected exception is checked on
		// whichever call that is.
		fitter.setOperatorOverride(">");
		fitter.setOperatorOverride("<");
		fitter.setOperatorOverride("");
		fitter.setOperatorOverride("=");
	}

	/**
	 * Forty points from 0.25 to 10.0 in steps of 0.25.
	 */
	private static double[] gridFrom0to10() {
		double[] x = new double[40];
		for (int i = 0; i < x.length; i++) {
			x[i] = 0.25 * (i + 1);
		}
		return x;
	}

	@Test
	public void genericFitterWithSetFunctionFitsAGaussian() {
		double[] x = gridFrom0to10();
		// Mean 5, Std 1.5, Magnitude 30, with noise of 0.05.
		double[] y = responses(new Gaussian(), x, new double[]{5.0, 1.5, 30.0}, 0.05, 5L);
		GenericCurveFitter fitter = new GenericCurveFitter();
		// The no-argument constructor receives its function through setFunction before fitting.
		fitter.setFunction(new Gaussian());
		HashMap<String, Object> results = fitter.fit(x, y, noExclusions(x.length), true);
		assertEquals(5.0, get(results, "Mean"), 0.05);
		assertEquals(1.5, get(results, "Std"), 0.05);
		assertEquals(30.0, get(results, "Magnitude"), 0.5);
		// A standard error of the magnitude's own order of noise, not a derivative's artefact
		assertTrue(get(results, "Magnitude_SE") > 0.02);
		assertTrue(get(fitter.getFitAssessment(), "%R^2") > 99.9);

		// A fixed Std stays at its value with standard error 0
		fitter.setFitConstraint("Std", 1.4);
		results = fitter.fit(x, y, noExclusions(x.length), true);
		assertEquals(1.4, get(results, "Std"), 0.0);
		// The robust fit holds the fixed value too.
		assertEquals(1.4, get(results, "Std_ROUT"), 0.0);
		assertEquals(0.0, get(results, "Std_SE"), 0.0);
	}

	@Test
	public void genericFitterFitsADoubleGaussian() {
		double[] x = gridFrom0to10();
		// Mean, Std and Magnitude for the first peak, then for the second.
		double[] params = {3.0, 0.8, 10.0, 7.0, 1.0, 20.0};
		Function function = new DoubleGaussian();
		double[] y = responses(function, x, params, 0.05, 9L);
		GenericCurveFitter fitter = new GenericCurveFitter(function);
		HashMap<String, Object> results = fitter.fit(x, y, noExclusions(x.length), false);
		assertTrue(get(fitter.getFitAssessment(), "%R^2") > 99.9);
		// The fit may label the two peaks either way round
		boolean swapped = get(results, "Mean1") > 5.0;
		String first = swapped ? "2" : "1";
		String second = swapped ? "1" : "2";
		assertEquals(3.0, get(results, "Mean" + first), 0.05);
		assertEquals(0.8, get(results, "Std" + first), 0.05);
		assertEquals(10.0, get(results, "Magnitude" + first), 0.5);
		assertEquals(7.0, get(results, "Mean" + second), 0.05);
		assertEquals(1.0, get(results, "Std" + second), 0.05);
		assertEquals(20.0, get(results, "Magnitude" + second), 0.5);
	}
}
