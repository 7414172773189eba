package backend;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Facade class for the ITunesLibrary and Settings classes.
 */
public class LibSync {
   
    /**
     * Library ids accepted by setPlaylistEnabled; any other value makes it throw
     * IllegalArgumentException.
     */
    public static final int MOBILE_LIB = 2;
    public static final int ITUNES_LIB = 3;
   
    /** Both necessary library files (iTunes and mobile libs) have been imported correctly. */
    public static final int LIBSTATE_BOTH_LIBS_OK = 1;
   
    /** The iTunes library was imported correctly, but the mobile library needs to be created. */
    public static final int LIBSTATE_ITUNES_LIB_OK_NO_MOBILE_LIB = 2;
   
    /** Neither library has been imported correctly. */
    public static final int LIBSTATE_NO_ITUNES_LIB_NO_MOBILE_LIB = -1;
   
    /** The mobile libraries has been imported correctly, but the iTunes library needs to be created. */
    public static final int LIBSTATE_NO_ITUNES_LIB_MOBILE_LIB_OK = -2;
   
    /** The state of the libraries hasn't been analyzed yet. Here for completeness. */
    public static final int LIBSTATE_ANALYZING = 0;
   
    /** A synchronisation operation is taking place. */
    public static final int LIBSTATE_SYNCING = 3;
   
    /** A synchronisation operation has completed. */
    public static final int LIBSTATE_SYNC_OK = 4;

    /**
     * Both are replaced with new objects on every loadLibs call, so references held elsewhere go
     * stale after reanalyze.
     */
    private ItunesLibrary library, mobileLibrary;
    private Settings settings;

    /** While syncing, the total number of songs that still need to be transferred to the mobile library. */
    private int totalToSync;
    /** While syncing, the number of songs that have been transferred to the mobile library */
    private int alreadySynced;
    /** The numbr of songs that have to be deleted from the mobile library. */
    private int totalToDelete;
    /** The number of songs that has already been deleted from the mobile library. */
    private int alreadyDeleted;
    /** Listener for when the analysis of the libraries has finished */
    private ActionListener analysisCompleteListener;

   
    /** Flags that indicate whether a synchronisation operation is in progress and/or has completed. */

    private boolean syncInProgress, syncCompleted;

    /**
     * Public constructor that creates a LibSync object based on files specified in {@link Settings#CONFIGFILE_NAME}).
     */
    public LibSync() throws FileNotFoundException {
        // Settings must exist before loadLibs runs, because loadLibs reads the library paths from
        // it.
        settings = new Settings(new File(Settings.CONFIGFILE_NAME));
        loadLibs();
        resetProgressStats();
    }

    /**
     * Overloaded constructor that provides locations for the iTunes and mobile device Library files.
     * @param lib File location of the iTunes Library file.
     * @param mobilib File location of the mobile device Library file.
     */
    public LibSync(String lib, String mobilib) throws FileNotFoundException {
       
        // At least one of lib or mobilib must be non-null, because setSetting is what creates
        // settings here and loadLibs reads from it. A Settings made this way holds only its
        // defaults and these values, since the config file is not read.
        if (lib != null) {
            setSetting(Settings.ITUNES_LIBRARY, lib);
        }
       
        if (mobilib != null) {
            setSetting(Settings.MOBILE_LIBRARY_DIR, mobilib);
        }
       
        loadLibs();
        resetProgressStats();
    }
   
    /**
     * Reset various progress statistics during operations.
     */
    private void resetProgressStats() {
        alreadySynced = 0;
        totalToSync = 0;
        alreadyDeleted = 0;
        totalToDelete = 0;
    }
   

    /**
     * Reload the libraries (i.e. after config options have been changed).
     */
    public void reanalyze() throws FileNotFoundException {
        loadLibs();
        Debug.println(analysisCompleteListener + "");
    }

    /**
     * Check whether the two XML libraries have been successfully analyzed.
     * @return True if both have been analyzed, false otherwise.
     */
    public boolean analysisReady() {
        if (library.fileAnalyzed() && mobileLibrary.fileAnalyzed()) {
            return true;
        }
        return false;
    }
   
    /**
     * Has the iTunes library been successfully analyzed and does it not exist?
     * @return True if the iTunes library was analyzed and its file still needs to be created.
     */
    public boolean analysisNotSuccessful() {
        if (library.fileAnalyzed() && library.newLibFileToBeCreated()) {
            return true;
        }
        return false;
    }

