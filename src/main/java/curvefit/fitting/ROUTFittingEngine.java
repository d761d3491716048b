package curvefit.fitting;

import curvefit.exceptions.ConvergenceException;
import curvefit.exceptions.InputParameterException;
import curvefit.functions.EC50;
import curvefit.functions.Function;
import curvefit.statistics.TDistribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.ejml.alg.dense.decomposition.SingularMatrixException;
import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * An implementation of the ROUT algorithm for detecting outliers when fitting
 * data with nonlinear regression, based on robust nonlinear regression and the
 * false discovery rate.
 */
public class ROUTFittingEngine extends FittingEngine {

    /**
     * Default value for ROUT Q-Value (false discovery rate)
     */
    public static final double DEFAULT_Q_VALUE = .01;
    /**
     * Default percentile used for the robust standard deviation of the
     * residuals (RSDR)
     */
    public static final double DEFAULT_RSDR_FACTOR = 0.6827;

    /**
     * Used in guarding against divide by zero errors.
     */
    public static final double EPSILON = 1.0e-10;
    /**
     * Robust standard deviation of the residuals - computed from the 68.27
     * percentile residual and number of points and number of parameters
     */
    private double rsdr = 0;
    /**
     * 68.27 percentile residual
     */
    private double p68 = 0;
    /**
     * Vector computed in assessFit and used in computeHessian
     */
    private DenseMatrix64F onePlusRSquaredVector;
    /**
     * Vector of computed residuals to be used in assessFit and in computeP68
     */
    private DenseMatrix64F residualVector;
    /**
     * Temporary diagonal matrix used in computeHessian and computeGradient
     */
    private DenseMatrix64F onePlusR2Identity;
    /**
     * Temporary matrix used in computeHessian and computeGradient. Product of
     * Jacobian and the diagonal matrix of 1/(1 + R^2).
     */
    private DenseMatrix64F jacobianDiagonalProduct;
    private DenseMatrix64F jacobianMatrix2;
    /**
     * List of data points considered as outliers
     */
    private ArrayList<OutlierCandidate> outliers;

    /**
     * List of indices of data points considered as outliers
     */
    private ArrayList<Integer> outlierIndices;
    /**
     * Set to true to enable detailed debugging output on residual statistics
     */
    private boolean DEBUG_RESIDUALS = false;
    /**
     * set to true to show hessian and gradient matrices
     */
    private boolean SHOW_MATRICES = false;

    /**
     * Q is the false discovery rate
     */
    private double qValue = DEFAULT_Q_VALUE;
    /**
     * rsdrFactor = .6827, the percentile for rsdr calculation
     */
    private double rsdrFactor = DEFAULT_RSDR_FACTOR;
    /**
     * Log4J instance
     */
    protected static Logger log = Logger.getLogger(CurveFit.class.getName());

    /**
     * Constructor.
     *
     * @param function Function that will be fitted
     */
    public ROUTFittingEngine(Function function) {
        super(function);
        // Sets the level on the shared logger named after CurveFit, which ValidationMatrices also
        // uses, so every new engine turns on DEBUG output for all code using that logger.
        log.setLevel(Level.DEBUG);
    }

    /**
     * Called when x, y, and initialParams are set to enable this FittingEngine
     * to set up any needed data structures and validation
     *
     * @param x x values
     * @param y y values
     * @param initialParams initial parameter values
     */
    @Override
    protected void setupDataStructures(double[] x, double[] y, double[] initialParams) {
        // The superclass call must come first: the allocations below are sized from numPoints and
        // numFitParameters.
        super.setupDataStructures(x, y, initialParams);
        residualVector = new DenseMatrix64F(numPoints, 1);
        onePlusRSquaredVector = new DenseMatrix64F(numPoints, 1);
        // Only the diagonal of this numPoints-by-numPoints matrix is ever written, so the zeros
        // left by allocation are what make it a diagonal weight matrix.
        onePlusR2Identity = new DenseMatrix64F(numPoints, numPoints);
        jacobianDiagonalProduct = new DenseMatrix64F(numFitParameters, numPoints);
        jacobianMatrix2 = new DenseMatrix64F(numFitParameters, numPoints);

    }

