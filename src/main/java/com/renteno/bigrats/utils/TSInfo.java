package com.renteno.bigrats.utils;

/**
 * Joins MPEG-TS segments into one stream: a segment whose first PCR does not follow the last PCR
 * written is shifted, its PCR, PTS and DTS by one offset, so that its timestamps run on from the
 * previous segment's. Timestamps are counted in the 90 kHz base, modulo 2^33.
 */
public class TSInfo {

	private static final int PACKET_SIZE = 188;
	private static final long MASK = (1L << 33) - 1;
	/** the gap put after the last PCR written: one frame at 25 fps */
	private static final long STEP = 3600;

	private long pcr = -1;
	private long offset = 0;

	public TSInfo() {
	}

	/**
	 * Continues from a PCR that an earlier run wrote last.
	 */
	public TSInfo(long pcr) {
		this.pcr = pcr;
	}

	/**
	 * The last PCR written, -1 while none is.
	 */
	public long getPcr() {
		return pcr;
	}

	public void fixTs(byte[] ts) {
		for (int p = 0; p + PACKET_SIZE <= ts.length; p += PACKET_SIZE) {
			int at = pcrAt(ts, p);
			if (at >= 0) {
				if (pcr >= 0 && readPcr(ts, at) + offset <= pcr) {
					offset = pcr - readPcr(ts, at) + STEP;
				}
				break;
			}
		}
		for (int p = 0; p + PACKET_SIZE <= ts.length; p += PACKET_SIZE) {
			int at = pcrAt(ts, p);
			if (at >= 0) {
				pcr = (readPcr(ts, at) + offset) & MASK;
				writePcr(ts, at, pcr);
			}
			int pes = pesAt(ts, p);
			if (pes >= 0) {
				int flags = (ts[pes + 7] & 0xff) >> 6;
				if ((flags & 2) != 0) {
					shiftTimestamp(ts, pes + 9);
				}
				if (flags == 3) {
					shiftTimestamp(ts, pes + 14);
				}
			}
		}
	}

	/** where the packet's PCR starts, or -1 */
	private static int pcrAt(byte[] ts, int p) {
		boolean adaptation = (ts[p + 3] & 0x20) != 0;
		if (ts[p] != 0x47 || !adaptation || ts[p + 4] == 0 || (ts[p + 5] & 0x10) == 0) {
			return -1;
		}
		return p + 6;
	}

	/** where a PES header with optional fields starts in the packet's payload, or -1 */
	private static int pesAt(byte[] ts, int p) {
		int start = p + 4;
		if ((ts[p + 3] & 0x20) != 0) {
			start += 1 + (ts[p + 4] & 0xff);
		}
		if (ts[p] != 0x47 || (ts[p + 1] & 0x40) == 0 || start + 19 > p + PACKET_SIZE
				|| ts[start] != 0 || ts[start + 1] != 0 || ts[start + 2] != 1
				|| (ts[start + 6] & 0xc0) != 0x80) {
			return -1;
		}
		return start;
	}

	private static long readPcr(byte[] ts, int at) {
		return ((ts[at] & 0xffL) << 25) | ((ts[at + 1] & 0xff) << 17)
				| ((ts[at + 2] & 0xff) << 9) | ((ts[at + 3] & 0xff) << 1)
				| ((ts[at + 4] & 0xff) >> 7);
	}

	private static void writePcr(byte[] ts, int at, long base) {
		ts[at] = (byte) (base >> 25);
		ts[at + 1] = (byte) (base >> 17);
		ts[at + 2] = (byte) (base >> 9);
		ts[at + 3] = (byte) (base >> 1);
		ts[at + 4] = (byte) ((ts[at + 4] & 0x7f) | ((base & 1) << 7));
	}

	private void shiftTimestamp(byte[] ts, int at) {
		long v = ((ts[at] & 0x0eL) << 29) | ((ts[at + 1] & 0xff) << 22)
				| ((ts[at + 2] & 0xfe) << 14) | ((ts[at + 3] & 0xff) << 7)
				| ((ts[at + 4] & 0xff) >> 1);
		v = (v + offset) & MASK;
		ts[at] = (byte) ((ts[at] & 0xf1) | ((v >> 29) & 0x0e));
		ts[at + 1] = (byte) (v >> 22);
		ts[at + 2] = (byte) (((v >> 14) & 0xfe) | 1);
		ts[at + 3] = (byte) (v >> 7);
		ts[at + 4] = (byte) (((v << 1) & 0xfe) | 1);
	}
}
