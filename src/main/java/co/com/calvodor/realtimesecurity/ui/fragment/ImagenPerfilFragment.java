/*
 * Lets the user view and replace a profile image, then save it and hand it to MainActivity. When
 * the view is built it shows either a default drawable or the image at the path stored under
 * "Imagepath", upright from its EXIF orientation. The user can pick an image through a gallery
 * chooser, take a photo with the camera, or rotate the shown bitmap in 90-degree steps. The
 * ImageView's bitmap is the working state: every path ends in setImageBitmap, and the save option
 * reads that bitmap back, writes it to a fixed file, stores its path and passes an encoded string
 * to MainActivity.
 */
package co.com.calvodor.realtimesecurity.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import co.com.calvodor.realtimesecurity.MainActivity;
import co.com.calvodor.realtimesecurity.R;
import co.com.calvodor.realtimesecurity.utilities.DataManagement;
import co.com.calvodor.realtimesecurity.utilities.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagenPerfilFragment extends BaseFragment{

    public static final String TAG = ImagenPerfilFragment.class.getName();

    /**
     * Static, so a value set by setArguments or recoverData is shared by every instance and
     * outlives this one. It only decides whether onCreateView tries the stored image file or falls
     * back to the default drawable.
     */
    private static String urlImagen;

    private ImageView imgPerfil;
    private ImageButton btnFolder;
    private ImageButton btnCamara;
    private ImageButton btnRotateLeft;
    private ImageButton btnRotateRight;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    public static final int PickImageId = 1000;
    public static final int CAPTURE_IMAGE = 1100;
    /**
     * Absolute path of the capture file, set by setImageUri just before the camera starts. A
     * capture result is ignored while it is still null.
     */
    private String imagePath;

    /**
     * Holds the string from ImageUtils.getStringFromBitmap after the last save.
     */
    private String encodedImage = "";

    public ImagenPerfilFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called on this fragment, which is where the save
        // option is made visible.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Metodo encargado de instanciar el fragmento
     */
    public static ImagenPerfilFragment newInstance(){
        return new ImagenPerfilFragment();
    }

    /**
     * Metodo encargado de recuperar la informacion enviada al fragmento
     */
    @Override
    public void setArguments(Bundle b) {

        // b must not be null. A bundle without the key keeps the current urlImagen rather than
        // clearing it.
        String uImagen =  b.getString("urlImagen");

        if (uImagen != null){
            urlImagen = uImagen;
        }

        super.setArguments(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_imagenperfil, container, false);

        imgPerfil = (ImageView) rootView.findViewById(R.id.img_perfil);
        btnFolder = (ImageButton) rootView.findViewById(R.id.btn_folder);
        btnCamara = (ImageButton) rootView.findViewById(R.id.btn_camera);

        btnRotateLeft = (ImageButton) rootView.findViewById(R.id.btn_rotateleft);
        btnRotateRight = (ImageButton) rootView.findViewById(R.id.btn_rotateright);

        // A null or empty urlImagen shows the default drawable. Otherwise the image comes from the
        // path stored under "Imagepath", not from urlImagen itself.
        if (urlImagen == null || urlImagen.length() <= 0){
            imgPerfil.setImageResource(R.drawable.imagenperfil);
        }else{
            String sImagePath = DataManagement.getData(getContext(), "Imagepath");
            File imgFile = new  File(sImagePath);

            // If the stored file does not exist, the ImageView keeps whatever the layout gave it.
            if(imgFile.exists()){

                String fullImagePath = imgFile.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(fullImagePath);
                ExifInterface ei = null;
                try {
                    ei = new ExifInterface(fullImagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the EXIF data could not be read, ei stays null and the image is treated as
                // upright.
                int orientation = ei == null ? ExifInterface.ORIENTATION_NORMAL : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                Bitmap rotated = null;


                // Only 90 and 180 degrees are corrected. ORIENTATION_ROTATE_270 and the mirrored
                // values fall to default and show the bitmap as decoded.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotated = ImageUtils.RotateBitmap(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotated = ImageUtils.RotateBitmap(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        rotated = bitmap;
                }


                imgPerfil.setImageBitmap(rotated);
            }
        }

        btnFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);

                // Wraps the GET_CONTENT intent in a chooser titled with tag_seleccionarimagen, so
                // the user picks the app that supplies the image.
                Intent chooserIntent = Intent.createChooser(pickIntent, getResources().getString(R.string.tag_seleccionarimagen));

                startActivityForResult(chooserIntent, PickImageId);

            }
        });


        btnCamara.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // setImageUri also records imagePath, which onActivityResult reads afterwards. The
                // camera app writes the photo through the FileProvider authority packageName +
                // ".provider".
                intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                startActivityForResult(intent, CAPTURE_IMAGE);
            }
        });


        btnRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the ImageView to hold a BitmapDrawable. Each tap rotates the
                // bitmap currently shown, so repeated taps build on each other.
                Bitmap bitmapOriginal = ((BitmapDrawable)imgPerfil.getDrawable()).getBitmap();
                Bitmap bitmapRotate = ImageUtils.RotateBitmap(bitmapOriginal, -90);
                imgPerfil.setImageBitmap(bitmapRotate);
            }
        });


        btnRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmapOriginal = ((BitmapDrawable)imgPerfil.getDrawable()).getBitmap();
                Bitmap bitmapRotate = ImageUtils.RotateBitmap(bitmapOriginal, 90);
                imgPerfil.setImageBitmap(bitmapRotate);
            }
        });


        return rootView;
    }


    /**
     * Metodo encargado de definir y retornar un objeto de tipo uri cuando una foto es capturada
     */
    private Uri setImageUri(){
        // Capture and save use this same fixed file under RTS on external storage, so each
        // overwrites the last.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/RTS/", "newImagePerfil.jpg");
        Uri imgUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
        this.imagePath = file.getAbsolutePath();
        return imgUri;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            imgPerfil.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (requestCode == PickImageId){
                if (data != null) {
                    //the image URI
                    Uri selectedImage = data.getData();
                    String pathsegment = selectedImage.getPath();

                    try {
                        // If getThumbnail returns null because the bounds could not be read, the
                        // image is cleared. Any exception only prints and leaves the old image.
                        Bitmap bitmap = getThumbnail(selectedImage, getActivity());
                        imgPerfil.setImageBitmap(bitmap);
                    }catch (Exception e){
                        System.out.println("Imagen sin convertir: "+e);
                    }
                }
            }else if (requestCode == CAPTURE_IMAGE){

                if (imagePath != null) {
                    Bitmap imageSave = BitmapFactory.decodeFile(imagePath);
                    try {
                        // setImageUri is called again and rebuilds the URI of the same capture
                        // file for ImageUtils.getThumbnail. The rotation comes from the EXIF data
                        // of the file at imagePath.
                        Bitmap bitmap = ImageUtils.getThumbnail(setImageUri(), getActivity());

                        ExifInterface ei = new ExifInterface(imagePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        Bitmap rotated = null;
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotated = ImageUtils.RotateBitmap(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotated = ImageUtils.RotateBitmap(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_NORMAL:
                            default:
                                rotated = bitmap;
                        }

                        imgPerfil.setImageBitmap(rotated);
                        // The path is stored only after the image is shown, so an exception above
                        // leaves the previous stored path.
                        DataManagement.saveData(getContext(), "Imagepath", imagePath);
                    }catch (Exception e){
                        System.out.println("Foto sin convertir: "+e);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the URI twice. The first pass reads bounds only, to learn the size, and the second
     * decodes a bitmap downsampled by a power of two. The stream is opened anew for the second
     * pass because the first decode consumes it. Returns null when no bounds can be read.
     */
    public static Bitmap getThumbnail(Uri uri, Activity activity) throws IOException {
        InputStream input = activity.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // An outWidth or outHeight of -1 means the stream did not decode as an image.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // originalSize / 400 is integer division before widening to double: 1000 px gives 2.0,
        // 1500 px gives 3.0, and any size up to 400 uses 1.0.
        double ratio = (originalSize > 400) ? (originalSize / 400) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = activity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio){
        // Rounds the ratio down to a power of two: 3.0 gives 2, so a 1500 px image decodes at 750
        // px. A result of 0, from a ratio below 1, maps to 1, meaning no downsampling.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * Metodo encargado de enviar la imagen al activity principal(MainActivity)
     */
    public void sendImageToMainActivity(){
        // Does nothing unless the host activity is a MainActivity.
        if(getActivity() instanceof MainActivity){

            File file = null;
            FileOutputStream out = null;
            Drawable drawable = imgPerfil.getDrawable();
            // Like the rotate buttons, this needs the ImageView to hold a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

            file = new File(Environment.getExternalStorageDirectory()+ "/RTS/", "newImagePerfil.jpg");
            String imagePath = file.getAbsolutePath();
            try {
                out = new FileOutputStream(file);
                // Writes PNG data into the .jpg-named file. The quality argument of 100 is ignored
                // for lossless PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (FileNotFoundException ex) {
                Log.d(TAG, "File not found: " + ex.getMessage());
            } catch (IOException ex) {
                Log.d(TAG, "Error accessing file: " + ex.getMessage());
            }

            // The catches above only log, so the path is saved even when the write failed.
            DataManagement.saveData(getContext(), "Imagepath", imagePath);

            encodedImage = ImageUtils.getStringFromBitmap(bitmap);

            ((MainActivity) getActivity()).setProfileImage(encodedImage);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already contain opt_save, or findItem returns null.
        MenuItem opt = menu.findItem(R.id.opt_save);
        opt.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.opt_save:{
                sendImageToMainActivity();
                // Saving runs first, so MainActivity receives the image before the fragment is
                // left.
                getActivity().onBackPressed();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }

        }

    }

    @Override
    public Bundle getData() {
        Bundle bundle = new Bundle();

        // Stored under "urlimagen" in lower case, the key recoverData reads. setArguments reads
        // "urlImagen".
        bundle.putString("urlimagen", urlImagen);

        return bundle;
    }

    @Override
    public void recoverData(Bundle recoveryData) {
        // A missing key keeps the current value.
        if (recoveryData.getString("urlimagen") != null) {
            urlImagen = recoveryData.getString("urlimagen");
        }
    }

}
