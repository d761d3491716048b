package curvefit.fitting;

import curvefit.exceptions.ConvergenceException;
import curvefit.exceptions.InputParameterException;
import curvefit.functions.EC50;
import curvefit.functions.Function;

import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.ejml.alg.dense.decomposition.SingularMatrixException;
import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * Non-linear least-squares curve fitting class.
 */
public class FittingEngine {
    protected Function function = null;
    protected double[] parameters;
    protected double[] testParameters;
    protected double[] x;
    protected double[] y;
    protected double[] stdError;

    // Fit termination parameters
    public static final double DEFAULT_TERMINATION_CHISQ = 0.0001;
    public static final int DEFAULT_MAX_LOOPS = 30;
    public static final double DEFAULT_LAMBDA_FACTOR = 10.0;
    public static final double DEFAULT_LAMBDA_INIT = 1.0;

    protected double terminationChiSq = DEFAULT_TERMINATION_CHISQ;
    protected int maxLoops = DEFAULT_MAX_LOOPS;
    protected double lambdaFactor = DEFAULT_LAMBDA_FACTOR;
    protected double lambdaInit = DEFAULT_LAMBDA_INIT;

    // Return values
    public static final int FIT_SUCCEEDED = 100;
    public static final int FIT_FAILED_TO_CONVERGE = 101;
    public static final int FIT_FAILED_SINGULAR = 102;
    public static final int FIT_FAILED_EXCEPTION = 103;
    public static final int FIT_NOT_YET_RUN = 104;

    // Matrices, vectors used in calculations
    private DenseMatrix64F paramVector;
    private DenseMatrix64F xVector;
    protected DenseMatrix64F tempPointsVector;
    protected DenseMatrix64F yVector;
    protected DenseMatrix64F yEstimateVector;
    protected DenseMatrix64F hessianMatrix;
    private DenseMatrix64F hessianMatrix2;
    private DenseMatrix64F identityMatrix;
    protected DenseMatrix64F gradientVector;
    protected DenseMatrix64F tempParamVector;
    private DenseMatrix64F testParamVector;
    private DenseMatrix64F fitTestParamVector;
    protected DenseMatrix64F jacobianMatrix;
    protected DenseMatrix64F result;

    // Map full parameter space to free parameter space
    // Maps index of full parameter K to index of free parameter J
    protected HashMap<Integer, Integer> full2freeMapping;

    // Counts (double-checks to be sure)
    protected int numPoints;
    protected int numParameters;
    protected int numFitParameters;

    // Test parameter flags
    protected boolean TEST = false;
    protected boolean TEST_JAMA = false;


    // Matrix debugging
	private boolean SHOW_MATRICES = false;

    protected HashMap<String, Double> fitSettings = null;

    protected static Logger log = Logger.getLogger(FittingEngine.class.getName());

    /**
     * @param func the curvefit function used by this engine.
     */
    public FittingEngine(final Function func) {
        this.function = func;
        // The logger is static, so this level applies to every engine, not just this one.
        log.setLevel(Level.DEBUG);
    }

