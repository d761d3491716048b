/*
 * Assesses a fitted tight-binding dose-response curve and packs the statistics into a key/value
 * map. The constructor stores the inputs by reference and loads thresholds from the assessment
 * constants. getAssessment runs assessFit and then fillAssessment only once, and caches the map in
 * the inherited assessment field. assessFit fills the output fields in a fixed order. Outlier-free
 * points drive most statistics, the pre-outlier points drive only monotonicity, and bend points
 * (doses at the extremes of the function's second derivative) split the averaged doses into left
 * plateau, transition and right plateau. fillAssessment reads bendPoints, which only assessFit
 * sets, so it must run after assessFit.
 */
package curvefit.assessment;

import curvefit.assessment.threshold.TightBindingThreshold;
import curvefit.functions.Function;
import curvefit.functions.GenericTightBinding;
import curvefit.util.DoseResponseIndex;
import curvefit.util.DoseResponsePoint;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Fields such as parameters and assessment, and helpers such as computeSigma and computeR2, come
 * from FitAssessmentCore; this class adds the tight-binding plateau counting and curve-type rules.
 */
public class FitAssessmentTightBinding extends FitAssessmentCore implements FitAssessment {
    // Inputs
    // total number of points:
    private int               numPoints;
    // all points
    private ArrayList<DoseResponseIndex> points;
    /**
     * Read only by preComputeMonotonicity; every other statistic uses points.
     */
    private ArrayList<DoseResponseIndex> monotonicityPoints;  // Before outlier analysis
    private ArrayList<Integer> outlierIndices;
    private Function          function;
    /**
     * Passed to computeFreeParameters to decide how many function parameters were fitted rather
     * than fixed.
     */
    private HashMap<String, Double> fitConstraints;
    /**
     * Supplies the plateau-count minimums, the Vo and background bounds, the sigma and R² limits,
     * and the bend-point sample count.
     */
    private TightBindingThreshold       thresholds;

    /**
     * Must hold "Ki" whenever it holds "Ki_SE", because both are unboxed to compute kiCV; it is
     * also passed to the outlier percentage helper.
     */
    private HashMap<String, Object> fitResults;

    /**
     * Two doses, not log doses, at the second-derivative minimum and maximum. It stays null until
     * assessFit runs the plateau count, and fillAssessment reads both entries.
     */
    private double[] bendPoints;

    // Outputs
    private int               numFreeParameters;
    private double monotonicityLeft;
    private double monotonicityRight;
    private double percentOutliers;
    /**
     * Kept as a fraction; fillAssessment and the incomplete-S test each multiply it by 100 before
     * use.
     */
    private double rSquared;          // Not a percentage
    private double sigma;
    /**
     * Stays at the field default 0.0 when fitResults has no Ki_SE, so a missing value is reported
     * as 0.0 rather than left out.
     */
    private double kiCV;
    private double sigmaPercent;
    private double lowDoseAverageResponse;
    private double highDoseAverageResponse;
    private int    numUniqueDoses;
    private boolean isIncreasing;
    /**
     * An index into the inherited curveTypes array, which fillAssessment uses to turn it into a
     * name.
     */
    private int     curveType              = UNKNOWN;
    private int     leftPlateauDoseCount;
    private int     betweenPlateauDoseCount;
    private int     rightPlateauDoseCount;
    private double  minAvgResponse;
    private double  maxAvgResponse;


    // Names of key/value pairs in the result map
    public static final String R_SQUARED_PERCENT_KEY     = "%R^2";
    public static final String Ki_PERCENT_CV_KEY      = "Ki_%CV";
    public static final String  PERCENT_OUTLIERS_KEY     = "%Outliers";
    public static final String SIGMA_KEY                 = "sigma";
    public static final String NUMBER_OF_UNIQUE_DOSES_KEY = "NumberOfUniqueDoses";
    public static final String DOSES_LEFT_PLATEAU_KEY     = "DosesLPlateau";
    public static final String DOSES_BETWEEN_PLATEAUS_KEY = "DosesBetweenPlateaus";
    public static final String DOSES_RIGHT_PLATEAU_KEY    = "DosesRPlateau";
    public static final String MONOTONICITY_LEFT_KEY        = "monotonicityLeft";
    public static final String MONOTONICITY_RIGHT_KEY       = "monotonicityRight";
    public static final String CURVE_TYPE_KEY             = "curveType";
    public static final String ORIENTATION_KEY            = "increasing";
    public static final String MIN_AVERAGE_RESPONSE_KEY   = "minAvgResponse";
    public static final String MAX_AVERAGE_RESPONSE_KEY   = "maxAvgResponse";
    /**
     * Stores numFreeParameters, the number of fitted parameters, under this key.
     */
    public static final String DEGREES_OF_FREEDOM_KEY     = "CurveFitDF";