    /**
     * Check whether a synchronization operation has completed successfully.
     * @return True if all files have been transferred, false otherwise.
     */
    public boolean syncCompleted() {
        // Both counters are zero after a reset, so this is also true before any sync has run.
        if (alreadySynced == totalToSync) {
            return true;
        }
        return false;
    }

   
    /**
     * Set a setting (see {@link backend.Settings}).
     * @param key Name of the setting.
     * @param value Value of the setting.
     */
    public void setSetting(String key, String value) {
        // A Settings created here starts from defaults only and registers its own shutdown hook
        // that writes the config file.
        if (settings == null) {
            settings = new Settings();
        }
        settings.setValue(key, value);
    }

    /**
     * Set whether the library sync all songs, or just the selected playlists.
     * @param sync True if all audio files on the iTunes library should be transferred.
     */
    public void setWholeLibSync(boolean sync) {
       
        library.setWholeLibrarySync(sync);
        // Stored as "yes" or "no", because setPlaylistsToBeSyncedData compares against "yes" when
        // the library is reloaded.
        setSetting(Settings.SYNC_ENTIRE_LIBRARY, sync ? "yes" : "no");
       
    }
   
    public String getSetting(String key) {
        return settings.getValue(key);
    }
    
    public long getFreeSpaceOnDevice() {
       File f = new File(getSetting(Settings.MOBILE_LIBRARY_DIR));
       
       // The mobile directory may not exist yet, so the nearest existing ancestor is measured
       // instead. The walk stops at the root.
       while (!f.exists() && f.getParentFile() != null)
          f = f.getParentFile();
       
       return f.getFreeSpace();
    }

    public Set<String> getPlaylists() {
        return library.getPlaylists();
    }
   
    /**
     * Specify that the given library (iTunes or mobile) hasn't been found.
     * @param lib Library that wasn't found.
     */
    public void libNotFound(ItunesLibrary lib) {
        // Called from the library's own parsing thread, which may run before loadLibs has stored
        // the library in its field, so the object given is the one marked.
        lib.forceFileAnalyzed(true);
    }
   
    public boolean mobileLibFileToBeCreated() {
        return mobileLibrary.newLibFileToBeCreated();
    }
   
    public boolean itunesLibNotFound() {
        return library.newLibFileToBeCreated();
    }
   
    /**
     * Return the current state of LibSync's analysis of the libraries, and whether a sync is currently taking place
     * @return One of the LIBSTATE_* constants in this class.
     */
    public int getAnalysisState() {
        // Sync flags take precedence over the analysis state. syncCompleted is cleared only when
        // another sync starts, so after a sync this keeps returning LIBSTATE_SYNC_OK.
        if (syncInProgress) {
            return LIBSTATE_SYNCING;
        }
       
        if (syncCompleted) {
            return LIBSTATE_SYNC_OK;
        }
       
        if (mobileLibrary.fileAnalyzed() && library.fileAnalyzed()) {
            if (!itunesLibNotFound() && !mobileLibFileToBeCreated()) {
                return LIBSTATE_BOTH_LIBS_OK;
            } else if (!itunesLibNotFound() && mobileLibFileToBeCreated()) {
                return LIBSTATE_ITUNES_LIB_OK_NO_MOBILE_LIB;
            } else if (itunesLibNotFound() && mobileLibFileToBeCreated()) {
                return LIBSTATE_NO_ITUNES_LIB_NO_MOBILE_LIB;
            } else if (itunesLibNotFound() && !mobileLibFileToBeCreated()) {
                return LIBSTATE_NO_ITUNES_LIB_MOBILE_LIB_OK;
            }
           
            // The four branches above cover every combination of the two flags.
            return LIBSTATE_ANALYZING;
        }
       
        return LIBSTATE_ANALYZING;
       
    }
   
    /**
     * Copy the given songs to the mobile library directory.
     * @param tracks Map of track id to song object for those to be transferred.
     */
    private void copyTracks(Map<Integer, Song> tracks) throws IOException {
        // The counter rises before the copy, so a file counts as done once its copy starts. Files
        // go into one flat directory under their bare name, so two songs with the same filename
        // end up at the same path.
        for (int id : tracks.keySet()) {
           
            String filename = tracks.get(id).getFilename();          
            alreadySynced++;
            FileUtils.copyFile(tracks.get(id).getLocation(), getSetting(Settings.MOBILE_LIBRARY_DIR) + File.separator + filename);
        }
    }
   
    /**
     * Deletes each song's file from the mobile library directory and counts it in alreadyDeleted.
     */
    private void delTracks(Map<Integer, Song> tracks) {
        for (int id : tracks.keySet()) {
           
            // The name is already decoded from the mobile library's location, so it is the
            // name the copy was made under.
            String filename = tracks.get(id).getFilename();
           
            alreadyDeleted++;
            FileUtils.delFile(getSetting(Settings.MOBILE_LIBRARY_DIR) + File.separator + filename);
        }
    }