    /**
     * Use non-linear fit to fit given function to the data
     *
     * @param x           Dose value input vector
     * @param y           Response input vector; must be same size as dose vector
     * @param parameters  Given initial guess to curvefit parameters
     * @param fitSettings Settings hash for this fit run
     * @throws InputParameterException  throws an exception if the parameters vector is incorrect length
     * @throws ConvergenceException     throws an exception if the maximum interations (maxLoops) is exceeded
     * @throws SingularMatrixException  throws an exception if the fit matrices are singular
     */
    public void fit(final double[] x, final double[] y, final double[] parameters, final HashMap<String, Double> fitSettings)
            throws InputParameterException, ConvergenceException, SingularMatrixException {

        // Store parameters
        this.x = x;
        this.y = y;
        this.parameters = parameters;
        this.fitSettings = fitSettings;

        // Initialization
        double fitAssessment = 1000.0;
        double fitAssessment2 = 500.0;
        double lambda = lambdaInit;

        // Must follow the field assignments above, because atLeastOneFreeParameter reads
        // this.fitSettings, which must be non-null. A parameter is free when its name is absent
        // from fitSettings or mapped to null.
        validateInputs(x, y, parameters);
        // Must run before setupDataStructures, which sizes the free-parameter matrices from
        // numFitParameters.
        mapFullParametersToFree();

        // Data matrices
        setupDataStructures(x, y, parameters); // locally sets numParameters, numPoints
        // Writes each fixed value from fitSettings into the caller's parameters array. Accepted
        // steps later overwrite that same array, so the caller sees the fitted values in it.
        initializeDataStructures(x, y, parameters);

        log.debug("Initial guess parameters");
        printParameters(parameters);

        // Loop until convergence or maxLoops is exceeded
        int loopNumber = 0;
        do {
            // Get chisq of current parameters
            fitAssessment = assessFit(x, parameters);

            // The Jacobian is taken at this.parameters, which only changes when a step is
            // accepted. After a rejection the same Jacobian is rebuilt and only lambda differs.
            computeJacobian();

            // Calculate the Hessian Matrix
            computeHessian(lambda);
            if (TEST_JAMA) {
                computeTrueHessian(lambda, parameters);
            }

            // Calculate the Gradient Vector
            computeGradient(parameters);

            // Using the Hessian and Gradient, compute the new parameter vectors
            computeNewParameters(lambda, parameters);
            printTestOrigParameters(testParameters, parameters);

            // If calculated parameters have NaN or Infinite values, automatically reject them
            if (hasNanOrInfinite(testParameters)) {
                fitAssessment2 = Double.POSITIVE_INFINITY;
                lambda *= lambdaFactor;
                log.debug("Loop " + loopNumber + "\tPre " + fitAssessment + "\tPost " + fitAssessment2 + "\t" + lambda + "\tRejected");
            } else {

                // Re-assess the new parameters
                fitAssessment2 = assessFit(x, testParameters);

                // Accept or reject the new parameters
                if (Double.isNaN(fitAssessment2) || Double.isInfinite(fitAssessment2) || (fitAssessment2 >= fitAssessment)) {
                    // Reject new parameters, make fitting less wild
                    lambda *= lambdaFactor;
                    log.debug("Loop " + loopNumber + "\tPre " + fitAssessment + "\tPost " + fitAssessment2 + "\t" + lambda + "\tRejected");
                } else {
                    // The curvefit is improving, let's continue !
                    lambda /= lambdaFactor;
                    acceptTestParameters();
                    log.debug("Loop " + loopNumber + "\tPre " + fitAssessment + "\tPost " + fitAssessment2 + "\t" + lambda + "\tAccepted");
                }
            }
            loopNumber++;

            // Loop until convergence or maximum number of loops is exceeded
        }
        while (!meetsEndCondition(loopNumber, fitAssessment, fitAssessment2));

        computeJacobian();
        computeStandardError();
        log.debug("Standard errors:");
        printParams(this.stdError);
    }

    protected void validateInputs(final double[] x, final double y[], final double[] parameters)
            throws InputParameterException {
        if (x.length != y.length) {
            throw new InputParameterException("Dose and response vectors have different lengths.");
        }
        if (parameters.length != this.function.getNumFittableParameters()) {
            throw new InputParameterException("Illegal number of parameters provided.  Should have " + this.function.getNumParameters());
        }
        if (!atLeastOneFreeParameter()) {
            throw new InputParameterException("No free parameters");
        }
    }

    protected boolean atLeastOneFreeParameter() {
        String oneParamName;
        for (int parami = 0; parami < this.function.getNumParameters(); ++parami) {
            oneParamName = this.function.getParameterName(parami);
            if (!this.fitSettings.containsKey(oneParamName) || this.fitSettings.get(oneParamName) == null) {
                return true;
            }
        }
        return false;
    }

    protected boolean hasNanOrInfinite(final double[] vec) {
        for (int i = 0; i < vec.length; ++i) {
            if (Double.isNaN(vec[i]) || Double.isInfinite(vec[i])) {
                return true;
            }
        }
        return false;
    }

