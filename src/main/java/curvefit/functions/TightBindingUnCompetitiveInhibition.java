package curvefit.functions;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Uncompetitive variant with a = 1 + Km/S. S and Km are required and follow the four fittable
 * names in parameterNames, which is where evaluateMultiple reads them.
 */
public class TightBindingUnCompetitiveInhibition extends GenericTightBinding
{

	private final String FUNCTION_NAME = "Tight Binding UnCompetitive Inhibition";

	private String requiredParameterArray[] = {"S", "Km"};
	private String parameterNameArray[] = {"Vo", "Ki", "Background", "Eo", "S", "Km"};
	private String fixableParameterArray[] = {"Vo", "Background", "Eo", "S", "Km"};

	protected static Logger log = Logger.getLogger(TightBindingUnCompetitiveInhibition.class.getName());

	public TightBindingUnCompetitiveInhibition()
	{
		this.functionName = FUNCTION_NAME;
		this.requiredParameters = Arrays.asList(requiredParameterArray);
		this.parameterNames = Arrays.asList(parameterNameArray);
		this.fixableParameters = Arrays.asList(fixableParameterArray);
		this.fittableParameters = Arrays.asList(fittableParameterArray);
	}

	// Set tightBindingConstant (a) from S and Km
	public void computeTightBindingConstant(Double s, Double km)
	{
		requiredParameterHash.put("S", s);
		requiredParameterHash.put("Km", km);

		// For uncompetitive inhibition, a = 1 + Km/[S]
		this.tightBindingConstant = 1.0 + km / s;
	}

	public double getTightBindingConstant(double s, double km)
	{
		// For uncompetitive inhibition, a = 1 + Km/[S]
		return(1.0 + km/s);
	}
}
