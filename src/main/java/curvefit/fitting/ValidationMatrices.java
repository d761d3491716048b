package curvefit.fitting;

import Jama.Matrix;

import curvefit.functions.Function;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.ejml.alg.dense.decomposition.SingularMatrixException;

/**
 * Computes the Levenberg-Marquardt quantities directly from the basic
 * equations, for comparison with the results computed using matrix math.
 */
public class ValidationMatrices {

    private Function function;
    /**
     * Keys are the full indices of free parameters. Only the keys and size() are read, and compact
     * indices follow ascending key order, not the mapped values.
     */
    private HashMap<Integer, Integer> full2freeMapping;
    /**
     * Log4J instance
     */
    protected static Logger log = Logger.getLogger(CurveFit.class.getName());

    public ValidationMatrices(Function function, HashMap<Integer, Integer> full2freeMapping) {
        this.function = function;
        this.full2freeMapping = full2freeMapping;
    }

    /**
     * Compute the Hessian matrix that will be used by the computeNewParameters
     * method
     *
     * @param lambda lambda factor that controls the convergence
     * @return Hessian Matrix
     */
    public double[][] computeHessian(double[] x, double[] y, double[] params, double lambda) {
        // Unweighted J J^T over the free parameters, without the 1/(1 + r^2) weights or the
        // 2/rsdr^2 factor of ROUTFittingEngine.
        int numParams = params.length;
        int numPoints = x.length;
        // Size comes from size(). A key at or above params.length is counted but never filled,
        // leaving a zero row and column.
        int numFitParams = full2freeMapping.size();
        double hessian[][] = new double[numFitParams][numFitParams];
        int validR = -1;
        for (int r = 0; r < numParams; r++) {
            if (full2freeMapping.containsKey(r)) {
                validR++;
                int validC = -1;
                for (int c = 0; c < numParams; c++) {
                    if (full2freeMapping.containsKey(c)) {
                        validC++;
                        hessian[validR][validC] = 0;
                        for (int i = 0; i < numPoints; i++) {
                            // Both partials are re-evaluated for every entry: numFitParams^2 *
                            // numPoints * 2 calls.
                            double gradr = function.evaluatePartialDerivative(x[i], params, r);
                            double gradc = function.evaluatePartialDerivative(x[i], params, c);
                            hessian[validR][validC] += gradr * gradc;
                        }
                    }
                }
            }
        }
        //add lambda term - used for Levenberg-Marquardt

        for (int r = 0; r < numFitParams; r++) {
            // Same boost as ROUTFittingEngine: the diagonal is multiplied by 1 + lambda, so lambda
            // 0 leaves the matrix unchanged.
            hessian[r][r] *= (1 + lambda);
        }
        return hessian;
    }

    public void printMatrix(double[][] mtx) {
        for (int r = 0; r < mtx.length; r++) {
            System.out.print("\t");
            // Every row is assumed to be as long as row 0.
            for (int c = 0; c < mtx[0].length; c++) {
                System.out.print(mtx[r][c] + "\t");
            }
            System.out.println("");
        }
    }

    public void printVector(double[] vec) {
        System.out.print("\t");
        for (int r = 0; r < vec.length; r++) {
            System.out.print(vec[r] + "\t");

        }
        System.out.println("");
    }

    /**
     * Compute the Gradient matrix that will be used by the computeNewParameters
     * method
     *
     * @param x array of x values
     * @param y array of y values
     * @param params current parameter values
     *
     */
    public double[] computeGradient(double[] x, double[] y, double[] params) {
        int numParams = params.length;
        int numPoints = x.length;
        // Full length, including fixed parameters; computeParameterChange drops the fixed entries.
        // There is no factor 2 and no weighting.
        double[] gradient = new double[numParams];
        for (int r = 0; r < numParams; r++) {
            gradient[r] = 0;
            for (int i = 0; i < numPoints; i++) {
                double yest = function.evaluate(x[i], params);
                double gradr = function.evaluatePartialDerivative(x[i], params, r);
                gradient[r] += (y[i] - yest) * gradr;
            }
        }
        return gradient;
    }

    /**
     * Compute the jacobian matrix
     *
     * @param x x values
     * @param y y values
     * @param params parameter values
     * @return an array of doubles containing the computed Jacobian matrix
     */
    public double[][] computeJacobian(double[] x, double[] y, double[] params) {
        int numParams = params.length;
        int numPoints = x.length;
        // Parameters by points, covering every parameter including fixed ones.
        double[][] jacobian = new double[numParams][numPoints];
        for (int parami = 0; parami < numParams; parami++) {
            double value = 0;
            for (int pti = 0; pti < numPoints; pti++) {
                value = function.evaluatePartialDerivative(x[pti], params, parami);
                jacobian[parami][pti] = value;
            }
        }
        return jacobian;
    }

    /**
     * Solve hessianMatrix * delta = gradientVector linear system for delta
     */
    public double[] computeParameterChange(double[][] hessian, double[] gradient, double[] param) throws SingularMatrixException {
        int numFitParams = hessian.length;
        double[] reducedGradientVec = new double[numFitParams];
        int currIndex = -1;
        for (int i = 0; i < gradient.length; i++) { //apply gradient to only non-fixed parameters
            if (full2freeMapping.containsKey(i)) {
                // Ascending full index, the same order computeHessian uses for rows, so entries
                // line up.
                currIndex++;
                reducedGradientVec[currIndex] = gradient[i];
            }
        }
        log.trace("Gradient length " + gradient.length + "\tHessian size " + hessian.length + "\tParam len = " + param.length);
        try {
            // The column-packed Matrix constructor makes a numFitParams-by-1 vector.
            // getRowPackedCopy flattens the solution into one change per free parameter.
            double[] d = (new Matrix(hessian)).lu().solve(new Matrix(reducedGradientVec, numFitParams)).getRowPackedCopy();
            return d;
        } catch (SingularMatrixException sme) {
            log.error("Caught singular matrix exception in ValidationMatrices.computeParameterChange");
            throw sme;
        }
    }
}
