/*
 * Checks whether the device at a given address is a scanner this program can drive, and records
 * the outcome as a status code that a caller reads through getStatus once run returns. run first
 * requests the configured path over plain HTTP. When that connection is refused, it repeats the
 * check over HTTPS on port 443. A 401 reply leads to password prompts through ShowScanMessage,
 * repeated until the scanner accepts the password or the user cancels. The reply body goes to
 * setFamily, which matches a FAMILY= line against the comma-separated ids in verify, stores the
 * match in ImageServer and calls getOemFromScanner to compare the device's HTML title with the OEM
 * named in the label bundle; the ScanSecure field carries run's transport choice into that OEM
 * check.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jprint.util.SystemAction;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class implements Runnable so that the scanner check can run in a thread.
 *
 */

class CheckScanner implements Runnable {
    /**
     * Scanner address; each URL in this class is built by putting a scheme in front of it (and, in
     * run's HTTPS requests, the port 443 after it).
     */
    String ip = "";
    /**
     * Path requested on the scanner after a slash; run probes, authenticates and reads the family
     * reply from this same path.
     */
    String post = "";
    /**
     * Comma-separated list of accepted family ids; setFamily splits it on commas only, so an entry
     * written as " 34" only matches a reply line reading "FAMILY= 34".
     */
    String verify = "";
    /**
     * Starts at 0 and is overwritten by each setStatus call, so progress codes such as
     * CHECK_AUTHORIZATION are replaced as the check goes on.
     */
    int status;
    /**
     * Chooses HTTPS in getOemFromScanner when setFamily calls it; starts false, and run sets it to
     * true on its HTTPS paths before calling setFamily there.
     */
    boolean ScanSecure = false;

    /**
     * Outcome codes set by run's final steps and exception handlers.
     */
    static final int VALID_SCANNER = 100;
    static final int INVALID_IP = 101;
    static final int NOT_COMPATABLE_SCANNER = 102;
    static final int CONNECTION_TIMED_OUT = 103;

    /**
     * Progress codes set while run waits on a certificate or password prompt; setFamily also sets
     * CHECK_AUTHORIZATION when both the family id and the OEM title matched.
     */
    static final int CHECK_AUTHORIZATION = 104;
    static final int CHECK_CERTIFICATION = 105;

    /**
     * Only stores the three inputs; no network work happens until run is invoked.
     */
    public CheckScanner(String ip, String post, String verify) {
        this.ip = ip;
        this.post = post;
        this.verify = verify;
    }

    /**
     * Called from run, setFamily and the catch blocks; the last call wins.
     */
    public void setStatus(int k) {
        this.status = k;
    }

    /**
     * Meaningful as a result only after run has returned.
     */
    public int getStatus() {
        return (status);

    }

