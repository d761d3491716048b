package curvefit.fitting;

import org.apache.log4j.Logger;

/**
 * This is the OutlierCandidate model class.
 */

public class OutlierCandidate implements Comparable {
    /**
     * −1 marks an index that has not been set.
     */
    private int index = -1;
    private double residual = 0.0;

    public static final double EPSILON = 1.0e-9;

    protected static Logger log = Logger.getLogger(OutlierCandidate.class.getName());

    /**
     * Default constructor.
     */
    public OutlierCandidate() {
        // Just the default constructor
    }

    /**
     * @param index    the array index of this model.
     * @param residual the residual value.
     */
    public OutlierCandidate(final int index, final double residual) {
        this.index = index;
        this.residual = residual;
    }

    /**
     * @return the array index of this model.
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * @param index the array index of this model.
     */
    public void setIndex(final int index) {
        this.index = index;
    }

    /**
     * @return residual the residual value.
     */
    public double getResidual() {
        return this.residual;
    }

    /**
     * @param residual the value to set
     */
    public void setResidual(final double residual) {
        this.residual = residual;
    }

    /**
     * @param other the object to compare to
     */
    @Override
    public int compareTo(final Object other) {
        // Residuals closer than EPSILON compare equal. The cast throws ClassCastException for any
        // other type.
        if (Math.abs(((OutlierCandidate) other).getResidual() - this.residual) < EPSILON) {
            return 0;
        } else if (((OutlierCandidate) other).getResidual() > this.residual) {
            return -1;
        } else {
            return 1;
        }
    }
}
