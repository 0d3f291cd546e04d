/*
 * Base for all pooled sprites: holds position, velocity, size and animation state, plus the static
 * game and loader context that setContext must fill before any sprite is updated or drawn.
 * Animation is a per-sprite-set table of sequences: frameStep indexes the sequence to give
 * frameId, and frameId picks a layout of pieces, four shorts each. Drawing calls nextFrame to wrap
 * the step before reading it and advances frameStep after. Static rectangle helpers work on {x, y,
 * w, h} arrays and are used for collision and view checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite2 {

  /**
   * Index into this sprite set's animation sequences; it also selects the bounds entries.
   */
  public short animId;
  public short frameId;
  /**
   * Position within the current sequence; paint methods advance it and nextFrame wraps it.
   */
  public short frameStep;

  public int posX;
  public int posY;
  public int drawX = 0;
  public int drawY = 0;
  public int spriteSet;
  public boolean active;
  public boolean visible = true;
  public short[] animFrames;

  public int velX;
  public int velY;

  public short width;
  public short height;
  public int prevX;
  public int prevY;
 
  public static GameCanvas game;
  public static ResourceLoader data;

  public static final void setContext(GameCanvas canvas, ResourceLoader loader) {
    game = canvas;
    data = loader;
  }

  public static final boolean hitsRect(int x, int y, int w, int h, int[] rect) {
    if (rect == null) {
      return false;
    }
    // Strict comparisons mean shared edges do not count: {0,0,10,10} and x=10 give 10 > 10 false,
    // so no hit.
    return x < rect[0] + rect[2] && x + w > rect[0] && y < rect[1] + rect[3] && y + h > rect[1];
  }

   public static final boolean rectsIntersect(int[] first, int[] second) {
    if (first == null || second == null) {
      return false;
    }
     return first[0] < second[0] + second[2] && first[0] + first[2] > second[0] && first[1] < second[1] + second[3] && first[1] + first[3] > second[1];
  }

  public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Allocates two arrays on every call.
    return rectsIntersect(new int[]{x1, y1, w1, h1}, new int[]{x2, y2, w2, h2});
  }

  /**
   * Offset and size come from per-sprite-set tables with two entries per animation, so animId 3 reads
   * entries 6 and 7.
   */
  public int[] getBounds() {
    return new int[]{this.posX + ResourceLoader.boundsOffsets[this.spriteSet][this.animId << 1], this.posY + ResourceLoader.boundsOffsets[this.spriteSet][(this.animId << 1) + 1], ResourceLoader.boundsSizes[this.spriteSet][this.animId << 1], ResourceLoader.boundsSizes[this.spriteSet][(this.animId << 1) + 1]};
  }

  // Encodes the signs of the two values as a drawing transform index.
  public static final byte quadrantOf(int v, int v1) {
    // For example (-3, 5) falls through to the last branch and gives 2, while (-3, -5) gives 3.
    if (v >= 0 && v1 >= 0) {
      return 0;
    } else if (v >= 0 && v1 < 0) {
      return 1;
    } else {
      return (byte) (v < 0 && v1 >= 0 ? 2 : 3);
    }
  }

  public final void setAnim(int v) {
    this.frameStep = 0;
    // The first frame is read with v before animId is set, so a following nextFrame uses the new
    // sequence.
    this.frameId = ResourceLoader.animSequences[this.spriteSet][v][this.frameStep];
    this.animId = (byte) v;
  }

  public final void nextFrame() {
    // Steps past the end restart at 0, so a three-frame sequence shows steps 0,1,2,0,1,…
    if (this.frameStep > ResourceLoader.animSequences[this.spriteSet][this.animId].length - 1) {
      this.frameStep = 0;
    }

    this.frameId = ResourceLoader.animSequences[this.spriteSet][this.animId][this.frameStep];
  }

  public byte getFlipMode() {
    // 0 draws normally; subclasses may return 1 for a horizontal mirror or 2 for the vertical
    // variant in paint; other values draw nothing.
    return 0;
  }

  /**
   * Hook called before each piece is drawn, after drawX and drawY are set for it.
   */
  public void onAnimEnd() {
  }

  public abstract void update();

  public void paint(Graphics g) {
    if (this.visible) {
      this.nextFrame();
      int i = 0;
      byte flip = 0;
      short[] frame = ResourceLoader.frameLayouts[this.spriteSet][this.frameId];

      for (i = 0; i < frame.length / 4; ++i) {
        short[] spr = ResourceLoader.frameClips[this.spriteSet][Math.abs(frame[i * 4 + 1]) - 1];
        flip = quadrantOf(frame[i * 4], frame[i * 4 + 1]);
        int picId = Math.abs(frame[i * 4]);
        Image img = game.commonSprite[picId];
        if (img == null) {
          System.out.println(new StringBuffer("PIC NOT EXIST picId = ").append(picId).append(" SP = ").append(game.levelId + 1).toString());
        } else {
          if (img != null) {
            switch (this.getFlipMode()) {
              case 0:
                this.drawX = this.posX + frame[i * 4 + 2] - game.cameraX;
                this.drawY = this.posY + frame[i * 4 + 3] - game.cameraY;
                this.onAnimEnd();
                ResourceLoader.drawSprite(g, spr, this.drawX, this.drawY, flip, img);
                break;
              case 1:
                // The mirror negates the x offset and subtracts the clip width (spr[2]), so the
                // piece ends at posX minus its offset.
                this.drawX = this.posX - frame[i * 4 + 2] - spr[2] - game.cameraX;
                this.drawY = this.posY + frame[i * 4 + 3] - game.cameraY;
                this.onAnimEnd();
                ResourceLoader.drawSpriteFlipped(g, spr, this.drawX, this.drawY, flip, img);
                break;
              case 2:
                this.drawX = this.posX + frame[i * 4 + 2] - game.cameraX;
                // Vertical counterpart: the y offset is negated and the clip height (spr[3])
                // subtracted.
                this.drawY = this.posY - frame[i * 4 + 3] - spr[3] - game.cameraY;
                this.onAnimEnd();
                ResourceLoader.drawSpriteRotated(g, spr, this.drawX, this.drawY, flip, img);
            }
          }
        }
      }
    }

    // Runs even when the sprite is not visible, so hidden sprites keep their animation timing.
    ++this.frameStep;
  }

  public final Image getImage(int picId) {
    Image img = null;
    switch (picId) {
      // Image id 50 always resolves to null, so such pieces are logged and skipped by callers that
      // test for null.
      case 50:
        img = null;
        break;
      default:
        img = game.commonSprite[picId];
    }

    if (img != null) {
      return img;
    } else {
      System.out.println(new StringBuffer("PIC NOT EXIST picId = ").append(picId).append(" SP = ").append(game.levelId + 1).toString());
      return null;
    }
  }

}