    /**
     * Begin the fitting procedure.
     *
     * @param x x-values have been set.
     * @param y y-values have been set
     * @param initialParams initial parameters have been set
     * @param fitSettings map containing fit settings specified by the user
     * @throws ConvergenceException if the fit does not converge
     * @throws InputParameterException if x and/or y data are invalid
     * @throws SingularMatrixException when hessian matrix has no inverse
     */
    @Override
    public void fit(double[] x, double[] y, double[] initialParams, HashMap<String, Double> fitSettings) throws InputParameterException, ConvergenceException, SingularMatrixException {
        this.x = x;
        this.y = y;
        this.parameters = initialParams;
        // Placeholders only; both are overwritten inside the loop before meetsEndCondition reads
        // them.
        double fitAssessment = 1000;
        double fitAssessment2 = 500;
        this.fitSettings = fitSettings;
        double lambda = lambdaInit;
        validateInputs(x, y, initialParams);

        // Runs before setupDataStructures, whose matrix sizes depend on numFitParameters.
        this.mapFullParametersToFree();
        setupDataStructures(x, y, parameters);
        initializeDataStructures(x, y, initialParams);
        log.debug("Initial parameters:");
        int loopNumber = 0;
        do {
            // Order matters. assessFit reads residualVector and rsdr and fills
            // onePlusRSquaredVector. computeHessian turns that into the weight matrix, and
            // computeGradient then reuses it. Reordering these calls mixes values from different
            // parameter sets.
            computeYEstimate(parameters);
            computeResiduals();
            computeP68();
            computeRSDR();
            if (TEST && DEBUG_RESIDUALS) {
                printResidualStats();
            }
            // Loss at the current parameters, on their own rsdr. It goes to meetsEndCondition but
            // does not decide whether the step is accepted.
            fitAssessment = assessFit(x, parameters);
            computeJacobian();
            computeHessian(lambda);
            if (TEST_JAMA) {
                computeTrueHessian(lambda, parameters);
            }
            computeGradient(parameters);
            computeNewParameters(lambda, parameters);
            // Score the candidate. Its residuals give a new rsdr, so fitAssessment2 is measured on
            // the candidate's own robust scale.
            computeYEstimate(testParameters);
            computeResiduals();
            computeP68();
            computeRSDR();

            fitAssessment2 = assessFit(x, testParameters);
            computeP68();
            computeRSDR();
            // rsdr is not recomputed after the residuals return to the current parameters. The
            // redo loss is therefore scored with the candidate's rsdr and is directly comparable
            // with fitAssessment2, which fitAssessment is not.
            computeYEstimate(parameters);
            computeResiduals();
            //check the initial parameters and make sure we did better with these parameters.
            double fitAssessmentRedo = assessFit(x, parameters);

            printParams(testParameters);
            // A candidate with any NaN or infinite parameter is rejected whatever its loss.
            if (hasNanOrInfinite(testParameters)) {
                fitAssessment2 = Double.POSITIVE_INFINITY;
                // On rejection the current parameters stay and lambda is scaled by lambdaFactor.
                // With lambdaFactor 10, three rejections in a row take lambda from 1 to 1000.
                lambda *= lambdaFactor;
                log.debug("Loop " + loopNumber + "\tPre " + fitAssessment + "\tRedo " + fitAssessmentRedo + "\tPost " + fitAssessment2 + "\t" + rsdr + "\t" + lambda + "\tRejected");
            } else if (Double.isNaN(fitAssessment2) || Double.isInfinite(fitAssessment2) || fitAssessment2 >= fitAssessmentRedo) {
                //we did not improve
                lambda *= lambdaFactor;
                log.debug("Loop " + loopNumber + "\tPre " + fitAssessment + "\tRedo " + fitAssessmentRedo + "\tPost " + fitAssessment2 + "\t" + rsdr + "\t" + lambda + "\tRejected");
            } else {
                // Only a strict decrease is accepted, since a tie falls into the branch above.
                // lambda is divided back by lambdaFactor.
                lambda /= lambdaFactor;
                log.debug("Loop " + loopNumber + "\tPre " + fitAssessment + "\tRedo " + fitAssessmentRedo + "\tPost " + fitAssessment2 + "\t" + rsdr + "\t" + lambda + "\tAccepted");
                log.debug("BestParameters: ");
                acceptTestParameters();
                printParams(parameters);

            }
            loopNumber++;
        } while (!meetsEndCondition(loopNumber, fitAssessment, fitAssessment2));
        // Outliers are decided once, from the final parameters; every point takes part in the fit
        // itself.
        computeOutliers();
    }