    /**
     * The constructor sets this logger to INFO, so the trace and debug output of the bend-point
     * searches is not emitted unless the level is changed.
     */
    static Logger log = Logger.getLogger(FitAssessmentTightBinding.class.getName());

    public FitAssessmentTightBinding(Function function, HashMap<String, Double> assessmentConstants,
                                     ArrayList<DoseResponseIndex> points, ArrayList<DoseResponseIndex> monotonicityPoints,
                                     ArrayList<Integer> outlierExcludedIndices,
                                     HashMap<String, Object> fitResults,
                                     double[] parameters, HashMap<String, Double> fitConstraints) {
        // points must be non-null. The lists and maps are stored as references, so changes the
        // caller makes later are seen by assessFit.
        numPoints = points.size();
        this.points = points;
        this.monotonicityPoints = monotonicityPoints;
        this.outlierIndices = outlierExcludedIndices;
        this.parameters = parameters;
        this.function = function;
        this.fitConstraints = fitConstraints;
        this.fitResults = fitResults;
        // Thresholds start from their defaults and are then overridden by any matching entries in
        // assessmentConstants.
        thresholds = new TightBindingThreshold();
        thresholds.updateParameters(assessmentConstants);
        log.setLevel(Level.INFO);
    }


    /**
     * Later steps depend on earlier ones. Sigma needs the free-parameter count, and the curve type
     * needs the plateau counts, rSquared and sigmaPercent. The plateau count also sets bendPoints
     * as a side effect.
     */
    protected void assessFit() {
        // Count free (fitted) parameters
        numFreeParameters = computeFreeParameters(function, fitConstraints);
        // Compute "pre" monotonicity
        double[] leftRightMonotonicityRange = preComputeMonotonicity(this.monotonicityPoints);
        monotonicityLeft = leftRightMonotonicityRange[0];
        monotonicityRight = leftRightMonotonicityRange[1];
        // Update outliers
        percentOutliers = computeOutlierPercentage(points, fitResults);
        rSquared = computeR2(function, points);
        sigmaPercent = computeSigmaPercent(numFreeParameters);
        // Example: with Ki_SE 0.5 and Ki 2.0, kiCV is 100 × 0.5 / 2.0 = 25.0.
        if (fitResults.get("Ki_SE") != null) {
            kiCV = 100.0 * ((Double) fitResults.get("Ki_SE")) /
                    ((Double) fitResults.get("Ki"));
        } else {
            log.warn("Unknown kiCV since Ki_SE unknown");
        }

        // Index 0 is read as the lowest dose and the last entry as the highest. An empty average
        // list makes get(0) throw.
        ArrayList<DoseResponsePoint> avgDoseResponses = computeSortedAveragePerDose(points, null);
        lowDoseAverageResponse = avgDoseResponses.get(0).getResponse();
        highDoseAverageResponse = avgDoseResponses.get(avgDoseResponses.size() - 1).getResponse();
        numUniqueDoses = avgDoseResponses.size();
        isIncreasing = computeIsIncreasing(avgDoseResponses);
        // Besides returning the counts {left, between, right}, this call stores the ordered bend
        // points in bendPoints for fillAssessment.
        int[] leftBetweenRightCnt = computeDosesOnPlateausTightBinding(avgDoseResponses);
        leftPlateauDoseCount = leftBetweenRightCnt[0];
        betweenPlateauDoseCount = leftBetweenRightCnt[1];
        rightPlateauDoseCount = leftBetweenRightCnt[2];
        double[] minMaxAvgResponse = computeMinMaxResponse(avgDoseResponses);
        minAvgResponse = minMaxAvgResponse[0];
        maxAvgResponse = minMaxAvgResponse[1];
        curveType = assignCurveTypeTightBinding(avgDoseResponses, leftBetweenRightCnt, rSquared, sigmaPercent);
    }


