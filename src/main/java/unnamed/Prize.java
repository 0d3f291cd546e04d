/*
 * Falling pickups: spawn places the prize (posX is its horizontal centre, posY its bottom edge)
 * and starts a two-pass effect just below it. Each update drops it by fallSpeed until a wall tile
 * lies under its footprint, then snaps it to that tile row and stops it. paint blinks it through
 * an eight-step frame list, and deactivate also turns off any linked bullet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Prize extends Sprite2 {

  public byte prizeType;
  public Bullet linkedBullet = null;
  public int fallSpeed = 0;
  /**
   * Sub-frame index for each paint call, giving two frames of one image and then two of the other.
   */
  public byte[] blinkFrames = new byte[]{0, 0, 1, 1, 0, 0, 1, 1};  
  public int frameIndex = 0;

  public Prize() {
    this.active = false;
  }

  public final void spawn(int x, int y, byte type) {
    this.posX = x;
    this.posY = y;
    this.width = 22;
    this.height = 11;
    this.prizeType = type;
    this.fallSpeed = 7;
    this.active = true;

    Bullet.spawnBullet(this.posX - 1, this.posY + 8, 2, 12, 0);
  }

  public final void update() {
    boolean hit = false;
    this.posY += this.fallSpeed;

    // Columns are taken 2 px inside each side, so a prize just touching a wall beside it does not
    // snag.
    int colLeft = game.toTileX(this.posX - this.width / 2 + 2);
    int colRight = game.toTileX(this.posX + this.width / 2 - 2);
    int rowTop = game.toTileX(this.posY);

    for (int col = colLeft; col <= colRight; ++col) {
      int tile = game.getTileFlags(col, rowTop);
      if (Creature.isWallTile(tile, this.velY)) {
        hit = true;
        // Tiles are 16 px, so the bottom edge is placed on the top of the row it reached.
        this.posY = rowTop * 16;
        this.velY = 0;
        break;
      }
    }

    if (hit) {
      this.posY = rowTop * 16;
      this.velY = 0;
      this.fallSpeed = 0;
    }

  }

  public final void paint(Graphics g) {
    try {
      // Resets the clip to the full 240x320 area in case earlier drawing narrowed it.
      g.setClip(0, 0, 240, 320);

      // A prizeType of -1 keeps the prize active but draws nothing.
      if (this.prizeType == -1) {
        return;
      }

      // Post-increment with a wrap at the last index walks frameIndex 1,2,…,7,0, so it always
      // stays within blinkFrames.
      if (this.frameIndex++ >= this.blinkFrames.length - 1) {
        this.frameIndex = 0;
      }

      game.drawFrame(g, this.posX - game.cameraX - this.width / 2, this.posY - game.cameraY - this.height, 26, 11, this.blinkFrames[this.frameIndex], game.effectSprite[2]);
    } catch (Exception ex) {
      System.out.println(new StringBuffer("paint  prize ex = ").append(ex).toString());
    }

  }

  public final int[] getBounds() {
    // Anchored at bottom-centre to match how paint places the image.
    return new int[]{this.posX - this.width / 2, this.posY - this.height, this.width, this.height};
  }

  public final void deactivate() {
    this.active = false;
    if (this.linkedBullet != null) {
      this.linkedBullet.active = false;
    }

  }
}
