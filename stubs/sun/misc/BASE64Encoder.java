/*
 * Stand-in for the JDK-internal sun.misc.BASE64Encoder that the app shipped beside it
 * (absent on Android and in JDK 9+). Hands on to java.util.Base64, with the old encoder's
 * line break after every 76 characters.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] input) {
		return new String(Base64.getMimeEncoder(76, "\n".getBytes()).encode(input));
	}
}
