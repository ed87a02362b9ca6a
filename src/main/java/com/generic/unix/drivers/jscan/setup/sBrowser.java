/*
 * Wraps one external helper command, read from the path.sbrowser key, and runs it with one flag
 * per operation: -l to list, -d for the default, -c to check a path, -s to store it and -r to
 * remove it.
 */
package com.generic.unix.drivers.jscan.setup;

import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jprint.util.SystemAction;

import java.util.ResourceBundle;
import java.util.Vector;

class sBrowser {

  /**
   * Exit code of the most recent command; each public method overwrites it, so getRetval has to be
   * read right after the call of interest.
   */
  private int              retval;
  private SystemAction     action;
  private String           command;
  private static ResourceBundle pathProps;

  public sBrowser()
  {
    action = new SystemAction();
    pathProps = NlsMgr.getBundle("props.path");
    command = pathProps.getString("path.sbrowser"); 
  }
  
  public String listBrowsers()
  {
    Vector v = action.execute(command+" -l", false);
    setRetval(action.getExitValue());
    if ( action.getExitValue() == 0 )
    {
      // A zero exit with no output is treated like failure and yields none; otherwise only the
      // first output line is returned.
      if ( (v == null) || (v.size() == 0) )
      {
        return "none";
      }
      else
      {
        return v.get(0).toString();
      }
    }
    else
    {
      return "none";
    }

  }
  
  public String defaultBrowser()
  {
    Vector v = action.execute(command+" -d", false);
    setRetval(action.getExitValue());
    if ( action.getExitValue() == 0 )
    {
      if ( (v == null) || (v.size() == 0) )
      {
        return "none";
      }
      else
      {
        return v.get(0).toString();
      }
    }
    else
    {
      return "none";
    }
  }

  public int checkBrowser(String bPath)
  {
    // Stores and returns the exit code; Setup reads 0 as accepted and 1 or 2 as two different
    // errors.
    action.execute(command+" -c "+bPath, false);
    setRetval(action.getExitValue());
    return action.getExitValue();
  }

  public int setBrowser(String bPath)
  {
    action.execute(command+" -s "+bPath, false);
    setRetval(action.getExitValue());
    return action.getExitValue();
  }

  public int rmBrowser()
  {
    action.execute(command+" -r ", false);
    setRetval(action.getExitValue());
    return action.getExitValue();
  }

  private void setRetval(int r)
  {
    retval = r;
  }
  
  public int getRetval()
  {
    return retval;
  }

}
