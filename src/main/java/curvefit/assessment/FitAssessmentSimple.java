package curvefit.assessment;

import curvefit.functions.Function;
import curvefit.util.DoseResponseIndex;
import curvefit.util.DoseResponsePoint;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class does a simple assessment of fit used in outlier assessment: the percentage of outliers, the goodness of
 * fit (R^2), sigma and the average responses per dose are computed.
 *
 */
public class FitAssessmentSimple extends FitAssessmentCore implements FitAssessment {

    private int numPoints;
    private ArrayList<DoseResponseIndex> points;
    private ArrayList<Integer> outlierIndices;
    private Function function;
    private HashMap<String, Double> fitConstraints;
    private HashMap<String, Object> fitResults;
    private int numFreeParameters;
    private double percentOutliers;
    private double rSquared;
    private double sigma;
    private double sigmaPercent;
    private double lowDoseAverageResponse;
    private double highDoseAverageResponse;
    private int numUniqueDoses;
    private double minAvgResponse;
    private double maxAvgResponse;
    static Logger log = Logger.getLogger(FitAssessmentSimple.class.getName());

    public FitAssessmentSimple(Function function,
            HashMap<String, Double> assessmentConstants,
            ArrayList<DoseResponseIndex> points,
            ArrayList<Integer> outlierExcludedIndices,
            HashMap<String, Object> fitResults,
            double[] parameters,
            HashMap<String, Double> fitConstraints) {
        super();
        this.numPoints = points.size();
        this.points = points;
        this.outlierIndices = outlierExcludedIndices;
        this.parameters = parameters;
        this.function = function;
        this.fitConstraints = fitConstraints;
        this.fitResults = fitResults;
        // The logger is static, so this sets the level for every instance.
        log.setLevel(Level.INFO);
    }

// Compute values to be used during the assessment
    protected void assessFit() {
        // Count the number of parameters allowed to vary in the fit
        numFreeParameters = computeFreeParameters(function, fitConstraints);
        // Reads the removal lists from fitResults rather than outlierIndices, so fitResults must
        // hold "outlierIndices" and "allRemovedIndices".
        percentOutliers = computeOutlierPercentage(points, fitResults);
        // Calculate the goodness of fit
        rSquared = computeR2(function, points);
        sigmaPercent = computeSigmaPercent(numFreeParameters);

        //Calculate the range of the response. Find the average of the response at the lowest and highest concentrations
        //Find the hi and lo doses and responses. Average the values per dose.
        ArrayList<DoseResponsePoint> avgDoseResponses = computeSortedAveragePerDose(points, null);

        lowDoseAverageResponse = avgDoseResponses.get(0).getResponse();
        highDoseAverageResponse = avgDoseResponses.get(avgDoseResponses.size() - 1).getResponse();
        numUniqueDoses = avgDoseResponses.size();

        double[] minMaxAvgResponse = computeMinMaxResponse(avgDoseResponses);
        minAvgResponse = minMaxAvgResponse[0];
        maxAvgResponse = minMaxAvgResponse[1];

    }

// Fill a hash map with values that have been computed
// Return the assessment results
    public HashMap<String, Object> fillAssessment() {
        assessment = new HashMap<String, Object>();
        assessment.put("CurveFitDF", numFreeParameters);
        assessment.put("%Outliers", percentOutliers);
        assessment.put("%R^2", rSquared * 100.0);
        // Holds the value from computeSigmaPercent, which returns computeSigma unchanged.
        assessment.put("sigma", sigmaPercent);
        assessment.put("lowDoseAvgResponse", lowDoseAverageResponse);
        assessment.put("highDoseAvgResponse", highDoseAverageResponse);
        // The EC50 assessment stores this count under "NumberOfUniqueDoses", so readers of both
        // maps need both keys.
        assessment.put("uniqueDoses", numUniqueDoses);
        assessment.put("minAvgResponse", minAvgResponse);
        assessment.put("maxAvgResponse", maxAvgResponse);
        return this.assessment;
    }

    @Override
    public HashMap<String, Object> getAssessment() {
        // Fill the assessment value if it has not already been filled
        if (assessment == null) {
            // Only the first call computes. Later calls return the same map.
            assessFit();
            fillAssessment();
        }
        return this.assessment;
    }

    // Sigma of the residuals over all points
    protected double computeSigmaPercent(int numFreeParameters) {
        // Refreshes the residual statistics stored in the base class as a side effect.
        double localSigma = computeSigma(function, points, numFreeParameters);
        return localSigma;
    }
}