    /**
     * Builds a fresh map on every call and replaces the cached one. It reads bendPoints, so
     * calling it before assessFit fails on the null array.
     */
    public HashMap<String, Object> fillAssessment() {

        assessment = new HashMap<String, Object>();
        assessment.put(DEGREES_OF_FREEDOM_KEY, numFreeParameters);
        assessment.put(MONOTONICITY_LEFT_KEY, monotonicityLeft);
        assessment.put(MONOTONICITY_RIGHT_KEY, monotonicityRight);
        assessment.put(PERCENT_OUTLIERS_KEY, percentOutliers);
        // Example: an rSquared of 0.95 is stored as 95.0.
        assessment.put(R_SQUARED_PERCENT_KEY, rSquared * 100.0);    // Note change from rSquared to %R^2
        // The sigma key receives sigmaPercent, which computeSigmaPercent returns unscaled from
        // computeSigma.
        assessment.put(SIGMA_KEY, sigmaPercent);
        assessment.put(Ki_PERCENT_CV_KEY, kiCV);
        // These two keys are written as literals and have no public constants.
        assessment.put("lowDoseAvgResponse", lowDoseAverageResponse);
        assessment.put("highDoseAvgResponse", highDoseAverageResponse);
        assessment.put(NUMBER_OF_UNIQUE_DOSES_KEY, numUniqueDoses);

        // The orientation key holds one of the strings "Increasing" or "Decreasing", not a
        // boolean.
        if (isIncreasing) {
            assessment.put(ORIENTATION_KEY, "Increasing");
        } else {
            assessment.put(ORIENTATION_KEY, "Decreasing");
        }

        assessment.put(DOSES_LEFT_PLATEAU_KEY, leftPlateauDoseCount);
        assessment.put(DOSES_BETWEEN_PLATEAUS_KEY, betweenPlateauDoseCount);
        assessment.put(DOSES_RIGHT_PLATEAU_KEY, rightPlateauDoseCount);
        assessment.put(CURVE_TYPE_KEY, curveTypes[curveType]);
        assessment.put(MIN_AVERAGE_RESPONSE_KEY,
                minAvgResponse);
        assessment.put(MAX_AVERAGE_RESPONSE_KEY,
                maxAvgResponse);

        // Dose-unit bend points, ascending after the swap in computeDosesOnPlateausTightBinding.
        assessment.put("LoBendPt", bendPoints[0]);
        assessment.put("HiBendPt", bendPoints[1]);


        return assessment;
    }

    /**
     * Get the assessment (if the fit assessment has not been run, it will be run before retrieving results)
     *
     * @return HashMap containing assessment key/value pairs, among them
     * {@code DEGREES_OF_FREEDOM_KEY}
     * {@code MONOTONICITY_LEFT_KEY}
     * {@code MONOTONICITY_RIGHT_KEY}
     * {@code PERCENT_OUTLIERS_KEY}
     * {@code R_SQUARED_PERCENT_KEY}
     * {@code SIGMA_KEY}
     * {@code Ki_PERCENT_CV_KEY}
     * {@code NUMBER_OF_UNIQUE_DOSES_KEY}
     * {@code ORIENTATION_KEY}
     * {@code DOSES_LEFT_PLATEAU_KEY}
     * {@code DOSES_BETWEEN_PLATEAUS_KEY}
     * {@code DOSES_RIGHT_PLATEAU_KEY}
     * {@code CURVE_TYPE_KEY}
     * {@code MIN_AVERAGE_RESPONSE_KEY}
     * {@code MAX_AVERAGE_RESPONSE_KEY}
     */
    @Override
    public HashMap<String, Object> getAssessment() {
        // A map already present, including one made by a direct fillAssessment call, is returned
        // as is without recomputing anything.
        if (assessment == null) {
            assessFit();
            fillAssessment();
        }
        return assessment;
    }

    /**
     * Precompute the monotonicity value, since this is the input to checking for outliers
     */
    protected double[] preComputeMonotonicity(ArrayList<DoseResponseIndex> points) {
        // Averages per dose over the pre-outlier points so that monotonicity does not depend on
        // which points were later excluded.
        ArrayList<DoseResponsePoint> avgPreDoses = computeSortedAveragePerDose(points, null);
        // Only need orientation, i.e., increasing vs decreasing
        boolean preIsIncreasing = false;
        // The orientation flag is fixed at false rather than derived from avgPreDoses. Entry 0
        // becomes monotonicityLeft and entry 1 monotonicityRight.
        double[] lowHighMonotonicityRange =
                preComputeLeftRightMonotonicityRange(avgPreDoses, preIsIncreasing);
        return lowHighMonotonicityRange;
    }

