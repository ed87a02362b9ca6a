/*
 * Modal dialog that lets the user pick a web browser from a list supplied by the sBrowser helper
 * command, or type or browse to another program, and then checks and stores that choice. The
 * constructor builds the fixed layout, replaces the placeholder texts with bundle labels, then
 * fills the radio list through setBrowserList. Every selection listener feeds setSelectedBrowser,
 * which keeps one string that the Launch button reads: an empty text becomes the sentinel
 * empty_string and the word none means remove the stored browser. retVal records whether Launch
 * stored a browser and can be read through getExitCode.
 */
package com.generic.unix.drivers.jscan.setup;

import com.generic.unix.drivers.jprint.util.NlsMgr;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * displays a dialog with the path to the default browser and also has
 * buttons that allows the user to apply the current settings and
 * buttons to cancel the settings.
 */
 
public class Setup extends JDialog
{
    private JButton btnBrowseOtherBrowser;
    private JRadioButton btnBrowserOther;
    private JButton btnCancel;
    private JButton btnOk;
    
    private JLabel lblInstructions;
    private JPanel pnlBrowseOther;
    private JPanel pnlBrowser;
    private JPanel pnlBrowserList;
    private JPanel pnlButtons;
    private JScrollPane scrlBrowserChoises;
    JTextField txtOtherBrowserPath;

    private JRadioButton[] btnBrowserList;
    /**
     * Static, so all Setup instances share the bundle; the constructor loads it before
     * initComponentsText reads it.
     */
    private static ResourceBundle labelProps;
    //globals
    private String selectedBrowser = "empty_string";
    private sBrowser sbrowser = new sBrowser();
    private boolean retVal = false; //true = okay clicked, false = cancel clicked.
    public Setup(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        labelProps = NlsMgr.getBundle("props.LabelScan");
        initComponents();
        initComponentsText();
        // Fixes the dialog at 440 by 340, overriding whatever size pack chose in initComponents.
        setSize(440,340);
        this.setBrowserList();
        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle bounds = getBounds(); 
        // Centres using the bounds just set, e.g. a 1024 by 768 screen gives x = (1024-440)/2 =
        // 292 and y = (768-340)/2 = 214.
        setLocation((screenSize.width - bounds.width)/2,     
                    (screenSize.height - bounds.height)/2);  
    }
    
    /**
     * run the applicaion as a gui standalone
     */
     
