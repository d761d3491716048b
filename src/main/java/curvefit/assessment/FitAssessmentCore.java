package curvefit.assessment;

import curvefit.functions.Function;
import curvefit.util.DoseResponseIndex;
import curvefit.util.DoseResponsePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Shared statistics for fit assessments. Several helpers also write their results into fields such
 * as RSS, isIncreasing and the residual statistics, so each call overwrites the values left by the
 * previous one.
 */
public class FitAssessmentCore
{
  private int numPoints;
  protected double [] parameters;
  private double residStdev = 0.0;
  private double residSumsq = 0.0;
  private double residMean = 0.0;
  private double RSS = 0.0;
  private boolean isIncreasing = false;
  private double lowDoseAvgResponse = 0.0;
  private double highDoseAvgResponse = 0.0;

  /**
   * These codes index curveTypes, so the constants and the array entries must stay in the same
   * order; a new type needs its label at the matching position.
   */
  public static final int FULL_S = 0;
  public static final int FULL_S_SUPER = FULL_S + 1;
  public static final int FULL_S_PARTIAL = FULL_S_SUPER + 1;
  public static final int NO_S = FULL_S_PARTIAL + 1;
  public static final int NOISY_DATA = NO_S + 1;
  public static final int INCOMPLETE_S = NOISY_DATA + 1;
  public static final int FEW_DOSES = INCOMPLETE_S + 1;
  public static final int UNKNOWN = FEW_DOSES + 1;
  public static final String [] curveTypes = { "FS (Full S-curve)", "FSS (Super Responder)",
      "FSP (Partial Responder)", "NS", "(ND) Noisy Data", "IS (Incomplete S-curve)",
      "FD (Few Doses)", "Unknown"};
  private static final double EPSILON = 1.e-14;
  /**
   * Doses are compared by ratio, not by difference, so the tolerance is relative at any magnitude:
   * 1.0 and 1.0 + 1e-15 merge, while 1.0 and 1.0000001 stay apart.
   */
  private static final double EPSILON_RATIO = 1.0 + EPSILON;

  // Rely on children to instantiate the final assessment
  protected HashMap<String, Object> assessment;
  private double aic = 0.0;

  protected static Logger log = Logger.getLogger(FitAssessmentCore.class.getName());

  public FitAssessmentCore()
  {
    log.setLevel(Level.INFO);

  }

  // Count the parameters that are not fixed by the fit settings
  protected int computeFreeParameters(Function function, HashMap<String, Double> fitSettings)
  {
    int numFree = 0;
    for (int i = 0; i < function.getNumParameters(); i++) {
      String paramName = function.getParameterName(i);
      // A parameter counts as fixed only when the settings hold a non-null value for its name; a
      // key mapped to null leaves it free. Four parameters with one fixed gives 3.
      if (!fitSettings.containsKey(paramName) || fitSettings.get(paramName) == null) {
        numFree++;
      }
    }
    return numFree;
  }

  // Average the responses per dose, including the excluded points, and compute the monotonicity at both dose ends
  protected double [] preComputeMonotonicity(ArrayList<DoseResponseIndex> points,
      ArrayList<DoseResponseIndex> excludedPoints)
  {
    // The excluded points are included, so the direction and the end ranges reflect every measured
    // dose.
    ArrayList<DoseResponsePoint> avgPreDoses = computeSortedAveragePerDose(points, excludedPoints);
    boolean preIsIncreasing = computeIsIncreasing(avgPreDoses);
    double [] lowHighMonotonicityRange = preComputeLeftRightMonotonicityRange(avgPreDoses, preIsIncreasing);
    return lowHighMonotonicityRange;
  }

  // Calculate percentage of outliers that were excluded
  protected double getOutlierPercentage(ArrayList<Integer> outlierIndices)
  {
    return (100.0 * outlierIndices.size()) / numPoints;
  }

