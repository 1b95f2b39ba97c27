/*
 * Exception that carries another Throwable next to its own message and stack trace. Each
 * printStackTrace overload prints this exception's trace first and then the wrapped one's trace to
 * the same destination.
 */
package org.lannevel.aa.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Abstraction that expands an exception such that we have
 * a wrapped exception that should be more meaningful.
 */
public class WrapperException extends Exception
{
    private Throwable wrapped = null;

    public Throwable getWrapped()
    {
        return wrapped;
    }

    public void printStackTrace()
    {
        super.printStackTrace();
        if ( wrapped != null )
            wrapped.printStackTrace();
    }

    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        if ( wrapped != null )
            wrapped.printStackTrace(s);
    }

    public void printStackTrace(PrintStream s)
    {
        super.printStackTrace(s);
        if ( wrapped != null )
            wrapped.printStackTrace(s);
    }

    /**
     * When built with only a message, wrapped is null and the result ends with ", wrapped
     * exception: null".
     */
    public String toString()
    {
        return super.toString() + ", wrapped exception: " + wrapped;
    }

    public WrapperException(String s)
    {
        super(s);
    }

    /**
     * Leaves the message null and stores t only in wrapped, not as the Throwable cause.
     */
    public WrapperException(Throwable t)
    {
        super();
        wrapped = t;
    }

}
