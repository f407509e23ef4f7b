package com.lorridex.miagenda;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue-based scanline flood fill. It changes the bitmap in place, so the bitmap must be mutable
 * and ptStartPt must lie inside it.
 */
class FillPainter {
    // Indica si un color es similar al devuelto en una "imagen" para
    // evitarnos el tener que rellenar varios PX con color muy parecido

    private boolean isSimilarColor( int targetColor, int pixelColor )
    {
        // Tolerancia de color
        int tolerance = 10;
        int red = Color.red(targetColor);
        int green = Color.green(targetColor);
        int blue = Color.blue(targetColor);
        int pixelRed = Color.red( pixelColor );
        int pixelGreen = Color.green( pixelColor );
        int pixelBlue = Color.blue( pixelColor );
        // La información de alfa es superflua ( la ignoro )
        if (pixelRed < red - tolerance) return false;
        if (pixelRed > red + tolerance) return false;
        if (pixelGreen < green - tolerance) return false;
        if (pixelGreen > green + tolerance) return false;
        if (pixelBlue < blue - tolerance) return false;
        if (pixelBlue > blue + tolerance) return false;
        return true;
    }

    // Rellena una imagen proporcionado un punto de relleno con un color de relleno
    void floodFill( Bitmap bmpImage, Point ptStartPt, int iTargetColor, int iReplaceColor ) {
        int iMaximoXBmp = bmpImage.getWidth();  // desde 0 hasta ancho -1
        int iMaximoYBmp = bmpImage.getHeight();  // desde 0 hasta alto -1
        // If the replacement matched the target, filled pixels would still match and the fill
        // would never end.
        if (!isSimilarColor(iTargetColor, iReplaceColor)) {
            // Posiblemente más de un punto para seguir rellenando
            Queue<Point> ptQueue = new LinkedList<>();
            Point objectPt = ptStartPt;
            do {
                // Abrimos en fila el inicio y el fin del relleno
                int x1 = objectPt.x;
                int y1 = objectPt.y;
                // Walk left to the first matching pixel of this run.
                while ((x1 > 0) && (isSimilarColor(iTargetColor, bmpImage.getPixel(x1 - 1, y1)))) {
                    x1--;
                }
                // Estas dos variables nos indican si ya se ha aportado en el bucle anterior
                boolean spanAbove = false;
                boolean spanBelow = false;
                while ((x1 < iMaximoXBmp) && (isSimilarColor(iTargetColor, bmpImage.getPixel(x1, y1)))) {
                    bmpImage.setPixel(x1, y1, iReplaceColor);
                    // Arribita no nos salimos del mundo y el color debe ser el mismo
                    if (!spanAbove && (y1 > 0) && (isSimilarColor(iTargetColor, bmpImage.getPixel(x1, y1 - 1)))) {
                        // Y ha aportado
                        spanAbove = true;
                        // Solo lo metes una vez
                        ptQueue.add(new Point(x1, y1 - 1));
                    } else if (spanAbove && (y1 > 0)) {
                        // Hemos salido del rango de color de TargetColor
                        spanAbove = false;
                    }
                    // Abajito no nos salimos del mundo y el color debe ser el mismo
                    if (!spanBelow && (y1 < iMaximoYBmp - 1) && (isSimilarColor(iTargetColor, bmpImage.getPixel(x1, y1 + 1)))) {
                        // Y ha aportado
                        spanBelow = true;
                        // Pues sólo lo metes una vez
                        ptQueue.add(new Point(x1, y1 + 1));
                    } else if (spanBelow && (y1 < iMaximoYBmp - 1)) {
                        // Hemos salido del rango de color de TargetColor
                        spanBelow = false;
                    }
                    x1++;
                }
                // Termino de procesar y obtengo un Elemento de la Cola para procesarlo
                objectPt = ptQueue.poll();
            } while (objectPt != null);
        }
    }

}
