/*
 * Runs the same table-driven tight-binding fit with a TightBindingUnCompetitiveInhibition
 * function, grouping consecutive rows by the "compound" column and printing to the console rather
 * than through log4j. runTest reads the header into name2col, collects each run of equal compound
 * values and passes it to fitCompound. fitCompound sets constraints from the run's first row and
 * fits with outlier detection on. It then writes one output row that starts with the first field
 * of the run's last row. The header and row writers share the key arrays, so their order must stay
 * in step.
 */
package curvefit.tests;

import curvefit.functions.TightBindingUnCompetitiveInhibition;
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
 * A simple file based test for the tight-binding uncompetitive inhibition fit algorithm
 */
public class TightBindingFileTestUnCompetitive
{
	
	private String inputFilename;
	private String outputFilename;
	
	/**
	 * Filled from the header line; a lookup of a name the header lacks unboxes null and throws,
	 * except for E_Constraint, whose presence is checked first.
	 */
	private HashMap<String, Integer> name2col = new HashMap<String, Integer>();
	
	/**
	 * Vo	Ki	Background	Eo	Vo_ROUT	Ki_ROUT	Background_ROUT	Eo_ROUT	Vo_SE	Ki_SE	Background_SE	Eo_SE		
	 */
	private String[] resultKeys1 = {"Vo", "Ki", "Background", "Eo", "Vo_ROUT", "Ki_ROUT", "Background_ROUT", "Eo_ROUT"};
	/**
	 * Written after the copied input columns; missing result keys print as "null".
	 */
	private String[] resultKeys2 = {"Vo_SE", "Ki_SE", "Background_SE", "Eo_SE", "outlierIndices", "numFittedPoints"};
	
	private String[] assessmentKeys = { "%R^2", "curveType", "lowDoseAvgResponse", "highDoseAvgResponse", "sigma", 
			"minAvgResponse", "%Outliers", "increasing", "maxAvgResponse", "DosesLPlateau", 
			"DosesBetweenPlateaus", "DosesRPlateau", "monotonicityLeft", 
			"monotonicityRight", "NumberOfUniqueDoses", "CurveFitDF" };
	
	/**
	 * Input columns echoed from the last row of each group; every name here must appear in the
	 * input header.
	 */
	private String[] tokenKeys = { "Vo", "Ki", "E", "B", "Km", "S", "Vo_SE", "Ki_SE", "B_SE", "R square" }; 
	
	public TightBindingFileTestUnCompetitive( String inputFilename, String outputFilename )
	{
		this.inputFilename = inputFilename;
		this.outputFilename = outputFilename;
	}

