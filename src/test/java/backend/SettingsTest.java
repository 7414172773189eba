/*
 * Round-trips Settings through a file: two values are set and written to CONFIGFILE_NAME in the
 * working directory, and then a line with two '=' signs is appended by hand. Reading the file back
 * must restore both values and supply MobileLibrary.xml for LIBRARY_FILENAME, which was never set.
 * It must also drop the malformed line.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void writtenSettingsAreReadBackAndBadLinesSkipped() throws Exception {
        File file = new File(Settings.CONFIGFILE_NAME);
        Settings settings = new Settings();
        settings.setValue(Settings.ITUNES_LIBRARY, "/music/Library.xml");
        settings.setValue(Settings.SYNC_PLAYLIST_PREFIX + "Chill", "yes");
        settings.printSettingsToFile(file);
        FileWriter writer = new FileWriter(file, true);
        writer.write("extra=a=b\n");
        writer.close();

        Settings read = new Settings(file);
        assertEquals("/music/Library.xml", read.getValue(Settings.ITUNES_LIBRARY));
        assertEquals("yes", read.getValue(Settings.SYNC_PLAYLIST_PREFIX + "Chill"));
        assertEquals("MobileLibrary.xml", read.getValue(Settings.LIBRARY_FILENAME));
        assertNull(read.getValue("extra"));
    }
}
