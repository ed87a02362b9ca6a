/*
 * A change listener that SystemAction also passes each output line it reads.
 */
package com.generic.unix.drivers.jprint.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public interface StreamChangeListener extends ChangeListener
{
  public void streamStateChanged(ChangeEvent e, String line);
}
