/*
 * Wraps another bundle so lookups follow NlsMgr's policies: a found value can be returned plain or
 * marked with F*, and a missing key can come back as the key, as M* plus the key, or rethrow the
 * lookup error.
 */
package com.generic.unix.drivers.jprint.util;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * A ResourceBundle that allows us to choose how to handle missing properties.
 *
 */

public class NlsPrb extends ResourceBundle
{
    private ResourceBundle _encapsulatedResourceBundle;

    public NlsPrb(ResourceBundle rb)
    {
	_encapsulatedResourceBundle = rb;
    }

    public Enumeration getKeys()
    {
	return _encapsulatedResourceBundle.getKeys();
    }

    /**
     * Called by ResourceBundle lookups; with the default policies a missing key X returns X rather
     * than throwing.
     */
    protected Object handleGetObject(String key)
    {
	Object getValue = null;
	Object rtnValue = null;

	try
	{
	    getValue = _encapsulatedResourceBundle.getObject(key);
	    rtnValue = handleFoundResource(key, getValue);
	}
	catch (MissingResourceException e)
	{
	    rtnValue = handleMissingResource(key, e);
	}

	return rtnValue;
    }

    protected Object handleFoundResource(String key, Object value)
    {
	Object rtnValue = null;

	switch (NlsMgr.foundAction())
	{
	    case NlsMgr.FOUNDACTION_USEVALUE:
		rtnValue = value;
		break;

	    case NlsMgr.FOUNDACTION_USEVALUEWITHFLAG:
		rtnValue = "F*"+value;
		break;

	    case NlsMgr.FOUNDACTION_USEKEY:
		rtnValue = "F*"+key;
		break;

	    // Covers FOUNDACTION_FLAG and any unknown setting, returning the marker alone.
	    default:
		rtnValue = "F*" ;
		break;
	}

	return rtnValue;
    }

    protected Object handleMissingResource(String key, MissingResourceException mre)
    throws MissingResourceException
    {
	Object rtnValue = null;

	switch (NlsMgr.missingAction())
	{
	    case NlsMgr.MISSINGACTION_USEKEY:
		rtnValue = key;
		break;

	    case NlsMgr.MISSINGACTION_USEKEYWITHTRACE:
		rtnValue = "M*"+key;
		break;

	    default:
		// Rethrow MissingResourceException
		throw mre;
	}

	return rtnValue;
    }

    /**
     * Reads the wrapped bundle directly, so neither policy applies: for keys {a, b} with only a
     * defined, the result is {value of a, b}; a null array gives null.
     */
    public String[] getStrings(String[] keys)
    {
	if (keys == null)
	    return null;

	int numberOfKeys = keys.length;

	String[] rtn = new String[numberOfKeys];

	for(int i=0;i < numberOfKeys;i++)
        {
	    try
            {
		rtn[i] = _encapsulatedResourceBundle.getString(keys[i]);
	    }
	    catch (MissingResourceException mre)
            {
		rtn[i] = keys[i];
	    }
	}

	return rtn;
    }
}
