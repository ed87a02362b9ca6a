/*
 * Builds the path of a per-user browser launcher script from the home directory and a product name
 * in the path bundle, and runs it; run reports only whether the exit code was 0.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jprint.util.SystemAction;

import java.util.ResourceBundle;
import java.util.Vector;

class launchBrowser {

  private SystemAction     action;
  private ResourceBundle   pathProps = NlsMgr.getBundle("props.path");
  private String           browserSH;
  private String           homeDir;
  private String           productName;

  public launchBrowser()
  {
    action = new SystemAction();
  }

  private String getHome()
  {
    String tmp;
    // The first output line of the path.lshome command is taken as home; a non-zero exit gives an
    // empty string, so the path then starts with "/.".
    String lsHomeCommand = pathProps.getString("path.lshome");
    Vector v = action.execute(lsHomeCommand, false);
    if ( action.getExitValue() == 0 )
    { 
      tmp = v.get(0).toString();
    }
    else
    {
      tmp = "";
    }
    return tmp;
  }


  private String setCmdPath()
  {
    homeDir = getHome();
    productName = pathProps.getString("path.productname");
    // For home /home/u and product name prod this gives /home/u/.prod/browser.
    browserSH = homeDir+"/."+productName+"/browser"; 
    return browserSH;
  }

  public String getCmdPath()
  {
    browserSH = setCmdPath();
    return browserSH;
  }

  public boolean check()
  {
    return run("");
  }

  public boolean run(String options)
  {
    setCmdPath();
    action.execute(setCmdPath()+" "+options, false);
    if ( action.getExitValue() == 0 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}
