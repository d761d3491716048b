/*
 * Reads a tab-separated file of dose/response rows, groups consecutive rows sharing a "compound"
 * value, fits each group with a tight-binding non-competitive-inhibition model and writes one
 * result row per group. runTest reads the first line into name2col and buffers each group for
 * fitCompound, which runs the fit and passes the output to printResultsToFile. The output header
 * and rows both begin with a compound column, then the result, input-column, second result and
 * assessment keys in the same order.
 */
package curvefit.tests;

import curvefit.functions.TightBindingNonCompetitiveInhibition;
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

/**
 * Test for tight binding on Non competitive data<br>
 */
public class TightBindingFileTestNonCompetitive {
    private String inputFilename;
    private String outputFilename;
    /**
     * Header text to column index; lookups unbox, so a missing column name throws a
     * NullPointerException that runTest's generic catch reports.
     */
    private HashMap<String, Integer> name2col;
    private String[] resultKeys1 = {"Vo", "Ki", "Background", "Eo", "Vo_ROUT", "Ki_ROUT", "Background_ROUT", "Eo_ROUT"};
    private String[] resultKeys2 = {"Vo_SE", "Ki_SE", "Background_SE", "Eo_SE", "outlierIndices", "numFittedPoints"};
    private String[] assessmentKeys = {"%R^2","curveType","lowDoseAvgResponse","highDoseAvgResponse","sigma","minAvgResponse","%Outliers","increasing","maxAvgResponse","DosesLPlateau","DosesBetweenPlateaus","DosesRPlateau","monotonicityLeft","monotonicityRight","NumberOfUniqueDoses","CurveFitDF"};
    /**
     * These name input columns copied verbatim into each output row; the input must contain every
     * one of them.
     */
    private String[] tokenKeys = {"Vo","Ki","Eo","Background","Vo_SE","Ki_SE","Background_SE","R square"};

    public TightBindingFileTestNonCompetitive(String inputFilename, String outputFilename) {
        this.name2col = new HashMap<String, Integer>();
        this.inputFilename = inputFilename;
        this.outputFilename = outputFilename;
    }

