package curvefit.assessment.threshold;

import java.util.HashMap;

/**
 * This class encapsulates the parameters (thresholds) used to decide the EC50 curve type and flags.
 */
public class EC50Threshold {

    /**
     * Each constant is only the default copied into the matching instance field when an object is
     * built. Later changes through setters or updateParameters touch that one instance and never
     * the constants or other instances.
     */
    public static final double SUPER_FULL_PLATEAU_DIFF = 120.0;

    public static final double FULL_PARTIAL_PLATEAU_DIFF = 80.0;

    public static final double NO_S_PARTIAL_PLATEAU_DIFF = 15.0;

    public static final double MAX_SIGMA_PERCENT_FOR_NO_S = 15.0;

    public static final double MIN_R_SQUARED_FOR_INCOMPLETE_S = 50.0;

    public static final int MIN_LEFT_PLATEAU_COUNT = 2;

    public static final int MIN_RIGHT_PLATEAU_COUNT = 2;

    /**
     * MAX_SLOPE_FOR_PARTIAL_S and MAX_SLOPE_FLAG share the default 2.0 but feed separate fields.
     * The map key "MAX SLOPE" sets only the flag threshold.
     */
    public static final double MAX_SLOPE_FOR_PARTIAL_S = 2.0;

    /**
     * MIN_DOSES_FOR_CURVE_TYPE and MIN_DOSES_FLAG share the default 6 but are separate fields with
     * separate keys, so changing one leaves the other as it was.
     */
    public static final int MIN_DOSES_FOR_CURVE_TYPE = 6;

    public static final double MAX_CV_PERCENT_FLAG = 100.0;

    public static final double MONOTONICITY_FLAG = 20.0;

    public static final double MAX_PERCENT_OUTLIERS_FLAG = 20.0;

    public static final int MIN_FREE_PARAMETERS_FLAG = 4;

    public static final int MIN_DOSES_FLAG = 6;

    public static final double MIN_SLOPE_FLAG = 0.5;

    public static final double MAX_SLOPE_FLAG = 2.0;

    public static final double MAX_CV_EC50_FLAG = 100000.0;

    public static final double MAX_STORABLE_VALUE = 1.0e30;

    /**
     * These three plateau thresholds are public, so callers can assign them directly as well as
     * through their setters, and updateParameters never changes them. Defaults run 120 > 80 > 15,
     * and neither path checks that this order is kept.
     */
    public double superFullPlateauDiff = SUPER_FULL_PLATEAU_DIFF;

    public double fullPartialPlateauDiff = FULL_PARTIAL_PLATEAU_DIFF;

    public double noSPartialPlateauDiff = NO_S_PARTIAL_PLATEAU_DIFF;

    /**
     * This field and the four after it, up to minRightPlateauCount, have no key in
     * updateParameters and change only through their setters.
     */
    private double maxSlopeForPartialS = MAX_SLOPE_FOR_PARTIAL_S;

    private double maxSigmaPercentForNoS = MAX_SIGMA_PERCENT_FOR_NO_S;

    private double minRSquaredForIncompleteS = MIN_R_SQUARED_FOR_INCOMPLETE_S;

    private int minLeftPlateauCount = MIN_LEFT_PLATEAU_COUNT;

    private int minRightPlateauCount = MIN_RIGHT_PLATEAU_COUNT;

    private double maxCVPercentFlag = MAX_CV_PERCENT_FLAG;

    private double monotonicityFlag = MONOTONICITY_FLAG;

    private double maxPercentOutliersFlag = MAX_PERCENT_OUTLIERS_FLAG;

    private int minFreeParametersFlag = MIN_FREE_PARAMETERS_FLAG;

    private int minDosesFlag = MIN_DOSES_FLAG;

    private double minSlopeFlag = MIN_SLOPE_FLAG;

    private double maxSlopeFlag = MAX_SLOPE_FLAG;

    private int minDosesForCurveType = MIN_DOSES_FOR_CURVE_TYPE;

    private double maxCVEC50Flag = MAX_CV_EC50_FLAG;