    /**
     * Uses the outlier-free points and returns computeSigma's value unchanged; no percent scaling
     * happens here.
     */
    protected double computeSigmaPercent(int numFreeParameters) {
        double localSigma = computeSigma(function, points, numFreeParameters);
        return localSigma;
    }

    /**
     * parameters[0] is read as Vo and parameters[2] as background. Only FULL_S, FULL_S_PARTIAL,
     * NO_S, NOISY_DATA and INCOMPLETE_S are returned here. The Vo+background range bounds are
     * inclusive, while the incomplete-S Vo bound is strict.
     */
    protected int assignCurveTypeTightBinding(ArrayList<DoseResponsePoint> avgDoseResponses,
                                              int[] leftBetweenRightPlateauCnts,
                                              double rSquared, double sigmaPercent) {
        int theCurveType;
        // Only parameters[0] and parameters[2] are read; the between-plateau count is ignored.
        double Vo = parameters[0];
        double background = parameters[2];

        int leftPlateauCnt = leftBetweenRightPlateauCnts[0];
        int rightPlateauCnt = leftBetweenRightPlateauCnts[2];

        // Both plateaus must reach their minimum counts. For example, with minimums of 2 each,
        // counts {2, 3, 1} fall to the fewer-than-two-plateaus branch.
        if ((leftPlateauCnt >= this.thresholds.getMinLeftPlateauCount())
                && (rightPlateauCnt >= this.thresholds.getMinRightPlateauCount())) {
            // Example: with a Vo of 80 and a background of 10, the sum 90 falls in a range of [50,
            // 150], and the background then decides between FULL_S and FULL_S_PARTIAL.
            if ((Vo+background >= this.thresholds.getMinVoPlusBackground())
                    && (Vo+background <= this.thresholds.getMaxVoPlusBackground())) {
                if (background < this.thresholds.getMaxBackgroundForFullS()) {
                    theCurveType = FULL_S;
                } else { // Background too large for full S curve
                    theCurveType = FULL_S_PARTIAL;
                }
            } else { // Vo not in range of at least partial S
                if ((Vo < this.thresholds.getMaxVoForNoS()) &&
                        (sigmaPercent < this.thresholds.getMaxSigmaPercentForNoS())) {
                    theCurveType = NO_S;
                } else { // No S
                    theCurveType = NOISY_DATA;
                }
            }
        } else { // Less than two plateaus
            // rSquared is a fraction while the threshold is compared as a percent, so an R² of
            // 0.92 is tested as 92.0.
            if ((100.0*rSquared >= this.thresholds.getMinRSquaredForIncompleteS())
                    && (Vo > this.thresholds.getMinVoForIncompleteS())){
                theCurveType = INCOMPLETE_S;
            } else { // Less than two plateaus and R^2 or Vo is too small
                // Unlike the two-plateau branch, this choice between NO_S and NOISY_DATA does not test Vo.
                if (sigmaPercent < this.thresholds.getMaxSigmaPercentForNoS()) {
                    theCurveType = NO_S;
                } else {
                    theCurveType = NOISY_DATA;
                }
            }
        }

        return theCurveType;
    }


    /**
     * Classifies each averaged point by its response rather than its dose, comparing it with the
     * fitted function's value at each bend point. bendPoints are not reordered here. A response
     * equal to the first bend response counts as left plateau, and one equal to the second counts
     * as right plateau.
     */
    protected int[] computeDosesOnPlateausTightBindingOld(ArrayList<DoseResponsePoint> avgDoseResponses) {
        // Compute bend points
        bendPoints = computeBendPoints(avgDoseResponses);

        // Responses at bend points
        double responseMinBendPoint = function.evaluate(bendPoints[0], parameters);
        double responseMaxBendPoint = function.evaluate(bendPoints[1], parameters);

        // Tally points on left and right plateaus
        int leftPlateauCnt  = 0;
        int betweenPlateauCnt = 0;
        int rightPlateauCnt = 0;
        for (DoseResponsePoint dr : avgDoseResponses) {
            double oneResponse = dr.getResponse();
            if (oneResponse <= responseMinBendPoint) {
                leftPlateauCnt++;
            } else if (oneResponse < responseMaxBendPoint) {
                betweenPlateauCnt++;
            } else {
                rightPlateauCnt++;
            }
        }

        return new int[] {leftPlateauCnt, betweenPlateauCnt, rightPlateauCnt};
    } // End of computeDosesOnPlateausTightBindingOld method

