/*
 * Shows scanner error notices, credential prompts, certificate trust prompts and a choice of local
 * network interface, either as Swing option dialogs or, when the static GUI flag is off, as text
 * on stderr with answers read line by line from stdin. processError loads the label and path
 * bundles into static fields, formats the localized text for a code (filling in the argument
 * staged by setMessage where the pattern takes one), hands it to a show helper and then clears the
 * argument. Callers share state with it only through static fields: they stage the argument and
 * certificate data beforehand, and afterwards read the encoded credential, the remember flag, the
 * save-certificate flag and the chosen local IP. The helpers read prb, which only processError
 * assigns, so a processError call is expected before they are used directly.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jprint.util.SystemAction;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * All fields and methods of this class are static; dialogs are built per call with JOptionPane,
 * and the code here creates no JDialog instance of this class.
 */
public class ShowScanMessage extends JDialog {
    
    
/**
 * messages processed by processError.
 */    
    static final int NO_ERROR = 0;
    /**
     * processError shows codes 1 to 10 as notices and then returns the same code, so the caller
     * learns which notice was displayed.
     */
    static final int INVALID_LOCAL_IP = 1;
    static final int INVALID_SCANNER_IP = 2;
    static final int PROFILE_ALREADY_EXISTS = 3;
    static final int IP_NOT_PROVIDED = 4;
    static final int LOAD_SCAN = 5;
    static final int NOT_COMPATABLE_SCANNER = 6;
    static final int CONNECTION_TIMED_OUT = 7;
    static final int FILE_CANNOT_WRITE = 8;
    static final int INVALID_PROFILE_NAME = 9;
    static final int DEVICE_BUSY = 10;
    /**
     * Codes 4011 to 4018 cover the credential and certificate exchange; some are inputs to
     * processError and others are results returned by the prompts. This code asks for credentials
     * with one message line, while NOT_AUTHORIZED_UNSECURE adds a second line formatted from the
     * same argument.
     */
    static final int NOT_AUTHORIZED_SECURE = 4011;
    static final int NOT_AUTHORIZED_UNSECURE = 4012;
    static final int NOT_TRUSTED_SITE = 4013;
    /**
     * showAuthorization returns this when credentials are confirmed with OK; in command-line mode
     * it returns this after any input.
     */
    static final int AUTH_SAVE_CERTIFICATE = 4014;
    static final int AUTH_NOT_SAVE_CERTIFICATE = 4015;
    /**
     * showCertification returns CERTIFICATE_ACCEPTED for Yes or D and CERTIFICATE_NOT_ACCEPTED
     * otherwise, and processError passes either value straight through.
     */
    static final int CERTIFICATE_ACCEPTED = 4016;
    static final int CERTIFICATE_NOT_ACCEPTED = 4017;
    /**
     * Returned when the credential dialog is dismissed with anything other than OK; that path also
     * clears the local IP.
     */
    static final int CANCEL_AUTH = 4018;
    
/**
 * argument inserted into the formatted messages.
 */
    private static String message = "";
    /**
     * Set from the credential dialog's checkbox when OK is pressed. Together with a non-empty
     * Encoded value it makes the next GUI credential prompt prefill its fields, and a successful
     * prefill resets both.
     */
    private static boolean remPasswd = false;
    /**
     * Holds the Base64 of "user:password" as built by showAuthorization; the empty string means
     * nothing is stored, which is what the prefill check tests for.
     */
    private static String Encoded = "";
    
/**
 * GUI and CUI flag variables.
 */
    private static boolean GUI = true;

