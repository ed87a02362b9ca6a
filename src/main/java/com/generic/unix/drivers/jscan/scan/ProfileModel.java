package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.NlsMgr;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class has the functionality of the Model of the MVC.
 */
public class ProfileModel{

	//Documents color depth definitions
    /** one tone black & white (one bit)**/
	public static final int DEPTH_BW_1BIT = 1;
	/** 8-bit grayscale with 256 shades of grey**/
	public static final int DEPTH_GRAY_8BIT = 8;
        /** 24-bit color with 256 shades of color***/
	public static final int DEPTH_RGB_24BIT = 24;

	// Content definitions
	/** Text document**/
	public static final int CONTENT_TEXT = 0;
	/** Photos and text document **/
	public static final int CONTENT_MIXED = 1;
	/** Photo **/
	public static final int CONTENT_PHOTO = 2;

	//FileFormat definitions
	/** Portable Document Format (Adobe Acrobat)**/
	public static final int FORMAT_PDF = 0;
	/** Joint Photographic Experts Group**/
	public static final int FORMAT_JPEG = 1;
	/** Tag Image File Format style TIFF Class F**/
	public static final int FORMAT_TIFF = 2;
	/** Portable Pixel Map**/
	public static final int FORMAT_PXM = 3;
	/** Internal image format **/
	public static final int FORMAT_WICKET = 4;
        /** RAW image format **/
	public static final int FORMAT_RAW = 5;

	// Compression definitions
	/** No Encoding**/
	public static final int COMPRESS_NONE = 0;
	/** JPEG Baseline**/
	public static final int COMPRESS_JPEG = 1;
	/** TIFF Style Zlib compression **/
	public static final int COMPRESS_ZLIB = 2;
	/** CCITT Group 4 compression **/
	public static final int COMPRESS_CITTG4 = 3;
	/** PackBits compression bytes **/
	public static final int COMPRESS_PACKBITS = 4;
	/** TIFF Style Lempel-Ziv-Welch compression**/
	public static final int COMPRESS_LZW = 5;
	/** Internal compression **/
	public static final int COMPRESS_WICKET = 6;

	// Duplex definitions
	/** One pass chose**/
	public static final int DUPLEX_SINGLE = 0;
	/** Two pass chose**/
	public static final int DUPLEX_BOTH = 1;

	//Orientation definitions
	/** Portrait mode, flat or tumble bit set**/
	public static final int PORTRAIT = 0;
	/** Landscape mode, flat or tumble bit set **/
	public static final int LANDSCAPE = 1;

	//Sizes definitions
	/** 8.5" X 11"  21.6 X 27.9 cm**/
	public static final int SIZE_LETTER = 0;
	/** 7.25" X 10.5"     18.4 X 26.7 cm**/
	public static final int SIZE_EXECUTIVE = 1;
	/** 8.5" X 14"  21.6 X 35.6 cm**/
	public static final int SIZE_LEGAL = 2;
        /** A3: 297mmX420mm or 11.7"X16.5"**/
	public static final int SIZE_A3 = 3;
	/** A4: 210X297mm or 8.3"X11.7"**/
	public static final int SIZE_A4 = 4;
	/** A5: 148X210mm or 5.8"X8.3"**/
	public static final int SIZE_A5 = 5;
	/** B4: 257mmX364mm or 10.1"X14.3"**/
	public static final int SIZE_B4 = 6;
	/** B5: 182mmX257mm or 7.16"X10.1"**/
	public static final int SIZE_B5 = 7;
	/** Tabloid: 11"X17"    27.9X43.2 cm**/
	public static final int SIZE_TABLOID = 8;
  	/** Folio: 8.5"X13"   21.6X33 cm**/
	public static final int SIZE_FOLIO = 9;
	/** Statement: 5.5X8.5"  14X21.6cm**/
	public static final int  SIZE_STATEMENT = 10;
	/** Photo:3X5"    7.6X12.7cm**/
	public static final int  SIZE_PHOTO3X5 = 11;
	/** Photo:4X6"   10.2X15.2cm**/
	public static final int  SIZE_PHOTO4X6 = 12;
	/** Businesscard 2X3.5" 5.1X8.9cm**/
	public static final int  SIZE_BUSINESSCARD = 13;
	/** A6 4.1in x 5.8in**/
	public static final int  SIZE_A6= 14;
	/** Photo8x10 in**/
	public static final int SIZE_PHOTO8X10 = 15;
	/** Photo5x7 in**/
	public static final int SIZE_PHOTO5X7 = 16;
	/** Photo 3.5 x 5 in**/
	public static final int SIZE_PHOTO3_5X5 = 17;
	/** L Size 3.5 x 5 in**/
	public static final int SIZE_L = 18;
	/** 2L Size 5 x 7 in**/
	public static final int SIZE_2L = 19;
        /**10x15cm 3.94" by 5.91"**/
	public static final int SIZE_10X15CM = 20;
        /**13x18cm 5.12" by 7.08"**/
        public static final int SIZE_13X18CM = 21;
        /**Hagaki 3.94" by 5.82"**/
	public static final int SIZE_HAGAKI = 22;
       	/**Photo 4x8 in**/
       	public static final int SIZE_PHOTO4X8 = 23;
        /**10x20cm 3.94" by 7.87"**/
	public static final int SIZE_10X20CM = 24;
       	/**9x13cm  3.54" by 5.12"**/
       	public static final int SIZE_9X13CM = 25;
       	/** 20x25cm 7.87" by 9.84" **/
       	public static final int SIZE_20X25CM = 26;
	/** Book original **/
	public static final int SIZE_BOOKORIGINAL=27;
	/** Auto size**/
	public static final int SIZE_AUTOSIZE = 28;
	/** Mixed Size **/
	public static final int SIZE_MIXEDSIZE = 29;
	/** Universal **/
	public static final int SIZE_UNIVERSAL = 30;
	/** IdCard size **/
	public static final int SIZE_IDCARD = 31;
	/** Oficio size**/
	public static final int SIZE_OFICIO = 32;
        /** CUSTOMSIZE1**/
	public static final int SIZE_CUSTOMSCANSIZE1 = 33;
        /** CUSTOMSIZE2**/
	public static final int SIZE_CUSTOMSCANSIZE2 = 34;
        /** CUSTOMSIZE3**/
	public static final int SIZE_CUSTOMSCANSIZE3 = 35;
        /** CUSTOMSIZE4**/
	public static final int SIZE_CUSTOMSCANSIZE4 = 36;
        /** CUSTOMSIZE5**/
	public static final int SIZE_CUSTOMSCANSIZE5 = 37;
    	/** CUSTOMSIZE6**/
	public static final int SIZE_CUSTOMSCANSIZE6 = 38;
    	/** 11x17 in**/
	public static final int SIZE_11X17 = 39;

