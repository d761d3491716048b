/*
 * Reads a tab-separated file of dose/response rows, groups consecutive rows that share a "SIGHTS
 * Region ID", fits each group with a tight-binding competitive-inhibition model and writes one
 * tab-separated result row per group. runTest drives the pass: the first line becomes the column
 * map in name2col, which every later lookup depends on. Each finished group goes to fitCompound,
 * which sets fixed constraints from the group's first row, gathers the numeric points and runs the
 * fitter. printResultsToFile then writes its columns in the same key order that printHeaderToFile
 * used for the header.
 */
package curvefit.tests;

import curvefit.functions.TightBindingCompetitiveInhibition;
import curvefit.util.InfoWarningError;
import curvefit.wrapper.TightBindingCurveFitter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TightBindingFileTest {
    private String inputFilename;
    private String outputFilename;
    /**
     * Maps header text to column index; it is replaced when the first line is read, and each
     * lookup is unboxed, so a column name missing from the header throws a NullPointerException.
     */
    private HashMap<String, Integer> name2col;
    /**
     * The header and every data row iterate these arrays in the same order, so reordering or
     * editing one array changes both consistently, but the arrays must stay aligned with the keys
     * the fitter produces.
     */
    private String[] resultKeys1 = {"Vo", "Ki", "Background", "Eo", "Vo_ROUT", "Ki_ROUT", "Background_ROUT", "Eo_ROUT"};
    private String[] resultKeys2 = {"Vo_SE", "Ki_SE", "Background_SE", "Eo_SE", "outlierIndices", "numFittedPoints"};
    private String[] assessmentKeys = {"%R^2","curveType","lowDoseAvgResponse","highDoseAvgResponse","sigma","minAvgResponse","%Outliers","increasing","maxAvgResponse","DosesLPlateau","DosesBetweenPlateaus","DosesRPlateau","monotonicityLeft","monotonicityRight","NumberOfUniqueDoses","CurveFitDF"};
    /**
     * Unlike the other key arrays, these name input-file columns whose text is copied unchanged
     * into the output rather than fit results.
     */
    private String[] tokenKeys = {"TB Fit Result v0","TB Fit Result b","TB Ki","TB Fit Result E","TB Fit Result v0 SE","TB Fit Result b SE","TB Ki SE","TB Fit Result E SE"};

    public TightBindingFileTest(String inputFilename, String outputFilename) {
        this.name2col = new HashMap<String, Integer>();
        this.inputFilename = inputFilename;
        this.outputFilename = outputFilename;
    }

    /**
     * Streams the input once, buffering one group of lines at a time, and calls fitCompound
     * whenever the region ID changes and once more at end of file.
     */
    public void runTest() {
        BufferedReader br = null;
        FileReader fr = null;
        BufferedWriter bw = null;
        FileWriter fw = null;
        String line;
        String[] tokens;
        int linenum = 0;
        ArrayList<String> compoundLines = new ArrayList<String>();
        String previousRegionID = "";
        int firstLineOfCompound = 0;

        try {
            fr = new FileReader(inputFilename);
            br = new BufferedReader(fr);

            fw = new FileWriter(outputFilename);
            bw = new BufferedWriter(fw);

            // The header is written before any input is read, so even an empty input file yields
            // an output file with a header row.
            printHeaderToFile(bw);

            // Go through the file and for each compound call fitCompound()
            while ((line = br.readLine()) != null) {

                // The first line is always taken as the header, whatever it contains.
                if (linenum == 0) {
                    // Create the header map
                    name2col = createHeaderMap(line);

                } else {
                    // Blank lines are skipped but still counted in linenum.
                    if (line.trim().length() > 0) {
                        // The -1 limit keeps trailing empty fields, so indices taken from the
                        // header stay valid when the last cells of a row are blank.
                        tokens = line.split("\\t", -1);

                        // A group ends only when the ID changes between adjacent rows and
                        // something is buffered, so the first data row never triggers a fit; IDs
                        // A, A, B, A give three groups: A, B and A again.
                        if (!tokens[name2col.get("SIGHTS Region ID")].equals(previousRegionID) && compoundLines.size() > 0) {
                            fitCompound(bw, compoundLines, firstLineOfCompound);

                            // Clear previous compound
                            compoundLines.clear();

                            // Keep track of the linenum of the first line of new compound
                            firstLineOfCompound = linenum;

                        }
                        compoundLines.add(line);
                        previousRegionID = tokens[name2col.get("SIGHTS Region ID")];

                    }
                }
                linenum++;
            }   // end line delimited loop

            // Fit the last compound
            if (compoundLines.size() > 0) {
                // The loop only fits a group when the next one starts, so the final group is
                // fitted here.
                fitCompound(bw, compoundLines, firstLineOfCompound);
            }

        } catch (FileNotFoundException fnfe) {
            System.out.println("Could not find file " + fnfe.getMessage());
        } catch (IOException ioe) {
            System.out.println("Error reading file " + inputFilename + " at line " + linenum);
        } catch (Exception ex) {
            // This also catches the NullPointerException from a missing column name; any rows
            // already written stay in the output file.
            ex.printStackTrace();
        } finally {
            try {
                // The buffered writer is closed first so its pending output is flushed before the
                // underlying file writer closes.
                if (bw != null) {
                    bw.close();
                    fw.close();
                }
                if (br != null) {
                    br.close();
                    fr.close();
                }
            } catch (IOException ioe) {
                System.out.println("Failed to close files");
            }
        }
    }

    private HashMap<String, Integer> createHeaderMap(String line) {
        // Without the -1 limit trailing empty header names are dropped, and with a duplicate name
        // the later column wins because put overwrites.
        String[] tokens = line.split("\\t");
        HashMap<String, Integer> name2col = new HashMap<String, Integer>(tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            name2col.put(tokens[i], i);
        }
        return (name2col);
    }

    /**
     * Constraints come only from the group's first row, while points come from every row that
     * parses; the fitter is created fresh per group so no constraint carries over.
     */
    private void fitCompound(BufferedWriter bw, ArrayList<String> compoundLines, int firstLineOfCompound) throws IOException {
        double[] x, y;
        int responseCol, doseCol, index;
        String[] tokens = compoundLines.get(0).split("\\t", -1);
        double value;

        TightBindingCurveFitter tbCurveFitter = new TightBindingCurveFitter(new TightBindingCompetitiveInhibition());

        // The constraint applies only when the flag is exactly "FIXED" (case-sensitive) and the
        // value is not blank; an unparsable value leaves the parameter free and only prints a
        // message.
        if (tokens[name2col.get("Ki Fit Constraint V0")].equals("FIXED") && tokens[name2col.get("Ki Constraint V0 Value")].trim().length() > 0) {
            try {
                value = new Double(tokens[name2col.get("Ki Constraint V0 Value")]);
                tbCurveFitter.setFitConstraint("Vo", value);
            } catch (NumberFormatException nfe) {
                System.out.println("Illegal number exception in file for Ki Constraint Vo value" + tokens[name2col.get("Ki Constraint V0 Value")]);
            }
        }

        if (tokens[name2col.get("Ki Fit Constraint B")].equals("FIXED") && tokens[name2col.get("Ki Constraint B Value")].trim().length() > 0) {
            try {
                value = new Double(tokens[name2col.get("Ki Constraint B Value")]);
                tbCurveFitter.setFitConstraint("Background", value);
            } catch (NumberFormatException nfe) {
                System.out.println("Illegal number exception in file for constrained Background value" + tokens[name2col.get("Ki Constraint B Value")]);
            }
        }

        if (tokens[name2col.get("TB Fit Constraint E")].equals("FIXED") && tokens[name2col.get("TB Constraint E Value")].trim().length() > 0) {
            try {
                value = new Double(tokens[name2col.get("TB Constraint E Value")]);
                tbCurveFitter.setFitConstraint("Eo", value);
            } catch (NumberFormatException nfe) {
                System.out.println("Illegal number exception in file for constrained E value" + tokens[name2col.get("TB Constraint E Value")]);
            }
        }

        // S and Km are always constrained: taken from the row when present, otherwise a fixed
        // default is used.
        if (tokens[name2col.get("CI Fit Result S")].trim().length() > 0) {
            try {
                value = new Double(tokens[name2col.get("CI Fit Result S")]);
                tbCurveFitter.setFitConstraint("S", value);
            } catch (NumberFormatException nfe) {
                // If the value is present but unparsable, S is left unset; the default below is
                // used only for a blank cell.
                System.out.println("Illegal number exception in file for constrained S value" + tokens[name2col.get("CI Fit Result S")]);
            }
        } else {
            System.out.println("Filling in an S value manually: 4.1E-5");
            tbCurveFitter.setFitConstraint("S", 4.1E-5);
        }

        // Km follows the same rule as S: a blank cell gets the default, an unparsable one gets no
        // constraint.
        if (tokens[name2col.get("CI Fit Result Km")].trim().length() > 0) {
            try {
                value = new Double(tokens[name2col.get("CI Fit Result Km")]);
                tbCurveFitter.setFitConstraint("Km", value);
            } catch (NumberFormatException nfe) {
                System.out.println("Illegal number exception in file for Constrainted Kmvalue" + tokens[name2col.get("CI Fit Result Km")]);
            }
        }else {
         System.out.println("Filling in an Km value manually: 1.05E-4");
            tbCurveFitter.setFitConstraint("Km", 1.05E-4);
        }

        int len = compoundLines.size();
        x = new double[len];
        y = new double[len];
        String[] exclusions = new String[len];

        doseCol = name2col.get("Dose");
        responseCol = name2col.get("Response");
        int exclCol = name2col.get("Well Excluded");

        index = 0;

        // A row whose dose or response fails to parse is skipped without advancing index; its
        // exclusion flag is stored only after both numbers parse, so the three arrays stay
        // aligned. With 5 rows and one bad, index ends at 4.
        for (String line : compoundLines) {
            tokens = line.split("\\t", -1);
            try {
                x[index] = new Double(tokens[doseCol]);
                y[index] = new Double(tokens[responseCol]);
                exclusions[index] = tokens[exclCol];
                index++;
            } catch (NumberFormatException nfe) {
                System.out.println("Invalid number " + tokens[doseCol] + " or " + tokens[responseCol]);
            }
        }

        boolean useOutlierDetection = true;
        // copyOf trims the arrays to index, dropping the unused slots left by skipped rows.
        tbCurveFitter.fit(Arrays.copyOf(x, index), Arrays.copyOf(y, index), Arrays.copyOf(exclusions, index), useOutlierDetection);
        HashMap<String, Object> fitAssessment = tbCurveFitter.getFitAssessment();
        HashMap<String, Object> fitResults = tbCurveFitter.getFitResults();
        InfoWarningError infoWarningError = tbCurveFitter.getInfoWarningError();
        printResults(fitResults, fitAssessment, infoWarningError);
        // After the loop tokens holds the group's last row, so the token columns written come from
        // that row, not the first.
        printResultsToFile(bw, tokens, fitResults, fitAssessment, infoWarningError);
    }

    /**
     * Console-only dump of every result and assessment entry plus the fitter's messages; it writes
     * nothing to the file.
     */
    private void printResults(HashMap<String, Object> fitResults, HashMap<String, Object> fitAssessment, InfoWarningError infoWarningError) {
        for (String key : fitResults.keySet()) {
            System.out.println("R: " + key + "\t=>\t" + fitResults.get(key));
        }

        for (String key : fitAssessment.keySet()) {
            System.out.println("A: " + key + "\t=>\t" + fitAssessment.get(key));
        }
        for (String info : infoWarningError.getInfo()) {
            System.out.println("I: " + info);
        }
        for (String warning : infoWarningError.getWarnings()) {
            System.out.println("W: " + warning);
        }
        for (String error : infoWarningError.getErrors()) {
            System.out.println("E: " + error);
        }

    }

    /**
     * Each key is followed by a tab, including the last, and no header is written for the message
     * columns that data rows append.
     */
    private void printHeaderToFile(BufferedWriter bw) throws IOException{
        // Print header

        for(String key : resultKeys1){
            bw.write(key + "\t");
        }

        for(String key : tokenKeys){
            bw.write(key + "\t");
        }

        for(String key : resultKeys2){
            bw.write(key + "\t");
        }

        for(String key : assessmentKeys){
            bw.write(key + "\t");
        }
        bw.write("\n");
    }

    /**
     * Keys missing from a result map are written as "null" by string concatenation. After the
     * fixed columns come three tab-separated message columns, each message ending in "|", so infos
     * "a" and "b" give "a|b|".
     */
    private void printResultsToFile(BufferedWriter bw, String[] tokens, HashMap<String, Object> fitResults, HashMap<String, Object> fitAssessment, InfoWarningError infoWarningError) throws IOException {
        // Print results
        // print fit result categories w2 output file

        for(String key : resultKeys1){
            bw.write(fitResults.get(key) + "\t");
        }

        for(String key : tokenKeys){
            bw.write(tokens[name2col.get(key)] + "\t");
        }

        for(String key : resultKeys2){
            bw.write(fitResults.get(key) + "\t");
        }

        for(String key : assessmentKeys){
            bw.write(fitAssessment.get(key) + "\t");
        }

        // This tab follows the trailing tab of the assessment columns, leaving one empty column
        // before the info column.
        bw.write("\t");
        for (String info : infoWarningError.getInfo()) {
            bw.write(info + "|");
            // Messages are also echoed to the console here, in addition to printResults.
            System.out.println("I: " + info);
        }
        bw.write("\t");
        for (String warning : infoWarningError.getWarnings()) {
            bw.write(warning + "|");
            System.out.println("W: " + warning);
        }
        bw.write("\t");
        for (String error : infoWarningError.getErrors()) {
            System.out.println("E: " + error);
            bw.write(error + "|");
        }

        bw.write("\n");

    }

    /**
     * With no arguments built-in default paths are used; exactly one argument prints usage and
     * exits; from two on, the first two are used and the rest ignored.
     */
    public static void main(String[] argv) {
        String inFile, outFile;
        if (argv.length == 0) {
            inFile = "h:\\Data\\LevenbergMarquardt\\SampleTBData\\CHK1CALIPR_E_Ki_v1-1227714-1626814.cpf";
            outFile = "h:\\Data\\LevenbergMarquardt\\SampleTBData\\results1625814.txt";
        } else if (argv.length == 1) {
            System.out.println("Usage: TightBindingFileTest inputFile outputFile");
            return;
        } else {
            inFile = argv[0];
            outFile = argv[1];
        }
        TightBindingFileTest tightBindingFileTest = new TightBindingFileTest(inFile, outFile);
        tightBindingFileTest.runTest();
    }
}
