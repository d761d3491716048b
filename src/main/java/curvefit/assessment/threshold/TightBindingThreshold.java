package curvefit.assessment.threshold;

import java.util.HashMap;

/**
 * This class encapsulates the parameters (thresholds) used to decide the Tight Binding curve type and flags.
 */
public class TightBindingThreshold {

    /**
     * Each constant is the default copied into the matching instance field, and an instance
     * changes only its own copies. Several names match EC50Threshold constants without matching
     * values: MIN_LEFT_PLATEAU_COUNT is 3 here and 2 there.
     */
    public static final int         NUM_BEND_POINT_SAMPLES = 100;

    /**
     * MIN and MAX VO PLUS BACKGROUND default to 80 and 120. Neither the setters nor
     * updateParameters check that the minimum stays below the maximum.
     */
    public static final double      MIN_VO_PLUS_BACKGROUND = 80.0;

    public static final double      MAX_VO_PLUS_BACKGROUND = 120.0;

    public static final double      MAX_BACKGROUND_FOR_FULL_S = 20.0;

    public static final double      MAX_VO_FOR_NO_S = 15.0;

    public static final double      MAX_SIGMA_PERCENT_FOR_NO_S = 15.0;

    public static final double       MIN_R_SQUARED_FOR_INCOMPLETE_S = 50.0;

    public static final double      MIN_VO_FOR_INCOMPLETE_S = 50.0;

    public static final int         MIN_LEFT_PLATEAU_COUNT = 3;

    public static final int         MIN_RIGHT_PLATEAU_COUNT = 2;

    /**
     * MIN_R_SQUARED_FLAG (99) and MIN_R_SQUARED_FOR_INCOMPLETE_S (50) are independent thresholds
     * with independent keys, and nothing ties one to the other.
     */
    public static final double      MIN_R_SQUARED_FLAG = 99.0;

    public static final double      MAX_CV_PERCENT_FLAG = 100.0;

    public static final double      MAX_SIGMA_FLAG = 5.0;

    public static final double      MAX_PERCENT_OUTLIERS_FLAG = 20.0;

    public static final int         MIN_FREE_PARAMETERS_FLAG = 4;

    public static final double      MONOTONICITY_FLAG = 20.0;

    public static final double      MAX_VO_PLUS_BACKGROUND_FLAG = 30.0;

    /**
     * This default is negative, and neither the setter nor updateParameters restricts the sign.
     */
    public static final double      MIN_BACKGROUND_FLAG = -30.0;

    /**
     * updateParameters rounds this count, while setNumBendPointSamples stores the int as given.
     * Zero or negative counts are accepted on both paths.
     */
    private int                     numBendPointSamples = NUM_BEND_POINT_SAMPLES;

    private double                  minVoPlusBackground  = MIN_VO_PLUS_BACKGROUND;

    private double                  maxVoPlusBackground  = MAX_VO_PLUS_BACKGROUND;

    private double                  maxBackgroundForFullS = MAX_BACKGROUND_FOR_FULL_S;

    private double                  maxVoForNoS          = MAX_VO_FOR_NO_S;

    private double                  maxSigmaPercentForNoS = MAX_SIGMA_PERCENT_FOR_NO_S;

    private double                  minRSquaredForIncompleteS = MIN_R_SQUARED_FOR_INCOMPLETE_S;

    private double                  minVoForIncompleteS  = MIN_VO_FOR_INCOMPLETE_S;

    private int                     minLeftPlateauCount = MIN_LEFT_PLATEAU_COUNT;

    private int                     minRightPlateauCount = MIN_RIGHT_PLATEAU_COUNT;

    private double                  minRSquaredFlag = MIN_R_SQUARED_FLAG;

    private double                  maxCVPercentFlag = MAX_CV_PERCENT_FLAG;

    private double                  maxSigmaFlag = MAX_SIGMA_FLAG;

