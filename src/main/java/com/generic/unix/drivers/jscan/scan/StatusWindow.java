/*
 * Shows a fixed-size status frame after a scan profile has been submitted, and offers a
 * command-line variant that prints the same message to stderr. The constructor loads the label
 * bundle, builds the absolutely positioned components, then fills their text from the bundle and
 * the given model, so initComponents has to run before any label text is set. Cancelling, by the
 * button or by the window's close box, ends in deleteProfile, which asks the image server to
 * delete the reserved profile and then exits the JVM with status 1. The model is held in a static
 * field, so deleteProfile on any instance uses the model of the most recently constructed window.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.ImageLoader;
import com.generic.unix.drivers.jprint.util.NlsMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class StatusWindow extends JFrame {

    private JPanel buttonPanel;
    private Box boxButtonPanel;
    private JButton cancelBtn;
    private JLabel lbCongrats, lbStatusTitle, lbUpdate;
    private JPanel logoPanel;
    /**
     * Shared by the constructor and cmdMessage, each of which reloads it first, so it is set
     * before any lookup on either path; cancelBtnActionPerformed relies on the constructor having
     * loaded it.
     */
    private static ResourceBundle prbLabels;
    public static ProfileModel model;
    private HelpPanel pnlHelp;

    //  -------------------------------------------------------------------
    // This method displays the StatusWindow for the GUI based document scan.
    //  -------------------------------------------------------------------
    public StatusWindow(ProfileModel model){
        //  Load the Label.Scan.properties file which contains all labels for the page
        prbLabels = NlsMgr.getBundle("props.LabelScan");

        // Assigns the static field through this, so constructing a second StatusWindow replaces
        // the model a first one would use in deleteProfile.
        this.model = model;

        //  Build the panel
        initComponents();

        //fill in the labels
        Object[] MessageArgs = {model.getShortcutNumber() + "", model.getUserName() + " " +model.getProfileName()};
        // The pattern receives {0} as the shortcut number in text form and {1} as user name and
        // profile name joined by one space, e.g. 12, user1 and Letter give "12" and "user1
        // Letter".
        String scanProfSubmit = MessageFormat.format(prbLabels.getString("Label.StatusWindow.ProfileSubmitted"), MessageArgs);
        lbCongrats.setText(scanProfSubmit);
        lbStatusTitle.setText(prbLabels.getString("Label.Common.Status") + ":");
        lbUpdate.setText(prbLabels.getString("Label.StatusWindow.WaitForScan"));
        cancelBtn.setText(prbLabels.getString("Label.StatusWindow.CancelScanProfile"));

        //  check if user cancels scanning job by clicking '[X]' on application frame.
        addWindowListener(new WindowAdapter() {
                // The frame does nothing on close by itself, so this handler is the only close-box
                // path; the boolean from ExitAction.handleClosing decides, and only true leads to
                // deleteProfile and exit, while false leaves the window open.
                public void windowClosing(WindowEvent e) {
                    boolean exitScanApp = false;
                    ExitAction closeIt = new ExitAction(null,null,null);
                    exitScanApp = closeIt.handleClosing();
                    if ( exitScanApp ) {
                        StatusWindow.this.deleteProfile();
                    }
                }
            });

        setTitle( prbLabels.getString("Label.Scan.Title") );
        // The icon is found as a classpath resource through ImageLoader's class, so the leading
        // slash makes the path absolute within the classpath.
        setIconImage(new ImageIcon(new ImageLoader().getClass().getResource(
                "/graphics/TaskBarIcon.gif")).getImage());
        this.setResizable(false);
        this.setVisible(true);
        this.toFront();
    }

    /**
     * Command line only: prints the submitted profile message to stderr.
     */
    public static void cmdMessage(int shortID,
                                  String username, String profilename) {

        // Reloads the bundle because this static method can run without any StatusWindow having
        // been built; the text is passed through removeHtmlTags since the same bundle entry is
        // shaped for Swing labels.
        prbLabels = NlsMgr.getBundle("props.LabelScan");
        System.err.println("****************************************************");
        Object[] MessageArgs = {shortID + "", username +" " + profilename};
        String scanProfSubmit = MessageFormat.format(prbLabels.getString("Label.StatusWindow.ProfileSubmitted"), MessageArgs);
        System.err.println( removeHtmlTags(scanProfSubmit));
        System.err.println( "\n" + prbLabels.getString("Label.StatusWindow.CtrlC"));
        System.err.println("***************************************************");

    }

    public static String removeHtmlTags(String msg) {

        // replaceAll treats each first argument as a regular expression, but these tags hold no
        // special characters and so match literally; only the exact spellings listed are handled,
        // e.g. "<html>Profile 5<br>ready&nbsp;now</html>" becomes "Profile 5", a line break, then
        // "ready now".
        String newMsg = msg.replaceAll("<html>", "");
        newMsg = newMsg.replaceAll("</html>", "");
        newMsg = newMsg.replaceAll("<BR>", "\n");
        newMsg = newMsg.replaceAll("<br>", "\n");
        newMsg = newMsg.replaceAll("<pre>", "\n");
        newMsg = newMsg.replaceAll("<PRE>", "\n");
        newMsg = newMsg.replaceAll("<P>", "\n");
        newMsg = newMsg.replaceAll("<p>", "\n");
        newMsg = newMsg.replaceAll("&nbsp;", " ");

        return newMsg;

    }

    private void initComponents() {//GEN-BEGIN:initComponents
        buttonPanel = new JPanel();
        cancelBtn = new JButton();
        lbCongrats = new JLabel();
        lbStatusTitle = new JLabel();
        lbUpdate = new JLabel();
        logoPanel = new JPanel();
        pnlHelp = new HelpPanel(true);

        // Null layout: every child is placed by its own setBounds call below, and the frame itself
        // gets a fixed 430 by 175 size at the end.
        getContentPane().setLayout(null);

        // Close-box clicks are left to the window listener added in the constructor, so the frame
        // never closes without that check.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        cancelBtn.setFont(new java.awt.Font("Dialog",
                                            java.awt.Font.PLAIN, 12));
        // Default texts set in this method are overwritten with bundle texts by the constructor
        // once it returns.
        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    cancelBtnActionPerformed(evt);
                }
            });


        buttonPanel.setLayout(new BorderLayout());
        boxButtonPanel =  Box.createHorizontalBox();
        // Glue before the button pushes Cancel to the right end of the 380-pixel-wide button
        // panel.
        boxButtonPanel.add(Box.createGlue());
        boxButtonPanel.add(cancelBtn);
        buttonPanel.add(boxButtonPanel);

        getContentPane().add(buttonPanel);
        buttonPanel.setBounds(20, 92, 380, 35);

        getContentPane().add(pnlHelp);
        pnlHelp.setBounds(10, 90, 120, 35);

        getContentPane().add(lbCongrats);
        lbCongrats.setBounds(20, 2, 390, 36);

        lbStatusTitle.setText("Status:");

        getContentPane().add(lbStatusTitle);
        lbStatusTitle.setBounds(20, 40, 100, 15);

        lbUpdate.setText("Waiting");
        getContentPane().add(lbUpdate);
        lbUpdate.setBounds(25, 60, 290, 15);


        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame: on a 1280 by 1024 screen x is (1280-430)/2 = 425 and y is
        // (1024-175)/2 = 424, integer division dropping the half.
        setBounds( (screenSize.width - 430 ) / 2 , (screenSize.height - 175) / 2, 430, 175 );

    }//GEN-END:initComponents

    private void cancelBtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelBtnActionPerformed
        Object[] options = {prbLabels.getString("Label.JavaScan.Common.Yes"), prbLabels.getString("Label.JavaScan.Common.No")};
        // With custom options the dialog returns the index of the pressed button, so Yes at index
        // 0 equals YES_OPTION; No, or closing the dialog (CLOSED_OPTION, -1), leaves the scan
        // running.
        int n = JOptionPane.showOptionDialog(this,
                 prbLabels.getString("Label.StatusWindow.CancelWarning"),
                 prbLabels.getString("Label.Scan.Title"),
                 JOptionPane.YES_NO_OPTION,
                 JOptionPane.WARNING_MESSAGE,
                 null,     //don't use a custom Icon
                 options,  //the button titles
                 null);
        if (n==JOptionPane.YES_OPTION) {
            deleteProfile();
        }

    }//GEN-LAST:event_cancelBtnActionPerformed


    public void deleteProfile() {

        String profile = null;
            setStatus("Canceling Scanning");
            // The server-side profile is identified by the model's reserve name on the model's
            // host.
            profile = model.getReserveName();
            ImageServer image = new ImageServer(model.getHost(), profile);
            image.deleteProfile();
            if(Debug.DEBUG) Debug.TRACE(this,"\nExiting(1): in deleteProfile() method");
            // The result of the server delete is not checked; unless that call throws, the process
            // ends here with status 1.
            System.exit(1);
    }



    public void setStatus(String status) {

        // Status text is drawn in blue to set it apart from the initial waiting text.
        lbUpdate.setForeground(Color.BLUE);
        lbUpdate.setText(status);
    }

    /**
     * Turns on and off the cancel button
     */
    public void enableButton(boolean enable) {
        // Disabling the button removes the in-window route to cancelBtnActionPerformed; the close
        // box still reaches deleteProfile through the window listener.
        cancelBtn.setEnabled(enable);
    }

}