	/**
	 * Groups rows only while adjacent: a change in the "compound" value fits the pending rows
	 * before the new row is added, and the group still pending when input ends is fitted after the
	 * loop.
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
			
			fw = new FileWriter( outputFilename );
	        bw = new BufferedWriter( fw );
	        
	        // print header line
	        printHeaderToFile( bw );
	        
			String line;
			while ( (line = br.readLine() ) != null )
			{
				if ( linenum == 0 )
				{
					name2col = createHeaderMap( line );
				}
				else
				{
					if ( line.trim().length() > 0 )
					{
						String[] tokens = line.split("\\t", -1);
						// previousRegionID starts empty, and the size check keeps the first data
						// row from fitting an empty group.
						if ( !tokens[ name2col.get( "compound" ) ].equals( previousRegionID ) )
						{
							if ( compoundLines.size() > 0 )
							{
								fitCompound( bw, compoundLines, firstLineOfCompound );
								compoundLines.clear();
								firstLineOfCompound = linenum;
							}
						}
						compoundLines.add( line );
						previousRegionID = tokens[ name2col.get( "compound" ) ];
					}
				}
				
				linenum++;
			} 
			if ( compoundLines.size() > 0 )
			{
				fitCompound( bw, compoundLines, firstLineOfCompound );
			}
		}
		catch ( FileNotFoundException fnfe )
		{
			System.out.println( "Could not find file " + fnfe.getMessage() );
		}
		catch ( IOException ioe )
		{
			System.out.println( "Error reading file " + inputFilename + " at line " + linenum );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
		  try 
		  {
			  // Closing the BufferedWriter flushes the rows written so far to the file.
			  if ( bw != null )
			  {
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
			System.out.println("Failed to close files");
		  }
		}
	}
	
	/**
	 * A repeated header name maps to its last column, and split without a limit drops trailing
	 * empty names.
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
	 * Constraints come only from the group's first row. Eo is left free when the E_Constraint
	 * column is absent or holds the text null in any letter case; an unparsable value is printed
	 * and also leaves Eo free.
	 */
	private void fitCompound( BufferedWriter bw, ArrayList<String> compoundLines, int firstLineOfCompound ) throws IOException
	{
		TightBindingCurveFitter tbCurveFitter = new TightBindingCurveFitter( new TightBindingUnCompetitiveInhibition() );
		
		String[] tokens = compoundLines.get( 0 ).split("\\t", -1);
				
		/* check for constrained parameters */
		if ( name2col.containsKey( "E_Constraint" ) )
		{
			if ( !tokens[ name2col.get( "E_Constraint" ) ].equalsIgnoreCase( "null" ) )
			{
				try 
				{
					double value = new Double( tokens[ name2col.get( "E_Constraint" ) ] );
					tbCurveFitter.setFitConstraint( "Eo", value );
				}
				catch( NumberFormatException nfe )
				{
					System.out.println( "Illegal number exception in file for constrained E value" + tokens[ name2col.get( "E_Constraint" ) ] );
				}
			}	
		}

		// S and Km fall back to hard-coded defaults only when their column is blank; a non-blank
		// value that fails to parse is reported and left unset.
		if ( tokens[ name2col.get( "S_Constraint" ) ].trim().length() > 0 )
		{
			try
			{
				double value = new Double( tokens[ name2col.get( "S_Constraint" ) ] );
				tbCurveFitter.setFitConstraint( "S", value );
			}
			catch ( NumberFormatException nfe )
			{
				System.out.println( "Illegal number exception in file for constrained S value" + tokens[ name2col.get( "S_Constraint" ) ] );
			}
		}
		else
		{
			System.out.println("Filling in an S value manually: 4.1E-5");
			tbCurveFitter.setFitConstraint( "S", 4.1e-05 );
		}
		
		if ( tokens[ name2col.get( "Km_Constraint" ) ].trim().length() > 0 )
		{
			try
			{
				double value = new Double( tokens[ name2col.get( "Km_Constraint" ) ] );
				tbCurveFitter.setFitConstraint( "Km", value );
			}
			catch ( NumberFormatException nfe )
			{
				System.out.println( "Illegal number exception in file for Constrainted Kmvalue" + tokens[ name2col.get( "Km_Constraint" ) ] );
			}
		}
		else
		{
			System.out.println("Filling in an Km value manually: 1.05E-4");
			tbCurveFitter.setFitConstraint( "Km", 1.05e-04 );
		}
		
		// assemble data
		int len = compoundLines.size();
		// Only rows whose DOSE and RESPONSE both parse advance index, and copyOf trims the arrays
		// to that count; for example, 8 rows with one text dose give 7 points.
		double[] x = new double[len];
		double[] y = new double[len];
		String[] exclusions = new String[len];
		
		int doseCol = name2col.get( "DOSE" );
		int responseCol = name2col.get( "RESPONSE" );
		int exclCol = name2col.get( "Well Excluded" ).intValue();
		int index = 0;
		
		for ( String line : compoundLines )
		{
			tokens = line.split("\\t", -1);
			
			try
			{
				x[index] = new Double( tokens[ doseCol ] );
				y[index] = new Double( tokens[ responseCol ] );

				/* a well marked "Y" is left out of the fit */
				exclusions[index] = tokens[ exclCol ];
				index++;
			}
			catch ( NumberFormatException nfe )
			{
				System.out.println( "Invalid number " + tokens[doseCol] + " or " + tokens[responseCol] );
			}
		}
		
		boolean useOutlierDetection = true;
		// Results, assessment and messages are read back from the fitter after fit returns.
		tbCurveFitter.fit( Arrays.copyOf(x, index), Arrays.copyOf(y, index), Arrays.copyOf(exclusions, index), useOutlierDetection );

		HashMap<String, Object> fitAssessment = tbCurveFitter.getFitAssessment();
		HashMap<String, Object> fitResults = tbCurveFitter.getFitResults();
		InfoWarningError infoWarningError = tbCurveFitter.getInfoWarningError();
		
		printResults( fitResults, fitAssessment, infoWarningError );
		
		// tokens now holds the group's last row, so its first field fills the Compound column that
		// printHeaderToFile names first.
		bw.write( tokens[ 0 ] + "\t" );
		
		printResultsToFile( bw, tokens, fitResults, fitAssessment, infoWarningError );
	}

