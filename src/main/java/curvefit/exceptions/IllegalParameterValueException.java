/*
 * Checked ParameterException subtype holding only a message, so catching ParameterException also
 * catches it.
 */
package curvefit.exceptions;

public class IllegalParameterValueException extends ParameterException {

    public IllegalParameterValueException(String message) {
        super(message);
    }
}