  protected double computeOutlierPercentage(ArrayList<DoseResponseIndex> points,
      ArrayList<DoseResponseIndex> excludedPoints)
  {
    // The denominator counts kept plus excluded points: 2 excluded beside 8 kept gives 100 * 2 /
    // 10 = 20%. Two empty lists give NaN.
    return (100.0 * excludedPoints.size()) / (points.size() + excludedPoints.size());

  }

  // Calculate percentage of outliers that were excluded
  protected double computeOutlierPercentage(ArrayList<DoseResponseIndex> points,
      HashMap<String, Object> fitResults)
  {
    // Both keys must be present in fitResults, because their sizes are read unconditionally below.
    ArrayList<Integer> outlierIndices = (ArrayList<Integer>) fitResults.get("outlierIndices");
    ArrayList<Integer> allRemovedIndices = (ArrayList<Integer>) fitResults.get("allRemovedIndices");
    log.info("Points: " + points.size() + "\tOutliers" + outlierIndices.size() + "\tAllRemoved "
        + allRemovedIndices.size());
    // Calculate the percentage of points that were removed in order to fit
    double returnVal = (100.0 * allRemovedIndices.size())
        / (points.size() + (allRemovedIndices.size() - outlierIndices.size()));
    // Removed points that are not outliers are added back to the denominator: 20 points with 3
    // removed, 2 of them outliers, give 300 / 21, about 14.3%.
    return returnVal;
  }

  /**
   * R^2 = 1 - RSS / SST. RSS is also kept in its field. If all responses are equal, SST is 0 and
   * the result is infinite or NaN.
   */
  protected double computeR2(Function function, ArrayList<DoseResponseIndex> points)
  {
    // The point count that the adjusted R^2 and the outlier percentage divide by
    numPoints = points.size();
    RSS = 0.0;
    double SST = 0.0;
    double yEst = 0.0;
    double yMeanRecalc = 0.0;
    for (DoseResponseIndex point : points) {
      yMeanRecalc += point.getResponse();
    }
    yMeanRecalc /= points.size();
    if (parameters == null) {
      System.out.println("Null parameters in R2 computation " + points.get(0).getResponse());
    }
    for (DoseResponseIndex point : points) {
      // Doses must be positive when the function works on log10 dose; a zero dose evaluates at
      // -Infinity.
      yEst = evaluateAtDose(function, point);
      RSS += (yEst - point.getResponse()) * (yEst - point.getResponse());
      SST += (point.getResponse() - yMeanRecalc) * (point.getResponse() - yMeanRecalc);
      log.trace("yEst/RSS/SST: " + yEst + "\t" + RSS + "\t" + SST + "\t" + yMeanRecalc + "\t" + point.getResponse());
    }
    // RSS 2 and SST 10 give 0.8. A fit worse than the mean response gives a negative value.
    double r2 = 1.0 - (RSS / SST);
    return r2;
  }

  // The fitted value at the point's dose, on the log10 scale when the function works on log10 dose
  private double evaluateAtDose(Function function, DoseResponseIndex point)
  {
    if (function.useLogXScale()) {
      return function.evaluate(Math.log10(point.getDose()), parameters);
    }
    return function.evaluate(point.getDose(), parameters);
  }

  protected double computeAdjustedR2(Function function, ArrayList<DoseResponseIndex> points, int numFreeParameters)
  {
    double r2 = computeR2(function, points);
    double adjr2 = 1.0 - (1.0 - r2) * (numPoints - 1) / (numPoints - numFreeParameters - 1);
    return adjr2;
  }

  // See description of Adjusted R^2 in R documentation
  protected double computeAdjustedR2(double r2, int numFreeParameters)
  {
    // Ten points, 3 free parameters and r2 0.9 give 1 - 0.1 * 9 / 6 = 0.85. Needs more points than
    // free parameters plus one, otherwise the divisor is zero or negative.
    double adjr2 = 1.0 - (1.0 - r2) * (numPoints - 1) / (numPoints - numFreeParameters - 1);
    return adjr2;
  }