    /**
     * Print to log the residual statistics
     */
    protected void printResidualStats() {
        log.trace("Residuals");
        for (int i = 0; i < numPoints; i++) {
            log.trace("\tResid[" + i + "]\t" + residualVector.get(i));
        }
        log.trace("\tP68 = " + p68);
        log.trace("\tRSDR = " + rsdr);
    }

    /**
     * Update fit constants from map passed in. Note, this also is used to
     * update the retry fit constants
     *
     * @param fitConstants map of fit constants.
     */
    @Override
    public void updateFitConstants(HashMap<String, Double> fitConstants) {
        // Only keys present in the map change a setting. Absent keys keep their current value, so
        // repeated calls layer on top of each other.
        if (fitConstants.containsKey("ROUT_Q_VALUE")) {
            qValue = fitConstants.get("ROUT_Q_VALUE");
        }
        if (fitConstants.containsKey("ROUT_RSDR_FACTOR")) {
            rsdrFactor = fitConstants.get("ROUT_RSDR_FACTOR");
        }
        if (fitConstants.containsKey("ROUT_TERMINATION_CHISQ")) {
            terminationChiSq = fitConstants.get("ROUT_TERMINATION_CHISQ");
        }
        if (fitConstants.containsKey("ROUT_MAX_LOOPS")) {
            // Rounded, so 99.6 gives 100 loops.
            maxLoops = (int) Math.round(fitConstants.get("ROUT_MAX_LOOPS"));
        }
        if (fitConstants.containsKey("ROUT_LAMBDA_FACTOR")) {
            lambdaFactor = fitConstants.get("ROUT_LAMBDA_FACTOR");
        }
        if (fitConstants.containsKey("ROUT_LAMBDA_INIT")) {
            lambdaInit = fitConstants.get("ROUT_LAMBDA_INIT");
        }
    }

    /**
     * Compute the residuals from the y values and the current y estimates
     */
    protected void computeResiduals() {
        // Sign is observed minus estimated. The loss squares it, but the gradient uses it signed.
        CommonOps.sub(yVector, yEstimateVector, residualVector);
    }

    /**
     * Compute 68.3 percentile of the current absolute residuals
     */
    public void computeP68() {

        ArrayList<Double> absResiduals = new ArrayList<Double>(numPoints);
        for (int i = 0; i < numPoints; i++) {
            absResiduals.add(Math.abs(residualVector.get(i)));
        }
        // Ascending sort of absolute values, so the percentile position counts from the smallest
        // residual.
        Collections.sort(absResiduals);

        // Linear interpolation around position n*rsdrFactor - 0.5. With n = 10 and the default
        // factor the position is 6.327, giving indices 6 and 7 and fraction 0.327. The upper index
        // must stay below numPoints. With one point, or factor 0.95 and 10 points, get throws
        // IndexOutOfBoundsException. A factor below 0.5/n makes the lower index -1.
        int lowerRsdrIndex = (int) Math.floor((numPoints * rsdrFactor) - 0.5);
        int upperRsdrIndex = lowerRsdrIndex + 1;
        // The second term reduces to lowerRsdrIndex, so fraction is the fractional part of the
        // position, in [0, 1).
        double fraction = ((numPoints * rsdrFactor) - 0.5) - ((lowerRsdrIndex / (1d * numPoints)) / (1d / numPoints));
        p68 = absResiduals.get(lowerRsdrIndex) + (fraction) * (absResiduals.get(upperRsdrIndex) - absResiduals.get(lowerRsdrIndex));

    }

    /**
     * Compute RSDR using computed P68 value.
     */
    public void computeRSDR() {
        // With 10 points and 4 free parameters, p68 is scaled by 10/6, about 1.67. With as many
        // free parameters as points the division gives Infinity, or NaN when p68 is 0; NaN passes
        // the floor below unchanged.
        rsdr = p68 * numPoints / (numPoints - numFitParameters);
        // A perfect fit gives p68 = 0, and fewer points than free parameters gives a negative
        // value. Both are raised to EPSILON so the divisions by rsdr stay finite.
        if (rsdr < EPSILON) {
            rsdr = EPSILON;
        }
    }

