/*
 * Holds one constant flag, DISABLED, which is fixed to false.
 */
package ads.sdk;

public abstract class Flags {
    public static final Boolean DISABLED = false;
}