    	/**definitions Document Source**/
	/** black_white_laser**/
	public static final int DOCUMENTSOURCE_BLACK_WHITE_LASER= 0;
	/** color_laser**/
	public static final int DOCUMENTSOURCE_COLOR_LASER = 1;
	/** ink_jet_plain**/
	public static final int DOCUMENTSOURCE_INKJET_PLAIN= 2;
	/** ink_jet_glossy**/
	public static final int DOCUMENTSOURCE_INKJET_GLOSSY= 3;
	/** Retail Photo**/
	public static final int DOCUMENTSOURCE_RETAIL_PHOTO= 4;
	/** Photo**/
	public static final int DOCUMENTSOURCE_PHOTO = 5;
	/** Magazine**/
	public static final int DOCUMENTSOURCE_MAGAZINE = 6;
	/** Newspaper**/
	public static final int DOCUMENTSOURCE_NEWSPAPER = 7;
	/** Press**/
	public static final int DOCUMENTSOURCE_PRESS = 8;
	/** General Office**/
	public static final int DOCUMENTSOURCE_GENERAL_OFFICE = 9;
	/** Auto**/
	public static final int DOCUMENTSOURCE_AUTO = 10;
	/** Other**/
	public static final int DOCUMENTSOURCE_OTHER = 11;

	//Sizes mapping
	public HashMap pageSizeMapping;

	//From prb file
	private ResourceBundle prb;
	private ResourceBundle prbLabels;

   //Scanner host
   private String scannerIP;
   /** User Language**/
   private String language;
   /** Shortcut number. Default value 1**/
   private int shortcutNumber = 1;
   private String localIp;

	/** Quick Profile**/
	private int quickProfile;
	/** Content of document = ProfileModel.CONTENT_TEXT, CONTENT_PHOTO or CONTENT_MIXED**/
	private int content;
	/** Darkness of img **/
	private int darkness;
	/** bitDepth = DEPTH_BW_1BIT, DEPTH_GRAY_8BIT or DEPTH_RGB_24BIT**/
	private int bitdepth;
	/** Resolution in dpi**/
	private int resolution;
	/** Scanning on one or both sides of the original**/
	private int scanDuplex;
	/** Original's size**/
	private int originalSize;
	/** fileFormat = FORMAT_PDF, JPEG or TIFF**/
	private int fileFormat;
	/** compression = COMPRESS_NONE, COMPRESS_JPEG or COMPRESS_CITTG4**/
	private int compression;
	/** jpegQuality In case of compression == COMPRESS_JPEG**/
	private int jpegQuality;
	/** orientation**/
	private int orientation;
	/** Background removal value**/
	private int bkgremoval;
	/** Shadow detail**/
	private int shadowDetail;
	/** Advanced contrast**/
	private int contrast;
	/** Edge to edge**/
	private int edgetoedge;
	/** Mirror image**/
	private int mirrorimage;
	/** Sharpness**/
	private int sharpness;
	/** Negative image**/
	private int negativeimage;
	/** Custom width**/
	private int custom_width;
	/** Custom height**/
	private int custom_height;
	/** Color dropout**/
	private int colordropout;
	/** Color dropout threshold**/
	private int colordropoutthreshold;
	/** Document source**/
	private int documentsource;
	/** Scan source**/
	private int scansource;
	/** START_NOW_MODE, 0 by default
	**/
  private int startNowMode;
	/** Multiuse**/
	private boolean multiuse;
	private String reserveName;
        /** Name of the profile**/
	private String profileName;
        /** User Name**/
	private String userName;
        /** File name to save the scanned data**/
	private String storFileName;
        /** Directory to save the scanned data**/
	private String storFileDir;
        /** The port range**/
	private String portRange;

	public String supportedSizes;

	public ProfileModel(){

	prb = NlsMgr.getBundle("props.scan");
	prbLabels = NlsMgr.getBundle("props.LabelScan");
	quickProfile = 0;
	reserveName = "";
	userName = "";
	storFileName = "";
	storFileDir = "";
	// This must come after both bundles are loaded, because the setters read prb. It also runs
	// before pageSizeMapping exists, so only the int overload of setOriginalSize may be used
	// inside it.
	setDefaultFromProps();

	try{
		// This replaces the empty userName set above. The home directory becomes the default save
		// directory.
		setUserName(System.getProperty("user.name"));
		setLanguage(System.getProperty("user.language"));
		setDirectory(System.getProperty("user.home"));
	}catch(Exception e){
		if (Debug.DEBUG) {
                	Debug.TRACE(this,"\n ProfileModel Constructor");
                   	e.printStackTrace();
		}
	}
	startNowMode = 0;
	// Lookups in setOriginalSize(String) are case-sensitive, hence aliases such as "Executive" and
	// "EXECUTIVE". Each key must map to a SIZE_ constant.
	pageSizeMapping = new HashMap();
        pageSizeMapping.put("LETTER", new Integer(ProfileModel.SIZE_LETTER));
        pageSizeMapping.put("Executive", new Integer(ProfileModel.SIZE_EXECUTIVE));
        pageSizeMapping.put("EXECUTIVE", new Integer(ProfileModel.SIZE_EXECUTIVE));
	pageSizeMapping.put("LEGAL", new Integer(ProfileModel.SIZE_LEGAL));
	pageSizeMapping.put("11X17", new Integer(ProfileModel.SIZE_11X17));
        pageSizeMapping.put("TABLOID", new Integer(ProfileModel.SIZE_TABLOID));

		pageSizeMapping.put("Folio", new Integer(ProfileModel.SIZE_FOLIO));
		pageSizeMapping.put("FOLIO", new Integer(ProfileModel.SIZE_FOLIO));
		pageSizeMapping.put("STATEMENT", new Integer(ProfileModel.SIZE_STATEMENT));
		pageSizeMapping.put("3X5 PHOTO", new Integer(ProfileModel.SIZE_PHOTO3X5));
		pageSizeMapping.put("4X6 PHOTO", new Integer(ProfileModel.SIZE_PHOTO4X6));
		pageSizeMapping.put("PHOTO3X5", new Integer(ProfileModel.SIZE_PHOTO3X5));
		pageSizeMapping.put("PHOTO4X6", new Integer(ProfileModel.SIZE_PHOTO4X6));
		pageSizeMapping.put("BUSINESSCARD", new Integer(ProfileModel.SIZE_BUSINESSCARD));
		pageSizeMapping.put("BUSINESS CARD", new Integer(ProfileModel.SIZE_BUSINESSCARD));
		pageSizeMapping.put("A5", new Integer(ProfileModel.SIZE_A5));
		pageSizeMapping.put("B5", new Integer(ProfileModel.SIZE_B5));
		pageSizeMapping.put("A4", new Integer(ProfileModel.SIZE_A4));
		pageSizeMapping.put("A3", new Integer(ProfileModel.SIZE_A3));
		pageSizeMapping.put("A6", new Integer(ProfileModel.SIZE_A6));
		pageSizeMapping.put("B4", new Integer(ProfileModel.SIZE_B4));

		pageSizeMapping.put("BOOK ORIGINAL", new Integer(ProfileModel.SIZE_BOOKORIGINAL));
		pageSizeMapping.put("MIXED SIZE", new Integer(ProfileModel.SIZE_MIXEDSIZE));
		pageSizeMapping.put("AUTO SIZE", new Integer(ProfileModel.SIZE_AUTOSIZE));
		pageSizeMapping.put("OFICIO", new Integer(ProfileModel.SIZE_OFICIO));

		pageSizeMapping.put("UNIVERSAL", new Integer(ProfileModel.SIZE_UNIVERSAL));
		pageSizeMapping.put("CUSTOMSIZE1", new Integer(ProfileModel.SIZE_CUSTOMSCANSIZE1));
		pageSizeMapping.put("CUSTOMSIZE2", new Integer(ProfileModel.SIZE_CUSTOMSCANSIZE2));
		pageSizeMapping.put("CUSTOMSIZE3", new Integer(ProfileModel.SIZE_CUSTOMSCANSIZE3));
		pageSizeMapping.put("CUSTOMSIZE4", new Integer(ProfileModel.SIZE_CUSTOMSCANSIZE4));
		pageSizeMapping.put("CUSTOMSIZE5", new Integer(ProfileModel.SIZE_CUSTOMSCANSIZE5));
		pageSizeMapping.put("CUSTOMSIZE6", new Integer(ProfileModel.SIZE_CUSTOMSCANSIZE6));

		pageSizeMapping.put("PHOTO5X7", new Integer(ProfileModel.SIZE_PHOTO5X7));
		pageSizeMapping.put("PHOTO3_5X5", new Integer(ProfileModel.SIZE_PHOTO3_5X5));
		pageSizeMapping.put("PHOTO4X8", new Integer(ProfileModel.SIZE_PHOTO4X8));
		pageSizeMapping.put("PHOTO8X10", new Integer(ProfileModel.SIZE_PHOTO8X10));
		pageSizeMapping.put("L", new Integer(ProfileModel.SIZE_L));
		pageSizeMapping.put("2L", new Integer(ProfileModel.SIZE_2L));

		pageSizeMapping.put("HAGAKI", new Integer(ProfileModel.SIZE_HAGAKI));
		pageSizeMapping.put("9X13CM", new Integer(ProfileModel.SIZE_9X13CM));
		pageSizeMapping.put("10X15CM", new Integer(ProfileModel.SIZE_10X15CM));
		pageSizeMapping.put("10X20CM", new Integer(ProfileModel.SIZE_10X20CM));
		pageSizeMapping.put("20X25CM", new Integer(ProfileModel.SIZE_20X25CM));
		pageSizeMapping.put("13X18CM", new Integer(ProfileModel.SIZE_13X18CM));
		pageSizeMapping.put("IDCARD", new Integer(ProfileModel.SIZE_IDCARD));

	}