    /**
     *
     * @param x x-values of points
     * @param currParameters current parameter values
     * @return loss value given current parameters
     */
    @Override
    public double assessFit(double[] x, double[] currParameters) {
        //compute (R_i/rsdr)^2 + 1
        System.arraycopy(residualVector.data, 0, onePlusRSquaredVector.data, 0, numPoints);
        // Only residualVector and rsdr feed the loss; x and currParameters are used only by the
        // TEST check. Residuals and rsdr must already match currParameters. The weights are left
        // in onePlusRSquaredVector for computeHessian.
        CommonOps.divide(rsdr, onePlusRSquaredVector);
        CommonOps.elementMult(onePlusRSquaredVector, onePlusRSquaredVector);
        CommonOps.add(onePlusRSquaredVector, 1);
        //compute Loss Function
        double lorenzianMerit = 0.0;
        // Lorentzian loss, sum of ln(1 + (r/rsdr)^2). A residual equal to rsdr adds ln 2, about
        // 0.693. One ten times rsdr adds ln 101, about 4.6, rather than 100 under squared error,
        // which limits the pull of outliers.
        for (int i = 0; i < numPoints; i++) {
            lorenzianMerit += Math.log(onePlusRSquaredVector.get(i));
        }
        if (TEST) {
            log.debug("Params: ");
            printParams(currParameters);
            double sumsq = 0;
            for (int i = 0; i < x.length; i++) {
                double yEst = function.evaluate(x[i], currParameters);
                sumsq += Math.log(1 + Math.pow((yEst - yVector.get(i)) / rsdr, 2));
            }
            log.debug("assessFit actual " + lorenzianMerit + "\tcheck: " + sumsq);
        }
        return lorenzianMerit;
    }

    /**
     * Compute the Hessian matrix that will be used by the computeNewParameters
     * method
     *
     * @param lambda lambda value
     */
    @Override
    protected void computeHessian(double lambda) {
        // Weights 1/(1 + (r/rsdr)^2) come from the last assessFit call, for whatever residuals and
        // rsdr it saw.
        for (int i = 0; i < numPoints; i++) {
            onePlusR2Identity.set(i, i, 1. / onePlusRSquaredVector.get(i));
        }
        //jacobian times diagonal matrix of 1/(1 + r^2)
        CommonOps.mult(jacobianMatrix, onePlusR2Identity, jacobianDiagonalProduct);
        // H = (2/rsdr^2) J W J^T. It is numFitParameters square because jacobianMatrix is
        // parameters by points.
        CommonOps.multTransB(jacobianDiagonalProduct, jacobianMatrix, hessianMatrix);
        double coefficient = 2.0 / (rsdr * rsdr);
        CommonOps.scale(coefficient, hessianMatrix);
        //add lambda term - used by Levenberg-Marquardt - affects convergence
        boolean includeDiagonalBoost = true;
        if (includeDiagonalBoost) {
            // Element-wise multiplying by (ones + lambda*I) scales only the diagonal by 1 + lambda
            // and leaves off-diagonal terms unchanged. With lambda 0.5, each diagonal entry grows
            // by half.
            DenseMatrix64F ones = CommonOps.identity(numFitParameters);
            CommonOps.set(ones, 1.0);
            DenseMatrix64F diagonal = CommonOps.identity(numFitParameters);
            CommonOps.scale(lambda, diagonal);
            CommonOps.addEquals(diagonal, ones);
            CommonOps.elementMult(hessianMatrix, diagonal);
        }
        if (TEST && SHOW_MATRICES) {
            log.debug("Computed Hessian");
            printMatrix(hessianMatrix);
        }
    }

