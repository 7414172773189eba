package backend;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Simple class, representing an individual song on the computer.
 */
public class Song {
    /**
     * size stays 0 unless setSize is called.
     */
    private int id;
    private long size;
    /**
     * This is null until setLocation runs, so objects built with Song() or Song(int) need a
     * location before any path method is used.
     */
    private File file;
    
    /**
     * Constructor. Requires no external values to be set beforehand.
     */
    public Song() { }
    
    /**
     * Constructor. Creates new song object with the given ID.
     * @param id ID of this song in the iTunes Library.
     */
    public Song(int id) {
        setId(id);
    }
    
    /** 
     * Creates new Song object with the given ID and location.
     * @param id ID of this song.
     * @param loc URI of this Song's location.
     * @throws URISyntaxException
     */
    public Song(int id, String loc) throws URISyntaxException {
        this(id);
        setLocation(loc);
    }
    
    /**
     * Creates a new Song object with the given ID, location and size:
     * @param id ID of this song.
     * @param loc URI of this Song's location.
     * @param size Size of the file (in bytes).
     * @throws URISyntaxException
     */
    public Song(int id, String loc, long size) throws URISyntaxException {
        this(id, loc);
        setSize(size);
    }
    
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setLocation(String loc) throws URISyntaxException {
        // Only the decoded path of the URI is kept; scheme and host are dropped. A malformed
        // location throws URISyntaxException.
        URI u = new URI(loc);
        String s = u.getPath();
        file = new File(s);
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * Check whether this song is an MP4 audio file (i.e. ends in '.mp4')
     * @return True if the file extension is '.mp4' (case-insensitive), false otherwise.
     */
    public boolean isMP4() {
        // "track.MP4" yields ".MP4", which matches. "a.mp4.bak" yields ".bak", and a name without
        // a dot returns false.
        if (file.getName().lastIndexOf(".") >= 0) {
            String ext = file.getName().substring(file.getName().lastIndexOf("."), file.getName().length());
            return ".mp4".equalsIgnoreCase(ext);
        }
        return false;
    }
    
    public String getLocation() {
        return file.getAbsolutePath();
    }
    
    /**
     * Get the full path of the song, URL-encoded as UTF-8.
     * @return The URL-encoded full path of the song, or null if encoding fails.
     */
    public String getEncodedLocation() {
        try {
	        // A space is written as %20, not as form encoding's "+", so reading the location back
	        // as a URI gives the path again: "/a b/c+d.mp3" becomes "%2Fa%20b%2Fc%2Bd.mp3".
	        return URLEncoder.encode(getLocation(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
        }
	    return null;
    }
    
    public String getFilename() {
        return file.getName();
    }
    
    public long getSize() {
        return size;
    }
}