    private double                  maxPercentOutliersFlag = MAX_PERCENT_OUTLIERS_FLAG;

    private int                     minFreeParametersFlag = MIN_FREE_PARAMETERS_FLAG;

    private double                  monotonicityFlag = MONOTONICITY_FLAG;

    private double                  maxVoPlusBackgroundFlag = MAX_VO_PLUS_BACKGROUND_FLAG;

    private double                  minBackgroundFlag = MIN_BACKGROUND_FLAG;


    /**
     * Update the thresholds used to determine TightBinding curve type and flags from a key/value mapping. Unknown
     * keys are ignored; some values are rounded to whole numbers.
     *
     * @param parameters the mapping of threshold names to their new values.
     */

    public void updateParameters(HashMap<String, Double> parameters) {
        // Unlike EC50Threshold, every field in this class has a key here. Keys are matched
        // exactly. Unknown keys are skipped without notice, and each key sets at most one field,
        // so iteration order does not matter. An empty map changes nothing. A null map, or a null
        // value under a recognised key, throws NullPointerException on unboxing. No range or
        // ordering check is made.
        for (String key : parameters.keySet()) {
            // This key mixes spaces with an underscore and must be sent exactly as written. "NUM
            // BEND POINT SAMPLES" would match nothing and be skipped.
            if (key.equals("NUM BEND_POINT_SAMPLES")) {
                numBendPointSamples = (int) Math.round(parameters.get(key));
            } else if (key.equals("MIN VO PLUS BACKGROUND")) {
                minVoPlusBackground = parameters.get(key);
            } else if (key.equals("MAX VO PLUS BACKGROUND")) {
                maxVoPlusBackground = parameters.get(key);
            } else if (key.equals("MAX BACKGROUND FOR FULL S")) {
                // The field is a double, but this path rounds to a whole number, while
                // setMaxBackgroundForFullS keeps fractions. 20.4 is stored as 20.0 and 20.5 as
                // 21.0. A value above Integer.MAX_VALUE wraps in the int cast before widening
                // back.
                maxBackgroundForFullS = (int) Math.round(parameters.get(key));
            } else if (key.equals("MAX VO FOR NO S")) {
                // Rounded to a whole number like maxBackgroundForFullS, so 12.6 is stored as 13.0,
                // whereas setMaxVoForNoS keeps 12.6.
                maxVoForNoS = (int) Math.round(parameters.get(key));
            } else if (key.equals("MAX SIGMA PERCENT FOR NO S")) {
                // Unlike the VO and background thresholds around it, this percentage keeps its
                // fraction on this path.
                maxSigmaPercentForNoS = parameters.get(key);
            } else if (key.equals("MIN R SQUARED FOR INCOMPLETE S")) {
                minRSquaredForIncompleteS = parameters.get(key);
            } else if (key.equals("MIN VO FOR INCOMPLETE S")) {
                // Also rounded to a whole number, so 49.5 is stored as 50.0.
                // setMinVoForIncompleteS stores fractions unchanged.
                minVoForIncompleteS = (int) Math.round(parameters.get(key));
            } else if (key.equals("MIN LEFT PLATEAU COUNT")) {
                // Math.round rounds half up, so 2.5 becomes 3 and 2.4 becomes 2. NaN becomes 0,
                // which no check here rejects.
                minLeftPlateauCount = (int) Math.round(parameters.get(key));
            } else if (key.equals("MIN RIGHT PLATEAU COUNT")) {
                minRightPlateauCount = (int) Math.round(parameters.get(key));
            } else if (key.equals("MIN R SQUARED FLAG")) {
                minRSquaredFlag = parameters.get(key);
            } else if (key.equals("MAX CV PERCENT FLAG")) {
                // Keys in this class end in FLAG where EC50Threshold uses the bare name, such as
                // "MAX CV PERCENT", so a map built for one class leaves these fields in the other
                // unchanged.
                maxCVPercentFlag = parameters.get(key);
            } else if (key.equals("MAX SIGMA FLAG")) {
                maxSigmaFlag = parameters.get(key);
            } else if (key.equals("MAX PERCENT OUTLIERS FLAG")) {
                maxPercentOutliersFlag = parameters.get(key);
            } else if (key.equals("MIN FREE PARAMETERS FLAG")) {
                minFreeParametersFlag = (int) Math.round(parameters.get(key));
            } else if (key.equals("MONOTONICITY FLAG")) {
                // "MONOTONICITY FLAG" here corresponds to "MONOTONICITY" in EC50Threshold, and
                // neither spelling is recognised by the other class.
                monotonicityFlag = parameters.get(key);
            } else if (key.equals("MAX VO PLUS BACKGROUND FLAG")) {
                maxVoPlusBackgroundFlag = parameters.get(key);
            } else if (key.equals("MIN BACKGROUND FLAG")) {
                // A negative value is stored as given, matching the negative default of -30.0.
                minBackgroundFlag = parameters.get(key);
            }
        }
    }