    /**
     * Classifies each averaged point by dose against the two bend doses.
     */
    protected int[] computeDosesOnPlateausTightBinding(ArrayList<DoseResponsePoint> avgDoseResponses) {
        // Compute bend points
        bendPoints = computeBendPoints(avgDoseResponses);

        // Order bend points by dose
        if (bendPoints[0] > bendPoints[1]) {
            double temp = bendPoints[0];
            bendPoints[0] = bendPoints[1];
            bendPoints[1] = temp;
        }

        // Tally points on left and right plateaus
        int leftPlateauCnt  = 0;
        int betweenPlateauCnt = 0;
        int rightPlateauCnt = 0;
        for (DoseResponsePoint dr : avgDoseResponses) {
            double oneDose = dr.getDose();
            // Example: with bend doses 0.1 and 10 and doses 0.01, 0.1, 1, 10, 100, the counts are
            // left 2, between 1, right 2. A dose equal to the lower bend counts left, and one
            // equal to the upper bend counts right.
            if (oneDose <= bendPoints[0]) {
                leftPlateauCnt++;
            } else if (oneDose < bendPoints[1]) {
                betweenPlateauCnt++;
            } else {
                rightPlateauCnt++;
            }
        }

        return new int[] {leftPlateauCnt, betweenPlateauCnt, rightPlateauCnt};
    } // End of computeDosesOnPlateausTightBinding method

    /**
     * Requires positive doses, because log10 of zero or a negative dose gives no usable grid. The
     * function must be a GenericTightBinding, or the cast throws ClassCastException. Returns {dose
     * at the minimum, dose at the maximum}, in that order and not sorted.
     */
    public double[] computeBendPoints(ArrayList<DoseResponsePoint> avgDoseResponses) {
        // Get low and high limits for search
        double minLogDose = Math.log10(avgDoseResponses.get(0).getDose());
        double maxLogDose = Math.log10(avgDoseResponses.get(avgDoseResponses.size()-1).getDose());
        // Example: doses from 0.01 to 100 with 100 samples give log range −2 to 2 and a step of
        // 0.04.
        double logDoseInc = (maxLogDose - minLogDose)/this.thresholds.getNumBendPointSamples();

        // If no evaluated value beats the infinities, for example when all are NaN, both results
        // stay at log dose 0, that is, dose 1.0.
        double minLogDoseVal= 0.0;
        double maxLogDoseVal = 0.0;
        double min2DerivVal = Double.POSITIVE_INFINITY;
        double max2DerivVal = Double.NEGATIVE_INFINITY;
        // The strict < test leaves out maxLogDose itself, and floating-point accumulation can
        // shift the last sample; the measured-dose probes below cover the top dose. When all doses
        // are equal the step is 0 and this loop does not run.
        for (double logDose = minLogDose; logDose < maxLogDose; logDose += logDoseInc) {
            double oneDose = Math.pow(10.0, logDose);
            double oneValue =
                    ((GenericTightBinding) function)
                            .evaluateSecondPartialDerivativeToInhibition(oneDose, parameters);
            log.trace("Bend: " + oneDose + "\t" + oneValue);
            if (oneValue < min2DerivVal) {
                minLogDoseVal = logDose;
                min2DerivVal = oneValue;
            }
            if (oneValue > max2DerivVal) {
                maxLogDoseVal = logDose;
                max2DerivVal = oneValue;
            }
        }

        // Also check just left and right of each measured dose
        for (DoseResponsePoint drp : avgDoseResponses) {
            for (int leftOrRight = -1; leftOrRight <= 1; leftOrRight += 2) {
                // The offset is absolute, in dose units, and not scaled to the dose. Both sides of
                // each measured dose are probed and can replace the grid extremes.
                double oneDose = drp.getDose() + 1e-10*leftOrRight;
                double oneValue =
                        ((GenericTightBinding) function)
                                .evaluateSecondPartialDerivativeToInhibition(oneDose, parameters);
                log.trace("Bend: " + oneDose + "\t" + oneValue);
                if (oneValue < min2DerivVal) {
                    // Stored as a log dose so that the final Math.pow conversion treats grid
                    // results and probe results the same way.
                    minLogDoseVal = Math.log10(oneDose);
                    min2DerivVal = oneValue;
                }
                if (oneValue > max2DerivVal) {
                    maxLogDoseVal = Math.log10(oneDose);
                    max2DerivVal = oneValue;
                }
            }
        }

        log.debug("Min/max log dose " + minLogDoseVal + "\t" + maxLogDoseVal);
        log.debug("Min/max  dose " + Math.pow(10.0, minLogDoseVal) + "\t" + Math.pow(10.0, maxLogDoseVal));
        return new double[]{Math.pow(10.0, minLogDoseVal), Math.pow(10.0, maxLogDoseVal)};
    }

