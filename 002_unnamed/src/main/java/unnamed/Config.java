/*
 * A single static flag for GPS support, on by default.
 */
package unnamed;

public final class Config {

    public static boolean gpsSupport = true;
}
