package org.lannevel.aa.daemon;

/**
 * The exception which is thrown when supplied password is wrong.
 *
 */
public class WrongPassException extends POP3CheckException {

    /** Constructor */
    public WrongPassException(String mess) {
        super(mess);
    }
}
