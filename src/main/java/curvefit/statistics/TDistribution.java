package curvefit.statistics;

/**
 * Student's t distribution with a given number of degrees of freedom.
 */
public class TDistribution {

    private org.apache.commons.math3.distribution.TDistribution distribution;

    public TDistribution(int degreesOfFreedom) {
        distribution = new org.apache.commons.math3.distribution.TDistribution(degreesOfFreedom);
    }

    /**
     * @param alpha two-sided tail probability
     * @return the t value whose two-sided tail probability is alpha, P(|T| > t) = alpha
     */
    public double twoSidedInverse(double alpha) {
        return distribution.inverseCumulativeProbability(1.0 - alpha / 2.0);
    }
}
