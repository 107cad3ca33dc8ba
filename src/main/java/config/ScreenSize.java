/*
 * Static width and height, written once and then read anywhere without a Context.
 */
package config;

/**
 * Screen size in pixels, measured once at start (util.ScreenInfo).
 */
public class ScreenSize {
    public static int width;
    public static int height;
}