	/**
	 * Entries print in HashMap iteration order, followed by the info, warning and error messages.
	 */
	private void printResults( HashMap<String, Object> fitResults, 
			HashMap<String, Object> fitAssessment, InfoWarningError infoWarningError )
	{
		for ( String key : fitResults.keySet() )
			System.out.println("R: " + key + "\t=>\t" + fitResults.get( key ) );
		for ( String key : fitAssessment.keySet() )
			System.out.println("A: " + key + "\t=>\t" + fitAssessment.get( key ) );

		for ( String info : infoWarningError.getInfo() )
			System.out.println("I: " + info );
		
		for ( String warning : infoWarningError.getWarnings() )
			System.out.println("W: " + warning );
		
		for ( String error : infoWarningError.getErrors() )
			System.out.println("E: " + error );
	}
	
	/**
	 * Compound comes first, then the same key order printResultsToFile writes; each name, the last
	 * included, ends with a tab.
	 */
	private void printHeaderToFile( BufferedWriter bw ) throws IOException
	{
		 bw.write( "Compound" + "\t" );
		 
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
	 * Continues the row that fitCompound started with the Compound value. The messages form three
	 * trailing fields, each message ended by "|", and are echoed to the console again as they are
	 * written.
	 */
	private void printResultsToFile( BufferedWriter bw, String[] tokens, HashMap<String, Object> fitResults, 
			HashMap<String, Object> fitAssessment, 
			InfoWarningError infoWarningError ) throws IOException
	{
		 for ( String key : resultKeys1 )
         {
      	   bw.write( fitResults.get( key ) + "\t" );
         }
		 for ( String key : tokenKeys )
        {
			System.out.println("Key " + key );
      	   	// The cast unboxes the header index, so a name missing from the header throws here.
      	   	bw.write( tokens[ (int)name2col.get( key ) ] + "\t" );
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
        {
        	bw.write( info + "|" );
        	System.out.println( "I: " + info );
        }
        
        bw.write( "\t" );
        for ( String warning : infoWarningError.getWarnings() )
        {
        	bw.write( warning + "|" );
        	System.out.println( "W: " + warning );
        }
        
        bw.write( "\t" );
        for ( String error : infoWarningError.getErrors() )
        {
        	System.out.println( "E: " + error );
        	bw.write( error + "|" );
        }
		 
        bw.write( "\n" );
	}
	
	/**
	 * With no arguments fixed default paths are used; with more than two, only the first two are
	 * read.
	 */
	public static void main( String[] argv )
	{
		String inFile;
		String outFile;
		
		// When arguments are given, both the input and output paths are required; a single
		// argument prints the usage.
		if ( argv.length == 0 )
		{
			// default input and output files
			 inFile = "h:\\Data\\LevenbergMarquardt\\Robin UnCompetitive TightBinding\\prismInputTable.txt";
			 outFile = "h:\\Data\\LevenbergMarquardt\\Robin UnCompetitive TightBinding\\prismOutputTable.txt";
		}
		else if ( argv.length == 1 )
		{
			 System.out.println( "Usage: TightBindingFileTestUnCompetitive inputFile outputFile" );
			 return;
		}
		else
		{
			 inFile = argv[0];
			 outFile = argv[1];
		}

		TightBindingFileTestUnCompetitive tightBindingFileTest = new TightBindingFileTestUnCompetitive( inFile, outFile );
		tightBindingFileTest.runTest();
	}
}
