package curvefit.exceptions;

/**
 * Checked exception that carries how many iterations ran before the fit gave up.
 */
public class ConvergenceException extends Exception {

    private int numLoops;

    public ConvergenceException(String msg, int numLoops) {
        super(msg);
        this.numLoops = numLoops;
    }

    /**
     * Get the number of iterations performed before convergence failure
     * 
     * @return Returns the number of iterations
     */
    public int getNumLoops() {
        return numLoops;
    }
}
