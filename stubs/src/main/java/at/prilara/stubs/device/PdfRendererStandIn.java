// Stand-in for the device's PDF renderer behind android.graphics.pdf.PdfRenderer and its Page
// (pdfium, native code Robolectric does not run). Registered for every run in robolectric.properties
// ("shadows="). It reads the page count and each page's size (its MediaBox, in points) from the PDF
// file it is handed: the objects of the file and of its compressed object streams, the page tree
// from the trailer's /Root. render() draws a plain page: white, with a dark frame.
package at.prilara.stubs.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    @RealObject
    private PdfRenderer renderer;

    private ParcelFileDescriptor input;
    /** Width and height in points of each page, in document order. */
    private List<int[]> pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer file = ByteBuffer.allocate((int) channel.size());
        while (file.hasRemaining() && channel.read(file, file.position()) > 0) {
        }
        String text = new String(file.array(), 0, file.position(), StandardCharsets.ISO_8859_1);
        Map<Integer, String> objects = objects(text);
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
        String catalog = null;
        while (root.find()) {
            catalog = objects.get(Integer.parseInt(root.group(1)));
        }
        Matcher tree = catalog == null ? null : Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(catalog);
        if (tree == null || !tree.find()) {
            throw new IOException("not a PDF: no page tree");
        }
        pages = new ArrayList<>();
        addPages(objects, Integer.parseInt(tree.group(1)), null);
    }

    /** Every object of the file by number: plain ones, then those of FlateDecode object streams. */
    private static Map<Integer, String> objects(String text) throws IOException {
        Map<Integer, String> objects = new HashMap<>();
        Matcher m = OBJ.matcher(text);
        while (m.find()) {
            int end = text.indexOf("endobj", m.end());
            objects.put(Integer.parseInt(m.group(1)), text.substring(m.end(), end < 0 ? text.length() : end));
        }
        for (String body : new ArrayList<>(objects.values())) {
            if (!body.matches("(?s).*/Type\\s*/ObjStm\\b.*")) continue;
            int start = body.indexOf("stream") + "stream".length();
            while (body.charAt(start) == '\r' || body.charAt(start) == '\n') start++;
            String data = inflate(body.substring(start, body.lastIndexOf("endstream")));
            int first = number(body, "First");
            String[] header = data.substring(0, first).trim().split("\\s+");
            for (int i = 0; i + 1 < header.length; i += 2) {
                int from = first + Integer.parseInt(header[i + 1]);
                int to = i + 3 < header.length ? first + Integer.parseInt(header[i + 3]) : data.length();
                objects.putIfAbsent(Integer.parseInt(header[i]), data.substring(from, to));
            }
        }
        return objects;
    }

    private static String inflate(String stream) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(stream.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                out.write(buffer, 0, inflater.inflate(buffer));
            }
        } catch (DataFormatException e) {
            throw new IOException("object stream not readable", e);
        } finally {
            inflater.end();
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static int number(String dictionary, String key) throws IOException {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)").matcher(dictionary);
        if (!m.find()) throw new IOException("no /" + key);
        return Integer.parseInt(m.group(1));
    }

    /** Walks the page tree from node; a page without a MediaBox of its own inherits its parent's. */
    private void addPages(Map<Integer, String> objects, int node, String mediaBox) throws IOException {
        String body = objects.get(node);
        if (body == null) throw new IOException("page tree object " + node + " missing");
        Matcher box = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(body);
        if (box.find()) mediaBox = box.group(1);
        if (body.matches("(?s).*/Type\\s*/Pages\\b.*")) {
            Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(body);
            Matcher kid = REF.matcher(kids.find() ? kids.group(1) : "");
            while (kid.find()) {
                addPages(objects, Integer.parseInt(kid.group(1)), mediaBox);
            }
        } else {
            if (mediaBox == null) throw new IOException("page " + node + " has no MediaBox");
            String[] v = mediaBox.trim().split("\\s+");
            pages.add(new int[]{(int) (Double.parseDouble(v[2]) - Double.parseDouble(v[0])),
                    (int) (Double.parseDouble(v[3]) - Double.parseDouble(v[1]))});
        }
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform, which throws IllegalStateException when a page is opened while
        // another is still open, this stub lets any number of pages be open at once.
        throwIfClosed();
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    /** As the platform's: closes the descriptor it was handed; a second close throws. */
    @Implementation
    protected void close() {
        throwIfClosed();
        try {
            input.close();
        } catch (IOException ignored) {
        }
        input = null;
    }

    private void throwIfClosed() {
        if (input == null) throw new IllegalStateException("Document already closed");
    }

    /** One open page of the document: its size, and a plain drawing of it. */
    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {

        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.size = ((PdfRendererStandIn) Shadow.extract(renderer)).pages.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * This ignores destClip, transform and renderMode and draws none of the page's content,
         * only white with a dark one-pixel frame. The platform renders the page itself and rejects
         * a destination bitmap that is not ARGB_8888, which this stub does not check.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int w = destination.getWidth();
            int h = destination.getHeight();
            destination.eraseColor(Color.WHITE);
            for (int x = 0; x < w; x++) {
                destination.setPixel(x, 0, Color.DKGRAY);
                destination.setPixel(x, h - 1, Color.DKGRAY);
            }
            for (int y = 0; y < h; y++) {
                destination.setPixel(0, y, Color.DKGRAY);
                destination.setPixel(w - 1, y, Color.DKGRAY);
            }
        }

        /**
         * This close does nothing, where the platform's close releases the page so that another
         * one can be opened.
         */
        @Implementation
        protected void close() {
        }
    }
}