  /**
   * The list must be sorted by dose. The function compares the median response of the lowest third
   * of doses with that of the highest third; ties count as increasing. For example, 9 doses give 3
   * on each side. Below 3 doses both thirds are empty, both medians are 0.0, and the result is
   * increasing.
   */
  protected boolean computeIsIncreasing(ArrayList<DoseResponsePoint> avgDoseResponseList)
  {
    int len = avgDoseResponseList.size();
    ArrayList<Double> lowDoseResponses = new ArrayList<Double>();
    ArrayList<Double> highDoseResponses = new ArrayList<Double>();
    for (int i = 0; i < (len / 3); i++) {
      lowDoseResponses.add(avgDoseResponseList.get(i).getResponse());
      highDoseResponses.add(avgDoseResponseList.get(len - 1 - i).getResponse());
    }
    Collections.sort(lowDoseResponses);
    Collections.sort(highDoseResponses);
    log.trace("Median for len " + len + " has sizes " + lowDoseResponses.size() + "\t" + highDoseResponses.size());
    if (median(lowDoseResponses) > median(highDoseResponses)) {
      isIncreasing = false;
    } else {
      isIncreasing = true;
    }
    return isIncreasing;
  }

  private double median(ArrayList<Double> list)
  {
    // Expects a sorted list. An empty list gives 0.0.
    if (list.size() % 2 == 1) {
      int middle = (list.size() - 1) / 2;
      return list.get(middle);
    }
    if (list.size() > 0) {
      // If even then take the average of the two middle values
      int middleLeft = list.size() / 2 - 1;
      return (list.get(middleLeft) + list.get(middleLeft + 1)) / 2.0;
    }
    return 0.0;
  }

  protected double computeSigma(Function function, ArrayList<DoseResponseIndex> points, int numFreeParameters)
  {
    // Must run first, since it refreshes residSumsq for these points.
    computeYStatistics(function, points);
    int numPts = points.size();
    // Divides the residual sum of squares by the degrees of freedom: residSumsq 8 with 10 points
    // and 2 free parameters gives 1.0. As many free parameters as points divides by zero.
    double sigma = Math.sqrt(residSumsq / (numPts - numFreeParameters));
    return sigma;

  }

  // Compute the mean, sum of squares and spread of the fit residuals
  protected void computeYStatistics(Function function, ArrayList<DoseResponseIndex> points)
  {
    double sum = 0.0;
    residSumsq = 0.0;
    double value = 0.0;
    for (DoseResponseIndex point : points) {
      value = point.getResponse() - evaluateAtDose(function, point);
      sum += value;
      residSumsq += value * value;
    }
    int numPts = points.size();
    residMean = sum / numPts;
    residStdev = Math.sqrt((residSumsq - numPts * residMean * residMean) / (numPts - 1.0));
  }

  // Calculate the average response per dose.
  // Includes the excluded points which should be retained so they can be passed to the fit assessment process
  protected ArrayList<DoseResponsePoint> computeSortedAveragePerDose(ArrayList<DoseResponseIndex> points,
      ArrayList<DoseResponseIndex> excludedPoints)
  {

    // Find the average value at the same dose
    int combinedSize = points.size();
    if (excludedPoints != null) {
      combinedSize += excludedPoints.size();
    }
    ArrayList<DoseResponseIndex> sortedList = new ArrayList<DoseResponseIndex>(combinedSize);
    for (DoseResponseIndex inputPoint : points) {
      sortedList.add(inputPoint);
    }
    if (excludedPoints != null) {
      for (DoseResponseIndex inputPoint : excludedPoints) {
        sortedList.add(inputPoint);
      }
    }
    // Averaging only merges neighbouring entries, so equal doses must be adjacent, or each would
    // form its own group.
    Collections.sort(sortedList, DOSE_ORDER);
    // Neither ratio test passes for the first point. That is harmless because the running group is
    // still empty.
    double prevDose = Double.NEGATIVE_INFINITY;
    int cntResponsesCurrDose = 0;
    double sumResponseCurrDose = 0.0;
    ArrayList<DoseResponsePoint> avgDoseResponses = new ArrayList<DoseResponsePoint>();
    // Average the values per dose
    for (DoseResponseIndex dose : sortedList) {
      double oneDose = dose.getDose();
      // A new dose starts when the ratio to the previous dose exceeds the tolerance
      if (oneDose / prevDose > EPSILON_RATIO || prevDose / oneDose > EPSILON_RATIO) {
        if (cntResponsesCurrDose > 0) {
          sumResponseCurrDose /= cntResponsesCurrDose;
          // The group is labelled with the last dose seen in it.
          avgDoseResponses.add(new DoseResponsePoint(prevDose, sumResponseCurrDose));
        }
        sumResponseCurrDose = 0.0;
        cntResponsesCurrDose = 0;
      }
      sumResponseCurrDose += dose.getResponse();
      cntResponsesCurrDose++;
      prevDose = oneDose;
    }
    // Add the last one
    if (cntResponsesCurrDose > 0) {
      sumResponseCurrDose /= cntResponsesCurrDose;
      avgDoseResponses.add(new DoseResponsePoint(prevDose, sumResponseCurrDose));
    }
    return avgDoseResponses;
  }

