/*
 * Plays and shares one result picked in VideoPrev. onCreate reads the url, tag and sum extras and
 * downloads the video on a background thread into the temporary directory. Only once the file is
 * complete does it post to the main thread to start playback and attach the share, save and tag
 * listeners, so none of them can act on a missing file. The sum is reported to indexStat.php as an
 * openSticker event when the screen opens and as sendSticker on each share or save. A download
 * error is logged and shows the connection message instead.
 */
package co.telvavia.vixt.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.OnSwipeTouchListener;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoPrevPlay extends AppCompatActivity {
	
	/**
	 * The launching intent's extras, read in onCreate and again by sendStat for the sum.
	 */
	Bundle extras = null;
	Activity activity;
	/**
	 * The downloaded file. It is set on the download thread before playback is posted, and read
	 * later by the share listener to build its URI.
	 */
	File VixTFile;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.activity_video_prev_play );
		getWindow ().setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		activity = this;
		
		final FrameLayout frameLayout = (FrameLayout) findViewById ( R.id.videoprevrl );
		final VideoView videoView = (VideoView) findViewById ( R.id.videoprevplay );
		final ImageView videoPrevShare = (ImageView) findViewById ( R.id.videoprevshare );
		final TextView videoprevtext = (TextView) findViewById ( R.id.videoprevtext );
		final TextView videotag = (TextView) findViewById ( R.id.videoprevtagtextView );
		Typeface customFont = Typeface.createFromAsset ( getAssets (), Varibles.font );
		
		videoprevtext.setTypeface ( customFont );
		videotag.setTypeface ( customFont );
		
		// A tap on the frame itself closes the screen.
		frameLayout.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View view ) {
				if( view instanceof FrameLayout ) {
					finish ();
				}
			}
		} );
		
		extras = getIntent ().getExtras ();
		if( extras != null ) {
			videotag.setText ( extras.getString ( "tag" ) );
			
			final Thread thread = new Thread ( new Runnable() {
				@Override
				public void run () {
					try {
						
						// The url extra is the .mp4 address stored on the tapped cell in
						// VideoPrev.
						URL url = new URL ( extras.getString ( "url" ) );
						URLConnection connection = url.openConnection ();
						connection.connect ();
						
						InputStream input = new BufferedInputStream ( url.openStream (), 8192 );
						
						Calendar c = Calendar.getInstance ();
						// Names the file by local time from two-digit year down to second, twelve
						// digits between the VixT prefix and the .mp4 suffix.
						SimpleDateFormat df = new SimpleDateFormat ( "yyMMddHHmmss" );
						String formattedDate = df.format ( c.getTime () );
						
						
						final File dir = new File ( Varibles.vixtTmpPath );
						
						final String filename = "VixT" + formattedDate + ".mp4";
						VixTFile = new File ( dir,
											  filename );
						
						final String path = VixTFile.toString ();
						
						
						if( !dir.exists () )
							dir.mkdirs ();
						
						// clear previously downloaded videos
						if( dir.isDirectory () ) {
							String[] children = dir.list ();
							for( int i = 0; i < children.length; i++ ) {
								new File ( dir, children[ i ] ).delete ();
							}
						}
						
						if( !VixTFile.exists () ) {
							VixTFile.createNewFile ();
						}
						
						OutputStream output = new FileOutputStream ( VixTFile );
						try {
							// Copies in 1 KB chunks until read returns -1. The finally closes both
							// streams even when the copy fails, and that error then reaches the
							// outer catch.
							byte data[] = new byte[1024];
							int count;
							while( ( count = input.read ( data ) ) != -1 ) {
								output.write ( data, 0, count );
							}
							
							output.flush ();
						} finally {
							output.close ();
							input.close ();
						}
						
						
						new Handler ( Looper.getMainLooper () ).post ( new Runnable() {
							@Override
							public void run () {
								// Runs only after the whole file is written, so playback and the
								// listeners below never see a partial file.
								videoView.setVideoPath ( path );
								
								videoView.setVisibility ( View.VISIBLE );
								videoView.start ();
								
								videoView.setOnTouchListener ( new OnSwipeTouchListener ( VideoPrevPlay.this ) {
									public void touch () {
										videoView.start ();
									}
								} );
								
								// A tag touch finishes both VideoPrev, through its static activity
								// field, and this screen, after copying the tag text into
								// Varibles.stickers.
								videotag.setOnTouchListener ( new OnSwipeTouchListener ( VideoPrevPlay.this ) {
									public void touch () {
										VideoPrev.activity.finish ();
										Varibles.stickers = videotag.getText ().toString ();
										finish ();
									}
								} );
								
								videoPrevShare.setOnClickListener ( new View.OnClickListener() {
									@Override
									public void onClick ( View v ) {
										// The share is reported before the chooser opens, and the
										// report neither waits for the share nor depends on it.
										sendStat ();
										videoPrevShare.startAnimation (
												AnimationUtils
														.loadAnimation ( getApplicationContext (),
																		 R.anim.button_anim ) );
										
										Uri fileUri;
										
										// From API 24 a content URI from FileProvider is used, as
										// a file: URI would throw there; the authority string must
										// match the provider declared for the app.
										if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
										fileUri = FileProvider.getUriForFile (
												VideoPrevPlay.this,
												"co.telvavia.vixt.provider",
												VixTFile );
										}else{
											fileUri = Uri.parse ( "file:" + path );
										}
										
										Intent share = new Intent ();
										share.setAction ( Intent.ACTION_SEND );
										share.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
										// The grant flags let the app picked in the chooser read
										// the content URI passed as EXTRA_STREAM.
										share.addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION );
										share.addFlags ( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
										share.putExtra ( Intent.EXTRA_MIME_TYPES, "video/mp4" );
										share.putExtra ( Intent.EXTRA_SUBJECT, "Video mashup" );
										share.putExtra ( Intent.EXTRA_STREAM, fileUri );
										share.setType ( "video/mp4" );
										
										startActivity ( Intent.createChooser ( share, "Share mashup" ) );
									}
									
								} );
								
								// long press copies the video into Downloads
								videoPrevShare.setOnLongClickListener ( new View.OnLongClickListener() {
									@Override
									public boolean onLongClick ( View v ) {
										
										// Copies the temp file under the same name into public
										// Downloads, then asks the media scanner to index it.
										// Both files are closed on failure too.
										sendStat ();
										// Source and target use the same file name, so the copy in
										// Downloads is named like the temporary file, and an
										// existing file of that name there is overwritten.
										try ( InputStream in = new FileInputStream ( Varibles.vixtTmpPath
																						   + File.separator +
																						   filename );
											
											OutputStream out = new FileOutputStream ( Environment.getExternalStoragePublicDirectory (
													                                                  Environment.DIRECTORY_DOWNLOADS )
																							  .getAbsolutePath ()
																						  + File.separator
																						  + filename ) ) {
											
											byte[] buffer = new byte[1024];
											int read;
											while( ( read = in.read ( buffer ) ) > 0 ) {
												out.write ( buffer, 0, read );
											}
											in.close ();
											out.close ();
											
											
											File file = new File (
													Environment.getExternalStoragePublicDirectory (
															Environment.DIRECTORY_DOWNLOADS )
															.getAbsolutePath () + File.separator + filename );
											// The scan request lets media apps list the saved copy
											// without waiting for a later scan.
											Intent intent =
													new Intent ( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
											intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
											
											
											// The scanner takes the saved copy's file: URI.
											intent.setData ( Uri.fromFile ( file ) );
											
											intent.addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION );
											sendBroadcast ( intent );
											Toast.makeText ( VideoPrevPlay.this, "Videosticker saved to gallery!",
															 Toast.LENGTH_SHORT ).show ();
											return true;
										} catch( IOException e ) {
											// An I/O failure is told, and the long press is still
											// consumed.
											e.printStackTrace ();
											Toast.makeText ( VideoPrevPlay.this, "Videosticker could not be saved!",
															 Toast.LENGTH_SHORT ).show ();
										}
										return true;
									}
								} );
							}
						} );
					} catch( Exception e ) {
						e.printStackTrace ();
						// A failed download shows the connection message.
						new Handler ( Looper.getMainLooper () ).post ( new Runnable() {
							@Override
							public void run () {
								Varibles.cryinForInternet ( activity );
							}
						} );
					}
				}
			} );
			thread.start ();
		}
		
		// Sent right after the download thread starts, without waiting for it, so the open is
		// reported whether or not the download succeeds; the response is ignored.
		KeyDataPair data = new KeyDataPair ();
		SharedPreferences prefs = getSharedPreferences ( "settings", MODE_PRIVATE );
		data.add ( "userID", prefs.getString ( "userID", "" ) );
		data.add ( "token", prefs.getString ( "token", "" ) );
		data.add ( "event", "openSticker" );
		data.add ( "sum", extras.getString ( "sum" ) );
		
		new HTTPRequest() {
			
			@Override
			public void httpOnResponse ( KeyDataPair returnkeydata ) {
			}
			
			@Override
			public void httpOnErrorResponse ( VolleyError error ) {
				Varibles.cryinForInternet ( activity );
			}
		}.sendPostRequest ( data, "indexStat.php", activity );
	}
	
	/**
	 * Same report as when the screen opens, but with the sendSticker event. It is called from both
	 * the share tap and the long press, and only a failed request is acted on, by showing the
	 * connection message.
	 */
	private void sendStat () {
		KeyDataPair data = new KeyDataPair ();
		SharedPreferences prefs = getSharedPreferences ( "settings", MODE_PRIVATE );
		data.add ( "userID", prefs.getString ( "userID", "" ) );
		data.add ( "token", prefs.getString ( "token", "" ) );
		data.add ( "event", "sendSticker" );
		data.add ( "sum", extras.getString ( "sum" ) );
		
		new HTTPRequest() {
			
			@Override
			public void httpOnResponse ( KeyDataPair returnkeydata ) {
			}
			
			@Override
			public void httpOnErrorResponse ( VolleyError error ) {
				Varibles.cryinForInternet ( activity );
			}
		}.sendPostRequest ( data, "indexStat.php", activity );
	}
	
}