    private double maxStorableValue = MAX_STORABLE_VALUE;

    /**
     * Update the thresholds used to determine EC50 curve type and flags from a key/value mapping. Unknown keys are
     * ignored; integer thresholds are rounded.
     *
     * @param parameters the mapping of threshold names to their new values.
     */

    public void updateParameters(HashMap<String, Double> parameters) {
        // Keys are matched exactly, case and spaces included, and a key that matches nothing is
        // skipped without notice. Each key sets at most one field, so the unspecified HashMap
        // iteration order cannot change the result, and an empty map changes nothing. A null map,
        // or a null value under a recognised key, throws NullPointerException when the Double is
        // unboxed. A null value under an unknown key is never read. No range check is made on any
        // value.
        for (String key : parameters.keySet()) {
            // Keys in this class carry no FLAG suffix, while the matching TightBindingThreshold
            // keys do, so a map written for one class leaves these fields in the other unchanged.
            if (key.equals("MAX CV PERCENT")) {
                maxCVPercentFlag = parameters.get(key);
            } else if (key.equals("MONOTONICITY")) {
                monotonicityFlag = parameters.get(key);
            } else if (key.equals("MAX PERCENT OUTLIERS")) {
                maxPercentOutliersFlag = parameters.get(key);
            } else if (key.equals("MIN FREE PARAMETERS")) {
                // Math.round rounds half up before the int cast: 3.5 becomes 4, 3.4 becomes 3 and
                // -2.5 becomes -2. NaN becomes 0, and a value above Integer.MAX_VALUE wraps in the
                // cast, so 3.0e9 becomes -1294967296.
                minFreeParametersFlag = (int) Math.round(parameters.get(key));
            } else if (key.equals("MIN DOSES")) {
                // "MIN DOSES" sets only minDosesFlag. equals compares whole strings, so this
                // branch never catches "MIN DOSES FOR CURVE TYPE".
                minDosesFlag = (int) Math.round(parameters.get(key));
            } else if (key.equals("MIN SLOPE")) {
                minSlopeFlag = parameters.get(key);
            } else if (key.equals("MAX SLOPE")) {
                maxSlopeFlag = parameters.get(key);
            } else if (key.equals("MIN DOSES FOR CURVE TYPE")) {
                // Rounded the same way as MIN DOSES, so 5.5 arrives as 6 and 5.4 as 5.
                minDosesForCurveType = (int) Math.round(parameters.get(key));
            } else if (key.equals("MAX CV EC50")) {
                maxCVEC50Flag = parameters.get(key);
            } else if (key.equals("MAX STORABLE VALUE")) {
                maxStorableValue = parameters.get(key);
            }
        }
    }

    /**
     * Return the threshold percent value used to distinguish between full and partial curve types.
     *
     * @return the threshold percent value used to distinguish between full and partial curve types.
     */

    public double getFullPartialPlateauDiff() {
        return fullPartialPlateauDiff;
    }

    /**
     * Set the threshold percent value used to distinguish between full and partial curve types.
     *
     * @param fullPartialPlateauDiff the threshold percent value used to distinguish between full and partial curve
     *                               types.
     */

    public void setFullPartialPlateauDiff(double fullPartialPlateauDiff) {
        this.fullPartialPlateauDiff = fullPartialPlateauDiff;
    }

    /**
     * Returns the threshold percent value used to distinguish between partial and no-s curve types.
     *
     * @return the threshold percent value used to distinguish between partial and no-s curve types.
     */

    public double getNoSPartialPlateauDiff() {
        return noSPartialPlateauDiff;
    }

    /**
     * Set the threshold percent value used to distinguish between partial and no-s curve types.
     *
     * @param noSPartialPlateauDiff the threshold percent value used to distinguish between partial and no-s curve
     *                              types.
     */

    public void setNoSPartialPlateauDiff(double noSPartialPlateauDiff) {
        this.noSPartialPlateauDiff = noSPartialPlateauDiff;
    }

    /**
     * Return the threshold percent value used to distinguish between super-full and full curve type.
     *
     * @return the threshold percent value used to distinguish between super-full and full curve type.
     */

