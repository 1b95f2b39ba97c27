package org.lannevel.aa.util;

import org.apache.log4j.Category;

/**
 * Simple assertion checks; a failed assertion is logged as an error
 * together with the current stack trace.
 */
public class Assertions
{
    private static final Category LOG = Category.getInstance(Assertions.class.getName());

    private Assertions()
    {
        
    }
    
    /**
     * Logs a failure if the object is null, otherwise does nothing.
     */
    public static void ssert(Object object)
    {
        ssert(object != null, null);
    }

    /** 
     * Logs a failure if the object is null, otherwise does nothing.
     * @param object object to be tested for null
     * @param reason reason given for failing assertion
     */
    public static void ssert(Object object, String reason)
    {
        ssert(object != null, reason);
    }

    public static void ssert(boolean bool)
    {
        ssert(bool, null);
    }

    public static void ssert(boolean bool, String reason)
    {
        if (!bool)
            LOG.error("Assertion failed! " + (reason != null ? reason : "") +
                ", trace: " + StackTrace.get());
    }

}
