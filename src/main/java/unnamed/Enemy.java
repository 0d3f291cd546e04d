/*
 * Pooled moving sprites whose motion depends on moveType: 2 flies ballistically with gravity, 4
 * travels sideways and then slows or turns back, and any other type moves outward from its start
 * point along an angle. After moving, update runs the landing check and retires the sprite once
 * its bounds leave the view, telling the player it may cast again. The obtain methods fill an
 * inactive slot from a caller-supplied pool and also reset the static launchCount, maxJump and
 * pendingDelay, which all enemies share. paint has no active check, so callers must skip inactive
 * enemies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite2 {

  /**
   * 2 is ballistic, 4 moves sideways with stop or return, and every other value is the radial
   * angle motion.
   */
  public byte moveType;
  public byte speed;
  public byte angleIndex;
  public short launchSpeed;
  public short startX;    
  public short startY;    
  public short baseOffset;    
  public static int pendingDelay;
  public static int launchCount = 0;
  public int originX;
  public int maxDist;
  public static int maxJump;
  /**
   * Phase for moveType 4: 1 outbound, 2 braking, 3 accelerating back, 4 stopped.
   */
  public byte state;

  public Enemy() {
    this.maxDist = 50;
    this.active = false;
  }

  public final void update() {
    try {
      switch (this.moveType) {
        case 2:
          this.posX += this.velX;
          this.posY += this.velY;
          if (this.moveType == 2) {
            // Gravity adds 2 to velY every tick, so a shot starting at velY -6 rises 6, 4, 2 and
            // then falls.
            this.velY += 2;
          }
          break;

        case 4:
          this.posX += this.velX;
          this.posY += this.velY;
          // This fires on every tick spent at or beyond maxDist (50 by default), so launchCount
          // climbs each tick; the first two such ticks stop the sprite and the third sends it back
          // at -maxJump.
          if (Math.abs(this.posX - this.originX) >= this.maxDist) {
            if (launchCount++ >= 2) {
              this.velX = -maxJump;
              this.state = 3;
            } else {
              this.velX = 0;
              this.state = 4;
            }
          }

          if (this.state == 1 && Math.abs(this.posX - this.originX) >= 30) {
            this.state = 2;
          }

          // Braking pushes velX 2 toward the opposite sign each tick; at exactly 0 it adds 2.
          if (this.state == 2) {
            if (this.velX > 0) {
              this.velX -= 2;
            } else {
              this.velX += 2;
            }
          }

          // Accelerates by 1 per tick in whatever direction velX already has, treating 0 as
          // negative.
          if (this.state == 3) {
            if (this.velX <= 0) {
              --this.velX;
            } else {
              ++this.velX;
            }
          }
          break;
        default:
          this.launchSpeed = (short) (this.launchSpeed + this.speed);
          // launchSpeed grows by speed each tick, so the distance from the start point grows too;
          // the +10 index shifts a 40-step sine cycle a quarter turn to get the cosine, and the
          // shift by 6 divides the product by 64.
          this.velX = this.launchSpeed * ResourceLoader.sinTable[this.angleIndex] >> 6;
          this.velY = this.launchSpeed * ResourceLoader.sinTable[(this.angleIndex + 10) % 40] >> 6;
          // Position is recomputed from the fixed start point each tick rather than accumulated,
          // so velX and velY hold the offset, not a per-tick step.
          this.posX = this.startX + this.velX;
          this.posY = this.startY + this.velY;
      }
    } catch (Exception ex) {
      // Movement errors are only logged; the landing and view checks below still run.
      System.out.println(new StringBuffer("update error ex = ").append(ex).toString());
    }

    this.landOnGround();
    if (!Sprite2.rectsIntersect(this.getBounds(), game.getViewRect())) {
      this.active = false;
      // Leaving the view both frees the slot and sets the player's readyToCast flag.
      game.player.readyToCast = true;
    }
  }

  private void landOnGround() {
    boolean blocked = false;
    int yb = 0;
    int col = 0;
    // Only sprites on animation 2 are checked against tiles; both tile coordinates go through
    // toTileX, and 16 is the tile size used to snap posY.
    if (this.animId == 2) {
      col = game.toTileX(this.posX - this.width / 2 + 2);
      yb = game.toTileX(this.posY);
      int tile = game.getTileFlags(col, yb);
      if (Creature.isHazardTile(tile, this.velY)) {
        blocked = true;
        this.posY = yb * 16;
        this.velY = 0;
      }

      if (blocked) {
        this.posY = yb * 16;
        this.velY = 0;
        this.speed = 0;
        this.active = false;
        // Landing retires the sprite and leaves a one-pass effect from sprite set 13, animation 9,
        // at the landing point.
        Bullet.spawnBulletFrom(this.posX, this.posY, 1, 13, 9, this);
      }

    }
  }

  public final void paint(Graphics g) {
    this.nextFrame();
    int offsetY = 0;
    byte flip = 0;
    int i = 0;
    short[] frame = ResourceLoader.frameLayouts[this.spriteSet][this.frameId];

    for (i = 0; i < frame.length / 4; ++i) {
      short[] spr = ResourceLoader.frameClips[this.spriteSet][Math.abs(frame[i * 4 + 1]) - 1];
      offsetY = this.posY + frame[i * 4 + 3] - game.cameraY;
      flip = quadrantOf(frame[i * 4], frame[i * 4 + 1]);
      Image img = game.commonSprite[Math.abs(frame[i * 4])];
      // A negative velX draws every piece mirrored, using the same clip width to shift it left of
      // posX.
      if (this.velX >= 0) {
        ResourceLoader.drawSprite(g, spr, this.posX + frame[i * 4 + 2] - game.cameraX, offsetY, flip, img);
      } else {
        ResourceLoader.drawSpriteFlipped(g, spr, this.posX - frame[i * 4 + 2] - ResourceLoader.frameClips[this.spriteSet][Math.abs(frame[i * 4 + 1]) - 1][2] - game.cameraX, offsetY, flip, img);
      }
    }

    ++this.frameStep;
  }

  public final int[] getBounds() {
    return super.getBounds();
  }

  public static final Enemy obtainEnemy(int cos, int vel, int off, int anim, int x, int y, int lvl, int frame, Enemy[] arr, int type) {
    Enemy e = (Enemy) game.findInactive(arr);
    if (e == null) {
      return null;
    }

    e.posX = x;
    e.posY = y;
    e.originX = e.posX;
    e.startX = (short) x;
    e.startY = (short) y;
    e.moveType = (byte) type;

    e.angleIndex = (byte) cos;
    // Velocities pass through a byte cast, so values outside -128..127 wrap around.
    e.velX = (byte) vel;
    e.velY = (byte) off;
    e.spriteSet = lvl;
    e.baseOffset = (byte) anim;
    e.animId = (byte) frame;
    e.active = true;
    return e;
  }

  public static final Enemy obtainTimedEnemy(int cos, int vel, int off, int x, int y, int lvl, int frame, Enemy[] arr, int type, int delay) {
    Enemy e = (Enemy) game.findInactive(arr);
    if (e == null) {
      return null;
    }

    e.posX = x;
    e.posY = y;
    e.originX = e.posX;
    e.startX = (short) x;
    e.startY = (short) y;
    e.moveType = (byte) type;

    e.angleIndex = (byte) cos;
    e.speed = (byte) vel;
    e.velX = e.speed;
    e.velY = 0;
    e.baseOffset = (byte) off;
    e.state = 1;
    e.launchSpeed = 5;
    // These statics are shared by all enemies, so a new timed enemy resets launchCount and maxJump
    // for any moveType 4 enemy already in flight.
    pendingDelay = delay;
    maxJump = e.speed;
    e.spriteSet = lvl;
    e.animId = (byte) frame;
    e.active = true;
    launchCount = 0;
    return e;
  }

  public static final Enemy obtainLaunchedEnemy(int cos, int vel, int off, int x, int y, int lvl, int frame, Enemy[] arr, int type) {
    Enemy e = (Enemy) game.findInactive(arr);
    if (e == null) {
      return null;
    }

    e.posX = x;
    e.posY = y;
    e.originX = e.posX;
    e.startX = (short) x;
    e.startY = (short) y;
    e.moveType = (byte) type;
    e.angleIndex = (byte) cos;
    e.speed = (byte) vel;
    e.velX = e.speed;
    e.baseOffset = (byte) off;
    e.state = 1;
    e.launchSpeed = 5;

    // The starting velocity is the angle vector at launchSpeed 5; it replaces the velX = speed set
    // just above.
    e.velX = e.launchSpeed * ResourceLoader.sinTable[e.angleIndex] >> 6;
    e.velY = e.launchSpeed * ResourceLoader.sinTable[(e.angleIndex + 10) % 40] >> 6;

    maxJump = e.speed;
    e.spriteSet = lvl;
    e.animId = (byte) frame;
    e.active = true;
    launchCount = 0;
    return e;
  }

}
