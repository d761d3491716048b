package curvefit.functions;

import curvefit.util.DoseResponsePoint;
import curvefit.util.InfoWarningError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tight-binding inhibition model with fittable Vo, Ki, Background and Eo. evaluate and the
 * derivatives read the stored tightBindingConstant. That field is 0.0 until
 * computeTightBindingConstant runs, normally through applyCheckRequiredParameters.
 */
public abstract class GenericTightBinding extends GenericFunction
{
	protected static final int NUMBER_OF_PARAMETERS = 4;

	protected static final double DEFAULT_EO = 0.1;
	/**
	 * Compared directly with averaged responses when locating the transition region in
	 * initializeParameters.
	 */
	protected final double HI_THRESHOLD = 80.0;
	protected final double LO_THRESHOLD = 20.0;

	protected double tightBindingConstant;
	protected String fittableParameterArray[] = {"Vo", "Ki", "Background", "Eo"};
	
	protected static Logger log = Logger.getLogger(GenericTightBinding.class.getName());

	public double evaluate(double x, double[] params)
	{
		// Parameters are: Vo,Ki,background,Eo

		// Function is:
		// Y = Vo (1 - ( (Eo + x + a*Ki) - sqrt( (Eo + x + a*Ki)^2 - 4*Eo*x ) / (2Eo) ) + background
		// where a = tightBindingConstant

		double Vo = params[0];
		double Ki = params[1];
		double background = params[2];
		double Eo = params[3];

		double term = Eo + x + tightBindingConstant * Ki;

		// Expanded, the radicand is (Eo-x)^2 + 2c(Eo+x) + c^2 with c = a*Ki. It is non-negative
		// when c, Eo and x are all >= 0. Eo = 0 divides by zero on the next line.
		double sqrtTerm = Math.sqrt(term * term - 4.0 * Eo * x);
		// With Vo 100, Ki 1, a 1, Eo 1, x 1 and background 0: term is 3 and the square root is √5
		// ≈ 2.236. (3 - 2.236)/2 = 0.382, so the value is 61.8.
		double value = Vo * (1.0 - ((term - sqrtTerm) / (2.0 * Eo))) + background;

		return (value);
	}

	/**
	 * Evaluates this function at all dose points.
	 *
	 * @param x   x value vector, doses.
	 * @param allParameters theta value, current parameter values
	 * @return Returns an array with the y values from doses.
	 */
	public double[] evaluateMultiple(double[] x, double[] allParameters)
	{
		double s = 0.0;
		double localTightBindingConstant = 1.0;
		double Vo = 1.0;
		double Ki = 1.0;
		double Eo = 1.0;
		double background = 1.0;
		double km = 1.0;

		// Values are picked by name at their position in parameterNames, so allParameters must
		// follow that order. Names that are absent keep the defaults above, notably s = 0 and km =
		// 1.
		int paramIndex = 0; // Transfer parameters
		for(String parameterName : parameterNames)
		{
			if(parameterName.equals("Vo"))
			{
				Vo = allParameters[paramIndex];
			} else if(parameterName.equals("Background"))
			{
				background = allParameters[paramIndex];
			} else if(parameterName.equals("Ki"))
			{
				Ki = allParameters[paramIndex];
			} else if(parameterName.equals("Eo"))
			{
				Eo = allParameters[paramIndex];
			} else if(parameterName.equals("S"))
			{
				s = allParameters[paramIndex];
			} else if(parameterName.equals("Km"))
			{
				km = allParameters[paramIndex];
			}

			paramIndex++;
		}
		// Unlike evaluate, a is rebuilt here from the S and Km passed in allParameters, not read
		// from the stored field.
		localTightBindingConstant = getTightBindingConstant(s, km);

		int len = x.length;
		double[] y = new double[len];

		// Function is:
		// Y = Vo (1 - ( (Eo + x + a*Ki) - sqrt( (Eo + x + a*Ki)^2 - 4*Eo*x ) / (2Eo) ) + background
		// where a is computed from S and Km

		for(int i = 0; i < len; i++)
		{
			double term = Eo + x[i] + localTightBindingConstant * Ki;

			double sqrtTerm = Math.sqrt(term * term - 4.0 * Eo * x[i]);
			double value = Vo * (1.0 - ((term - sqrtTerm) / (2.0 * Eo))) + background;

			y[i] = value;
		}

		return (y);
	}

