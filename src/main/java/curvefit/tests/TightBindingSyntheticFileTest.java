/*
 * Reads a tab-separated file whose first line names the columns, groups consecutive rows that
 * share a COMPOUND NUMBER, fits each group with a tight-binding competitive inhibition model, and
 * writes one tab-separated row per compound under a header row. runTest drives the read loop and
 * hands each finished group to fitCompound, which parses doses and responses, runs the fitter and
 * writes the results. The name2col field must be built from the header line before any group is
 * fitted, because every column lookup goes through it. The header and the result rows walk the
 * same key arrays, so the output columns stay aligned. main constructs testers for several
 * hard-coded file pairs and calls runTest on one of them.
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

public class TightBindingSyntheticFileTest {
    private String inputFilename;
    private String outputFilename;
    /**
     * Maps each header name to its column index; a name the file lacks makes get return null, and
     * unboxing it throws a NullPointerException that runTest's generic catch prints.
     */
    private HashMap<String, Integer> name2col = new HashMap<>();


    /**
     * These arrays set the output column order for both the header and every result row; a key
     * added to one array shows up in both places.
     */
    private String[] resultKeys1 = new String[] {"Vo", "Ki", "Background", "Eo", "Vo_ROUT", "Ki_ROUT", "Background_ROUT", "Eo_ROUT"};
    private String[] resultKeys2 = new String[] {"Vo_SE", "Ki_SE", "Background_SE", "Eo_SE", "outlierIndices", "numFittedPoints"};
    private String[] assessmentKeys = new String[] {"%R^2",   "curveType",   "lowDoseAvgResponse",   "highDoseAvgResponse",   "sigma",   "minAvgResponse",   "%Outliers",   "increasing",   "maxAvgResponse",   "DosesLPlateau",   "DosesBetweenPlateaus",   "DosesRPlateau",   "monotonicityLeft",   "monotonicityRight",   "NumberOfUniqueDoses",   "CurveFitDF"};
    private String[] tokenKeys = new String[] {"TB Fit Result v0", "TB Fit Result b", "TB Ki", "TB Fit Result E",   "TB Fit Result v0 SE",   "TB Fit Result b SE",   "TB Ki SE",   "TB Fit Result E SE"};

    public TightBindingSyntheticFileTest(String inputFile, String outputFile) {
        this.inputFilename = inputFile;
        this.outputFilename = outputFile;
    }

    /**
     * Groups only contiguous rows, so a compound that reappears after another compound is fitted
     * twice as separate groups; for rows A, A, B the B row triggers the fit of the two A rows.
     */
    public void runTest() {
        BufferedReader br = null;
        FileReader fr = null;

        BufferedWriter bw = null;
        FileWriter fw = null;

        int linenum = 0;
        ArrayList<String> compoundLines = new ArrayList<>();
        String previousCpdName = "";
        int firstLineOfCompound = 0;

        try {
            fr = new FileReader(this.inputFilename);
            br = new BufferedReader(fr);

            fw = new FileWriter(this.outputFilename);
            bw = new BufferedWriter(fw);

            // start with a header line
            printHeaderToFile(bw);

            String line;
            while( (line = br.readLine()) != null ) {
                // The first line is always taken as the header, even if it is blank.
                if (linenum == 0) {
                    this.name2col = this.createHeaderMap(line);
                } else {
                    // Blank lines are skipped but still counted in linenum.
                    if (line.trim().length() > 0) {
                        // The -1 limit keeps trailing empty fields, so indexes still reach columns
                        // at the end of the row when their cells are empty.
                        String[] tokens = line.split("\\t", -1);

                        // if we've started a new compound, AND
                        // if we didn't just start the first compound, fit the previous compound
                        if (!tokens[this.name2col.get("COMPOUND NUMBER")].equals(previousCpdName)) {
                            // The size check skips the first change of compound, which happens
                            // when the first data row is compared against the initial empty name
                            // and nothing has been collected yet.
                            if (compoundLines.size() > 0) {
                                this.fitCompound(bw, compoundLines, firstLineOfCompound);

                                // reset the compounds
                                compoundLines.clear();
                                firstLineOfCompound = linenum;
                            }
                        }
                        compoundLines.add(line);
                        previousCpdName = tokens[this.name2col.get("COMPOUND NUMBER")];
                    }
                }
                linenum++;
            }
            // fit the last compound.
            this.fitCompound(bw, compoundLines, firstLineOfCompound);
            firstLineOfCompound = linenum;

        } catch (FileNotFoundException fnfe) {
            System.out.println("Could not find file " + fnfe.getMessage());
        } catch (IOException ioe) {
            System.out.println("Error reading file " + this.inputFilename + " at line " + linenum);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing the buffered writer flushes the rows it still holds; without it, the end of
            // the output could be lost.
            try {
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


    /**
     * Splits without a limit, so trailing empty header names get no entry; if two columns share a
     * name, the later index wins.
     */
    private HashMap<String, Integer> createHeaderMap(String line) {
        String[] tokens = line.split("\\t");
        HashMap<String, Integer> name2col = new HashMap<>(tokens.length);
        for (int i=0; i < tokens.length; i++) {
            name2col.put(tokens[i], i);
        }
        return name2col;
    }

    /**
     * tokens is reassigned for each row, so when the Name column is written it holds the last row
     * of the group.
     */
    private void fitCompound(BufferedWriter bw, ArrayList<String> compoundLines, int firstLineOfCompound) throws IOException {
        String[] tokens = compoundLines.get(0).split("\\t", -1);

        TightBindingCurveFitter tbCurveFitter = new TightBindingCurveFitter(new TightBindingCompetitiveInhibition());
        // The same fixed S and Km constraints apply to every compound.
        tbCurveFitter.setFitConstraint("S", 0.000041);
        tbCurveFitter.setFitConstraint("Km", 0.000105);

        // fit the compound
        int len = compoundLines.size();
        // Rows whose dose or response fail to parse are skipped without advancing index. Only the
        // first index entries, the rows that parsed, are passed to the fit.
        double[] x = new double[len];
        double[] y = new double[len];

        String[] exclusions = new String[len];

        int doseCol = this.name2col.get("DOSE");
        int responseCol = this.name2col.get("RESPONSE");
        int index = 0;
        // A row shorter than the dose or response column throws ArrayIndexOutOfBoundsException,
        // which is not caught here and ends runTest.
        for (String line : compoundLines) {
            tokens = line.split("\\t", -1);
            try {
                // An empty or non-numeric cell throws NumberFormatException, so the whole row is
                // dropped.
                x[index] = new Double(tokens[doseCol]);
                y[index] = new Double(tokens[responseCol]);
                exclusions[index] = "N";
                index++;
            } catch (NumberFormatException nfe){
                // ignore values that are not simulated.
                System.out.println("Invalid number " + tokens[doseCol] + " or " + tokens[responseCol]);
            }
        }

        boolean useOutlierDetection = true;
        // copyOf trims the arrays to the rows that parsed; for 10 rows with 2 unparsable, index is
        // 8 and each array passed has length 8.
        tbCurveFitter.fit(Arrays.copyOf(x, index), Arrays.copyOf(y, index), Arrays.copyOf(exclusions, index), useOutlierDetection);

        HashMap<String, Object> fitAssessment = tbCurveFitter.getFitAssessment();
        HashMap<String, Object> fitResults = tbCurveFitter.getFitResults();
        InfoWarningError infoWarningError = tbCurveFitter.getInfoWarningError();

        // The Name field must be written before printResultsToFile, which writes the remaining
        // columns of the same line.
        bw.write(tokens[0] + "\t");
        printResults(fitResults, fitAssessment, infoWarningError);
        printResultsToFile(bw, tokens, fitResults, fitAssessment, infoWarningError);
    }


    /**
     * Writes only to the console; the keys come out in HashMap iteration order, which is
     * unspecified.
     */
    private void printResults(HashMap<String, Object> fitResults, HashMap<String,Object> fitAssessment, InfoWarningError infoWarningError) {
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
     * Each name is followed by a tab, matching the data rows; the header has no names for the
     * info, warning and error fields that the rows append.
     */
    private void printHeaderToFile(BufferedWriter bw) throws IOException {
        bw.write("Name" + "\t");
        for (String key : this.resultKeys1) {
            bw.write(key + "\t");
        }
        for (String key : this.resultKeys2) {
            bw.write(key + "\t");
        }
        for (String key : this.assessmentKeys) {
            bw.write(key + "\t");
        }

        bw.write("\n");
    }


    /**
     * A key missing from its map is written as the text null, so the columns still line up.
     */
    private void printResultsToFile(BufferedWriter bw, String[] tokens, HashMap<String, Object> fitResults, HashMap<String,Object> fitAssessment, InfoWarningError infoWarningError) throws IOException {
        for (String key : resultKeys1) {
            bw.write(fitResults.get(key) + "\t");
        }
        for (String key : resultKeys2) {
            bw.write(fitResults.get(key) + "\t");
        }
        for (String key : assessmentKeys) {
            bw.write(fitAssessment.get(key) + "\t");
        }
        // This tab follows the tab after the last assessment, leaving an empty field before the
        // info messages; messages in each of the three fields are each followed by a pipe.
        bw.write("\t");
        for (String info : infoWarningError.getInfo()) {
            bw.write(info + "|");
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
     * Of the testers built here, only the second one has runTest called.
     */
    public static void main(String[] argv) {
        String inFile;
        String outFile;

        inFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\nullCompoundsInput.txt";
        outFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\nullCompoundsOutput.txt";
        TightBindingSyntheticFileTest tightBindingFileTest = new TightBindingSyntheticFileTest(inFile, outFile);

        inFile = "H:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\analystRound2\\Sample_new_singleton.txt";
        outFile = "H:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\analystRound2\\Sample_new_singleton_myOldNewOutput.txt";
        tightBindingFileTest = new TightBindingSyntheticFileTest(inFile, outFile);
        tightBindingFileTest.runTest();

        inFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\analystRound2\\Sample_new_Duplicate.txt";
        outFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\analystRound2\\Sample_new_Duplicate_myOldNewOutput.txt";

        inFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\Analyst results\\TightBinding_Simulated_Singleton.txt";
        outFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\Analyst results\\TightBinding_Simulated_Singleton_myOutput.txt";
        tightBindingFileTest = new TightBindingSyntheticFileTest(inFile, outFile);

        inFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\Analyst results\\TightBinding_Simulated_Singleton_OffsetKi.txt";
        outFile = "h:\\Data\\LevenbergMarquardt\\syntheticTightBindingData\\Analyst results\\TightBinding_Simulated_Singleton_OffsetKi_myOutput.txt";
        tightBindingFileTest = new TightBindingSyntheticFileTest(inFile, outFile);

    }

}
