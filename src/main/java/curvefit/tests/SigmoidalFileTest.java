package curvefit.tests;

import curvefit.util.InfoWarningError;
import curvefit.wrapper.SigmoidalCurveFitter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Reads a tab-separated input file in which each compound's rows are consecutive and share one
 * "SIGHTS Region ID". Each such group is fitted with SigmoidalCurveFitter, and one tab-separated
 * row per group is written to the output file.
 */
public class SigmoidalFileTest {

  private String inputFilename;
  private String outputFilename;
  /**
   * Maps each column heading to its zero-based index and is replaced when the header line is read.
   * Every heading looked up later must exist, or unboxing the null lookup throws
   * NullPointerException.
   */
  private HashMap<String, Integer> name2col = new HashMap<String, Integer>();
  /**
   * printHeaderToFile and printResultsToFile walk these four arrays in the same order, so any
   * change here moves a header and its value together.
   */
  private String[] resultKeys1 = {"Min", "Max", "EC50", "Slope", "Min_ROUT", "Max_ROUT", "EC50_ROUT", "Slope_ROUT"};
  private String[] resultKeys2 = {"Min_SE", "Max_SE", "EC50_SE", "Slope_SE", "outlierIndices", "numFittedPoints"};
  private String[] assessmentKeys = {"%R^2", "curveType", "lowDoseAvgResponse", "highDoseAvgResponse", "sigma", "minAvgResponse", "%Outliers", "increasing", "maxAvgResponse", "DosesLPlateau", "DosesBetweenPlateaus", "DosesRPlateau", "lowerMonotonicity", "upperMonotonicity", "NumberOfUniqueDoses", "CurveFitDF",};
  /**
   * These are input column headings whose values are copied straight through to the output row.
   */
  private String[] tokenKeys = {"Fit Result MIN", "Fit Result MAX", "IC50", "Fit Result SLOPE", "Fit Result MIN SE", "Fit Result MAX SE", "IC50 SE", "Fit Result SLOPE SE"};

  static Logger log = Logger.getLogger(SigmoidalFileTest.class.getName());

  /**
   * Constructor
   *
   * @param inputFilename - full path name of file where the input data is
   * @param outputFilename - full path name of file where the output will be written
   */
  public SigmoidalFileTest(String inputFilename, String outputFilename) {
    this.inputFilename = inputFilename;
    this.outputFilename = outputFilename;
    initLogging();
  }

  public void initLogging() {
    //Set up simple a BasicConfigurator which logs to Console.
    BasicConfigurator.configure();
    PropertyConfigurator.configure("./properties/log4j.properties");

    //Setting this logger's level
    log.setLevel(Level.INFO);

    //Various Level Messages
    log.fatal("Jordan Fatal");
    log.error("Jordan Error");
    log.info("Jordan Info");
    log.debug("Jordan Debug");
    log.trace("Jordan Trace");

    if (log.isDebugEnabled())
      System.out.println("Logging enabled");
    else
      System.out.println("Logging is not enabled.");

  }

