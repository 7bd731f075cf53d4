/*
 * Lists the user's private clips from the local DatabasePrivate store and lets each one be
 * submitted for publishing, deleted, or opened in Trimmer. onCreate wires the two header buttons
 * and calls startSync, which first needs the write-storage permission; onRequestPermissionsResult
 * calls startSync again once the user answers. startSync builds the list from the database rows,
 * then posts their server ids to getMissingVideos.php. On a background thread it stores each clip
 * the server returns, downloads its thumbnail through downloadMiniature and appends it to the
 * shared data list on the main thread. The openVideo flag blocks a second Trimmer launch until
 * onResume or a failed download clears it.
 */
package co.telvavia.vixt.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.ListViewAdapter;
import co.telvavia.vixt.supportingFiles.ListViewObject;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.DownloadRequest;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class PrivateList extends AppCompatActivity {
    ListView listViewPrivate;
    Activity activity;
    ImageView imageViewBackToTextInput2,imageViewIbtnInfo3;

    /**
     * Backing list for adapter. The startup loop fills it on the main thread, and the background
     * sync adds to it only through a main-thread Handler, so adapter reads and list changes stay
     * on one thread.
     */
    ArrayList<ListViewObject> data;
    ListViewAdapter adapter;
    /**
     * Comma-separated server ids of the local rows, built in startSync. For rows with server ids
     * 12 and 15 it holds "12,15". It stays empty when the database has no rows.
     */
    String userlibraryids = "";
    /**
     * Set when Trimmer is being opened, so repeated taps on a clip start it only once.
     */
    boolean openVideo = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_list);
        activity = this;
        // Hides the status bar so the screen runs fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageViewBackToTextInput2 = (ImageView) findViewById(R.id.imageViewBackToTextInput2);
        imageViewIbtnInfo3 = (ImageView) findViewById(R.id.imageViewIbtnInfo3);

        // The listener does not check the event's action, so the animation and finish run on the
        // first touch event, as the finger lands, not on release.
        imageViewBackToTextInput2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewBackToTextInput2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.button_anim));
                finish();
                return false;
            }
        });

        // Like the back button, it reacts to the raw touch event rather than a click, and opens
        // the FAQ page through an ACTION_VIEW intent.
        imageViewIbtnInfo3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewIbtnInfo3.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.button_anim));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/faq.html"));
                startActivity(intent);
                return false;
            }
        });
        startSync();
    }

    /**
     * Downloads one file for a server id into Varibles.vixtPrivatePath under the name thumb,
     * sending userID and token from the "settings" preferences. It blocks on the network, so
     * callers run it off the main thread. The sync loop ignores its exceptions, while the video
     * opener reports them.
     */
    private void downloadMiniature(long serverId,String thumb)throws Exception{
        DownloadRequest downloadRequest = new DownloadRequest();
        KeyDataPair sendpairs = new KeyDataPair();
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // The last three characters of thumb pick the request key: "123.jpg" sends
        // thumbnailid=123, and anything else, such as "123.mp4", sends videoid=123.
        String extension = thumb.substring(thumb.length()-3);
        if(extension.equals("jpg"))
            sendpairs.add("thumbnailid",Long.toString(serverId));
        else
            sendpairs.add("videoid",Long.toString(serverId));
        sendpairs.add("userID",sharedPreferences.getString("userID",""));
        sendpairs.add("token", sharedPreferences.getString("token",""));
        HttpResponse httpResponse = downloadRequest.downloadFromServer(sendpairs,"getMissingVideos.php",activity);
        // A file the server does not have is a failure, and nothing is written for it.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            throw new IOException("Download failed: " + httpResponse.getStatusLine());
        // Wraps the response body in an 8192-byte buffer.
        InputStream inputStream = new BufferedInputStream(httpResponse.getEntity().getContent(), 8192);
        File vixtDir = new File(Varibles.vixtPrivatePath);
        File file = new File(vixtDir,thumb);
        // The directory must exist before createNewFile, and FileOutputStream overwrites any
        // earlier copy of the file. Both streams are closed on failure too.
        try {
            if(!vixtDir.exists())
                vixtDir.mkdirs();
            if(!file.exists())
                file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // Copies the body 1024 bytes at a time. read returns the count actually read,
                // which is what gets written, and -1 at the end of the stream.
                byte buffer[] = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, count);
                }
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Request code sent with the permission prompt and matched in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Before Android 6.0 the storage permission is granted at install, so the list is built at
     * once. On 6.0 and later without the grant, it only asks for the permission and returns, and
     * the list is built when onRequestPermissionsResult calls back here.
     */
    private void startSync(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }else{
            listViewPrivate = (ListView)findViewById(R.id.listViewPrivate);
            data = new ArrayList<>();
            // db and the loaded rows are final so that the adapter's click handlers and the sync
            // thread can capture them.
            final DatabasePrivate db = new DatabasePrivate(this);
            final List<DatabasePrivateAdapter> databasePrivates = db.getAllDatabasePrivateAdapters();

            // permitAll lifts StrictMode's checks on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Subclasses ListViewAdapter to supply the three click callbacks. Each one maps the
            // tapped position to a database row through data.get(position).id, which holds the
            // local row id, not the server id.
            adapter = new ListViewAdapter(this, data) {
                @Override
                public void onClickGlobal(int position) {
                    final DatabasePrivateAdapter singleVideo = db.getDatabasePrivateAdapter((int)data.get(position).id);
                    // Published states are 0 (not submitted), 1 (submitted here) and 2 (server
                    // answered OK). Only 0 opens the dialog, so tapping a clip in state 1 or 2, or
                    // one already deleted here, does nothing.
                    if(singleVideo != null && singleVideo.getPublished() == 0){
                        new AlertDialog.Builder(activity)
                                .setTitle("Thank you!")
                                .setMessage("You just donated a word to the world!\nVery shortly everybody can use your video all around the world!\n(All the clips need to be approved before they go public)")
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The state is set to 1 before the request is sent. If the
                                        // request fails, the clip goes back to 0, so the dialog
                                        // opens again.
                                        singleVideo.published = 1;
                                        db.updateDatabasePrivateAdapter(singleVideo);

                                        final KeyDataPair sendpairs = new KeyDataPair();
                                        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
                                        // The server identifies the clip by its server id, while
                                        // the local row is looked up by its local id.
                                        sendpairs.add("userLibraryID",Long.toString(singleVideo.getServerId()));
                                        sendpairs.add("userID",sharedPreferences.getString("userID",""));
                                        sendpairs.add("token", sharedPreferences.getString("token",""));

                                        HTTPRequest sendRequest = new HTTPRequest(){
                                            @Override
                                            public void httpOnResponse(KeyDataPair returnkeydata) {
                                                // Any status other than "OK" puts the clip back to 0,
                                                // and the server's message is shown in every case.
                                                singleVideo.published = returnkeydata.get("Status").equals("OK") ? 2 : 0;
                                                db.updateDatabasePrivateAdapter(singleVideo);
                                                Toast.makeText(getBaseContext(), returnkeydata.get("Message"), Toast.LENGTH_SHORT).show();
                                            }
                                            @Override
                                            public void httpOnErrorResponse(VolleyError error) {
                                                singleVideo.published = 0;
                                                db.updateDatabasePrivateAdapter(singleVideo);
                                                Varibles.cryinForInternet(activity);
                                            }
                                        };
                                        sendRequest.sendPostRequest(sendpairs,"syncVideo.php",activity);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .show();
                    }
                }

                @Override
                public void onClickDelete(final int position) {
                    // The row is looked up again on each tap, so a clip removed by an earlier
                    // delete comes back as null.
                    final DatabasePrivateAdapter singleVideo = db.getDatabasePrivateAdapter((int)data.get(position).id);
                    // A second tap before the server answers finds the row gone, and does nothing.
                    if (singleVideo == null) return;
                    // The entry itself is kept, as its position changes when other entries go.
                    final ListViewObject entry = data.get(position);
                    // The local row is removed before the server answers. If the request fails,
                    // the list entry stays visible but has no row behind it, so later taps on it
                    // find null.
                    db.deleteDatabasePrivateAdapter(singleVideo);

                    KeyDataPair sendpairs = new KeyDataPair();
                    SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
                    sendpairs.add("userLibraryID",Long.toString(singleVideo.getServerId()));
                    sendpairs.add("userID",sharedPreferences.getString("userID",""));
                    sendpairs.add("token", sharedPreferences.getString("token",""));

                    HTTPRequest sendRequest = new HTTPRequest() {
                        @Override
                        public void httpOnResponse(KeyDataPair returnkeydata) {
                            File fileImg,fileVid;
                            // Removes the thumbnail and the video beside it. For "/dir/42.jpg" the
                            // video path is "/dir/42.mp4". Failures are only printed, and the list
                            // entry is removed regardless.
                            try{ fileImg = new File(singleVideo.getSrc()); fileImg.delete();}catch(Exception e){e.printStackTrace();}
                            try{ fileVid = new File(singleVideo.getSrc().substring(0,singleVideo.getSrc().length()-3)+"mp4"); fileVid.delete();}catch(Exception e){e.printStackTrace();}
                            // Removes by object rather than by index, since entries before it may
                            // have gone while the request was pending.
                            data.remove(entry);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getBaseContext(), returnkeydata.get("Message"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void httpOnErrorResponse(VolleyError error) {
                            Varibles.cryinForInternet(activity);
                        }
                    };
                    sendRequest.sendPostRequest(sendpairs,"deleteUserLibraryNew.php",activity);
                }

                @Override
                public void onClickOpenVideo(int position) {
                    // Taps that arrive while the flag is set are dropped.
                    if(!openVideo) {
                        openVideo = true;
                        // Swaps the last three characters of the thumbnail path for "mp4", so
                        // "/dir/42.jpg" becomes "/dir/42.mp4".
                        String src = data.get(position).src.substring(0, data.get(position).src.length() - 3) + "mp4";
                        // Trimmer receives the video path in the "file" extra and is started with
                        // request code 0.
                        final Intent intent = new Intent(PrivateList.this, Trimmer.class);
                        intent.putExtra("file", src);
                        if(!new File(src).exists()){
                            final DatabasePrivateAdapter singleVideo = db.getDatabasePrivateAdapter((int) data.get(position).id);
                            // The video is saved as "<serverId>.mp4" under vixtPrivatePath. That
                            // matches the derived path only when the thumbnail sits there as
                            // "<serverId>.jpg", which is how the sync loop stores it. The download
                            // runs on its own thread; Trimmer opens once it is done, and a failed
                            // download shows the connection message and allows another try.
                            new Thread() {
                                public void run() {
                                    try{
                                        downloadMiniature(singleVideo.getServerId(),Long.toString(singleVideo.getServerId())+".mp4");
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                startActivityForResult(intent, 0);
                                            }
                                        });
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                openVideo = false;
                                                Varibles.cryinForInternet(activity);
                                            }
                                        });
                                    }
                                }
                            }.start();
                        } else {
                            // The video is already on disk, so Trimmer opens straight away.
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            };
            // The adapter is attached before the loop below fills data, and it reads the same list
            // object.
            listViewPrivate.setAdapter(adapter);
            // Each row adds its server id to userlibraryids and one entry to the list. The entry
            // carries the local id, which the click handlers use to find the row again.
            for(DatabasePrivateAdapter dbAdapter : databasePrivates){
                userlibraryids += dbAdapter.getServerId() + ",";
                data.add(new ListViewObject(dbAdapter.getTitle(),dbAdapter.getSrc(),dbAdapter.getId(),dbAdapter.getPublished()));
            }

            // Drops the trailing comma, so "12,15," becomes "12,15". An empty string is left as it
            // is.
            if(!userlibraryids.equals(""))
                userlibraryids = userlibraryids.substring(0,userlibraryids.length()-1);

            KeyDataPair sendpairs = new KeyDataPair();
            SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
            sendpairs.add("userlibraryids",userlibraryids);
            sendpairs.add("userID",sharedPreferences.getString("userID",""));
            sendpairs.add("token", sharedPreferences.getString("token",""));
            // The server id list, credentials and a limit of 20 go to getMissingVideos.php. The
            // response lists the clips the device does not yet have.
            sendpairs.add("limit","20");
            HTTPRequest sendRequest = new HTTPRequest() {
                @Override
                public void httpOnResponse(final KeyDataPair returnkeydata) {
                    // Only this exact message starts the download loop. Any other successful reply
                    // leaves the list as it is.
                    if(returnkeydata.get("Message").equals("Missing videos.")) {
                        new Thread() {
                            public void run() {
                                // Each missing video takes five consecutive entries in the response
                                int divideWith = 5;
                                // Integer division drops any incomplete trailing group. With 11
                                // entries, forCount is 2 and the last entry is ignored. Within
                                // group i, entry 5i+2 is the server id and 5i+4 the title, so i=1
                                // reads entries 7 and 9.
                                int forCount = returnkeydata.getSize() / divideWith;
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                for (int i = 0; i < forCount; i++) {
                                    // The thumbnail path is "<vixtPrivatePath>/<serverId>.jpg",
                                    // the same name downloadMiniature writes, which lets
                                    // onClickOpenVideo derive the video path from it.
                                    final String thumb = Varibles.vixtPrivatePath + File.separator + returnkeydata.getData((divideWith * i) + 2) + ".jpg";
                                    final String title = returnkeydata.getData((divideWith * i) + 4);
                                    final long id = Long.parseLong(returnkeydata.getData((divideWith * i) + 2));
                                    // The clip is stored unpublished (0), and the id this call
                                    // returns becomes the list entry's id. The row is added before
                                    // the download, so a failed thumbnail download still leaves
                                    // both the row and the list entry.
                                    final long inId = db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0L, id, title, thumb, 0));
                                    try{downloadMiniature(id,returnkeydata.getData((divideWith * i) + 2)+".jpg");}catch(Exception e){e.printStackTrace();}
                                    // data and the adapter are touched only on the main thread, so
                                    // each new entry is posted there, one per clip as it finishes.
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            data.add(new ListViewObject(title, thumb, inId, 0));
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void httpOnErrorResponse(VolleyError error) {
                    Varibles.cryinForInternet(activity);

                }
            };
            sendRequest.sendPostRequest(sendpairs,"getMissingVideos.php",activity);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSync();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Error!")
                            .setMessage("Please allow VixT to access photos, media, and files on yor device!")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startSync();
                                }
                            })
                            .show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen, for example from Trimmer, allows a clip to be opened again.
        openVideo = false;
    }
}
