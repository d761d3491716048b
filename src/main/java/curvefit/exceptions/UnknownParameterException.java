/*
 * Checked ParameterException subtype carrying only a message; a ParameterException catch clause
 * also handles it.
 */
package curvefit.exceptions;

public class UnknownParameterException extends ParameterException {

    public UnknownParameterException(String message) {
        super(message);
    }
}
