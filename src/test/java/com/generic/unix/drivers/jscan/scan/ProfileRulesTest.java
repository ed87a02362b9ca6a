/*
 * Checks in-process, with no child JVM, how ProfileModel turns its settings into the key=value
 * post for a scanner family, how ImageServer builds the post URL for each family, and how it picks
 * its listen port. The family is a static setting of ImageServer, so post sets it just before each
 * getKeyValuePairs call, and every assertion depends on that order. Pairs are matched with their
 * trailing ampersand so that a value only matches whole; for example "SHARPNESS=3&" cannot match
 * "SHARPNESS=30".
 */
package com.generic.unix.drivers.jscan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** The rules that the profile post rests on: ProfileModel's family rules, the post paths, the port range. */
public class ProfileRulesTest {

	/**
	 * A null result means the family refuses the settings.
	 */
	private String post(int family, ProfileModel model) {
		ImageServer.setFamilyId(family);
		return model.getKeyValuePairs();
	}

	@Test
	public void resolutionIsCappedOrRefusedByFamily() {
		ProfileModel model = new ProfileModel();
		model.setResolution(1200);
		// 1200 is kept for family 14 but capped to 600 for family 6.
		assertTrue(post(14, model).contains("&RESOLUTION=1200&"));
		assertTrue(post(6, model).contains("&RESOLUTION=600&"));
		model.setResolution(400);
		// 400 is refused outright by family 15 (null post) yet accepted unchanged by family 6.
		assertNull(post(15, model));
		assertTrue(post(6, model).contains("&RESOLUTION=400&"));
	}

	@Test
	public void imageSettingsByFamily() {
		ProfileModel model = new ProfileModel();
		model.setSharpness(5);
		model.setColorDropout(1);
		assertFalse(post(5, model).contains("BACKGROUNDREMOVAL="));
		assertTrue(post(8, model).contains("BACKGROUNDREMOVAL=0&"));
		assertFalse(post(8, model).contains("SHADOWDETAIL="));
		// Family 7 is expected to lower sharpness 5 to 3 and to add a dropout threshold of 128
		// after the dropout choice, while family 8 sends background removal but no shadow detail.
		String seven = post(7, model);
		assertTrue(seven, seven.contains("SHADOWDETAIL=0&") && seven.contains("SHARPNESS=3&")
				&& seven.contains("COLORDROPOUT=1&COLORDROPOUTTHRESHOLD=128&"));
		assertTrue(post(14, model).contains("SHARPNESS=5&"));
		// Depth 2 goes out as 24 bits, and with it the colour dropout pairs disappear for family
		// 7.
		model.setDepth(2);
		assertFalse(post(7, model).contains("COLORDROPOUT"));
		assertTrue(post(7, model).contains("DEPTH=24&"));
	}

	@Test
	public void wicket4OnlyWhereTheFamilyHasIt() {
		ProfileModel model = new ProfileModel();
		model.setCompression(ProfileModel.COMPRESS_WICKET);
		model.setFileFormat(ProfileModel.FORMAT_WICKET);
		assertTrue(post(15, model).contains("COMPRESSION=WICKET4&DEPTH=8&TYPE=WICKET4&"));
		// Family 6 lacks WICKET4, so the same settings fall back to ZLIB compression and PXM type
		// while keeping depth 8.
		assertTrue(post(6, model).contains("COMPRESSION=ZLIB&DEPTH=8&TYPE=PXM&"));
	}

	@Test
	public void documentSourceByFamily() {
		ProfileModel model = new ProfileModel();
		model.setDocumentSource(ProfileModel.DOCUMENTSOURCE_INKJET_GLOSSY);
		// The same glossy inkjet source is code 8 on family 14 but 7 on family 13, and family 16
		// sends no source pair at all.
		assertTrue(post(14, model).contains("DOCSOURCE=8&"));
		assertTrue(post(13, model).contains("DOCSOURCE=7&"));
		model.setDocumentSource(ProfileModel.DOCUMENTSOURCE_PHOTO);
		assertTrue(post(13, model).contains("DOCSOURCE=3&"));
		assertFalse(post(16, model).contains("DOCSOURCE"));
	}

	@Test
	public void duplexAndStartNowByFamily() {
		ProfileModel model = new ProfileModel();
		model.setScanDuplex(ProfileModel.DUPLEX_BOTH);
		model.setStartNowMode(1);
		assertTrue(post(6, model).contains("DUPLEX=BOTH&MULTIPLEUSE=FALSE&"));
		// Family 6 keeps BOTH with nothing between it and MULTIPLEUSE, while family 21 drops to
		// SINGLE and adds START_NOW=1.
		assertTrue(post(21, model).contains("DUPLEX=SINGLE&START_NOW=1&MULTIPLEUSE=FALSE&"));
	}

	@Test
	public void scanPostPathByFamily() throws Exception {
		// The path depends only on the family, and the base's scheme is kept: families 3 and 5 get
		// the posttest path, 13 the printer one, 14 and 16 the short one.
		assertEquals("http://s/cgi-bin/posttest/netscan/post", ImageServer.getScanPostUrl(3, "http://s").toString());
		assertEquals("https://s/cgi-bin/posttest/netscan/post", ImageServer.getScanPostUrl(5, "https://s").toString());
		assertEquals("http://s/netscan/post", ImageServer.getScanPostUrl(14, "http://s").toString());
		assertEquals("http://s/cgi-bin/posttest/printer/netscan/post", ImageServer.getScanPostUrl(13, "http://s").toString());
		assertEquals("http://s/netscan/post", ImageServer.getScanPostUrl(16, "http://s").toString());
	}

	@Test
	public void listenPortIsTheFirstFreeOneOfTheRange() throws Exception {
		// With 19760 held open, the range given high to low as 19762:19760 is expected to yield
		// 19761, so the lowest free port is taken whatever the order of the two bounds.
		try (ServerSocket busy = new ServerSocket(19760)) {
			ImageServer server = new ImageServer("/tmp", "out", "SCANTYPE=2&", "u:p", null, "19762:19760");
			server.setLocalIp("127.0.0.1");
			// Port 9 on loopback is expected to refuse, so StartServer returns -1, yet listenPort
			// has already been chosen by then.
			assertEquals(-1, server.StartServer("127.0.0.1:9"));
			assertEquals(19761, server.listenPort);
			server.quit();
		}
	}
}
