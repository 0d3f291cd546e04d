/*
 * Pooled short-lived animated effects: each spawn method takes an inactive slot from the game's
 * shot pool, places it and restarts its animation, and paint both draws and ends it. update does
 * nothing, so a bullet's whole lifetime runs in paint: wrap the frame, draw each piece relative to
 * the camera, step the frame, and count finished passes. The static facing value is shared by
 * every bullet and is set to 1 on each spawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Sprite2 {

  /**
   * Animation passes left before the bullet turns itself off; a negative value is never
   * decremented, so that bullet loops until something else deactivates it.
   */
  public short repeatsLeft;
  public static byte facing;

  public Bullet() {
    this.active = false;
  }

  public static final void spawnBullet(int x, int y, int v, int lvl, int anim) {
    // When every slot in the pool is active the request is dropped without notice.
    Bullet b = (Bullet) game.findInactive(game.shots);
    if (b == null) {
      return;
    }

    b.posX = x;
    b.posY = y;
    b.spriteSet = lvl;
    b.repeatsLeft = (short) v;
    b.animId = (byte) anim;
    facing = 1;
    b.active = true;
    b.frameStep = 0;
  }

  public static final void spawnBulletFrom(int x, int y, int v, int lvl, int anim, Sprite2 o) {
    Bullet b = (Bullet) game.findInactive(game.shots);
    if (b == null) {
      return;
    }

    b.posX = x;
    b.posY = y;
    b.spriteSet = lvl;
    b.repeatsLeft = (short) v;
    b.animId = (byte) anim;
    facing = 1;
    b.active = true;
    b.frameStep = 0;
  }

  public final int[] getBounds() {
    return super.getBounds();
  }

  public final void update() {
  }

  public final void paint(Graphics g) {

    if (!this.active) {
      return;
    } else {
      // Wraps frameStep back to 0 once it has run past the sequence, so frameId below is always a
      // valid frame.
      this.nextFrame();
      int i = 0;
      int offsetY = 0;
      byte flip = 0;
      short[] frame = ResourceLoader.frameLayouts[this.spriteSet][this.frameId];

      for (i = 0; i < frame.length / 4; ++i) {
        // A layout holds four shorts per piece: image id and 1-based clip index (their signs pick
        // the flip), then x and y offsets.
        short[] spr = ResourceLoader.frameClips[this.spriteSet][Math.abs(frame[i * 4 + 1]) - 1];
        offsetY = this.posY + frame[i * 4 + 3] - game.cameraY;
        flip = quadrantOf(frame[i * 4], frame[i * 4 + 1]);
        Image img = this.getImage(Math.abs(frame[i * 4]));
        if (img != null) {
          // Any facing other than 1 mirrors the piece: the offset is subtracted and the clip width
          // (spr[2]) removed so it lands left of posX.
          ResourceLoader.drawSprite(g, spr, facing == 1 ? this.posX + frame[i * 4 + 2] - game.cameraX : this.posX - frame[i * 4 + 2] - spr[2] - game.cameraX, offsetY, flip, img);
        }
      }

      // On these level 13 animations and frames, the player's frameStep advances once more and
      // hitFrameId is reset.
      if (this.spriteSet == 13 && this.animId == 4 || this.spriteSet == 13 && this.animId == 3 || this.spriteSet == 13 && this.animId == 5) {
        if (this.frameId == 10 || this.frameId == 16 || this.frameId == 20) {
          game.player.hitFrameId = -1;
          ++game.player.frameStep;
        }
      }

      ++this.frameStep;
      // The check runs only after the last step, so v=2 survives the first pass (2→1) and ends on
      // the second (1→0); v of 0 or 1 both give one pass.
      if (this.repeatsLeft >= 0 && this.frameStep > ResourceLoader.animSequences[this.spriteSet][this.animId].length - 1 && --this.repeatsLeft <= 0) {
        this.active = false;
      }

    }
  }
}
