package co.telvavia.vixt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;
import co.telvavia.vixt.views.FirstPageView;
import co.telvavia.vixt.views.LoginActivity;
import co.telvavia.vixt.views.TextInput;
import co.telvavia.vixt.views.Videocamera;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    @Test
    public void loggedOutEntryWipesLocalDataAndShowsTheChoices() throws Exception {
        File clip = new File(Varibles.vixtPrivatePath, "1trim.mp4");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        new DatabasePrivate(RuntimeEnvironment.getApplication()).addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 0, "hi", "x.jpg", 0));

        FirstPageView entry = Robolectric.setupActivity(FirstPageView.class);

        assertFalse(new File(Varibles.vixtPath).exists());
        assertEquals(0, new DatabasePrivate(entry).getDatabasePrivateAdaptersCount());
        assertEquals("Login with email", text(entry, R.id.textViewLoginE));
        tap(entry.findViewById(R.id.btnemail));
        assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }
}
