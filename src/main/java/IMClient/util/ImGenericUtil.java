/*
 * Declares an empty public class with no fields or methods.
 */
package IMClient.util;

public class ImGenericUtil {

}
