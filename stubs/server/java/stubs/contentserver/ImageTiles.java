package stubs.contentserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image tiles as the client asks for them: the whole image scaled to w x h (h = 0 keeps the
 * aspect ratio from w, w = 0 from h, both 0 keep the original size), then cropped to the
 * rectangle tx, ty, tw, th of that scaled image (tw or th = 0: no crop; edge tiles are clipped).
 * Always answered as JPEG.
 */
final class ImageTiles {

    private ImageTiles() {
    }

    /** Returns null when the crop rectangle lies outside the scaled image. */
    static byte[] tile(File file, int w, int h, int tx, int ty, int tw, int th) throws IOException {
        BufferedImage src = ImageIO.read(file);
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (w <= 0 && h <= 0) {
            w = sw;
            h = sh;
        } else if (h <= 0) {
            h = Math.max(1, Math.round((float) w * sh / sw));
        } else if (w <= 0) {
            w = Math.max(1, Math.round((float) h * sw / sh));
        }
        Rectangle crop = new Rectangle(0, 0, w, h);
        if (tw > 0 && th > 0) {
            crop = crop.intersection(new Rectangle(tx, ty, tw, th));
            if (crop.isEmpty()) {
                return null;
            }
        }
        BufferedImage out = new BufferedImage(crop.width, crop.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, crop.width, crop.height);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, -crop.x, -crop.y, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }
}