    // Create a mapping containing index of full vector and destination in compacted curvefit vector
    // approach for variables/constants that are not curvefit parameters
    protected void mapFullParametersToFree() {
        // Example: with four parameters and only index 1 fixed, the map is {0→0, 2→1, 3→2} and
        // numFitParameters is 3. Fixed indices have no entry, and free indices keep full-index
        // order.
        this.full2freeMapping = new HashMap<>();
        this.numFitParameters = 0;
        String paramName;
        for (int parami = 0; parami < this.function.getNumFittableParameters(); parami++) {
            paramName = this.function.getParameterName(parami);
            if (!this.fitSettings.containsKey(paramName) || this.fitSettings.get(paramName) == null) {
                // Parameter is a free curvefit parameter
                this.full2freeMapping.put(parami, this.numFitParameters);
                this.numFitParameters++;
            }
        }
    }

    private void printParameters(final double[] parameter) {
        for (int i = 0; i < parameter.length; i++) {
            log.debug("\tParam[" + i + "]\t" + this.function.getParameterName(i) + "\t" + parameter[i]);
        }
    }

    private void printTestOrigParameters(final double[] testParameters, final double origParameters[]) {
        for (int i = 0; i < testParameters.length; i++) {
            log.debug("\tTest|Original Param[" + i + "]\t" + this.function.getParameterName(i) + "\t" + testParameters[i] + "\t" + origParameters[i]);
        }
    }

    /**
     * Jacobian is a function of the point and the curvefit parameters (dimension: parameters x points)
     */
    protected void computeJacobian() {
        // Cycle through all parameters, evaluating the derivative _at each data point_
        int destindex;
        double value = 0.0;

        for (int parami = 0; parami < this.numParameters; parami++) {
            // Free parameter is mapped to registers in the destination vector; omit all constants
            if (this.full2freeMapping.containsKey(parami)) {
                destindex = this.full2freeMapping.get(parami);
                for (int pti = 0; pti < this.numPoints; pti++) {
                    // Reads the array this.parameters, not paramVector; acceptTestParameters keeps
                    // the two in step.
                    value = this.function.evaluatePartialDerivative(this.x[pti], this.parameters, parami);
                    this.jacobianMatrix.set(destindex, pti, value);
                }
            }
        }
        if (this.TEST && this.SHOW_MATRICES) {
            log.trace("JacobianMatrix");
            printMatrix(this.jacobianMatrix);
        }
    }

    protected void computeStandardError() {
        // Also refreshes yEstimateVector for the current parameters.
        double sumsqResidual = assessFit(this.x, this.parameters);

        // Compute the Hessian matrix, stored in hessian matrix
        CommonOps.multTransB(this.jacobianMatrix, this.jacobianMatrix, this.hessianMatrix);

        // Invert it
        this.identityMatrix = CommonOps.identity(this.numFitParameters);
        double hessian2;
        double oneStdErr;
        // Residual variance with numPoints − numFitParameters degrees of freedom. Example: a sum
        // of squares of 12 over 10 points and 4 free parameters gives 2. With as many points as
        // free parameters this yields an infinite or NaN value, not an exception.
        double term1 = sumsqResidual / (this.numPoints - this.numFitParameters);
        // Solving against the identity leaves the inverse of J·Jᵀ in hessianMatrix2.
        CommonOps.solve(this.hessianMatrix, this.identityMatrix, this.hessianMatrix2);
        int mappedParam;

        for (int parami = 0; parami < this.numParameters; parami++) {
            if (this.full2freeMapping.containsKey(parami)) {
                mappedParam = this.full2freeMapping.get(parami);
                hessian2 = this.hessianMatrix2.get(mappedParam, mappedParam);
                // Example: an inverse diagonal of 0.5 with a variance of 2 gives a standard error
                // of 1.
                oneStdErr = Math.sqrt(hessian2 * term1);
                this.stdError[parami] = oneStdErr;
            } else {
                // Fixed parameters report a standard error of 0.
                this.stdError[parami] = 0.0;
            }
        }
    }

    /**
     * Returns the internal array. recomputeStandardError overwrites it in place; a new fit
     * allocates a fresh one.
     */
    public double[] getStdError() {
        return this.stdError;
    }