    /**
     * Same single pass as the competitive variant, except that groups break on the "compound"
     * column.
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

            // Written before reading, so an empty input still yields a header row.
            printHeaderToFile(bw);

            // Go through the file and for each compound call fitCompound()
            while ((line = br.readLine()) != null) {

                if (linenum == 0) {
                    // Create the header map
                    name2col = createHeaderMap(line);

                } else {
                    // Blank lines are skipped but still advance linenum.
                    if (line.trim().length() > 0) {
                        tokens = line.split("\\t", -1);

                        // A group closes only when adjacent rows differ and something is buffered;
                        // compounds A, B, A yield three separate fits.
                        if (!tokens[name2col.get("compound")].equals(previousRegionID) && compoundLines.size() > 0) {
                            fitCompound(bw, compoundLines, firstLineOfCompound);

                            // Clear previous compound
                            compoundLines.clear();

                            // Keep track of the linenum of the first line of new compound
                            firstLineOfCompound = linenum;

                        }
                        compoundLines.add(line);
                        previousRegionID = tokens[name2col.get("compound")];

                    }
                }
                linenum++;
            }   // end line delimited loop

            // Fit the last compound
            if (compoundLines.size() > 0) {
                // The final group has no following row to trigger it, so it is fitted here.
                fitCompound(bw, compoundLines, firstLineOfCompound);
            }

        } catch (FileNotFoundException fnfe) {
            System.out.println("Could not find file " + fnfe.getMessage());
        } catch (IOException ioe) {
            System.out.println("Error reading file " + inputFilename + " at line " + linenum);
        } catch (Exception ex) {
            // Covers runtime failures such as a missing column; rows already written remain in the
            // output.
            ex.printStackTrace();
        } finally {
            try {
                // The buffered writer is closed first so pending output is flushed.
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
        // Trailing empty header names are dropped, and a repeated name maps to its last column.
        String[] tokens = line.split("\\t");
        HashMap<String, Integer> name2col = new HashMap<String, Integer>(tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            name2col.put(tokens[i], i);
        }
        return (name2col);
    }

    /**
     * Only Eo can be constrained, and only from the group's first row; everything else is left to
     * the fitter.
     */
    private void fitCompound(BufferedWriter bw, ArrayList<String> compoundLines, int firstLineOfCompound) throws IOException {
        double[] x, y;
        int responseCol, doseCol, index;
        TightBindingCurveFitter tbCurveFitter = new TightBindingCurveFitter(new TightBindingNonCompetitiveInhibition());

        String[] tokens = compoundLines.get(0).split("\\t", -1);
        double value;

        // The constraint is skipped if the column is absent or holds "null" in any case; a blank
        // value reaches the parser, fails and leaves Eo free.
        if(name2col.containsKey("Eo Constraint") && !tokens[name2col.get("Eo Constraint")].equalsIgnoreCase("null")) {
            try {
                value = new Double(tokens[name2col.get("Eo Constraint")]);
                tbCurveFitter.setFitConstraint("Eo",value);
            } catch(NumberFormatException nfe) {
                System.out.println("Illegal number exception in file for constrained E value" + tokens[name2col.get("Eo Constraint")]);
            }
        }

        int len = compoundLines.size();
        x = new double[len];
        y = new double[len];
        String[] exclusions = new String[len];

        doseCol = name2col.get("Dose");
        responseCol = name2col.get("Response");
        int exclCol = name2col.get("Well Excluded");

        index = 0;

        // Rows with an unparsable dose or response are skipped without advancing index, keeping
        // dose, response and exclusion arrays aligned.
        for (String line : compoundLines) {
            tokens = line.split("\\t", -1);
            try{
                x[index] = new Double(tokens[doseCol]);
                y[index] = new Double(tokens[responseCol]);
                exclusions[index] = tokens[exclCol];
                index++;
            } catch(NumberFormatException nfe) {
                System.out.println("Invalid number " + tokens[doseCol] + " or " + tokens[responseCol]);
            }
        }

        boolean useOutlierDetection = true;
        // copyOf trims each array to the rows that parsed.
        tbCurveFitter.fit(Arrays.copyOf(x, index), Arrays.copyOf(y, index), Arrays.copyOf(exclusions, index), useOutlierDetection);
        HashMap<String, Object> fitAssessment = tbCurveFitter.getFitAssessment();
        HashMap<String, Object> fitResults = tbCurveFitter.getFitResults();
        InfoWarningError infoWarningError = tbCurveFitter.getInfoWarningError();
        printResults(fitResults, fitAssessment, infoWarningError);
        // tokens now holds the group's last row, so this writes that row's first column under the
        // "Compound" header.
        bw.write(tokens[0] + "\t");
        printResultsToFile(bw, tokens, fitResults, fitAssessment, infoWarningError);

    }

    /**
     * Prints results, assessments and messages to the console only.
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
     * The leading "Compound" column matches the value fitCompound writes before each row; message
     * columns get no header.
     */
    private void printHeaderToFile(BufferedWriter bw) throws IOException{
        // Print header
        bw.write("Compound\t");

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
     * Absent keys print as "null". Three message columns follow, each message ending in "|", and
     * the extra leading tab leaves one empty column after the assessments.
     */
    private void printResultsToFile(BufferedWriter bw, String[] tokens, HashMap<String, Object> fitResults, HashMap<String, Object> fitAssessment, InfoWarningError infoWarningError) throws IOException {
        // Print results
        // print fit result categories w2 output file

        for(String key : resultKeys1){
            bw.write(fitResults.get(key) + "\t");
        }

        for(String key : tokenKeys){
            // Input columns are read from the group's last row.
            bw.write(tokens[name2col.get(key)] + "\t");
        }

        for(String key : resultKeys2){
            bw.write(fitResults.get(key) + "\t");
        }

        for(String key : assessmentKeys){
            bw.write(fitAssessment.get(key) + "\t");
        }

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
     * No arguments selects built-in default paths; one argument prints usage and returns;
     * otherwise the first two arguments are the input and output files.
     */
    public static void main(String[] argv) {
        String inFile, outFile;
        if (argv.length == 0) {
            inFile = "h:\\Data\\LevenbergMarquardt\\SampleNonCompetitiveDAta\\prismInputTable.txt";
            outFile = "h:\\Data\\LevenbergMarquardt\\SampleNonCompetitiveDAta\\prismOutputTable.txt";
        } else if (argv.length == 1) {
            System.out.println("Usage: TightBindingFileTestNonCompetitive inputFile outputFile");
            return;
        } else {
            inFile = argv[0];
            outFile = argv[1];
        }
        TightBindingFileTestNonCompetitive tightBindingFileTest = new TightBindingFileTestNonCompetitive(inFile, outFile);
        tightBindingFileTest.runTest();
    }
}
