/*
 * Fixes the tight-binding constant at a = 1, so the shared tight-binding curve does not depend on
 * substrate. No parameters are required, so applyCheckRequiredParameters passes every time and
 * then calls computeTightBindingConstant with whatever the S and Km lookups return, possibly null.
 * Both constant methods ignore their arguments, so nothing is unboxed.
 */
package curvefit.functions;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class TightBindingNonCompetitiveInhibition extends GenericTightBinding
{
	
	private final String FUNCTION_NAME = "Tight Binding NonCompetitive Inhibition";

	private String requiredParameterArray[] = {};
	/**
	 * Without S and Km in this list, evaluateMultiple keeps its defaults s = 0 and km = 1.
	 */
	private String parameterNameArray[] = {"Vo", "Ki", "Background", "Eo"};
	private String fixableParameterArray[] = {"Vo", "Background", "Eo"};

	protected static Logger log = Logger.getLogger(TightBindingNonCompetitiveInhibition.class.getName());

	public TightBindingNonCompetitiveInhibition()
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

		// For non-competitive inhibition, a = 1
		this.tightBindingConstant = 1.0;
	}

	public double getTightBindingConstant(double s, double km)
	{
		// For non-competitive inhibition, a = 1
		return(1.0);
	}
}