    public static void main(String args[])
    {
        // The dialog is built on the event dispatch thread; being modal, setVisible(true) blocks
        // inside this runnable until the dialog is disposed.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new Setup(null, true).setVisible(true);
            }
        });
    }
    
    public boolean getExitCode()
    {
        // Stays false unless Launch stored a browser that passed the helper's check.
        return retVal;
    }

    // ------------------------------------------------------------------------
    /**
     * method that generates the gui components required for the applicaion
     */
    // ------------------------------------------------------------------------
    private void initComponents()
    {
        pnlBrowser = new JPanel();
        scrlBrowserChoises = new JScrollPane();
        pnlBrowserList = new JPanel();
        lblInstructions = new JLabel();
        pnlBrowseOther = new JPanel();
        txtOtherBrowserPath = new JTextField();
        btnBrowseOtherBrowser = new JButton();
        btnBrowserOther = new JRadioButton();
        pnlButtons = new JPanel();
        btnOk = new JButton();
        btnCancel = new JButton();

        getContentPane().setLayout(null);

        // The title-bar close is routed to handleClosing by the listener below, so closing that
        // way never changes retVal.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Acme Scan Drivers Help");
        setModal(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter()
        {

            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                handleClosing(evt);
            }
        });

        pnlBrowser.setLayout(null);

        scrlBrowserChoises.setBorder(null);

        // One column and any number of rows, so each browser radio button gets its own row inside
        // the scroll pane.
        pnlBrowserList.setLayout(new java.awt.GridLayout(0, 1));

        scrlBrowserChoises.setViewportView(pnlBrowserList);

        pnlBrowser.add(scrlBrowserChoises);
        scrlBrowserChoises.setBounds(50,50,310,110);

        lblInstructions.setText("<html>Select a web browser to view the user's guide.</html>");
        pnlBrowser.add(lblInstructions);
        lblInstructions.setBounds(20, 10, 340, 40);
        lblInstructions.getAccessibleContext().setAccessibleName("<html>Select a web browser from the list below Select a web browser from the list below</html>");

        pnlBrowseOther.setLayout(null);

        pnlBrowseOther.add(txtOtherBrowserPath);
        txtOtherBrowserPath.setBounds(30,40,150,20);

        btnBrowseOtherBrowser.setText("Browse"); 
        pnlBrowseOther.add(btnBrowseOtherBrowser);
        btnBrowseOtherBrowser.setBounds(190,40,120,20);

        btnBrowserOther.setText("Other"); 
        btnBrowserOther.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        btnBrowserOther.setMargin(new java.awt.Insets(0, 0, 0, 0));
        pnlBrowseOther.add(btnBrowserOther);
        btnBrowserOther.setBounds(10,10,170,15);

        pnlBrowser.add(pnlBrowseOther);
        pnlBrowseOther.setBounds(40,160,320,70);

        getContentPane().add(pnlBrowser);
        pnlBrowser.setBounds(10, 10, 380, 240);

        pnlButtons.setLayout(new GridLayout(1,0));

        btnOk.setText("Launch");
        btnOk.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnOkActionPerformed(evt);
            }
        });

        pnlButtons.add(btnOk);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCancelActionPerformed(evt);
            }
        });

        pnlButtons.add(btnCancel);
  
        getContentPane().add(pnlButtons);
        pnlButtons.setBounds(200, 260, 200, 25);

      pack();
    }
  
    private void initComponentsText()
    {
      // Overwrites the literals set in initComponents; a key absent from the bundle makes
      // getString throw MissingResourceException.
      setTitle(labelProps.getString("Label.SetupScreen.fronTitle2"));
      lblInstructions.setText(labelProps.getString("Label.SetupScreen.SelectWebBrowser2"));
      btnBrowseOtherBrowser.setText(labelProps.getString("Label.Common.Browse"));
      btnBrowserOther.setText(labelProps.getString("Label.Common.Other"));
      btnOk.setText(labelProps.getString("Label.Common.Launch"));
      btnCancel.setText(labelProps.getString("Label.Common.Cancel"));
    }
    
    /**
     *  method called when the cancel pushbutton is used, it blocks any changes
     * that the user has made and returns without saving the settings.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Clears retVal even if it was set earlier, then disposes without running any sBrowser
        // command.
        retVal = false;
        handleClosing();
    }
    
    final void handleClosing(java.awt.event.WindowEvent evt)
    {
      handleClosing();
    }
    
    /** 
     * @return true if the selected browser was applied
     */
    private boolean handleClosing()
    {        
        // dispose ends the modal block in whoever called setVisible; both callers in this class
        // ignore the returned flag.
        dispose();         
        return getExitCode();         
    }
    
    /**
     *  method called when ok is clicked, it applies any changes done by the user
     *  in the gui, it uses the selection of radio buttons and other button.
     */
    private void btnOkActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_btnOkActionPerformed
        // A selection of exactly none, from a list entry or typed text, runs the helper's remove
        // step and closes with retVal left unchanged.
        if  ( getSelectedBrowser().equals("none") )
        {
            sbrowser.rmBrowser();
            handleClosing();
        }
        else if ( getSelectedBrowser().equals("empty_string") )
        {
            // An empty selection only shows an error; the dialog stays open for another choice.
            JOptionPane.showMessageDialog (  
                               this, 
                               labelProps.getString("Label.SetupScreen.ErrorMessageBrowserPathEmpty"),
                               labelProps.getString("Label.Common.WebBrowserError"), 
                               JOptionPane.ERROR_MESSAGE
                               );
        }
        else
        {
            // The check's exit code picks the outcome: 0 stores the browser and closes with retVal
            // true, 1 and 2 show their own error texts, and any other non-zero code leaves the
            // dialog open with no message.
            sbrowser.checkBrowser(getSelectedBrowser());
            int retval = sbrowser.getRetval();

            if ( retval != 0 )
            {
                if ( retval == 1 )
                {
                        JOptionPane.showMessageDialog (  
                               this,
                               labelProps.getString("Label.SetupScreen.WebBrowserError1"),
                               labelProps.getString("Label.Common.WebBrowserError"),
                               JOptionPane.ERROR_MESSAGE
                               );
                }
                else if ( retval == 2 )
                {
                        JOptionPane.showMessageDialog (
                               this,
                               labelProps.getString("Label.SetupScreen.WebBrowserError2"),
                               labelProps.getString("Label.Common.WebBrowserError"),
                               JOptionPane.ERROR_MESSAGE
                               );
                }
            }
            else
            {
                sbrowser.setBrowser(getSelectedBrowser());
                retVal = true;
                handleClosing();
            }
        }
    }
    
    private void setBrowserList()
    {
        int i;
        // Both helper calls run before the test below, and getRetval then holds only the exit code
        // of the later one, listBrowsers.
        String defaultBrowser = sbrowser.defaultBrowser();
        String allBrowsers = sbrowser.listBrowsers();

        if ( sbrowser.getRetval() == 0 )
        {
            // The list is colon-separated, e.g. "firefox:konqueror" gives two tokens and two radio
            // buttons; the array has two more slots than tokens, and those two are never filled.
            StringTokenizer st = new StringTokenizer(allBrowsers, ":" );
            int tokenNum = st.countTokens();
            String browser;
            int btnNum = tokenNum + 2;
            
            //add radio buttons Definitions
            ButtonGroup browserGroup = new ButtonGroup();
            btnBrowserList = new JRadioButton[btnNum];
            pnlBrowserList.removeAll();
            pnlBrowserList.setLayout(new GridLayout(0, 1));
            // The Other path field and Browse button start disabled and are enabled only when
            // Other is chosen or the default matches no list entry.
            enableOtherBrowser(false);

            for ( i = 0; i < tokenNum; ++i )
            {
                browser = st.nextToken();
                
                btnBrowserList[i] = new JRadioButton(browser);
                btnBrowserList[i].setAlignmentX(0);
                btnBrowserList[i].setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
                btnBrowserList[i].setMargin(new java.awt.Insets(0, 0, 20, 20));
                btnBrowserList[i].addActionListener(new ActionListener()
                                                             {
                                                             public void actionPerformed(ActionEvent ae)
                                                                    {
                                                                        Setup.this.enableOtherBrowser(false);
                                                                        // A JRadioButton's action command defaults to its
                                                                        // text, so the browser name shown becomes the
                                                                        // selection.
                                                                        Setup.this.setSelectedBrowser(ae.getActionCommand());
                                                                    }
                                                             });
                pnlBrowserList.add(btnBrowserList[i]);
                browserGroup.add(btnBrowserList[i]);
                // A list entry equal to the helper's default is preselected and becomes the
                // current selection.
                if ( defaultBrowser.equals(browser) )
                {
                    btnBrowserList[i].setSelected(true);
                    setSelectedBrowser(browser);
                }  
            }

            btnBrowserOther.addActionListener(new ActionListener()
                                                          {
                                                          public void actionPerformed(ActionEvent ae) 
                                                                  {
                                                                      Setup.this.enableOtherBrowser(true);
                                                                      // Choosing Other takes whatever is in the path
                                                                      // field, which may be empty and so becomes
                                                                      // empty_string.
                                                                      Setup.this.setSelectedBrowser(txtOtherBrowserPath.getText());
                                                                  }
                                                          });
            browserGroup.add(btnBrowserOther);

            txtOtherBrowserPath.addKeyListener(new KeyAdapter()
                                                           {
                                                           public void keyReleased(KeyEvent ke)
                                                                  {
                                                                      // Each key release re-reads the whole field, so the
                                                                      // selection follows the typed path one character at
                                                                      // a time.
                                                                      Setup.this.setSelectedBrowser(txtOtherBrowserPath.getText());
                                                                  }
                                                            });

            btnBrowseOtherBrowser.addActionListener(new ActionListener()
                                                             {
                                                             public void actionPerformed(ActionEvent ae)
                                                                    {
                                                                        String brPath;
                                                                        // selectBrowserApp returns null when the chooser is
                                                                        // not approved, leaving both selection and field
                                                                        // unchanged; the chooser opens at the root
                                                                        // directory.
                                                                        if ( (brPath = Setup.this.selectBrowserApp("/")) != null )
                                                                        {
                                                                            Setup.this.setSelectedBrowser(brPath);
                                                                            txtOtherBrowserPath.setText(brPath);
                                                                        }
                                                                    }
                                                            });

            // With no default the first list entry is selected; since listBrowsers returns none
            // for empty output, that entry can itself be the word none.
            if ( defaultBrowser.equals("none") )
            {
                btnBrowserList[0].setSelected(true);  
                setSelectedBrowser(btnBrowserList[0].getText());
            }
            else if ( ! defaultBrowser.equals(getSelectedBrowser()) )
            {
                    // A default that matched no list entry, e.g. a full path such as
                    // /opt/app/browser, is shown under Other with its text in the field and
                    // becomes the selection.
                    Setup.this.enableOtherBrowser(true);
                    btnBrowserOther.setSelected(true);
                    txtOtherBrowserPath.setText(defaultBrowser);
                    setSelectedBrowser(defaultBrowser);
            }
        }//end verify
    }
    
    
    private String selectBrowserApp(String pathDir)
    {
        String browserPath = null;
         
        //select Browser Application
        JFileChooser chooser = new JFileChooser(pathDir);
        
        // The approve button carries the bundle's Select label; only APPROVE_OPTION yields a path,
        // any other result keeps null.
        int returnVal = chooser.showDialog(this, labelProps.getString("Label.Common.Select"));
        
        if(returnVal == JFileChooser.APPROVE_OPTION) 
        {
            browserPath = chooser.getSelectedFile().getAbsolutePath();
        }
        return browserPath;
    }

    private void enableOtherBrowser(boolean val)
    {
      btnBrowseOtherBrowser.setEnabled(val);
      txtOtherBrowserPath.setEnabled(val);
    }
    
    final void setSelectedBrowser(String selBrowser)
    {
      
      // Empty input maps to the empty_string sentinel so btnOkActionPerformed can report it; a
      // null argument throws NullPointerException here.
      if ( selBrowser.length() > 0 )
      {
        selectedBrowser = selBrowser;
      }
      else
      {
        selectedBrowser = "empty_string";
      }
    }
    
    private String getSelectedBrowser()
    {
        return selectedBrowser;
    }
    
} //end Setup class
