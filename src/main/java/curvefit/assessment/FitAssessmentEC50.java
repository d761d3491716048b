package curvefit.assessment;

import curvefit.assessment.threshold.EC50Threshold;
import curvefit.functions.Function;
import curvefit.util.DoseResponseIndex;
import curvefit.util.DoseResponsePoint;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Values are computed on the first getAssessment call and then served from the cached map.
 */
public class FitAssessmentEC50 extends FitAssessmentCore implements FitAssessment
{

  private int numPoints;
  private ArrayList<DoseResponseIndex> points;
  private ArrayList<DoseResponseIndex> outlierPoints;
  private Function function;
  private HashMap<String, Double> fitSettings;
  private HashMap<String, Object> fitResults;
  private EC50Threshold thresholds;
  private double lowestDose;
  private double highestDose;
  private int numFreeParameters;
  private double percentOutliers;
  private double rSquared;
  private double sigma;
  private double ec50CV;
  private double lowDoseAverageResponse;
  private double highDoseAverageResponse;
  private int numUniqueDoses;
  private boolean isIncreasing;
  private double minAvgResponse;
  private double maxAvgResponse;
  private int [] plateauDoseCounts;
  private double [] lowerUpperMonotonicity;
  protected static Logger log = Logger.getLogger(FitAssessmentEC50.class.getName());

  public FitAssessmentEC50(Function function,
      HashMap<String, Double> assessmentConstants,
      ArrayList<DoseResponseIndex> points,
      ArrayList<DoseResponseIndex> outlierPoints,
      HashMap<String, Object> fitResults,
      double[] parameters,
      HashMap<String, Double> fitSettings)
  {
    super();
    this.numPoints = points.size();
    this.points = points;
    this.outlierPoints = outlierPoints;
    // Stored in the inherited field that computeR2 and computeSigma evaluate the function with.
    this.parameters = parameters;
    this.function = function;
    this.fitSettings = fitSettings;
    this.fitResults = fitResults;
    thresholds = new EC50Threshold();
    thresholds.updateParameters(assessmentConstants);
  }

  // Compute values to be used during the assessment
  protected void assessFit()
  {
    // Count the number of parameters allowed to vary in the fit
    numFreeParameters = computeFreeParameters(function, fitSettings);
    // Calculate the percentage of outliers that were excluded
    percentOutliers = computeOutlierPercentage(points, outlierPoints);
    // Calculate the goodness of fit
    rSquared = computeR2(function, points);
    // Compute the standard deviation of the residuals corrected for the number of free parameters
    sigma = computeSigma(function, points, numFreeParameters);
    // Calculate the EC50 CV (%CV)
    if (fitResults.get("EC50_SE") != null) {
      // %CV = 100 * SE / EC50, so SE 0.2 with EC50 2.0 gives 10%. EC50 must be present whenever
      // EC50_SE is. Without SE, ec50CV keeps its default 0.0, and that is what gets reported.
      ec50CV = 100.0 * (Double) fitResults.get("EC50_SE") / (Double) fitResults.get("EC50");
    } else {
      log.warn("Unknown EC50 CV since EC50_SE unknown");
    }
    // Calculate the range of the response
    // Find the average of the response at the lowest and highest concentrations
    // Find the hi and lo doses and responses.
    // Average the values per dose
    ArrayList<DoseResponsePoint> avgDoseResponses = computeSortedAveragePerDose(points, null);

    // Only the kept points are averaged, so at least one point is required for get(0).
    lowDoseAverageResponse = avgDoseResponses.get(0).getResponse();
    highDoseAverageResponse = avgDoseResponses.get(avgDoseResponses.size() - 1).getResponse();
    highestDose = avgDoseResponses.get(avgDoseResponses.size() - 1).getDose();
    lowestDose = avgDoseResponses.get(0).getDose();
    numUniqueDoses = avgDoseResponses.size();

    // Relies on the dose ordering that computeSortedAveragePerDose returns.
    isIncreasing = computeIsIncreasing(avgDoseResponses);

    double [] minMaxAvgResponse = computeMinMaxResponse(avgDoseResponses);
    minAvgResponse = minMaxAvgResponse[0];
    maxAvgResponse = minMaxAvgResponse[1];

    // Count the averaged doses on and between the plateaus of the fitted Min and Max
    plateauDoseCounts = computeDosesOnPlateausEC50(parameters[0], parameters[1], avgDoseResponses, isIncreasing);
    // Monotonicity at the low-dose and high-dose ends, over the fitted points and the outlier points
    lowerUpperMonotonicity = preComputeMonotonicity(points, outlierPoints);
  }