    public double getSuperFullPlateauDiff() {
        return superFullPlateauDiff;
    }

    /**
     * Set the threshold percent value used to distinguish between super-full and full curve type.
     *
     * @param superFullPlateauDiff the threshold percent value used to distinguish between super-full and full curve
     *                             type.
     */

    public void setSuperFullPlateauDiff(double superFullPlateauDiff) {
        this.superFullPlateauDiff = superFullPlateauDiff;
    }

    /**
     * Return the threshold slope value used to distinguish between incomplete and full-s curve types.
     *
     * @return the threshold slope value used to distinguish between incomplete and full-s curve types.
     */

    public double getMaxSlopeForPartialS() {
        return maxSlopeForPartialS;
    }

    /**
     * Set the threshold slope value used to distinguish between incomplete and full-s curve types.
     *
     * @param maxSlopeForPartialS the threshold slope value used to distinguish between incomplete and full-s curve
     *                            types.
     */

    public void setMaxSlopeForPartialS(double maxSlopeForPartialS) {
        this.maxSlopeForPartialS = maxSlopeForPartialS;
    }

    /**
     * Return the maximum percentage value of the standard deviation used to determine if the curve is no-s or
     * incomplete.
     *
     * @return the maximum percentage value of the standard deviation used to determine if the curve is no-s or
     * incomplete.
     */

    public double getMaxSigmaPercentForNoS() {
        return maxSigmaPercentForNoS;
    }

    /**
     * Set the maximum percentage value of the standard deviation used to determine if the curve is no-s or incomplete.
     *
     * @param maxSigmaPercentForNoS the maximum percentage value of the standard deviation used to determine if the
     *                              curve is no-s or incomplete.
     */

    public void setMaxSigmaPercentForNoS(double maxSigmaPercentForNoS) {
        this.maxSigmaPercentForNoS = maxSigmaPercentForNoS;
    }

    /**
     * Return the minimum number of data points required to determine a valid left plateau of the curve.
     *
     * @return the minimum number of data points required to determine a valid left plateau of the curve.
     */

    public int getMinLeftPlateauCount() {
        return minLeftPlateauCount;
    }

    /**
     * Set the minimum number of data points required to determine a valid left plateau of the curve.
     *
     * @param minLeftPlateauCount the minimum number of data points required to determine a valid left plateau of the
     *                            curve.
     */

    public void setMinLeftPlateauCount(int minLeftPlateauCount) {
        this.minLeftPlateauCount = minLeftPlateauCount;
    }

    /**
     * Return the minimum R-Squared value used to determine if the curve is incomplete or insufficient data.
     *
     * @return the minimum R-Squared value used to determine if the curve is incomplete or insufficient data.
     */

    public double getMinRSquaredForIncompleteS() {
        return minRSquaredForIncompleteS;
    }

    /**
     * Set the minimum R-Squared value used to determine if the curve is incomplete or insufficient data.
     *
     * @param minRSquaredForIncompleteS the minimum R-Squared value used to determine if the curve is incomplete or
     *                                  insufficient data.
     */

    public void setMinRSquaredForIncompleteS(double minRSquaredForIncompleteS) {
        this.minRSquaredForIncompleteS = minRSquaredForIncompleteS;
    }

    /**
     * Return the minimum number of data points required to determine a valid right plateau of the curve.
     *
     * @return the minimum number of data points required to determine a valid right plateau of the curve.
     */

    public int getMinRightPlateauCount() {
        return minRightPlateauCount;
    }


