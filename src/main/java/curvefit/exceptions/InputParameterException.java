package curvefit.exceptions;

/**
 * Exception used for errors in the input parameters.
 * 
 */
public class InputParameterException extends Exception {

    /**
     * @param msg The exception's error message.
     */
    public InputParameterException(String msg) {
        // Not a ParameterException, so catching that type does not catch this one.
        super(msg);
    }

}
