/*
 * Checks that DownloadTask and list2 each decode what the other encodes, and how substringBetween
 * treats a missing end marker.
 */
package com.renteno.bigrats;

import static org.junit.Assert.assertEquals;

import com.renteno.bigrats.services.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void encodedRepliesRoundTripAndSubstringsAreFound() throws Exception {
		StringBuilder reply = new StringBuilder("<title>标题</title>");
		// Twenty links make a reply of several hundred bytes.
		for (int i = 0; i < 20; i++) {
			reply.append("<U>http://cdn.video.example/v/").append(i).append(".m3u8</U>");
		}
		String xml = reply.toString();
		// a reply read by DownloadTask.download_xml ends with a line break
		assertEquals(xml, DownloadTask.decryptRenteno(list2.encryptRenteno(xml) + "\n"));
		assertEquals(xml, list2.decryptRenteno(DownloadTask.encryptRenteno(xml)));
		assertEquals("u", DownloadTask.substringBetween("{'m3u':'u'}", "'m3u':'", "'"));
		// Without the closing quote the result is empty, not the rest of the text.
		assertEquals("", list2.substringBetween("{'m3u':'u", "'m3u':'", "'"));
	}
}
