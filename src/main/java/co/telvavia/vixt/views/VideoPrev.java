/*
 * Runs a paged thumbnail search. drawTable adds placeholder rows and posts the search text and
 * current offset to the server. A background thread then downloads each returned thumbnail and
 * posts it onto the matching placeholder on the main thread. The placeholder vector, the counter
 * offset and the two flags scrolbreak and searchbreak are shared between the UI callbacks and that
 * thread. A search action resets views, vector and counter before loading, while the scroll
 * listener only appends. Tapping a filled thumbnail opens VideoPrevPlay with that cell's url, tag
 * and sum.
 */
package co.telvavia.vixt.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.KeyDataPair;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.network.HTTPRequest;

import com.android.volley.VolleyError;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

/**
 * Shows search results as a two-column grid of thumbnails. Each call to drawTable appends one
 * page of 15 rows (30 placeholders) and asks the server for the next 30 results.
 */
public class VideoPrev extends AppCompatActivity {
	EditText videoprevtext;
	LinearLayout t1,tr;
	/**
	 * Holds every placeholder in creation order, left cell then right cell within each row, so
	 * index 2r is the left cell of row r and 2r+1 the right; results are matched to cells by this
	 * index.
	 */
	Vector<ImageViewS> imageViewSVector = new Vector <ImageViewS >();
	Thread thread;
	/**
	 * Number of results received so far. It is sent as the request offset and added to each result
	 * index to find its cell; it grows by Found after each response and is reset to zero only by a
	 * new search.
	 */
	int counter = 0;
	/**
	 * Static so that VideoPrevPlay can finish this screen when a tag is touched there.
	 */
	public static Activity activity;
	ScrollView scrollView;
	/**
	 * While true, scrolling near the bottom loads nothing. It starts true and is cleared only
	 * after a full page of 30 results, so after a short page more results come only through a new
	 * search.
	 */
	boolean scrolbreak = true;
	/**
	 * While true, a search action is ignored. It is set false after each response has been handled,
	 * or when a request fails, so two loads never overlap.
	 */
	boolean searchbreak = true;
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the storage permission
	 * answer.
	 */
	final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.activity_video_prev );
		getWindow ().setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// Must be set before drawTable, which uses it for the permission check and the request.
		activity = this;
		
		t1 = (TableLayout) findViewById ( R.id.t1Adatlap );
		t1.removeAllViews ();
		t1.setOrientation ( LinearLayout.VERTICAL );
		
		final ImageView close = (ImageView) findViewById ( R.id.videoprevclose );
		final ImageView delete = (ImageView) findViewById ( R.id.videoprevdelete );
		
		close.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				finish ();
			}
		} );
		
		delete.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				videoprevtext.setText ( "" );
			}
		} );
		
		Typeface customFont = Typeface.createFromAsset ( getAssets (), Varibles.font );
		
		videoprevtext = findViewById ( R.id.videoprevtext );
		videoprevtext.setTypeface ( customFont );
		
		
		drawTable ();
		
		videoprevtext.setOnEditorActionListener ( new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction ( TextView v, int actionId, KeyEvent event ) {
				// The search action is consumed even while a load is running, so a press during a
				// load is simply dropped rather than passed on.
				if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
					if( !searchbreak ) {
						scrolbreak = true;
						searchbreak = true;
						// Views, vector and counter are all cleared before drawTable, so the new
						// placeholders start again at index 0 with offset 0.
						t1.removeAllViews ();
						imageViewSVector.removeAllElements ();
						counter = 0;
						drawTable ();
						// Returns to the top, since the rows of the previous search were removed.
						scrollView.scrollTo ( 0, 0 );
						InputMethodManager imm = (InputMethodManager) getSystemService ( INPUT_METHOD_SERVICE );
						imm.hideSoftInputFromWindow ( activity.getCurrentFocus ().getWindowToken (), 0 );
					}
					return true;
				}
				return false;
			}
		} );
		
		scrollView = (ScrollView) findViewById ( R.id.videoprevScrol );
		
		scrollView.setOnTouchListener ( new View.OnTouchListener() {
			@Override
			public boolean onTouch ( View view, MotionEvent motionEvent ) {
				
				int height = scrollView.getHeight ();
				int scrollY = scrollView.getScrollY ();
				
				// remaining is the pixel distance from the visible bottom to the content bottom;
				// e.g. content 9000, view 1800 and scroll 6000 give 1200, under 1500, so a load
				// starts if scrolbreak allows it.
				int inner = scrollView.getChildAt ( 0 ).getHeight ();
				int remaining = inner - ( height + scrollY );
				
				// load the next page when close to the bottom
				if( remaining < 1500 ) {
					if( !scrolbreak ) {
						scrolbreak = true;
						searchbreak = true;
						drawTable ();
					}
				}
				// Returning false leaves the event to the ScrollView, so scrolling itself keeps
				// working.
				return false;
			}
		} );
	}
	
	/**
	 * On Android 6 and later, if storage permission is missing, it requests it and returns without
	 * adding rows or sending a request. Both flags then stay set, and onRequestPermissionsResult
	 * calls it again. Otherwise rows are added at once and results arrive later. Each caller sets
	 * both flags true first, or relies on their initial values. Only the response handlers clear
	 * them.
	 */
	public void drawTable () {
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			if( ContextCompat.checkSelfPermission ( activity,
													Manifest.permission.WRITE_EXTERNAL_STORAGE )
					!= PackageManager.PERMISSION_GRANTED ) {
				
				ActivityCompat.requestPermissions ( activity,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE );
				return;
			}
		}
		
		// Background colours for the two cells of a row, one pair per row. The pair index restarts
		// at 0 on every call, so with 15 rows the second page starts again with pair 0 rather than
		// continuing with pair 3.
		String[][] color = { { "#f08683", "#ce82b5" }, { "#7590C5", "#79bd8f" }, { "#ce82b5", "#f08683" }, {
				"#79bd8f",
			   "#7590C5" } };
		LinearLayout.LayoutParams params = null;
		int i = 0;
		
		// One listener is shared by all new cells; it reads the url, tag and sum that the response
		// handler stored on the tapped cell.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				ImageViewS imageViewS = (ImageViewS) v;
				Intent intent = new Intent ( VideoPrev.this, VideoPrevPlay.class );
				intent.putExtra ( "url", imageViewS.getUrl () );
				intent.putExtra ( "tag", imageViewS.getTagUrl () );
				intent.putExtra ( "sum", imageViewS.getSum () );
				startActivityForResult ( intent, 0 );
			}
		};
		
		
		Display display = getWindowManager ().getDefaultDisplay ();
		DisplayMetrics metrics = new DisplayMetrics ();
		display.getMetrics ( metrics );
		
		float dpHeight = getResources ().getDisplayMetrics ().density;
		int yRes = metrics.heightPixels;
		int xRes = metrics.widthPixels;
		
		for( int row = 0; row < 15; row++ ) {
			tr = new LinearLayout ( this );
			tr.setOrientation ( LinearLayout.HORIZONTAL );
			
			LinearLayout layout1, layout3;
			
			layout1 = new LinearLayout ( this );
			layout1.setBackgroundColor ( Color.parseColor ( "#FFFFFF" ) );
			// The left cell pads 4 outside and 2 inside, the right cell 2 inside and 4 outside, so
			// the gap between columns is 2 + 2 = 4 pixels, the same as the outer margins.
			layout1.setPadding ( 4, 0, 2, 4 );
			
			ImageViewS imageView1 = new ImageViewS ( this );
			layout1.addView ( imageView1 );
			imageViewSVector.addElement ( imageView1 );
			imageView1.setImageResource ( R.drawable.hdpic );
			imageView1.setOnClickListener ( onClickListener );
			imageView1.setAdjustViewBounds ( true );
			imageView1.setBackgroundColor ( Color.parseColor ( color[ i ][ 0 ] ) );
			
			// Equal weights of 1 split the row width evenly between the two cells.
			params = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT,
													 ViewGroup.LayoutParams.WRAP_CONTENT, 1f );
			layout1.setLayoutParams ( params );
			imageView1.setLayoutParams ( new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT,
																		 ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) );
			tr.addView ( layout1 );
			
			layout3 = new LinearLayout ( this );
			layout3.setBackgroundColor ( Color.parseColor ( "#FFFFFF" ) );
			layout3.setPadding ( 2, 0, 4, 4 );
			
			ImageViewS imageView3 = new ImageViewS ( this );
			layout3.addView ( imageView3 );
			imageViewSVector.addElement ( imageView3 );
			imageView3.setImageResource ( R.drawable.hdpic );
			imageView3.setOnClickListener ( onClickListener );
			imageView3.setAdjustViewBounds ( true );
			imageView3.setBackgroundColor ( Color.parseColor ( color[ i ][ 1 ] ) );
			
			params = new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT,
													 ViewGroup.LayoutParams.WRAP_CONTENT, 1f );
			layout3.setLayoutParams ( params );
			imageView3.setLayoutParams ( new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT,
																		 ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) );
			tr.addView ( layout3 );
			
			t1.addView ( tr );
			
			// cycle through the color pairs
			i++;
			if( i > 3 )
				i = 0;
		}
		
		// The request carries the search text, user id and token from the settings preferences
		// with fixed fallbacks when empty, the offset, country, language and the current time in
		// milliseconds.
		String countrystr = activity.getResources ().getConfiguration ().locale.getCountry ();
		String languagestr = Locale.getDefault ().getLanguage ();
		String second = String.valueOf ( System.currentTimeMillis () );
		
		KeyDataPair data = new KeyDataPair ();
		SharedPreferences prefs = getSharedPreferences ( "settings", MODE_PRIVATE );
		data.add ( "tags", videoprevtext.getText ().toString () );
		String userId = prefs.getString ( "userID", "" );
		if( userId == "" )
			userId = "20772";
		data.add ( "userID", userId );
		
		String token = prefs.getString ( "token", "" );
		if( token == "" )
			token = "unlogeduser";
		data.add ( "token", token );
		// Results already shown: 0 for a new search, 30 when asking for the second page.
		data.add ( "ofset", String.valueOf ( counter ) );
		data.add ( "locale", countrystr );
		
		data.add ( "lang", languagestr );
		data.add ( "seconds", second );
		
		new HTTPRequest () {
			@Override
			public void httpOnResponse ( final KeyDataPair returnkeydata ) {
				// On any status other than "OK" only a new search can start another load.
				String status = returnkeydata.get ( "Status" );
				if( status.equals ( "OK" ) ) {
					// Thumbnails are fetched off the main thread, as Android forbids network
					// access there. Each view change is posted back to the main looper.
					thread = new Thread ( new Runnable() {
						@Override
						public void run () {
							// Captured once, before counter is advanced below, so every cell in
							// this page uses the page's starting offset; e.g. with offset 30,
							// result 4 goes to cell 34, the left cell of row 17.
							final int finalcounter = counter;
							for( int i = 0; i < Integer.parseInt ( returnkeydata.get ( "Found" ) ); i++ ) {
								try {
									final String url = returnkeydata.get ( "url" + i );
									final String tag = returnkeydata.get ( "tag" + i );
									final String sum = returnkeydata.get ( "sum" + i );
									// Each result url is a base path: with .jpg added it is the
									// thumbnail fetched here, with .mp4 the video passed on when
									// the cell is tapped.
									URL thumbUrl = new URL ( url + ".jpg" );
									InputStream thumbStream = thumbUrl.openConnection ().getInputStream ();
									final Bitmap thumbnail =
											BitmapFactory.decodeStream ( thumbStream );
									thumbStream.close ();
									
									final int finalI = i;
									new Handler ( Looper.getMainLooper () ).post ( new Runnable() {
										@Override
										public void run () {
											imageViewSVector.get ( finalI + finalcounter ).setImageBitmap (
													thumbnail );
											imageViewSVector.get ( finalI + finalcounter ).setUrl ( url + ".mp4" );
											imageViewSVector.get ( finalI + finalcounter ).setTagUrl ( tag );
											imageViewSVector.get ( finalI + finalcounter ).setSum ( sum );
										}
									} );
								} catch( Exception e ) {
									e.printStackTrace ();
								}
							}
							counter = counter + Integer.parseInt ( returnkeydata.get ( "Found" ) );
							final boolean fullPage = Integer.parseInt ( returnkeydata.get ( "Found" ) ) == 30;
							if( !fullPage ) {
								// last page: drop the rows that stayed empty
								final int removeFrom = (int) Math.ceil ( counter / 2.0 );
								final int removeCount = t1.getChildCount () - removeFrom;
								
								new Handler ( Looper.getMainLooper () ).post ( new Runnable() {
									@Override
									public void run () {
										t1.removeViews ( removeFrom, removeCount );
									}
								} );
							}
							// Re-enabled after every handled page, including the last one, so a
							// new search is possible. Both flags change on the main thread after
							// this page's updates, so no new load starts before they have run.
							new Handler ( Looper.getMainLooper () ).post ( new Runnable() {
								@Override
								public void run () {
									if( fullPage )
										scrolbreak = false;
									searchbreak = false;
								}
							} );
						}
					} );
					
					thread.start ();
				} else {
					searchbreak = false;
				}
			}
			
			@Override
			public void httpOnErrorResponse ( VolleyError error ) {
				// Only a new search can start another load.
				searchbreak = false;
				Varibles.cryinForInternet ( activity );
			}
		}.sendPostRequest ( data, "indexVideoPrev.php", activity );
	}
	
	@Override
	public void onRequestPermissionsResult ( int requestCode,
											 String permissions[], int[] grantResults ) {
		switch( requestCode ) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// Only the storage permission answer is handled. On grant, drawTable runs again
				// and builds the page it skipped.
				if( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					
					drawTable ();
					
				} else {
					new AlertDialog.Builder ( activity ).setTitle ( "Error!" ).setMessage (
							"Please allow VixT to access photos, media, and files on yor device!" )
														.setNeutralButton ( "OK",
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick (
																						DialogInterface dialog,
																						int which ) {
																					// Retrying calls drawTable, which asks for the
																					// permission again if it is still missing.
																					drawTable ();
																				}
																			} ).show ();
				}
				return;
			}
		}
	}
}