    /**
     * Return the maximum background value used to identify full hyperbola.
     *
     * @return the maximum background value used to identify full hyperbola.
     */

    public double getMaxBackgroundForFullS() {
        return maxBackgroundForFullS;
    }


    /**
     * Set the maximum background value used to identify full hyperbola.
     *
     * @param maxBackgroundForFullS the maximum background value used to identify full hyperbola.
     */

    public void setMaxBackgroundForFullS(double maxBackgroundForFullS) {
        this.maxBackgroundForFullS = maxBackgroundForFullS;
    }

    /**
     * Return the maximum percentage value of the standard deviation used to identify no-s hyperbola.
     *
     * @return the maximum percentage value of the standard deviation used to identify no-s hyperbola.
     */

    public double getMaxSigmaPercentForNoS() {
        return maxSigmaPercentForNoS;
    }


    /**
     * Set the maximum percentage value of the standard deviation used to identify no-s hyperbola.
     *
     * @param maxSigmaPercentForNoS maximum percentage value of the standard deviation used to identify no-s hyperbola.
     */

    public void setMaxSigmaPercentForNoS(double maxSigmaPercentForNoS) {
        this.maxSigmaPercentForNoS = maxSigmaPercentForNoS;
    }

    /**
     * Return the maximum ODLT value used to identify no-s hyperbola.
     *
     * @return the maximum ODLT value used to identify no-s hyperbola.
     */
    public double getMaxVoForNoS() {
        return maxVoForNoS;
    }


    /**
     * Set the maximum ODLT value used to identify no-s hyperbola.
     *
     * @param maxVoForNoS The maximum ODLT value used to identify no-s hyperbola.
     */

    public void setMaxVoForNoS(double maxVoForNoS) {
        // Fractions are kept here, while updateParameters rounds the same threshold to a whole
        // number, so the two paths can store different values for the same input.
        this.maxVoForNoS = maxVoForNoS;
    }

    /**
     * Return the maximum plateau difference used to identify full hyperbola.
     *
     * @return the maximum plateau difference used to identify full hyperbola.
     */

    public double getMaxVoPlusBackground() {
        return maxVoPlusBackground;
    }

    /**
     * Set the maximum plateau difference used to identify full hyperbola.
     *
     * @param maxVoPlusBackground the maximum plateau difference used to identify full hyperbola.
     */

    public void setMaxVoPlusBackground(double maxVoPlusBackground) {
        this.maxVoPlusBackground = maxVoPlusBackground;
    }

    /**
     * Return the minimum number of data points required for a valid left plateau.
     *
     * @return the minimum number of dose values required for a valid left plateau.
     */

    public int getMinLeftPlateauCount() {
        return minLeftPlateauCount;
    }

    /**
     * Set the minimum number of data points required for a valid left plateau.
     *
     * @param minLeftPlateauCount minimum number of dose values required for a valid left plateau.
     */