  // Find the low and high dose average responses and the extreme responses
  protected void computeLowerUpperMonotonicityRange(ArrayList<DoseResponseIndex> avgDoseResponses)
  {
    // Find the overall min and max values to accommodate non-monotonic regions in the wrong direction
    double minResponse = Double.POSITIVE_INFINITY;
    double maxResponse = Double.NEGATIVE_INFINITY;
    // Needs a non-empty, dose-sorted list.
    lowDoseAvgResponse = avgDoseResponses.get(0).getResponse();
    highDoseAvgResponse = avgDoseResponses.get(avgDoseResponses.size() - 1).getResponse();
    int size = avgDoseResponses.size();
    for (int i = Math.max(0, size - 3); i < size; i++) {
      double oneResponse = avgDoseResponses.get(i).getResponse();
      if (oneResponse > maxResponse) {
        maxResponse = oneResponse;
      }
    }
    for (int i = 0; i < Math.min(size, 3); i++) {
      double oneResponse = avgDoseResponses.get(i).getResponse();
    }
    // Add the overall min and max values
    for (DoseResponseIndex doseResponse : avgDoseResponses) {
      double oneResponse = doseResponse.getResponse();
      if (oneResponse > maxResponse) {
        maxResponse = oneResponse;
      }
      if (oneResponse < minResponse) {
        minResponse = oneResponse;
      }
    }
  }

  // Find the minimum and maximum of the average responses
  protected double [] computeMinMaxResponse(ArrayList<DoseResponsePoint> avgDoseResponses)
  {
    // An empty list returns {+Infinity, -Infinity}.
    double minResponse = Double.POSITIVE_INFINITY;
    double maxResponse = Double.NEGATIVE_INFINITY;
    for (DoseResponsePoint doseResponse : avgDoseResponses) {
      double oneResponse = doseResponse.getResponse();
      if (oneResponse > maxResponse) {
        maxResponse = oneResponse;
      }
      if (oneResponse < minResponse) {
        minResponse = oneResponse;
      }
    }
    return new double[] {minResponse, maxResponse};
  }
  
  // Does not take into account points removed as outliers
  protected void computeLowerUpperMonotonicityRangeFullRange(ArrayList<DoseResponseIndex> avgDoseResponses)
  {
    // Find the overall min and max values to accommodate non-monotonic regions in the wrong direction
    double minResponse = Double.POSITIVE_INFINITY;
    double maxResponse = Double.NEGATIVE_INFINITY;
    lowDoseAvgResponse = avgDoseResponses.get(0).getResponse();
    highDoseAvgResponse = avgDoseResponses.get(avgDoseResponses.size() - 1).getResponse();
    for (DoseResponseIndex doseResponse : avgDoseResponses) {
      double oneResponse = doseResponse.getResponse();
      if (oneResponse > maxResponse) {
        maxResponse = oneResponse;
      }
      if (oneResponse < minResponse) {
        minResponse = oneResponse;
      }
    }
    // For an increase, compare the lowest dose to the minimum response and the highest dose to the maximum response;
    // for a decrease, the roles of the low and high doses are swapped
    if (isIncreasing) {
      double leftPlateauMonotonicity = Math.max(0.0, lowDoseAvgResponse - minResponse);
      // Check for slope reversal
      double rightPlateauMonotonicity = Math.min(0.0, highDoseAvgResponse - maxResponse);
    } else {
      double leftPlateauMonotonicity = Math.max(0.0, highDoseAvgResponse - minResponse);
      double rightPlateauMonotonicity = Math.min(0.0, maxResponse - lowDoseAvgResponse);
    }
  }

