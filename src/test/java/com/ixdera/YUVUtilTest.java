package com.ixdera;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import dratelor.account.opengles.YUVUtil;

/** Splitting an NV21 frame into planes rotated by 90 degrees. */
public class YUVUtilTest {

	@Test
	public void rotatedChromaPlanesTakeEveryRow() {
		// a 4x4 frame: 16 luma bytes, then 2 rows of interleaved V,U pairs; each byte holds its index
		byte[] frame = new byte[24];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) i;
		}
		byte[] y = new byte[16], u = new byte[4], v = new byte[4];
		YUVUtil.YUV420SPExtractAndRotate270(frame, y, u, v, 4, 4);
		assertArrayEquals(new byte[] { 18, 22, 16, 20 }, v);
		assertArrayEquals(new byte[] { 19, 23, 17, 21 }, u);
	}
}
