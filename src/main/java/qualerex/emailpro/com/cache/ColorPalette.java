/*
 * Holds a public, mutable array of five packed colour ints.
 */
package qualerex.emailpro.com.cache;

public final class ColorPalette
{
    public static int colors[] = new int[]{0xff33b5e5, 0xff8e44ad, 0xff99cc00, 0xffe67e22, 0xfff1c40f};
}
