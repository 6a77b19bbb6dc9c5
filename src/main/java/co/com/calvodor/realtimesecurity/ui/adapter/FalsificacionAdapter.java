/*
 * Lists attached files as RecyclerView rows. An image file shows an orientation-corrected
 * thumbnail, and any other file shows a document icon. Each row also has a cancel button that
 * removes it. Files enter through add or addAll, and the owner reads them back with getArchivos.
 * The cancel button edits that same list, so the owner sees removals without any callback.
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

public class FalsificacionAdapter extends RecyclerView.Adapter<FalsificacionAdapter.ArchivoViewHolder> {

    private static final String TAG = "FalsificacionAdapter";
    Context context;
    /**
     * The adapter and its holders share this one list: add, addAll, clearArchivos and the cancel
     * button all change it.
     */
    ArrayList<Archivo> archivos;

    public FalsificacionAdapter(Context context) {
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
        // Returns the live list, not a copy; changes made through it reach the RecyclerView only
        // if the caller sends a notify call.
        return archivos;
    }

    public void clearArchivos(){
        // Empties the list without notifying the RecyclerView, so the caller must follow with a
        // notify call or addAll before the next layout reads positions that no longer exist.
        this.archivos.clear();
    }

    public void addAll(ArrayList<Archivo> nuevosArchivos) {
        addAll(nuevosArchivos, false);
    }


    /**
     * A null list throws, and an empty one still refreshes every row. cleanFirst true replaces all
     * files, false appends the new ones after the current ones.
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
     * Appends one file at the end and then rebinds every row, not only the new one.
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
         * File of the last bind; the cancel listener reads its name for the toast.
         */
        Archivo archivo;
        Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        public ArchivoViewHolder(View itemView) {
            super(itemView);
            // The thumbnail code casts this context to Activity, so rows must be inflated from an
            // Activity context.
            context = itemView.getContext();
            imgCancelar = (ImageView) itemView.findViewById(R.id.img_cancelar_adjunto);
            imgArchivo = (ImageView) itemView.findViewById(R.id.img_adjunto);
            // The row itself takes no taps; only the cancel button reacts.
            itemView.setClickable(false);

        }

        public void setItem(Archivo item) {
            archivo = item;
            Uri uri = item.getUri();
            String mediaType = item.getTipo();
            String imagePath = item.getRuta();
            // Only a tipo of exactly "image" gets a thumbnail. The context must be an Activity; the
            // EXIF turn applies where ruta holds a file path (a camera photo). Any failure is only
            // printed.
            if (mediaType.contentEquals("image")) {
                try {
                    Bitmap bitmap = ImageUtils.getThumbnail(uri, (Activity) context);
                    // A null ruta skips the EXIF read and counts as normal orientation, so a file
                    // known only by its URI is shown unrotated.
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
            // Set again on each bind, replacing the earlier listener, so the button always acts on
            // this holder's current position.
            imgCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap before the removal is laid out finds the row already gone.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Toast.makeText(context, "Cancelar " + archivo.getNombre() + "pos: " +
                            getAdapterPosition(), Toast.LENGTH_LONG).show();
                    // The position is read at tap time, so the row removed is the one under the
                    // button even after earlier removals shifted the rows.
                    removeAt(getAdapterPosition());

                }
            });
        }

        /**
         * Removes from the shared list first and then tells the RecyclerView. notifyItemRemoved
         * animates the gap, and notifyItemRangeChanged rebinds the rows from position onward,
         * which moved up by one.
         */
        public void removeAt(int position) {
            archivos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, archivos.size());
        }

        /**
         * Required by View.OnClickListener, but the constructor never registers the holder as a
         * listener, so this has no effect on the row.
         */
        @Override
        public void onClick(View v) {
        }
    }

}
