/*
 * A help button with an icon loaded from the jar. The opaque variant shows localized "Help" text,
 * while the transparent variant shows only the icon plus a tooltip.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.ImageLoader;
import com.generic.unix.drivers.jprint.util.NlsMgr;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

class HelpButton extends JButton {

  private ImageIcon      helpIcon;
  /**
   * Static field that each constructor call reloads and reassigns.
   */
  private static ResourceBundle labelProps;

  public HelpButton() {
    this(true);
  }

  /**
   * @param opaque boolean
   */
  public HelpButton(boolean opaque) {
    super();

    labelProps = NlsMgr.getBundle("props.LabelScan");
    helpIcon   = new ImageLoader().getJarImage("graphics/help_button.gif");
    setIcon(helpIcon);
    if(opaque)
      setText(labelProps.getString("Label.Common.Help"));
    else
      setToolTipText(labelProps.getString("Label.Help.Tooltip"));
    setOpaque(opaque);
  }
}