    /**
     * Label bundle, reloaded by each processError call; the show helpers read it to turn keys into
     * localized text.
     */
    private static ResourceBundle prb;
    /**
     * Path bundle; showDialog reads its path.lsinet entry to get the command that lists local
     * interfaces.
     */
    private static ResourceBundle pathPrb;
    
/**
 * certificate flag and local interface selection state.
 */  
    private static boolean saveCerificate = false;
    /**
     * Count of lines returned by the interface listing; it sizes radioButton and bounds the search
     * in BtnActionListener.
     */
    private static int numberOfButton = 0;
    /**
     * Index of the radio button that showDialog preselects. With 0, the first listed interface is
     * selected and its address becomes the local IP before the user clicks anything.
     */
    private static int selectedIndex = 0;
    /**
     * Rebuilt by each GUI showDialog call so its indexes match the latest listing.
     */
    private static JRadioButton[] radioButton; 
    private static ButtonGroup buttongroup = null;
    /**
     * Addresses parsed from the listing lines, in order; lookups by button index or by typed
     * number assume one address per line.
     */
    private static Vector interfaces;
    /**
     * Result of interface selection; it is set to "" when the GUI chooser or the credential dialog
     * is cancelled.
     */
    private static String localIp;
    private static boolean httpsConnect = false;
    private static boolean credential = false;
/**
 * certificate variables.
 */  
    private static Date certIssuedOn;
    private static Date certExpiresOn;
   
/**
 * certificate variables.
 */  
    private static Principal certIssuedBy;
    private static Principal certIssuedTo;
    
/**
 * set Graphic User Interface flag.  
 */    
    public static void setGUI(boolean global) {
        GUI = global;
    }
    
/**
 * message will be set up by processError Error code.
 */
    public static void setMessage(String str) {
        message = str;
    }
    
/**
 * get message.
 */
    public static String getMsg() {
        return message;
    }
    
/**
 * set the flag of the remember password.
 */    
    public static void setRememberPassword(boolean flag) {
        remPasswd = flag;
    }
    
/**
 * get flag of the remember password.
 */    
    public static boolean getRememberPassword() {
        return remPasswd;
    }

/**
 * set the encoded password.
 */    
    public static void setPassword(String str) {
        Encoded = str;
    }
    
/**
 * get the encoded password.
 */    
    public static String getPassword() {
        return Encoded;
    }


/**
 * set save certificate flag.
 */    
    public static void setSaveCert(boolean flag) {
        saveCerificate = flag;
    }
    
/**
 * get save certificate flag.
 */    
    public static boolean getSaveCert() {
        return saveCerificate;
    }

/**
 * set the flag of the connection HTTP or HTTPS.
 */    
    public static void setHTTPSConnection(boolean flag) {
        httpsConnect = flag;
    }
    
/**
 * get the flag of the connection HTTP or HTTPS.
 */    
    public static boolean getHTTPSConnection() {
        return httpsConnect;
    }
    
/**
 * set the flag credential is set or not.
 */    
    public static void setCredential(boolean checksCredential) {
        credential = checksCredential;
    }
    
/**
 * get the flag credential is set or not.
 */    
    public static boolean getCredential() {
        return credential;
    }    
/**
 * set certificate information.
 */    
    public static void setCertData(Date issuedOn, Date expiresOn, Principal by, Principal to) {
        // References are stored as passed. showCertificateInfo dereferences all four, so this call
        // belongs before a NOT_TRUSTED_SITE prompt whose user might ask for details.
        certIssuedOn = issuedOn;
        certExpiresOn = expiresOn;
        certIssuedBy = by;
        certIssuedTo = to;
    }
    
/**
 * pop up a window to show error message depend on error code.
 * @param errLine error code to process.
 */
    public static int processError(int errLine) {
        // Stays 0 for codes that reach no case.
        int flag = 0;
        // Both bundles are fetched again on every call and kept in static fields, where the show
        // helpers read them.
        prb = NlsMgr.getBundle("props.LabelScan");
        pathPrb = NlsMgr.getBundle("props.path");
        
        switch(errLine) {
            case NO_ERROR:
                System.err.println("No Errors Found.");
                flag = NO_ERROR;
                break;
            case INVALID_LOCAL_IP:                 
                Object[] messageArgument1 = {getMsg()};
                MessageFormat formatter1 = new MessageFormat(prb.getString("Label.Scan.InvalidLocalIP1"));
                String text1 = formatter1.format(messageArgument1);
                // Instead of a plain notice, this opens the interface chooser, which may set the
                // local IP. The code returned is INVALID_LOCAL_IP whatever the user picks, so
                // callers read getLocalIp for the outcome.
                showDialog(prb.getString("Label.Scan.InvalidLocalIP.Title"), text1);
                flag = INVALID_LOCAL_IP;
                // Clearing after use keeps this argument out of the next formatted message.
                setMessage("");
                break;
            case INVALID_SCANNER_IP:
                Object[] messageArgument2 = {getMsg()};
                MessageFormat formatter2 = new MessageFormat(prb.getString("Label.Scan.InvalidScannerIP"));
                String text2 = formatter2.format(messageArgument2);
                showWarning(prb.getString("Label.Scan.InvalidScannerIP2"), text2);
                flag = INVALID_SCANNER_IP;
                setMessage("");
                break;
            case PROFILE_ALREADY_EXISTS:
                Object[] messageArgument3 = {getMsg()};
                MessageFormat formatter3 = new MessageFormat(prb.getString("Label.Scan.ProfileAlreadyExists"));
                String text3 = formatter3.format(messageArgument3);
                showWarning(prb.getString("Label.Scan.ProfileAlreadyExists2"), text3);
                flag = PROFILE_ALREADY_EXISTS;
                setMessage("");
                break;
            case IP_NOT_PROVIDED:
                // This pattern has no placeholder, so the staged argument is not read, though it
                // is still cleared below.
                String text4 = prb.getString("Label.Scan.NoScannerIP");
                showWarning(prb.getString("Label.Scan.NoScannerIP2"), text4);
                flag = IP_NOT_PROVIDED;
                setMessage("");
                break;
            case LOAD_SCAN:
                Object[] messageArgument5 = {getMsg()};
                MessageFormat formatter5 = new MessageFormat(prb.getString("Label.Scan.LoadScaner"));
                String text5 = formatter5.format(messageArgument5);
                showMessage(prb.getString("Label.Scan.Title"),text5);
                flag = LOAD_SCAN;
                setMessage("");
                break;
            case NOT_COMPATABLE_SCANNER:
                String text6 = prb.getString("Label.Scan.NotCompatableScanner");
                showMessage(prb.getString("Label.Scan.Title"), text6);
                flag = NOT_COMPATABLE_SCANNER;
                setMessage("");
                break;
            case CONNECTION_TIMED_OUT:
                String text7 = prb.getString("Label.Scan.ConnectionTimedOut");
                showMessage(prb.getString("Label.Scan.Title"), text7);
                flag = CONNECTION_TIMED_OUT;
                setMessage("");
                break;
            case FILE_CANNOT_WRITE:
                Object[] messageArgument8 = {getMsg()};
                MessageFormat formatter8 = new MessageFormat(prb.getString("Label.Scan.FileCannotWrite"));
                String text8 = formatter8.format(messageArgument8);
                showMessage(prb.getString("Label.Scan.Title"), text8);
                flag = FILE_CANNOT_WRITE;
                setMessage("");
                break;
            case INVALID_PROFILE_NAME:
                String text9 = prb.getString("Label.Scan.InvalidProfileName");
                showWarning(prb.getString("Label.Scan.InvalidProfileName2"), text9);
                flag = INVALID_PROFILE_NAME;
                setMessage("");
                break;
            case DEVICE_BUSY:
                String text10 = prb.getString("Label.Scan.DeviceBusy");
                showWarning(prb.getString("Label.Scan.DeviceBusy.Title"), text10);
                flag = DEVICE_BUSY;
                setMessage("");
                break;
            case NOT_AUTHORIZED_SECURE:
                Object [] credentialMessage1 = {getMsg()};
                MessageFormat credentialMessageFormat1 = new MessageFormat(prb.getString("Label.JavaScan.Credential.Message1"));
                String credUser1 = credentialMessageFormat1.format(credentialMessage1);
                // The result is the prompt's answer (AUTH_SAVE_CERTIFICATE or CANCEL_AUTH), not
                // the input code; the second message is empty in this secure case.
                flag = showAuthorization(prb.getString("Label.JavaScan.Credential.Title"), credUser1, "");
                setMessage("");
                break;
            case NOT_AUTHORIZED_UNSECURE:
                Object [] credentialMessage2 = {getMsg()};
                MessageFormat credentialMessageFormat2 = new MessageFormat(prb.getString("Label.JavaScan.Credential.Message1"));
                String credUser2 = credentialMessageFormat2.format(credentialMessage2);   
                // The same one-element argument array fills both patterns, producing the two
                // message lines passed to the prompt.
                MessageFormat credentialMessageFormat3 = new MessageFormat(prb.getString("Label.JavaScan.Credential.Message2"));
                String credUser3 = credentialMessageFormat3.format(credentialMessage2);   
                flag = showAuthorization(prb.getString("Label.JavaScan.Credential.Title"), credUser2, credUser3);
                setMessage("");
                break;
                 
            case NOT_TRUSTED_SITE:
                Object [] certificateMessage1 = {getMsg()};
                MessageFormat certificateMessageFormat1 = new MessageFormat(prb.getString("Label.JavaScan.Certificate.Message1"));
                String certData1 = certificateMessageFormat1.format(certificateMessage1);
                // Returns CERTIFICATE_ACCEPTED or CERTIFICATE_NOT_ACCEPTED; whether the
                // certificate should be stored is read separately through getSaveCert.
                flag = showCertification(prb.getString("Label.JavaScan.Certificate.Title"), certData1);
                setMessage("");
                break;
            // Unknown codes, including the result codes 4014 to 4018, print a note and return
            // NO_ERROR; unlike the handled cases, this one leaves the staged argument in place.
            default:
                System.err.println("Unknown Error.");
                flag = NO_ERROR;
                break;
        }
        return flag;
    }
    
/**
 * Java Scan displays message dialog in GUI mode,
 * otherwise send message to stderr stream.
 * @param String - titlekey key to prb 
 * @param String messagekey key to prb.
 */
    public static void showMessage(String titlekey, String messagekey) {
        // In GUI mode both arguments serve as keys into prb, and the looked-up text goes through
        // toHTML so each newline becomes a line break in the label.
        if (GUI) {
            JPanel lMessagePane = new JPanel();
            lMessagePane.setLayout(new BorderLayout());
            lMessagePane.add(new JLabel(toHTML(prb.getString(messagekey))), BorderLayout.NORTH);
            JOptionPane.showMessageDialog(null, lMessagePane, prb.getString(titlekey), JOptionPane.INFORMATION_MESSAGE);
        } else {
            // Command-line mode prints the argument itself, without a lookup or tag removal.
            System.err.println(messagekey);
        }
    }
    
/**
 * Java Scan displays warning dialog in GUI mode,
 * otherwise send message to stderr stream.
 * @param String - titlekey key to prb 
 * @param String messagekey key to prb.
 */
    public static void showWarning(String titlekey, String messagekey) {
        if (GUI) {        
            JPanel lMessagePane = new JPanel();
            lMessagePane.setLayout(new BorderLayout());
            lMessagePane.add(new JLabel(toHTML(prb.getString(messagekey))), BorderLayout.NORTH);
            // Same layout as showMessage; only the dialog's message type differs.
            JOptionPane.showMessageDialog(null, lMessagePane, prb.getString(titlekey), JOptionPane.WARNING_MESSAGE);
        } else {
            System.err.println(messagekey);
        }
    }

/**
 * Java Scan displays authorization requiring dialog in GUI mode,
 * otherwise asks on the command line, printing to stderr stream.
 * @param String titleKey key to prb 
 * @param String message1 messagekey key to prb.
 * @param String message2 messagekey key to prb.
 * @return int AUTH_SAVE_CERTIFICATE or CANCEL_AUTH.
 */
    public static int showAuthorization(String titleKey, String message1, String message2) {
        if (GUI) {
            // Column width of the user and password fields.
            int maxSizeTFFC = 15;
            JPanel panel = new JPanel();
            JTextField user = new JTextField(maxSizeTFFC);
            JPasswordField pass = new JPasswordField(maxSizeTFFC);
            JCheckBox rememberPassword = new JCheckBox(prb.getString("Label.JavaScan.Credential.RememberPassword"));
            String[] options = {prb.getString("Label.JavaScan.Common.OK"),
            prb.getString("Label.JavaScan.Common.Cancel")};
            JLabel messageLabel1 = null;
            JLabel messageLabel2 = null;
            pass.setEchoChar('*');
            rememberPassword.setSelected(false);
            
            String encodedString = getPassword();
            // Prefill happens only when a stored pair exists and the remember flag is on; both are
            // normally left by an earlier OK with the box ticked.
            if (!encodedString.equals("") && getRememberPassword()) {
                                             
                try {
                    // The MIME decoder skips characters outside the Base64 alphabet. The decoded
                    // text is split at ':', so "u:p" puts "u" in the user field and "p" in the
                    // password field.
                    byte decodeBuffer[] = Base64.getMimeDecoder().decode(encodedString);
                    String[] strArray = new String(decodeBuffer).split(":");
                    user.setText(strArray[0]);
                    // If the decoded text has no colon, strArray has one element, so this line
                    // throws and the catch reports it after the user field has already been
                    // filled.
                    pass.setText(strArray[1]);
                    rememberPassword.setSelected(true);
                    // The stored pair and flag are consumed here so they prefill only once; they
                    // are stored again only if the user presses OK.
                    setPassword("");
                    setRememberPassword(false);
                } catch(Exception e) {
                    System.err.println("Error decoding the user and password\n");
                    e.printStackTrace();
                }
            }

            // Rows 0 and 1 hold the two messages spanning both columns, rows 2 and 3 pair a label
            // in column 0 with a field in column 1, and row 4 puts the checkbox under the fields.
            panel.setLayout(new GridBagLayout());
            GridBagConstraints buc = new GridBagConstraints();
            buc.gridx = 0;
            buc.gridy = 0; 
            buc.gridwidth =2;
            messageLabel1 = new JLabel(prb.getString(message1));
            panel.add(messageLabel1, buc);

            buc.gridx = 0;
            buc.gridy = 1;
            messageLabel2 = new JLabel(prb.getString(message2));
            panel.add(messageLabel2, buc);
            buc.gridx = 0;
            buc.gridy = 2;
            // gridwidth goes back to 1 so each label and its field sit side by side in one row.
            buc.gridwidth = 1;
            panel.add(new JLabel(prb.getString("Label.JavaScan.Credential.Username")), buc);
            buc.gridx = 1; 
            buc.gridy = 2;

            panel.add(user, buc);

            buc.gridx = 0;
            buc.gridy = 3;
            panel.add(new JLabel(prb.getString("Label.JavaScan.Credential.Password")), buc);
            buc.gridx = 1;
            buc.gridy = 3;
            panel.add(pass, buc);

            buc.gridx = 1;
            buc.gridy = 4;
            panel.add(rememberPassword, buc); 

            // The result is the index of the chosen option, so the first button (OK) yields 0,
            // which equals JOptionPane.OK_OPTION; closing the window yields CLOSED_OPTION, -1.
            int select = JOptionPane.showOptionDialog(Scan.getSplash(),
                                           panel, titleKey, JOptionPane.YES_NO_OPTION,
                                           JOptionPane.PLAIN_MESSAGE, null,
                                           options, options[0]);
            
            // Cancel or closing the window ends authorization and also drops the chosen local
            // interface.
            if (select != JOptionPane.OK_OPTION) {
                System.err.println("Cancelled Authorization");
                setLocalIp("");
                return CANCEL_AUTH;
            } else if (select == JOptionPane.OK_OPTION) {
                // For example, user "u" and password "p" become "u:p", whose bytes encode to
                // "dTpw"; String.getBytes uses the platform default charset.
                String tempPass = user.getText() + ":" + pass.getText();
                byte buffer[] = tempPass.getBytes();
                String encodedTempPass  = Base64.getEncoder().encodeToString(buffer);
                setPassword(encodedTempPass);  
                // Stored so the next GUI prompt can prefill from the pair just saved.
                setRememberPassword(rememberPassword.isSelected());
                return AUTH_SAVE_CERTIFICATE;
            } else {
                return CANCEL_AUTH;
            }
        } else {
            String credTitle = "";
            String credMessage1 = "";
            String credMessage2 = "";
            String encodedTempPass  = null;
            BufferedReader br = null;        
            String tempPassword = "";
            String tempUser = "";
        
            // Command-line mode prints the title and messages without their HTML tags, then reads
            // the user name and the password as one line each from stdin.
            printStars();
            credTitle = removeHtmlTags(titleKey) + "\n";
            System.err.println(credTitle);
            credMessage1 = removeHtmlTags(message1) + "\n";
            System.err.println(credMessage1);
            credMessage2 = removeHtmlTags(message2);
            System.err.println(credMessage2);
            // Uses print rather than println so the typed answer follows the prompt on the same
            // line.
            System.err.print(removeHtmlTags(prb.getString("Label.JavaScan.Credential.Username")));   
            try {
                br = new BufferedReader(new InputStreamReader(System.in));
                // An IOException is ignored, leaving tempUser at "".
                tempUser = br.readLine();
            } catch (IOException ioe) {
            }                    
            System.err.print(removeHtmlTags(prb.getString("Label.JavaScan.Credential.Password"))); 
            try {        
                br = new BufferedReader(new InputStreamReader(System.in));
                tempPassword = br.readLine();
            } catch (IOException ioe) {
            }                   
            // Encoded the same way as in GUI mode; the remember flag is left untouched here.
            String tempPass = tempUser + ":" + tempPassword;    
            byte buffer[] = tempPass.getBytes();
            encodedTempPass  = Base64.getEncoder().encodeToString(buffer);
        
            setPassword(encodedTempPass);
            printStars();
            // This path offers no cancel: it returns AUTH_SAVE_CERTIFICATE whatever was typed.
            return AUTH_SAVE_CERTIFICATE;      
        }        
    }
 
/**
 * Java Scan displays certification requiring dialog in GUI mode,
 * otherwise asks on the command line, printing to stderr stream.
 * @param String titlekey key to prb 
 * @param String messagekey key to prb.
 * @return int CERTIFICATE_ACCEPTED or CERTIFICATE_NOT_ACCEPTED.
 */
    public static int showCertification(String titleKey, String message) {

        // Command-line mode shows a Y/N/D/M menu and repeats it until an answer decides the
        // outcome.
        if (!GUI) {
            String certTitle = "";
            String certMessage = "";
            String certConfirmation = "";
            String certAnswer = "";
            BufferedReader br = null;
            
            while(true) {                      
                System.err.println();
                printStars();
                System.err.println();
                certTitle = removeHtmlTags(titleKey) + "\n";
                System.err.println(certTitle);           
                certMessage = removeHtmlTags(message);
                System.err.println(certMessage);
                System.err.println();
                // Each option line pairs a letter with its localized label stripped of HTML.
                certConfirmation = "Y - : " + removeHtmlTags(prb.getString("Label.JavaScan.Common.Yes"));
                System.err.println(certConfirmation);
                certConfirmation = "N - : " + removeHtmlTags(prb.getString("Label.JavaScan.Common.No"));
                System.err.println(certConfirmation);
                certConfirmation = "D - : " + removeHtmlTags(prb.getString("Label.JavaScan.Certificate.Confirmation"));
                System.err.println(certConfirmation);
                certConfirmation = "M - : " + removeHtmlTags(prb.getString("Label.JavaScan.Certificate.Information"));
                System.err.println(certConfirmation); 
                System.err.println();
                System.err.print("(Y/N/D/M)? :");   
                try {
                    br = new BufferedReader(new InputStreamReader(System.in));
                    certAnswer = br.readLine();
                    // An empty line skips all matching, and the menu is printed again.
                    if (certAnswer.length() > 0) {                        
                        // matches tests the whole line, so only a single letter counts; "yes" is
                        // treated as unknown and the menu repeats.
                        if (certAnswer.matches("[Yy]")) {                        
                            printStars();
                            return CERTIFICATE_ACCEPTED;
                        } else if (certAnswer.matches("[Dd]")) {                        
                            printStars();
                            setSaveCert(true);
                            return CERTIFICATE_ACCEPTED;
                        } else if (certAnswer.matches("[Nn]")) {                        
                            printStars();
                            return CERTIFICATE_NOT_ACCEPTED;
                        } else if (certAnswer.matches("[Mm]")) {                        
                            printStars();
                            showCertificateInfo();
                        }
                    }     
                    printStars();
                } catch (IOException ioe) {
                }       
              
                if (certAnswer.matches("[dnyDNY]")) {
                    break;
                }       
            }          
            return CERTIFICATE_NOT_ACCEPTED;         
               
        } 

        // In GUI mode, one panel holding the message and an always-trust checkbox is reused across
        // repeated dialogs, so the checkbox keeps its state after the details view.
        int flag = 0;
        JPanel panel = new JPanel();
        JCheckBox alwaysTrust = new JCheckBox(prb.getString("Label.JavaScan.Certificate.Confirmation"));
        String[] options = {prb.getString("Label.JavaScan.Common.Yes"),
        prb.getString("Label.JavaScan.Common.No"), prb.getString("Label.JavaScan.Certificate.Information")};

        alwaysTrust.setSelected(false);

        panel.setLayout(new GridBagLayout());
        GridBagConstraints buc = new GridBagConstraints();
        buc.gridx = 0;
        buc.gridy = 0; 
        buc.gridwidth =2;
        panel.add(new JLabel(toHTML(prb.getString(message))), buc);
        // The checkbox sits in column 1 of row 4, below the message; the empty rows in between
        // take no space.
        buc.gridx = 1;
        buc.gridy = 4;
        panel.add(alwaysTrust, buc); 
         
        while(true) {
            flag = JOptionPane.showOptionDialog(Scan.getSplash(),
                                           panel, titleKey, JOptionPane.YES_NO_CANCEL_OPTION,
                                           JOptionPane.PLAIN_MESSAGE, null,
                                           options,options[0]);

            // showOptionDialog returns the index into options: 0 is Yes, 1 is No, 2 is the details
            // button, and -1 means the window was closed.
            if (flag == 2) {
                // third option: show the certificate details, then ask again
                showCertificateInfo();
            } else if (flag == JOptionPane.YES_OPTION) {
                // The checkbox decides whether the caller should store the certificate.
                setSaveCert(alwaysTrust.isSelected());
                return CERTIFICATE_ACCEPTED;
            } else {
                // No and a closed window both end here.
                System.err.println("Certificate Not Accepted");
                return CERTIFICATE_NOT_ACCEPTED;
            }
        }        
    }
    
    
/**
 * Java Scan displays certificate information in GUI mode,
 * otherwise by printing message to stderr stream.
 */    
    public static void showCertificateInfo() {
        // Each of these stays "" when the matching attribute is absent from the name.
        String commonName = "";
        String organization = "";
        String organizationUnit = "";
        String commonNameIssuer = "";
        String organizationIssuer = "";
        String organizationUnitIssuer = "";
        
        // Both principals must have been set by setCertData; the parsing below expects text shaped
        // like "CN=host, O=Example, OU=Lab".
        String certIssuedByStr = certIssuedBy.toString();
        String certIssuedToStr = certIssuedTo.toString();
        // Replacing ", " with a tab lets the tokenizer split attributes, while commas not followed
        // by a space stay inside values.
        certIssuedByStr = certIssuedByStr.replaceAll(", ", "\t");
        certIssuedToStr = certIssuedToStr.replaceAll(", ", "\t");
        StringTokenizer strTokenizer = new StringTokenizer(certIssuedByStr,"\t");
        int countTokens = strTokenizer.countTokens();
        
        // For "CN=host\tO=Example\tOU=Lab" this visits three attributes and splits each at '='
        // into a key and a value.
        for (int indx = 0; indx < countTokens; indx++) {
            String by = strTokenizer.nextToken();
            StringTokenizer byTokenizer = new StringTokenizer(by, "=");
            int byCountTokens = byTokenizer.countTokens();
            // Stepping by 2 walks key/value pairs; each branch, including the last one, consumes
            // the value token so the next pass starts at a key.
            for (int index = 0; index < byCountTokens; index = index + 2) {
                String tokenIs = byTokenizer.nextToken();
                if (tokenIs.equals("CN")) {
                    commonNameIssuer = byTokenizer.nextToken();
                } else if (tokenIs.matches("O")) {
                    organizationIssuer = byTokenizer.nextToken();
                } else if (tokenIs.matches("OU")) {
                    organizationUnitIssuer = byTokenizer.nextToken();
                } else {
                    tokenIs = byTokenizer.nextToken();
                }
            }
        }
        
        // The subject is parsed the same way, filling the fields shown under the issued-to
        // heading.
        StringTokenizer strTokenizer2 = new StringTokenizer(certIssuedToStr,"\t");
        int countTokens2 = strTokenizer2.countTokens();
        
        for (int indx = 0; indx < countTokens2; indx++) {
            String by = strTokenizer2.nextToken();
            StringTokenizer byTokenizer = new StringTokenizer(by, "=");
            int byCountTokens = byTokenizer.countTokens();
            for (int index = 0; index < byCountTokens; index = index + 2) {
                String tokenIs = byTokenizer.nextToken();
                if (tokenIs.equals("CN")) {
                    commonName = byTokenizer.nextToken();
                } else if (tokenIs.matches("O")) {
                    organization = byTokenizer.nextToken();
                } else if (tokenIs.matches("OU")) {
                    organizationUnit = byTokenizer.nextToken();
                } else {
                    tokenIs = byTokenizer.nextToken();
                }
            }
        }
        
        // Column 0 holds the three section headings with extra vertical padding, and columns 1 and
        // 2 hold label and value pairs.
        if (GUI) {            
            Object[] options = {prb.getString("Label.JavaScan.Common.OK")};
            JPanel panel2 = new JPanel();
            panel2.setLayout(new GridBagLayout());
            GridBagConstraints cuc = new GridBagConstraints();
            // WEST anchoring left-aligns every cell within its column.
            cuc.anchor = GridBagConstraints.WEST;
            cuc.ipady = 20;
            cuc.gridx = 0;
            cuc.gridy = 0;
            JLabel IssuedTo = new JLabel(prb.getString("Label.JavaScan.Certificate.IssuedTo"));
            panel2.add(IssuedTo, cuc);
            
            // Vertical padding applies only to heading rows and is reset before the detail rows.
            cuc.ipady = 0;
            cuc.gridx = 1;
            cuc.gridy = 1;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.CommonName")), cuc);
            
            // The horizontal padding set for the value column also applies to the following label
            // cells until the next heading resets it.
            cuc.ipadx = 20;
            cuc.gridx = 2;
            cuc.gridy = 1;
            panel2.add(new JLabel(commonName), cuc);
            
            cuc.gridx = 1;
            cuc.gridy = 2;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.Organization")), cuc);
            
            cuc.gridx = 2;
            cuc.gridy = 2;
            panel2.add(new JLabel(organization), cuc);
            
            cuc.gridx = 1;
            cuc.gridy = 3;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.OrganizationUnit")), cuc);
            
            cuc.gridx = 2;
            cuc.gridy = 3;
            panel2.add(new JLabel(organizationUnit), cuc);
            
            // Skipping row 4 leaves no gap by itself; the spacing comes from the heading's
            // vertical padding.
            cuc.ipady = 20;
            cuc.gridx = 0;
            cuc.gridy = 5;
            // ipadx is reset so the heading gets no extra width.
            cuc.ipadx = 0;
            JLabel IssuedBy = new JLabel(prb.getString("Label.JavaScan.Certificate.IssuedBy"));
            panel2.add(IssuedBy, cuc);
        
            cuc.ipady = 0;
            cuc.gridx = 1;
            cuc.gridy = 6;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.CommonName")), cuc);
            
            cuc.ipadx = 20;
            cuc.gridx = 2;
            cuc.gridy = 6;
            panel2.add(new JLabel(commonNameIssuer), cuc);
            
            cuc.gridx = 1;
            cuc.gridy = 7;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.Organization")), cuc);
            
            cuc.gridx = 2;
            cuc.gridy = 7;
            panel2.add(new JLabel(organizationIssuer), cuc);
            
            cuc.gridx = 1;
            cuc.gridy = 8;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.OrganizationUnit")), cuc);
            
            cuc.gridx = 2;
            cuc.gridy = 8;
            panel2.add(new JLabel(organizationUnitIssuer), cuc);

            cuc.ipady = 20;
            cuc.gridx = 0;
            cuc.gridy = 10;
            cuc.ipadx = 0;
            JLabel Validity = new JLabel(prb.getString("Label.JavaScan.Certificate.Validity"));
            panel2.add(Validity, cuc);
            
            cuc.ipady = 0;
            cuc.gridx = 1;
            cuc.gridy = 11;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.IssuedOn")), cuc);
            
            cuc.ipadx = 20;
            cuc.gridx = 2;
            cuc.gridy = 11;
            // Date.toString gives the default format in the local time zone.
            panel2.add(new JLabel(certIssuedOn.toString()), cuc);
            
            cuc.gridx = 1;
            cuc.gridy = 12;
            panel2.add(new JLabel(prb.getString("Label.JavaScan.Certificate.ExpiresOn")), cuc);
            
            cuc.gridx = 2;
            cuc.gridy = 12;
            panel2.add(new JLabel(certExpiresOn.toString()), cuc);
             
            // There is a single OK option, so the return value carries no choice and is ignored.
            JOptionPane.showOptionDialog(Scan.getSplash(),
                                           panel2, prb.getString("Label.JavaScan.Certificate.CertInformation"), JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.PLAIN_MESSAGE, null,
                                           options, options[0]); 

        } else {
            // Command-line mode prints the same three sections, using tabs to line up the values.
            System.err.println();
            printStars();   
            System.err.println(prb.getString("Label.JavaScan.Certificate.CertInformation") + "\n");
            System.err.println(prb.getString("Label.JavaScan.Certificate.IssuedTo")); 
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.CommonName") + "\t\t" + commonName);
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.Organization") + "\t\t" + organization);
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.OrganizationUnit") + "\t" + organizationUnit);
            System.err.println("\n" + prb.getString("Label.JavaScan.Certificate.IssuedBy"));
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.CommonName") + "\t\t" + commonNameIssuer);
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.Organization") + "\t\t" + organizationIssuer);
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.OrganizationUnit") + "\t" + organizationUnitIssuer);
            System.err.println("\n" + prb.getString("Label.JavaScan.Certificate.Validity"));            
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.IssuedOn") + "\t\t" + certIssuedOn.toString());
            System.err.println("\t" + prb.getString("Label.JavaScan.Certificate.ExpiresOn") + "\t\t" + certExpiresOn.toString());                       
        }
            
    }
    
/**
 * set local ip.
 * @param ip chosen interface IP
 */
    public static void setLocalIp(String ip) {
        localIp = ip;
    }
    
/**
 * get local ip.
 * @return the local interface IP
 */
    public static String getLocalIp() {
        return localIp;
    }
 
/**
 * remove HTML tag info before output if it has. 
 */      
    public static String removeHtmlTags(String str) {
        // replaceAll takes a regex, but these patterns have no special characters, so they match
        // literally. Only the listed spellings are handled: "<html>a<br>b</html>" becomes "a\nb",
        // while "<Br>" is left as is.
        str = str.replaceAll("<html>", "");
        str = str.replaceAll("</html>", "");
        str = str.replaceAll("<BR>", "\n");
        str = str.replaceAll("<br>", "\n");
        // Opening pre tags become newlines; closing pre tags are not touched.
        str = str.replaceAll("<pre>", "\n");
        str = str.replaceAll("<PRE>", "\n");
        str = str.replaceAll("&nbsp;", " ");
     
     return str;
    }
/**
 * print a separator line of stars. This is only for command line mode.
 */      
    public static void printStars() {
        // Separator line that frames each command-line prompt on stderr.
        String stringLine = "***********************************************************************";
        System.err.println(stringLine);
    }
    
/**
 * pop up a window to show local interfaces and choose one interface and continue.
 * @param titlekey dialog title.
 * @param msg message shown above the interface list.
 */
    public static void showDialog(String titlekey, String msg) {
        // Collects the numbered list, each entry being the number, ")" and the line, for the
        // command-line prompt.
        String networkIp = "";
        // A fresh Vector on each call keeps the addresses aligned with the current listing.
        interfaces = new Vector();
        SystemAction systemAction = new SystemAction();
        
        // Runs the command named by path.lsinet; each element of the returned Vector is treated as
        // one interface line.
        Vector vector = systemAction.execute(pathPrb.getString("path.lsinet"), false);
        // Counted before the exit value is checked, so the button array is sized even when the
        // listing fails.
        numberOfButton = vector.size();
        if (GUI) {
            JPanel lMessagePane = new JPanel();
            lMessagePane.setLayout(new BoxLayout(lMessagePane, BoxLayout.Y_AXIS));    
            JPanel localInterface = new JPanel();
            localInterface.setLayout(new BoxLayout(localInterface, BoxLayout.Y_AXIS)); 
            JLabel labelText = new JLabel(" ");   
            lMessagePane.add(new JLabel(msg));
            lMessagePane.add(labelText); 
            buttongroup = new ButtonGroup(); 
            radioButton = new JRadioButton[numberOfButton];
        
            // A non-zero exit value skips the chooser and shows the invalid-local-IP warning
            // instead.
            if (systemAction.getExitValue() == 0) { 
                         
                if (!vector.isEmpty()) {
                    for (int indx = 0; indx < numberOfButton; indx++) {
                        String ipLine = (String)vector.elementAt(indx);
                        networkIp += (indx + 1) + ")" + ipLine + "\n";
                        // the second token of each ':' separated pair is the interface address
                        StringTokenizer strTokenizer = new StringTokenizer(ipLine, ":");
                        while (strTokenizer.hasMoreTokens()) {
                            strTokenizer.nextToken();
                            String ipAddress = strTokenizer.nextToken();
                            interfaces.addElement(ipAddress);
                        }
                        radioButton[indx] = new JRadioButton(ipLine);                    
                        // One listener class maps the clicked button back to its address by index.
                        radioButton[indx].addActionListener(new BtnActionListener());
                        // Preselecting sets the local IP at once, so pressing Continue without a
                        // click keeps that default.
                        if (indx == selectedIndex) {
                            radioButton[indx].setSelected(true);
                            setLocalIp((String)interfaces.get(indx));
                        }
                        buttongroup.add(radioButton[indx]);
                        localInterface.add(radioButton[indx]);  
                    }                    
                }                         
                // The prompt text follows the list of buttons in the vertical box.
                lMessagePane.add(localInterface);
                lMessagePane.add(new JLabel(prb.getString("Label.Scan.InvalidLocalIP2")));
            
                // With exactly one interface, the panel built above is not shown and that address
                // is taken as the local IP.
                if (numberOfButton == 1) {
                    setLocalIp((String)interfaces.get(0));
                    return;
                }
                Object[] options = {prb.getString("Label.Common.Continue"), prb.getString("Label.Common.Cancel")};
                // Option index 0 is Continue, 1 is Cancel, and -1 is a closed window.
                int select = JOptionPane.showOptionDialog(null, lMessagePane, titlekey,
                                           JOptionPane.YES_NO_OPTION,
                                           JOptionPane.INFORMATION_MESSAGE, null,
                                           options, options[0]);
            
                // Continue keeps whatever address the preselection or the last click stored.
                if (select == 0) {
                    return;
                } else {
                  // Cancel or closing clears the local IP so callers can tell that no choice was
                  // made.
                  setLocalIp("");
                }
            } else {
                // Shown when the listing command exits with a non-zero value.
                Object[] messageArgument1 = {getMsg()};
                MessageFormat formatter1 = new MessageFormat(prb.getString("Label.Scan.InvalidLocalIP"));
                String text1 = formatter1.format(messageArgument1);
                showWarning(prb.getString("Label.Scan.InvalidLocalIP.Title"), text1);
            }
        } else {
            String localIpLine = "";   
            // Also the answer that quits the prompt loop.
            String tempStr = "q";
            if (systemAction.getExitValue() == 0) {                        
                if (!vector.isEmpty()) {
                    for (int indx = 0; indx < numberOfButton; indx++) {        
                        String ipAddress = "";      
                        localIpLine = (String)vector.elementAt(indx);
                        networkIp += (indx + 1) + ") " + localIpLine + "\n";
                        // the second token of each ':' separated pair is the interface address
                        StringTokenizer strTokenizer = new StringTokenizer(localIpLine, ":");
                        while (strTokenizer.hasMoreTokens()) {
                            strTokenizer.nextToken();
                            ipAddress = strTokenizer.nextToken();
                            interfaces.addElement(ipAddress);
                        }                      
                    }
                }
                // Same single-interface shortcut as the GUI path, and nothing is printed.
                if (numberOfButton == 1) {
                    setLocalIp((String)interfaces.firstElement());
                    return;
                } else {                
                    printStars();
                    msg = removeHtmlTags(msg);
                    // The message is printed with its HTML tags removed, followed by the numbered
                    // list.
                    System.err.println(msg);
                    System.err.println(networkIp);  
                             
                    try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                    String dlgMessage = "";
                    System.err.println(prb.getString("Label.Scan.InvalidLocalIPCmd1"));
                    System.err.println("     \t" + prb.getString("Label.Scan.InvalidLocalIPCmd2") + "\n");
                    System.err.println(prb.getString("Label.Scan.InvalidLocalIPCmd3"));
                    printStars();
                    // The interface count fills placeholder {0}; with three interfaces the prompt
                    // shows "3" as the highest choice.
                    Object [] messageArgument4 = {"" + numberOfButton};
                    MessageFormat formatter4 = new MessageFormat(prb.getString("Label.Scan.InvalidLocalIPCmd4"));
                    dlgMessage = formatter4.format(messageArgument4);     
                    
                    while(true) {
                        System.err.print(dlgMessage);
                        tempStr = br.readLine();
                        // End of input ends the prompt and leaves the local IP unchanged.
                        if (tempStr == null) {
                            break;
                        }

                        if (tempStr.length() > 0) {
                            // Only digits reach the range check. With three interfaces, "2"
                            // selects interfaces.get(1), while "0" or "4" fails the check against
                            // 1 to the count and the prompt repeats.
                            if (tempStr.matches("[0-9]+")) {
                                int num = Integer.parseInt(tempStr);
                                boolean flag = (num > numberOfButton) ? false : true;
                                flag = (num <= 0) ? false : flag;
                                if (flag) {
                                    setLocalIp((String)interfaces.get(num - 1));
                                    break;
                                }
                            }

                            // Q or q leaves the loop without changing the local IP, unlike the GUI
                            // Cancel, which clears it.
                            if (tempStr.equalsIgnoreCase("Q")) {
                                break;
                            }
                        }
                    }
                    
                    } catch (IOException ioe) {
                    // Read errors are reported only when Debug.DEBUG is on; otherwise the method
                    // returns without output.
                    if (Debug.DEBUG) {
                        System.err.println("Exception: In scan.ShowScanMessage");
                        System.err.println(" While reading user input for network interface selection from command line");
                        ioe.printStackTrace();
                    }
                }                   
            }                           
        } else {
            // Command-line counterpart of the warning shown when the listing command fails.
            Object[] messageArgument1 = {getMsg()};
            MessageFormat formatter1 = new MessageFormat(prb.getString("Label.Scan.InvalidLocalIP"));
            String text1 = formatter1.format(messageArgument1);                  
            printStars();
            System.err.println(removeHtmlTags(text1));
            printStars();
        }
        }
    }    
    
/**
 * Converts newline separated text into an <html> string with <br> line breaks
 * so that javax.swing.JOptionPane labels show several lines.
 */
    private static String toHTML(String str) {
        // StringTokenizer skips empty tokens, so blank lines vanish.
        StringTokenizer st = new StringTokenizer(str, "\n");
        String result = "";
        result += "<html>";
        String token;
        int countTokens = st.countTokens();
  
        // Every line, including the last, is followed by <br>: "a\nb" becomes
        // "<html>a<br>b<br></html>", and "" becomes "<html></html>".
        for (int index = 0; index < countTokens; index++) {
            token = st.nextToken();
            result += token;
            result += "<br>";
        }
        result += "</html>";

        return result;
    }
    
/**
 * RadioButton's interface.
 */    
    static class BtnActionListener implements ActionListener {
        /**
         * Finds which button fired by comparing identity and stores the address at the same index;
         * radioButton and interfaces come from the most recent showDialog call.
         */
        public void actionPerformed(ActionEvent e) {
            for (int i = 0; i < numberOfButton; i++) {
                if (e.getSource() == radioButton[i]) {
                    ShowScanMessage.setLocalIp((String)interfaces.get(i));
                }
            }
        }
    }
}
