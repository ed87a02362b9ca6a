/*
 * Swing action that, each time it fires, opens a new Setup dialog owned by the frame given at
 * construction and requests focus for it.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jscan.setup.Setup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class SetupAction extends AbstractAction
{
   private JFrame parent;

   public SetupAction(JFrame parent)
    {  this.parent = parent;
    }

   public void actionPerformed(ActionEvent event)
    {  Setup dialog = new Setup(parent, false);
       dialog.setVisible(true);
       dialog.requestFocus();
    }
}
