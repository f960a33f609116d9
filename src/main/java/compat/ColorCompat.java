package compat;

/**
 * The shared colour-resource helper the tint lookups go through.
 */
public final class ColorCompat {
    public static final ColorCompat instance = new ColorCompat();

    private ColorCompat() {
    }
}
