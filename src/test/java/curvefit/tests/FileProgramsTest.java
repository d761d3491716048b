package curvefit.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs each file program through its main on the example files, each of which holds two or three
 * compounds, one with a response cell that is not a number. Output files go to the working
 * directory.
 */
public class FileProgramsTest {

	private static final String[] PLATEAU_COLUMNS = {"DosesLPlateau", "DosesBetweenPlateaus", "DosesRPlateau"};

	private static File example(String name) {
		return new File(System.getProperty("basedir", ".."), "examples/" + name);
	}

	/**
	 * Checks one output row per compound, the fitted column near the generated value, and filled
	 * plateau columns. Returns the rows, header first.
	 */
	private static List<String[]> assertOutput(String outputFile, String fittedColumn, double[] generated,
			double relativeTolerance) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(outputFile).toPath())) {
			rows.add(line.split("\t"));
		}
		List<String> header = Arrays.asList(rows.get(0));
		assertEquals(generated.length + 1, rows.size());
		for (int i = 0; i < generated.length; i++) {
			String[] row = rows.get(i + 1);
			double fitted = Double.parseDouble(row[header.indexOf(fittedColumn)]);
			assertEquals(fittedColumn + " of row " + (i + 1), generated[i], fitted, Math.abs(generated[i]) * relativeTolerance);
			for (String column : PLATEAU_COLUMNS) {
				assertNotEquals(column, "null", row[header.indexOf(column)]);
			}
		}
		return rows;
	}

	/**
	 * Writes a copy of an example with one column moved to the end of each row, so that a row
	 * where that column is blank ends in an empty cell. Returns the copy's path.
	 */
	private static String withColumnLast(String name, String column) throws IOException {
		List<String> lines = new ArrayList<>();
		int index = -1;
		for (String line : Files.readAllLines(example(name).toPath())) {
			List<String> cells = new ArrayList<>(Arrays.asList(line.split("\t", -1)));
			index = index < 0 ? cells.indexOf(column) : index;
			cells.add(cells.remove(index));
			lines.add(String.join("\t", cells));
		}
		File copy = new File("last_column_" + name);
		Files.write(copy.toPath(), lines);
		return copy.getPath();
	}

	private static String cell(List<String[]> rows, int row, String column) {
		return rows.get(row)[Arrays.asList(rows.get(0)).indexOf(column)];
	}

	@Test
	public void sigmoidalFileTest() throws IOException {
		SigmoidalFileTest.main(new String[]{example("sigmoidal.txt").getPath(), "sigmoidal_out.txt"});
		List<String[]> rows = assertOutput("sigmoidal_out.txt", "EC50", new double[]{-7.0, -6.0, -7.5}, 0.02);
		assertEquals("R1003", rows.get(3)[0]);
		assertNotEquals("null", rows.get(1)[Arrays.asList(rows.get(0)).indexOf("lowerMonotonicity")]);

		// A copied column left blank reads as blank at the end of a row too
		SigmoidalFileTest.main(new String[]{withColumnLast("sigmoidal.txt", "IC50 SE"), "sigmoidal_out.txt"});
		assertOutput("sigmoidal_out.txt", "EC50", new double[]{-7.0, -6.0, -7.5}, 0.02);
	}

	@Test
	public void tightBindingFileTest() throws IOException {
		TightBindingFileTest.main(new String[]{example("tightbinding.txt").getPath(), "tightbinding_out.txt"});
		List<String[]> rows = assertOutput("tightbinding_out.txt", "Ki", new double[]{2e-9, 2e-8}, 0.15);
		// R2001 marks one of its 24 wells Y
		assertEquals("23", cell(rows, 1, "numFittedPoints"));

		TightBindingFileTest.main(new String[]{withColumnLast("tightbinding.txt", "TB Ki SE"), "tightbinding_out.txt"});
		assertOutput("tightbinding_out.txt", "Ki", new double[]{2e-9, 2e-8}, 0.15);
	}

	@Test
	public void tightBindingFileTestNonCompetitive() throws IOException {
		TightBindingFileTestNonCompetitive.main(new String[]{example("noncompetitive.txt").getPath(), "noncompetitive_out.txt"});
		List<String[]> rows = assertOutput("noncompetitive_out.txt", "Ki", new double[]{3e-9, 3e-8}, 0.15);
		assertEquals("NC-2", rows.get(2)[0]);
		// NC-1 marks one of its 24 wells Y
		assertEquals("23", cell(rows, 1, "numFittedPoints"));
	}

	@Test
	public void tightBindingFileTestUnCompetitive() throws IOException {
		TightBindingFileTestUnCompetitive.main(new String[]{example("uncompetitive.txt").getPath(), "uncompetitive_out.txt"});
		List<String[]> rows = assertOutput("uncompetitive_out.txt", "Ki", new double[]{2e-9, 1e-8}, 0.15);
		assertEquals("UC-2", rows.get(2)[0]);
	}

	@Test
	public void tightBindingFileTestParametersHonoursExcludedWells() throws IOException {
		Files.copy(example("tightbinding.txt").toPath(),
				new File("e:\\Work\\LevenbergMarquardt\\RobinTBData\\CHK1CALIPR_E_Ki_v1-1227714-1626814.cpf").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		TightBindingFileTestParameters.main(new String[0]);
		List<String[]> rows = assertOutput("e:\\Work\\LevenbergMarquardt\\RobinTBData\\results1625814Param.txt", "Ki",
				new double[]{2e-9, 2e-8}, 0.15);
		List<String> header = Arrays.asList(rows.get(0));
		// The first compound marks its sixteenth well Y
		assertEquals("[15]", rows.get(1)[header.indexOf("allRemovedIndices")]);
		assertEquals("[]", rows.get(1)[header.indexOf("outlierIndices")]);
		assertEquals("23", rows.get(1)[header.indexOf("numFittedPoints")]);
		assertEquals("CPD-2002", rows.get(2)[header.indexOf("Name")]);
	}

	@Test
	public void tightBindingSyntheticFileTest() throws IOException {
		String input = "H:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\analystRound2\\Sample_new_singleton.txt";
		Files.copy(example("synthetic.txt").toPath(), new File(input).toPath(), StandardCopyOption.REPLACE_EXISTING);
		TightBindingSyntheticFileTest.main(new String[0]);
		List<String[]> rows = assertOutput(input.replace(".txt", "_myOldNewOutput.txt"), "Ki", new double[]{5e-9, 5e-8}, 0.15);
		assertEquals("S-2", rows.get(2)[0]);
	}
}
