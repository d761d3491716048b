package curvefit.functions;

import curvefit.util.DoseResponsePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shared base for fit functions. Each subclass constructor must set the four name lists, because
 * these getters return them as they are and getNumParameters dereferences parameterNames.
 */
public abstract class GenericFunction implements Function
{
	protected List<String> requiredParameters;
	protected List<String> parameterNames;
	protected List<String> fixableParameters;
	protected List<String> fittableParameters;
	protected HashMap<String, Double> requiredParameterHash = new HashMap<String, Double>();
	protected String functionName;

	// Epsilon ratio for determining if is the same Dose
	// If the ratio of two doses is within (1 + epsilon) then group responses
	private static final double EPSILON = 1e-14;
	private static final double EPSILON_RATIO = (1.0 + EPSILON);

	public List<String> getRequiredParameters()
	{
		return (requiredParameters);
	}

	public int getNumParameters()
	{
		return (parameterNames.size());
	}

	public List<String> getFittableParameters()
	{
		return (fittableParameters);
	}

	public List<String> getFixableParameters()
	{
		return (this.fixableParameters);
	}

	public int getNumFittableParameters()
	{
		return (fittableParameters.size());
	}

	public String getParameterName(int index)
	{
		// An out-of-range index returns a message string instead of throwing.
		if(index >= 0 && index <= parameterNames.size() - 1)
		{
			return (parameterNames.get(index));
		} else
		{
			return ("No such parameter index " + index);
		}
	}

	public abstract double[] evaluateMultiple(double[] x, double[] allParameters);

	/**
	 * Returns all unique fit parameters. These must contain all the fittable parameters and the required parameters
	 *
	 * @return All the parameters necessary to evaluate this function.
	 */
	public List<String> getFitParameters()
	{
		// Fittable names come first and required names after, skipping any already present. The
		// fittable parameters therefore keep indices 0..n-1.
		List<String> fitParameters = new ArrayList<String>();

		// Initialize with all of the fittable parameters (like Vo, Ki, etc.)
		fitParameters.addAll(fittableParameters);

		// Add all the required parameters (can be derived from constraints like S and Km, etc.)
		for(String requiredParameter : requiredParameters)
		{
			if(!fitParameters.contains(requiredParameter))
			{
				fitParameters.add(requiredParameter);
			}
		}

		return (fitParameters);
	}

	// Return sorted list with unique doses
	// If dose points are within epsilon ratio then take average
	// If points not within epsilon then just use single values
	protected ArrayList<DoseResponsePoint> computeSortedAveragePerDose(double[] x, double[] y)
	{
		// count = 0 means that only encountered drps so far are still in current dose group
		// count > 0 means that encountered different dose from before and has lists with average responses

		int len = x.length;

		// Averages responses of doses that agree within EPSILON_RATIO. The result is ascending by
		// dose, and empty input gives an empty list.
		ArrayList<DoseResponsePoint> sortedList = new ArrayList<DoseResponsePoint>(len);

		for(int i = 0; i < len; i++)
		{
			sortedList.add(new DoseResponsePoint(x[i], y[i]));
		}
		Collections.sort(sortedList, DoseResponsePoint.DOSE_ORDER);

		// The count is still zero on the first point, so the first dose always opens a group
		// whatever the ratio test yields.
		double prevDose = Double.NEGATIVE_INFINITY;
		int cntResponsesCurrDose = 0;
		double sumResponseCurrDose = 0.0;
		ArrayList<DoseResponsePoint> avgDoseResponses = new ArrayList<DoseResponsePoint>();
		for(DoseResponsePoint dose : sortedList)
		{
			double oneDose = dose.getDose();
			// The test is relative. Doses 1.0 and 1.0+1e-15 group, while 1.0 and 1.0+1e-13 split.
			// The reverse ratio covers negative doses. Two zero doses give 0/0 = NaN, so they
			// group. A nonzero dose after zero gives infinity and starts a new group.
			if((oneDose / prevDose > EPSILON_RATIO) || (prevDose / oneDose > EPSILON_RATIO))
			{
				// Not in current dose group
				// store current dose group and set count = 0
				if(cntResponsesCurrDose > 0)
				{
					sumResponseCurrDose /= cntResponsesCurrDose;
					// Each group is stored at its last dose, not at a mean dose.
					avgDoseResponses.add(new DoseResponsePoint(prevDose, sumResponseCurrDose));
				}
				sumResponseCurrDose = 0.0;
				cntResponsesCurrDose = 0;
			}

			// Add to current dose group sums and averages
			sumResponseCurrDose += dose.getResponse();
			cntResponsesCurrDose++;

			prevDose = oneDose;
		}

		// In case there was still unweighted responses for one dose at very end of list
		if(cntResponsesCurrDose > 0)
		{
			sumResponseCurrDose /= cntResponsesCurrDose;
			avgDoseResponses.add(new DoseResponsePoint(prevDose, sumResponseCurrDose));
		}

		return (avgDoseResponses);
	}


}
