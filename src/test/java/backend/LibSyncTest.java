/*
 * Exercises LibSync end to end against real files: each test gets a fresh temporary folder holding
 * three song files, an exported library plist listing them, and a player directory that does not
 * exist yet. Tests build a LibSync through open(), which blocks in ready() until the background
 * analysis reports done. They then change the selection, run syncMobile and check the files and
 * .m3u lists left in the player directory. Between syncs they call reanalyze and wait again, so
 * each run starts from a fresh analysis.
 */
package backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sizes in bytes line up with NAMES by index and become the Size of tracks 1 to 3. The second
     * name holds a non-ASCII letter, a plus and a percent sign, so its Location must survive URI
     * encoding and its .m3u line must come back unchanged.
     */
    private static final String[] NAMES = {"one.mp3", "Café+bar 100%.mp3", "three.mp3"};
    private static final int[] SIZES = {100, 200, 400};

    private String libraryPath;
    private File mobile;

    /**
     * Writes three small song files and a library export listing them, with the playlists
     * Library (1, 2, 3), Chill (1, 3, 4) and Rock/Pop (2, 3). Track 4 has no Location, so no song.
     */
    @Before
    public void makeLibrary() throws Exception {
        File music = tmp.newFolder("music");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n<key>Tracks</key>\n<dict>\n");
        for (int i = 0; i < NAMES.length; i++) {
            File song = new File(music, NAMES[i]);
            Files.write(song.toPath(), new byte[SIZES[i]]);
            String location = new URI("file", "localhost", song.getAbsolutePath(), null).toASCIIString();
            xml.append("<key>" + (i + 1) + "</key>\n<dict><key>Track ID</key><integer>" + (i + 1)
                    + "</integer><key>Name</key><string>Song " + (i + 1) + "</string><key>Size</key><integer>" + SIZES[i]
                    + "</integer><key>Location</key><string>" + location + "</string></dict>\n");
        }
        // Track 4 has a Size of 800 but no Location. It must not count towards disk space or be
        // copied, even though Chill lists it.
        xml.append("<key>4</key>\n<dict><key>Track ID</key><integer>4</integer><key>Size</key><integer>800</integer></dict>\n");
        xml.append("</dict>\n<key>Playlists</key>\n<array>\n");
        xml.append(playlist("Library", 1, 2, 3)).append(playlist("Chill", 1, 3, 4)).append(playlist("Rock/Pop", 2, 3));
        xml.append("</array>\n</dict>\n</plist>\n");
        File library = new File(tmp.getRoot(), "Library.xml");
        Writer writer = new OutputStreamWriter(new FileOutputStream(library), "UTF-8");
        writer.write(xml.toString());
        writer.close();
        libraryPath = library.getAbsolutePath();
        // Not created: the first copy makes it.
        mobile = new File(tmp.getRoot(), "player");
    }

    private static String playlist(String name, int... ids) {
        StringBuilder xml = new StringBuilder("<dict><key>Name</key><string>" + name + "</string><key>Playlist Items</key>\n<array>\n");
        for (int id : ids) {
            xml.append("<dict><key>Track ID</key><integer>" + id + "</integer></dict>\n");
        }
        return xml.append("</array></dict>\n").toString();
    }

    /**
     * Polls analysisReady every 10 ms. fail throws an AssertionError once 10 seconds pass, so the
     * loop cannot spin forever.
     */
    private static LibSync ready(LibSync sync) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!sync.analysisReady()) {
            if (System.currentTimeMillis() > end) {
                fail("analysis did not finish");
            }
            Thread.sleep(10);
        }
        return sync;
    }

    private LibSync open() throws Exception {
        return ready(new LibSync(libraryPath, mobile.getAbsolutePath()));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mobile, name).toPath()), "UTF-8");
    }

    @Test
    public void analysisTellsWhichLibrariesExist() throws Exception {
        LibSync sync = open();
        assertEquals(LibSync.LIBSTATE_ITUNES_LIB_OK_NO_MOBILE_LIB, sync.getAnalysisState());
        sync.syncMobile();
        // The first sync wrote MobileLibrary.xml, so a second analysis must see both libraries. A
        // new LibSync opened on the same paths confirms that state.
        sync.reanalyze();
        ready(sync);
        assertEquals(LibSync.LIBSTATE_BOTH_LIBS_OK, open().getAnalysisState());

        LibSync missing = ready(new LibSync(new File(tmp.getRoot(), "none.xml").getAbsolutePath(), mobile.getAbsolutePath()));
        assertTrue(missing.itunesLibNotFound());
    }

    @Test
    public void neededSpaceFollowsTheSelection() throws Exception {
        LibSync sync = open();
        // All three songs are selected at first: 100 + 200 + 400 = 700 bytes. With only Chill
        // (tracks 1, 3, 4) the total is 100 + 400 = 500, because track 4 has no file.
        assertEquals(100 + 200 + 400, sync.getTotalNeededDiskSpace());
        sync.setWholeLibSync(false);
        sync.setPlaylistEnabled(LibSync.ITUNES_LIB, "Chill", true);
        assertEquals(100 + 400, sync.getTotalNeededDiskSpace());
        try {
            // An id that matches no library must be rejected with IllegalArgumentException.
            sync.setPlaylistEnabled(7, "Chill", true);
            fail("unknown library id accepted");
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void syncCopiesThenReplacesTheSelection() throws Exception {
        LibSync sync = open();
        sync.setWholeLibSync(false);
        sync.setPlaylistEnabled(LibSync.ITUNES_LIB, "Rock/Pop", true);
        sync.syncMobile();
        assertTrue(new File(mobile, NAMES[1]).isFile());
        assertTrue(new File(mobile, "three.mp3").isFile());
        assertFalse(new File(mobile, "one.mp3").exists());
        assertTrue(new File(mobile, "MobileLibrary.xml").isFile());
        // The playlist file name comes from "Rock/Pop" with the slash replaced by '_'. Its lines
        // list the copied file names in playlist order, each followed by a newline.
        assertEquals(NAMES[1] + "\nthree.mp3\n", read("Rock_Pop.m3u"));
        assertArrayEquals(new int[] {2, 2, 0, 0}, sync.getProgressAmounts());

        sync.reanalyze();
        ready(sync);
        // Swapping Rock/Pop for Chill must delete the song only Rock/Pop needed and the old
        // playlist file, keep three.mp3 that both share, and copy one.mp3.
        sync.setPlaylistEnabled(LibSync.ITUNES_LIB, "Rock/Pop", false);
        sync.setPlaylistEnabled(LibSync.ITUNES_LIB, "Chill", true);
        sync.syncMobile();
        assertFalse(new File(mobile, NAMES[1]).exists());
        assertTrue(new File(mobile, "one.mp3").isFile());
        assertTrue(new File(mobile, "three.mp3").isFile());
        assertFalse(new File(mobile, "Rock_Pop.m3u").exists());
        assertEquals("one.mp3\nthree.mp3\n", read("Chill.m3u"));
        assertArrayEquals(new int[] {1, 1, 1, 1}, sync.getProgressAmounts());

        sync.reanalyze();
        ready(sync);
        sync.setPlaylistEnabled(LibSync.ITUNES_LIB, "Rock/Pop", true);
        // Removing a selected song's source file makes the copy fail. The IOException must reach
        // the caller, and the analysis state must be left as it was.
        new File(tmp.getRoot(), "music/" + NAMES[1]).delete();
        try {
            sync.syncMobile();
            fail("a missing song file did not fail the sync");
        } catch (IOException e) {
        }
        assertEquals(LibSync.LIBSTATE_BOTH_LIBS_OK, sync.getAnalysisState());
    }
}
