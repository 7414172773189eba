/*
 * Holds a named playlist as an ordered list of track ids, with a flag for whether it should be
 * synced that starts out true.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

   private String name;
   private boolean toBeSynced;
   private List<Integer> tracks;

   public Playlist(String name, List<Integer> tracks) {
      this.tracks = tracks;
      this.name = name;

      // A null list is replaced by an empty one so addSong never meets null; a given list is kept
      // as is, so addSong also changes the caller's list.
      if (this.tracks == null) {
         this.tracks = new ArrayList<Integer>();
      }

      toBeSynced = true;
   }

   public Playlist(String name) {
      this(name, null);
   }

   public String getName() {
      return name;
   }

   public void toBeSynced(boolean flag) {
      toBeSynced = flag;
   }

   public boolean toBeSynced() {
      return toBeSynced;
   }

   public void addSong(int id) {
      tracks.add(id);
   }

   public List<Integer> getSongs() {
      return tracks;
   }
}
