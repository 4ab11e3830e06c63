/*
 * Checks that a launch after the trial's ten launches are spent never starts the game. UsedTrial,
 * run first in a headless emulator with file-backed record stores, writes a launch count of 10.
 * The test then starts Phone on the same "file" store, waits up to 5000 ms for the title "试用已结束"
 * and expects TankMIDlet.instance to stay null.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialTest
{

    /** The test's own MIDlet: it uses up the ten trial launches in the trial's RecordStore. */
    public static class UsedTrial extends MIDlet
    {
        protected void startApp()
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore("trialLaunches", true);
                // The single byte 10 is the count of launches already used, stored as one record
                // in "trialLaunches".
                store.addRecord(new byte[] { 10 }, 0, 1);
                store.closeRecordStore();
            }
            catch (Exception e)
            {
                // Wraps any RecordStore failure so that it is thrown from startApp instead of
                // being lost.
                throw new AssertionError(e);
            }
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    @Test
    public void usedUpTrialDoesNotLaunchTheGame() throws Exception
    {
        File home = Files.createTempDirectory("trial").toFile();
        System.setProperty("user.home", home.getPath());
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", UsedTrial.class.getName() });
        Phone.start("file");
        Phone.waitFor(() -> "试用已结束".equals(Phone.title()), 5000);
        assertNull(TankMIDlet.instance);
    }
}
