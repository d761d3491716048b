/*
 * Prints side-by-side values from two algebraic forms of a tight-binding response, and from two
 * second-derivative forms, over geometric sweeps of x so the columns can be compared by eye. All
 * of this runs in the constructor, which reads the fields as fixed parameters. `main` then
 * evaluates one library second partial derivative at a single point, using the same s and km
 * values.
 */
package curvefit.tests;

import curvefit.functions.GenericTightBinding;
import curvefit.functions.TightBindingCompetitiveInhibition;

public class TestTightBindingForms {

  /**
   * Fixed parameters shared by every form; each method recomputes k from ki, s and km.
   */
  private double b = 0;
  private double vo = 100;
  private double eo = 1;
  private double s = 1;
  private double km = 1;
  private double ki = 0.1;
  private double minx = 0.00001;
  private double maxx = 10000;

  public TestTightBindingForms() {
    double xi, orig, peter;

    // x grows 30% per step from 1e-5 until it reaches 1e4, giving about 79 rows; the derivative
    // sweep below uses 3% steps for finer resolution.
    for (xi = minx; xi < maxx; xi *= 1.3) {
      orig = originalEquation(xi);
      peter = newEquation(xi);
      System.out.println(xi + "\t" + orig + "\t" + peter);
    }

    System.out.println("2nd derivatives\n");
    for (xi = minx; xi < maxx; xi *= 1.03) {
      double eqn;
      eqn = originalEquation(xi);
      orig = originalDeriv2(xi);
      peter = peterDeriv2(xi);
      System.out.println(xi + "\t" + orig + "\t" + peter + "\t" + eqn);
    }

  }

  /**
   * Original form of the tight binding equation.
   */
  public double originalEquation(double x) {
    double num, den, k, term, sqrt, y;
    // With the defaults, k = 0.1 · (1 + 1) / 1 = 0.2, as in the derivative forms.
    k = ki * (s + km) / km;
    num = 2 * x;
    term = (eo + x + k);
    sqrt = Math.sqrt(term * term - 4 * eo * x);
    den = term + sqrt;
    y = b + vo * (1 - (num) / (den));
    return y;
  }

  /**
   * This version is a simplification.  It's the same as the original version, but it's simpler.
   */
  public double newEquation(double x) {
    double k, term, sqrt, y;
    k = ki * (s + km) / km;
    term = (eo + x + k);
    sqrt = Math.sqrt(term * term - 4 * eo * x);
    // Multiplying 2x/(term+sqrt) by (term−sqrt)/(term−sqrt) yields (term−sqrt)/(2·eo), so both
    // forms agree when x and eo are nonzero. For example, with x=1: term=2.2, sqrt≈0.9165, and
    // both fractions ≈0.6417, so y≈35.83.
    y = b + vo * (1 - (term - sqrt) / (2 * eo));
    return y;
  }

  public double originalDeriv2(double x) {
    double k, term, sqrt, y;
    double num2, num3, num4, den2, den3;
    k = ki * (s + km) / km;
    term = (eo + x + k);
    sqrt = Math.sqrt(term * term - (4 * eo * x));

    num2 = 2 * x * x + x * (-eo + k);
    den2 = sqrt;
    num3 = -Math.pow((x * x + x * (-eo + k)), 2);
    den3 = Math.pow((term * term - 4 * eo * x), 1.5);

    num4 = -x;
    y = (vo / (2 * eo)) * (num2 / den2 + num3 / den3 + num4);

    return y;
  }

  public double peterDeriv2(double x) {
    double k, term, sqrt, y;
    double num2, num3, den2, den3;
    k = ki * (s + km) / km;
    term = (eo + x + k);
    sqrt = Math.sqrt(term * term - (4 * eo * x));

    num2 = 1;
    den2 = sqrt;
    num3 = (term - 2 * eo) * (term - 2 * eo);
    den3 = Math.pow((term * term - 4 * eo * x), 1.5);

    // Same leading factor vo/(2·eo) and the same 1.5-power denominator as `originalDeriv2`, so the
    // two columns are directly comparable.
    y = (vo / (2 * eo)) * (num2 / den2 - num3 / den3);

    return y;
  }

  public static void main(String argv[]) {
    new TestTightBindingForms();

    GenericTightBinding tightBindingFunction = new TightBindingCompetitiveInhibition();
    double s = 1;
    double km = 1;
    tightBindingFunction.computeTightBindingConstant(s, km);
    double param[] = {100, 0.1, 0.0, 1};
    double x = 1.405164297805814;
    double val = tightBindingFunction.evaluateSecondPartialDerivativeToInhibition(x, param);
    System.out.println("Value of 2nd deriv at " + x + " is " + val);
  }
}
