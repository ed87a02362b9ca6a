/*
 * Swing action that asks the user, through a localized Yes/No warning dialog, to confirm
 * cancelling. On Yes it calls deleteProfile on the parent frame, which must be a StatusWindow for
 * the cast to succeed.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.NlsMgr;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ExitAction extends AbstractAction {
  private JFrame           parent;
  private ResourceBundle   prb;

  public ExitAction(String name, Icon icon, JFrame parent) {
    super(name, icon);
    this.parent = parent;
    prb = NlsMgr.getBundle("props.LabelScan");
  }

  public void actionPerformed(ActionEvent actionEvent) {
    if (handleClosing())
      ((StatusWindow) parent).deleteProfile();
  }
  
  /**
   * Returns true only for Yes; No returns false, and closing the dialog without choosing
   * (CLOSED_OPTION) falls through to the final false.
   */
  public boolean handleClosing() {
	
	//Ask the user to confirm cancelling.
	Object[] options =
			        {prb.getString("Label.JavaScan.Common.Yes"),
                       prb.getString("Label.JavaScan.Common.No")};
		    int n = JOptionPane.showOptionDialog(parent,
		    prb.getString("Label.StatusWindow.CancelWarning"),
		    prb.getString("Label.Scan.Title"),
		    JOptionPane.YES_NO_OPTION,
		    JOptionPane.WARNING_MESSAGE,
		    null,     //no custom icon
		    options,  //dialog button labels
		    null);
	
	//Only the Yes button confirms.
	switch (n) {
		case JOptionPane.YES_OPTION:
			return true;
		case JOptionPane.NO_OPTION:
			return false;
	}
	return false;
  }

}
