/*
 * Reads a tab-separated table whose first line names its columns, splits the later rows into runs
 * of consecutive rows that share the same "SIGHTS Region ID", and fits each run with a
 * TightBindingCurveFitter over a TightBindingCompetitiveInhibition function. runTest drives the
 * read loop and hands each finished run to fitCompound. fitCompound turns constraint columns of
 * the run's first row into fitter constraints, collects dose, response and exclusion values, and
 * fits without outlier detection. It then logs the outcome and writes one output row. name2col is
 * filled from the header before any fitCompound call, and the header and row writers walk the same
 * four key arrays in the same order so columns line up.
 */
package curvefit.tests;

import curvefit.functions.Function;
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

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TightBindingFileTestParameters
{	
	private String inputFilename;
	private String outputFilename;
	
	/**
	 * Replaced with a new TightBindingCompetitiveInhibition on each fitCompound call, which also
	 * builds a new fitter, so no fit state carries from one group to the next.
	 */
	private Function function;
	
	/**
	 * Maps each header name to its zero-based column index and stays empty until runTest reads the
	 * first line; a lookup of a name the header lacks unboxes null and throws.
	 */
	private HashMap<String, Integer> name2col = new HashMap<String, Integer>();
	
	/**
	 * Vo	Ki	Background	Eo	Vo_ROUT	Ki_ROUT	Background_ROUT	Eo_ROUT	Vo_SE	Ki_SE	Background_SE	Eo_SE		
	 */
	private String[] resultKeys1 = {"Vo", "Ki", "Background", "Eo", "Vo_ROUT", "Ki_ROUT", "Background_ROUT", "Eo_ROUT"};
	/**
	 * Fit-result keys written after the copied input columns; a key absent from the result map is
	 * written as the text "null".
	 */
	private String[] resultKeys2 = {"Vo_SE", "Ki_SE", "Background_SE", "Eo_SE", "outlierIndices", "allRemovedIndices", 
			"numFittedPoints"};
	/**
	 * Keys read from the fitter's assessment map, written in this order as the last named columns
	 * of each row.
	 */
	private String[] assessmentKeys = { "%R^2", "curveType", "lowDoseAvgResponse", "highDoseAvgResponse", "sigma", "Ki_%CV", "minAvgResponse", 
			"%Outliers", "increasing", "maxAvgResponse", "DosesLPlateau", "DosesBetweenPlateaus", "DosesRPlateau", "LoBendPt", "HiBendPt", 
			"monotonicityLeft", "monotonicityRight", "NumberOfUniqueDoses", "CurveFitDF" };
	
	/**
	 * Input columns copied through unchanged; they come from the last row of the group, because
	 * fitCompound leaves its tokens variable pointing there.
	 */
	private String[] tokenKeys = { "Name",  "TB Fit Result v0", "TB Fit Result b", "TB Ki", "TB Fit Result E", "TB Fit Result v0 SE", 
			"TB Fit Result b SE", "TB Ki SE", "TB Fit Result E SE" };
	
	static Logger log = Logger.getLogger( TightBindingFileTestParameters.class.getName() );
	
	/**
	 * Also configures log4j at construction through initLogging.
	 */
	public TightBindingFileTestParameters( String inputFilename, String outputFilename, boolean logging )
	{
		this.inputFilename = inputFilename;
		this.outputFilename = outputFilename;
		initLogging();
	}
	
	/**
	 * Does not configure log4j.
	 */
	public TightBindingFileTestParameters( String inputFilename, String outputFilename )
	{
		this.inputFilename = inputFilename;
		this.outputFilename = outputFilename;
	}
	
	
	/**
	 * Applies the basic console setup, then overlays settings from a properties file at a path
	 * relative to the working directory, and pins this class's logger to INFO. The probe messages
	 * that follow, one per level, show which levels reach the appenders; at INFO the debug and
	 * trace ones are dropped by this logger.
	 */
	public void initLogging()
	{
	BasicConfigurator.configure();
	PropertyConfigurator.configure("./properties/log4j.properties");
	log.setLevel( Level.INFO );
	
	log.fatal("Sam Fatal");
	log.error("Sam Error");
	log.info("Sam Info");
	log.debug("Sam Debug");
	log.trace("Sam Trace");
	
	if (log.isDebugEnabled()){
		System.out.println( "Logging enabled" );
	} else{
		System.out.println("Logging is not enabled.");
	}
	}
	
	/**
	 * Streams the input once: the header line builds name2col, and each later non-blank line joins
	 * the current group. A change of region ID first sends the previous group to fitCompound, then
	 * adds the new line. Grouping is by adjacency, so region IDs A, A, B, A give three fits of
	 * two, one and one rows.
	 */
	public void runTest()
	{
	    BufferedReader br = null;
	    FileReader fr = null;
	    BufferedWriter bw = null;
	    FileWriter fw = null;
	    int linenum = 0;	
	    ArrayList<String> compoundLines = new ArrayList<String>();
	    String previousRegionID = "";
	    int firstLineOfCompound = 0;
	    
		try
		{
			fr = new FileReader( inputFilename );
			br = new BufferedReader( fr );
			
			// The output file is opened before any data is read, so it is created or overwritten
			// even when the input holds no data rows.
			fw = new FileWriter( outputFilename );
	        bw = new BufferedWriter( fw );
	        
	        // print header line
	        printHeaderToFile( bw );
	        
			String line;
			while ( (line = br.readLine() ) != null )
			{
				// Only the first physical line is treated as the header; blank lines after it are
				// skipped but still counted in linenum.
				if ( linenum == 0 )
				{
					name2col = createHeaderMap( line );
				}
				else
				{
					if ( line.trim().length() > 0 )
					{
						// The -1 limit keeps trailing empty fields, so a row ending in blank
						// columns still has an entry at every header index.
						String[] tokens = line.split("\\t", -1);
						if ( !tokens[ name2col.get( "SIGHTS Region ID" ) ].equals( previousRegionID ) )
						{
							// The size check stops the first data row, whose ID always differs
							// from the initial empty string, from fitting an empty group.
							if ( compoundLines.size() > 0 )
							{
								fitCompound( bw, compoundLines, firstLineOfCompound );
								compoundLines.clear();
								firstLineOfCompound = linenum;
							}
						}
						compoundLines.add( line );
						
						previousRegionID = tokens[ name2col.get( "SIGHTS Region ID" ) ];
					}
				}
				
				linenum++;
			} 
			// The last group has no following ID change, so it is flushed here once input ends.
			if ( compoundLines.size() > 0 )
			{
				fitCompound( bw, compoundLines, firstLineOfCompound );
			}
		}
		catch ( FileNotFoundException fnfe )
		{
			log.error( "Could not find file " + fnfe.getMessage() );
		}
		catch ( IOException ioe )
		{
			log.error( "Error reading file " + inputFilename + " at line " + linenum );
		}
		catch ( Exception ex )
		{
			// Runtime failures, such as a looked-up column missing from the header or a row
			// shorter than the header, end the run here; the files are still closed below.
			ex.printStackTrace();
		}
		finally
		{
		  try 
		  {
			 if ( bw != null )
			 {
		         // Closing the BufferedWriter flushes its buffer; without this the last rows
		         // written would not reach the file.
		         bw.close();
		         fw.close();
			 }

	         if ( br != null )
	         {
	            br.close();
	            fr.close();
	         }
		  }
		  catch ( IOException ioe )
		  {
			log.error("Failed to close files");
		  }	      
		}
	}
	
	/**
	 * A repeated header name keeps its later index, and split without a limit drops trailing empty
	 * names.
	 */
	private HashMap<String, Integer> createHeaderMap( String line )
	{
		String[] tokens = line.split("\\t");
		HashMap<String, Integer> name2col = new HashMap<String, Integer>( tokens.length );
		
		for ( int i = 0; i < tokens.length; i++ )
			name2col.put( tokens[i], i );
		
		return name2col;
	}
	
	/**
	 * Constraint columns are read only from the group's first row. Vo, Background and Eo are fixed
	 * only when the flag column equals exactly "FIXED" and the value column is non-blank; an
	 * unparsable value is logged and that parameter stays free.
	 */
	private void fitCompound( BufferedWriter bw, ArrayList<String> compoundLines, int firstLineOfCompound ) throws IOException
	{
		String[] tokens = compoundLines.get( 0 ).split("\\t", -1);
		
		function = new TightBindingCompetitiveInhibition();
		TightBindingCurveFitter tbCurveFitter = new TightBindingCurveFitter( function );
				
		/* check for constrained parameters */
		if ( tokens[ name2col.get( "Ki Fit Constraint V0" ) ].equals( "FIXED" ) )
		{
			if ( tokens[ name2col.get( "Ki Constraint V0 Value" ) ].trim().length() > 0  )
			{
				try 
				{
					double value = new Double( tokens[ name2col.get( "Ki Constraint V0 Value" ) ] );
					tbCurveFitter.setFitConstraint( "Vo", value );
				}
				catch( NumberFormatException nfe )
				{
					log.warn( "Illegal number exception in file for Ki Constraint Vo value" + tokens[ name2col.get( "Ki Constraint V0 Value" ) ] );
				}
			}	
		}
	
		if ( tokens[ name2col.get( "Ki Fit Constraint B" ) ].equals( "FIXED" ) )
		{
			if ( tokens[ name2col.get( "Ki Constraint B Value" ) ].trim().length() > 0  )
			{
				try 
				{
					double value = new Double( tokens[ name2col.get( "Ki Constraint B Value" ) ] );
					tbCurveFitter.setFitConstraint( "Background", value );
				}
				catch( NumberFormatException nfe )
				{
					log.warn( "Illegal number exception in file for constrained Background value" + tokens[ name2col.get( "Ki Constraint B Value" ) ] );
				}
			}	
		}
		
		if ( tokens[ name2col.get( "TB Fit Constraint E" ) ].equals( "FIXED" ) )
		{
			if ( tokens[ name2col.get( "TB Constraint E Value" ) ].trim().length() > 0  )
			{
				try 
				{
					double value = new Double( tokens[ name2col.get( "TB Constraint E Value" ) ] );
					tbCurveFitter.setFitConstraint( "Eo", value );
				}
				catch( NumberFormatException nfe )
				{
					log.warn( "Illegal number exception in file for constrained E value" + tokens[ name2col.get( "TB Constraint E Value" ) ] );
				}
			}	
		} 
		
		// S and Km take the file value when the column is non-blank and parses, and the hard-coded
		// default in the else branch when it is blank; a non-blank value that fails to parse is
		// logged and left unset, not defaulted.
		if ( tokens[ name2col.get( "CI Fit Result S" ) ].trim().length() > 0 )
		{
			try
			{
				double value = new Double( tokens[ name2col.get( "CI Fit Result S" ) ] );
				tbCurveFitter.setFitConstraint( "S", value );
			}
			catch ( NumberFormatException nfe )
			{
				log.warn( "Illegal number exception in file for constrained S value" + tokens[ name2col.get( "CI Fit Result S" ) ] );
			}
		}
		else
			tbCurveFitter.setFitConstraint( "S", 4.1e-05 );
		
		if ( tokens[ name2col.get( "CI Fit Result Km" ) ].trim().length() > 0 )
		{
			try
			{
				double value = new Double( tokens[ name2col.get( "CI Fit Result Km" ) ] );
				tbCurveFitter.setFitConstraint( "Km", value );
			}
			catch ( NumberFormatException nfe )
			{
				log.warn( "Illegal number exception in file for Constrainted Kmvalue" + tokens[ name2col.get( "CI Fit Result Km" ) ] );
			}
		}
		else
			tbCurveFitter.setFitConstraint( "Km", 1.05e-04 );
		
		// assemble data
		int len = compoundLines.size();
		// Arrays are sized for every row, but only rows whose dose and response both parse advance
		// index, and Arrays.copyOf below trims to that filled prefix. For example, 12 rows with
		// one non-numeric response give three arrays of 11.
		double[] x = new double[len];
		double[] y = new double[len];
		String[] exclusions = new String[len];
		
		int doseCol = name2col.get( "Dose" );
		int responseCol = name2col.get( "Response" );
		int exclusionCol = name2col.get( "Well Excluded" );
		int index = 0;
		
		for ( String line : compoundLines )
		{
			tokens = line.split("\\t", -1);
			
			try
			{
				x[index] = new Double( tokens[ doseCol ] );
				y[index] = new Double( tokens[ responseCol ] );
				exclusions[index] = tokens[exclusionCol];
				index++;
			}
			catch ( NumberFormatException nfe )
			{
				log.error( "Invalid number " + tokens[doseCol] + " or " + tokens[responseCol] );
			}
		}
		
		boolean useOutlierDetection = false;
		// The returned map supplies the result columns; assessment and messages are read from the
		// same fitter after fit returns.
		HashMap<String, Object> fitResults = tbCurveFitter.fit( Arrays.copyOf(x, index), Arrays.copyOf(y, index), Arrays.copyOf(exclusions, index), useOutlierDetection );

		HashMap<String, Object> fitAssessmentResults = tbCurveFitter.getFitAssessment();
		InfoWarningError infoWarningError = tbCurveFitter.getInfoWarningError();
		
		printResults( fitResults, fitAssessmentResults, infoWarningError );
		// tokens still holds the last row of the group here, and that row supplies the copied
		// input columns.
		printResultsToFile( bw, tokens, fitResults, fitAssessmentResults, infoWarningError );	
	}

	/**
	 * Entries are logged in HashMap iteration order, which has no fixed sequence, followed by each
	 * info, warning and error message.
	 */
	private void printResults( HashMap<String, Object> fitResults, 
			HashMap<String, Object> fitAssessment, InfoWarningError infoWarningError )
	{
		for ( String key : fitResults.keySet() )
			log.info("R: " + key + "\t=>\t" + fitResults.get( key ) );
		for ( String key : fitAssessment.keySet() )
			log.info("A: " + key + "\t=>\t" + fitAssessment.get( key ) );

		for ( String info : infoWarningError.getInfo() )
			log.info("I: " + info );
		
		for ( String warning : infoWarningError.getWarnings() )
			log.info("W: " + warning );
		
		for ( String error : infoWarningError.getErrors() )
			log.info("E: " + error );
	}
	
	/**
	 * Writes a tab after every name, the last included, then a newline; this order must stay the
	 * same as in printResultsToFile.
	 */
	private void printHeaderToFile( BufferedWriter bw ) throws IOException
	{
		 for ( String key : resultKeys1 )
         {
      	   bw.write( key + "\t" );
         }
		 
		 for ( String key : tokenKeys )
	     {
   	       bw.write( key + "\t" );
         }
		 
         for ( String key : resultKeys2 )
         {
      	   bw.write( key + "\t" );
         }
         
         for ( String key : assessmentKeys )
         {
      	   bw.write( key + "\t" );
         }
		 
         bw.write( "\n" );
	}
	
	/**
	 * Values follow the header order, and missing map entries print as "null". After the
	 * assessment columns come three more fields holding the info, warning and error messages, each
	 * message ended by "|"; the header gives these fields no names.
	 */
	private void printResultsToFile( BufferedWriter bw, String[] tokens, HashMap<String, Object> fitResults, 
			HashMap<String, Object> fitAssessment, InfoWarningError infoWarningError ) throws IOException
	{
		 for ( String key : resultKeys1 )
         {
      	   bw.write( fitResults.get( key ) + "\t" );
         }
		 for ( String key : tokenKeys )
         {
      	   	bw.write( tokens[ name2col.get( key ) ] + "\t" );
         }
		 for ( String key : resultKeys2 )
         {
      	   bw.write( fitResults.get( key ) + "\t" );
         }
         for ( String key : assessmentKeys )
         {
      	   bw.write( fitAssessment.get( key ) + "\t" );
         }
        
         bw.write( "\t" );
         for ( String info : infoWarningError.getInfo() )
        	 bw.write( info + "|" );
         
         bw.write( "\t" );
         for ( String warning : infoWarningError.getWarnings() )
        	 bw.write( warning + "|" );
         
         bw.write( "\t" );
         for ( String error : infoWarningError.getErrors() )
        	 bw.write( error + "|" );
		 
         bw.write( "\n" );
	}
	
	/**
	 * Runs once against fixed input and output paths with log4j configured.
	 */
	public static void main(String[] argv)
	{
		boolean logging = true;
		
		String inFile = "e:\\Work\\LevenbergMarquardt\\RobinTBData\\CHK1CALIPR_E_Ki_v1-1227714-1626814.cpf";
		String outFile = "e:\\Work\\LevenbergMarquardt\\RobinTBData\\results1625814Param.txt";
		
		TightBindingFileTestParameters tightBindingFileTest = new TightBindingFileTestParameters( inFile, outFile, logging );
		tightBindingFileTest.runTest();
	}
	
}
