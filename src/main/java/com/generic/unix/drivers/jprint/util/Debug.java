/*
 * Decides per object whether debug output is on. A static block reads the DEBUG system property
 * into a global flag and registers every class named in the props.Debug bundle whose value is on;
 * TRACE, debug and getDebugArg then test an object against those classes with isInstance, so
 * subclasses and implementers match too.
 */
package com.generic.unix.drivers.jprint.util;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Debug
{
    /**
     * True only when the DEBUG system property equals true in any case; the per-class checks below
     * don't consult it.
     */
    public static boolean DEBUG = false;

    static Vector _debugClasses = new Vector();

    static
    {

	if (System.getProperty("DEBUG") != null)
	{
	    if ((System.getProperty("DEBUG")).equalsIgnoreCase("true"))
		DEBUG = true;
	}


	try
        {

	    ResourceBundle rb = NlsMgr.getBundle("props.Debug");

	    for (Enumeration e = rb.getKeys(); e.hasMoreElements();)
	    {
		String name = (String) e.nextElement();

		// Register each class whose debug property is switched on;
		//  classes that can't be found are reported and skipped.
		if (rb.getString(name).toLowerCase().equals("on"))
		{
		    try
                    {
			_debugClasses.addElement(Class.forName(name));
		    } 
		    catch (ClassNotFoundException ce)
		    {
			System.err.println("Debug setup error: "+ce.getMessage());
		    }
		}
	    }
	} 
	catch (MissingResourceException e)
	{
	    System.err.println("Exception util/Debug.java") ;
	    e.printStackTrace();
	}
    }



    /**
     * Prints at most one line to standard error, even when several registered classes match,
     * because the loop stops at the first hit.
     */
    public static void TRACE(Object owner, Object s)
    {
	for (Enumeration e = _debugClasses.elements(); e.hasMoreElements();)
	{
	    if (((Class)e.nextElement()).isInstance(owner))
	    {
		System.err.println("DEBUG: "+owner.getClass().getName()+": "+s.toString());
		break;
	    }
	}
    }


    public static boolean debug(Object owner)
    {
	for (Enumeration e = _debugClasses.elements(); e.hasMoreElements();)

	    if (((Class)e.nextElement()).isInstance(owner))
		return true;

	return false;
    }


    public static String getDebugArg(Object owner, String arg)
    {
 	String rtn = "";

	for (Enumeration e = _debugClasses.elements(); e.hasMoreElements();)
	{
	    if (((Class)e.nextElement()).isInstance(owner))
	    {
		rtn = arg;
		break;
	    }
	}
	return rtn ;
    }

}