  /**
   * Runs the test from start to finish (reads the input file, fits the data, writes the output file)
   */
  public void runTest() {
    // Declared outside the try so the finally block can close whatever was opened.
    BufferedReader br = null;
    FileReader fr = null;
    BufferedWriter bw = null;
    FileWriter fw = null;
    int linenum = 0;

    ArrayList<String> compoundLines = new ArrayList<String>();
    String previousRegionID = "";
    int firstLineOfCompound = 0;

    try {
      fr = new FileReader(inputFilename);
      br = new BufferedReader(fr);
      fw = new FileWriter(outputFilename);
      bw = new BufferedWriter(fw);
      printHeaderToFile(bw);

      int cpdCount = 0;
      for (String line; (line = br.readLine()) != null; ) {

        // linenum counts every physical line, blank ones included, with the header at 0. So
        // firstLineOfCompound is a physical line index.
        if (linenum == 0) {
          // first line is the header.  Read out the column headings
          name2col = createHeaderMap(line);
        } else if (line.trim().length() > 0) {
          // The limit -1 keeps trailing empty fields, so a row ending in blank cells has as many
          // tokens as the header.
          String[] tokens = line.split("\\t", -1);
          // A change of region ID closes the group collected so far. The row that triggered it is
          // added only after the fit.
          if (tokens[name2col.get("SIGHTS Region ID")].equals(previousRegionID) == false) {
            // The list has all the data for a single compound.  Fit it.
            if (compoundLines.size() > 0) {
              // Groups are fitted while fewer than 300,000,000 have been fitted. Past that, only
              // groups whose triggering row (the first row of the next group) has cpdnum "1247"
              // are fitted.
              if (cpdCount < 300000000 || ((name2col.get("cpdnum") != null) && (tokens[name2col.get("cpdnum")].equals("1247")))) {
                fitCompound(bw, compoundLines, firstLineOfCompound);
                cpdCount++;
              }
              // Cleared whether or not the group was fitted, so a skipped group is dropped rather
              // than merged into the next one.
              compoundLines.clear();
              firstLineOfCompound = linenum;
            }
          }
          compoundLines.add(line);
          previousRegionID = tokens[name2col.get("SIGHTS Region ID")];
        }
        linenum++;
      }
      // The loop fits a group only when the next one starts, so the last group is fitted here.
      if (compoundLines.size() > 0) {
        fitCompound(bw, compoundLines, firstLineOfCompound);
      }
    } catch (FileNotFoundException fnfe) {
      // Errors are reported on the console and not rethrown. The output keeps whatever was written
      // before the failure.
      System.out.println("Could not find file " + fnfe.getMessage());
    } catch (IOException ioe) {
      System.out.println("Error reading file " + inputFilename + " at line " + linenum);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (bw != null) {
          // Closing the BufferedWriter flushes buffered rows to the file.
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
   * Reads the header line of the input file and builds a map from column names to column indexes
   *
   * @param line - the first line of the file
   * @return - a map from column names to column indexes
   */
  private HashMap<String, Integer> createHeaderMap(String line) {
    String[] tokens = line.split("\\t");
    // A repeated heading overwrites the earlier one, so the last column with that name wins.
    HashMap<String, Integer> name2col = new HashMap<String, Integer>(tokens.length);
    for (int i = 0; i < tokens.length; i++) {
      name2col.put(tokens[i], i);
    }
    return name2col;
  }

  /**
   * @param bw                 - the output file writer
   * @param compoundLines      - all the data for a given compound
   * @param firstLineOfCompound - the line number of the first line in this compound
   * @throws IOException
   */
  private void fitCompound(BufferedWriter bw, ArrayList<String> compoundLines, int firstLineOfCompound)
      throws IOException {
    // Fit constraints come from the group's first row only, and the other rows are expected to
    // agree.
    String[] tokens = (compoundLines.get(0)).split("\\t", -1);
    SigmoidalCurveFitter sigmoidalCurveFitter = new SigmoidalCurveFitter();

    // set the fixed values for max, min and slope, if they are specified.
    if ((tokens[name2col.get("Fit Constraint MAX")].equals("FIXED")) && (tokens[name2col.get("Fixed MAX Value")].trim().length() > 0)) {
      // A constraint applies only when the column reads exactly "FIXED" and the value is
      // non-blank. An unparsable value is reported and that parameter stays free.
      try {
        double value = (new Double(tokens[name2col.get("Fixed MAX Value")])).doubleValue();
        sigmoidalCurveFitter.setFitConstraint("Max", value);
      } catch (NumberFormatException nfe) {
        System.out.println("Illegal number exception in file for Sigmoidal Constraint Max value" + tokens[name2col.get("Fixed MAX Value")]);
      }
    }
    if ((tokens[name2col.get("Fit Constraint MIN")].equals("FIXED")) && (tokens[name2col.get("Fixed MIN Value")].trim().length() > 0)) {
      try {
        double value = (new Double(tokens[name2col.get("Fixed MIN Value")])).doubleValue();
        sigmoidalCurveFitter.setFitConstraint("Min", value);
      } catch (NumberFormatException nfe) {
        System.out.println("Illegal number exception in file for Sigmoidal Constraint Min value" + tokens[name2col.get("Fixed MIN Value")]);
      }
    }
    if ((tokens[name2col.get("Fit Constraint SLOPE")].equals("FIXED")) && (tokens[name2col.get("Fixed SLOPE Value")].trim().length() > 0)) {
      try {
        double value = (new Double(tokens[name2col.get("Fixed SLOPE Value")])).doubleValue();
        sigmoidalCurveFitter.setFitConstraint("Slope", value);
      } catch (NumberFormatException nfe) {
        System.out.println("Illegal number exception in file for Sigmoidal Constraint Slope value" + tokens[name2col.get("Fixed SLOPE Value")]);
      }
    }

    int len = compoundLines.size();
    double[] x = new double[len];
    double[] y = new double[len];
    String[] exclusions = new String[len];
    int doseCol = name2col.get("Dose");
    int responseCol = name2col.get("Response");
    int excludeCol = name2col.get("Well Excluded");

    int index = 0;
    for (String line : compoundLines) {
      tokens = line.split("\\t", -1);
      // index advances only when both dose and response parse, so rows that parse stay packed at
      // the front.
      try {
        x[index] = (new Double(tokens[doseCol])).doubleValue();
        y[index] = (new Double(tokens[responseCol])).doubleValue();
        // A well marked "Y" is left out of the fit.
        exclusions[index] = tokens[excludeCol];
        index++;
      }
      catch (NumberFormatException nfe) {
        System.out.println("Invalid number " + tokens[doseCol] + " or " + tokens[responseCol]);
      }
    }

    boolean useOutlierDetection = true;
    sigmoidalCurveFitter.fit(Arrays.copyOf(x, index), Arrays.copyOf(y, index), Arrays.copyOf(exclusions, index), useOutlierDetection);
    HashMap<String, Object> fitAssessment = sigmoidalCurveFitter.getFitAssessment();
    HashMap<String, Object> fitResults = sigmoidalCurveFitter.getFitResults();
    InfoWarningError infoWarningError = sigmoidalCurveFitter.getInfoWarningError();

    // tokens now holds the group's last row. The region ID is the same on every row of the group,
    // but the tokenKeys columns written below come from this row.
    bw.write(tokens[name2col.get("SIGHTS Region ID")] + "\t");
    printResults(fitResults, fitAssessment, infoWarningError);
    printResultsToFile(bw, tokens, fitResults, fitAssessment, infoWarningError);
  }

  /**
   * Writes the results to the console
   *
   * @param fitResults     - the fit results
   * @param fitAssessment  - the assessment of the fit
   * @param infoWarningErr - the info, warnings and errors attached to the fit.
   */
  private void printResults(HashMap<String, Object> fitResults, HashMap<String, Object> fitAssessment, InfoWarningError infoWarningErr) {
    // write out the results
    Object value;
    // HashMap iteration order is unspecified, so console order can vary. The file uses the fixed
    // key arrays instead.
    for (String key : fitResults.keySet()) {
      value = fitResults.get(key);
      System.out.println("R: " + key + "\t=>\t" + value);
    }
    for (String key : fitAssessment.keySet()) {
      value = fitAssessment.get(key);
      System.out.println("A: " + key + "\t=>\t" + value);
    }
    for (String info : infoWarningErr.getInfo()) {
      System.out.println("I: " + info);
    }
    for (String warning : infoWarningErr.getWarnings()) {
      System.out.println("W: " + warning);
    }
    for (String error : infoWarningErr.getErrors()) {
      System.out.println("E: " + error);
    }
  }

  /**
   * Write the header line of the output file
   *
   * @param bw - output file writer
   * @throws IOException
   */
  private void printHeaderToFile(BufferedWriter bw) throws IOException {
    // This first column lines up with the region ID that fitCompound writes before each row.
    bw.write("SightsID\t");
    for (String key : resultKeys1) {
      bw.write(key + "\t");
    }
    for (String key : tokenKeys) {
      bw.write(key + "\t");
    }
    for (String key : resultKeys2) {
      bw.write(key + "\t");
    }
    for (String key : assessmentKeys) {
      bw.write(key + "\t");
    }
    bw.write("\n");
  }


  /**
   * Write the output line to the output file, and echo the results to the console
   *
   * @param bw             - output file writer
   * @param tokens         - the data in the input line for this compound
   * @param fitResults     - the fit results
   * @param fitAssessment  - the assessment of the fit
   * @param infoWarningErr - the info, warnings and errors attached to the fit.
   * @throws IOException
   */
  private void printResultsToFile(BufferedWriter bw, String[] tokens, HashMap<String, Object> fitResults,
                                  HashMap<String, Object> fitAssessment, InfoWarningError infoWarningErr)
      throws IOException {
    Object value;
    for (String key : resultKeys1) {
      value = fitResults.get(key);
      // A key absent from the map is written as the text "null".
      bw.write(value + "\t");
    }
    for (String key : tokenKeys) {
      bw.write(tokens[name2col.get(key)] + "\t");
    }
    for (String key : resultKeys2) {
      value = fitResults.get(key);
      bw.write(value + "\t");
    }
    for (String key : assessmentKeys) {
      value = fitAssessment.get(key);
      bw.write(value + "\t");
    }
    // Three message fields follow (info, warnings, errors), with each entry terminated by "|". An
    // empty list leaves its field empty.
    bw.write("\t");
    for (String info : infoWarningErr.getInfo()) {
      bw.write(info + "|");
      System.out.println("I: " + info);
    }
    bw.write("\t");
    for (String warning : infoWarningErr.getWarnings()) {
      bw.write(warning + "|");
      System.out.println("W: " + warning);
    }
    bw.write("\t");
    for (String error : infoWarningErr.getErrors()) {
      System.out.println("E: " + error);
      bw.write(error + "|");
    }
    bw.write("\n");

  }


  public static void main(String[] argv) {
    String inFile;
    String outFile;

    // Only the last pair of assignments takes effect. With arguments, both input and output paths
    // are required.
    if (argv.length == 0) {
      inFile = "h:\\Data\\LevenbergMarquardt\\RobinHaleData\\EGFR_T790M_L858R_Kinase_Glo_Max_IC50-1397814-1397814.cpf";
      outFile = "h:\\Data\\LevenbergMarquardt\\RobinHaleData\\results1397814.txt";
      inFile = "h:\\Data\\LevenbergMarquardt\\RobinHaleData\\EGFR_T790M_L858R_Kinase_Glo_Max_IC50-1327014-1470914.cpf";
      outFile = "h:\\Data\\LevenbergMarquardt\\RobinHaleData\\results1470914.txt";
      inFile = "h:\\Data\\LevenbergMarquardt\\DanaData\\DanaTest1.cpf";
      outFile = "h:\\Data\\LevenbergMarquardt\\DanaData\\DanaTest1out.txt";
    } else if (argv.length == 1) {
      System.out.println("Usage: SigmoidalFileTest inputFile outputFile");
      return;
    } else {
      inFile = argv[0];
      outFile = argv[1];
    }
    SigmoidalFileTest sigmoidalFileTest = new SigmoidalFileTest(inFile, outFile);
    sigmoidalFileTest.runTest();
  }
}
