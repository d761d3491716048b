package curvefit.fitting;

import curvefit.exceptions.ConvergenceException;
import curvefit.exceptions.InputParameterException;
import curvefit.functions.Function;
import curvefit.util.DoseResponseIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.ejml.alg.dense.decomposition.SingularMatrixException;

/**
 * Fits one Function to dose-response points. It can first drop ROUT outliers, then runs an
 * ordinary least-squares fit and puts the parameters and their standard errors into fitResults. x,
 * y and parameters are rewritten on every call.
 */
public class CurveFit {

    private Function function;

    //results of the fit are placed in this map
    private HashMap<String, Object> fitResults;

    private double[] parameters;

    //data point values
    private double[] x;

    private double[] y;

    //map between array index and original data file index
    private int[] originalIndices;

    //optional starting values for the fittable parameters
    private HashMap<String, Double> initialParameterEstimates = null;

    //these constants are used to fix parameters before fitting
    private HashMap<String, Double> fitConstants = new HashMap<>();

    protected static Logger log = Logger.getLogger(CurveFit.class.getName());

    public CurveFit(Function function) {
        fitResults = new HashMap<>();
        this.function = function;
    }

    /**
     * Performs a nonlinear best fit curve to the provided data.
     * 
     * @param inputParams
     *        Parameters that can be set to fixed values before curve fitting.
     * @throws ConvergenceException
     *         This is thrown if the Nonlinear Regression Engine fails to
     *         converge to an acceptable set of fit parameters.
     */
    public void fit(ArrayList<DoseResponseIndex> points, HashMap<String, Double> inputParams,
            boolean useOutlierDetection)
            throws InputParameterException, ConvergenceException, SingularMatrixException {
        // The same map object is returned by getFitResults, so a caller still holding it sees it
        // emptied here.
        fitResults.clear();

        HashMap<String, Double> fitSettings = new HashMap<>();

        if (useOutlierDetection) {
            //use ROUT fitting engine to remove outliers
            ROUTFittingEngine fittingEngine = new ROUTFittingEngine(function);
            ArrayList<Integer> outliers = detectOutliers(fittingEngine, points, inputParams, fitSettings);
            // The outliers are indices into the points list, because ROUT ran on the unfiltered
            // arrays.
            points2XYVector(points, outliers);

            log.debug("Finished with ROUT");
            // OLS then starts from the ROUT parameters instead of fresh estimates.
            parameters = fittingEngine.getParameters();
        } else {
            points2XYVector(points);
            Double[] fixedParamValues = fillFixedParameters(inputParams, fitSettings);

            parameters = initializeParameterEstimates(x, y, fixedParamValues);
        }

        //ordinary least squares fitter to get final parameters and errors
        FittingEngine olsFittingEngine = new FittingEngine(function);

        try {
            olsFittingEngine.updateFitConstants(fitConstants);
            olsFittingEngine.fit(x, y, parameters, fitSettings);
            parameters = olsFittingEngine.getParameters();
            reportFitResults(olsFittingEngine, fitResults);
            // This counts points after outlier removal.
            fitResults.put("numFittedPoints", x.length);

        } catch (ConvergenceException ce) {
            StringBuilder sb = new StringBuilder();
            // After a failure this holds the last unconverged iterate. It stays in the field after
            // the rethrow, and fitResults may still hold the ROUT entries.
            parameters = olsFittingEngine.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                sb.append(parameters[i]);
                sb.append("\t");
            }
            sb.append("Failed to converge in OLS fitting parameters are:");
            log.error(sb.toString());
            throw ce;
        }
    }

    /**
     * Use the Robust OUTlier removal method to identify outliers in the data
     * set.
     * 
     * @param inputParams
     *        Parameters set that fix one or more of the function's parameters.
     * @return the outlier indices within the fitted data arrays
     * @throws ConvergenceException
     *         This is thrown if the Nonlinear Regression Engine fails to
     *         converge to an acceptable set of fit parameters.
     */
    protected ArrayList<Integer> detectOutliers(ROUTFittingEngine fittingEngine,
            ArrayList<DoseResponseIndex> points,
            HashMap<String, Double> inputParams,
            HashMap<String, Double> fitSettings) throws InputParameterException, ConvergenceException,
            SingularMatrixException {
        ArrayList<Integer> outlierIndices;
        double[] testParams;

        fittingEngine.updateFitConstants(fitConstants);

        points2XYVector(points);
        Double[] fixedParamValues = fillFixedParameters(inputParams, fitSettings);

        testParams = initializeParameterEstimates(x, y, fixedParamValues);
        try {
            fittingEngine.fit(x, y, testParams, fitSettings);
        } catch (ConvergenceException ce) {
            //report the best estimate params
            log.error("Failed to converge in ROUT fitting parameters are:");
            double[] bestGuessParams = fittingEngine.getParameters();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bestGuessParams.length; i++) {
                sb.append(bestGuessParams[i]);
                sb.append("\t");
            }
            log.error(sb.toString());
        }
        fittingEngine.printParams(function, fittingEngine.getParameters());
        outlierIndices = fittingEngine.getOutlierIndices();

        // A null result from the engine is treated as no outliers.
        if (outlierIndices == null) {
            outlierIndices = new ArrayList<>();
        }
        reportROUTFitResults(fittingEngine, fitResults);
        //report outlier index locations in terms of the original points array
        ArrayList<Integer> outlierOriginalIndices = convertToOriginalIndices(outlierIndices);
        fitResults.put("outlierIndices", outlierOriginalIndices);

        //update x and y to remove outliers
        points2XYVector(points, outlierIndices);
        return outlierIndices;
    }

    /**
     * This stores the caller's map itself, so later changes to it affect later fits.
     */
    public void updateFitConstants(HashMap<String, Double> fitConstants) {
        this.fitConstants = fitConstants;
    }

    /**
     * Caller estimates must name every fittable parameter; a missing key unboxes null and throws
     * NullPointerException. Fixed values override the estimate at the same position. For example,
     * fixed [null, 0.0] turns [5.1, 3.2] into [5.1, 0.0].
     */
    private double[] initializeParameterEstimates(double[] x, double[] y, Double[] fixedParamValues) {
        double[] initParamValues;
        if (initialParameterEstimates == null) {
            initParamValues = function.initializeParameters(x, y, fixedParamValues);
        } else {
            int numFittableParams = function.getFittableParameters().size();
            initParamValues = new double[numFittableParams];
            int index = 0;
            for (String fittableParam : function.getFittableParameters()) {
                initParamValues[index] = initialParameterEstimates.get(fittableParam);
                index++;
            }
        }
        for (int i = 0; i < fixedParamValues.length; i++) {
            if (fixedParamValues[i] != null) {
                initParamValues[i] = fixedParamValues[i];
            }
        }
        return initParamValues;
    }

    /**
     * Gives one slot per fittable parameter, in getFittableParameters order, and null means free.
     * A key mapped to null also counts as free. Fixed values are copied into fitSettings as well,
     * which is passed to the engines.
     */
    private Double[] fillFixedParameters(HashMap<String, Double> inputParams,
            HashMap<String, Double> fitSettings) {
        Double[] fixedParamValues;
        List<String> fittableParameterNames = function.getFittableParameters();
        fixedParamValues = new Double[fittableParameterNames.size()];
        int parami = 0;
        for (String paramName : fittableParameterNames) {
            if (inputParams.containsKey(paramName) && inputParams.get(paramName) != null) {
                fitSettings.put(paramName, inputParams.get(paramName));
                fixedParamValues[parami] = inputParams.get(paramName);
            } else {
                fixedParamValues[parami] = null;
            }
            parami++;
        }
        return fixedParamValues;
    }

    /**
     * Maps indices in the fitted data arrays back to the indices of the original points.
     */
    private ArrayList<Integer> convertToOriginalIndices(ArrayList<Integer> outlierIndices) {
        ArrayList<Integer> returnIndices = new ArrayList<>(outlierIndices.size());
        for (int outlierIndex : outlierIndices) {
            returnIndices.add(originalIndices[outlierIndex]);
        }
        return returnIndices;
    }

    public double[] getParameters() {
        return parameters;
    }

    public HashMap<String, Object> getFitResults() {
        return fitResults;
    }

    protected void points2XYVector(ArrayList<DoseResponseIndex> points) {
        int len = points.size();
        x = new double[len];
        y = new double[len];
        originalIndices = new int[len];
        int index = 0;
        if (function.useLogXScale()) {
            for (DoseResponseIndex point : points) {
                // A zero dose gives -Infinity and a negative dose gives NaN.
                x[index] = Math.log10(point.getDose());
                y[index] = point.getResponse();
                originalIndices[index] = point.getIndex();
                index++;
            }
        } else {
            for (DoseResponseIndex point : points) {
                x[index] = point.getDose();
                y[index] = point.getResponse();
                originalIndices[index] = point.getIndex();
                index++;
            }
        }
    }

    protected void points2XYVector(ArrayList<DoseResponseIndex> points, ArrayList<Integer> outliers) {
        // Requires distinct outlier indices within the list. Otherwise len does not match the
        // number of points copied.
        int len = points.size() - outliers.size();
        x = new double[len];
        y = new double[len];

        int index = 0;
        if (function.useLogXScale()) {
            for (int i = 0; i < points.size(); i++) {
                if (!outliers.contains(i)) {
                    DoseResponseIndex point = points.get(i);
                    x[index] = Math.log10(point.getDose());
                    y[index] = point.getResponse();
                    index++;
                }
            }
        } else {
            for (int i = 0; i < points.size(); i++) {
                if (!outliers.contains(i)) {
                    DoseResponseIndex point = points.get(i);
                    x[index] = point.getDose();
                    y[index] = point.getResponse();
                    index++;
                }
            }
        }
    }

    protected void reportFitResults(FittingEngine olsFittingEngine, HashMap<String, Object> results) {
        //get the fit parameters
        double[] params = olsFittingEngine.getParameters();
        double[] stdErr = olsFittingEngine.getStdError();
        int index = 0;
        for (String fittingParameterName : function.getFittableParameters()) {
            // Assumes the engine's parameter order matches getFittableParameters. Each name maps
            // to its value, and name + "_SE" maps to its standard error.
            results.put(fittingParameterName, params[index]);
            results.put(fittingParameterName + "_SE", stdErr[index]);
            index++;
        }
    }

    protected void reportROUTFitResults(FittingEngine fittingEngine, HashMap<String, Object> results) {
        double[] params = fittingEngine.getParameters();
        for (int i = 0; i < params.length; i++) {
            // The "_ROUT" suffix keeps these keys apart from the OLS keys in the same map.
            results.put(function.getParameterName(i) + "_ROUT", params[i]);
        }
    }

    /**
     * These parameter estimates are used as starting values instead of the function's own initialization
     */
    public void setInitialParameterEstimates(HashMap<String, Double> initialParameterEstimates) {
        this.initialParameterEstimates = initialParameterEstimates;
    }

}