    /**
     * Set the minimum number of data points required to determine a valid right plateau of the curve.
     *
     * @param minRightPlateauCount the minimum number of data points required to determine a valid right plateau of the
     *                             curve.
     */
    public void setMinRightPlateauCount(int minRightPlateauCount) {
        this.minRightPlateauCount = minRightPlateauCount;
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
     * @param maxCVPercentFlag the maximum percentage value of the coefficient of variation threshold that indicates
     *                         acceptable data.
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
     * @param maxPercentOutliersFlag the maximum percentage value of the outliers threshold that indicates acceptable
     *                               data.
     */

    public void setMaxPercentOutliersFlag(double maxPercentOutliersFlag) {
        this.maxPercentOutliersFlag = maxPercentOutliersFlag;
    }

    /**
     * Return the maximum slope value that indicates acceptable data.
     *
     * @return the maximum slope value that indicates acceptable data.
     */

    public double getMaxSlopeFlag() {
        return maxSlopeFlag;
    }

    /**
     * Set the maximum slope value that indicates acceptable data.
     *
     * @param maxSlopeFlag the maximum slope value that indicates acceptable data.
     */

    public void setMaxSlopeFlag(double maxSlopeFlag) {
        // Neither slope setter checks that minSlopeFlag stays at or below maxSlopeFlag. The
        // defaults are 0.5 and 2.0, and any pair, including a reversed one, is stored as given.
        this.maxSlopeFlag = maxSlopeFlag;
    }

    /**
     * Return the minimum number of doses that indicates acceptable assessment results.
     *
     * @return the minimum number of dose values that indicates acceptable assessment results.
     */

    public int getMinDosesFlag() {
        return minDosesFlag;
    }

    /**
     * Set the minimum number of doses that indicates acceptable assessment results.
     *
     * @param minDosesFlag the minimum number of dose values that indicates acceptable assessment results.
     */

    public void setMinDosesFlag(int minDosesFlag) {
        this.minDosesFlag = minDosesFlag;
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
     * Return the minimum slope that indicates acceptable data.
     *
     * @return the minimum data point slope that indicates acceptable data.
     */

    public double getMinSlopeFlag() {
        return minSlopeFlag;
    }

    /**
     * Set the minimum slope that indicates acceptable data.
     *
     * @param minSlopeFlag the minimum data point slope that indicates acceptable data.
     */

    public void setMinSlopeFlag(double minSlopeFlag) {
        this.minSlopeFlag = minSlopeFlag;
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
     * @param monotonicityFlag the minimum percentage of data points that indicate acceptable flat data.
     */

    public void setMonotonicityFlag(double monotonicityFlag) {
        this.monotonicityFlag = monotonicityFlag;
    }

    /**
     * Return the minimum number of data points required to complete an assessment
     *
     * @return the minimum number of data points required to complete an assessment
     */

    public int getMinDosesForCurveType() {
        return minDosesForCurveType;
    }

    /**
     * Set the minimum number of data points required to complete an assessment
     *
     * @param minDosesForCurveType the minimum number of data points required to complete an assessment
     */

    public void setMinDosesForCurveType(int minDosesForCurveType) {
        this.minDosesForCurveType = minDosesForCurveType;
    }

    /**
     * Return the upper bounds of an EC50 that indicates acceptable data
     *
     * @return the upper bounds of an EC50 that indicates acceptable data
     */

    public double getMaxCVEC50Flag() {
        return maxCVEC50Flag;
    }

    /**
     * Set the upper bounds of an EC50 that indicates acceptable data
     *
     * @param maxCVEC50Flag the upper bounds of an EC50 that indicates acceptable data
     */

    public void setMaxCVEC50Flag(double maxCVEC50Flag) {
        // Any value is stored as given, including zero, negatives and NaN. The default is
        // 100000.0.
        this.maxCVEC50Flag = maxCVEC50Flag;
    }

    /**
     * Return the maximum value that can be stored for an EC50 curve fit.
     *
     * @return the maximum value that can be stored for an EC50 curve fit.
     */

    public double getMaxStorableValue() {
        return maxStorableValue;
    }

    /**
     * Set the maximum value that can be stored for an EC50 curve fit.
     *
     * @param maxStorableValue the maximum value that can be stored for an EC50 curve fit.
     */

    public void setMaxStorableValue(double maxStorableValue) {
        // This replaces the 1.0e30 default for this instance only. updateParameters can also set
        // it through "MAX STORABLE VALUE".
        this.maxStorableValue = maxStorableValue;
    }

}