  protected double [] preComputeLeftRightMonotonicityRange(ArrayList<DoseResponsePoint> avgPreDoseResponses,
      boolean isIncreasing)
  {
    // Find the overall min and max values to accommodate non-monotonic regions in the wrong direction
    int size = avgPreDoseResponses.size();
    // Needs at least one entry. With fewer than three doses, each end window is the whole list.
    double loDoseAvgResponse = avgPreDoseResponses.get(0).getResponse();
    double hiDoseAvgResponse = avgPreDoseResponses.get(size - 1).getResponse();
    double maxHiDose = Double.NEGATIVE_INFINITY;
    double minHiDose = Double.POSITIVE_INFINITY;
    double maxLoDose = Double.NEGATIVE_INFINITY;
    double minLoDose = Double.POSITIVE_INFINITY;

    // Look only at the doses at both ends of the range
    int SEARCH_DOSE_RANGE = 3;
    for (int i = Math.max(0, size - SEARCH_DOSE_RANGE); i < size; i++) {
      double oneResponse = avgPreDoseResponses.get(i).getResponse();
      if (oneResponse > maxHiDose) {
        maxHiDose = oneResponse;
      }
      if (oneResponse < minHiDose) {
        minHiDose = oneResponse;
      }
    }
    for (int i = 0; i < Math.min(size, SEARCH_DOSE_RANGE); i++) {
      double oneResponse = avgPreDoseResponses.get(i).getResponse();
      if (oneResponse < minLoDose) {
        minLoDose = oneResponse;
      }
      if (oneResponse > maxLoDose) {
        maxLoDose = oneResponse;
      }
    }

    // Responses 10, 12, 30, 50, 48 give left 30 - 10 = 20 and right 48 - 30 = 18; decreasing
    // responses 50, 48, 30, 12, 10 give left 50 - 30 = 20 and right 30 - 10 = 20. Neither is ever
    // negative, because each window contains its own end dose.
    double leftMonotonicity = maxLoDose - loDoseAvgResponse;
    double rightMonotonicity = hiDoseAvgResponse - minHiDose;
    if (!isIncreasing) {
      leftMonotonicity = loDoseAvgResponse - minLoDose;
      rightMonotonicity = maxHiDose - hiDoseAvgResponse;
    }
    return new double [] {leftMonotonicity, rightMonotonicity};
  }

  // Compute the Akaike information criterion
  protected void computeAIC(int numFreeParameters, double RSS, int numPoints)
  {
    // AIC = n + n ln(2 pi) + 2k + n ln(RSS / n). With n 10, RSS 10 and k 4, this gives 10 + 18.38
    // + 8 = 36.38. An RSS of 0 gives -Infinity.
    aic = numPoints + (numPoints * Math.log(2.0 * Math.PI)) + (2.0 * numFreeParameters) + (numPoints * Math.log(RSS
        / numPoints));
  }

  /**
   * Orders by ascending dose. Equal doses compare as 0, and Collections.sort is stable, so they
   * keep their input order.
   */
  protected static final Comparator<DoseResponseIndex> DOSE_ORDER = new Comparator<DoseResponseIndex>()
  {
    public int compare(DoseResponseIndex p1, DoseResponseIndex p2)
    {
      if (p1.getDose() < p2.getDose()) {
        return -1;
      } else if (p1.getDose() > p2.getDose()) {
        return 1;
      }
      return 0;
    }
  };

}
