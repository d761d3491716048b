package curvefit.functions;

import curvefit.util.InfoWarningError;

import java.util.HashMap;
import java.util.List;

/**
 * Contract for a fitted curve whose parameters are passed as a double array indexed
 * 0..getNumParameters()-1.
 */
public interface Function {
	
	/**
	 * Evaluates the function at the given x value and with the given parameters
	 * @param x the x value to evaluate the function at
	 * @param params the parameters to use in the function evaluation
	 * @return function value 
	 */
	public double evaluate(double x, double[]params);
	public double[] evaluateMultiple(double[] x, double[] params);
	/**
	 * Partial derivative of evaluate with respect to params[parameterIndex]. The implementations
	 * here throw RuntimeException for an index outside that range.
	 */
	public double evaluatePartialDerivative(double x, double[] params, int parameterIndex);
	public double[] initializeParameters(double[] x, double[] y, Double[] fitValues ); // Used to init a guess of parameters given the data
	public String getParameterName(int parameterIndex);
	public List<String> getParameterNames();
	public int getNumParameters();
	public boolean useLogXScale();
	public List<String> getRequiredParameters();
	public boolean isRequiredParameter(String param);
	public boolean isFixableParameter(String param);
	public boolean applyCheckRequiredParameters(HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError);
	public List<String> getFixableParameters();
	public List<String> getFittableParameters();
	public int getNumFittableParameters();
	public List<String> getFitParameters();
}
