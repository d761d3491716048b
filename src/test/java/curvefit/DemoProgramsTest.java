/*
 * Runs the project's demo main methods and checks text they write to standard output or to log4j.
 * Before each test, standard output is redirected into a byte buffer and a writer appender is
 * attached to the root logger; after each test, both are undone. output() joins the printed text
 * and then the logged text, so checks use contains and never rely on the order between the two
 * streams.
 */
package curvefit;

import static org.junit.Assert.assertTrue;

import curvefit.assessment.ExtremeOutlierDetection;
import curvefit.fitting.FittingEngine;
import curvefit.fitting.ROUTFittingEngine;
import curvefit.functions.TightBindingCompetitiveInhibition;
import curvefit.tests.TestTightBindingForms;
import curvefit.wrapper.GenericCurveFitter;
import curvefit.wrapper.SigmoidalCurveFitter;
import curvefit.wrapper.TightBindingCurveFitter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the programs that fit or print stored data, reading what they print and log.
 */
public class DemoProgramsTest {

	/**
	 * Kept so release() can put back the real standard output once a test ends.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final StringWriter logged = new StringWriter();
	/**
	 * The "%m%n" layout writes only the message and a newline, so checks match the logged text
	 * with no level or logger prefix.
	 */
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), logged);

	@Before
	public void capture() {
		System.setOut(new PrintStream(printed, true));
		// Attaching to the root logger catches any logger that passes events up to the root's
		// appenders.
		Logger.getRootLogger().addAppender(appender);
	}

	@After
	public void release() {
		System.setOut(console);
		// JUnit builds a new instance for each test, so each test adds its own appender, and it
		// must be removed here or the appenders pile up on the root logger.
		Logger.getRootLogger().removeAppender(appender);
	}

	private String output() {
		return printed.toString() + logged.toString();
	}

	@Test
	public void tightBindingFormsPrintsBothFormsAndASecondDerivative() {
		TestTightBindingForms.main(new String[0]);
		assertTrue(output().contains("2nd derivatives"));
		assertTrue(output().contains("Value of 2nd deriv at 1.405164297805814 is "));
		TightBindingCompetitiveInhibition.main(new String[0]);
		assertTrue(output().contains("x = 1.4051642978058214\ty = "));
	}

	@Test
	public void fitterDemosPrintResultsAssessmentAndMessages() {
		SigmoidalCurveFitter.main(new String[0]);
		// Min and Max are fixed at 0.1 and 0.9
		assertTrue(output().contains("\tMax = 0.9\n"));
		assertTrue(output().contains("\tMin = 0.1\n"));
		TightBindingCurveFitter.main(new String[0]);
		GenericCurveFitter.main(new String[0]);
		String out = output();
		// Splitting into four pieces means the marker occurs three times across the three demos'
		// combined output.
		assertTrue(out.split("Resulting values: ").length == 4);
		assertTrue(out.split("Fit Assessment").length == 4);
		assertTrue(out.contains("%R^2\t"));
	}

	@Test
	public void engineDemosFixMaxAt105() {
		FittingEngine.main(new String[0]);
		ROUTFittingEngine.main(new String[0]);
		String[] lines = output().split("\n");
		int fixed = 0;
		for (String line : lines) {
			// Only lines that are exactly this text count, and two are required across the two
			// engine demos.
			if (line.equals("Max\t105.0")) {
				fixed++;
			}
		}
		assertTrue(fixed == 2);
	}

	@Test
	public void routDemoFlagsPlantedOutlier() {
		ROUTFittingEngine.mainEC50(new String[0]);
		// The planted point has the largest residual, the last of the ten sorted candidates
		assertTrue(output().contains("Outlier: 9"));
	}

	@Test
	public void extremeOutlierDemoFlagsItsThreeOutliers() {
		ExtremeOutlierDetection.main(new String[0]);
		for (String index : new String[]{"20\t-50.0", "2\t-100.0", "32\t-200.0"}) {
			assertTrue(output().contains("Outlier index " + index));
		}
	}
}
