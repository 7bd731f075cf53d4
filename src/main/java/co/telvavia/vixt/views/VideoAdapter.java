/*
 * Receives a shared video as the intent's EXTRA_STREAM Uri and copies its bytes into a
 * timestamp-named file in the temporary folder. It then opens Trimmer on that copy and closes
 * itself, or shows a message and closes if the copy fails.
 */
package co.telvavia.vixt.views;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import co.telvavia.vixt.R;
import co.telvavia.vixt.supportingFiles.Varibles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VideoAdapter extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_adapter);

		// request to hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Uri u = getIntent().getParcelableExtra(Intent.EXTRA_STREAM) ;

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
		// The pattern gives twelve digits, so the name is "VixT", twelve digits and "rec.mp4"; two
		// shares within the same second map to the same file.
		String formattedDate = df.format(c.getTime());

		File dir = new File(Varibles.vixtTmpPath);
		File destinationFile = new File(dir, "VixT" + formattedDate + "rec" + ".mp4");
		String filename = destinationFile.toString();
		// The folder must exist before the file is created; a createNewFile failure is only
		// printed, and the FileOutputStream below creates or truncates the file anyway.
		if (!dir.exists()) dir.mkdirs();
		if (!destinationFile.exists())
		{
			try {
				destinationFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the copy fails, the user is told and Trimmer does not open. Both streams are closed
		// on failure too.
		ContentResolver contentResolver = getContentResolver();
		try (InputStream inputStream = contentResolver.openInputStream(u);
			 OutputStream outputStream = new FileOutputStream(filename)) {
			byte[] buffer = new byte[1024];

			int bytes;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((bytes = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytes);
			}

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "The video could not be read!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		Intent intent = new Intent(this, Trimmer.class);
		// Trimmer reads the source path from this "file" extra.
		intent.putExtra("file", filename);
		startActivityForResult(intent, 0);
		// The adapter closes right after launching, so leaving Trimmer does not return here.
		finish();

	}
}
