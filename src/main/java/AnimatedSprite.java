import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Sprite {
   private short animationIndex;
   private short elapsedTicks;
   private byte loopCount;
   private short tickCounter;
   private short frameCursor;
   private ActorLayer library;
   private short subX;
   private short subY;
   private byte flags;
   protected short posX;
   protected short posY;
   private short prevPosX;
   private short prevPosY;

   public final int collectEventsFrom(int[] events, int reserved) {
      int count = 0;
      if (this.library.frameCount(this.animationIndex) > 0) {
         count = this.library.collect(this.getCell(), this.flags, events, -1);
      }

      return count;
   }

   public final int pollEvents(int[] events) {
      int count = 0;
      if (this.library.frameCount(this.animationIndex) > 0) {
         count = this.library.collect(this.getCell(), this.flags, events);
      }

      return count;
   }

   public void setAnimation(int animation) {
      this.animationIndex = (short)animation;
      this.elapsedTicks = 0;
      this.loopCount = (byte)(this.library.frameInfo[animation] << 16 >> 26);
      this.tickCounter = 0;
      this.subX = 0;
      this.subY = 0;
      this.frameCursor = 0;
   }

   public final int getAnimationIndex() {
      return this.animationIndex;
   }

   public final void setFrame(int frame) {
      int data = this.library.frameData[(this.library.frameInfo[this.animationIndex] >>> 16) + frame];
      int offX = data << 10 >> 22;
      int offY = data << 20 >> 22;
      this.elapsedTicks = (short)frame;
      this.tickCounter = 0;
      this.subX = (short)offX;
      this.subY = (short)offY;
      this.frameCursor = (short)frame;
   }

   public boolean update(int delta) {
      if (this.loopCount == 0) {
         this.prevPosX = this.posX;
         this.prevPosY = this.posY;
         return false;
      }

      int ticks = delta + (this.tickCounter & '\uffff');
      int info = this.library.frameInfo[this.animationIndex];
      int base = info >>> 16;
      int frameTotal;
      if ((frameTotal = info & 1023) == 0) {
         return false;
      }

      short keyFrame = this.elapsedTicks;
      int keyPriority = this.elapsedTicks != this.frameCursor ? this.library.frameFlags[base + keyFrame] >> 6 & 3 : 0;
      char duration;
      while(ticks >= (duration = this.library.frameDurations[this.library.frameFlags[base + this.elapsedTicks] & 63])) {
         ticks -= duration;
         if (++this.elapsedTicks == frameTotal) {
            if (this.loopCount > 0 && --this.loopCount == 0) {
               --this.elapsedTicks;
               ticks = duration;
               break;
            }

            this.elapsedTicks = 0;
            int last = this.library.frameData[base + (frameTotal - 1)];
            this.subX -= last << 10 >> 22;
            this.subY -= last << 20 >> 22;
         }

         int priority;
         if ((priority = this.library.frameFlags[base + this.elapsedTicks] >> 6 & 3) < keyPriority) {
            continue;
         }

         keyPriority = priority;
         keyFrame = this.elapsedTicks;
         if (priority == 3) {
            break;
         }
      }

      int data = this.library.frameData[base + this.elapsedTicks];
      int offX = data << 10 >> 22;
      int offY = data << 20 >> 22;
      // interpolate the offset towards the next frame
      if ((data & 3) > 0 && this.loopCount != 0 && (this.elapsedTicks + 1 != frameTotal || this.loopCount != 1)) {
         int nextBaseX;
         int nextBaseY;
         int nextFrame;
         if (this.elapsedTicks + 1 == frameTotal) {
            int current = this.library.frameData[base + this.elapsedTicks];
            nextBaseX = current << 10 >> 22;
            nextBaseY = current << 20 >> 22;
            nextFrame = 0;
         } else {
            nextBaseX = 0;
            nextBaseY = 0;
            nextFrame = this.elapsedTicks + 1;
         }

         int next = this.library.frameData[base + nextFrame];
         int targetX = nextBaseX + (next << 10 >> 22);
         int targetY = nextBaseY + (next << 20 >> 22);
         int progress = (ticks << 12) / duration;
         offX += (targetX - offX) * progress >> 12;
         offY += (targetY - offY) * progress >> 12;
      }

      short moveX = (short)(offX - this.subX);
      short moveY = (short)(offY - this.subY);
      this.tickCounter = (short)ticks;
      this.subX = (short)offX;
      this.subY = (short)offY;
      this.frameCursor = keyFrame;
      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      this.posX += ActorLayer.transformX(moveX, moveY, 0, 0, this.flags);
      this.posY += ActorLayer.transformY(moveX, moveY, 0, 0, this.flags);
      return this.loopCount != 0;
   }

   public final void render(Graphics graphics) {
      if (this.library.frameCount(this.animationIndex) != 0) {
         this.library.drawFrame(graphics, this.getCell(), this.posX, this.posY, this.flags);
      }
   }

   public final void draw(Graphics graphics, int x, int y, int transform) {
      this.posX += x;
      this.posY += y;
      this.flags ^= transform;
      this.render(graphics);
      this.posX -= x;
      this.posY -= y;
      this.flags ^= transform;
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
      int index = (this.library.frameInfo[this.animationIndex] >>> 16) + this.frameCursor;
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
      return this.flags;
   }

   public final void setTransform(int flags) {
      this.flags = (byte)flags;
   }

   public final ActorLayer getLibrary() {
      return this.library;
   }

   public final void setLibrary(ActorLayer library) {
      this.library = library;
   }

}