    public void setMinLeftPlateauCount(int minLeftPlateauCount) {
        this.minLeftPlateauCount = minLeftPlateauCount;
    }

    /**
     * Return the minimum R-Squared value used to identify no-s hyperbola.
     *
     * @return the minimum R-Squared value used to identify no-s hyperbola.
     */

    public double getMinRSquaredForIncompleteS() {
        return minRSquaredForIncompleteS;
    }


    /**
     * Set the minimum R-Squared value used to identify no-s hyperbola.
     *
     * @param minRSquaredForIncompleteS R-Squared value used to identify no-s hyperbola.
     */

    public void setMinRSquaredForIncompleteS(double minRSquaredForIncompleteS) {
        this.minRSquaredForIncompleteS = minRSquaredForIncompleteS;
    }


    /**
     * Return the minimum number of data points required for a valid right plateau.
     *
     * @return the minimum number of data points required for a valid right plateau.
     */

    public int getMinRightPlateauCount() {
        return minRightPlateauCount;
    }

    /**
     * Set the minimum number of data points required for a valid right plateau.
     *
     * @param minRightPlateauCount minimum number of dose values required for a valid right plateau.
     */

    public void setMinRightPlateauCount(int minRightPlateauCount) {
        this.minRightPlateauCount = minRightPlateauCount;
    }

    /**
     * Return the minimum ODLT value used to identify no-s hyperbola.
     *
     * @return the minimum ODLT value used to identify no-s hyperbola.
     */

    public double getMinVoForIncompleteS() {
        return minVoForIncompleteS;
    }

    /**
     * Set the minimum ODLT value used to identify no-s hyperbola.
     *
     * @param minVoForIncompleteS minimum ODLT value used to identify no-s hyperbola.
     */

    public void setMinVoForIncompleteS(double minVoForIncompleteS) {
        // Stored with any fraction intact, unlike the rounded value that updateParameters stores
        // for "MIN VO FOR INCOMPLETE S".
        this.minVoForIncompleteS = minVoForIncompleteS;
    }

    /**
     * Return the minimum plateau difference used to identify full hyperbola.
     *
     * @return the minimum plateau difference used to identify full hyperbola.
     */

    public double getMinVoPlusBackground() {
        return minVoPlusBackground;
    }

    /**
     * Set the minimum plateau difference used to identify full hyperbola.
     *
     * @param minVoPlusBackground minimum plateau difference used to identify full hyperbola.
     */

    public void setMinVoPlusBackground(double minVoPlusBackground) {
        this.minVoPlusBackground = minVoPlusBackground;
    }

    /**
     * Return the number of sample data points along the curve used to determine the bend point.
     *
     * @return the number of sample data points along the curve used to determine the bend point.
     */
    public int getNumBendPointSamples() {
        return numBendPointSamples;
    }

    /**
     * Set the number of sample data points along the curve used to determine the bend point.
     *
     * @param numBendPointSamples the number of sample data points along the curve used to determine the bend point.
     */

    public void setNumBendPointSamples(int numBendPointSamples) {
        // The count is stored as given. Zero or negative values are not rejected here or in
        // updateParameters.
        this.numBendPointSamples = numBendPointSamples;
    }

    /**
     * Return the maximum percentage value of the coefficient of variation threshold that indicates acceptable data.
     *
     * @return the maximum percentage value of the coefficient of variation threshold that indicates acceptable data.
     */

    public double getMaxCVPercentFlag() {
        return maxCVPercentFlag;
    }

    /**
     * Set the maximum percentage value of the coefficient of variation threshold that indicates acceptable data.
     *
     * @param maxCVPercentFlag the maximum percentage value of the coefficient of variation threshold that indicates acceptable data.
     */

    public void setMaxCVPercentFlag(double maxCVPercentFlag) {
        this.maxCVPercentFlag = maxCVPercentFlag;
    }