    /**
     * Compute true Hessian using known partial derivatives. This is used
     * only for debugging and verifying that the more elegant matrix
     * calculations are working
     *
     * @param lambda Lambda value
     * @param currentParameters current parameters
     */
    private void computeTrueHessian(double lambda, double[] currentParameters) {
        if (TEST) {
            log.debug("Correct Hessian with " + numFitParameters + " parameters");

            StringBuilder sb = new StringBuilder();
            for (int row = 0; row < numFitParameters; row++) {
                sb.append("\t");
                for (int col = 0; col < numFitParameters; col++) {
                    // This sum leaves out the lambda boost, so it lines up with hessianMatrix off
                    // the diagonal, or everywhere when lambda is 0.
                    double sum = 0;
                    for (int pti = 0; pti < numPoints; pti++) {
                        double rvalue = function.evaluatePartialDerivative(x[pti], currentParameters, row);
                        double cvalue = function.evaluatePartialDerivative(x[pti], currentParameters, col);
                        double onePlusRRSquared = residualVector.get(pti) / rsdr;
                        onePlusRRSquared = 1 + Math.pow(onePlusRRSquared, 2);
                        sum += (rvalue * cvalue) / onePlusRRSquared;
                    }
                    sum *= 2;
                    sum /= Math.pow(rsdr, 2);
                    sb.append(sum);
                    sb.append("\t");
                }
                log.debug(sb.toString());
                sb.setLength(0);
            }
        }
    }

    /**
     * Compute the gradient vector that will be used by the computeNewParameters
     * method
     *
     * @param currentParameters current parameters
     */
    @Override
    protected void computeGradient(double[] currentParameters) {
        // Reuses onePlusR2Identity as filled by computeHessian, so computeHessian must run first
        // in each iteration. g = (2/rsdr^2) J W r.
        CommonOps.mult(jacobianMatrix, onePlusR2Identity, jacobianDiagonalProduct);
        CommonOps.mult(jacobianDiagonalProduct, residualVector, gradientVector);
        CommonOps.scale(2d / Math.pow(rsdr, 2), gradientVector);
        if (TEST && SHOW_MATRICES) {
            log.debug("Computed Gradient Vector");
            printMatrix(gradientVector);
            log.debug("True Gradient Vector");
            StringBuilder sb = new StringBuilder();
            for (int row = 0; row < numFitParameters; row++) {
                double sum = 0;
                for (int pti = 0; pti < numPoints; pti++) {
                    double resid = yVector.get(pti) - function.evaluate(x[pti], currentParameters);
                    double partial = function.evaluatePartialDerivative(x[pti], currentParameters, row);
                    double rr = (resid / rsdr);
                    double denom = (rr * rr) + 1;
                    sum += (resid * partial) / denom;
                }
                sum *= -1;
                sum /= Math.pow(rsdr, 2);
                sb.append(sum);
                sb.append("\t");
            }
            log.debug(sb.toString());
        }
    }

    /**
     * Compute list of outlier candidates and store in outliers ArrayList
     */
    protected void computeOutliers() {
        // Recomputed from the final parameters, because the loop can end with rsdr taken from a
        // rejected candidate and residuals from superseded parameters.
        computeYEstimate(parameters);
        computeResiduals();
        computeP68();
        computeRSDR();
        outlierIndices = new ArrayList<Integer>(numPoints);
        ArrayList<OutlierCandidate> outlierCandidates = new ArrayList<OutlierCandidate>();
        for (int i = 0; i < numPoints; i++) {
            outlierCandidates.add(new OutlierCandidate(i, Math.abs(residualVector.get(i))));
        }
        // Positions from floor(0.7 n) upward are tested, at most 30% of the points. This treats
        // the sorted list as ascending by absolute residual.
        Collections.sort(outlierCandidates);

        //check to see if there are more observations than numFitParameters
        //if there aren't there can be no outliers
        outliers = new ArrayList<OutlierCandidate>();
        boolean foundOutlier = false;
        // Keeps the t degrees of freedom, numPoints - numFitParameters, at least 1, the same
        // degrees of freedom that rsdr divides by.
        if (numPoints > numFitParameters) {
            //start testing for at most 30% outliers
            for (int i = (int) Math.floor(0.7 * numPoints); i < numPoints; i++) {
                // alpha = Q(n - i + 1)/n and shrinks as i rises. With n = 10 and Q = 0.01 it is
                // 0.004 at i = 7 and 0.002 at i = 9.
                double alpha = qValue * (numPoints - (i - 1)) / numPoints;
                double t = outlierCandidates.get(i).getResidual() / rsdr;
                double tval = computeTwoTailedTValue(numPoints - numFitParameters, alpha);
                // Once one position passes, every later position is marked an outlier regardless
                // of its own t.
                if (tval < t || foundOutlier) {
                    foundOutlier = true;
                    log.debug("Outlier: " + i);
                    outliers.add(outlierCandidates.get(i));
                    outlierIndices.add(outlierCandidates.get(i).getIndex());
                }
            }
        }
    }