    /**
     * Hessian Matrix is a function of the point and the curvefit parameters (dimension: parameters x parameters)
     */
    protected void computeHessian(final double lambda) {
        // compute the Hessian in new form (matrix operations),
        CommonOps.multTransB(this.jacobianMatrix, this.jacobianMatrix, this.hessianMatrix);

        // Alpha * 1 is identical to I * 1 + lambda * I
        DenseMatrix64F ones = CommonOps.identity(this.numFitParameters);
        CommonOps.set(ones, 1.0);

        // Together with ones, this builds the multiplier matrix: every entry 1, plus lambda on the
        // diagonal.
        DenseMatrix64F diagonal = CommonOps.identity(this.numFitParameters);
        CommonOps.scale(lambda, diagonal);
        CommonOps.addEquals(diagonal, ones);

        // Multiplies element by element, so only the diagonal of J·Jᵀ is scaled by (1 + lambda)
        // and the off-diagonal terms are kept. With lambda = 1 each diagonal entry doubles; after
        // one rejection (lambda = 10) it grows elevenfold.
        CommonOps.elementMult(this.hessianMatrix, diagonal);
        if (this.TEST && this.SHOW_MATRICES) {
            log.trace("Computed Hessian");
            printMatrix(this.hessianMatrix);
        }
    }

    // Computes the same Hessian directly from the partial derivatives and logs it for comparison
    private void computeTrueHessian(final double lambda, final double[] currentParameters) {
        // Logs only when TEST is also set. Rows and columns cover free parameters in full-index
        // order, which matches the free-index order of computeHessian.
        if (this.TEST) {
            double lambdaCorrection;
            double sum;
            StringBuilder sb = new StringBuilder();
            for (int row = 0; row < this.numParameters; row++) {
                sb.append("\t");
                if (this.full2freeMapping.containsKey(row)) {
                    for (int col = 0; col < this.numParameters; col++) {
                        if (this.full2freeMapping.containsKey(col)) {

                            sum = 0.0;
                            for (int pti = 0; pti < this.numPoints; pti++) {
                                double rvalue = this.function.evaluatePartialDerivative(this.x[pti], currentParameters, row);
                                double cvalue = this.function.evaluatePartialDerivative(this.x[pti], currentParameters, col);
                                sum += rvalue * cvalue;
                            }

                            lambdaCorrection = 0.0;
                            if (row == col) {
                                lambdaCorrection = 1.0 + lambda;
                                sum *= lambdaCorrection;
                            }
                            sb.append(sum);
                            sb.append("\t");
                        }
                    }
                    sb.append("\n");
                }
            }
            sb.append("Correct Hessian with ");
            sb.append(this.numParameters);
            sb.append(" parameters");
            log.trace(sb.toString());
        }
    }

    /**
     * Hessian Matrix is a function of the point and the curvefit parameters (dimension: parameters x parameters)
     */
    protected void computeHessianOriginal(final double lambda) {
        // The Hessian in the original form (element by element)
        double lambdaCorrection = 0.0;
        // Indexes rows and columns by full parameter index with no free mapping. It therefore
        // matches the free-sized hessianMatrix only when no parameter is fixed. Damping is applied
        // as in computeHessian, to the diagonal only.
        double value = 0.0;
        for (int row = 0; row < this.numParameters; row++) {
            for (int col = 0; col < this.numParameters; col++) {
                double sum = 0.0;
                for (int pti = 0; pti < this.numPoints; pti++) {
                    value = this.function.evaluatePartialDerivative(this.x[pti], this.parameters, row) * this.function.evaluatePartialDerivative(this.x[pti], this.parameters, col);
                    sum += value;
                }

                lambdaCorrection = 0.0;
                if (row == col) {
                    lambdaCorrection = 1.0 + lambda;
                    sum *= lambdaCorrection;
                }
                this.hessianMatrix.set(row, col, sum);
            }
        }
    }

