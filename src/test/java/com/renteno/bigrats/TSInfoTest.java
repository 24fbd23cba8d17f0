package com.renteno.bigrats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renteno.bigrats.utils.TSInfo;

import org.junit.Test;

public class TSInfoTest {

	@Test
	public void segmentsThatRestartTheirClockRunOnFromTheLastPcr() {
		TSInfo info = new TSInfo();
		byte[] first = Host.segment(90000, 3);
		info.fixTs(first);
		assertArrayEquals(Host.segment(90000, 3), first);
		assertEquals(97200, info.getPcr());

		// PCR, PTS and DTS move by one offset: the first PCR comes one frame after the last written
		byte[] restarted = Host.segment(0, 2);
		info.fixTs(restarted);
		assertArrayEquals(Host.segment(100800, 2), restarted);
		byte[] next = Host.segment(7200, 2);
		info.fixTs(next);
		assertArrayEquals(Host.segment(108000, 2), next);
		assertEquals(111600, info.getPcr());

		byte[] resumed = Host.segment(0, 1);
		new TSInfo(97200).fixTs(resumed);
		assertArrayEquals(Host.segment(100800, 1), resumed);
	}
}
