/*
 * Holds one dose and its response and offers three orderings: the natural order compares
 * responses, treating values closer than EPSILON as equal, while DOSE_ORDER and RESPONSE_ORDER
 * compare doses or responses exactly.
 */
package curvefit.util;

import java.util.Comparator;

public class DoseResponsePoint implements Comparable {
	private double dose;
	private double response;
    /**
     * For example, responses 1e-20 and 2e-20 differ by 1e-20, which is below this bound, so
     * compareTo returns 0.
     */
    public static final double EPSILON = 1E-18;

	public DoseResponsePoint(double dose, double response) {
		this.dose = dose;
		this.response = response;
	}
	
	
	public double getDose() {
		return this.dose;
	}

    public void setDose(double dose) { this.dose = dose; }

	public double getResponse() {
		return this.response;
	}


    public void setResponse(double response) { this.response = response; }

    // this will sort in ascending order (from lowest response to highest response)
    public int compareTo(Object otherObject) {
        // Comparable is raw, so an argument that is not a DoseResponsePoint throws
        // ClassCastException here.
        DoseResponsePoint otherPoint = (DoseResponsePoint)otherObject;

        if (Math.abs(otherPoint.response - this.response) < EPSILON) {
            return 0;
        } else {
            if (otherPoint.response > this.response)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Compares doses exactly; a NaN dose fails both tests and compares equal to every dose.
     */
    public static final Comparator<DoseResponsePoint> DOSE_ORDER =
            new Comparator<DoseResponsePoint>() {
                public int compare(DoseResponsePoint p1, DoseResponsePoint p2) {
                    if (p1.getDose() < p2.getDose())
                        return -1;
                    else if (p1.getDose() > p2.getDose())
                        return 1;
                    else
                        return 0;
            }
    };

    /**
     * Unlike compareTo, there is no tolerance: responses that differ at all are ordered.
     */
    public static final Comparator<DoseResponsePoint> RESPONSE_ORDER =
            new Comparator<DoseResponsePoint>(){
                public int compare(DoseResponsePoint p1, DoseResponsePoint p2) {
                    if (p1.getResponse() < p2.getResponse())
                        return -1;
                    else if (p1.getResponse() > p2.getResponse())
                        return 1;
                    else
                        return 0;
                }
            };
}
