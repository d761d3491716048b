package curvefit.util;

/**
 * A DoseResponsePoint that also carries the point's index in the caller's dose and response
 * arrays, so that points can be traced back after sorting and filtering.
 */
public class DoseResponseIndex extends DoseResponsePoint {
	private int index;

	public DoseResponseIndex(double dose, double response, int index) {
		super(dose, response);
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}
}
