/*
 * Plays a frame-based animation whose timing, cells and per-frame offsets come from the packed
 * tables of an ActorLayer, and moves its own position by the change in offset on each update.
 * setLibrary must run before setAnimation, which resets the playback counters. update then
 * advances frames by elapsed ticks, picks which passed frame to show by priority, and shifts
 * posX/posY. render, draw and the bounds getters all turn the shown frame into a cell through
 * getCell. prevPosX/prevPosY keep the position from before the last update, so getDeltaX/getDeltaY
 * report that step's movement.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Sprite {
   private short animationIndex;
   private short currentFrame;
   /**
    * Loops still to play: a positive count goes down on each wrap, a negative one is never
    * decremented so the animation repeats forever, and zero means update no longer advances.
    */
   private byte loopsLeft;
   private short ticksInFrame;
   /**
    * Frame whose cell is drawn; it can differ from currentFrame when update passes several frames
    * and a higher-priority one wins.
    */
   private short shownFrame;
   private ActorLayer library;
   /**
    * Offset of the current playback point relative to the start of the loop; the next update moves
    * the position by the difference from this.
    */
   private short motionX;
   private short motionY;
   private byte transform;
   protected short posX;
   protected short posY;
   private short prevPosX;
   private short prevPosY;

   public final int collectEventsFrom(int[] events, int reserved) {
      int count = 0;
      if (this.library.frameCount(this.animationIndex) > 0) {
         // Returns 0 without asking the library when the animation has no frames; the reserved
         // argument is not passed on.
         count = this.library.collect(this.getCell(), this.transform, events, -1);
      }

      return count;
   }

   public final int pollEvents(int[] events) {
      int count = 0;
      if (this.library.frameCount(this.animationIndex) > 0) {
         count = this.library.collect(this.getCell(), this.transform, events);
      }

      return count;
   }

   public void setAnimation(int animation) {
      this.animationIndex = (short)animation;
      this.currentFrame = 0;
      // Bits 10-15 of the animation's info word, sign-extended, give the loop count.
      this.loopsLeft = (byte)(this.library.frameInfo[animation] << 16 >> 26);
      this.ticksInFrame = 0;
      this.motionX = 0;
      this.motionY = 0;
      this.shownFrame = 0;
   }

   public final int getAnimationIndex() {
      return this.animationIndex;
   }

   public final void setFrame(int frame) {
      // The upper 16 bits of the info word index this animation's first entry; each frameData word
      // holds the cell in bits 22-31, a signed x offset in bits 12-21 and a signed y offset in
      // bits 2-11.
      int data = this.library.frameData[(this.library.frameInfo[this.animationIndex] >>> 16) + frame];
      int offX = data << 10 >> 22;
      int offY = data << 20 >> 22;
      this.currentFrame = (short)frame;
      this.ticksInFrame = 0;
      // Motion is set to the frame's own offset, so the jump itself does not move posX/posY on the
      // next update.
      this.motionX = (short)offX;
      this.motionY = (short)offY;
      this.shownFrame = (short)frame;
   }

   public boolean update(int delta) {
      if (this.loopsLeft == 0) {
         this.prevPosX = this.posX;
         this.prevPosY = this.posY;
         return false;
      }

      // Leftover ticks are read unsigned and carried over, so short deltas add up until they cover
      // a frame's duration.
      int ticks = delta + (this.ticksInFrame & '\uffff');
      int info = this.library.frameInfo[this.animationIndex];
      int base = info >>> 16;
      int frameTotal;
      // The low 10 bits give the frame count; an animation with no frames stays where it is.
      if ((frameTotal = info & 1023) == 0) {
         return false;
      }

      short keyFrame = this.currentFrame;
      // If the current frame was reached but not yet shown, a passed frame must match its priority
      // to replace it; otherwise any passed frame may replace it.
      int keyPriority = this.currentFrame != this.shownFrame ? this.library.frameFlags[base + keyFrame] >> 6 & 3 : 0;
      char duration;
      // Frame flag bits 0-5 index the duration table and bits 6-7 hold the display priority.
      // Example: with durations of 10 and 25 ticks, two frames are passed and 5 ticks are left.
      while(ticks >= (duration = this.library.frameDurations[this.library.frameFlags[base + this.currentFrame] & 63])) {
         ticks -= duration;
         if (++this.currentFrame == frameTotal) {
            // On the final wrap of a finite count, playback stops on the last frame with its whole
            // duration elapsed.
            if (this.loopsLeft > 0 && --this.loopsLeft == 0) {
               --this.currentFrame;
               ticks = duration;
               break;
            }

            this.currentFrame = 0;
            // Subtracting the last frame's offset rebases motion, so frame 0 of the next loop
            // carries on from where the previous loop ended instead of snapping back.
            int last = this.library.frameData[base + (frameTotal - 1)];
            this.motionX -= last << 10 >> 22;
            this.motionY -= last << 20 >> 22;
         }

         int priority;
         if ((priority = this.library.frameFlags[base + this.currentFrame] >> 6 & 3) < keyPriority) {
            continue;
         }

         keyPriority = priority;
         keyFrame = this.currentFrame;
         // A priority-3 frame stops advancing at once; the unspent ticks stay in ticksInFrame for
         // the next update.
         if (priority == 3) {
            break;
         }
      }

      int data = this.library.frameData[base + this.currentFrame];
      int offX = data << 10 >> 22;
      int offY = data << 20 >> 22;
      // interpolate the offset towards the next frame
      if ((data & 3) > 0 && this.loopsLeft != 0 && (this.currentFrame + 1 != frameTotal || this.loopsLeft != 1)) {
         int nextBaseX;
         int nextBaseY;
         int nextFrame;
         if (this.currentFrame + 1 == frameTotal) {
            // Frame 0's offset is relative to the rebased origin, so the target after a wrap is
            // this frame's offset plus frame 0's.
            int current = this.library.frameData[base + this.currentFrame];
            nextBaseX = current << 10 >> 22;
            nextBaseY = current << 20 >> 22;
            nextFrame = 0;
         } else {
            nextBaseX = 0;
            nextBaseY = 0;
            nextFrame = this.currentFrame + 1;
         }

         int next = this.library.frameData[base + nextFrame];
         int targetX = nextBaseX + (next << 10 >> 22);
         int targetY = nextBaseY + (next << 20 >> 22);
         // Fraction of the frame elapsed, in 12-bit fixed point: 5 ticks of a 10-tick duration
         // give 2048, so an offset of 0 heading for a target of 8 becomes 4.
         int progress = (ticks << 12) / duration;
         offX += (targetX - offX) * progress >> 12;
         offY += (targetY - offY) * progress >> 12;
      }

      short moveX = (short)(offX - this.motionX);
      short moveY = (short)(offY - this.motionY);
      this.ticksInFrame = (short)ticks;
      this.motionX = (short)offX;
      this.motionY = (short)offY;
      this.shownFrame = keyFrame;
      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      // The step goes through ActorLayer's transform mapping with this sprite's transform before
      // it is added.
      this.posX += ActorLayer.transformX(moveX, moveY, 0, 0, this.transform);
      this.posY += ActorLayer.transformY(moveX, moveY, 0, 0, this.transform);
      // True while more loops remain; false once a finite count has run out.
      return this.loopsLeft != 0;
   }

   public final void render(Graphics graphics) {
      if (this.library.frameCount(this.animationIndex) != 0) {
         this.library.drawFrame(graphics, this.getCell(), this.posX, this.posY, this.transform);
      }
   }

   public final void draw(Graphics graphics, int x, int y, int transform) {
      this.posX += x;
      this.posY += y;
      // The offset and the XORed transform apply only to this render and are then undone; XORing
      // the same bits twice restores the original transform.
      this.transform ^= transform;
      this.render(graphics);
      this.posX -= x;
      this.posY -= y;
      this.transform ^= transform;
   }

   public final int getX(int transform) {
      return this.library.getSprite(this.getCell()).getX(transform);
   }

   public final int getY(int transform) {
      return this.library.getSprite(this.getCell()).getY(transform);
   }

   public final int getWidth(int transform) {
      return this.library.getSprite(this.getCell()).getWidth(transform);
   }

   public final int getHeight(int transform) {
      return this.library.getSprite(this.getCell()).getHeight(transform);
   }

   public final int getDeltaX() {
      return this.posX - this.prevPosX;
   }

   public final int getDeltaY() {
      return this.posY - this.prevPosY;
   }

   public final int getCell() {
      // The cell index is the top 10 bits of the shown frame's data word.
      int index = (this.library.frameInfo[this.animationIndex] >>> 16) + this.shownFrame;
      return this.library.frameData[index] >>> 22;
   }

   public final int getPosX() {
      return this.posX;
   }

   public final void setPosX(int x) {
      this.posX = (short)x;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final void setPosY(int y) {
      this.posY = (short)y;
   }

   public final int getTransform() {
      return this.transform;
   }

   public final void setTransform(int flags) {
      this.transform = (byte)flags;
   }

   public final ActorLayer getLibrary() {
      return this.library;
   }

   public final void setLibrary(ActorLayer library) {
      this.library = library;
   }

}
