/*
 * Panel that holds a single HelpButton; the opaque flag is applied to both the button and the
 * panel.
 */
package com.generic.unix.drivers.jscan.scan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class HelpPanel extends JPanel {

  private HelpButton btnHelp;

  public HelpPanel() {
    this(true);
  }

  /**
   * @param    opaque boolean
   */
  public HelpPanel(boolean opaque) {

    btnHelp = new HelpButton(opaque);

    this.add(btnHelp);
    this.setOpaque(opaque);

    // Each click creates a new HelpAction, so its resource bundles are loaded again on every
    // click.
    btnHelp.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          new HelpAction().actionPerformed(evt);
        }
      });
  }
}