    /**
     * Return the maximum percentage value of the outliers threshold that indicates acceptable data.
     *
     * @return the maximum percentage value of the outliers threshold that indicates acceptable data.
     */

    public double getMaxPercentOutliersFlag() {
        return maxPercentOutliersFlag;
    }

    /**
     * Set the maximum percentage value of the outliers threshold that indicates acceptable data.
     *
     * @param maxPercentOutliersFlag the maximum percentage value of the outliers threshold that indicates acceptable data.
     */

    public void setMaxPercentOutliersFlag(double maxPercentOutliersFlag) {
        this.maxPercentOutliersFlag = maxPercentOutliersFlag;
    }

    /**
     * Return the maximum standard deviation value that indicates acceptable data.
     *
     * @return the maximum standard deviation value that indicates acceptable data.
     */

    public double getMaxSigmaFlag() {
        return maxSigmaFlag;
    }

    /**
     * Set the maximum standard deviation value that indicates acceptable data.
     *
     * @param maxSigmaFlag the maximum standard deviation that indicates acceptable data.
     */

    public void setMaxSigmaFlag(double maxSigmaFlag) {
        this.maxSigmaFlag = maxSigmaFlag;
    }

    /**
     * Return the number of free parameters that indicate acceptable data.
     *
     * @return the number of free parameters that indicate acceptable data.
     */

    public int getMinFreeParametersFlag() {
        return minFreeParametersFlag;
    }

    /**
     * Set the number of free parameters that indicate acceptable data.
     *
     * @param minFreeParametersFlag the number of free parameters that indicate acceptable data.
     */

    public void setMinFreeParametersFlag(int minFreeParametersFlag) {
        this.minFreeParametersFlag = minFreeParametersFlag;
    }

    /**
     * Return the minimum R-squared value that indicates acceptable data.
     *
     * @return the minimum R-Squared value that indicates acceptable data.
     */

    public double getMinRSquaredFlag() {
        return minRSquaredFlag;
    }

    /**
     * Set the minimum R-squared value that indicates acceptable data.
     *
     * @param minRSquaredFlag the minimum R-squared value that indicates acceptable data.
     */

    public void setMinRSquaredFlag(double minRSquaredFlag) {
        this.minRSquaredFlag = minRSquaredFlag;
    }

    /**
     * Return the minimum percentage of data points that indicate acceptable flat data.
     *
     * @return the minimum percentage of data points that indicate acceptable flat data.
     */

    public double getMonotonicityFlag() {
        return monotonicityFlag;
    }


    /**
     * Set the minimum percentage of data points that indicate acceptable flat data.
     *
     * @param monotonicityFlag minimum percentage of data points that indicate acceptable flat data.
     */

    public void setMonotonicityFlag(double monotonicityFlag) {
        this.monotonicityFlag = monotonicityFlag;
    }

    /**
     * Return the maximum plateau difference value that indicates acceptable data.
     *
     * @return the maximum plateau difference value that indicates acceptable data.
     */

    public double getMaxVoPlusBackgroundFlag() {
        return maxVoPlusBackgroundFlag;
    }

    /**
     * Set the maximum plateau difference value that indicates acceptable data.
     *
     * @param maxVoPlusBackgroundFlag the maximum plateau difference value that indicates acceptable data.
     */

    public void setMaxVoPlusBackgroundFlag(double maxVoPlusBackgroundFlag) {
        this.maxVoPlusBackgroundFlag = maxVoPlusBackgroundFlag;
    }

    /**
     * Return the minimum background that indicates acceptable data.
     *
     * @return the minimum background that indicates acceptable data.
     */
    public double getMinBackgroundFlag() {
        return minBackgroundFlag;
    }

    /**
     * Set the minimum background that indicates acceptable data.
     *
     * @param minBackgroundFlag the minimum background that indicates acceptable data.
     */

    public void setMinBackgroundFlag(double minBackgroundFlag) {
        this.minBackgroundFlag = minBackgroundFlag;
    }
}
