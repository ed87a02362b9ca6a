/*
 * Loads an image by path from the classpath root, putting a slash in front of name. When the
 * resource isn't found it shows a localized error dialog naming the file and ends the JVM with
 * status 5, so callers never receive null.
 */
package com.generic.unix.drivers.jprint.util;

import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Loads images from within the JAR
 */

public final class ImageLoader 
{
  public ImageIcon getJarImage(String name) 
  {
    URL image = getClass().getResource("/"+name);

    if (image == null) 
    {
        ResourceBundle prb = NlsMgr.getBundle("props.LabelScan");

  	Object[] args={name};
        JOptionPane.showMessageDialog(null,MessageFormat.format(prb.getString("Label.XMLReader.FileMissError"),args), 
        prb.getString("Label.Common.Error"), JOptionPane.ERROR_MESSAGE);
        System.exit(5);
    }

    return new ImageIcon(Toolkit.getDefaultToolkit().createImage(image));
  }
}