	public double evaluatePartialDerivative(double x, double[] params, int parameterIndex)
	{
		double Vo;
		double Ki;
		double Eo;
		double term;
		double sqrtTerm;
		double value;

		double term1;
		double term2;

		// Function is:
		// Y = Vo (1 - ( (Eo + x + a*Ki) - sqrt( (Eo + x + a*Ki)^2 - 4*Eo*x ) / (2Eo) ) + background
		// where a = 1 + [S] / Km 
		// NOTE!!!! This is a as calculated using S and Km. tightBindingConstant = a

		switch(parameterIndex)
		{
			case (0): // Vo
				Vo = params[0];
				Ki = params[1];
				Eo = params[3];

				term = Eo + x + tightBindingConstant * Ki;
				sqrtTerm = Math.sqrt(term * term - 4.0 * Eo * x);
				value = 1.0 - ((term - sqrtTerm) / (2.0 * Eo));

				break;

			// -Vo*a/(2Eo) comes from the linear term. Vo*a*term/(2Eo*sqrt) comes from the root,
			// whose derivative with respect to Ki is a*term/sqrt.
			case (1): // Ki
				Vo = params[0];
				Ki = params[1];
				Eo = params[3];

				term1 = -Vo / (2.0 * Eo) * tightBindingConstant;
				double inSqr = Eo + x + tightBindingConstant * Ki;
				double inSqrt = inSqr * inSqr - 4.0 * Eo * x;
				term2 = Vo * tightBindingConstant * inSqr / (2.0 * Eo * Math.sqrt(inSqrt));
				value = term1 + term2;

				break;

			// Background enters additively, so its partial is 1 at every x.
			case (2): // Background
				value = 1.0;
				break;

			case (3): // Eo
				Vo = params[0];
				Ki = params[1];
				Eo = params[3];

				term = Eo + x + tightBindingConstant * Ki;
				sqrtTerm = Math.sqrt(term * term - 4.0 * Eo * x);

				double term1a = Vo / (2.0 * Eo * Eo) * x;
				double term1b = Vo / (2.0 * Eo * Eo) * tightBindingConstant * Ki;
				double term1c = -Vo / (2.0 * Eo * Eo) * sqrtTerm;
				term2 = Vo / (Eo * sqrtTerm) * (2.0 * term - 4.0 * x);

				value = term1a + term1b + term1c + term2;


				// Quotient rule on (term - sqrt)/(2Eo), using d(sqrt)/dEo = (term - 2x)/sqrtTerm.
				term1 = Vo * term / (2.0 * Eo * Eo);
				term2 = -Vo / (2.0 * Eo);
				double term3 = -Vo * sqrtTerm / (2.0 * Eo * Eo);
				double term4 = Vo * (term - 2.0 * x) / (2.0 * Eo * sqrtTerm);
				value = term1 + term2 + term3 + term4;

				break;
			// Only indices 0..3 are differentiable. S and Km have no partial here.
			default:
				log.warn("No such value in case for partial derivative.");
				throw new RuntimeException("No such parameter index: " + parameterIndex);
		}

		return (value);
	}

