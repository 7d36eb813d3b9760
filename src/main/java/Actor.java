/** A game object: hero, enemy or level object, with its box, combat values and AI. */
public class Actor extends AnimatedSprite {
   /** Marker kinds of a cell: the two corners of the attack box, and the combo window. */
   private static final int BOX_CORNER_A = 1;
   /**
    * COMBO_WINDOW only needs to appear in the frame; its coordinates are ignored.
    */
   private static final int BOX_CORNER_B = 2;
   private static final int COMBO_WINDOW = 3;

   /** Marker records of the current cell, 4 ints each. */
   private static final int[] events = new int[64];

   public byte type;
   public byte id;
   public byte group;
   public short param;
   /** Current action (animation index). */
   public int state;
   public int initialState;
   public int savedState;
   public byte clearing;
   public boolean active;
   public boolean visible = true;
   public boolean removable;
   public boolean held;

   /** Spawn point (level start, checkpoint or respawn). */
   public short spawnX;
   public short spawnY;
   public boolean savedFacing;
   public boolean facingRight;

   /** Body box: left/top corner and size; halfWidth/halfHeight are half the size. */
   public int left;
   public int top;
   public int width;
   public int height;
   public int halfWidth;
   public int halfHeight;
   public boolean onGround;

   /** Attack box {x, y, w, h} relative to the position; valid while attackFrame > 0. */
   public int[] attackBox = new int[4];
   public int attackFrame;
   public boolean canChain;
   public int frameIndex;

   public boolean alive;
   public int health;
   public int damage;
   public int lives;
   public int maxHealth;
   public boolean weakened;
   public boolean hit;
   public boolean interruptible = true;
   public boolean stateChanged;
   public int hurtTimer;
   public int flashTimer;
   public int alertTimer;
   public int respawnTimer;
   public int respawnDelay;
   public int respawns;
   public boolean inArena;
   public int counter;

   /** Script run when the actor dies for good. */
   public Hit scene;

   /** AI state machine. */
   public StateMachine brain = new StateMachine();

   /** Plays an animation; the action is the animation index. */
   public void setAnimation(int animation) {
      super.setAnimation(animation);
      this.state = animation;
   }

   /** Advances the animation and counts down the hurt and flash timers; false once the animation has ended. */
   public final boolean animate(int delta) {
      // nothing else counts these down: a hit sets them (ms), the game tests them against 0
      if (this.hurtTimer > 0) {
         this.hurtTimer -= delta;
      }
      if (this.flashTimer > 0) {
         this.flashTimer -= delta;
      }
      return this.update(delta);
   }

   public final void setFacingRight(boolean right) {
      this.facingRight = right;
      // Transform bit 2 is the horizontal mirror in ActorLayer.transformX, so facing right draws
      // the art mirrored.
      this.setTransform(right ? 2 : 0);
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void setHeld(boolean held) {
      this.held = held;
   }

   public final int getSpeed() {
      // Speed is horizontal only, taken from the last step's x delta.
      return Math.abs(this.getDeltaX());
   }

   /** Frame count of the current animation. */
   public final int getFrameCount() {
      return this.getLibrary().frameCount(this.getAnimationIndex());
   }

   /** Puts the body box around the position (feet at the bottom centre) and tests the ground below it. */
   public final void updateBounds() {
      // The box hangs from the feet: posX 100, halfWidth 8, posY 50, height 30 give left 92, top
      // 20. halfWidth must be kept at width / 2 by whoever sets width.
      this.left = this.getPosX() - this.halfWidth;
      this.top = this.getPosY() - this.height;
      // With no collision map loaded, onGround is false. Otherwise a zero move one pixel below the
      // feet, across the full width, hits a cell with flag bit 1.
      this.onGround = CollisionMap.flags != null
            && CollisionMap.trace(this.left, this.getPosY() + 1, 0, 0, 1, true, this.width) >= 0;
   }

   /** Reads the attack box and the combo window from the markers of the current frame. */
   public final void updateHitbox() {
      // Reset before the library check, so an actor without a library never keeps an old attack
      // box.
      this.attackFrame = 0;
      this.canChain = false;
      if (this.getLibrary() == null) {
         return;
      }
      // events is static and shared by every actor, so the records must be read before another
      // actor polls.
      int count = this.pollEvents(events);
      int ax = 0;
      int ay = 0;
      int bx = 0;
      int by = 0;
      int corners = 0;
      // The array holds 16 records, so at most 16 are read even when count is larger.
      for (int i = 0; i < count && i < events.length >> 2; i++) {
         int kind = events[i << 2];
         if (kind == BOX_CORNER_A) {
            ax = events[(i << 2) + 1];
            ay = events[(i << 2) + 2];
            corners |= 1;
         } else if (kind == BOX_CORNER_B) {
            bx = events[(i << 2) + 1];
            by = events[(i << 2) + 2];
            corners |= 2;
         } else if (kind == COMBO_WINDOW) {
            this.canChain = true;
         }
      }
      // A box needs both corners; with only one, attackFrame stays 0 and attackBox keeps its old
      // values.
      if (corners == 3) {
         // Corners may come in any order: A (10,-20) and B (4,-8) give {4, -20, 6, 12}.
         this.attackBox[0] = Math.min(ax, bx);
         this.attackBox[1] = Math.min(ay, by);
         this.attackBox[2] = Math.abs(bx - ax);
         this.attackBox[3] = Math.abs(by - ay);
         this.attackFrame = 1;
      }
   }

   /** After a move: box, ground and attack box for the new frame. */
   public final void commitMove() {
      this.updateBounds();
      this.updateHitbox();
   }

}
