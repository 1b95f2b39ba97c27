package org.lannevel.aa.daemon;

/**
 * The exception which is thrown when the user supplied is wrong.
 *
 */
public class WrongUserException extends POP3CheckException {

    /** Constructor. */
    public WrongUserException(String mess) {
        super(mess);
    }
}