	public double evaluateSecondPartialDerivativeToInhibitionNew(double x, double params[])
	{
		// This version does standard second partial derivative to Ki (instead of to x)
		// (Second partial derivative to [I] is same as that to Ki multiplied by Km/(Km+S)

		// Want d^2Y / dKi^2

		double Vo = params[0];
		double Ki = params[1];
		double Eo = params[3];
		double A = Eo + x + tightBindingConstant * Ki;

		double root = A * A - 4.0 * Eo * x;
		// dA/dKi = a, so each term carries a^2
		double a2 = tightBindingConstant * tightBindingConstant;
		double term1 = Vo * a2 / (2.0 * Eo * Math.sqrt(root));

		double term2 = Vo * a2 / (2.0 * Eo) * A * A / (Math.pow(root, 1.5)) * -1.0;


		double value = term1 + term2;

		return (value);
	}

	/**
	 * Reads params[0], [1] and [3] plus the stored tightBindingConstant. Background does not
	 * affect a second derivative.
	 */
	public double evaluateSecondPartialDerivativeToInhibition(double x, double params[])
	{
		// Second partial derivative to [I]

		// A = x (inhibitor concentration); a is included as tightBindingConstant

		// Want d^2Y / dx^2

		double Vo = params[0];
		double Ki = params[1];
		double Eo = params[3];
		double A = x;

		log.trace("Vo "+Vo+"\tKi "+Ki+"\tEo "+Eo);

		double inSqrt = Math.pow(Eo + A + tightBindingConstant * Ki, 2.0) - 4.0 * Eo * A;

		double exp1 = (2.0 * A * A + A * (-Eo + tightBindingConstant * Ki)) / Math.sqrt(inSqrt);

		double exp2 = -Math.pow(A * A + A * (-Eo + tightBindingConstant * Ki), 2.0) * Math.pow(inSqrt, -1.5);
		double exp3 = -A;

		double value = Vo / (2.0 * Eo) * (exp1 + exp2 + exp3);

		log.trace(
				"exp1 = " + exp1 + "\texp2 = " + exp2 + "\texp3 = " + exp3 + "\tcoef " + Vo /
						(2.0 * Eo));

		return (value);
	}

	/**
	 * Estimates the parameters using points--the dose-response curve.
	 * <p/>
	 * The maximum and minimum averaged responses and the midpoint (in log10 dose) of the threshold crossings are used to estimate the parameters for this function.
	 *
	 * @param x         array length N, the x values (or doses)
	 * @param y         array length N, the y values (or responses)
	 * @param fitValues
	 * @return Returns the initialized parameters array.
	 */
	public double[] initializeParameters(double[] x, double[] y, Double[] fitValues)
	{
		// Insert Vo, Ki, background, Eo
		ArrayList<DoseResponsePoint> avgDoseResponses = computeSortedAveragePerDose(x,y);
		Collections.sort(avgDoseResponses, DoseResponsePoint.DOSE_ORDER);

		// Find max and min of values
		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for(DoseResponsePoint drp : avgDoseResponses)
		{
			if( drp.getResponse() > maxY )
			{
				maxY = drp.getResponse();
			}
			if( drp.getResponse() < minY )
			{
				minY = drp.getResponse();
			}
		}

		// Find where data matches response between threshold levels
		// Find last position where response drops below HI_THRESHOLD
		// and first position where response drops below LO_THRESHOLD
		int len = avgDoseResponses.size();
		// Assumes responses fall as dose rises. leftIndex ends at the last crossing below
		// HI_THRESHOLD, and rightIndex at the first crossing below LO_THRESHOLD. The i <
		// rightIndex guard keeps the first one. Without crossings they stay at the two ends, and
		// responses exactly on a threshold do not count. Empty input throws at get(0).
		int leftIndex = 0;
		int rightIndex = len-1;
		double prevResponse = avgDoseResponses.get(0).getResponse(); // Assume first is > 80
		for( int i = 1; i < len; i++ )
		{
			double oneResponse = avgDoseResponses.get(i).getResponse();
			if(oneResponse < HI_THRESHOLD && prevResponse > HI_THRESHOLD)
			{
				leftIndex = i-1;
			}
			if(prevResponse > LO_THRESHOLD && oneResponse < LO_THRESHOLD && i < rightIndex)
			{
				rightIndex = i;
			}

			prevResponse = oneResponse;
		}

		// Find midpoint of loX, hiX in log10 domain
		double loDose = Math.log10(avgDoseResponses.get(leftIndex).getDose());
		double hiDose = Math.log10(avgDoseResponses.get(rightIndex).getDose());

		// Geometric mean of the two doses. For example, 1e-8 and 1e-6 give 1e-7.
		double avgDose = Math.pow(10.0, (loDose+hiDose)/2.0);

		// Length comes from the fittable list, in the order Vo, Ki, Background, Eo.
		double[] parameters = new double[getFittableParameters().size()];
		parameters[0] = maxY;
		parameters[1] = avgDose;
		parameters[2] = minY;

		// Set Eo to the midpoint of the threshold crossings
		parameters[3] = avgDose;

		return (parameters);
	}

