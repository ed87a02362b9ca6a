/*
 * Runs a shell command and collects its standard output lines. execute starts the process, drains
 * standard output and error on two StreamReadThreads, waits for the exit and for both readers,
 * then records the exit value. When doFire is set, listeners receive each output line as it is
 * read.
 */
package com.generic.unix.drivers.jprint.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class SystemAction
{
    // Exit values reported for failures.
    final int IOEXCEPTION = -500;
    final int EXCEPTION = -501;
    final int SCRIPTNOTFOUND = -502;

  private EventListenerList changeListeners = null;
  /**
   * Stays -1 until execute runs, then holds the exit status of the most recent call, or -501 if
   * that call threw.
   */
  private int exitValue=-1;

  public SystemAction()
  {
      super();
      changeListeners = new EventListenerList();
  }

  /**
   * Runs the command through /bin/sh and returns its standard output lines.
   */
  public Vector execute(String Command, boolean doFire)
  {

      Vector stdOutput = new Vector();
      Vector errOutput = new Vector(1);
      Process p = null;

      // sh -c lets Command use pipes, redirection and other shell syntax.
      String cmd[] = {
	  "/bin/sh",
	  "-c",
	  Command
      };


      try
      {
	  p = Runtime.getRuntime().exec(cmd);

	  // Spawn a thread to read from stdout.
	  Thread outHandler = new StreamReadThread(this, p.getInputStream(), stdOutput, doFire);
	  outHandler.start();

	  // Spawn a thread to read from err
	  Thread errHandler = new StreamReadThread(this, p.getErrorStream(), errOutput, false);
	  errHandler.start();

	  // Both streams are drained while waiting, so a process that writes a lot cannot stall on a
	  // full pipe; the joins make the vectors complete before they are read.
	  exitValue = p.waitFor();

	  outHandler.join();
	  errHandler.join();
      }
      catch (Exception x)
      {
	  // Any failure, including an interrupt while waiting, sets -501; the output vector is still
	  // returned with whatever it holds.
	  exitValue = EXCEPTION;
      }


      if(Debug.DEBUG)
      {
	  Debug.TRACE(this, "\nExecuted Command \""+Command+"\"  ExitValue = "+exitValue);

	  System.err.println("\nStdOut:");
	  for (int i=0; i<stdOutput.size(); i++)
	  {
	      System.err.println(stdOutput.elementAt(i).toString());
	  }

	  System.err.println("\nStdErr:");
	  for (int i=0; i<errOutput.size(); i++)
	  {
	      System.err.println(errOutput.elementAt(i).toString());
	  }

      }

      return (stdOutput);
  }

  public int getExitValue()
  {
      return exitValue;
  }

  public void addChangeListener(ChangeListener l)
  {
      changeListeners.add(ChangeListener.class, l);
  }

  public void removeChangeListener(ChangeListener l)
  {
      changeListeners.remove(ChangeListener.class, l);
  }

  /**
   * Runs on the reader thread, not the Swing event thread.
   */
  public void fireChange(String line) 
  {
      ChangeEvent changeEvent = new ChangeEvent(this);
      Object[] listeners = changeListeners.getListenerList();

      // The list holds class/listener pairs; walking it backwards notifies the most recently added
      // listener first.
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
	  if (listeners[i] == ChangeListener.class)
	  {
	      if (listeners[i + 1] instanceof StreamChangeListener)
		  ((StreamChangeListener)listeners[i + 1]).streamStateChanged(changeEvent,line);
	      else
		  ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
	  }
      }
  }

  // Handle reading the
  //  stdout and stderr streams in separate threads.
  static class StreamReadThread extends Thread
  {
private final SystemAction owner;
    private InputStream in;
    private Vector v;
    private boolean isFire;

    public StreamReadThread(SystemAction owner, InputStream in, Vector v, boolean doFire)
    {
	this.owner = owner;
        this.in = in;
        this.v = v;
	this.isFire = doFire;
    }

    public void run()
    {

        InputStreamReader din = null;
	BufferedReader bin = null;

	try
	{
            din = new InputStreamReader(in);
	    bin = new BufferedReader(din);

	    String s;
	    // Each line is fired before it is stored; any exception ends reading without a report.
	    while ((s = bin.readLine()) != null)
            {
		if(isFire)
		    owner.fireChange(s);

		v.add(s);
	    }
	}
	catch (Exception e)
        {
        }
    }
}
}
