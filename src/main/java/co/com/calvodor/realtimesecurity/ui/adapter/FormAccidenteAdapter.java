/*
 * Keeps the files attached to an accident form as RecyclerView rows. Each row shows a rotated
 * thumbnail when the file is an image and a document icon otherwise, with a button to drop the
 * file. Callers add files one at a time or in batches and read the current set back through
 * getArchivos. Any row dropped by its button is removed from that same list, so the form always
 * reads what is still attached.
 */
package co.com.calvodor.realtimesecurity.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.domain.Archivo;
import co.com.calvodor.realtimesecurity.utilities.ImageUtils;

import java.util.ArrayList;

public class FormAccidenteAdapter extends RecyclerView.Adapter<FormAccidenteAdapter.ArchivoViewHolder> {

    private static final String TAG = "FormAccidenteAdapter";
    Context context;
    /**
     * Single list shared by the adapter methods and the holders' cancel buttons.
     */
    ArrayList<Archivo> archivos;

    public FormAccidenteAdapter(Context context) {
        this.context = context;
        archivos = new ArrayList<>();
    }

    @Override
    public ArchivoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_archivo_adjunto, parent, false);
        return new ArchivoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArchivoViewHolder holder, int position) {
        holder.setItem(archivos.get(position));
    }

    @Override
    public int getItemCount() {
        return archivos.size();
    }

    public ArrayList<Archivo> getArchivos() {
        // Gives out the adapter's own list; edits made through it don't notify the RecyclerView.
        return archivos;
    }

    public void clearArchivos(){
        // No notification is sent here, so the rows go on showing until the caller refreshes, for
        // example through addAll with new files.
        this.archivos.clear();
    }

    public void addAll(ArrayList<Archivo> nuevosArchivos) {
        addAll(nuevosArchivos, false);
    }


    /**
     * A null list throws, and an empty list still refreshes. With cleanFirst the old files are
     * dropped first; without it the new ones are appended.
     */
    public void addAll(ArrayList<Archivo> nuevosArchivos, boolean cleanFirst) {
        if (nuevosArchivos == null)
            throw new NullPointerException("Las opciones no pueden ser null");
        if (cleanFirst)
            archivos.clear();
        archivos.addAll(nuevosArchivos);
        notifyDataSetChanged();
    }

    /**
     * Adds a single file at the end and then refreshes the whole list.
     */
    public void add(Archivo archivo) {
        if (archivo == null)
            throw new NullPointerException("El archivo no puede ser null");
        archivos.add(archivo);
        notifyDataSetChanged();
    }

    public class ArchivoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imgCancelar, imgArchivo;
        /**
         * Set on each bind; the cancel toast names this file.
         */
        Archivo archivo;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public ArchivoViewHolder(View itemView) {
            super(itemView);
            // This context is cast to Activity when a thumbnail is built, so the adapter must
            // inflate rows from an Activity.
            context = itemView.getContext();
            imgCancelar = (ImageView) itemView.findViewById(R.id.img_cancelar_adjunto);
            imgArchivo = (ImageView) itemView.findViewById(R.id.img_adjunto);
            // Taps on the row are ignored; only the cancel image has a listener.
            itemView.setClickable(false);

        }

        public void setItem(Archivo item) {
            archivo = item;
            Uri uri = item.getUri();
            String mediaType = item.getTipo();
            String imagePath = item.getRuta();
            // Only a tipo of exactly "image" is decoded. The context cast requires an Activity,
            // and the EXIF turn applies where ruta holds a file path (a camera photo); any failure
            // is printed and the row goes on.
            if (mediaType.contentEquals("image")) {
                try {
                    Bitmap bitmap = ImageUtils.getThumbnail(uri, (Activity) context);
                    // Without a ruta there is no file to read EXIF from, so the image is taken as
                    // normally oriented.
                    int rotation = imagePath == null ? ExifInterface.ORIENTATION_NORMAL : new ExifInterface(imagePath)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Correct the thumbnail according to the EXIF orientation
                    switch (rotation){
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = ImageUtils.RotateBitmap(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = ImageUtils.RotateBitmap(bitmap, 90);
                            break;
                    }
                    imgArchivo.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                imgArchivo.setImageResource(R.drawable.icono_doc_adjunto);
            }
            // A new listener is attached on every bind, so a recycled holder never keeps acting
            // for its previous row.
            imgCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap before the removal is laid out finds the row already gone.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Toast.makeText(context, "Cancelar " + archivo.getNombre() + "pos: " +
                            getAdapterPosition(), Toast.LENGTH_LONG).show();
                    // The current adapter position is used, not the position at bind time, because
                    // earlier removals may have shifted this row.
                    removeAt(getAdapterPosition());

                }
            });
        }

        /**
         * The list changes before the RecyclerView is told. The removal notice animates the gap,
         * and the range notice rebinds the rows from position onward, which shifted up by one.
         */
        public void removeAt(int position) {
            archivos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, archivos.size());
        }

        /**
         * Only satisfies View.OnClickListener; the holder is never set as a click listener on its
         * row.
         */
        @Override
        public void onClick(View v) {
        }
    }

}
