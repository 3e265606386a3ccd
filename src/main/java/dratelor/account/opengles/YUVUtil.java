/*
 * Converts and rotates YUV 4:2:0 frames held in byte arrays. Each frame is a width*height luma
 * plane followed by half that many chroma bytes, stored either as interleaved pairs or as two
 * quarter-size planes. The rotate methods copy luma column by column, then handle chroma the same
 * way at half resolution. Width and height are assumed even and the arrays large enough, since no
 * sizes are checked.
 */
package dratelor.account.opengles;

public class YUVUtil {
	/**
	 * 将YUV420SP(NV12)转度为YUV420P(YV12)
	 */
	public static byte[] YUV420SP2YUV420(byte[] yuv420sp, int width, int height){
		if (yuv420sp == null) return null;

		int framesize = width * height;
		int i = 0, j = 0;
		byte[] yuv420p = new byte[framesize + (framesize >> 1)];
		
		if(yuv420p == null) return null;

		for (i = 0; i < framesize; i++) {
			yuv420p[i] = yuv420sp[i];
		}

		i = 0;
		// Odd offsets of each chroma pair fill the first plane and even offsets fill the second.
		// For a 4x2 frame (12 bytes) with chroma c0 c1 c2 c3, the output chroma is c1 c3 c0 c2.
		for (j = 1; j < framesize / 2; j += 2) {
			yuv420p[i + framesize] = yuv420sp[j + framesize];
			i++;
		}

		i = 0;
		for (j = 0; j < framesize / 2; j += 2) {
			yuv420p[framesize * 5 / 4 + i] = yuv420sp[j + framesize];
	        i++;
		}

		return yuv420p;
	}
	
	/**
	 * Makes the same split as YUV420SP2YUV420 but into caller arrays. y needs width*height bytes,
	 * and u and v need width*height/4 each; u takes the odd bytes and v the even ones.
	 */
	public static void extractYUV420P(byte[] yuv420sp, byte[] y, byte[] u, byte[] v, int width, int height){
		if (y == null || u == null || v == null) return;

		int framesize = width * height;
		int i = 0, j = 0;

		for (i = 0; i < framesize; i++) {
			y[i] = yuv420sp[i];
		}

		i = 0;
		//U
		for (j = 1; j < framesize / 2; j += 2) {
			u[i] = yuv420sp[j + framesize];
	        i++;
		}

		i = 0;
		//V
		for (j = 0; j < framesize / 2; j += 2) {
			v[i] = yuv420sp[j + framesize];
	        i++;
		}

		return;
	}
	
	/**
	 * Rotates a planar frame 90 degrees clockwise. Output row i is source column i read bottom to
	 * top, so the result is srcHeight wide; a 4x2 frame starts src[4], src[0]. Both chroma planes
	 * are rotated the same way at half size, and k runs on across all three planes.
	 */
	public static byte[] YUV420PRotate90(byte[] src, int srcWidth, int srcHeight){
		byte[] des = new byte[srcWidth * srcHeight * 3 / 2];
		int i = 0, j = 0, k = 0;
		int nHalfWidth = srcWidth >> 1, nHalfHeight = srcHeight >> 1, uvSize = (srcWidth * srcHeight) >> 2;

		for (i = 0; i < srcWidth; i++) {
			for (j = srcHeight - 1; j >= 0; j--, k++) {
				des[k] = src[j * srcWidth + i];
			}
		}
		for (i = 0; i < nHalfWidth; i++) {
			for (j = nHalfHeight - 1; j >= 0; j--, k++) {
				des[k] = src[j * nHalfWidth + srcWidth * srcHeight + i];
			}
		}
		for (i = 0; i < nHalfWidth; i++) {
			for (j = nHalfHeight - 1; j >= 0; j--, k++) {
				des[k] = src[j * nHalfWidth + srcWidth * srcHeight + uvSize + i];
			}
		}
		
		return des;
	}
	
	/**
	 * Rotates a semi-planar frame 90 degrees clockwise but writes planar output. Chroma row j
	 * starts at framesize + j*srcWidth and pair i at 2*i; the odd bytes and then the even bytes
	 * become two rotated quarter planes.
	 */
	public static byte[] YUV420SPRotate90(byte[] src, int srcWidth, int srcHeight){
		int framesize = srcWidth * srcHeight;
		int uvSize = (srcWidth * srcHeight) >> 2;
		int nHalfHeight = srcHeight >> 1, nHalfWidth = srcWidth >> 1;
		int i = 0, j = 0, k = 0;
		byte[] des = new byte[framesize + (framesize >> 1)];

		for (i = 0; i < srcWidth; i++) {
			for (j = srcHeight - 1; j >= 0; j--, k++) {
				des[k] = src[j * srcWidth + i];
			}
		}
		//交错UV中的奇数位
		for (i = 0; i < nHalfWidth; i++) {
			for (j = nHalfHeight - 1; j >= 0; j--, k++) {
				des[k] = src[framesize + 1 + j * srcWidth + (i << 1)];
			}
		}
		//交错UV中的偶数位
		for (i = 0; i < nHalfWidth; i++) {
			for (j = nHalfHeight - 1; j >= 0; j--, k++) {
				des[k] = src[j * srcWidth + framesize + (i << 1)];
			}
		}

		return des;
	}
	
