/*
 * Checks each function's analytic partial derivatives against central finite differences of
 * evaluate. This covers EC50, Gaussian, DoubleGaussian and the three tight-binding models, each
 * with its constant first set from S and Km. It also checks the competitive model's second
 * derivative with respect to Ki, and how each model's constant and evaluate follow from S and Km.
 */
package curvefit.functions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartialDerivativesTest {

	/**
	 * Compares each analytic partial derivative with a central finite difference of evaluate.
	 */
	private static void assertTrueDerivatives(Function function, double[] params, double[] xs) {
		for (double x : xs) {
			for (int i = 0; i < params.length; i++) {
				// The step scales with the parameter, so Vo of 100 gets h = 1e-4 while Ki of 5e-9
				// gets h = 5e-15.
				double h = 1e-6 * Math.abs(params[i]);
				double[] up = params.clone();
				double[] down = params.clone();
				up[i] += h;
				down[i] -= h;
				double numeric = (function.evaluate(x, up) - function.evaluate(x, down)) / (2.0 * h);
				double analytic = function.evaluatePartialDerivative(x, params, i);
				// The relative part covers large derivatives. The added term, evaluate divided by
				// the parameter, is on the scale of a typical derivative and keeps near-zero
				// derivatives from needing exact agreement.
				double tolerance = 1e-5 * Math.max(Math.abs(numeric), Math.abs(analytic))
						+ 1e-7 * Math.abs(function.evaluate(x, params) / params[i]);
				assertEquals(function.getClass().getSimpleName() + " " + function.getParameterName(i) + " at " + x,
						numeric, analytic, tolerance);
			}
		}
	}

	@Test
	public void partialDerivativesMatchFiniteDifferences() {
		assertTrueDerivatives(new EC50(), new double[]{5.0, 95.0, -7.0, 1.2}, new double[]{-9.0, -7.3, -6.5, -5.0});
		assertTrueDerivatives(new Gaussian(), new double[]{5.0, 1.5, 30.0}, new double[]{1.0, 4.0, 5.5, 8.0});
		assertTrueDerivatives(new DoubleGaussian(), new double[]{3.0, 0.8, 10.0, 7.0, 1.0, 20.0},
				new double[]{1.0, 2.5, 4.0, 6.5, 9.0});
		GenericTightBinding[] models = {new TightBindingCompetitiveInhibition(),
				new TightBindingNonCompetitiveInhibition(), new TightBindingUnCompetitiveInhibition()};
		for (GenericTightBinding model : models) {
			// evaluate depends on the tight-binding constant, so it is set before any check. For
			// the uncompetitive model, a = 1 + 1.05e-4 / 4.1e-5 ≈ 3.56.
			model.computeTightBindingConstant(4.1e-5, 1.05e-4);
			// Parameters are Vo, Ki, Background and Eo. The doses span 1e-10 to 1e-7, around Eo =
			// 5e-9.
			assertTrueDerivatives(model, new double[]{100.0, 5e-9, 2.0, 5e-9}, new double[]{1e-10, 3e-9, 1e-8, 1e-7});
		}
	}

	@Test
	public void secondPartialDerivativeToKiMatchesFiniteDifferences() {
		TightBindingCompetitiveInhibition model = new TightBindingCompetitiveInhibition();
		model.computeTightBindingConstant(4.1e-5, 1.05e-4);
		double[] params = {100.0, 5e-9, 2.0, 5e-9};
		double h = 1e-6 * params[1];
		double[] up = {100.0, params[1] + h, 2.0, 5e-9};
		double[] down = {100.0, params[1] - h, 2.0, 5e-9};
		for (double x : new double[]{1e-10, 3e-9, 1e-8, 1e-7}) {
			// Differencing the analytic first derivative to Ki gives the numeric second
			// derivative, with h = 5e-15.
			double numeric = (model.evaluatePartialDerivative(x, up, 1) - model.evaluatePartialDerivative(x, down, 1)) / (2.0 * h);
			assertEquals("at " + x, numeric, model.evaluateSecondPartialDerivativeToInhibitionNew(x, params), 1e-5 * Math.abs(numeric));
		}
	}

	@Test
	public void tightBindingConstantFollowsTheInhibitionModel() {
		double s = 4.0;
		double km = 2.0;
		assertEquals(3.0, new TightBindingCompetitiveInhibition().getTightBindingConstant(s, km), 0.0);
		// Uncompetitive: a = 1 + 2 / 4 = 1.5. The other two expected values fix what the
		// competitive and noncompetitive models return for the same S and Km.
		assertEquals(1.5, new TightBindingUnCompetitiveInhibition().getTightBindingConstant(s, km), 0.0);
		assertEquals(1.0, new TightBindingNonCompetitiveInhibition().getTightBindingConstant(s, km), 0.0);

		// evaluate reads the constant set from S and Km: a = 1.5 makes a*Ki = 1.5
		TightBindingUnCompetitiveInhibition unCompetitive = new TightBindingUnCompetitiveInhibition();
		unCompetitive.computeTightBindingConstant(s, km);
		double[] params = {100.0, 1.0, 0.0, 1.0};
		double term = 1.0 + 1.0 + 1.5;
		// term = 3.5 and sqrt(12.25 - 4) ≈ 2.872, so the expected value is 100 * (1 - 0.314) ≈
		// 68.6. Background 0 adds nothing.
		double expected = 100.0 * (1.0 - (term - Math.sqrt(term * term - 4.0)) / 2.0);
		assertEquals(expected, unCompetitive.evaluate(1.0, params), 1e-12);
		// Here S and Km are appended as the fifth and sixth values, where evaluateMultiple reads
		// them, and the result must equal evaluate's.
		assertEquals(expected, unCompetitive.evaluateMultiple(new double[]{1.0}, new double[]{100.0, 1.0, 0.0, 1.0, s, km})[0], 1e-12);
	}
}