	/**
	 * Ki and Eo start at the median raw dose, so x = 1,2,3,4 gives 2.5. Empty x throws at get.
	 */
	public double[] initializeParametersOriginal(double[] x, double[] y, Double[] fitValues)
	{
		// Insert Vo, Ki, background, Eo


		// Find max and min of values
		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;

		for(int i = 0; i < y.length; i++)
		{
			if(y[i] < minY)
			{
				minY = y[i];
			}
			if(y[i] > maxY)
			{
				maxY = y[i];
			}
		}

		// Ki = median x values
		// Eo median x
		ArrayList<Double> xValues = new ArrayList<Double>();
		for(int i = 0; i < x.length; i++)
		{
			xValues.add(x[i]);
		}
		Collections.sort(xValues);

		int len = xValues.size();
		double medianX;

		if(len % 2 == 0)
		{
			medianX = (xValues.get(len / 2) + xValues.get((len / 2) - 1)) / 2.0;
		} else
		{
			medianX = xValues.get((len - 1) / 2);
		}


		double[] parameters = new double[getFittableParameters().size()];
		parameters[0] = maxY;
		parameters[1] = medianX;
		parameters[2] = minY;

		// Eo
		parameters[3] = medianX;

		return (parameters);
	}

	public boolean useLogXScale()
	{
		return (false);
	}


	public abstract void computeTightBindingConstant(Double s, Double km);
	public abstract double getTightBindingConstant(double s, double km);

	public List<String> getParameterNames()
	{
		return (parameterNames);
	}

	/**
	 * Vo and Ki are never fixable here, whatever fixableParameters lists.
	 */
	public boolean isFixableParameter(String parameterName)
	{
		if(parameterName.equals("Vo"))
		{
			return (false);
		} else if(parameterName.equals("Ki"))
		{
			return (false);
		} else
		{
			return (true);
		}
	}

	public boolean isRequiredParameter(String parameterName)
	{
		if(parameterName.equals("S"))
		{
			return (true);
		} else if(parameterName.equals("Km"))
		{
			return (true);
		} else
		{
			return (false);
		}
	}

	public boolean applyCheckRequiredParameters(HashMap<String, Double> fitConstraints, InfoWarningError infoWarningError)
	{
		boolean allRequiredParamsFound = true;
		for(String requiredParameter : requiredParameters)
		{
			// A key mapped to null also counts as missing. Every missing name is reported, not
			// just the first.
			if(!fitConstraints.containsKey(requiredParameter) || fitConstraints.get(requiredParameter) == null)
			{
				allRequiredParamsFound = false;
				infoWarningError.addError("Missing required parameter " + requiredParameter);
			}
		}

		// When a required value is missing, tightBindingConstant keeps whatever value it had
		// before. With no required parameters this always runs, possibly passing nulls.
		if(allRequiredParamsFound)
		{
			computeTightBindingConstant(fitConstraints.get("S"), fitConstraints.get("Km"));
		}

		return (allRequiredParamsFound);
	}

}
