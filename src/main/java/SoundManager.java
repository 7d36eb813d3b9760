/*
 * Holds up to five realized media Players, one per slot, and plays at most one at a time.
 * loadSound fills a slot from a resource whose stored type byte picks the content type. play
 * starts a slot only if sound is on and its priority is not below that of the one playing,
 * stopping that one first. Methods that touch players synchronize on the manager, and after close
 * every slot is released and load and play do nothing. The sound on/off state is read from and
 * written to the owning GameCanvas.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
   private GameCanvas owner;
   private int channelCount;
   /**
    * Volatile because isSoundOn reads it without taking the lock.
    */
   private volatile boolean closed;
   private int currentIndex;
   private int[] loopCounts;
   /**
    * Per-slot priority: a slot may interrupt the current one only if its value is at least as
    * high.
    */
   private int[] playOrder;
   private int pendingIndex;
   private Player[] players;
   private Player currentPlayer;
   /**
    * Level from 0 to 100, applied through VolumeControl to each player when it is created.
    */
   private static int volume = 70;

   public final synchronized void close() {
      if (!this.closed) {
         this.closed = true;
         this.releasePlayer(-1);
      }

   }

   private boolean isSoundOn() {
      return !this.closed && this.owner.soundOn;
   }

   public final void enableSound(boolean enable) {
      // Toggling stops playback and calls owner.finish before the flag is flipped; a call with the
      // current state does nothing.
      if (enable != this.isSoundOn()) {
         this.stop();
         this.owner.finish();
         this.owner.soundOn = enable;
      }

   }

   public final synchronized void loadSound(int slot, int resourceId, int mode, int option) {
      if (!this.closed) {
         if (this.players[slot] != null) {
            this.releasePlayer(slot);
         }

         // A loop count of -1 makes the player repeat until stopped; every slot gets priority 1,
         // so any new play interrupts the current one.
         this.loopCounts[slot] = -1;
         this.playOrder[slot] = 1;

         try {
            this.players[slot] = createPlayer(resourceId);
         } catch (Exception e) {
         }

      }
   }

   private static Player createPlayer(int resourceId) {
      Player player = null;

      try {
         byte[] bytes = ResourceLoader.loadRaw(resourceId);
         byte type;
         // soundTypes belongs to the bank that loadRaw just selected, so it is indexed with the
         // id's low 10 bits; unknown types fall back to MIDI.
         String contentType = (type = ResourceLoader.soundTypes[resourceId & 1023]) == 1 ? "audio/x-wav" : (type == 2 ? "audio/mpeg" : (type == 3 ? "audio/amr" : (type == 8 ? "audio/x-tone-seq" : (type == 9 ? "audio/imelody" : "audio/midi"))));
         (player = Manager.createPlayer(new ByteArrayInputStream(bytes), contentType)).realize();
         VolumeControl control;
         if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
            control.setLevel(volume);
         }
      } catch (Exception e) {
      }

      // Null when loading, creating or realizing fails; play then skips the slot.
      return player;
   }

   private synchronized void releasePlayer(int slot) {
      if (slot == -1) {
         for(int i = 0; i < this.channelCount; ++i) {
            this.releasePlayer(i);
         }

      } else {
         // Stopping first keeps currentPlayer from pointing at a player about to be closed.
         if (this.pendingIndex == slot || this.currentIndex == slot) {
            this.stop();
         }

         if (this.players[slot] != null) {
            this.players[slot].close();
            this.players[slot] = null;
         }

      }
   }

   public final synchronized void play(int slot) {
      // Example: with a priority-2 slot playing, a slot at priority 1 is ignored, while one at 2
      // or more replaces it.
      if (this.isSoundOn() && (this.currentIndex < 0 || this.playOrder[this.currentIndex] <= this.playOrder[slot])) {
         if (this.currentIndex >= 0) {
            this.stop();
         }

         Player player = this.players[slot];
         // Cleared first, so a slot without a player leaves nothing marked as playing.
         this.currentIndex = -1;
         if (player != null) {
            try {
               player.setLoopCount(this.loopCounts[slot]);
            } catch (Exception e) {
            }

            try {
               player.start();
            } catch (Exception e) {
            }

            this.currentPlayer = player;
            this.currentIndex = slot;
         }
      }
   }

   public final synchronized void stop() {
      if (this.currentPlayer != null) {
         try {
            // Only a started player is stopped; any error is swallowed and the reference is
            // dropped regardless.
            if (this.currentPlayer.getState() == Player.STARTED) {
               this.currentPlayer.stop();
            }
         } catch (Throwable e) {
         }

         this.currentPlayer = null;
      }

      this.currentIndex = -1;
      this.pendingIndex = -1;
   }

   public SoundManager(GameCanvas owner, int options) {
      this.owner = owner;
      this.pendingIndex = this.currentIndex = -1;
      this.players = new Player[this.channelCount = 5];
      this.loopCounts = new int[this.channelCount];
      this.playOrder = new int[this.channelCount];
      // The constructor registers itself with the owner.
      owner.soundManager = this;
   }

}