    // Coarse search, then a finer search around the doses of the second-derivative minimum and maximum
    public double[] computeBendPointsPeterOld (ArrayList<DoseResponsePoint> avgDoseResponses) {
        // Coarse search
        // Get low and high limits for search
        double minLogDose = Math.log10(avgDoseResponses.get(0).getDose());
        // Unlike computeBendPoints, this variant does not probe the measured doses; it refines the
        // coarse extremes instead.
        double maxLogDose = Math.log10(avgDoseResponses.get(avgDoseResponses.size()-1).getDose());
        double logDoseInc = (maxLogDose - minLogDose)/this.thresholds.getNumBendPointSamples();

        double minLogDoseVal= 0.0;
        double maxLogDoseVal = 0.0;
        double min2DerivVal = Double.POSITIVE_INFINITY;
        double max2DerivVal = Double.NEGATIVE_INFINITY;
        for (double logDose = minLogDose; logDose < maxLogDose; logDose += logDoseInc) {
            double oneDose = Math.pow(10.0, logDose);
            double oneValue =
                    ((GenericTightBinding) function)
                            .evaluateSecondPartialDerivativeToInhibition(oneDose, parameters);
            log.trace("Bend: " + oneDose + "\t" + oneValue);
            if (oneValue < min2DerivVal) {
                minLogDoseVal = logDose;
                min2DerivVal = oneValue;
            }
            if (oneValue > max2DerivVal) {
                maxLogDoseVal = logDose;
                max2DerivVal = oneValue;
            }
        }

        // Fine search around the coarse minimum
        minLogDose = minLogDoseVal - logDoseInc;
        maxLogDose = minLogDoseVal + logDoseInc;
        // The running minimum is reset, so the refined result comes only from the fine window.
        min2DerivVal = Double.POSITIVE_INFINITY;
        double minLogDoseInc = (maxLogDose - minLogDose)/this.thresholds.getNumBendPointSamples();
        for (double logDose = minLogDose; logDose < maxLogDose; logDose += minLogDoseInc) {
            double oneDose = Math.pow(10.0, logDose);
            double oneValue =
                    ((GenericTightBinding) function)
                            .evaluateSecondPartialDerivativeToInhibition(oneDose, parameters);
            if (oneValue < min2DerivVal) {
                minLogDoseVal = logDose;
                min2DerivVal = oneValue;
            }
            log.trace("Bend B: " + oneDose + "\t" + oneValue + "\t" + minLogDoseVal);
        }
        // Fine search around the coarse maximum
        minLogDose = maxLogDoseVal - logDoseInc;
        maxLogDose = maxLogDoseVal + logDoseInc;
        max2DerivVal = Double.NEGATIVE_INFINITY;
        double maxLogDoseInc = (maxLogDose - minLogDose)/this.thresholds.getNumBendPointSamples();
        for (double logDose = minLogDose; logDose < maxLogDose; logDose += maxLogDoseInc) {
            double oneDose = Math.pow(10.0, logDose);
            double oneValue =
                    ((GenericTightBinding) function)
                            .evaluateSecondPartialDerivativeToInhibition(oneDose, parameters);
            if (oneValue > max2DerivVal) {
                maxLogDoseVal = logDose;
                max2DerivVal = oneValue;
            }
            log.trace("Bend C: " + oneDose + "\t" + oneValue + "\t" + maxLogDoseVal);
        }

        log.trace("Min/max log dose " + minLogDoseVal + "\t" + maxLogDoseVal);
        log.trace("Min/max  dose " + Math.pow(10.0, minLogDoseVal) + "\t" + Math.pow(10.0, maxLogDoseVal));
        // Like computeBendPoints, this returns the minimum's dose first and the maximum's second,
        // without sorting.
        return new double[] {Math.pow(10.0, minLogDoseVal), Math.pow(10.0, maxLogDoseVal)};
    }
}