    /**
     * @return indices of outliers
     */
    public ArrayList<Integer> getOutlierIndices() {
        // Null until fit has reached computeOutliers. The live list is returned, not a copy.
        return outlierIndices;

    }

    /**
     * @return array list of outliers
     */
    public ArrayList<OutlierCandidate> getOutliers() {
        // Null until fit has reached computeOutliers.
        return outliers;
    }

    /**
     * Compute two-tailed t-distribution value
     *
     * @param degreesOfFreedom number of degrees of freedom
     * @param alpha alpha value
     * @return t value
     */
    protected double computeTwoTailedTValue(int degreesOfFreedom, double alpha) {
        // Built anew on every call, once per tested candidate. Math.abs makes the result
        // independent of the sign of the inverse.
        TDistribution tDistribution = new TDistribution(degreesOfFreedom);
        double tvalue = Math.abs(tDistribution.twoSidedInverse(alpha));
        return tvalue;
    }

    /**
     * Planted-outlier demo: ten exact EC50 points with x rising by log10(5), about 0.699, from -9.
     */
    public static void mainEC50(String[] argv) {
        Function ec50Function = new EC50();
        ROUTFittingEngine fittingEngine = new ROUTFittingEngine(ec50Function);
        fittingEngine.TEST = true;
        int numPoints = 10;
        double xStart = 1.0e-9;
        double xFactor = 5;

        double[] x = new double[numPoints];
        double[] y = new double[numPoints];
        double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
        trueParams[0] = 5.0;
        trueParams[1] = 105.0;
        trueParams[2] = -5.0;
        trueParams[3] = 1.1;

        for (int i = 0; i < numPoints; i++) {
            x[i] = Math.log10(xStart * Math.pow(xFactor, i));
            y[i] = ec50Function.evaluate(x[i], trueParams);
        }
        // Overwrites one exact point to plant the outlier.
        y[5] = 50;
        double[] testParams = ec50Function.initializeParameters(x, y, new Double[EC50.NUMBER_OF_PARAMETERS]);
        HashMap<String, Double> fitSettings = new HashMap<String, Double>();
        try {
            fittingEngine.fit(x, y, testParams, fitSettings);
        } catch (Exception ex) {
            // A failed fit is only logged. The parameters printed below are whatever the engine
            // holds at that point.
            log.warn("ROUT Fit exception " + ex.getMessage());
        }
        fittingEngine.printParams(ec50Function, fittingEngine.getParameters());
    }

    public static void mainEC50withoutTop(String[] argv) {
        Function ec50Function = new EC50();
        FittingEngine fittingEngine = new ROUTFittingEngine(ec50Function);
        int numPoints = 9;
        double xStart = 1.0e-9;
        double xFactor = 5;

        double[] x = new double[numPoints];
        double[] y = new double[numPoints];
        double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
        trueParams[0] = 5.0;
        trueParams[1] = 105.0;
        trueParams[2] = -5.0;
        trueParams[3] = 1.2;
        // Fixed seed, so the noise, with standard deviation 5, repeats on every run.
        Random random = new Random(123456l);
        for (int i = 0; i < numPoints; i++) {
            x[i] = Math.log10(xStart * Math.pow(xFactor, i));
            y[i] = ec50Function.evaluate(x[i], trueParams) + random.nextGaussian() * 5;
        }

        System.out.println("i\tX\tY");
        for (int i = 0; i < x.length; i++) {
            System.out.println(i + "\t" + x[i] + "\t" + y[i]);
        }

        double[] testParams = ec50Function.initializeParameters(x, y, new Double[EC50.NUMBER_OF_PARAMETERS]);
        HashMap<String, Double> fitSettings = new HashMap<String, Double>();
        // Top, the parameter named Max, gets the same value as trueParams[1].
        fitSettings.put("Max", 105.0);
        try {
            fittingEngine.fit(x, y, testParams, fitSettings);
        } catch (Exception ex) {
            System.out.println("ROUT Fit exception " + ex.getMessage());
        }
        fittingEngine.printParams(ec50Function, fittingEngine.getParameters());

    }

    /**
     * Only the noisy demo runs; mainEC50 must be called directly.
     */
    public static void main(String[] argv) {
        mainEC50withoutTop(argv);
    }
}
