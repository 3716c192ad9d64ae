/*
 * Builds an image of one color whose alpha starts at 0xFF at each row start and falls by one per
 * pixel.
 */
import javax.microedition.lcdui.Image;

public final class GradientImageFactory {
    private GradientImageFactory() {}

    public static Image createGradientImage(final int color, final int width, final int height) {
        final boolean bigGradient = (width > 180);
        final int[] p = new int[width * height];
        int alpha = 0xFF;

        for (int i = 0; i < p.length; i++) {
            if ((i % width) == 0) {
                alpha = 0xFF;
            }

            p[i] = color | (alpha << 24);
            // Beyond 180 pixels wide, alpha drops only at even indexes, e.g. a 200-pixel row ends
            // at 0xFF - 100.
            if ((i % (bigGradient ? 2 : 1)) == 0) {
                alpha--;
            }
        }

        return Image.createRGBImage(p, width, height, true);
    }
}
