/*
 * Supplies the competitive-inhibition tight-binding constant, a = 1 + S/Km, to the shared curve
 * and derivative code in GenericTightBinding. S and Km are required constraints:
 * applyCheckRequiredParameters calls computeTightBindingConstant, which sets the field used by
 * evaluate and the derivatives. evaluateMultiple instead recomputes a through
 * getTightBindingConstant from the S and Km it finds by name in the parameter array.
 */
package curvefit.functions;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class TightBindingCompetitiveInhibition extends GenericTightBinding
{

	private final String FUNCTION_NAME = "Tight Binding Competitive Inhibition";
	
	private String requiredParameterArray[] = {"S", "Km"};
	/**
	 * evaluateMultiple maps values by these names, so parameter arrays follow this order, with S
	 * and Km after the four fittable entries.
	 */
	private String parameterNameArray[] = {"Vo", "Ki", "Background", "Eo", "S", "Km"};
	private String fixableParameterArray[] = {"Vo", "Background", "Eo", "S", "Km"};

	protected static Logger log = Logger.getLogger(TightBindingCompetitiveInhibition.class.getName());

	public TightBindingCompetitiveInhibition()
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
		requiredParameterHash.put("S",s);
		requiredParameterHash.put("Km", km);

		// For competitive inhibition, a = 1 + [S]/Km
		this.tightBindingConstant = 1.0 + s / km;
	}

	public double getTightBindingConstant(double s, double km)
	{
		// For competitive inhibition, a = 1 + [S]/Km
		return(1.0 + s/km);
	}

	public static void main(String[] argv)
	{

		GenericTightBinding function = new TightBindingCompetitiveInhibition();

		double s = 4.1e-5;
		double km = 105.0e-6;
		// With S = 4.1e-5 and Km = 1.05e-4, a = 1 + 0.3905 ≈ 1.3905.
		function.computeTightBindingConstant(s,km);

		double params[] = {97.1976, 1.86665e-7, 0, 1.5e-9};
		double x = 1.4051642978058214;


		double val = function.evaluateSecondPartialDerivativeToInhibition(x, params);
		System.out.println("x = "+x+"\ty = "+val);

	}


}
