/*
 * Declares what a curve fitter offers: choose a function, set constraints, constants, assessment
 * thresholds and starting estimates, then fit dose, response and exclusion arrays and read the
 * assessment and messages.
 */
package curvefit.wrapper;

import curvefit.functions.Function;
import curvefit.util.InfoWarningError;

import java.util.HashMap;

public interface ICurveFitter {

    String getVersion();

    void setFitConstraints(HashMap<String, Double> fitConstraints);

    Function getFunction();

    void setFunction(Function function);

    /**
     * The three arrays are matched by index; GenericCurveFitter records an error and skips fitting
     * when their lengths differ.
     */
    HashMap<String, Object> fit(double[] doses, double[] responses, String[] exclusions, boolean detectOutliers);

    HashMap<String, Object> getFitAssessment();

    InfoWarningError getInfoWarningError();

    void setFitConstants(HashMap<String, Double> fitConstantsPairs);

    void setFitConstant(String constantName, Double value);

    void setAssessmentConstants(HashMap<String, Double> assessmentConstantPairs);

    void setAssessmentConstant(String key, Double value);

	void setInitialParameterEstimates(HashMap<String, Double> initialParameterEstimates);
}
