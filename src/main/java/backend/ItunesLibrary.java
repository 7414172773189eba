/*
 * Loads a plist-style music library file into a map of songs keyed by track id and a map of
 * playlists keyed by name, then builds output for syncing. The constructor starts a background
 * thread that runs parseLibraryFile, which feeds the file through the SAX handler LibraryParser.
 * When that thread ends, successfully or with a missing or invalid file, it sets fileAnalyzed and
 * calls the completion listener. Callers then mark playlists to sync, and getSelectedTracks picks
 * their songs. getSelectedTracksSize totals those songs, LibraryWriter turns them into a reduced
 * library XML, and generateM3UPlaylists turns them into per-playlist M3U text. The maps are
 * synchronized wrappers because the parser thread writes them.
 */
package backend;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ItunesLibrary {
	private static final String KEY_ELEMENT = "key";
	private static final String ID_ELEMENT = "integer";
	private static final String TRACK_ID_VALUE = "Track ID";
	private static final String TRACK_LOC_VALUE = "Location";
	private static final String PLAYLIST_NAME_VALUE = "Name";
	private static final String TRACK_SIZE_VALUE = "Size";
	/**
	 * Songs by track id, filled by LibraryParser only for tracks that have a Location.
	 */
	private Map<Integer, Song> tracks;
	/**
	 * A TreeMap, so iteration and getPlaylists give names in sorted order; a repeated name
	 * replaces the earlier playlist.
	 */
	private Map<String, Playlist> playlists;
	private String filename;
	/**
	 * When true, getSelectedTracks takes songs from every playlist regardless of its own sync
	 * flag; the constructor sets it to true.
	 */
	private boolean wholeLibrarySync;
	/**
	 * Written by the parser thread and read by others, hence volatile; set after a successful
	 * parse or after a missing or invalid file.
	 */
	private volatile boolean fileAnalyzed;
	private volatile ActionListener analysisReadyListener;
	private LibSync libsync;
	/**
	 * Set when the file is missing or unparsable; newLibFileToBeCreated reports it.
	 */
	private volatile boolean libfilenotfound;
	
	/**
	 * A null filename starts no thread, so fileAnalyzed stays false until forceFileAnalyzed is
	 * called.
	 */
	public ItunesLibrary(String filename, LibSync sync){
		libsync = sync;
		this.filename = filename;
		fileAnalyzed = false;
		tracks = Collections.synchronizedMap(new HashMap<Integer, Song>());
		playlists = Collections.synchronizedMap(new TreeMap<String, Playlist>());
		if (filename != null) {
			// The constructor returns before parsing ends, so callers must wait for fileAnalyzed
			// or the completion listener before reading tracks or playlists.
			Thread r = new Thread() {
				public void run() {
					try {
						Debug.println("Creating a new thread to analyze library " + filename);
						parseLibraryFile();
					} catch (IOException e) {
						// A missing or unparsable file makes newLibFileToBeCreated() return true
						// and ends the wait on fileAnalyzed().
						libfilenotfound = true;
						libsync.libNotFound(ItunesLibrary.this);
						fileAnalyzed = true;
					} catch (SAXParseException e) {
						libfilenotfound = true;
						libsync.libNotFound(ItunesLibrary.this);
						fileAnalyzed = true;
					}
					// A failed analysis is finished too, so the completion listener is told.
					if (libfilenotfound && analysisReadyListener != null) {
						analysisReadyListener.actionPerformed(null);
					}
				}
			};
			r.start();
		}
		wholeLibrarySync = true;
	}

	
	public void setWholeLibrarySync(boolean flag) {
		wholeLibrarySync = flag;
	}
	
	/**
	 * Lets callers mark analysis finished or not by hand; it does not call the listener.
	 */
	public void forceFileAnalyzed(boolean flag) {
		fileAnalyzed = flag;
	}
	
	public boolean newLibFileToBeCreated() {
		return libfilenotfound;
	}
	
	public boolean wholeLibrarySync() {
		return wholeLibrarySync;
	}
	
	public void setAnalysisCompleteListener(ActionListener al) {
		analysisReadyListener = al;
		// If analysis has already finished, the listener fires at once with a null event;
		// otherwise it fires when the analysis ends, found or not.
		if (fileAnalyzed && al != null) {
			al.actionPerformed(null);
	
		}
	}
	
	/**
	 * A missing file raises FileNotFoundException and malformed XML raises a new
	 * SAXParseException, and both reach the constructor's thread, which marks the library not
	 * found. Other SAX or configuration errors are only printed and leave fileAnalyzed false.
	 */
	private void parseLibraryFile() throws IOException, SAXParseException {
		// Obtain a factory, use it to get a parser
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities or load external DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser p = spf.newSAXParser();
			File f = new File(filename);
			if (!f.exists()) {
				Debug.println("File " + filename + " not found!");
				throw new FileNotFoundException("Library file " + filename + " not found.");
			}
			Debug.println("Parsing " + filename + "...");
			p.parse(f, new LibraryParser());
			Debug.println(filename+" ready");
			// Set before the listener runs, so a listener that checks fileAnalyzed sees true.
			fileAnalyzed = true;
			if (analysisReadyListener != null) {
				analysisReadyListener.actionPerformed(null);
			}
		} catch (SAXParseException e) {
			// The parser's message and position are replaced by a generic message with a null
			// locator.
			throw new SAXParseException("Specified library file is invalid.", null);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}
	}
	
	public boolean fileAnalyzed() {
		return fileAnalyzed;
	}
	
	/**
	 * Replaces any playlist of the same name with an empty one.
	 */
	public void createPlaylist(String name) {

		playlists.put(name, new Playlist(name));
	}
	
	public ActionListener getActionListener() {
		return analysisReadyListener;
	}

	/**
	 * An unknown name gives a NullPointerException, so the parser depends on the playlist's name
	 * having been read first.
	 */
	public void addToPlaylist(String playlistName, int songId) {
		playlists.get(playlistName).addSong(songId);
	}
	
	/**
	 * An unknown name gives a NullPointerException, as in addToPlaylist.
	 */
	public List<Integer> getSongsInPlaylist(String playlistName) {
		return playlists.get(playlistName).getSongs();
	}
	
	public void setPlaylistToBeSynced(String name, boolean flag) {
		Debug.println("Playlist " + name + " set to be " + (flag ? "" : "not ") + "synced");
		playlists.get(name).toBeSynced(flag);
	}
	
	/**
	 * Returns the map's live key view, sorted by name, so later playlist changes show through it.
	 */
	public Set<String> getPlaylists() {
		return playlists.keySet();
	}
	
	/**
	 * Returns the shared map itself, which the parser thread may still be filling.
	 */
	public Map<Integer, Song> getTracks() {
		return tracks;
	}
	
	// Return songs in playlists selected by the user
	public Map<Integer, Song> getSelectedTracks() {
		Map<Integer, Song> sTracks = new HashMap<Integer, Song>();
		
		
		// Songs are keyed by id, so a song listed in several playlists appears once. An id with
		// no song, e.g. a track without a Location, is left out.
		for (String s : playlists.keySet()) {
			// With wholeLibrarySync on, every playlist counts, so the result is each song found in
			// any playlist; a track in no playlist is never selected.
			if (playlists.get(s).toBeSynced() || wholeLibrarySync) {
				for (int id : playlists.get(s).getSongs()) {
					if (tracks.get(id) != null) {
						sTracks.put(id, tracks.get(id));
					}
				}
			}
		}
		return sTracks;
	}
	
	/**
	 * Each song counts once even when it is in several playlists, because getSelectedTracks keys
	 * songs by id; with nothing selected the sum is 0.
	 */
	public long getSelectedTracksSize() {
		Map<Integer, Song> selectedTracks = getSelectedTracks();
		long size = 0;
		for (Integer s : selectedTracks.keySet()) {
			size += selectedTracks.get(s).getSize();
		}
		return size;
	}
	
	/**
	 * Builds a new writer on each call and returns null if the XML transform fails.
	 */
	public String generateXMLPlaylist() {
		LibraryWriter output = new LibraryWriter();
		return output.generateLibrary();
	}

	/**
	 * Only playlists whose own sync flag is set get an entry, whatever wholeLibrarySync is. A
	 * selected playlist with no located songs maps to an empty string.
	 */
	public Map<String, String> generateM3UPlaylists() {
		HashMap<String, String> m3uPlaylists = new HashMap<String, String>();
		for (String playlist : playlists.keySet()) {
			if (playlists.get(playlist).toBeSynced()) {
				m3uPlaylists.put(playlist, "");
				for (int trId : playlists.get(playlist).getSongs()){
					if (tracks.get(trId) != null){
						String track = getFilename(tracks.get(trId).getLocation());
						// The location is already decoded, and getFilename keeps the leading
						// separator. For example, "/music/a b.mp3" becomes "/a b.mp3" and ends up as
						// "a b.mp3", the name the copy has.
						track = track.substring(1);
						// Lines follow the playlist's song order, one file name per line, each
						// ending in a newline.
						m3uPlaylists.put(playlist, m3uPlaylists.get(playlist) + track + "\n");
					}
				}
			}
		}
		
		return m3uPlaylists;

	}
	
	/**
	 * Returns the text from the last platform separator onward, separator included, or the whole
	 * path if there is none. On a system using '/', "/music/a.mp3" gives "/a.mp3".
	 */
	public static String getFilename(String fullpath) {
		String sep = File.separator;
		if (fullpath.lastIndexOf(sep) != -1){
			return fullpath.substring(fullpath.lastIndexOf(sep));
		} else {
			return fullpath;
		}
	}
	
	/**
	 * Reads key and value pairs with flags. The text of a key such as Location or Size sets a
	 * storeNext flag. The start of the following element turns that flag into an in-progress flag,
	 * and the text and end events then collect and store the value. A Track ID is taken directly
	 * from the next integer text. Once the Playlists key is seen, Name and Track ID pairs become
	 * playlists and their members.
	 */
	private class LibraryParser extends DefaultHandler {
		private String curElement;
		private boolean storeNextId;
		private boolean storeNextLoc;
		private boolean locStoringInProgress;
		/**
		 * Id of the track being read. It is used when the track's Location ends, so Track ID must
		 * come before Location in a track dict.
		 */
		private Integer curSongId;
		private boolean playlistScanInProgress;
		private boolean storeNextName;
		private String curPlaylist;
		private boolean nameStoringInProgress;
		private boolean storeNextSize;
		private boolean sizeStoringInProgress;
		/**
		 * Read from the Size integer and used when the track's Location ends, so Size must come
		 * before Location.
		 */
		private long curSize;
		
		
		/**
		 * Joins Location text across several characters calls, because a SAX parser may split one
		 * text node; it is reset after each song is stored.
		 */
		private String curLoc;
		public LibraryParser() {
			curLoc = "";
		}
		@Override
		public void startElement(String uri, String localname, String qName, Attributes atts) {
			// Kept for characters, which treats text as a key only when the last started element
			// is key.
			curElement = qName;
			if (storeNextLoc) {
				locStoringInProgress = true;
			}
			if (storeNextName) {
				nameStoringInProgress = true;
				// Reset here so a name split over several characters calls is joined starting from
				// empty.
				curPlaylist = "";
			}
			if (storeNextSize) {
				sizeStoringInProgress = true;
				// Cleared at once, unlike storeNextLoc, which characters clears while it reads the
				// value.
				storeNextSize = false;
			}
		}
		
		public void characters(char[] ch, int start, int length) {
			String text = new String(ch, start, length);
			// In the playlists section, Track ID pairs are read as playlist members, not as songs.
			if (playlistScanInProgress) {
				// The Name check comes first so the key text itself is not appended to a name.
				if (curElement.equals(KEY_ELEMENT) && text.equals(PLAYLIST_NAME_VALUE)) {
					storeNextName = true;
				} else if (nameStoringInProgress) {
					curPlaylist += text;
					storeNextName = false;
				} else if (curElement.equals(KEY_ELEMENT) && text.equals(TRACK_ID_VALUE)){
					storeNextId = true;
				} else if (storeNextId && curElement.equals(ID_ELEMENT)){
					// Adds to the playlist named most recently; that name's element end has
					// already created the playlist.
					addToPlaylist(curPlaylist, Integer.parseInt(text));
					storeNextId = false;
				}
			} else if (curElement.equals(KEY_ELEMENT) && text.equals(TRACK_ID_VALUE)){
				storeNextId = true;
			} else if (curElement.equals(ID_ELEMENT) && storeNextId) {
				curSongId = Integer.parseInt(text);
				storeNextId = false;
			} else if (curElement.equals(KEY_ELEMENT) && text.equals(TRACK_LOC_VALUE)){
				storeNextLoc = true;
			} else if (locStoringInProgress) {
				curLoc += text;
				storeNextLoc = false;
			} else if (curElement.equals(KEY_ELEMENT) && text.equals("Playlists")){
				playlistScanInProgress = true;
			} else if (curElement.equals(KEY_ELEMENT) && text.equals(TRACK_SIZE_VALUE)) {
				storeNextSize = true;
			} else if (sizeStoringInProgress) {
				// A long is used so that sizes beyond int range still parse.
				curSize = Long.parseLong(text);
			}

		}
		
		public void endElement(String uri, String localName, String qName) {
			// The song is stored when its location ends, so its id and size must already have been
			// read.
			if (locStoringInProgress) {
				locStoringInProgress = false;
				try {
					tracks.put(curSongId, new Song(curSongId, curLoc, curSize));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					System.out.println("Location: " + curLoc);
					e.printStackTrace();
				}
				// Cleared even after a failure, so the next location does not append to this one.
				curLoc = "";
			}
			// Creating the playlist at the name's end means it exists before its Track ID entries
			// are read.
			if (nameStoringInProgress) {
				nameStoringInProgress = false;
				createPlaylist(curPlaylist);
			} else if (curElement.equals(ID_ELEMENT) && sizeStoringInProgress) {
				sizeStoringInProgress = false;
			}
		}
	}
	
	/**
	 * Builds a reduced library plist from the selected songs and the playlists marked to sync,
	 * using the same key and value element layout that LibraryParser reads.
	 */
	private class LibraryWriter {
		private DocumentBuilder builder;
		
		public LibraryWriter() {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		public String generateLibrary() {
			Document doc = builder.newDocument();
			// The root holds alternating key and value children: a Tracks key with a dict, then a
			// Playlists key with an array.
			Element plist = doc.createElement("plist");
			plist.setAttribute("version", "1.0");
			Element tracksKey = doc.createElement("key");
			tracksKey.appendChild(doc.createTextNode("Tracks"));
			plist.appendChild(tracksKey);
			Element tracklist = doc.createElement("dict");
			
			// Each song becomes a key holding its id, followed by a dict of Track ID, Size and
			// Location; for id 7 the key text is "7".
			for (int id : getSelectedTracks().keySet()) {
				Element trackIdKey = doc.createElement("key");
				trackIdKey.appendChild(doc.createTextNode(id + ""));
				tracklist.appendChild(trackIdKey);
				Element trackDict = doc.createElement("dict");
				Element trackDictIdKey = doc.createElement("key");
				trackDictIdKey.appendChild(doc.createTextNode("Track ID"));
				Element trackDictIdVal = doc.createElement("integer");
				trackDictIdVal.appendChild(doc.createTextNode(id + ""));
				trackDict.appendChild(trackDictIdKey);
				trackDict.appendChild(trackDictIdVal);
				Element trackDictSizeKey = doc.createElement("key");
				trackDictSizeKey.appendChild(doc.createTextNode("Size"));
				Element trackDictSizeVal = doc.createElement("integer");
				trackDictSizeVal.appendChild(doc.createTextNode(getSelectedTracks().get(id).getSize() + ""));
				trackDict.appendChild(trackDictSizeKey);
				trackDict.appendChild(trackDictSizeVal);
				Element trackDictLocKey = doc.createElement("key");
				trackDictLocKey.appendChild(doc.createTextNode("Location"));
				Element trackDictLocVal = doc.createElement("string");
				trackDictLocVal.appendChild(doc.createTextNode(getSelectedTracks().get(id).getEncodedLocation()));
				trackDict.appendChild(trackDictLocKey);
				trackDict.appendChild(trackDictLocVal);
				tracklist.appendChild(trackDict);
			}
			plist.appendChild(tracklist);
			
			Element playlistsKey = doc.createElement("key");
			playlistsKey.appendChild(doc.createTextNode("Playlists"));
			plist.appendChild(playlistsKey);
			Element playlistArray = doc.createElement("array");
			
			// Unlike getSelectedTracks, this writes only playlists with their own sync flag set,
			// even when wholeLibrarySync is on.
			for (String playlistname : playlists.keySet()) {
				if (playlists.get(playlistname) != null && playlists.get(playlistname).toBeSynced()) {
					Element playlistsDict = doc.createElement("dict");
					Element playlistNameKey = doc.createElement("key");
					playlistNameKey.appendChild(doc.createTextNode("Name"));
					playlistsDict.appendChild(playlistNameKey);
					Element playlistName = doc.createElement("string");
					playlistName.appendChild(doc.createTextNode(playlistname));
					playlistsDict.appendChild(playlistName);
					Element playlistTrackArray = doc.createElement("array");
					// Ids are written as the playlist lists them, with no check against tracks.
					for (int id : playlists.get(playlistname).getSongs()) {
						Element playlistSongDict = doc.createElement("dict");
						Element playlistSongKey = doc.createElement("key");
						playlistSongKey.appendChild(doc.createTextNode("Track ID"));
						playlistSongDict.appendChild(playlistSongKey);
						Element playlistSongValue = doc.createElement("integer");
						playlistSongValue.appendChild(doc.createTextNode(id + ""));
						playlistSongDict.appendChild(playlistSongValue);
						playlistTrackArray.appendChild(playlistSongDict);
					}
					playlistsDict.appendChild(playlistTrackArray);
					playlistArray.appendChild(playlistsDict);
				}
			}
			plist.appendChild(playlistArray);
			doc.appendChild(plist);
			// Transform the DOM tree to an XML output
			try {
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();
				// Keeps the XML declaration and indents the output.
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				trans.setOutputProperty(OutputKeys.INDENT, "yes");
				trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				trans.transform(source, result);
				return sw.toString();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (TransformerFactoryConfigurationError e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			// Reached only when setting up or running the transform fails.
			return null;
		}
	}
}
