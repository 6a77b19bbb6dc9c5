/*
 * Image helpers for fetching a bitmap over HTTP, checking and requesting storage permission, and
 * queuing a profile-photo download into Downloads/RTS. Others encode bitmaps as Base64 text,
 * rotate them, and decode a downscaled thumbnail from a content Uri. The statics work
 * independently of one another. storeImageToSD reads the previously stored image path from
 * DataManagement. The two path checks work relative to the external storage root.
 */
package co.com.calvodor.realtimesecurity.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import co.com.calvodor.realtimesecurity.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

    /**
     * Blocking network call, so it must run off the main thread; any failure is logged and yields
     * null.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // Decoded with default options, so the image is loaded at full size.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.e("getBitmapFromURL: ", e.toString());
            return null;
        }
    }

    public static boolean haveStoragePermission(Activity activity) {
        // Runtime permissions exist only from API 23; below it the method returns true without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {
                Log.e("Permission error", "You have asked for permission");
                // Requests with code 1 and returns false at once. The user's answer arrives later
                // in the activity's permission callback, so callers must try again after it.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    public static void storeImageToSD(Activity activity, String mUrl){
        //cheking directory if it's present or not!!
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RTS/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        //checking file if already exists
        if( DataManagement.getData(activity,"Imagepath")!=null ){
            // Deletes the file whose path is stored under "Imagepath" before the new download is
            // queued.
            File fileAntigua = new File(DataManagement.getData(activity,"Imagepath"));
            if(fileAntigua.exists()){
                fileAntigua.delete();
            }
        }
        DownloadManager mManager = (DownloadManager) activity.getSystemService(activity.DOWNLOAD_SERVICE);
        Uri mUri = Uri.parse(mUrl);
        DownloadManager.Request mRequest = new DownloadManager.Request(mUri);

        // Allowed over Wi-Fi or mobile data but not while roaming; the file always lands at
        // Downloads/RTS/imgPerfil.jpg in public external storage.
        mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(false).setTitle("Foto")
                .setDescription(activity.getResources().getString(R.string.tag_foto))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/RTS/" + "imgPerfil.jpg");

        // enqueue returns immediately; the system DownloadManager performs the download without
        // this method waiting for it.
        mManager.enqueue(mRequest);
    }

    public static String getStringFromBitmap(Bitmap bitmapPicture) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // JPEG at quality 100, so any transparency is lost; Base64.DEFAULT inserts line breaks
        // into the encoded text.
        bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static String getStringFromBitmap(Bitmap bitmapPicture, String extension) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        // Only the exact lowercase "png" selects PNG; any other extension, including "PNG", falls
        // back to JPEG.
        switch(extension) {
            case "png":
                bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
                break;
            default:
                bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        }
        byte[] b = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * rutaAlmacenada is appended directly to the storage root, so it must start with a separator,
     * for example "/RTS/imgPerfil.jpg".
     */
    public boolean isFileExists(String rutaAlmacenada) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+rutaAlmacenada).exists();
    }

    private boolean deleteFile(String rutaAlmacenada){
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+rutaAlmacenada).delete();
    }

    public static Bitmap RotateBitmap(Bitmap source, float angle){
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering smooths the rotated pixels; for angles that are not multiples of 90 the result
        // grows to fit the rotated bounds.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap getThumbnail(Uri uri,Activity activity) throws IOException {
        InputStream input = activity.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // Bounds-only pass; the stream is then closed and reopened from the Uri for the pixel
        // pass.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // A -1 dimension means the data could not be decoded as an image, so null is returned.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        // originalSize / 400 is integer division: a 1000x600 image gives 1000/400 = 2 and a ratio
        // of 2.0, 799 gives 1, and sizes up to 400 give 1.0.
        double ratio = (originalSize > 400) ? (originalSize / 400) : 1.0;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Example: ratio 2.0 gives inSampleSize 2, so 1000x600 decodes at 500x300; ratio 3 also
        // gives 2, because the value is rounded down to a power of two.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = activity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // highestOneBit rounds down to a power of two (5 gives 4); a ratio below 1 floors to 0,
        // which maps to 1, meaning no reduction.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }
}
