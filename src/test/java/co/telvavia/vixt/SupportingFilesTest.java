/*
 * Exercises two helpers with no activity involved: DatabasePrivate must read, update and delete a
 * row by its own id while leaving other rows alone, and SoundFile.create must reject a path that
 * does not exist and a file with no sound.
 */
package co.telvavia.vixt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import co.telvavia.vixt.supportingFiles.SoundFile;
import co.telvavia.vixt.supportingFiles.Varibles;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivate;
import co.telvavia.vixt.supportingFiles.DB.DatabasePrivateAdapter;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The private table's rows by id, and what SoundFile refuses. */
public class SupportingFilesTest extends AppTestBase {

    @Test
    public void rowsAreReadUpdatedAndDeletedByTheirOwnId() {
        DatabasePrivate db = new DatabasePrivate(RuntimeEnvironment.getApplication());
        // The add call returns the new row's id, which is cast to int for the lookups below.
        long first = db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 0, "one", "1.jpg", 0));
        long second = db.addDatabasePrivateAdapter(new DatabasePrivateAdapter(0, 5, "two", "2.jpg", 0));

        assertEquals("two", db.getDatabasePrivateAdapter((int) second).getTitle());
        // The first argument is the row id, so this update changes only the first row, reports one
        // row changed, and sets its server id to 9.
        assertEquals(1, db.updateDatabasePrivateAdapter(new DatabasePrivateAdapter(first, 9, "one", "1.jpg", 2)));
        assertEquals(9, db.getDatabasePrivateAdapter((int) first).getServerId());
        assertEquals(5, db.getDatabasePrivateAdapter((int) second).getServerId());

        db.deleteDatabasePrivateAdapter(db.getDatabasePrivateAdapter((int) second));
        assertEquals(1, db.getDatabasePrivateAdaptersCount());
        // A deleted row reads back as null, not as an empty row.
        assertNull(db.getDatabasePrivateAdapter((int) second));
        assertEquals("one", db.getAllDatabasePrivateAdapters().get(0).getTitle());
    }

    @Test
    public void soundFileRefusesAMissingFileAndOneWithoutSound() throws Exception {
        // A listener that returns true for any fraction.
        SoundFile.ProgressListener listener = fraction -> true;
        assertThrows(IOException.class, () -> SoundFile.create(Varibles.vixtTmpPath + "/none.mp4", listener));
        File silent = new File(Varibles.vixtTmpPath, "silent.mp4");
        silent.getParentFile().mkdirs();
        // A zero-byte file: it exists but holds no sound, so it fails with InvalidInputException
        // rather than IOException.
        silent.createNewFile();
        assertThrows(SoundFile.InvalidInputException.class, () -> SoundFile.create(silent.getPath(), listener));
    }
}