	/**
	 * Uses the same luma rotation, but here the even byte of each chroma pair goes to u and the
	 * odd byte to v. This is the opposite of YUV420SPExtractAndRotate90.
	 */
	public static void YUV420SPExtractAndRotate90Afanda(byte[] src, byte[] y, byte[] u, byte[] v, int srcWidth, int srcHeight){
		int framesize = srcWidth * srcHeight;
		int i = 0, j = 0, k = 0, m = 0;
		int nHalfHeight = srcHeight >> 1;

		for (i = 0; i < srcWidth; i++) {
			for (j = srcHeight - 1; j >= 0; j--, k++) {
				y[k] = src[j * srcWidth + i];
			}
		}
		
		for (i = 0; i < srcWidth; i+=2) {
			for (j = nHalfHeight - 1; j >= 0; j--) {
				u[m] = src[j * srcWidth + framesize + i];
				v[m] = src[j * srcWidth + framesize + i + 1];
				m++;
			}
		}
	}
	
	
	public static void YUV420SPExtractAndRotate90(byte[] src, byte[] y, byte[] u, byte[] v, int srcWidth, int srcHeight){
		int framesize = srcWidth * srcHeight;
		int i = 0, j = 0, k = 0, m = 0, n = 0;
		int nHalfHeight = srcHeight >> 1, nHalfWidth = srcWidth >> 1;

		for (i = 0; i < srcWidth; i++) {
			for (j = srcHeight - 1; j >= 0; j--, k++) {
				y[k] = src[j * srcWidth + i];
			}
		}
		
		for (i = 0; i < nHalfWidth; i++) {
			for (j = nHalfHeight - 1; j >= 0; j--) {
				u[m] = src[j * srcWidth + framesize + 1 + (i<<1)];
				m++;
			}
		}
		
		for (i = 0; i < nHalfWidth; i++) {
			for (j = nHalfHeight - 1; j >= 0; j--) {
				v[n] = src[j * srcWidth + framesize + (i<<1)];
				n++;
			}
		}
	}
	
	/**
	 * Rotates 90 degrees counterclockwise. Output row i-1 is source column srcWidth-i read top to
	 * bottom, so with width 4 it starts src[3], src[7]. Chroma uses pair srcWidth/2-i, sending the
	 * odd byte to u and the even byte to v.
	 */
	public static void YUV420SPExtractAndRotate270(byte[] src, byte[] y, byte[] u, byte[] v, int srcWidth, int srcHeight){
		int framesize = srcWidth * srcHeight;
		int i = 0, j = 0, k = 0, m = 0, n = 0, offSet = 0;
		int nHalfHeight = srcHeight >> 1, nHalfWidth = srcWidth >> 1;

		for (i = 1; i < srcWidth + 1; i += 1) {
			offSet = 0;
			for (j = 1; j <= srcHeight; j++) {
				y[k] = src[offSet - i + srcWidth];
				k++;
				offSet += srcWidth;
			}
		}
		
		for (i = 1; i < nHalfWidth + 1; i += 1) {
			offSet = 0;
			for (j = 1; j <= nHalfHeight; j++) {
				u[m] = src[offSet - (i << 1) + 1 + srcWidth + framesize];
				m++;
				offSet += srcWidth;
			}
		}
		
		for (i = 1; i < nHalfWidth + 1; i += 1) {
			offSet = 0;
			for (j = 1; j <= nHalfHeight; j++) {
				v[n] = src[offSet - (i << 1) + srcWidth + framesize];
				n++;
				offSet += srcWidth;
			}
		}
	}
	
	/**
	 * Works like YUV420SPExtractAndRotate270 but reads each column bottom to top, mirroring every
	 * output row. The first luma byte is therefore src[srcHeight*srcWidth-1], the frame's last
	 * pixel.
	 */
	public static void YUV420SPExtractAndRotate270Mirrored(byte[] src, byte[] y, byte[] u, byte[] v, int srcWidth, int srcHeight){
		int framesize = srcWidth * srcHeight;
		int i = 0, j = 0, k = 0, m = 0, n = 0, offSet = 0;
		int nHalfHeight = srcHeight >> 1, nHalfWidth = srcWidth >> 1;

		for (i = 1; i < srcWidth + 1; i += 1) {
			offSet = srcHeight * srcWidth;
			for (j = srcHeight; j > 0 ; j--) {
				y[k] = src[offSet - i];
				k++;
				offSet -= srcWidth;
			}
		}
		
		for (i = 1; i < nHalfWidth + 1; i += 1) {
			offSet = nHalfHeight * srcWidth;
			for (j = nHalfHeight; j > 0 ; j--) {
				u[m] = src[offSet - (i << 1) + 1 + framesize];
				m++;
				offSet -= srcWidth;
			}
		}
		
		for (i = 1; i < nHalfWidth + 1; i += 1) {
			offSet = nHalfHeight * srcWidth;
			for (j = nHalfHeight; j > 0 ; j--) {
				v[n] = src[offSet - (i << 1) + framesize];
				n++;
				offSet -= srcWidth;
			}
		}
	}
}
