package curvefit.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import curvefit.FitData;
import curvefit.functions.EC50;
import curvefit.util.DoseResponseIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ExtremeOutlierDetectionTest {

	/**
	 * An EC50 curve (Min 0, Max 100, log EC50 -7.5) at eight doses in duplicate with a little noise;
	 * index 3 (the second dose, on the low plateau) is raised to 60 and index 14 (the last dose, on
	 * the high plateau) lowered to 20.
	 */
	private static ArrayList<DoseResponseIndex> points() {
		double[] doses = FitData.doses(1e-10, 3.0, 8, 2);
		double[] responses = FitData.responses(new EC50(), doses, new double[]{0.0, 100.0, -7.5, 1.0}, 1.0, 17L);
		responses[3] = 60.0;
		responses[14] = 20.0;
		ArrayList<DoseResponseIndex> points = new ArrayList<>();
		for (int i = 0; i < doses.length; i++) {
			points.add(new DoseResponseIndex(doses[i], responses[i], i));
		}
		return points;
	}

	@Test
	public void flagsMiddleAndEndOutliersAndRemovesThem() {
		ArrayList<DoseResponseIndex> points = points();
		ExtremeOutlierDetection detection = new ExtremeOutlierDetection();
		assertEquals(Arrays.asList(3, 14), detection.identifyExtremeOutliers(points));

		ArrayList<DoseResponseIndex> kept = detection.removeExtremeOutliers(points);
		assertEquals(Arrays.asList(3, 14), detection.getOutlierIndices());
		assertEquals(14, kept.size());
		for (DoseResponseIndex point : kept) {
			assertTrue(point.getIndex() != 3 && point.getIndex() != 14);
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
