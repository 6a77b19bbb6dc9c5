/*
 * Static helpers that keep string key/value pairs in the private "RTSPrefs" preferences file and
 * append text lines to a log file on external storage. Every preference method works on that one
 * file, so keys from all callers share it and clearData wipes them all.
 */
package co.com.calvodor.realtimesecurity.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import co.com.calvodor.realtimesecurity.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;

public class DataManagement {

    public static SharedPreferences getSharedPreferences(final Context context){
        return context.getSharedPreferences("RTSPrefs", Context.MODE_PRIVATE);
    }


    public static void saveData(final Context context, final String key, final String data){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,data);
        // commit writes synchronously, so the value is already stored when this returns.
        editor.commit();
    }

    public static void saveData(final Context context, final Map<String,String> params){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All entries go through one editor and one commit, so the batch is written together.
        for (String key: params.keySet()){
            editor.putString(key,params.get(key));
        }

        editor.commit();
    }

    public static String getData(final Context context, final String key){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Never returns null: a missing key yields the string "UNDEFINED".
        return sharedPreferences.getString(key, "UNDEFINED");
    }

    public static void clearData(final Context context){
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().clear().commit();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static void writeFile(final Context context, final String data) {

        // The RTS folder is created before the writability check, on every call.
        final File dir = new File( Environment.getExternalStorageDirectory() + "/RTS");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if( isExternalStorageWritable() ) {
            try {
                File logFile = new File(dir, "logfile.txt");
                // The FileWriter opens in append mode, so each call adds one line after the
                // existing content.
                BufferedWriter bufWriter = new BufferedWriter(new FileWriter(logFile, true));
                bufWriter.write(data);
                bufWriter.newLine();
                bufWriter.flush();
                bufWriter.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            // When storage is not mounted, the text is dropped and only a toast is shown.
            Toast.makeText(context,
                    context.getResources().getString(R.string.error_sd),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