        // Method to set Default Properties from the property file
   public void setDefaultFromProps(){
		// All settings run in one try block in this order. The first one that throws leaves every
		// later field at its Java default, for example 0 or null.
		try{

			setProfileName(prb.getString("PROFILENAME").trim());
			setResolution(getIntValue("RESOLUTION"));
			setContrast(getIntValue("ADVCONTRAST"));
			setContent(getIntValue(prb.getString("CONTRAST").trim()));
			setBackgroundRemoval(getIntValue(prb.getString("BACKGROUNDREMOVAL").trim()));
			setShadowDetail(getIntValue(prb.getString("SHADOWDETAIL").trim()));
			setEdgetoEdge(getIntValue(prb.getString("EDGETOEDGE").trim()));
			setMirrorImage(getIntValue(prb.getString("MIRRORIMAGE").trim()));
			setSharpness(getIntValue(prb.getString("SHARPNESS").trim()));
			setNegativeImage(getIntValue(prb.getString("NEGATIVEIMAGE").trim()));
			setCustomWidth(getIntValue(prb.getString("CUSTOM_WIDTH").trim()));
			setCustomHeight(getIntValue(prb.getString("CUSTOM_HEIGHT").trim()));
			setColorDropout(getIntValue(prb.getString("COLORDROPOUT").trim()));
			setColorDropoutThreshold(getIntValue(prb.getString("COLORDROPOUTTHRESHOLD").trim()));
			setDarkness(getIntValue("DARKNESS"));
			setDepth(getIntValue(prb.getString("DEPTH")));
			setDocumentSource(getIntValue(prb.getString("DOCSOURCE").trim()));
			setOriginalSize(getIntValue(prb.getString("SIZE").trim()));
			setOrientation(getIntValue(prb.getString("ORIENTATION").trim()));
			setPortRange(prb.getString("PORTRANGE"));
			setMultiuse(prb.getString("MULTIPLEUSE"));
			setFileFormat(getIntValue(prb.getString("TYPE")));
			setScanDuplex(getIntValue(prb.getString("DUPLEX")));
			setJpegQuality(getIntValue(prb.getString("JPEGQUALITY")));
        		setCompression(getIntValue(prb.getString("COMPRESSION")));
                }catch(Exception e){
                	if (Debug.DEBUG) {
                		Debug.TRACE(this,"\nException: Problem in setting default values from props,");
                		e.printStackTrace();
                	}
                }
   }


	public String getExtension(String fileName){
		String extension="";
        // The extension follows the current fileFormat, not the given name. PXM is saved with
        // ".raw", while RAW and unknown formats get none.
        switch(fileFormat){
                		case ProfileModel.FORMAT_PDF:
        				extension = ".pdf";
        				break;
        			case ProfileModel.FORMAT_JPEG:
        				extension =".jpg";
        				break;
        			case ProfileModel.FORMAT_TIFF:
        				extension = ".tif";
        				break;
        			case ProfileModel.FORMAT_PXM:
        				extension = ".raw";
        				break;
        			case ProfileModel.FORMAT_WICKET:
        				extension =".rgb";
        				break;
				// Other formats get no extension
                  	}


        	//If file name already have an extension
                if(fileName.toUpperCase().endsWith(extension.toUpperCase())){
                	extension = "";
                }

        	return extension;
        }


	public static int convertCompression(String fileFormat) {
		int compression = ProfileModel.COMPRESS_NONE;
		// Matching here is case-sensitive, unlike setCompression(String). Both "G4" and "CCITT
		// G.4" map to CCITT G4, and anything unrecognized gives COMPRESS_NONE.
		if (fileFormat.equals("JPEG")) {
			compression = ProfileModel.COMPRESS_JPEG;
		} else if (fileFormat.equals("Zlib")) {
			compression = ProfileModel.COMPRESS_ZLIB;
		} else if (fileFormat.equals("G4")) {
			compression =  ProfileModel.COMPRESS_CITTG4;
		} else if (fileFormat.equals("CCITT G.4")) {
			compression =  ProfileModel.COMPRESS_CITTG4;
		}else if (fileFormat.equals("Packbits")) {
			compression =  ProfileModel.COMPRESS_PACKBITS;
		}else if (fileFormat.equals("LZW")) {
			compression =  ProfileModel.COMPRESS_LZW;
		}else if (fileFormat.equals("WICKET4")) {
			compression =  ProfileModel.COMPRESS_WICKET;
		}
		return compression;
	}


	private String findPostSize(){
		String postSize = null;
		// When several keys share one id (EXECUTIVE, FOLIO, PHOTO3X5, PHOTO4X6, BUSINESSCARD), the
		// key returned depends on HashMap iteration order, not insertion order.
		Iterator it = pageSizeMapping.keySet().iterator();
		Integer id = new Integer(originalSize);
		while(it.hasNext()){
			Object currentKey = it.next();
		        Object currentValue = pageSizeMapping.get(currentKey);
			if (currentValue.equals(id)) {
				postSize = (String)currentKey;
				break;
			}
		}
		// An id with no key in the map is posted as LETTER.
		if (postSize == null) {
			postSize = "LETTER";
		}
		return postSize;
	}

