/*
 * Shows the Setup dialog for the parent frame and reads its exit code once the dialog has been
 * shown. If the exit code is true, it opens the user's guide in a browser on a separate thread.
 * The guide location is the install path followed by the guide URL from the label bundle.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jscan.setup.Setup;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class HelpAction extends AbstractAction {
  
	  private JFrame parent;

	  private ResourceBundle labelsProps = NlsMgr.getBundle("props.LabelScan");
	  private ResourceBundle pathProps = NlsMgr.getBundle("props.path");
	  private launchBrowser browser = new launchBrowser();
	  
  public void actionPerformed(ActionEvent actionEvent) {
	  boolean ExitCode;
	  Setup ls =new Setup(parent, false);
	  ls.setVisible(true);
	  ExitCode=ls.getExitCode();
	  if (ExitCode==true)
		  launchBrowser((pathProps.getString("path.install")+labelsProps.getString("URL.UsersGuide")));
      }

  /**
   * launch the browser to show the uri
   *
   * @param URL java.lang.String
   */
  private void launchBrowser(final String URL) {
    // The browser runs on a new thread, so actionPerformed, called on the event thread, returns
    // without waiting for it.
    Runnable r = new Runnable() {
        public void run() {
          new launchBrowser().run(URL);
        }
      };

      Thread helpThread = new Thread(r);
      helpThread.start();
    }
  
}
