/*
 * Checked message-only base class extended by UnknownParameterException and
 * IllegalParameterValueException, so one catch clause can handle both.
 */
package curvefit.exceptions;

public class ParameterException extends Exception {

    public ParameterException(String message) {
        super(message);
    }
}