	/**
	* Returns the quick profile.
	*/
	public int getQuickProfile() {
		return quickProfile;
	}

	/**
	* Sets the quick profile.
	*/
	public void setQuickProfile(int quickProfile) {
		this.quickProfile = quickProfile;
	}

	/**
	* Returns scanning on one or both sides of the original.
	*/
	public int getScanDuplex() {
		return scanDuplex;
	}


	/**
	* Sets scanning on one or both sides of the original.
	* DUPLEX_SINGLE, One pass chose.
	* DUPLEX_BOTH, Two pass chose.
	*/
	public void setScanDuplex (int scanDuplex) {
		this.scanDuplex = scanDuplex;
	}

	/**
	* Sets scanning on one or both sides of the original.
	*/
	public void setScanDuplex (String scanDuplex) {
		// Strings other than SINGLE and BOTH, in any case, leave the duplex setting unchanged.
		if(scanDuplex.equalsIgnoreCase("SINGLE")){
			setScanDuplex(ProfileModel.DUPLEX_SINGLE);
		}else if(scanDuplex.equalsIgnoreCase("BOTH")) {
			setScanDuplex(ProfileModel.DUPLEX_BOTH);
		}
		return;
	}

	/**
	* getfileFormat, returns the file format used to return the scan image
	*/
	public int getFileFormat () {
          return fileFormat;
	}

