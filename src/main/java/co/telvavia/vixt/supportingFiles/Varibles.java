/*
 * Holds app-wide constants, namely service base URLs, folder paths on external storage and a font
 * file name, together with a shared mutable stickers string and two static helpers: an error
 * dialog for a missing internet connection and a recursive folder delete.
 */
package co.telvavia.vixt.supportingFiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

public class Varibles extends AppCompatActivity {

    public static final String urlbaseAPI = "https://api.videoapp.example/";
    public static final String urlbaseWEB = "https://web.videoapp.example/";
    public static final String urlfaq = "http://videoapp.example/faq.html";
    /**
     * Paths are built once, when the class is first loaded; tmp and private are subfolders of
     * vixtPath.
     */
    public static final String vixtTmpPath = Environment.getExternalStorageDirectory()
            + File.separator
            + "VixT"
            + File.separator + "tmp";
    public static final String vixtPrivatePath = Environment.getExternalStorageDirectory()
            + File.separator
            + "VixT"
            + File.separator + "private";
    public static final String vixtPath = Environment.getExternalStorageDirectory()
            + File.separator
            + "VixT";
    public static String stickers = "";
    public static final String font = "Raleway-ExtraLight.ttf";//font
    /**
     * The empty listener is enough because clicking an AlertDialog button also dismisses the
     * dialog.
     */
    public static final void cryinForInternet(Activity act)
    {
        new AlertDialog.Builder(act)
                .setTitle("Error!")
                .setMessage("VixT crying for the internet")
                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    /**
     * Deletes children first, depth first, since File.delete fails on a folder that still has
     * entries; the result reflects only the delete of path itself, so it is false for a missing
     * path. When listFiles gives null, as for a plain file, it returns true without deleting
     * anything.
     */
    public static boolean deleteDirectory(File path)
    {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {return true;}
            for(int i=0; i<files.length; i++)
            {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

}