  // Fill a hash map with values that have been computed
  protected void fillAssessment()
  {
    assessment = new HashMap<String, Object>();
    assessment.put("CurveFitDF", numFreeParameters);
    assessment.put("%Outliers", percentOutliers);
    // Stored as a percentage: 0.85 becomes 85.0.
    assessment.put("%R^2", rSquared * 100.0);
    assessment.put("sigma", sigma);
    assessment.put("EC50_%CV", ec50CV);
    assessment.put("lowDoseAvgResponse", lowDoseAverageResponse);
    assessment.put("highDoseAvgResponse", highDoseAverageResponse);
    assessment.put("NumberOfUniqueDoses", numUniqueDoses);
    if (isIncreasing) {
      assessment.put("increasing", "Increasing");
    } else {
      assessment.put("increasing", "Decreasing");
    }
    assessment.put("minAvgResponse", minAvgResponse);
    assessment.put("maxAvgResponse", maxAvgResponse);
    assessment.put("DosesLPlateau", plateauDoseCounts[0]);
    assessment.put("DosesBetweenPlateaus", plateauDoseCounts[1]);
    assessment.put("DosesRPlateau", plateauDoseCounts[2]);
    assessment.put("lowerMonotonicity", lowerUpperMonotonicity[0]);
    assessment.put("upperMonotonicity", lowerUpperMonotonicity[1]);
  }

  @Override
  public HashMap<String, Object> getAssessment()
  {
    // Fill the assessment value if it has not already been filled
    if (assessment == null) {
      // assessFit must run before fillAssessment, which reads its fields. Later changes to the
      // inputs are not picked up once the map exists.
      assessFit();
      fillAssessment();
    }
    return this.assessment;
  }

  // Count the average responses on the left plateau, between the plateaus and on the right plateau
  protected int [] computeDosesOnPlateausEC50(double bottom, double top,
      ArrayList<DoseResponsePoint> avgDoseResponses, boolean isIncreasing)
  {
    // Lower and upper thresholds bounding the plateaus
    double lowerThreshold = bottom + ((top - bottom) * 0.176);
    // The bounds lie at 17.6% and 82.4% of the span: bottom 0 and top 100 give 17.6 and 82.4.
    // Responses at or below the lower bound count as left, and responses at or above the upper
    // bound count as right.
    double upperThreshold = bottom + ((top - bottom) * 0.824);
    int leftPlateauCnt = 0;
    int betweenPlateauCnt = 0;
    int rightPlateauCnt = 0;
    double oneResponse;
    for (DoseResponsePoint dr : avgDoseResponses) {
      oneResponse = dr.getResponse();
      if (oneResponse <= lowerThreshold) {
        leftPlateauCnt++;
      } else if (oneResponse < upperThreshold) {
        betweenPlateauCnt++;
      } else {
        rightPlateauCnt++;
      }
    }
    // For a decreasing curve the high responses lie at the low doses, so the counts are swapped
    // and left always means the lowest doses.
    if (!isIncreasing) {
      int temp = leftPlateauCnt;
      leftPlateauCnt = rightPlateauCnt;
      rightPlateauCnt = temp;
    }
    return new int[]{leftPlateauCnt, betweenPlateauCnt, rightPlateauCnt};
  }

}