    /**
     * Gradient is a function of the point and the curvefit parameters (dimension: free parameters x 1)
     */
    protected void computeGradient(final double[] currentParameters) {
        // Relies on yEstimateVector still holding the estimate that assessFit made for the current
        // parameters, so assessFit must run first in each pass. The result is J·(y − ŷ), with one
        // entry per free parameter.
        CommonOps.sub(this.yVector, this.yEstimateVector, this.tempPointsVector);
        CommonOps.mult(this.jacobianMatrix, this.tempPointsVector, this.gradientVector);

        log.trace("Computed Gradient Vector");
        // The check recomputes y − f(x) directly, so it agrees with the matrix result only while
        // yEstimateVector matches currentParameters.
        if (this.TEST && this.SHOW_MATRICES) {
            log.trace("True Gradient Vector");
            double sum = 0.0;
            StringBuilder sb = new StringBuilder();
            for (int row = 0; row < this.numParameters; row++) {
                if (this.full2freeMapping.containsKey(row)) {
                    sum = 0.0;

                    for (int pti = 0; pti < this.numPoints; pti++) {
                        sum += (this.yVector.get(pti) - this.function.evaluate(this.x[pti], currentParameters)) * this.function.evaluatePartialDerivative(this.x[pti], currentParameters, row);
                    }
                    sb.append(sum);
                    sb.append("\t");
                }
            }
            log.trace(sb.toString());
        }
    }

    /**
     * YEstimate is a function of the point and the curvefit parameters (dimension: points x 1)
     */
    protected void computeYEstimate(final double[] currParameters) {
        // Y Estimates for current parameter set
        double oneValue = 0.0;
        for (int i = 0; i < this.numPoints; i++) {
            oneValue = this.function.evaluate(this.x[i], currParameters);
            this.yEstimateVector.set(i, oneValue);
        }
    }

    // When starting from saved fit parameters, need to compute standard error, to follow similar calculations
    public void recomputeStandardError(final double[] parameters) {
        // Relies on the matrices, mapping, x and y set up by an earlier fit call on this engine.
        // The array must have numParameters entries and is kept as this.parameters for later
        // computations.
        this.parameters = parameters;
        for (int i = 0; i < this.numParameters; i++) {
            this.paramVector.set(i, parameters[i]);
        }
        computeJacobian();
        computeStandardError();
    }

    /**
     * @param lambda       damping factor
     * @param currParameters current parameter set
     * @throws SingularMatrixException if the set of parameters result in a non-invertible matrix
     */
    protected void computeNewParameters(final double lambda, final double[] currParameters) throws SingularMatrixException {
        // To solve for new parameter values, first find X that solves:   A*X=B
        // In matrix form:    ( Hessian * parameters ) = Gradient
        // Where Hessian is the nxn Hessian matrix, Gradient is the nx1 gradient vector and parameters is the solution set
        CommonOps.solve(this.hessianMatrix, this.gradientVector, this.fitTestParamVector);

        // parameters == parameter set we wish to test    (test == DELTA of parameters)
        if (this.TEST && this.SHOW_MATRICES) {
            log.trace("Computed Parameter Vector");
            printMatrix(this.fitTestParamVector);
            ValidationMatrices vm = new ValidationMatrices(this.function, this.full2freeMapping);
            log.trace("Hessian Validation");
            double[][] hessian = vm.computeHessian(this.x, this.y, currParameters, lambda);
            vm.printMatrix(hessian);

            log.trace("Gradient Validation");
            double[] gradient = vm.computeGradient(this.x, this.y, currParameters);
            vm.printVector(gradient);

            log.trace("True Parameter Vector");
            try {
                double[] paramChange = vm.computeParameterChange(hessian, gradient, currParameters);
                vm.printVector(paramChange);
            } catch (RuntimeException runEx) {
                log.error("Runtime exception in JAMA code in computeNewParameters.");
            }
        }
        int parami;
        // Scatters the step into full parameter order, with zero for fixed parameters. Adding
        // paramVector then leaves them at their set values.
        for (parami = 0; parami < this.numParameters; parami++) {
            if (this.full2freeMapping.containsKey(parami) && this.full2freeMapping.get(parami) != null) {
                testParamVector.set(parami, fitTestParamVector.get(this.full2freeMapping.get(parami)));
            } else {
                testParamVector.set(parami, 0.0);
            }
        }
        log.trace("TestParamVector ");

        // Add the previous parameters back into the newly found parameters
        CommonOps.addEquals(testParamVector, this.paramVector);
        // testParameters is a new array each pass, separate from the caller's array.
        this.testParameters = convertToDoubleVector(this.testParamVector);
    }

