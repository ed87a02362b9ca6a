/*
 * Builds resource bundles for a locale taken from system properties and wraps each one in NlsPrb,
 * which asks this class how to treat found and missing keys. Both policies are private with no
 * setter here, so found values come back as is and missing keys return the key itself.
 */
package com.generic.unix.drivers.jprint.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NlsMgr
{
    public static final int MISSINGACTION_USEKEY           = 0;
    public static final int MISSINGACTION_USEKEYWITHTRACE  = 1;
    public static final int MISSINGACTION_THROWEXCEPTION   = 2;

    public static final int FOUNDACTION_USEVALUE           = 3;
    public static final int FOUNDACTION_USEVALUEWITHFLAG   = 4;
    public static final int FOUNDACTION_USEKEY             = 5;
    public static final int FOUNDACTION_FLAG               = 6;

    private static int     _foundAction    = FOUNDACTION_USEVALUE;
    private static int     _missingAction  = MISSINGACTION_USEKEY;
    private static boolean _allowDefaultProperties = true;

    public final static ResourceBundle 
    getBundle(String name)
    throws MissingResourceException
    {
	return getBundle(name, getLoader());
    }

    public final static ResourceBundle 
    getBundle(String name, ClassLoader loader)
    throws MissingResourceException
    {
	// user.region gives the country, but a language value with underscores overrides it:
	// user.language=fr_CA_X gives language fr, country CA and variant X.
	String lang    = System.getProperty("user.language", "en");
	String country = System.getProperty("user.region", "");

	// Split "lang_country_variant" style values by hand.
	int separator = lang.indexOf('_');
	if (separator >= 0)
	{
	    country = lang.substring(separator+1);
	    lang    = lang.substring(0, separator);
	}

	String variant = "";
	separator = country.indexOf('_');
	if (separator >= 0)
	{
	    variant = country.substring(separator+1);
	    country = country.substring(0, separator);
	}

	Locale l = new Locale(lang, country, variant);

	// Each call also makes this locale the JVM default.
	Locale.setDefault(l);

	ResourceBundle rb = ResourceBundle.getBundle(name, l, loader);

	return new NlsPrb(rb);
    }

    private static ClassLoader getLoader()
    {
	Class klass = null;

	try
        {
	    // Uses the loader of a class taken from the native call-stack context; when the native
	    // method isn't linked, the system class loader is used.
	    klass = getClassContext()[2];
	} catch ( UnsatisfiedLinkError e ) { }

	return (klass == null? ClassLoader.getSystemClassLoader()
                             : klass.getClassLoader());
    }

    private static native Class[] getClassContext() ;

    public static int foundAction()
    {
	return _foundAction;
    }

    public static int missingAction()
    {
	return _missingAction;
    }

    public static boolean allowDefaultProperties()
    {
	return _allowDefaultProperties;
    }
}
