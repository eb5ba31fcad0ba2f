/*
 * Checks that values written through one SQLiteBasePreferences instance are read back by a second
 * instance on the same application context, and that keys never written return the caller's
 * default.
 */
package infamous.apps.backplayer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteBasePreferencesTest {

    @Test
    public void whatOneInstancePutsAFreshInstanceGets() {
        SQLiteBasePreferences writer = new SQLiteBasePreferences(RuntimeEnvironment.getApplication());
        writer.putBoolean("b", false);
        writer.putFloat("f", 0.75f);
        writer.putInt("i", -3);
        writer.putString("s", "landscape1");
        // Writing "i" a second time must replace -3, so the reader below expects 7.
        writer.putInt("i", 7);
        writer.close();

        // The reader is created only after the writer is closed, so every read goes through a
        // separate instance.
        SQLiteBasePreferences reader = new SQLiteBasePreferences(RuntimeEnvironment.getApplication());
        assertFalse(reader.getBoolean("b", true));
        assertEquals(0.75f, reader.getFloat("f", 1f), 0);
        assertEquals(7, reader.getInt("i", 0));
        assertEquals("landscape1", reader.getString("s", "auto"));
    }

    @Test
    public void aMissingKeyGivesTheDefault() {
        SQLiteBasePreferences preferences = new SQLiteBasePreferences(RuntimeEnvironment.getApplication());
        // Relies on Robolectric giving each test a fresh application, so keys written by the other
        // test are absent here.
        assertTrue(preferences.getBoolean("b", true));
        assertEquals(0.85f, preferences.getFloat("f", 0.85f), 0);
        assertEquals(-200, preferences.getInt("i", -200));
        assertEquals("auto", preferences.getString("s", "auto"));
    }
}
