/*
 * Shows a license text file in a window and acts on the user's answer. With showAccept set, Agree
 * stays disabled until the checkbox is ticked and ends the JVM with status 0, while Disagree or
 * closing the window asks for confirmation and exits with 99 on Yes. Without it, only an OK button
 * shows, and both OK and closing just dispose the window. main chooses the localized license file
 * under the install path, falls back to the English one, and opens the window; a missing file or
 * path bundle exits with 77.
 */
package com.generic.unix.drivers.jprint.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class LicenseWindow extends JFrame implements ActionListener
{
    /**
     * Fixed size applied after pack, overriding the packed size and centering the frame: on a
     * 1280x1024 screen the origin is ((1280-720)/2, (1024-480)/2) = (280, 272).
     */
    final int WIN_W = 720;
    final int WIN_H = 480;

    JTextPane textPane;
    private JButton accept, reject;
    private JCheckBox acceptBox;
    private File file;
    private boolean showAccept;
    /**
     * Set only by main; rejectLicenseAgreement reads its messages from it.
     */
    private static ResourceBundle prb;

    public LicenseWindow(String filename, boolean showAccept)
    {
        this.showAccept = showAccept;
	ResourceBundle prb = NlsMgr.getBundle("props.LabelScan");

        // Closing does nothing by default so the window listener below can route the close through
        // rejectLicenseAgreement instead.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                rejectLicenseAgreement();
            }
        });

        setTitle(prb.getString("Label.LicenseWindow.License"));

        textPane = new JTextPane();

	// The charset comes from the bundle so the text file is decoded in the encoding the locale
	// names.
	String contentType = "text/plain; charset="+prb.getString("URL.CharacterSet");

	textPane.setContentType(contentType);

	// The license file is displayed as plain text.
 	try
        {
            // The filename becomes a file URL; if it can't be read the user gets a warning and the
            // JVM exits with status 77.
            textPane.setPage("file:"+filename);
        }
        catch(IOException ex)
        {
	    JOptionPane.showMessageDialog(this, prb.getString("Label.LicenseWindow.FileNotFound"),
	      prb.getString("Label.LicenseWindow.FileNotFound2"),JOptionPane.WARNING_MESSAGE);
            System.out.println("License Agreement File Missing.");
            System.out.println("FILE: "+filename);
            System.exit(77);
        }

        // Keep middle-button clicks from changing the license text
        textPane.addMouseListener(new LicenseWindowMouseListener(this));

        textPane.setEditable(false);
        textPane.setEnabled(true);

	JLabel blank = new JLabel(" ");

        JPanel title = new JPanel();
	title.setLayout(new BorderLayout());

        JPanel titleLabel = new JPanel();
        titleLabel.setLayout(new BoxLayout(titleLabel,BoxLayout.Y_AXIS));
	JLabel header = new JLabel(prb.getString("Label.Scan.Title"));
        header.setFont(new Font("Helvetica", Font.BOLD, 18));

	JLabel subTitle = new JLabel(" "+prb.getString("Label.LicenseWindow.EndUserLicense"));

	titleLabel.add(header);
	titleLabel.add(subTitle);

        // If the icon resource is absent, ImageLoader shows an error and exits instead of
        // returning.
        ImageIcon icon = new ImageLoader().getJarImage("graphics/TaskBarIcon.gif");
        JLabel image = new JLabel(icon, JLabel.RIGHT);

	title.add(titleLabel,BorderLayout.WEST);
	title.add(image,BorderLayout.EAST);
	title.add(blank,BorderLayout.SOUTH);

	JTextArea comment;
	if (showAccept)
	    comment = new JTextArea(prb.getString("Label.LicenseWindow.ToContinueCheck")
            +"\n");
        else
	    comment = new JTextArea(prb.getString("Label.LicenseWindow.ToContinue")
            +"\n");
	comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        comment.setEditable(false);
	comment.setBackground(this.getBackground());

	// Not focusable, so keyboard focus skips the instruction text.
	comment.setFocusable(false);

        JPanel checkAccept = new JPanel();
	checkAccept.setLayout(new FlowLayout());
        acceptBox = new JCheckBox();
        acceptBox.addActionListener(this);
	JLabel acceptLabel = new JLabel(prb.getString("Label.LicenseWindow.AcceptTerms"));
        checkAccept.add(acceptBox);
        checkAccept.add(acceptLabel);

        if (showAccept)
        {
            accept = new JButton(prb.getString("Label.Common.Agree"));
	    accept.setEnabled(false); //nothing to agree yet
            accept.addActionListener(this);
        }
        else
        {
	    accept = new JButton(prb.getString("Label.Common.OK"));
	    accept.setEnabled(true);
	    accept.addActionListener(this);
	}
	reject = new JButton(prb.getString("Label.Common.Disagree"));
	reject.addActionListener(this);

        JPanel buttons = new JPanel();
	buttons.setLayout(new FlowLayout());
	buttons.add(accept);
	if (showAccept)
	    buttons.add(reject);

        JPanel content = (JPanel)getContentPane();
	content.setBorder(new EmptyBorder(30, 30, 10, 30));
	content.setLayout(new BoxLayout(content,BoxLayout.Y_AXIS));
        content.add(title);
	content.add(blank);
	content.add(comment);
        content.add(new JScrollPane(textPane));

	// The checkbox row only appears in accept mode; otherwise a blank spacer takes its place.
	if (showAccept)
	    content.add(checkAccept);
	else
	    content.add(blank);

        content.add(buttons);
        setContentPane(content);

        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width-WIN_W)/2, (screenSize.height-WIN_H)/2,
            WIN_W, WIN_H);
    }

    /**
     * In OK mode closing just disposes. In accept mode a Yes/No dialog asks for confirmation;
     * index 0 is Yes and exits with 99, while No or closing the dialog (index 1 or -1) leaves the
     * window open.
     */
    final void rejectLicenseAgreement()
    {
        if (!showAccept)
        {
	    dispose();
        }
        else
        {
	    String message = prb.getString("Label.LicenseWindow.ChosenCancel");
	    message += prb.getString("Label.LicenseWindow.Cancel")+"\n\n";

            Object[] options = {prb.getString("Label.JavaScan.Common.Yes"), prb.getString("Label.JavaScan.Common.No")};

	    int n = JOptionPane.showOptionDialog(this,
                                             message,
                                             prb.getString("Label.LicenseWindow.Canceled"),
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.INFORMATION_MESSAGE,
                                             null,
                                             options,
                                             null);

            if (n == 0)
            {
                System.out.println("License Agreement was not accepted.");
                System.exit(99);
            }
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        // Agree ends the program with status 0 in accept mode; OK in the other mode only disposes
        // the window.
        if (source == accept)
        {
            if(!showAccept)
                dispose();
            else
            {
                System.out.println("License Agreement Accepted.");
                System.exit(0);
            }
        }
        if (source == reject)
            rejectLicenseAgreement();

        // Keeps the Agree button in step with the checkbox, so the license can only be accepted
        // while it is ticked.
        if (source == acceptBox)
        {
            if (acceptBox.isSelected())
                accept.setEnabled(true);
            else
                accept.setEnabled(false);
        }
    }




    /**
     * Expects at least one argument: only the exact string false turns off accept mode, and any
     * other value keeps it on.
     */
    public static void main(String[] args)
    {
	ResourceBundle rb = null;
        String path= null;
        prb = NlsMgr.getBundle("props.LabelScan");

	boolean showAccept = true;
	if (args[0].equals("false"))
	    showAccept = false;

	try 	{
	    rb = NlsMgr.getBundle("props.path");
	} catch (Exception ex) {
	    Object[] args2={"path.properties"};
	    String error =
	      MessageFormat.format(prb.getString("Label.Common.ApplicationErrorPropFileReadError"),
				   args2);

	    JOptionPane.showMessageDialog(null, error,
	      prb.getString("Label.Common.ApplicationError"),JOptionPane.WARNING_MESSAGE);
	    System.out.println(error+"\n"+ex);
	    System.exit(77);
	}

	// The install path and the localized file name are joined as plain strings, so path.install
	// has to end with a separator.
	path=rb.getString("path.install") + prb.getString("URL.LicenseFile");

	File temp = new File(path);
      	// When the localized license isn't a regular file, the English agreement under the same
      	// install path is used.
      	if (!temp.isFile())
	path=rb.getString("path.install")+"docs/license/en/LicenseAgreement_EN.txt";

        LicenseWindow 
            window = new LicenseWindow(path,showAccept);

        window.show();
    }


    // Saves the text on a middle-button press and puts it back on
    // click and release, so a middle-button paste leaves it unchanged
  static class LicenseWindowMouseListener extends MouseAdapter
  {
    private final LicenseWindow window;
    /**
     * Text saved at the last middle-button press; null before any press.
     */
    String tmpTxt;

    LicenseWindowMouseListener( LicenseWindow window)
    {
      this.window = window;
      tmpTxt = null;
    }
    /**
     * Checks the BUTTON2 flag in the event's modifiers and writes back the saved text, undoing any
     * change the middle click made.
     */
    public void mouseClicked(MouseEvent e)
    {
        if ((e.getModifiers() & e.BUTTON2_MASK) == e.BUTTON2_MASK)
	{
	  window.textPane.setText(tmpTxt);
	  e.consume();
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if ((e.getModifiers() & e.BUTTON2_MASK) == e.BUTTON2_MASK)
	{
	  e.consume();
	  window.textPane.setText(tmpTxt);
	}
    }

    public void mousePressed(MouseEvent e)
    {
        if ((e.getModifiers() & e.BUTTON2_MASK) == e.BUTTON2_MASK)
	{
	  tmpTxt = window.textPane.getText();
	  e.consume();
        }
    }
  } 
}
