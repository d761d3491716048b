package curvefit.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import curvefit.util.DoseResponseIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ExtremeOutlierDetectionTest {

	/**
	 * Eight doses in duplicate rising from 0 to 100 in steps of about 14; index 7 (a middle dose)
	 * is raised to 90 and index 14 (the last dose) lowered to 20.
	 */
	private static ArrayList<DoseResponseIndex> points() {
		ArrayList<DoseResponseIndex> points = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			double response = 100.0 * (i / 2) / 7.0;
			if (i == 7) {
				response = 90.0;
			} else if (i == 14) {
				response = 20.0;
			}
			points.add(new DoseResponseIndex(1e-9 * Math.pow(3.0, i / 2), response, i));
		}
		return points;
	}

	@Test
	public void flagsMiddleAndEndOutliersAndRemovesThem() {
		ArrayList<DoseResponseIndex> points = points();
		ExtremeOutlierDetection detection = new ExtremeOutlierDetection();
		assertEquals(Arrays.asList(7, 14), detection.identifyExtremeOutliers(points));

		ArrayList<DoseResponseIndex> kept = detection.removeExtremeOutliers(points);
		assertEquals(Arrays.asList(7, 14), detection.getOutlierIndices());
		assertEquals(14, kept.size());
		for (DoseResponseIndex point : kept) {
			assertTrue(point.getIndex() != 7 && point.getIndex() != 14);
		}
	}

	@Test
	public void thresholdsFromAMapChangeWhatIsFlagged() {
		HashMap<String, Double> thresholds = new HashMap<>();
		thresholds.put("EXTREME_OUTLIERS_HIGH_THRESHOLD", 80.0);
		thresholds.put("EXTREME_OUTLIERS_LOW_ENDPOINT_THRESHOLD", -90.0);
		assertTrue(new ExtremeOutlierDetection(thresholds).identifyExtremeOutliers(points()).isEmpty());
	}
}
