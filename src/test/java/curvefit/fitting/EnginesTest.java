/*
 * Drives FittingEngine and ROUTFittingEngine directly with EC50 data generated at known
 * parameters. The x values are passed in log10 dose. The tests check that a fixed parameter is
 * held with zero standard error, that a fit with nothing free is refused, that ROUT flags a
 * planted outlier, and that the starting lambda changes how far a fit moves.
 */
package curvefit.fitting;

import static curvefit.FitData.doses;
import static curvefit.FitData.responses;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import curvefit.exceptions.ConvergenceException;
import curvefit.exceptions.InputParameterException;
import curvefit.functions.EC50;
import curvefit.functions.Function;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class EnginesTest {

	private final Function ec50 = new EC50();
	/**
	 * Min, Max, log EC50 and Slope, in the order the engines use.
	 */
	private final double[] trueParams = {5.0, 105.0, -5.0, 1.2};

	/**
	 * Twelve doses in duplicate from 1e-9 to about 1.77e-4, so log dose runs from -9 to about
	 * -3.75 and brackets the log EC50 of -5.
	 */
	private final double[] doses = doses(1e-9, 3.0, 12, 2);

	/** The engines work on log10 dose for EC50. */
	private double[] logDoses() {
		double[] x = new double[doses.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = Math.log10(doses[i]);
		}
		return x;
	}

	@Test
	public void leastSquaresFitHoldsFixedParameterAndComputesStandardErrors() throws Exception {
		double[] x = logDoses();
		double[] y = responses(ec50, doses, trueParams, 2.0, 21L);
		HashMap<String, Double> fitSettings = new HashMap<>();
		fitSettings.put("Max", 105.0);
		FittingEngine engine = new FittingEngine(ec50);
		// new Double[4] holds four nulls, passed as the estimates argument.
		engine.fit(x, y, ec50.initializeParameters(x, y, new Double[4]), fitSettings);

		double[] params = engine.getParameters();
		assertEquals(105.0, params[1], 0.0);
		assertEquals(5.0, params[0], 2.0);
		assertEquals(-5.0, params[2], 0.05);
		assertEquals(1.2, params[3], 0.1);
		// A copy is taken so the comparison after recomputeStandardError is made against the
		// earlier values even if the engine reuses the array.
		double[] stdError = engine.getStdError().clone();
		assertEquals(0.0, stdError[1], 0.0);
		assertTrue(stdError[2] > 0.0 && stdError[2] < 0.05);

		engine.recomputeStandardError(params);
		assertArrayEquals(stdError, engine.getStdError(), 1e-12);
	}

	@Test
	public void fitWithEveryParameterFixedIsRefused() throws Exception {
		double[] x = logDoses();
		HashMap<String, Double> fitSettings = new HashMap<>();
		String[] names = {"Min", "Max", "EC50", "Slope"};
		for (int i = 0; i < names.length; i++) {
			fitSettings.put(names[i], trueParams[i]);
		}
		try {
			// With every name in fitSettings, the fit throws before returning, and the message
			// identifies the reason.
			new FittingEngine(ec50).fit(x, responses(ec50, doses, trueParams, 0.0, 0L), trueParams.clone(), fitSettings);
			fail("expected InputParameterException");
		} catch (InputParameterException expected) {
			assertEquals("No free parameters", expected.getMessage());
		}
	}

	@Test
	public void routFitFlagsPlantedOutlier() throws Exception {
		double[] x = logDoses();
		double[] y = responses(ec50, doses, trueParams, 1.0, 4L);
		// Index 9 is the second replicate of the fifth dose (9 / 2 = 4), 8.1e-8 or log -7.09, on
		// the low plateau near Min 5, so it rises to about 65.
		y[9] += 60.0;
		ROUTFittingEngine engine = new ROUTFittingEngine(ec50);
		engine.fit(x, y, ec50.initializeParameters(x, y, new Double[4]), new HashMap<String, Double>());
		assertEquals(Collections.singletonList(9), engine.getOutlierIndices());
		assertEquals(-5.0, engine.getParameters()[2], 0.05);
	}

	@Test
	public void routFitStartsFromLambdaInit() throws Exception {
		double[] x = logDoses();
		double[] y = responses(ec50, doses, trueParams, 1.0, 4L);
		double[] start = ec50.initializeParameters(x, y, new Double[4]);
		double[] moves = new double[2];
		double[] lambdaInits = {1.0, 1.0e6};
		for (int run = 0; run < 2; run++) {
			HashMap<String, Double> fitConstants = new HashMap<>();
			// Two loops can end the fit early, which is why the ConvergenceException is caught
			// below.
			fitConstants.put("ROUT_MAX_LOOPS", 2.0);
			fitConstants.put("ROUT_LAMBDA_INIT", lambdaInits[run]);
			ROUTFittingEngine engine = new ROUTFittingEngine(ec50);
			engine.updateFitConstants(fitConstants);
			try {
				engine.fit(x, y, start.clone(), new HashMap<String, Double>());
			} catch (ConvergenceException stoppedAtMaxLoops) {
				// getParameters still holds the last accepted parameters
			}
			// Sums the absolute change over all four parameters. The assertion needs the run
			// started at 1e6 to move less in its two loops than the run started at 1.
			for (int i = 0; i < start.length; i++) {
				moves[run] += Math.abs(engine.getParameters()[i] - start[i]);
			}
		}
		assertTrue(moves[1] < moves[0]);
	}
}
