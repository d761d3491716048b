/*
 * Calls FitAssessmentCore directly, with no fitter: once to check the adjusted R² correction on
 * generated EC50 data, and once to check the monotonicity ranges on a hand-made decreasing curve.
 */
package curvefit.assessment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import curvefit.FitData;
import curvefit.functions.EC50;
import curvefit.util.DoseResponseIndex;
import curvefit.util.DoseResponsePoint;

import java.util.ArrayList;

import org.junit.Test;

public class FitAssessmentCoreTest {

	@Test
	public void adjustedR2DividesByThePointsAssessed() {
		double[] params = {0.0, 100.0, -7.0, 1.0};
		// Ten single doses make n = 10 points for the adjustment below.
		double[] doses = FitData.doses(1e-9, 3.0, 10, 1);
		double[] responses = FitData.responses(new EC50(), doses, params, 3.0, 5L);
		ArrayList<DoseResponseIndex> points = new ArrayList<>();
		for (int i = 0; i < doses.length; i++) {
			points.add(new DoseResponseIndex(doses[i], responses[i], i));
		}
		FitAssessmentCore core = new FitAssessmentCore();
		// The parameters field is set by hand, so computeR2 scores the true EC50 curve against the
		// noisy responses.
		core.parameters = params;
		double r2 = core.computeR2(new EC50(), points);
		// (n - 1) / (n - k - 1) with 10 points and 4 free parameters
		assertEquals(1.0 - (1.0 - r2) * 9.0 / 5.0, core.computeAdjustedR2(r2, 4), 1e-12);
	}

	@Test
	public void monotonicityFollowsTheCurveDirection() {
		double[] responses = {50.0, 48.0, 30.0, 12.0, 10.0};
		ArrayList<DoseResponsePoint> decreasing = new ArrayList<>();
		for (int i = 0; i < responses.length; i++) {
			// Doses run from 1e-9 to 1e-5, one decade apart, while the responses fall from 50 to
			// 10.
			decreasing.add(new DoseResponsePoint(Math.pow(10.0, i - 9), responses[i]));
		}
		FitAssessmentCore core = new FitAssessmentCore();
		// The false argument goes with the decreasing data, and the zero delta requires both
		// ranges to be exactly 20.
		assertArrayEquals(new double[]{20.0, 20.0}, core.preComputeLeftRightMonotonicityRange(decreasing, false), 0.0);
	}
}