    /**
     * Synchronise an iTunes and a mobile library.
     * @param lib The iTunes library.
     * @param mobilib The mobile library.
     * @throws IOException
     */
    public void syncMobile(ItunesLibrary lib, ItunesLibrary mobilib) throws IOException {
       
        // Counters are zeroed and the stored playlist choices are applied before getSelectedTracks
        // is read, so the selection matches the current settings.
        resetProgressStats();
        setPlaylistsToBeSyncedData();
       
        syncInProgress = true;
        syncCompleted = false;
       
        try {
            //Get all tracks on the mobile device (by mobile library file) that aren't on the main library
            Map<Integer, Song> tracksToDelete = new HashMap<Integer, Song>();
            // Tracks on the device whose id is not in the current selection. Matching is by id only,
            // so a song counts as present only if both libraries give it the same id.
            tracksToDelete.putAll(mobilib.getTracks());
       
            for (int id : lib.getSelectedTracks().keySet()) {
                tracksToDelete.remove(id);
            }
       
            totalToDelete = tracksToDelete.size();
       
            // Deletions run before copies, so space freed on the device is available for the new
            // files.
            delTracks(tracksToDelete);
       
            // Selected tracks whose id is not yet on the device; these are copied.
            Map<Integer, Song> tracksToCopy = new HashMap<Integer, Song>();
            tracksToCopy.putAll(lib.getSelectedTracks());
       
            Map<Integer, Song> othertracks;
            if (mobilib != null) {
                othertracks = mobilib.getTracks();
            } else {
                othertracks = new HashMap<Integer, Song>();
            }
       
            for (int id : othertracks.keySet()) {
                tracksToCopy.remove(id);
            }
       
            totalToSync = tracksToCopy.size();
       
            copyTracks(tracksToCopy);
       
            // This overwrites the file that loadLibs reads as the mobile library, so the next analysis
            // sees the new contents.
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getSetting(Settings.MOBILE_LIBRARY_DIR) + File.separator + getSetting(Settings.LIBRARY_FILENAME))));
       
       
            try {
                writer.write(lib.generateXMLPlaylist());
            } finally {
                writer.close();
            }
       
            //Now do playlists
            Map<String, String> oldm3uplaylists = mobileLibrary.generateM3UPlaylists();
       
            for (String p : oldm3uplaylists.keySet()) {
                // The same name transformation is used for deletion and creation, so the file names
                // line up.
                p = FileUtils.getValidFilename(p);
                FileUtils.delFile(getSetting(Settings.MOBILE_LIBRARY_DIR) + File.separator + p + ".m3u");
            }
       
            Map<String, String> m3uplaylists = library.generateM3UPlaylists();
       
            for (String pl : m3uplaylists.keySet()) {
                String track = m3uplaylists.get(pl);
                pl = FileUtils.getValidFilename(pl);
                writer = new BufferedWriter(new FileWriter(new File(getSetting(Settings.MOBILE_LIBRARY_DIR) + File.separator + pl + ".m3u")));
           
                try {
                    if (track != null) {
                        writer.write(track);
                    }
                } finally {
                    writer.close();
                }
            }
            // Reached only when every step above succeeded.
            syncCompleted = true;
        } finally {
            // A failed sync is over too, so the state goes back to the analysis result.
            syncInProgress = false;
        }
    }

    /**
     * Playlists with no stored setting read as not synced, because "yes".equals(null) is false.
     */
    private synchronized void setPlaylistsToBeSyncedData() {
       
        //Set whether to sync entire library or not
        library.setWholeLibrarySync(getSetting(Settings.SYNC_ENTIRE_LIBRARY).equals("yes"));
        //Set playlists to be synced in main library
        for (String s : library.getPlaylists()) {
            boolean flag = ("yes".equals(getSetting(Settings.SYNC_PLAYLIST_PREFIX + s)));
            library.setPlaylistToBeSynced(s, flag);
        }
    }

    /**
     * Synchronise the selected iTunes library and the mobile device's library.
     * @throws IOException
     */
    public void syncMobile() throws IOException {
        syncMobile(library, mobileLibrary);
    }

    /**
     * Only ITUNES_LIB choices are persisted; the mobile-library flag lives in memory only.
     */
    public void setPlaylistEnabled(int lib, String playlist, boolean flag) {
        if (lib == MOBILE_LIB) {
            mobileLibrary.setPlaylistToBeSynced(playlist, flag);
        } else if (lib == ITUNES_LIB) {
            library.setPlaylistToBeSynced(playlist, flag);
           
            setSetting(Settings.SYNC_PLAYLIST_PREFIX + playlist, (flag ? "yes" : "no"));
           
        } else {
            throw new IllegalArgumentException("Library id incorrect!");
        }
    }
   
    /**
     * Returns net bytes: the size of new copies minus the size of deletions, so it can be
     * negative. For example, removing 3,000,000 bytes and adding 5,000,000 gives 2,000,000.
     */
    public long getTotalNeededDiskSpace() {
       
       setPlaylistsToBeSyncedData();
       
        Map<Integer, Song> tracksToDelete = Collections.synchronizedMap(new HashMap<Integer, Song>());
        tracksToDelete.putAll(mobileLibrary.getTracks());
       
        for (int id : library.getSelectedTracks().keySet()) {
            tracksToDelete.remove(id);
        }
       
        long size = 0;
       
        for (int id : tracksToDelete.keySet()) {
            // Null entries are skipped on the deletion side only.
            if (tracksToDelete.get(id) != null) {
                size -= tracksToDelete.get(id).getSize();
            }
        }
       
        Map<Integer, Song> tracksToCopy = new HashMap<Integer, Song>();
        tracksToCopy.putAll(library.getSelectedTracks());
       
        Map<Integer, Song> othertracks;
        if (mobileLibrary != null) {
            othertracks = mobileLibrary.getTracks();
        } else {
            othertracks = new HashMap<Integer, Song>();
        }
       
        for (int id : othertracks.keySet()) {
            tracksToCopy.remove(id);
        }
       
        for (int id : tracksToCopy.keySet()) {
            size += tracksToCopy.get(id).getSize();
        }
       
        return size;
       
    }
   
    /**
     * While syncing, get the progress of the synchronization operation so that a progress bar can be updated, etc.
     * @return A number from 0 to 100, representing the progress of the operation.
     */
    public int getProgress() {
       
        if (totalToDelete == 0 && totalToSync == 0) {
            return 0;
        }
       
        // Only one phase has work, so that phase alone gives the percentage.
        if (totalToDelete == 0) {
            return (int) Math.round(100.0 * alreadySynced / totalToSync);
        }
       
        if (totalToSync == 0) {
            return (int) Math.round(100.0 * alreadyDeleted / totalToDelete);
        }
       
        // When both phases have work, only copies are counted, so progress stays at 0 while
        // deletions run. For example, 3 of 8 copied gives 37.5, rounded to 38.
        return (int) Math.round(100.0 * (1.0 * alreadySynced / totalToSync));

    }
   
   
    /**
     * Get stats about the progress of a synchronisation operation.
     * @return An int array of length 4: [0] the number already transferred, [1] the total to transfer,
     *         [2] the number already deleted, [3] the total to delete.
     */
    public int[] getProgressAmounts() {
        // A new array is built on each call, so callers get a snapshot.
        return new int[] {alreadySynced, totalToSync, alreadyDeleted, totalToDelete};
    }

    /**
     * Loads both libraries (the container of all songs on the computer, and the one for the mobile device).
     * @throws FileNotFoundException
     */
    private void loadLibs() throws FileNotFoundException {
       
        Debug.println("Loading libs...");
       
        // Listeners from the old library objects are carried over to the new ones, so reanalyze
        // keeps existing callbacks. On the first load both are null.
        ActionListener previousLibListener = null, previousMobileListener = null;
        if (library != null) previousLibListener = library.getActionListener();
        if (mobileLibrary != null) previousMobileListener = mobileLibrary.getActionListener();
       
        library = new ItunesLibrary(getSetting(Settings.ITUNES_LIBRARY), this);
        mobileLibrary = new ItunesLibrary(getSetting(Settings.MOBILE_LIBRARY_DIR) + File.separator + getSetting(Settings.LIBRARY_FILENAME), this);
       
        library.setAnalysisCompleteListener(previousLibListener);
        mobileLibrary.setAnalysisCompleteListener(previousMobileListener);
       
        Debug.println("Libs loaded");
    }
   
   
    /**
     * Set the listener for when both ITunesLibrary objects have finished analyzing.
     * @param al Action listener to be performed when the event occurs.
     */
    public void setAnalysisReadyListener(ActionListener al) {
       
        this.analysisCompleteListener = al;
       
        // The wrapper fires the outer listener only once both libraries are analysed. It reads the
        // fields when the event fires, so it checks whichever objects loadLibs last created.
        ActionListener bothAnalyzedListener = new ActionListener() {
           
            @Override
            public void actionPerformed(ActionEvent ae) {
               
                if (mobileLibrary.fileAnalyzed() && library.fileAnalyzed() && analysisCompleteListener != null) {
                   
                    analysisCompleteListener.actionPerformed(ae);
                   
                }
            }
        };

        library.setAnalysisCompleteListener(bothAnalyzedListener);
        mobileLibrary.setAnalysisCompleteListener(bothAnalyzedListener);
    }
}
