/*
 * Decodes an image stream into a downsampled bitmap on a background thread, then puts it into an
 * ImageView on the UI thread. calculateInSampleSize picks a power-of-two reduction from the image
 * bounds. decodeSampledBitmapFromStream reads the stream twice, first for bounds and then for
 * pixels, using that reduction. doInBackground runs this decode with a fixed 100x100 target, and
 * onPostExecute delivers the result only if the view still exists.
 */
package co.com.calvodor.realtimesecurity.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Almacena referencia de objeto y trabaja en segundo plano
 */
public class BitmapWorkerTask extends AsyncTask<InputStream, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private InputStream data;

    public BitmapWorkerTask(ImageView imageView) {
        // Referencia debil con el imageView permite recuperar sol si El ImageView todavia
        // existe y GC no limpia el contenido
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    /**
     * Calcula el nivel de escala basado en altura y ancho
     * suministrado y el nivel previamente iniciado
     *
     * @param options: opciones disponibles para el proceso
     * @param reqWidth: amplitud del objeto en pixeles
     * @param reqHeight: Altura del objeto en pixeles
     * @return inSampleSize: Nivel de la escala solicitada
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // 1 means no reduction; the value only grows by doubling, so the result is always a power
        // of two.
        int inSampleSize = 1;
        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;
        // Se computa el nivel mas largo dependiendo si el requerimiento es menor al tama;o actual
        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            int halfOriginalHeight = originalHeight / 2;
            int halfOriginalWidth = originalWidth / 2;

            // Se calcula el mayor valor en doble que resulta en un valor superior del ancho solicitado
            while ((halfOriginalHeight / inSampleSize) > reqHeight && (halfOriginalWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodifica un bitmap y lo escala para tomar menos memoria
     *
     * @param imageStream: imagen como stream input
     * @param reqWidth: amplitd del objeto en pixeles
     * @param reqHeight: altura del objeto en pixeles
     * @return Bitmap: Bitmap objeto listo para usar
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream imageStream, int reqWidth, int reqHeight) {

        // El stream se marca para volver a leerlo desde el inicio en la segunda decodificación
        imageStream = new BufferedInputStream(imageStream);
        // A mark limit of MAX_VALUE lets the buffer keep everything the bounds pass reads, so
        // reset can return to the start.
        imageStream.mark(Integer.MAX_VALUE);
        // Primer decodificación con inJustDecodeBounds=true para validar dimensiones
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: no bitmap is returned, but outWidth and outHeight are filled for the
        // calculation.
        BitmapFactory.decodeStream(imageStream, null, options);

        // Calculado inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decodifica el mapa de bits con inSampleSize asignado
        options.inJustDecodeBounds = false;
        try {
            imageStream.reset();
        } catch (IOException e) {
            // If the stream cannot be rewound, null is returned and onPostExecute leaves the view
            // unchanged.
            return null;
        }
        return BitmapFactory.decodeStream(imageStream, null, options);
    }

    @Override
    protected Bitmap doInBackground(InputStream... params) {
        // Only the first stream is used, and it is not closed here.
        data = params[0];

        return  decodeSampledBitmapFromStream(data, 100,100);
    }

    // Tan pronto el proceso sea terminado, el Bitmap es mostrado y el ImageView es actualizado
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap from a failed decode or reset leaves the ImageView untouched, as does a
        // view that has already been collected.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