    /**
     * @param x           Dose value input vector
     * @param currParameters Parameters to test
     * @return the sum of squared residuals
     */
    protected double assessFit(final double[] x, final double[] currParameters) {
        // Calculate the sum of squared residuals for a given curvefit
        // The result matrix is 1 x 1 (r^T * r)
        computeYEstimate(currParameters);
        CommonOps.sub(this.yVector, this.yEstimateVector, this.tempPointsVector);
        // rᵀr with r = y − ŷ: a 1 × 1 result holding the sum of squared residuals.
        CommonOps.multTransA(this.tempPointsVector, this.tempPointsVector, this.result);

        if (this.TEST) {
            log.trace("Params: ");
            printParams(currParameters);

            // Check the calculation
            double yEst;
            double sumsq = 0.0;
            // The x argument is only read by this check; the returned value uses the stored
            // vectors and this.x.
            for (int i = 0; i < x.length; i++) {
                yEst = this.function.evaluate(x[i], currParameters);
                sumsq += Math.pow(yEst - this.yVector.get(i), 2.0);
            }
            log.trace("assessFit actual " + this.result.get(0) + "\tcheck: " + sumsq);
        }
        return (this.result.get(0));
    }

    protected void printParams(final double[] currentParameters) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.numParameters; i++) {
            sb.append(this.function.getParameterName(i));
            sb.append(" = ");
            sb.append(currentParameters[i]);
            sb.append("\t");
        }
        log.debug(sb.toString());
    }

    /**
     * Copies the tested full vector into paramVector, then mirrors it into the parameters array
     * passed to fit.
     */
    protected void acceptTestParameters() {
        System.arraycopy(this.testParamVector.data, 0, this.paramVector.data, 0, this.numParameters);
        updateDoubleVecParameters();
    }

    protected void setupDataStructures(final double[] x, final double[] y, final double[] parameters) {
        this.numParameters = parameters.length;
        this.numPoints = x.length;
        this.testParameters = new double[this.numParameters];
        this.stdError = new double[this.numParameters];

        // Construct matrices so the rest of the calculation is speedier
        this.paramVector = new DenseMatrix64F(this.numParameters, 1);
        this.xVector = new DenseMatrix64F(this.numPoints, 1);
        this.yVector = new DenseMatrix64F(this.numPoints, 1);
        this.yEstimateVector = new DenseMatrix64F(this.numPoints, 1);
        this.hessianMatrix = new DenseMatrix64F(this.numFitParameters, this.numFitParameters);
        this.hessianMatrix2 = new DenseMatrix64F(this.numFitParameters, this.numFitParameters);
        this.identityMatrix = new DenseMatrix64F(this.numFitParameters, this.numFitParameters);
        this.gradientVector = new DenseMatrix64F(this.numFitParameters, 1);
        this.tempParamVector = new DenseMatrix64F(this.numFitParameters, 1);
        this.testParamVector = new DenseMatrix64F(this.numParameters, 1);
        this.fitTestParamVector = new DenseMatrix64F(this.numFitParameters, 1);
        this.result = new DenseMatrix64F(1, 1);

        // Matrix used to calculate new parameters
        this.tempPointsVector = new DenseMatrix64F(this.numPoints, 1);

        this.jacobianMatrix = new DenseMatrix64F(this.numFitParameters, this.numPoints);
    }

    protected void initializeDataStructures(final double[] x, final double[] y, final double[] parameters) {
        // Set the constants for the fitting process up
        // Copy current parameter vector into paramVector
        // Check for any constants, and integrate them into the paramVector so they are used in computations
        String paramName;
        for (int i = 0; i < this.numParameters; i++) {
            paramName = this.function.getParameterName(i);
            if (this.fitSettings.containsKey(paramName) && this.fitSettings.get(paramName) != null) {
                parameters[i] = this.fitSettings.get(paramName);
            }
            this.paramVector.set(i, parameters[i]);
        }
        for (int i = 0; i < this.numPoints; i++) {
            this.xVector.set(i, x[i]);
            this.yVector.set(i, y[i]);
        }
    }

    /**
     * Checks to see if fitting process has converged/completed.
     *
     * @param loopNumber        the iteration number
     * @param fitAssessmentPre  a previous curvefit assessment value
     * @param fitAssessmentPost a current curvefit assessment value
     * @return true if an ending condition has been met
     * @throws ConvergenceException if the maximum iterations has been reached
     */
    protected boolean meetsEndCondition(final int loopNumber, final double fitAssessmentPre, final double fitAssessmentPost)
            throws ConvergenceException {
        // Comparisons with NaN are false, so a NaN sum of squares never ends the fit here; only
        // the loop limit stops it.
        if (fitAssessmentPost < this.terminationChiSq) {
            // ie, if Chi-square is good enough (small enough), we have sand'ed the best
            return true;
        } else if (Math.abs(fitAssessmentPre - fitAssessmentPost) < this.terminationChiSq) {
            // ie, if Chi-square is not improving enough (small enough), we have sand'ed the best
            return true;
        } else if (loopNumber > this.maxLoops) {
            // If max number of loops are exceeded throw ConvergenceException to the parent function
            log.warn("ConvergenceException: failed to converge in " + loopNumber + " loops with Chisq = " + Math.abs(fitAssessmentPre - fitAssessmentPost));

            // Standard errors are computed at the last accepted parameters before throwing, so
            // getParameters and getStdError hold values for those parameters after a
            // ConvergenceException.
            computeJacobian();
            computeStandardError();

            throw new ConvergenceException("Fitting engine failed to converge in " + loopNumber + " loops with Chisq = " + Math.abs(fitAssessmentPre - fitAssessmentPost), loopNumber);
        }
        return false;
    }

    /**
     * @return a vector of the curve fit parameters
     */
    public double[] getParameters() {
        // Returns a copy, so changing it does not affect the engine.
        double[] parameterVector = new double[this.numParameters];
        for (int i = 0; i < this.numParameters; i++) {
            parameterVector[i] = this.paramVector.get(i);
        }
        return parameterVector;
    }

    protected double[] convertToDoubleVector(final DenseMatrix64F vec) {
        // Convert an n x 1 matrix to a double vector
        int len = vec.getNumElements();
        double[] outputVec = new double[len];
        for (int i = 0; i < len; i++) {
            outputVec[i] = vec.get(i);
        }
        return outputVec;
    }

    protected void updateDoubleVecParameters() {
        // Update function curve fit parameters
        for (int i = 0; i < this.numParameters; i++) {
            this.parameters[i] = this.paramVector.get(i);
        }
    }

    public void printParams(final Function function, final double[] params) {
        for (int i = 0; i < params.length; i++) {
            log.debug(function.getParameterName(i) + "\t" + params[i]);
        }
    }

    protected void printMatrix(final DenseMatrix64F mtx) {
        StringBuilder sb = new StringBuilder();
        for (int rowi = 0; rowi < mtx.numRows; rowi++) {
            sb.append("\t");
            for (int coli = 0; coli < mtx.numCols; coli++) {
                sb.append(mtx.get(rowi, coli));
                sb.append("\t");
            }
            log.debug(sb.toString());
            sb.setLength(0);
        }
    }

    /**
     * Settings take effect on the next fit, since lambdaInit is read only when fit starts. Missing
     * keys keep the current values.
     */
    public void updateFitConstants(final HashMap<String, Double> fitConstants) {
        if (fitConstants.containsKey("TERMINATION_CHISQ")) {
            this.terminationChiSq = fitConstants.get("TERMINATION_CHISQ");
        }
        if (fitConstants.containsKey("MAX_LOOPS")) {
            // Rounded to the nearest int, e.g. 29.6 becomes 30.
            this.maxLoops = (int) Math.round(fitConstants.get("MAX_LOOPS"));
        }
        if (fitConstants.containsKey("LAMBDA_FACTOR")) {
            this.lambdaFactor = fitConstants.get("LAMBDA_FACTOR");
        }
        if (fitConstants.containsKey("LAMBDA_INIT")) {
            this.lambdaInit = fitConstants.get("LAMBDA_INIT");
        }
    }

    public static void mainEC50(final String[] argv) {
        // Generate a function and a fittingEngine
        Function ec50Function = new EC50();
        FittingEngine fittingEngine = new FittingEngine(ec50Function);

        // Generate some test data and generate a parameters vector with random error
        // EC50
        int numPoints = 10;
        double xStart = 1.0e-9;
        double xFactor = 5.0;
        double[] x = new double[numPoints];
        double[] y = new double[numPoints];
        double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
        trueParams[0] = 5.0;
        trueParams[1] = 105.0;
        trueParams[2] = -5.0;
        trueParams[3] = 1.1;
        // A fixed seed gives the same noisy data, and so the same fit, on every run.
        Random random = new Random(123456);
        for (int i = 0; i < numPoints; i++) {
            // x is log10 of a five-fold series: −9 at i = 0, about −8.30 at i = 1, about −2.71 at
            // i = 9.
            x[i] = Math.log10(xStart * Math.pow(xFactor, i));
            y[i] = ec50Function.evaluate(x[i], trueParams) + (random.nextGaussian() * 5.0);
        }

        System.out.println("i\tX\tY");
        for (int i = 0; i < x.length; i++) {
            System.out.println(i + "\t" + x[i] + "\t" + y[i]);
        }
        // Create an array of fittable parameters
        double[] testParams = ec50Function.initializeParameters(x, y, new Double[EC50.NUMBER_OF_PARAMETERS]);

        // Create a Key hash to fix a parameter value
        HashMap<String, Double> fitSettings = new HashMap<>();

        // Perform the fit
        try {
            fittingEngine.fit(x, y, testParams, fitSettings);
        } catch (Exception ex) {
            System.out.println("Error in fit: " + ex.getMessage());
        }
        fittingEngine.printParams(ec50Function, fittingEngine.getParameters());
    }

    public static void mainEC50withoutTop(final String[] argv) {
        // Generate a function and a fittingEngine
        Function ec50Function = new EC50();
        FittingEngine fittingEngine = new FittingEngine(ec50Function);

        // Generate some test data and generate a parameters vector with random error
        // EC50
        int numPoints = 7;
        double xStart = 1.0e-9;
        double xFactor = 5.0;
        double[] x = new double[numPoints];
        double[] y = new double[numPoints];
        double[] trueParams = new double[EC50.NUMBER_OF_PARAMETERS];
        trueParams[0] = 5.0;
        trueParams[1] = 105.0;
        trueParams[2] = -5.0;
        trueParams[3] = 1.2;
        Random random = new Random(123456);
        for (int i = 0; i < numPoints; i++) {
            // Same series over seven points, ending near −4.81 at i = 6.
            x[i] = Math.log10(xStart * Math.pow(xFactor, i));
            y[i] = ec50Function.evaluate(x[i], trueParams) + (random.nextGaussian() * 5.0);
        }

        System.out.println("i\tX\tY");
        for (int i = 0; i < x.length; i++) {
            System.out.println(i + "\t" + x[i] + "\t" + y[i]);
        }
        // Create an array of fittable parameters
        double[] testParams = ec50Function.initializeParameters(x, y, new Double[EC50.NUMBER_OF_PARAMETERS]);

        // Create a Key hash to fix a parameter value
        HashMap<String, Double> fitSettings = new HashMap<>();
        // Fixing Top (the parameter named Max) leaves it out of the free set; fit writes 105.0 into
        // testParams and keeps it there.
        fitSettings.put("Max", 105.0);

        // Perform the fit
        try {
            fittingEngine.fit(x, y, testParams, fitSettings);
        } catch (Exception ex) {
            System.out.println("Error in fit: " + ex.getMessage());
        }
        fittingEngine.printParams(ec50Function, fittingEngine.getParameters());
    }


    /**
     * @param argv main parameter.
     */
    public static void main(final String[] argv) {
        // Only the fixed-Top (Max) example runs.
        mainEC50withoutTop(argv);
    }
}