	/**
	* setfileFormat, Sets the file format used to return the scan image
	* as one of the following:
	* ProfileModel.FORMAT_PDF
	* ProfileModel.FORMAT_JPEG
	* ProfileModel.FORMAT_TIFF
	*/
	public void setFileFormat (int fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	* setfileFormat, Sets the file format used to return the scan image as
	* one of the following:
	* ProfileModel.FORMAT_PDF
	* ProfileModel.FORMAT_JPEG
	* ProfileModel.FORMAT_TIFF
	*/
	public void setFileFormat (String fileFormat) {
			System.err.println("setFileForamt, TYPE="+fileFormat);
		// "RAW" matches this test and none of the chained ones below, so FORMAT_RAW is kept.
		// Unrecognized names leave the format unchanged.
		if(fileFormat.equalsIgnoreCase("RAW")){
			setFileFormat(ProfileModel.FORMAT_RAW);
		}
		if(fileFormat.equalsIgnoreCase("PXM")){
			setFileFormat(ProfileModel.FORMAT_PXM);
		} else if(fileFormat.equalsIgnoreCase("PDF")) {
			setFileFormat(ProfileModel.FORMAT_PDF);
		}else if(fileFormat.equalsIgnoreCase("JPEG")) {
			setFileFormat(ProfileModel.FORMAT_JPEG);
		}else if(fileFormat.equalsIgnoreCase("TIFF")) {
			setFileFormat(ProfileModel.FORMAT_TIFF);
		}else if(fileFormat.equalsIgnoreCase("WICKET4")) {
			setFileFormat(ProfileModel.FORMAT_WICKET);
		}
	}

	/**
	* setStartNowMode
	*/
	public void setStartNowMode (int mode) {
		startNowMode = mode;
	}

	/**
	* getStartNowMode
	*/
	public int getStartNowMode () {
		return(startNowMode);
	}

	/**
	* Returns content of document.
	*/
	public int getContent() {
		return(content);
	}

	public void setContent(int content) {
		if (content == ProfileModel.CONTENT_TEXT) {
			this.content = ProfileModel.CONTENT_TEXT;
		} else if (content == ProfileModel.CONTENT_PHOTO) {
			this.content = ProfileModel.CONTENT_PHOTO;
		} else if (content == ProfileModel.CONTENT_MIXED) {
			this.content = ProfileModel.CONTENT_MIXED;
		} else {
			// Values other than the three constants are stored as given.
			this.content = content;
		}
	}

	/**
	* Sets content of document
	*/
	public void setContent(String content) {
		// An unrecognized name leaves the content unchanged.
		if(content.equalsIgnoreCase("Text")){
			setContent(ProfileModel.CONTENT_TEXT);
		}else if(content.equalsIgnoreCase("Mixed")) {
			setContent(ProfileModel.CONTENT_MIXED);
		}else if(content.equalsIgnoreCase("Photo")) {
			setContent(ProfileModel.CONTENT_PHOTO);
		}
		return;
	}

	/**
	* Method to returns type of compression
	*/
	public int getCompression() {
		return(compression);
	}

	/**
	 * Method to set type of compression
	 * COMPRESS_NONE
	 * COMPRESS_JPEG
	 * COMPRESS_CITTG4
	 * @param compression The image compression to use:
	 *
	 */
	public void setCompression(int compression) {
		this.compression = compression;
	}

	/**
	* Method to set compression according the Image File Format
	*/
	public void setCompression(String fileFormatValue){
		// An unrecognized name leaves the compression unchanged. "CCITT G.4" is not accepted here.
		if(fileFormatValue.equalsIgnoreCase("NONE")){
			setCompression(ProfileModel.COMPRESS_NONE);
		}else if(fileFormatValue.equalsIgnoreCase("ZLIB")) {
			setCompression(ProfileModel.COMPRESS_ZLIB);
		}else if(fileFormatValue.equalsIgnoreCase("G4")) {
			setCompression(ProfileModel.COMPRESS_CITTG4);
		}else if(fileFormatValue.equalsIgnoreCase("Packbits")) {
			setCompression(ProfileModel.COMPRESS_PACKBITS);
		}else if(fileFormatValue.equalsIgnoreCase("LZW")) {
			setCompression(ProfileModel.COMPRESS_LZW);
		}else if(fileFormatValue.equalsIgnoreCase("JPEG")) {
			setCompression(ProfileModel.COMPRESS_JPEG);
		}
		else if(fileFormatValue.equalsIgnoreCase("WICKET4")) {
			setCompression(ProfileModel.COMPRESS_WICKET);
		}
		return;
	}

	/**
	* Method to returns Bit depth of document.
	*/
	public int getDepth() {
		return(bitdepth);
	}

	/**
	* Method to set Bit depth of document.
	*/
	public void setDepth(int bitdepth) {
		// Arguments 0 to 2 are read as indexes, not depths. setDepth(1) stores 8
		// (DEPTH_GRAY_8BIT), so DEPTH_BW_1BIT cannot be passed through this overload. Any other
		// value, such as 8 or 24, is stored unchanged.
		if ( bitdepth == 2 ) {
			this.bitdepth = ProfileModel.DEPTH_RGB_24BIT;

		} else if ( bitdepth == 1 ) {
			this.bitdepth = ProfileModel.DEPTH_GRAY_8BIT;
		} else if ( bitdepth == 0 ) {
			this.bitdepth = ProfileModel.DEPTH_BW_1BIT;
		} else {
			this.bitdepth = bitdepth;
		}
	}

	/**
	* Method to set Bit depth of document.
	* @param depth The bit depth index of the document ("0", "1" or "2")
	*
	*/
	public void setDepth(String depth) {
		// Only the exact strings "0", "1" and "2" are accepted, and they are passed as indexes to
		// setDepth(int).
		if(depth.equalsIgnoreCase("2")){
			setDepth(2);
		}else if(depth.equalsIgnoreCase("1")) {
			setDepth(1);
		}else if(depth.equalsIgnoreCase("0")) {
			setDepth(0);
		}
		return;
	}

	/**
	* Method to Returns jpeg compression quality
	* @return int The JPEG compression quality.
	*/
	public int getJpegQuality(){
		return(jpegQuality);
	}

	/**
	* Method to Sets jpeg compression quality
	*/
	public void setJpegQuality(int quality){
		this.jpegQuality = quality;
	}

	/**
	* Method that returns the value of the light setting.
	*/
	public int getDarkness() {
		return(darkness);
	}

	/**
	* Method to set the light setting. A value within DARKNESS_MIN and
	* DARKNESS_MAX of the property file is stored inverted as 6 - value.
        * @param value The light setting.
	*/
	public void setDarkness(int value) {
		// Both bounds are inclusive and read from the property file on every call. An out-of-range
		// value leaves the previous darkness in place.
		if (isInLimits(value,Integer.parseInt(prb.getString("DARKNESS_MIN")),Integer.parseInt(prb.getString("DARKNESS_MAX")))){
			// The stored value is inverted. For example, 1 stores 5 and 4 stores 2, so
			// getDarkness() does not give back what was passed in, and the query sends the
			// inverted number.
			darkness = 6 - value;
		}
	}

	/**
	* Returns resolution
	*/
	public int getResolution() {
		return(resolution);
	}


	/**
	* Method to set resolution
	*/
	public void setResolution(int resolution) {
		// A value is kept only if its decimal form is one of the comma-separated entries in
		// RESOLUTION_LIST. For example, "150, 300, 600" accepts 300 and ignores 400, leaving the
		// previous resolution.
		if (isContains(String.valueOf(resolution), prb.getString("RESOLUTION_LIST"), ",")){
			this.resolution = resolution;
		}
	}

	public boolean isContains(String findStr, String strSet, String separator){
		// Every token is checked without stopping early, and the comparison ignores case and
		// surrounding blanks. An empty set yields false.
		StringTokenizer tokenizer = new StringTokenizer(strSet, separator);
		boolean contains = false;
		try{
			while(tokenizer.hasMoreTokens()){
				if(findStr.equalsIgnoreCase(tokenizer.nextToken().trim()))
				contains = true;
			}
		}catch(Exception e){
			if (Debug.DEBUG) {
				Debug.TRACE(this,"\n ProfileModel isContains() method.");
				e.printStackTrace();
			}
			return false;
		}
		return contains;
	}

	public boolean isInLimits(int findStr, int min, int max){
		boolean inLimits = false;
		// Both bounds are inclusive. For example, min 0 and max 5 accept 0 and 5.
		if(findStr >= min && findStr <= max){
			inLimits = true;
		}
		return inLimits;
	}

	/**
	* Method to returns the orientation of the document. Valid values can be
	* either PORTRAIT or LANDSCAPE.
	*/
	public int getOrientation() {
		return(orientation);
	}

	/**
	* Method to set the orientation of the document.  Valid values to be passed
	* can be either PORTRAIT or LANDSCAPE.
	*/
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setOrientation(String orientation){
		// An unrecognized string leaves the orientation unchanged.
		if(orientation.equalsIgnoreCase("PORTRAIT")){
			setOrientation(ProfileModel.PORTRAIT);
		}else if(orientation.equalsIgnoreCase("LANDSCAPE")) {
			setOrientation(ProfileModel.LANDSCAPE);
		}
		return;
	}

	/**
	* Method to returns the background removal value
	*/
	public int getBackgroundRemoval() {
		return(bkgremoval);
	}


	/**
	* Method to set the background removal value.
	*/
	public void setBackgroundRemoval(int bkgremoval) {
		// Out-of-range values are ignored. A non-numeric bound in the property file throws
		// NumberFormatException to the caller.
		if (isInLimits(bkgremoval,Integer.parseInt(prb.getString("BACKGROUNDREMOVAL_MIN")),Integer.parseInt(prb.getString("BACKGROUNDREMOVAL_MAX")))){
			this.bkgremoval = bkgremoval;
		}
	}

	/**
	* Method to returns the shadow detail
	*/
	public int getShadowDetail() {
		return(shadowDetail);
	}


	/**
	* Method to set the shadow detail.
	*/
	public void setShadowDetail(int shadowDetail) {
		this.shadowDetail = shadowDetail;
	}

	/**
	* Method to returns edge to edge value
	*/
	public int getEdgetoEdge() {
		return(edgetoedge);
	}


	/**
	* Method to set the edge to edge value.
	*/
	public void setEdgetoEdge(int edgetoedge) {
		this.edgetoedge = edgetoedge;
	}

	/**
	* Method to set the edge to edge value.
	*/
	public void setEdgetoEdge(String edgetoedge){
		// TRUE stores 1 and FALSE stores 0, using the values of LANDSCAPE and PORTRAIT. Other
		// strings are ignored.
		if(edgetoedge.equalsIgnoreCase("TRUE")){
			setEdgetoEdge(ProfileModel.LANDSCAPE);
		}else if(edgetoedge.equalsIgnoreCase("FALSE")) {
			setEdgetoEdge(ProfileModel.PORTRAIT);
		}
		return;
	}

	/**
	* Method to return the mirror image value
	*/
	public int getMirrorImage() {
		return(mirrorimage);
	}


	/**
	* Method to set the mirror image value.
	*/
	public void setMirrorImage(int mirrorimage) {
		this.mirrorimage = mirrorimage;
	}

	/**
	* Method to set the mirror image value.
	*/
	public void setMirrorImage(String mirrorimage){
		// TRUE stores 1 and FALSE stores 0. Other strings are ignored.
		if(mirrorimage.equalsIgnoreCase("TRUE")){
			setMirrorImage(ProfileModel.LANDSCAPE);
		}else if(mirrorimage.equalsIgnoreCase("FALSE")) {
			setMirrorImage(ProfileModel.PORTRAIT);
		}
		return;
	}

	/**
	* Method to return the Sharpness value
	*/
	public int getSharpness() {
		return(sharpness);
	}


	/**
	* Method to set the Sharpness value.
	*/
	public void setSharpness(int sharpness) {
		this.sharpness = sharpness;
	}

	/**
	* Method to return the color dropout value
	*/
	public int getColorDropout() {
		return(colordropout);
	}

	/**
	* Method to set the color dropout
	*/
	public void setColorDropout(int colordropout) {
		this.colordropout = colordropout;
	}

	/**
	* Method to set the color dropout value.
	*/
	public void setColorDropout(String colordropout){
		// The codes are fixed: None 0, Red 1, Green 2, Blue 3. Any other name leaves the value
		// unchanged. A value above 0 also makes the query send the threshold.
		if(colordropout.equalsIgnoreCase("None")){
			setColorDropout(0);
		}else if(colordropout.equalsIgnoreCase("Red")) {
			setColorDropout(1);
		}else if(colordropout.equalsIgnoreCase("Green")) {
			setColorDropout(2);
		}else if(colordropout.equalsIgnoreCase("Blue")) {
			setColorDropout(3);
		}
		return;
	}

	/**
	* Method to return the Negative image value
	*/
	public int getNegativeImage() {
		return(negativeimage);
	}


	/**
	* Method to set the Negative image value.
	*/
	public void setNegativeImage(int negativeimage) {
		this.negativeimage = negativeimage;
	}


	/**
	* Method to set the CustomSize Width value.
	*/
	public void setCustomWidth(int custom_width) {
		this.custom_width = custom_width;
	}

	/**
	* Method to set the CustomSize Height value.
	*/
	public void setCustomHeight(int custom_height) {
		this.custom_height = custom_height;
	}

	/**
	* Method to set the Negative image value.
	*/
	public void setNegativeImage(String negativeimage){
		// TRUE stores 1 and FALSE stores 0. Other strings are ignored.
		if(negativeimage.equalsIgnoreCase("TRUE")){
			setNegativeImage(ProfileModel.LANDSCAPE);
		}else if(negativeimage.equalsIgnoreCase("FALSE")) {
			setNegativeImage(ProfileModel.PORTRAIT);
		}
		return;
	}

	/**
	* Method to return the Color dropout Threshold value
	*/
	public int getColorDropoutThreshold() {
		return(colordropoutthreshold);
	}


	/**
	* Method to set the Color dropout Threshold value.
	*/
	public void setColorDropoutThreshold(int colordropoutthreshold) {
		this.colordropoutthreshold = colordropoutthreshold;
	}


	/**
	* Method to return the Contrast value
	*/
	public int getContrast() {
		return(contrast);
	}

	/**
	* Method to set the advanced Contrast value
	*/
	public void setContrast(int contrast) {
		// Out-of-range values leave the previous contrast unchanged. The bounds come from
		// ADVCONTRAST_MIN and ADVCONTRAST_MAX on every call.
		if (isInLimits(contrast,Integer.parseInt(prb.getString("ADVCONTRAST_MIN")),Integer.parseInt(prb.getString("ADVCONTRAST_MAX")))){
			this.contrast = contrast;
		}
	}

	/**
	* Method to get the reserve name
	*/
	public String getReserveName(){
		// Each part is URL-encoded so that a ':' inside a name becomes %3A and the single ':'
		// stays the separator. For example, user "j doe" with profile "a:b" gives "j+doe:a%3Ab".
		return (URLEncoder.encode(userName) + ":" + URLEncoder.encode(profileName));
	}

	/**
	* Method to get the profile name
	*/
	public String getProfileName() {
		return(profileName);
	}

	/**
	* Method to set the profile name
	*/
	public void setProfileName(String profileName) {
		// An empty name is ignored, so the bundle default or an earlier name stays. profileName
		// remains null until a non-empty name is set.
		if(!profileName.equalsIgnoreCase("")) {
			this.profileName = profileName;
		}
	}


	/**
	* Method to returns user name
	*/
	public String getUserName(){
		return userName;
	}

	/**
	* Method to set user name
	*/
	public void setUserName(String userName){
		this.userName = userName;
	}

	/**
	* Method to returns the use of this scan.
	*/
	public boolean getMultiuse(){
		return(multiuse);
	}

	/**
	* Method to set the use of this scan.
	*/
	public void setMultiuse(boolean multiuse){
		this.multiuse = multiuse;
	}

	/**
	* Method to set the use of this scan.
	*/
	public void setMultiuse(String multiuse){
		// Strings other than TRUE and FALSE, in any case, leave the flag unchanged.
		if(multiuse.equalsIgnoreCase("TRUE")){
			setMultiuse(true);
		}else if(multiuse.equalsIgnoreCase("FALSE")) {
			setMultiuse(false);
		}
		return;
	}

	/**
	* Method to obtain the document size used in scan, returns one of the SIZE_ settings
	*/
	public int getOriginalSize(){
		return(this.originalSize);
	}

	/**
	* Method to set the document size used in scan.
	*/
	public void setOriginalSize(int value){
		this.originalSize = value;
	}

	/**
	* Method to set the document size used in scan.
	*/
	public void setOriginalSize(String size){
		// An unknown or null key leaves SIZE_LETTER, because HashMap.get returns null for both.
		this.originalSize = 0; // By default SIZE_LETTER
		Object osize = pageSizeMapping.get(size);
		if (osize != null) {
			this.originalSize = ((Integer)osize).intValue();
		}
	}

	/**
	* Method to get  the directory to save the scanned document.
	*/
	public String getDirectory(){
		return(this.storFileDir);
	}

	/**
	* Method to set the directory to save the scanned document.
	*/
	public void setDirectory(String dir){
		this.storFileDir = dir;
	}

	/**
	* Method to get the file name to be assigned to the scanned document.
	*/
	public String getFileName(){
		return(this.storFileName);
	}

	/**
	* Method to set the file name. Verify that there're not blanks.
	*/
	public void setFileName(String fileName) {
		// Only the space character is checked. A name containing one is ignored and the previous
		// name is kept.
		if (fileName.indexOf(' ') < 0){
			this.storFileName = fileName;
		}
	}

	/**
	* Method that returns the required query string (keys and values) all contained in a String
	*/
	public String getKeyValuePairs(){
		String separator = "&", query = "";
		// Every pair, including the last, ends with "&", so the result always has a trailing
		// separator. Pairs are added in a fixed order, and only SIZE is URL-encoded.
		int family = ImageServer.getFamilyId();

		  	// The first parameter doesn't need the "&" from the next line.
	  		query = "ADVCONTRAST="+Integer.toString(this.contrast)+separator;

			// BACKGROUNDREMOVAL is sent only for families above 5.
			if (family > 5) {
				query += "BACKGROUNDREMOVAL=" + Integer.toString(this.bkgremoval)+separator;
			}
			// Family 8 is excluded even though it is above 6. These advanced settings go only to
			// families 7 and up.
			if ((family > 6 ) && ( family != 8) ) {
				query += "SHADOWDETAIL=" + Integer.toString(this.shadowDetail)+separator;
				query += "MIRRORIMAGE=" + Integer.toString(this.mirrorimage)+separator;
				query += "EDGETOEDGE=" + Integer.toString(this.edgetoedge)+separator;
				query += "NEGATIVEIMAGE=" + Integer.toString(this.negativeimage)+separator;
				query += "CUSTOM_WIDTH=" + Integer.toString(this.custom_width)+separator;
				query += "CUSTOM_HEIGHT=" + Integer.toString(this.custom_height)+separator;
				// Color dropout is sent only for 1-bit and 8-bit depths. The threshold is added
				// only when a dropout color (1 to 3) is chosen.
				if (bitdepth != ProfileModel.DEPTH_RGB_24BIT) {
					query += "COLORDROPOUT=" + Integer.toString(this.colordropout)+separator;
					if (colordropout > 0) query += "COLORDROPOUTTHRESHOLD=" + Integer.toString(this.colordropoutthreshold) + separator;
				}

				// Only families 14 and 15 send the stored sharpness. Every other family in this
				// block is sent a fixed 3.
				switch (family) {

					case 14:
					case 15:
						query += "SHARPNESS=" + Integer.toString(this.sharpness)+separator;
						break;
					default:
						//DEFAULT CASE OR UNKNOW FAMILY
						query += "SHARPNESS=" + "3" + separator;
						break;
				}
			}

			// DOCSOURCE is sent only for families 13, 14 and 15. The value is translated per
			// family by setPrinterDocumentSource.
			switch (family){
			    case 13:
			    case 14:
			    case 15:
			    	query += "DOCSOURCE="+setPrinterDocumentSource(this.documentsource, family) + separator;
				break;
			    case 16:
			    	// Other printers don't support DOCSOURCE
			    	break;
			    default:
				break;
				// DEFAULT CASE OR UNKNOW FAMILY
			}

			query += "SCANSOURCE="+Integer.toString(this.scansource)+separator;

                        switch (family) {

                            // Families 14 and 15 reject 400 dpi by returning null, with nothing
                            // more appended, so callers must handle a null query. Other families
                            // clamp anything above 600 and write 600 back into this.resolution, so
                            // the clamp outlives this call.
                            case 14:
                            case 15:
                                    if (this.resolution == 400) {
                                            if (Debug.DEBUG) {
                                                Debug.TRACE(this,"\n"+this.resolution + " is not supported; null will be returned.");
                                            }
                                            return null;
                                    }
                                    break;
                            default:
                                    // The clamp changes the model itself. After a call with 1200,
                                    // getResolution() returns 600.
                                    if (this.resolution > 600) {
                                            if (Debug.DEBUG) {
                                            	Debug.TRACE(this,"\n"+this.resolution + " is not supported; 600 will be used instead.");
                                            }
                                            this.resolution = 600;
                                    }
                                    break;
			}

                        query += "RESOLUTION=" + Integer.toString(this.resolution)+separator;

                        String auxStr = "";
                        switch (this.content) {
                            case ProfileModel.CONTENT_TEXT:
                                    auxStr = "Text";
                                    break;
                            case ProfileModel.CONTENT_MIXED:
                                    auxStr = "Mixed";
                                    break;
                            case ProfileModel.CONTENT_PHOTO:
                                    auxStr = "Photo";
                                    break;
                            default:
                                    auxStr = "Text";
                                    break;
                        }
			// A content value outside the three constants is sent as Text.
			query += "CONTRAST="+auxStr+separator;

			query += "DARKNESS=" + Integer.toString(this.darkness)+separator;

			auxStr = "";
			switch (this.compression) {
				case ProfileModel.COMPRESS_NONE:
					auxStr = "NONE";
					break;
				case ProfileModel.COMPRESS_JPEG:
					auxStr = "JPEG";
					// JPEGQUALITY is appended before COMPRESSION, and only when the compression is
					// JPEG.
					query += "JPEGQUALITY=" + Integer.toString(this.jpegQuality)+separator;
					break;
				case ProfileModel.COMPRESS_ZLIB:
					auxStr = "Zlib";
					break;
				case ProfileModel.COMPRESS_CITTG4:
					auxStr = "G4";
					break;
				case ProfileModel.COMPRESS_PACKBITS:
					auxStr = "Packbits";
					break;
				case ProfileModel.COMPRESS_LZW:
					auxStr = "LZW";
					break;
				case ProfileModel.COMPRESS_WICKET:
					auxStr = "WICKET4";
					break;
				default:
					auxStr = "NONE";
					break;
			}
			String compValue = getCompressionByFamily(auxStr, family);
			query += "COMPRESSION="+compValue + separator;
			auxStr = "";
			switch (this.bitdepth) {
				case ProfileModel.DEPTH_BW_1BIT:
					auxStr = "1";
					break;
                        	case ProfileModel.DEPTH_GRAY_8BIT:
                                	auxStr = "8";
	                                break;
        	                case ProfileModel.DEPTH_RGB_24BIT:
                	                auxStr = "24";
                        	        break;
				// A depth outside 1, 8 and 24 is sent as 1.
				default:
					auxStr = "1";
					break;
			}

			query += "DEPTH=" + auxStr + separator;

			// An unknown file format keeps the depth separator in auxStr
			switch (this.fileFormat) {
				case ProfileModel.FORMAT_PDF:
					auxStr = "PDF";
					break;
				case ProfileModel.FORMAT_JPEG:
					auxStr = "JPEG";
					break;
				case ProfileModel.FORMAT_TIFF:
					auxStr = "TIFF";
					break;
				case ProfileModel.FORMAT_PXM:
					auxStr = "PXM";
					break;
				case ProfileModel.FORMAT_WICKET:
					auxStr = "WICKET4";
					break;
				case ProfileModel.FORMAT_RAW:
					auxStr = "RAW";
					break;
				default:
					System.err.println("Error Unknown Fileformat "+this.fileFormat);
					break;
			}
			compValue = getTypeByFamily(auxStr, family);
			query += "TYPE="+compValue+separator;


			// Keys with spaces are encoded, for example "3X5 PHOTO" is sent as "3X5+PHOTO".
			query += "SIZE=" + URLEncoder.encode(findPostSize()) + separator;


                        if (this.orientation == ProfileModel.LANDSCAPE) {
				query += "ORIENTATION=LANDSCAPE" + separator;
			} else {
				query += "ORIENTATION=PORTRAIT" + separator;
			}

			// Family 21 always gets SINGLE, whatever scanDuplex holds.
			if (this.scanDuplex == ProfileModel.DUPLEX_BOTH && family != 21) {
				query += "DUPLEX=" + "BOTH" + separator;
			} else {
				query += "DUPLEX=" + "SINGLE" + separator;
			}
		// For families 14 and up, startNowMode 1 adds START_NOW=1 and forces MULTIPLEUSE=FALSE
		// regardless of multiuse. Any other mode falls back to the multiuse flag.
		if (family >= 14) {
		    //multiuse is replaced with startNowMode for these families
		    if (startNowMode == 1) {
			query += "START_NOW="+startNowMode+separator;
			query += "MULTIPLEUSE=" + "FALSE" + separator;
		    } else {
			if (this.multiuse == true) {
			    query += "MULTIPLEUSE=" + "TRUE" + separator;
			} else {
			    query += "MULTIPLEUSE=" + "FALSE" + separator;
			}
		    }
		} else {
		    	if (this.multiuse == true) {
				query += "MULTIPLEUSE=" + "TRUE" + separator;
			} else {
				query += "MULTIPLEUSE=" + "FALSE" + separator;
			}
		}
		return query;
	}


	// Method to read an int value from the property file.
	// The value is read as a String and is parsed into an int.
	public int getIntValue(String key){
	// A missing key, a null key or a non-numeric value all yield 0, which cannot be told apart
	// from a stored 0.
	int value = 0;

		try{
		 	value = Integer.parseInt(prb.getString(key));

		}catch(Exception e){
			if (Debug.DEBUG) {
				Debug.TRACE(this,"\n ProfileModel-getIntValue() method.");
				e.printStackTrace();
			}
			return value;
		}
		return value;
	}

        /**
         * Method to obtain the host name.
         * @return The host name.
         */
        public String getHost(){
                return(this.scannerIP);
        }

        /**
         * Method to set the host name.
         * @param host The host name.
         */
        public void setHost(String host){
                this.scannerIP = host;
        }

		/**
		* Set the Ip of the local host
		*/
		public void setLocalIp(String ipAddress){
			localIp = ipAddress;
		}

		/**
		* return the ip of the Local host
		*/
		public String getLocalIp(){
			return localIp;
		}

		/**
		* returns The current User Language
		*/
		 public String getLanguage() {
        	 return language;
		}

       /**
        * Sets The current User Language
        *
	* @param language the user language
        */
	public void setLanguage(String language){
    		 this.language = language;
    	}

	/**
	* Returns the type of scanner.
	*/
	public String getScannerType(){
		return("SCANNERTYPE");
	}

        /**
        * Returns the Ip port range to get the socket connection.
        */
	public String getPortRange(){
		return(portRange);
       	}

	/**
	* Sets the Ip port range to get the socket connection.
	*/
	public void setPortRange(String strPortRange){
		portRange = strPortRange;
	}

	/**
	* Returns the Scanner model Family.
	*/
	public String verifyFamily(){
		return(prbLabels.getString("Label.Scan.ScannerFamily"));
	}

        /**
        * Returns the Scanner CGI Path.
        */
	public String getPostUrl(){
		return(prbLabels.getString("Label.Scan.ScannerPostUrl"));
        }

        /**
         * Method to set shortcut number.
         * @param newNumber shortcut number.
         */
        public void setShortcutNumber(int newNumber){
        	shortcutNumber = newNumber;
        }

        /**
         * Method to get shortcut number
         * @return shortcuts number.
         */
        public int getShortcutNumber(){
        	return shortcutNumber;
        }

	/**
	* Method to get the contrast value according with the family printer
	* @return contrast value according with the family printer.
	*/
	public int getContrastByFamily(int myContrast, int family){
		int myCont = myContrast;
		// For families 14 and 15 the value is clamped to the range 1 to 5. For example, 0 gives 1
		// and 7 gives 5. Other families get it unchanged.
		if (family == 14 || family == 15) {
	           	if (myCont < 1) { myCont = 1; }
                   	else if (myCont > 5) { myCont = 5; }
                }
                return myCont;
	}

        /**
         * Method to get the darkness value according with the family printer
         * @return darkness value according with the family printer.
         */
        public int getDarknessByFamily(int myDarkness, int family){
                int auxValue = myDarkness;
                // This is the same 1 to 5 clamp as contrast, for families 14 and 15 only.
                if (family == 14 || family == 15) {
                        if (auxValue > 5) { auxValue = 5; }
                        else if (auxValue < 1) { auxValue = 1; }
                }
                return auxValue;
        }

	/**
	* Method to get the compression value according with the family printer
	* @return compression value according with the family printer.
	*/
	public String getCompressionByFamily(String myCompression, int family){
		String auxComp = myCompression;
		// This compares by reference, so only the interned "WICKET4" literal triggers the
		// substitution. An equal string built at run time passes through unchanged.
		if("WICKET4"==myCompression) {
			switch(family) {
				// Families who supported WICKET4 compression
				case 14:
				case 15:
					break;
				default:
					// The substitute is upper-case "ZLIB", unlike the "Zlib" that getKeyValuePairs
					// sends for COMPRESS_ZLIB.
					auxComp = "ZLIB";
			}
		}
		return auxComp;
	}

	/**
	* Method to get the type value according with the family printer
	* @return type value according with the family printer.
	*/
	public String getTypeByFamily(String myType, int family){
		String auxType = myType;
		// This is the same reference comparison as in getCompressionByFamily. Only the literal
		// passed by getKeyValuePairs matches.
		if("WICKET4"==myType) {
			switch(family) {
				// Families who supported WICKET4 Type
				case 14:
				case 15:
					break;
				default:
					// Families other than 14 and 15 get "PXM" in place of "WICKET4".
					auxType = "PXM";
			}
		}
		return auxType;
	}

        /**
        * Method to get the BackgroundRemoval value according with the family printer
        * @return Backgroundremoval value according with the family printer.
        */
	public int getBackgroundRemovalByFamily(int myBkgRemoval, int family){
		int auxBkgRemoval=0; 
		auxBkgRemoval= myBkgRemoval;
                // For families 14 and 15 only: a negative value becomes 1, values 1 to 3 shift up
                // by one, and 0 and values above 3 are kept. For example, -2 gives 1, 2 gives 3,
                // and both 3 and 4 give 4.
                if (family == 14 || family == 15) {
                        if (auxBkgRemoval < 0) { auxBkgRemoval = 1; }
                        else if (auxBkgRemoval >= 1 && auxBkgRemoval <= 3) { auxBkgRemoval++;}
                }
                return auxBkgRemoval;
        }

	/**
	* Method to return the document source
	*/
	public int getDocumentSource() {
		return(documentsource);
	}


	/**
	* Method to set the document source
	*/
	public void setDocumentSource(int documentsource) {
		this.documentsource = documentsource;
	}

        /**
         * Method to return the scan source
         */
        public int getScanSource() {
                return(scansource);
        }


        /**
         * Method to set the scan source
         */
        public void setScanSource(int scansource) {
                this.scansource = scansource;
        }


	/**
	 * This returns the device code and changes no field. Families other than 13, 14 and 15 always
	 * get 0.
	 */
	public int setPrinterDocumentSource(int origDocSource, int family){
		int printerDocSource=0;
		if( family == 14 || family == 15 ) {
		switch(origDocSource){
			case DOCUMENTSOURCE_BLACK_WHITE_LASER: printerDocSource=0; break;
			case DOCUMENTSOURCE_COLOR_LASER: printerDocSource=1; break;
			case DOCUMENTSOURCE_INKJET_PLAIN: printerDocSource=2; break;
			// INKJET_GLOSSY maps to 8, out of sequence. GENERAL_OFFICE and OTHER share 7. PHOTO
			// and AUTO fall to the default 9.
			case DOCUMENTSOURCE_INKJET_GLOSSY: printerDocSource=8; break;
			case DOCUMENTSOURCE_RETAIL_PHOTO: printerDocSource=3; break;
			case DOCUMENTSOURCE_MAGAZINE: printerDocSource=4; break;
			case DOCUMENTSOURCE_NEWSPAPER: printerDocSource=5; break;
			case DOCUMENTSOURCE_PRESS: printerDocSource=6; break;
			case DOCUMENTSOURCE_GENERAL_OFFICE: printerDocSource=7; break;
			case DOCUMENTSOURCE_OTHER: printerDocSource=7; break;
			default: printerDocSource=9; break;
		}//end switch
		} else if((family == 13 )) {
			// Family 13 has no glossy code. RETAIL_PHOTO, INKJET_GLOSSY, GENERAL_OFFICE, AUTO and
			// OTHER all map to 7 here.
			switch(origDocSource){
			case DOCUMENTSOURCE_BLACK_WHITE_LASER: printerDocSource=0; break;
			case DOCUMENTSOURCE_COLOR_LASER: printerDocSource=1; break;
			case DOCUMENTSOURCE_INKJET_PLAIN: printerDocSource=2; break;
			case DOCUMENTSOURCE_PHOTO: printerDocSource=3; break;
			case DOCUMENTSOURCE_MAGAZINE: printerDocSource=4; break;
			case DOCUMENTSOURCE_NEWSPAPER: printerDocSource=5; break;
			case DOCUMENTSOURCE_PRESS: printerDocSource=6; break;
			default: printerDocSource=7; break;
		}//end switch
		}
		return (printerDocSource);
	}


}//end class
