/*
 * Stand-in for the "Android PDF Writer" library (package crl.android.pdfwriter), which no registry serves.
 * Written from what MiAgenda calls on it: A4 pages in points with (0,0) at the lower left, Helvetica text,
 * lines and RGB images. asString() gives the whole PDF, one char per byte (callers write it as ISO-8859-1).
 */
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PDFWriter {

    private final int width;
    private final int height;
    private final List<StringBuilder> pages = new ArrayList<>();
    private final List<List<Integer>> pageImages = new ArrayList<>();
    private final List<Bitmap> images = new ArrayList<>();

    public PDFWriter(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    public void newPage() {
        pages.add(new StringBuilder());
        pageImages.add(new ArrayList<>());
    }

    private StringBuilder page() {
        return pages.get(pages.size() - 1);
    }

    public void addLine(int fromLeft, int fromBottom, int toLeft, int toBottom) {
        page().append(fromLeft).append(' ').append(fromBottom).append(" m ")
                .append(toLeft).append(' ').append(toBottom).append(" l S\n");
    }

    public void addText(int leftPosition, int topPositionFromBottom, int fontSize, String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') escaped.append('\\');
            escaped.append(c > 255 ? '?' : c);
        }
        page().append("BT /F1 ").append(fontSize).append(" Tf ").append(leftPosition).append(' ')
                .append(topPositionFromBottom).append(" Td (").append(escaped).append(") Tj ET\n");
    }

    public void addImage(int fromLeft, int fromBottom, Bitmap bitmap) {
        images.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        int index = images.size();
        pageImages.get(pageImages.size() - 1).add(index);
        page().append("q ").append(bitmap.getWidth()).append(" 0 0 ").append(bitmap.getHeight()).append(' ')
                .append(fromLeft).append(' ').append(fromBottom).append(" cm /Im").append(index).append(" Do Q\n");
    }

    public String asString() {
        // objects: 1 catalog, 2 pages, 3 font, then each image, then a page and its content per page
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        int firstPage = 4 + images.size();
        for (int p = 0; p < pages.size(); p++) {
            kids.append(firstPage + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (Bitmap image : images) {
            int w = image.getWidth(), h = image.getHeight();
            StringBuilder data = new StringBuilder(w * h * 3);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int pixel = image.getPixel(x, y);
                    data.append((char) ((pixel >> 16) & 0xff)).append((char) ((pixel >> 8) & 0xff)).append((char) (pixel & 0xff));
                }
            }
            objects.add("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Length " + data.length() + " >>\nstream\n" + data + "\nendstream");
        }
        for (int p = 0; p < pages.size(); p++) {
            StringBuilder xobjects = new StringBuilder();
            for (int index : pageImages.get(p)) {
                xobjects.append("/Im").append(index).append(' ').append(3 + index).append(" 0 R ");
            }
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents "
                    + (firstPage + 2 * p + 1) + " 0 R /Resources << /Font << /F1 3 0 R >> /XObject << " + xobjects + ">> >> >>");
            String content = pages.get(p).toString();
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }
}