    /**
     * Returns whether the device's web page fits the configured OEM. The ip and ScanSecure
     * parameters shadow the fields of the same names, and setFamily passes the fields in. An OEM
     * of ALL accepts any device, and any exception while connecting or reading yields false.
     */
    public boolean getOemFromScanner(String ip,boolean ScanSecure) {
        String urlStr = "";

        URL url = null;
        DataInputStream input = null;
        URLConnection urlConnection = null;
        HttpURLConnection httpConnection = null;


// var used for HTTPS to Scanner
        String scannerPort = "443";
        // Keystore password, passed to every certificate manager and set below as the JVM trust
        // store password.
        String storePass = "changeit";

        // The OEM label comes from the localized label bundle; its wording decides which title
        // test applies below.
        ResourceBundle labelProps = NlsMgr.getBundle("props.LabelScan");
        /* Get OEM from properties file */
        String OEM = labelProps.getString("Label.Common.OEM");
        // A label containing this vendor name in either capitalization is reduced to the
        // capitalized name, which the flag checks below then map to flag 1.
        if(OEM.indexOf("kodak") >= 0 || OEM.indexOf("Kodak") >= 0)
        {
                OEM = "Kodak";
        }

// bundle file used for HTTPS to Scanner
        ResourceBundle pathProps = NlsMgr.getBundle("props.path");

// object for system access executions
        SystemAction sysAct = new SystemAction();

        String LS_HOME = "";

        // The bundle value is run as a command, and the first line of its output becomes the home
        // directory; on a nonzero exit LS_HOME stays empty, so the keystore path starts at the
        // filesystem root, "/." followed by the product directory.
        Vector content_vector = sysAct.execute(pathProps.getString("path.lshome"),
                false);

        if (sysAct.getExitValue() == 0)
        {
            LS_HOME = content_vector.get(0).toString();
        }

        String OEMPRODUCT_DIR = pathProps.getString("path.productname");

// var used for keystore
        String dir = LS_HOME + "/." + OEMPRODUCT_DIR + "/keystore";

        String line = "";
        // String.matches must match the whole line, so the leading and trailing .* let the tag sit
        // anywhere in it. The tag letters may be in any case, spaces are allowed inside the
        // brackets, and the vendor name must follow the opening tag on the same line, separated
        // from it only by spaces.
        String lexmark = ".*< *[tT][iI][tT][lL][eE] *> *Lexmark.*";  //title of a Lexmark device
        String dell = ".*< *[tT][iI][tT][lL][eE] *> *Dell.*";         //title of a Dell device
        // Only finds a line that holds an opening title tag; the two vendor patterns then decide
        // what that title means.
        String header = ".*< *[tT][iI][tT][lL][eE] *> *.*";  //string to find title

        // 0 stands for a generic OEM, and 1 and 2 for the two vendor OEMs. The assignments below
        // run in order and later ones override earlier ones, so a label naming both generic and
        // the flag-2 vendor gives 2.
        int oemFlag = 0;

        // Set when the scanner certificate was added to the keystore for this connection only, so
        // it can be removed again afterwards.
        boolean addCertificateToFile = false;

        if (Debug.DEBUG)
            Debug.TRACE(this, "\n OEM in properties file= [" + OEM + "]");

        // ALL returns before any network, certificate or signal handler work.
        if (OEM.equalsIgnoreCase("ALL")) {
            return (true);
        }

        if (ScanSecure){

            try{
                // The manager is registered with JImgSvrSignalHandler for INT and TERM before it
                // is initialized or adds anything to the keystore.
                ScannerCertificateManager certManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);

                JImgSvrSignalHandler.install("INT", certManager);
                JImgSvrSignalHandler.install("TERM", certManager);

                // This request has no port or path, so it fetches the scanner's root page on the
                // default HTTPS port.
                urlStr = "https://" + ip;
                url = new URL(urlStr);

                certManager.Initialize();
                // The default trust manager is tried first, then the custom one; only when both
                // fail is the scanner certificate added to the keystore, so that the connection
                // below can succeed.
                if (certManager.ConnectDefaultTM() || certManager.ConnectCustomTM()){
                    addCertificateToFile = false;
                }else{
                    certManager.AddCertificateToKeyStore();
                    addCertificateToFile = true;
                }

                // These are JVM-wide system properties pointing at the product keystore, and they
                // stay set for any later SSL connection in the process.
                System.setProperty("javax.net.ssl.trustStore",dir);
                System.setProperty("javax.net.ssl.trustStorePassword",storePass);

                httpConnection = (HttpsURLConnection)url.openConnection();
                ((HttpsURLConnection) httpConnection).setHostnameVerifier(new ScannerHostnameVerifier());

                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                httpConnection.setUseCaches(false);

                httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                // getInputStream sends the request; getContent is called afterwards and its result
                // is ignored.
                input = new DataInputStream(httpConnection.getInputStream());
                httpConnection.getContent();

                // A certificate added only for this check is removed once the page is open, unless
                // the user chose to save it; the stream that is already open is still read below.
                if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                    certManager.RmCertificateFromKeyStore();

                // The flag is taken from the OEM label only after the connection is open, so a
                // failed connection returns false whatever the label says.
                if((OEM.indexOf("generic") >= 0) || (OEM.indexOf("Generic") >= 0))
                    oemFlag = 0;

                if((OEM.indexOf("lexmark") >= 0) || (OEM.indexOf("Lexmark") >= 0))
                    oemFlag = 1;

                   if((OEM.indexOf("kodak") >= 0) || (OEM.indexOf("Kodak") >= 0))
                                oemFlag = 1;

                if((OEM.indexOf("dell") >= 0) || (OEM.indexOf("Dell") >= 0))
                    oemFlag = 2;

                /* Read & parse the web page returned */

                while ((line = input.readLine()) != null) {
                    if(Debug.DEBUG)
                        Debug.TRACE(this, "line is equals == " + line );
                    // Find the title in the HTML, then check it against the OEM
                    if (line.matches(header)) {
                        if(Debug.DEBUG)
                            Debug.TRACE(this, "\nTITLE FOUND");
                        // Only the first title line is judged, because every case returns. For
                        // example, with flag 1 a title naming the flag-1 vendor gives true, and
                        // any other title gives false.
                        switch(oemFlag) {
                            // A generic OEM accepts any title except one that names either vendor.
                            case 0:
                                //to check if its not of Lexmark nor Dell OEM
                                if (line.matches(lexmark) || line.matches(dell)) {
                                    if (Debug.DEBUG) {
                                        Debug.TRACE(this, "Using generic driver on non generic machine\n");
                                    }
                                    return (false);
                                } else
                                    return (true);
                            case 1:
                                // to check if its of Lexmark OEM
                                if (line.matches(lexmark))
                                    return (true);
                                else
                                    return (false);
                            case 2:
                                // to check if its of Dell OEM
                                if (line.matches(dell))
                                    return (true);
                                else
                                    return (false);
                        }
                    }
                }

                // Reached only when no line held a title tag: a generic OEM still accepts the
                // device, while a vendor OEM rejects it.
                input.close();
                if (oemFlag == 0)
                    return (true);
                else
                    return (false);

            }catch(Exception e){
                // Any failure, such as a refused connection, certificate trouble or a read error,
                // counts as a mismatch, so setFamily then reports NOT_COMPATABLE_SCANNER.
                if (Debug.DEBUG)
                    Debug.TRACE(this, "\nProblem in finding OEM from Scanner.");
                return (false);
            }
        }else{
            try {
                // The plain branch repeats the secure one without any keystore work; only the URL
                // scheme and the connection type differ.
                urlStr = "http://" + ip;
                url = new URL(urlStr);
                if (Debug.DEBUG)
                    Debug.TRACE(this, "\n Url = [" + ip + "]");

                // let's do non-secure connection to Scanner
                urlConnection = url.openConnection();
                urlConnection.setUseCaches(false);

                input = new DataInputStream(urlConnection.getInputStream());
                urlConnection.getContent();

                // Same flag order as the HTTPS branch, so later matches override earlier ones.
                if((OEM.indexOf("generic") >= 0) || (OEM.indexOf("Generic") >= 0))
                    oemFlag = 0;

                if((OEM.indexOf("lexmark") >= 0) || (OEM.indexOf("Lexmark") >= 0))
                    oemFlag = 1;

                   if((OEM.indexOf("kodak") >= 0) || (OEM.indexOf("Kodak") >= 0))
                                oemFlag = 1;

                if((OEM.indexOf("dell") >= 0) || (OEM.indexOf("Dell") >= 0))
                    oemFlag = 2;

                /* Read & parse the web page returned */

                while ((line = input.readLine()) != null) {
                    if(Debug.DEBUG)
                        Debug.TRACE(this, "line is equals == " + line );
                    // Find the title in the HTML, then check it against the OEM
                    if (line.matches(header)) {
                        if(Debug.DEBUG)
                            Debug.TRACE(this, "\nTITLE FOUND");
                        switch(oemFlag) {
                            case 0:
                                //to check if its not of Lexmark nor Dell OEM
                                if (line.matches(lexmark) || line.matches(dell)) {
                                    if (Debug.DEBUG) {
                                        Debug.TRACE(this, "Using generic driver on non generic machine\n");
                                    }
                                    return (false);
                                } else
                                    return (true);
                            case 1:
                                // to check if its of Lexmark OEM
                                if (line.matches(lexmark))
                                    return (true);
                                else
                                    return (false);
                            case 2:
                                // to check if its of Dell OEM
                                if (line.matches(dell))
                                    return (true);
                                else
                                    return (false);
                        }
                    }
                }

                input.close();
                // As with HTTPS, a page without a title tag passes only for a generic OEM.
                if (oemFlag == 0)
                    return (true);
                else
                    return (false);

            } catch (Exception e) {
                // A plain HTTP failure also counts as an OEM mismatch.
                if (Debug.DEBUG)
                    Debug.TRACE(this, "\nProblem in finding OEM from Scanner.");
                return (false);
            }
        }
    }

    // Reads the scanner reply, sets the family id if it is one of the
    // accepted ids and updates the status accordingly.
    public void setFamily(DataInputStream input) {
        String line = "";
        String[] splitStr = null;
        boolean family = false;
        try {
            // verify is split once; for example, "12,34" gives the ids 12 and 34, tried in that
            // order against each FAMILY= line.
            splitStr = verify.split(",");
            // check if scanner is compatible(i.e. family id returned)
            while ((line = input.readLine()) != null) {
                // indexOf only preselects lines. The exact test below compares the whole line,
                // ignoring case, so "family=34" matches id 34 but "FAMILY=34;" does not.
                if (line.indexOf("FAMILY=") >= 0) {
                    for (int k = 0; k < splitStr.length; k++) {
                        if (line.equalsIgnoreCase("FAMILY=" + splitStr[k])) {
                            family = true;
                            // parseInt runs only on a matched entry; a non-numeric entry that
                            // matches throws, and the catch below turns that into INVALID_IP.
                            ImageServer.setFamilyId(Integer
                                    .parseInt(splitStr[k]));
                            // Setting k to the length ends the id loop after the first match. The
                            // outer loop keeps reading, so a later matching FAMILY= line would
                            // store its id and run the OEM check again.
                            k = splitStr.length;
                            if (Debug.DEBUG)
                                Debug.TRACE(this, "\n ScannerFamily: " + line);
                            // The OEM check opens its own connection to the scanner's root page,
                            // using the ScanSecure value that run set before this call.
                            if (getOemFromScanner(ip, ScanSecure))
                                setStatus(CHECK_AUTHORIZATION);
                            else
                                setStatus(NOT_COMPATABLE_SCANNER);
                        }

                    }
                }
            }
            // No accepted id appeared anywhere in the reply, so the stored family id is reset to
            // 0, which run also treats as incompatible.
            if (!family) {
                ImageServer.setFamilyId(0);
                setStatus(NOT_COMPATABLE_SCANNER);
                System.err.println("No family ID found");
            }

        } catch (Exception e) {
            // A read failure, or a failure while handling the matched id, is reported as
            // INVALID_IP rather than as incompatible.
            setStatus(INVALID_IP);
            System.err.println("CheckScannerError 5:" + e.getMessage());
        }

    }


    /**
     * Used to get information from the Scanner about whether or not it
     * is a valid device.
     */
    public void run() {
        URL url = null;
        HttpURLConnection httpConnection = null;
        DataInputStream input = null;
        // var used for HTTPS to Scanner
        String scannerPort = "443";
        // Same keystore password as in getOemFromScanner; every certificate manager and trust
        // store setting in run uses it.
        String storePass = "changeit";
        // object for system access executions
        SystemAction sysAct = new SystemAction();
        // bundle file used for HTTPS to Scanner
        ResourceBundle pathProps = NlsMgr.getBundle("props.path");
        // var used for keystore
        String filename = "keystore";

        // Holds the command string from the bundle at first; after the command runs it is replaced
        // by its first output line, or by an empty string on a nonzero exit.
        String LS_HOME = pathProps.getString("path.lshome");
        String dir = "";
        boolean scannerStatus = false;


        boolean addCertificateToFile = false;

        int confirm = 0;
        CommonAuthorization commonAuth = null;

        // authAndFamilyFetched marks that credentials were accepted and the family was read during
        // the 401 handling, so the later CommonAuthorization step is skipped. https_connect marks
        // that the certificate prompt was already shown, so it is not shown twice.
        boolean authAndFamilyFetched = false;
        boolean https_connect = false;

        Vector content_vector = sysAct.execute(LS_HOME, false);

        if (sysAct.getExitValue() == 0)
            LS_HOME = content_vector.get(0).toString();
        else
            LS_HOME = "";

        String OEMPRODUCT_DIR = pathProps.getString("path.productname");
        // dir is the keystore file path, for example /home/u/.xyz/keystore; the passwd file used
        // below sits in the same directory.
        dir = LS_HOME + "/." + OEMPRODUCT_DIR + "/" + filename;

        if(Debug.DEBUG)
        {
            Debug.TRACE(this, "\nsendRequest[SCANNER] :" + ip);
            Debug.TRACE(this, "\nsendRequest[POST]: " + post);
        }

        try {
            // The first probe uses plain HTTP on the default port. A refused connection raises
            // ConnectException, which sends control to the HTTPS retry in the handler near the
            // end.
            url = new URL("http://" + ip + "/" + post);
            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setUseCaches(false);

            // getResponseCode sends the request; a 401 means the scanner wants credentials before
            // it will report its family.
            if((httpConnection.getResponseCode()) == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                String basenc = "";

                boolean firstTry = true;
                int responseCode=0;
                String home = LS_HOME + "/." + OEMPRODUCT_DIR + "/passwd";

                File passwordFile = new File(home);

                // A password saved by an earlier run is loaded and the file is deleted; the file
                // is written again only if the remember flag is still set after the prompt loop.
                // readLine runs while bytes remain, so with several lines the last one is kept.
                if(passwordFile.exists())
                {
                    try
                    {
                        FileInputStream fin = new FileInputStream(home);
                        DataInputStream fsin = new DataInputStream(fin);

                        while(fsin.available() != 0)
                            basenc = fsin.readLine();

                        ShowScanMessage.setPassword(basenc);
                        ShowScanMessage.setRememberPassword(true);

                        fsin.close();

                        if(passwordFile.exists())
                            passwordFile.delete();
                    }
                    catch( Exception e)
                    {
                        System.err.println("File input error");
                    }
                }

                ShowScanMessage.setCredential(true);

                try{
                    ScannerCertificateManager certManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);
                    HTTPSAuthorization authorization =new HTTPSAuthorization(certManager,dir);
                    JImgSvrSignalHandler.install("INT", certManager);
                    JImgSvrSignalHandler.install("TERM", certManager);

                    // Initialize's result says whether the certificate was newly added; Connect's
                    // result chooses between the secure password loop and the plain one.
                    addCertificateToFile = authorization.Initialize(ip);

                    if(authorization.Connect()){
                        scannerStatus = authorization.GetCertificate();
                        if (scannerStatus == true) {
                            ShowScanMessage.setHTTPSConnection(true);
                        }

                        // A newly added certificate needs the user's acceptance; if it is
                        // rejected, Disconnect is called and the whole process ends with exit code
                        // 1.
                        if (addCertificateToFile) {
                            // ask the user to accept the scanner certificate
                            ShowScanMessage.setMessage("");
                            setStatus(CHECK_CERTIFICATION);
                            confirm = ShowScanMessage.processError(ShowScanMessage.NOT_TRUSTED_SITE);
                            if (confirm == ShowScanMessage.CERTIFICATE_NOT_ACCEPTED) {
                                authorization.Disconnect();
                                System.exit(1);
                            }
                        }
                        ScanSecure = true;

                        // Keeps the later family-id step from asking about the certificate again.
                        https_connect = true;

                        // ask for the password until the scanner accepts it or the user cancels
                        while(true)
                        {
                            // The first pass offers any password loaded from the file; each retry
                            // clears the password and the remember flag, so the prompt starts
                            // empty.
                            if(!firstTry)
                            {
                                ShowScanMessage.setPassword("");
                                ShowScanMessage.setRememberPassword(false);
                            }

                            ShowScanMessage.setMessage("");
                            setStatus(CHECK_AUTHORIZATION);
                            // processError shows the prompt and returns the user's choice; the
                            // attempt below is still made after a cancel.
                            confirm = ShowScanMessage.processError(ShowScanMessage.NOT_AUTHORIZED_SECURE);
                            basenc = ShowScanMessage.getPassword();
                            firstTry = false;

                            // Each attempt opens a fresh HTTPS connection to port 443 with the
                            // same trust store settings and a Basic Authorization header built
                            // from the prompt's value.
                            URL urlnew = new URL("https://" + ip + ":" + scannerPort + "/" + post);
                            System.setProperty("javax.net.ssl.trustStore", dir);
                            System.setProperty("javax.net.ssl.trustStorePassword", storePass);

                            HttpsURLConnection httpsConnection = (HttpsURLConnection) urlnew.openConnection();

                            httpsConnection.setHostnameVerifier(new ScannerHostnameVerifier());
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setUseCaches(false);

                            httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            httpsConnection.setRequestProperty("Authorization", "Basic " + basenc);

                            // Opening the output stream makes this a POST with an empty body;
                            // getResponseCode then sends it and waits for the answer.
                            DataOutputStream dataOutputStream = new DataOutputStream(httpsConnection.getOutputStream());
                            responseCode = httpsConnection.getResponseCode();

                            httpsConnection.disconnect();
                            dataOutputStream.close();

                            // The loop ends when the scanner stops answering 401, or after a
                            // cancelled prompt. A cancel leads to the exit below in both cases, so
                            // only an accepted password moves on.
                            if(responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                                break;
                            else if(confirm == ShowScanMessage.CANCEL_AUTH)
                                break;
                        }

                        // The certificate is dropped here only when it was added for this run and
                        // the user did not ask to save it.
                        if(addCertificateToFile && ShowScanMessage.getSaveCert() == false)
                            authorization.Disconnect();

                        // Files.createFile fails when the file already exists, hence the delete
                        // first. Creating the file with rw------- before FileWriter opens it means
                        // the password is written into a file that already has owner-only
                        // permissions.
                        if(ShowScanMessage.getRememberPassword())
                        {
                            if(passwordFile.exists())
                                passwordFile.delete();

                            try
                            {
                                // the saved password is for this user alone
                                Files.createFile(passwordFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                                BufferedWriter out = new BufferedWriter( new FileWriter(home));
                                out.write(ShowScanMessage.getPassword());
                                out.close();
                            }
                            catch( IOException e)
                            {
                                System.err.println("Error saving password");
                            }
                        }

                        // The exit comes only after saving, so a cancel ends the process with code
                        // 1 here.
                        if(confirm == ShowScanMessage.CANCEL_AUTH)
                            System.exit(1);

                        // A fresh certificate manager handles the authenticated request that reads
                        // the family; its trust steps repeat those of the first connection.
                        ScannerCertificateManager familyCertManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);
                        JImgSvrSignalHandler.install("INT", familyCertManager);
                        JImgSvrSignalHandler.install("TERM", familyCertManager);

                        if(Debug.DEBUG)
                        {
                            Debug.TRACE(this, "\nsendRequestHTTPS[SCANNER] :" + ip);
                            Debug.TRACE(this, "\nsendRequestHTTPS[POST]: " + post);
                        }

                        String sURL = "https://" + ip + ":" + scannerPort + "/" + post;

                        url = new URL(sURL);

                        familyCertManager.Initialize();

                        // As in getOemFromScanner, the certificate is added only when neither
                        // trust manager accepts the scanner.
                        if (!familyCertManager.ConnectDefaultTM()) {
                            if (!familyCertManager.ConnectCustomTM()) {
                                familyCertManager.AddCertificateToKeyStore();
                                addCertificateToFile = true;
                            }
                        }

                        System.setProperty("javax.net.ssl.trustStore",dir);
                        System.setProperty("javax.net.ssl.trustStorePassword",storePass);

                        httpConnection = (HttpsURLConnection)url.openConnection();
                        ((HttpsURLConnection) httpConnection).setHostnameVerifier(new ScannerHostnameVerifier());

                        httpConnection.setDoOutput(true);
                        httpConnection.setDoInput(true);
                        httpConnection.setUseCaches(false);

                        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // The accepted credential is sent again because each connection is
                        // separate.
                        httpConnection.setRequestProperty("Authorization", "Basic "+ basenc);

                        input = new DataInputStream(httpConnection.getInputStream());
                        httpConnection.getContent();

                        // Removed before setFamily reads, so the OEM check inside setFamily goes
                        // through the trust steps with the keystore as it is after this removal.
                        if(addCertificateToFile && ShowScanMessage.getSaveCert() == false)
                            familyCertManager.RmCertificateFromKeyStore();

                        //Step 2: Obtain the family id from scanner
                        setFamily(input);
                            input.close();

                            // The family and OEM results now stand in status, and the
                            // CommonAuthorization step below is skipped.
                            authAndFamilyFetched = true;
                    }
                    else
                    {
                        // No HTTPS session: with ScanSecure false, setFamily's OEM check uses
                        // plain HTTP.
                        ScanSecure = false;

                        // check if Authorization is needed.

                        while(true)
                        {
                            if(!firstTry)
                            {
                                ShowScanMessage.setPassword("");
                                ShowScanMessage.setRememberPassword(false);
                            }

                            ShowScanMessage.setMessage("");
                            setStatus(CHECK_AUTHORIZATION);
                            confirm = ShowScanMessage.processError(ShowScanMessage.NOT_AUTHORIZED_UNSECURE);
                            basenc = ShowScanMessage.getPassword();
                            firstTry = false;

                            try
                            {
                                URL urlnew = new URL("http://"+ ip + "/" + post);

                                HttpURLConnection httpcon = (HttpURLConnection) urlnew.openConnection();
                                httpcon.setDoOutput(true);
                                httpcon.setDoInput(true);
                                httpcon.setUseCaches(false);

                                httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                httpcon.setRequestProperty("Authorization", "Basic " + basenc);

                                DataOutputStream dataOutputStream = new DataOutputStream(httpcon.getOutputStream());

                                responseCode = httpcon.getResponseCode();
                                httpcon.disconnect();
                                dataOutputStream.close();
                            }
                            catch (Exception e)
                            {
                                // An attempt that throws leaves responseCode at its previous
                                // value. On the first pass that value is 0, which is not 401, so
                                // the loop ends and the flow continues with the entered password.
                                if (Debug.DEBUG) {
                                    Debug.TRACE(this, "\nAuthorization Failed");
                                    e.printStackTrace();
                                }
                            }

                            if(responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                                break;
                            else if(confirm == ShowScanMessage.CANCEL_AUTH)
                                break;
                        }

                        if(ShowScanMessage.getRememberPassword())
                        {
                            if(passwordFile.exists())
                                passwordFile.delete();

                            try
                            {
                                // the saved password is for this user alone
                                Files.createFile(passwordFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                                BufferedWriter out = new BufferedWriter(new FileWriter(home));
                                out.write(ShowScanMessage.getPassword());
                                out.close();
                            }
                            catch( IOException e)
                            {
                                System.err.println("Error saving password");
                            }
                        }

                        if(confirm == ShowScanMessage.CANCEL_AUTH)
                            System.exit(1);

                        // The family request repeats the URL with the entered credential, and this
                        // time the body is read.
                        URL urlnew = new URL("http://"+ ip + "/" + post);

                        HttpURLConnection httpcon = (HttpURLConnection) urlnew.openConnection();
                        httpcon.setDoOutput(true);
                        httpcon.setDoInput(true);
                        httpcon.setUseCaches(false);

                        httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpcon.setRequestProperty("Authorization", "Basic " + basenc);

                        input = new DataInputStream(httpcon.getInputStream());

                        httpcon.getContent();
                        setFamily(input);

                        input.close();
                        authAndFamilyFetched = true;
                    }
                }
                catch(Exception e){
                    // Any failure during the 401 handling ends the check as INVALID_IP, even after
                    // the user has answered prompts.
                    setStatus(INVALID_IP);
                    System.err.println("CheckScannerError 5:" + e.getMessage());
                    return;
                }
            }
            else
            {
                // No credentials were needed, so the body of the first HTTP response already holds
                // the family reply.
                input = new DataInputStream(httpConnection.getInputStream());
                httpConnection.getContent();

                //Step 2: Obtain the family id from scanner
                setFamily(input); //get family ID from scanner

                input.close();
            }

            // setFamily decides compatibility, including the OEM title check, and a rejection
            // there ends the check.
            if (getStatus() == NOT_COMPATABLE_SCANNER)
                return;

            int familyID = ImageServer.getFamilyId();

            // 0 is the value setFamily stores when no id matched.
            if (familyID == 0) {
                        setStatus(NOT_COMPATABLE_SCANNER);
                        System.err.println("No family ID found");
                        return;
            }
            else {
                HTTPAuthorization httpAuth = new HTTPAuthorization();

                // HTTPAuthorization reports a response code for this address and family id; only a
                // 401 leads to the certificate and credential steps, otherwise the scanner is
                // accepted at once.
                if(httpAuth.getResponseCode(ip, familyID) == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    ShowScanMessage.setCredential(true);

                    try
                    {
                        ScannerCertificateManager certManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);
                        HTTPSAuthorization authorization =new HTTPSAuthorization(certManager,dir);

                        JImgSvrSignalHandler.install("INT", certManager);
                        JImgSvrSignalHandler.install("TERM", certManager);

                        addCertificateToFile = authorization.Initialize(ip);

                        if(authorization.Connect())
                        {
                            scannerStatus = authorization.GetCertificate();

                            if (scannerStatus == true)
                            {
                                ShowScanMessage.setHTTPSConnection(true);
                            }

                            // The certificate prompt is skipped when the 401 handling above
                            // already showed it.
                            if(https_connect != true)
                            {
                                if(addCertificateToFile == true) {
                                    ShowScanMessage.setMessage("");
                                    setStatus(CHECK_CERTIFICATION);
                                    confirm = ShowScanMessage.processError(ShowScanMessage.NOT_TRUSTED_SITE);
                                    if(confirm == ShowScanMessage.CERTIFICATE_NOT_ACCEPTED)
                                    {
                                        authorization.Disconnect();
                                        System.exit(1);
                                    }
                                }
                            }

                            ScanSecure = true;

                            // CommonAuthorization runs only when credentials were not settled
                            // above; its Start result is compared with CANCEL_AUTH to decide
                            // whether to end the process.
                            if(authAndFamilyFetched == false)
                            {
                                setStatus(CHECK_AUTHORIZATION);
                                // now scanner is compatible but need to check authorization
                                commonAuth = new CommonAuthorization(authorization);

                                confirm = commonAuth.Start(ip, ScanSecure, familyID);

                                if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                                    authorization.Disconnect();

                                if(confirm == ShowScanMessage.CANCEL_AUTH)
                                    System.exit(1);

                            } // end of if(authAndFamilyFetched == false)
                            else
                            {
                                // With credentials already settled, only the temporary certificate
                                // still needs dropping.
                                if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                                    authorization.Disconnect();
                            }

                        }
                        else
                        {
                            // Without an HTTPS session, the plain HTTPAuthorization drives the
                            // credential exchange.
                            ScanSecure = false;
                            if(authAndFamilyFetched == false)
                            {
                                setStatus(CHECK_AUTHORIZATION);
                                commonAuth = new CommonAuthorization(httpAuth);
                                confirm = commonAuth.Start(ip, ScanSecure, familyID);

                                if(confirm == ShowScanMessage.CANCEL_AUTH)
                                    System.exit(1);

                            } // end of if(authAndFamilyFetched == false)
                        }
                    }
                    catch(Exception e)
                    {
                        // A failure anywhere in the family-id authorization step is reported as
                        // INVALID_IP and ends the check.
                        setStatus(INVALID_IP);
                        System.err.println("CheckScannerError 1:" + e.getMessage());
                        return;
                    }
                }

            }

            // Reached once each step has passed or the user has supplied what was asked; this
            // overwrites any progress code left by the prompts.
            setStatus(VALID_SCANNER);
            return;
        }
        catch (FileNotFoundException f) {
            // getInputStream reports an error reply such as 404 as FileNotFoundException, so a
            // missing path means the device is not a compatible scanner.
            setStatus(NOT_COMPATABLE_SCANNER);
        } // end of catch FileNotFound
        catch (ConnectException ce) {
            // Plain HTTP was refused, so the check is repeated over HTTPS on port 443, this time
            // with the certificate steps before the first request. ConnectException must be caught
            // before SocketException, its parent, for control to reach this branch.
            ScanSecure = true;

            try{
                ScannerCertificateManager certManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);

                JImgSvrSignalHandler.install("INT", certManager);
                JImgSvrSignalHandler.install("TERM", certManager);

                if(Debug.DEBUG)
                {
                    Debug.TRACE(this, "\nsendRequestHTTPS[SCANNER] :" + ip);
                    Debug.TRACE(this, "\nsendRequestHTTPS[POST]: " + post);
                }

                String sURL = "https://" + ip + ":" + scannerPort + "/" + post;

                url = new URL(sURL);

                certManager.Initialize();
                // Reset because this branch starts a new certificate decision.
                addCertificateToFile = false;

                if (!certManager.ConnectDefaultTM()) {
                    if (!certManager.ConnectCustomTM()) {
                        certManager.AddCertificateToKeyStore();
                        addCertificateToFile = true;
                    }
                }

                System.setProperty("javax.net.ssl.trustStore",dir);
                System.setProperty("javax.net.ssl.trustStorePassword",storePass);

                httpConnection = (HttpsURLConnection)url.openConnection();
                ((HttpsURLConnection) httpConnection).setHostnameVerifier(new ScannerHostnameVerifier());

                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                httpConnection.setUseCaches(false);

                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The scanner already answers the first HTTPS request with 401, so credentials are
                // handled before any family reply is read.
                if((httpConnection.getResponseCode()) == HttpURLConnection.HTTP_UNAUTHORIZED)
                {
                    String basenc = "";

                    boolean firstTry = true;
                    int responseCode=0;
                    String home = LS_HOME + "/." + OEMPRODUCT_DIR + "/passwd";

                    File passwordFile = new File(home);

                    // Same password file handling as in the plain path: the last line is loaded
                    // and the file is deleted until the user chooses to remember the password
                    // again.
                    if(passwordFile.exists())
                    {
                        try
                        {
                            FileInputStream fin = new FileInputStream(home);
                            DataInputStream fsin = new DataInputStream(fin);

                            while(fsin.available() != 0)
                                basenc = fsin.readLine();

                            ShowScanMessage.setPassword(basenc);
                            ShowScanMessage.setRememberPassword(true);

                            fsin.close();

                            if(passwordFile.exists())
                                passwordFile.delete();
                        }
                        catch( Exception e)
                        {
                            System.err.println("File input error");
                        }
                    }

                    ShowScanMessage.setCredential(true);

                    // A certificate added just for the probe is removed before HTTPSAuthorization
                    // is set up, so Initialize starts from the keystore without it.
                    if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                        certManager.RmCertificateFromKeyStore();

                    try{
                        // certManager is replaced and the new one is registered for INT and TERM;
                        // the HTTPSAuthorization built after this branch uses whichever manager
                        // was assigned last.
                        certManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);
                        HTTPSAuthorization authorization =new HTTPSAuthorization(certManager,dir);
                        JImgSvrSignalHandler.install("INT", certManager);
                        JImgSvrSignalHandler.install("TERM", certManager);

                        addCertificateToFile = authorization.Initialize(ip);

                        // When Connect fails here there is no plain-HTTP loop: control leaves the
                        // try with authAndFamilyFetched still false and continues at the status
                        // check below.
                        if(authorization.Connect()){
                            scannerStatus = authorization.GetCertificate();
                            if (scannerStatus == true) {
                                ShowScanMessage.setHTTPSConnection(true);
                            }

                            if (addCertificateToFile) {
                                // ask the user to accept the scanner certificate
                                ShowScanMessage.setMessage("");
                                setStatus(CHECK_CERTIFICATION);
                                confirm = ShowScanMessage.processError(ShowScanMessage.NOT_TRUSTED_SITE);
                                if (confirm == ShowScanMessage.CERTIFICATE_NOT_ACCEPTED) {
                                    authorization.Disconnect();
                                    System.exit(1);
                                }
                            }
                            ScanSecure = true;

                            https_connect = true;

                            // ask for the password until the scanner accepts it or the user cancels
                            while(true)
                            {
                                // Same retry rule as in the plain path: after the first pass, the
                                // password and the remember flag are cleared before prompting.
                                if(!firstTry)
                                {
                                    ShowScanMessage.setPassword("");
                                    ShowScanMessage.setRememberPassword(false);
                                }

                                ShowScanMessage.setMessage("");
                                setStatus(CHECK_AUTHORIZATION);
                                confirm = ShowScanMessage.processError(ShowScanMessage.NOT_AUTHORIZED_SECURE);
                                basenc = ShowScanMessage.getPassword();
                                firstTry = false;

                                URL urlnew = new URL("https://" + ip + ":" + scannerPort + "/" + post);
                                System.setProperty("javax.net.ssl.trustStore", dir);
                                System.setProperty("javax.net.ssl.trustStorePassword", storePass);

                                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlnew.openConnection();

                                httpsConnection.setHostnameVerifier(new ScannerHostnameVerifier());
                                httpsConnection.setDoOutput(true);
                                httpsConnection.setDoInput(true);
                                httpsConnection.setUseCaches(false);

                                httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                httpsConnection.setRequestProperty("Authorization", "Basic " + basenc);

                                DataOutputStream dataOutputStream = new DataOutputStream(httpsConnection.getOutputStream());
                                responseCode = httpsConnection.getResponseCode();

                                httpsConnection.disconnect();
                                dataOutputStream.close();

                                if(responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                                    break;
                                else if(confirm == ShowScanMessage.CANCEL_AUTH)
                                    break;
                            }

                            // The temporary certificate is dropped once the password loop is done,
                            // unless the user chose to save it.
                            if(addCertificateToFile && ShowScanMessage.getSaveCert() == false)
                                authorization.Disconnect();

                            if(ShowScanMessage.getRememberPassword())
                            {
                                if(passwordFile.exists())
                                    passwordFile.delete();

                                try
                                {
                                    // the saved password is for this user alone
                                    Files.createFile(passwordFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                                    BufferedWriter out = new BufferedWriter( new FileWriter(home));
                                    out.write(ShowScanMessage.getPassword());
                                    out.close();
                                }
                                catch( IOException e)
                                {
                                    System.err.println("Error saving password");
                                }
                            }

                            if(confirm == ShowScanMessage.CANCEL_AUTH)
                                System.exit(1);

                            // Yet another manager, registered for INT and TERM, performs the
                            // authenticated family request; this one is also the manager used
                            // after the branch.
                            certManager  = new ScannerCertificateManager(dir,storePass,ip,scannerPort);
                            JImgSvrSignalHandler.install("INT", certManager);
                            JImgSvrSignalHandler.install("TERM", certManager);

                            if(Debug.DEBUG)
                            {
                                Debug.TRACE(this, "\nsendRequestHTTPS[SCANNER] :" + ip);
                                Debug.TRACE(this, "\nsendRequestHTTPS[POST]: " + post);
                            }

                            sURL = "https://" + ip + ":" + scannerPort + "/" + post;

                            url = new URL(sURL);

                            certManager.Initialize();

                            if (!certManager.ConnectDefaultTM()) {
                                if (!certManager.ConnectCustomTM()) {
                                    certManager.AddCertificateToKeyStore();
                                    addCertificateToFile = true;
                                }
                            }

                            System.setProperty("javax.net.ssl.trustStore",dir);
                            System.setProperty("javax.net.ssl.trustStorePassword",storePass);

                            httpConnection = (HttpsURLConnection)url.openConnection();
                            ((HttpsURLConnection) httpConnection).setHostnameVerifier(new ScannerHostnameVerifier());

                            httpConnection.setDoOutput(true);
                            httpConnection.setDoInput(true);
                            httpConnection.setUseCaches(false);

                            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            httpConnection.setRequestProperty("Authorization", "Basic "+ basenc);

                            input = new DataInputStream(httpConnection.getInputStream());
                            httpConnection.getContent();

                            if(addCertificateToFile && ShowScanMessage.getSaveCert() == false)
                                certManager.RmCertificateFromKeyStore();

                            //Step 2: Obtain the family id from scanner
                            setFamily(input);
                            input.close();

                            authAndFamilyFetched = true;
                        }
                    }catch(Exception e){
                        setStatus(INVALID_IP);
                        System.err.println("CheckScannerError 1:" + e.getMessage());
                        return;
                    }
                }
                else
                {
                    // No 401 over HTTPS, so the response of this connection already holds the
                    // family reply.
                    input = new DataInputStream(httpConnection.getInputStream());
                    httpConnection.getContent();

                    if(addCertificateToFile && ShowScanMessage.getSaveCert() == false)
                        certManager.RmCertificateFromKeyStore();

                    //Step 2: Obtain the family id from scanner
                    setFamily(input); //getting the family ID from sCanner

                    input.close();
                }

                // The result of setFamily's OEM and family checks ends the retry when the device
                // was rejected.
                if (getStatus() == NOT_COMPATABLE_SCANNER)
                    return;

                // A new HTTPSAuthorization is built even after the 401 handling, using the last
                // certManager, and its Initialize result replaces addCertificateToFile.
                HTTPSAuthorization authorization =new HTTPSAuthorization(certManager,dir);
                addCertificateToFile = authorization.Initialize(ip);

                if(authorization.Connect())
                {
                    scannerStatus = authorization.GetCertificate();

                    if(scannerStatus == true){
                        ShowScanMessage.setHTTPSConnection(true);
                    }

                    // The certificate prompt is skipped when the 401 handling in this branch
                    // already showed it.
                    if(https_connect != true)
                    {
                        if(addCertificateToFile == true) {
                            ShowScanMessage.setMessage("");
                            setStatus(CHECK_CERTIFICATION);
                            confirm = ShowScanMessage.processError(ShowScanMessage.NOT_TRUSTED_SITE);
                            if(confirm == ShowScanMessage.CERTIFICATE_NOT_ACCEPTED){
                                authorization.Disconnect();
                                System.exit(1);
                            }
                        }
                    }

                    ScanSecure = true;

                    if(authAndFamilyFetched == false)
                    {
                        // Unlike the plain path there is no check for family id 0 here;
                        // setFamily's NOT_COMPATABLE_SCANNER status above already ended that case.
                        int familyId = ImageServer.getFamilyId();

                        // Only a 401 for this family leads to the credential exchange through
                        // CommonAuthorization.
                        if(authorization.getResponseCode(ip, familyId) == HttpURLConnection.HTTP_UNAUTHORIZED)
                        {
                            ShowScanMessage.setCredential(true);

                            commonAuth = new CommonAuthorization(authorization);

                            confirm = commonAuth.Start(ip, ScanSecure, familyId);

                            if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                                authorization.Disconnect();

                            if(confirm == ShowScanMessage.CANCEL_AUTH)
                                System.exit(1);

                        }
                        else
                        {
                            if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                                authorization.Disconnect();
                        }
                    } // end of if(authAndFamilyFetched == false)

                }

                // Runs whether or not Connect succeeded, after the branches above.
                if(addCertificateToFile == true && ShowScanMessage.getSaveCert() == false)
                    authorization.Disconnect();

                // Reached when the HTTPS retry passed each step.
                setStatus(VALID_SCANNER);
                return;


            }
            catch (FileNotFoundException f) {
                // A missing path over HTTPS also means an incompatible device.
                setStatus(NOT_COMPATABLE_SCANNER);
            } catch(ConnectException c) {
                // A second ConnectException means neither plain HTTP nor HTTPS accepted a
                // connection, which is reported as incompatible rather than unreachable.
                setStatus(NOT_COMPATABLE_SCANNER);
            }catch(UnknownHostException ue) {
                setStatus(INVALID_IP);
            } catch(NoRouteToHostException ne) {
                // NoRouteToHostException is a SocketException subclass, so it is caught before
                // SocketException; any other socket error becomes INVALID_IP.
                setStatus(CONNECTION_TIMED_OUT);
            } catch(SocketException ex) {
                setStatus(INVALID_IP);
            } catch (Exception e) {
                setStatus(INVALID_IP);
                System.err.println("CheckScannerError 2:" + e.getMessage());
            }
        } // end of catch HTTPS
        catch(UnknownHostException ue) {
            // These outer handlers cover failures of the plain HTTP path other than a refused
            // connection.
            setStatus(INVALID_IP);
        } catch(NoRouteToHostException ne) {
            // NoRouteToHostException is caught before its parent SocketException so that an
            // unreachable host is reported as a timeout.
            setStatus(CONNECTION_TIMED_OUT);
        } catch(SocketException ex) {
            setStatus(INVALID_IP);
        } catch (Exception e) {
            // Any other failure counts as an invalid address and is printed with its message.
            setStatus(INVALID_IP);
            System.err.println("CheckScannerError 3:" + e.getMessage());
        }
    }
}
