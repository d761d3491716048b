/*
 * Contract for objects that report a fit assessment as named values.
 */
package curvefit.assessment;

import java.util.HashMap;

public interface FitAssessment {
    public HashMap<String, Object> getAssessment();
}
