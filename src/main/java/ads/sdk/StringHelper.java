/*
 * Passes its two strings straight to Strings.join and returns that result.
 */
package ads.sdk;

public abstract class StringHelper {
    public static String combine(String expression, String placeholder) {
        return Strings.join(expression, placeholder);
    }
}
