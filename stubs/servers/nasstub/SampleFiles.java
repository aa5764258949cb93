// Stands in for the contents of a home NAS disk: fills an empty data folder with small real files
// made by code (PNG pictures, an animated GIF, WAV songs, a video-named file, documents, folders).
package nasstub;

import javax.imageio.*;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.sound.sampled.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class SampleFiles {
    private static final long DAY = 24 * 3600 * 1000L;
    private static long now;

    static void populate(File root) throws Exception {
        String[] existing = root.list();
        if (existing != null && existing.length > 0) return;
        now = System.currentTimeMillis();
        File priv = new File(root, "private"), pub = new File(root, "public");
        File aria = new File(root, "sata/download/complete"), usb = new File(root, "sata/usbdisk");
        for (int i = 0; i < 5; i++) png(new File(priv, "Pictures/photo_" + (i + 1) + ".png"), i, i * 3 + 1);
        png(new File(priv, "Pictures/Trip/beach.png"), 5, 20);
        png(new File(priv, "Pictures/Trip/mountain.png"), 6, 21);
        gif(new File(priv, "Pictures/spinner.gif"), 2);
        wav(new File(priv, "Music/morning_tune.wav"), new int[]{60, 64, 67, 72, 67, 64}, 4);
        wav(new File(priv, "Music/evening_song.wav"), new int[]{57, 60, 64, 62, 60, 57}, 6);
        wav(new File(priv, "Music/short_beep.wav"), new int[]{69, 81}, 8);
        video(new File(priv, "Videos/holiday.mp4"), 3);
        text(new File(priv, "Documents/readme.txt"), "Files on the home NAS stand-in.\n", 9);
        pdf(new File(priv, "Documents/manual.pdf"), "NAS stand-in manual", 12);
        new File(priv, "Empty").mkdirs();
        png(new File(pub, "family.png"), 7, 2);
        text(new File(pub, "shared_notes.txt"), "Shared with everyone at home.\n", 5);
        wav(new File(pub, "Music/doorbell.wav"), new int[]{76, 72}, 7);
        wav(new File(aria, "podcast_episode.wav"), new int[]{55, 59, 62, 67}, 1);
        video(new File(aria, "trailer.mp4"), 2);
        png(new File(usb, "DCIM/scan_001.png"), 8, 30);
        video(new File(usb, "Movies/home_movie.mp4"), 40);
        text(new File(usb, "backup_list.txt"), "photos\nmusic\n", 15);
    }

    private static void done(File f, int daysAgo) {
        // The modification times are made up rather than taken from when each file was written.
        // Each file is dated daysAgo days before the start of populate, then pushed back one more
        // minute per character of its name. For example, photo_1.png written with daysAgo 1 gets
        // now minus one day and 11 minutes.
        f.setLastModified(now - daysAgo * DAY - f.getName().length() * 60_000L);
    }

    private static File prepare(File f) {
        f.getParentFile().mkdirs();
        return f;
    }

    private static BufferedImage picture(int seed, int w, int h, int frame) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = seed / 9f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.5f, 0.95f), w, h, Color.getHSBColor(hue + 0.3f, 0.7f, 0.5f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue + 0.5f, 0.8f, 0.9f));
        double a = frame * Math.PI / 4;
        g.fillOval((int) (w / 2 + w / 4 * Math.cos(a)) - h / 8, (int) (h / 2 + h / 4 * Math.sin(a)) - h / 8, h / 4, h / 4);
        g.setColor(Color.WHITE);
        g.fillRect(w / 10, h * 7 / 10, w * (seed + 2) / 14, h / 12);
        g.dispose();
        return img;
    }

    private static void png(File f, int seed, int daysAgo) throws IOException {
        ImageIO.write(picture(seed, 320, 240, seed), "png", prepare(f));
        done(f, daysAgo);
    }

    /** An animated GIF of 8 frames, looping, 120 ms each. */
    private static void gif(File f, int daysAgo) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(prepare(f))) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (int i = 0; i < 8; i++) {
                BufferedImage img = picture(4, 160, 120, i);
                ImageWriteParam param = w.getDefaultWriteParam();
                IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
                String fmt = meta.getNativeMetadataFormatName();
                IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(fmt);
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", "12");
                gce.setAttribute("transparentColorIndex", "0");
                tree.appendChild(gce);
                if (i == 0) {
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[]{1, 0, 0});   // loop forever
                    apps.appendChild(app);
                    tree.appendChild(apps);
                }
                meta.setFromTree(fmt, tree);
                w.writeToSequence(new IIOImage(img, null, meta), param);
            }
            w.endWriteSequence();
        }
        w.dispose();
        done(f, daysAgo);
    }

    /** A mono 16-bit 16 kHz WAV playing the MIDI notes, 0.5 s each. */
    private static void wav(File f, int[] notes, int daysAgo) throws IOException {
        int rate = 16000, per = rate / 2;
        byte[] pcm = new byte[notes.length * per * 2];
        for (int n = 0; n < notes.length; n++) {
            double hz = 440 * Math.pow(2, (notes[n] - 69) / 12.0);
            for (int i = 0; i < per; i++) {
                double env = Math.min(1, Math.min(i, per - i) / 400.0);
                short v = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 9000 * env);
                int k = (n * per + i) * 2;
                pcm[k] = (byte) v;
                pcm[k + 1] = (byte) (v >> 8);
            }
        }
        AudioFormat fmt = new AudioFormat(rate, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 2),
                AudioFileFormat.Type.WAVE, prepare(f));
        done(f, daysAgo);
    }

    /** An .mp4-named file: an ISO media "ftyp" box followed by an empty "mdat" box (no real frames). */
    private static void video(File f, int daysAgo) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(prepare(f)))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(512);
            out.writeBytes("isommp41");
            // The mdat box's size of 8 covers only its own header, so it holds no media data, and
            // no moov box follows. A real MP4 carries a moov box that describes its tracks, so
            // players and parsers that need that track information will find none in these files.
            out.writeInt(8);
            out.writeBytes("mdat");
        }
        done(f, daysAgo);
    }

    private static void text(File f, String s, int daysAgo) throws IOException {
        Files.writeString(prepare(f).toPath(), s, StandardCharsets.UTF_8);
        done(f, daysAgo);
    }

    /** A one-page PDF showing the title. */
    private static void pdf(File f, String title, int daysAgo) throws IOException {
        String stream = "BT /F1 18 Tf 72 720 Td (" + title + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        Files.writeString(prepare(f).toPath(), b, StandardCharsets.US_ASCII);
        done(f, daysAgo);
    }
}
