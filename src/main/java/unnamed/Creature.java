/*
 * Gives game creatures tile collision, platform riding, hit and attack boxes and piece-by-piece
 * drawing. Collision works on the pending position prevX/prevY rather than posX/posY:
 * getProbePoint turns corners of getHitBox(true) or the anchor into tile coordinates, and tryMove
 * checks the flags there and snaps prevX or prevY to a tile edge. tryAttach links a creature and a
 * PathMover both ways through attachTo and detach. tick drives the subclass script by calling
 * advanceScript, animate and isStepDone in a fixed order. Box sizes and offsets come from
 * ResourceLoader tables indexed by spriteSet, with two entries per animId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for moving sprites with tile collision, platform riding and facing bits. posY and prevY are
 * the feet line, and hit boxes extend upward from it.
 */
public abstract class Creature extends Sprite2 {

    /**
     * Bit 0 is the horizontal facing read by getFacing(0), where 1 draws unmirrored and puts boxes
     * to the right of the anchor; bit 1 is a second flag read through odd selectors.
     */
    public byte facingBits;
    public byte creatureType;
    public byte slopeIndex;
    public short health;
    public short defense;
    public short effectType;
    /**
     * Zero means idle; tick counts a nonzero timer up until it passes timerLimit, then clears
     * both.
     */
    public short timer;
    public short timerLimit;
    public short sequence;
    public short scriptStep;
    /**
     * Both this and Sprite2's visible flag must be true for paint to draw anything.
     */
    public boolean shown;
    /**
     * The platform this creature rides; tryAttach sets it and clears it again, and detach needs it
     * non-null.
     */
    public PathMover mover = null;
    public short[] stepData;
    public Image image = null;
    /**
     * Only -1 lets getPlayerAttackBox return a box.
     */
    public int hitFrameId = -1;

    {
        super.frameStep = 0;
        shown = true;
        super.visible = true;
    }

    /**
     * These three values are what tryMove's sideways pass stops at, together with -5 when moving
     * right.
     */
    public static final boolean isEmptyTile(int tile) {
        return tile == -1 || tile == -2 || tile == 0;
    }

    /**
     * Falling or standing (speedY >= 0) accepts four values, but rising accepts only -2 and 2, so
     * tiles 5 and -5 stop a creature from above and let it pass from below.
     */
    public static final boolean isSupportTile(int tile, int speedY) {
        if (speedY >= 0) {
            return tile == -2 || tile == 2 || tile == 5 || tile == -5;
        } else {
            return tile == -2 || tile == 2;
        }
    }

    /**
     * Like isSupportTile, but -2 never counts, and 5 and -5 count only when speedY is not
     * negative.
     */
    public static final boolean isWallTile(int tile, int speedY) {
        if (speedY >= 0) {
            return tile == 2 || tile == 5 || tile == -5;
        } else {
            return tile == 2;
        }
    }

    /**
     * Tile 2 counts in both directions; -2 counts only when speedY is zero or positive.
     */
    public static final boolean isHazardTile(int tile, int speedY) {
        if (speedY >= 0) {
            return tile == 2 || tile == -2;
        } else {
            return tile == 2;
        }
    }

    /**
     * Direction 0 resolves prevX, 1 resolves prevY, and anything else does nothing. Returns true
     * when prevX or prevY was snapped to a tile edge.
     */
    public boolean tryMove(int direction) {
        int hit = 0;
        if (direction == 0) {
            if (Sprite2.game.onSlope) {
                return false;
            }
            // Width plus offset of the box for this animation, so prevX + offset is the right edge
            // of the box when facing right.
            int offset = ResourceLoader.boxSizes[super.spriteSet][super.animId << 1] + ResourceLoader.boxOffsets[super.spriteSet][super.animId << 1];
            if (super.velX > 0) {
                int topRow = getProbePoint(2)[1];
                int bottomRow = getProbePoint(3)[1];
                // Rows come from the right-hand probes of the pending box, and columns run from
                // the current position's column to the pending leading column.
                int cTile = Sprite2.game.toTileX(super.prevX + offset);
                int cTile1 = Sprite2.game.toTileX(super.posX);
                // Below 8 pixels per tick only the leading column is checked; at 8 or more every
                // column between posX and the pending edge is scanned, so a fast move cannot skip
                // a wall.
                if (super.velX < 8) {
                    cTile1 = cTile;
                }
                for (int col = cTile1; col <= cTile; col++) {
                    for (int row = topRow; row <= bottomRow; row++) {
                        int tile = Sprite2.game.getTileFlags(col, row);
                        if (isEmptyTile(tile) || tile == -5) {
                            // Puts the leading edge on the tile's left side: column 5 with offset
                            // 12 gives prevX 68, edge at 80.
                            super.prevX = col * 16 - offset;
                            return true;
                        }
                    }
                }
                return false;
            }
            if (super.velX < 0) {
                int topRow = getProbePoint(0)[1];
                int bottomRow = getProbePoint(1)[1];
                int cTile = Sprite2.game.toTileX(super.prevX - offset);
                int cTile1 = Sprite2.game.toTileX(super.posX);
                // Mirror of the rightward pass: at -8 or faster the scan walks from posX's column
                // down to the pending leading column.
                if (super.velX > -8) {
                    cTile1 = cTile;
                }
                for (int col = cTile1; col >= cTile; col--) {
                    for (int row = topRow; row <= bottomRow; row++) {
                        int tile = Sprite2.game.getTileFlags(col, row);
                        if (isEmptyTile(tile)) {
                            // Leading edge lands on the tile's right side: column 5 with offset 12
                            // gives prevX 108, edge at 96.
                            super.prevX = (col + 1) * 16 + offset;
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        } else if (direction == 1) {
            if (super.velY >= 0) {
                int sy;
                int ey;
                // Starts from the tile under the anchor at the pending feet line.
                int snapPt[] = getProbePoint(5);
                sy = ey = snapPt[1];
                // The scanned rows widen with falling speed: below 16 only the feet row; 16 to 18
                // the row above and the feet row; 19 to 27 from one above to one below; 28 or more
                // goes back to one above through the feet row. For velY 20 and feet row 7 the loop
                // checks rows 6, 7 and 8.
                if (super.velY >= 16) {
                    sy = snapPt[1] - 1;
                }
                if (super.velY >= 19) {
                    ey = snapPt[1] + 1;
                }
                if (super.velY >= 28) {
                    ey = snapPt[1];
                }
                int col = snapPt[0];
                for (int row = sy; row <= ey; row++) {
                    int tile = Sprite2.game.getTileFlags(col, row);
                    if (!isSupportTile(tile, super.velY)) {
                        continue;
                    }
                    if (this instanceof Player2) {
                        // While the player's jump cooldown runs, the first supporting row ends the
                        // search with no snap, and later rows are not checked.
                        if (Player2.jumpCooldown == 0) {
                            // Feet snap to the top of the supporting row, e.g. row 7 gives prevY
                            // 112.
                            super.prevY = row * 16;
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        super.prevY = row * 16;
                        return true;
                    }
                }
                return false;
            } else { //tile collision, player hits head
                int snapPt[] = getProbePoint(6);
                int ey = snapPt[1];
                int sy = snapPt[1] + 1;
                // velY is negative in this branch, so this test always passes and sy is the head
                // row; the loop then checks the row below the head before the head row.
                if (super.velY <= 16) {
                    sy = snapPt[1];
                }
                int col = snapPt[0];
                for (int row = sy + 1; row >= ey; row--) {
                    int tile = Sprite2.game.getTileFlags(col, row);
                    if (!isSupportTile(tile, super.velY)) {
                        continue;
                    }
                    // Puts the head on the tile's underside: row 3 with box height 30 gives prevY
                    // 94, head at 64.
                    super.prevY = (row + 1) * 16 + ResourceLoader.boxSizes[super.spriteSet][super.animId * 2 + 1];
                    return true;
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares the exact flag value at one probe point, so flags that only share a category with
     * tileType do not match.
     */
    public final boolean isTileAt(int direction, int tileType) {
        int probePt[] = getProbePoint(direction);
        if (Sprite2.game.getTileFlags(probePt[0], probePt[1]) == tileType) {
            return true;
        }
        return false;
    }

    public abstract void update();

    public void paint(Graphics g) {
        if (shown && super.visible) {
            drawFrames(g);
        }
    }

    public void drawFrames(Graphics g) {
        short frames[] = ResourceLoader.drawGroups[super.spriteSet][super.frameId];
        // Each piece takes four shorts: a signed image index, a signed 1-based sizeTable entry, an
        // x offset and a y offset.
        int frameCount = frames.length / 4;
        int base = 0;
        // Allocated once per call and refilled for each piece before it is drawn.
        short params[] = new short[4];
        int camX = Sprite2.game.cameraX;
        int camY = Sprite2.game.cameraY;
        for (int i = 0; i < frameCount; i++) {
            base = i * 4;
            // The entry number is 1-based and each sizeTable entry holds four values, so entry 3
            // starts at index 8.
            int frameIdx = (Math.abs(frames[base + 1]) - 1) * 4;
            for (int k = 0; k < 4; k++) {
                params[k] = ResourceLoader.sizeTable[super.spriteSet][frameIdx + k];
            }
            // Facing left mirrors the piece about posX using its width params[2]: posX 100, x
            // offset 4, width 20 and camera 0 give 104 facing right and 76 facing left.
            super.drawX = getFacing((byte) 0) == 1
                ? super.posX + frames[base + 2] - camX
                : super.posX - frames[base + 2] - params[2] - camX;
            super.drawY = super.posY + frames[base + 3] - camY;
            // Both signed values are passed so quadrantOf can read their signs; the absolute
            // values are used as indexes.
            byte state = Sprite2.quadrantOf(frames[base], frames[base + 1]);
            image = Sprite2.game.itemSprite[Math.abs(frames[base])];
            // Type 2 with sprite set 3 draws every piece from item sprite 11 whatever the group
            // names.
            switch (creatureType) {
                case 2:
                    if (super.spriteSet == 3) {
                        image = Sprite2.game.itemSprite[11];
                    }
                    break;
            }
            // Runs once per piece, after the image is picked and before it is drawn.
            onAnimEnd();
            if (getFacing((byte) 0) == 1) {
                ResourceLoader.drawSprite(g, params, super.drawX, super.drawY, state, image);
            } else {
                ResourceLoader.drawSpriteFlipped(g, params, super.drawX, super.drawY, state, image);
            }
        }
    }

    public abstract void advanceScript();

    public abstract void animate(int animation);

    public final void tick() {
        // A finished step advances the script before this tick applies the step.
        if (isStepDone()) {
            advanceScript();
        }
        animate(scriptStep);
        if (timer != 0) {
            // The old value is compared before the increment: timer 1 with limit 3 is cleared on
            // the fourth tick, when 4 > 3.
            if (timer++ > timerLimit) {
                timer = 0;
                timerLimit = 0;
            }
        }
    }

    public abstract boolean isStepDone();

    public abstract void setState(byte state);

    public final int[] getBounds() {
        return null;
    }

    public final byte getModeCode(byte state) {
        // Only types 0 and 1 know a mode; both map state 0 to 0, and every other type or state
        // yields -1.
        switch (creatureType) {
            case 0:
                switch (state) {
                    case 0:
                        return 0;
                    default:
                        return -1;
                }
            case 1:
                switch (state) {
                    case 0:
                        return 0;
                    default:
                        return -1;
                }
        }
        return -1;
    }

    /**
     * Moves only the current position; prevX and prevY are left unchanged.
     */
    public final void shift(int x, int y) {
        super.posX += x;
        super.posY += y;
    }

    // useNext selects the pending position instead of the current one
    public final int[] getHitBox(boolean useNext) {
        int adj_x = 0;
        int adj_w = 0;
        int adj_y = 0;
        int referenceX = useNext ? super.prevX : super.posX;
        int referenceY = useNext ? super.prevY : super.posY;
        // Facing right the box starts offset pixels right of the anchor; facing left it ends
        // offset pixels left of it. Width 20, offset 4 and anchor 100 give x 104 facing right and
        // 76 facing left.
        int fx = (getFacing((byte) 0) == 1) ? ResourceLoader.boxOffsets[super.spriteSet][super.animId << 1] : -(ResourceLoader.boxSizes[super.spriteSet][super.animId << 1] + ResourceLoader.boxOffsets[super.spriteSet][super.animId << 1]);

        switch (super.spriteSet) {
            case 0:
                switch (super.animId) {
                    case 4:
                        // In frame 9 of animation 4 the box moves 10 pixels toward the facing
                        // side.
                        if (super.frameId == 9) adj_x = getFacing((byte) 0) == 1 ? 10 : -10;
                        // In frames 10 to 13 the returned top moves 16 pixels down and the height
                        // shrinks by 16, so the bottom stays on the feet line.
                        if (super.frameId == 10 || super.frameId == 11 || super.frameId == 12 || super.frameId == 13) adj_y = -16;
                        break;
                    case 5:
                        // Frame 9 of animation 5 narrows the box by 6 and moves it right by 6 or 2
                        // depending on facing.
                        if (super.frameId == 9) {
                            adj_w = getFacing((byte) 0) == 1 ? 6 : 6;
                            adj_x = getFacing((byte) 0) == 1 ? 6 : 2;
                        }
                        break;
                }
                break;
        }

        // Returns x, top, width and height, where the top is the reference y minus the box height
        // because the feet line is the bottom.
        return new int[]{referenceX + fx + adj_x,
                    referenceY - ResourceLoader.boxSizes[super.spriteSet][(super.animId << 1) + 1] - adj_y,
                    ResourceLoader.boxSizes[super.spriteSet][super.animId << 1] - adj_w, ResourceLoader.boxSizes[super.spriteSet][(super.animId << 1) + 1] + adj_y};
    }

    /**
     * Indexed by the player's variant, not this creature's sprite set, and yields a box only while
     * hitFrameId is -1. Also null when boxIndex is null, the animation has no entry, or attackSteps
     * marks this frame step -1.
     */
    public final int[] getPlayerAttackBox() {
        int tb[] = null;
        if (ResourceLoader.boxIndex == null) {
            return null;
        }
        int s = -1;
        if (hitFrameId == -1) {
            if ((s = ResourceLoader.boxIndex[Sprite2.game.player.variant][super.animId]) != -1) {
                if (ResourceLoader.attackSteps[Sprite2.game.player.variant][s][super.frameStep] != -1) {
                    tb = new int[4];
                } else {
                    return null;
                }
            } else {
                return null;
            }

            // attackBoxes entries hold an x offset, y offset, width and height relative to
            // posX/posY; facing left mirrors x, so x offset 10, width 30 and posX 100 give 110
            // facing right and 60 facing left.
            tb[0] = super.posX + ResourceLoader.attackBoxes[Sprite2.game.player.variant][s][0];
            tb[1] = super.posY + ResourceLoader.attackBoxes[Sprite2.game.player.variant][s][1];
            tb[2] = ResourceLoader.attackBoxes[Sprite2.game.player.variant][s][2];
            tb[3] = ResourceLoader.attackBoxes[Sprite2.game.player.variant][s][3];
            if (getFacing((byte) 0) == 0) {
                tb[0] = super.posX - ResourceLoader.attackBoxes[Sprite2.game.player.variant][s][0] - tb[2];
            }
            return tb;
        } else {
            return null;
        }
    }

    /**
     * Same as getPlayerAttackBox, but indexed by this creature's own sprite set and independent of
     * hitFrameId.
     */
    public final int[] getAttackBox() {
        int bb[] = null;
        if (ResourceLoader.boxIndex == null) {
            return null;
        }
        int s = -1;
        if ((s = ResourceLoader.boxIndex[super.spriteSet][super.animId]) != -1) {
            // attackSteps only gates the frame step; no value other than -1 changes the box.
            if (ResourceLoader.attackSteps[super.spriteSet][s][super.frameStep] != -1) {
                bb = new int[4];
            } else {
                return null;
            }
        } else {
            return null;
        }

        bb[0] = super.posX + ResourceLoader.attackBoxes[super.spriteSet][s][0];
        bb[1] = super.posY + ResourceLoader.attackBoxes[super.spriteSet][s][1];
        bb[2] = ResourceLoader.attackBoxes[super.spriteSet][s][2];
        bb[3] = ResourceLoader.attackBoxes[super.spriteSet][s][3];
        if (getFacing((byte) 0) == 0) {
            bb[0] = super.posX - ResourceLoader.attackBoxes[super.spriteSet][s][0] - bb[2];
        }
        return bb;
    }

    public final int[] getProbePoint(int direction) {
        // Uses the pending position, so probes test where the creature is about to be.
        int box[] = getHitBox(true);
        int sx = 0;
        int sy = 0;
        int ex = 0;
        int ey = 0;
        int nx = 0;
        int ny = 0;
        switch (direction) {
            case 0:      //top-left = UL
                nx = box[0];
                ny = box[1];
                break;
            case 1:      //bottom-left = LL
                nx = box[0];
                ny = box[1] + box[3] - 1;
                break;
            case 2:      //top-right = UR
                // Right probes use x + width, the first pixel past the box, while bottom probes
                // use y + height - 1, the last pixel row inside it.
                nx = box[0] + box[2];
                ny = box[1];
                break;
            case 3:      //bottom-right = LR
                nx = box[0] + box[2];
                ny = box[1] + box[3] - 1;
                break;
            case 4:      //one tile above the head
                // Directions 4 to 7 use the anchor x and measure from the feet at prevY.
                nx = super.prevX;
                ny = super.prevY - ResourceLoader.boxSizes[super.spriteSet][(super.animId << 1) + 1] - 16;
                break;
            case 5:      //feet
                nx = super.prevX;
                ny = super.prevY;
                break;
            case 6:      //head
                nx = super.prevX;
                ny = super.prevY - ResourceLoader.boxSizes[super.spriteSet][(super.animId << 1) + 1];
                break;
            case 7:      //one tile above the feet
                nx = super.prevX;
                ny = super.prevY - 16;
                break;
        }
        // An unknown direction leaves nx and ny at 0 and yields the tile for pixel (0, 0).
        return new int[]{Sprite2.game.toTileX(nx), Sprite2.game.toTileY(ny)};
    }

    /**
     * Does nothing without movingBlocks. Returns true only when a new attachment is made. An
     * existing one is dropped once the box leaves the platform or the feet sink more than 5 pixels
     * below its top.
     */
    public final boolean tryAttach() {
        if (Sprite2.game.movingBlocks != null) {
            if (!isAttached()) {
                PathMover platform = null;
                if ((platform = Sprite2.game.findMoverAt(getHitBox(true))) != null) {
                    // Platforms whose animId is 2 or 7 never take riders.
                    if (platform.animId == 2 || platform.animId == 7) {
                        return false;
                    }

                    // All three must hold: the creature is not rising, its current box does not
                    // meet the platform rectangle moved 5 pixels down, and its current feet are no
                    // more than 5 pixels below the platform top. With a top of 200, posY 205 still
                    // attaches and prevY becomes 201.
                    boolean case1 = (super.velY >= 0); //is moving down
                    boolean case2 = !Sprite2.hitsRect(platform.getBounds()[0], platform.getBounds()[1] + 5,
                                                    platform.getBounds()[2], platform.getBounds()[3], getHitBox(false));
                    boolean case3 = (super.posY <= platform.getBounds()[1] + 5);

                    if (case1 && case2 && case3) {
                        if (platform.moveKind == 11) {
                            platform.blinkOn = true;
                        }
                        attachTo(platform);
                        // For types 0 and 1 this sets state 0; other types pass -1 to setState.
                        setState(getModeCode((byte) 0));
                        super.prevY = platform.getBounds()[1] + 1;
                        return true;
                    }
                }
            } else {
                if (!Sprite2.rectsIntersect(getHitBox(false), mover.getBounds())
                    || super.posY > mover.getBounds()[1] + 5) {
                    detach();
                }
            }
        }
        return false;
    }

    public final void attachTo(PathMover m) {
        // The link is kept on both sides, so the platform can reach its rider and the rider its
        // platform.
        mover = m;
        mover.mover = this;
    }

    public final void detach() {
        // Requires an attachment; with mover null this throws.
        mover.mover = null;
        mover = null;
    }

    public final boolean isAttached() {
        return mover != null;
    }

    public final byte getFacing(byte sel) {
        // Even selectors read bit 0 and odd selectors read bit 1.
        if ((sel & 1) == 0) {
            return (byte) (facingBits & 1);
        } else {
            return (byte) ((facingBits >>> 1) & 1);
        }
    }

    public final void setFacingBits(byte sel, byte value) {
        setFacingBits(sel, value, 0);
    }

    public final void setFacingBits(byte sel, byte value, int ignored) {
        if ((sel & 1) == 0) {
            // Clears the chosen bit and ORs value in, so value must be 0 or 1; with selector 0, a
            // value of 2 would also set bit 1.
            facingBits &= 2;
            facingBits |= value;
        } else {
            facingBits &= 1;
            facingBits |= (value << 1);
        }
        // Every call on the player runs flipCameraOffset, even when the bit did not change.
        if (equals(Sprite2.game.player)) {
            Sprite2.game.flipCameraOffset();
        }
    }

    public final int signedByFacing(int val) {
        // The sign of the argument is dropped: -3 gives 3 when facing right and -3 when facing
        // left.
        val = Math.abs(val);
        if (getFacing((byte) 0) == 1) {
            return val;
        } else {
            return -val;
        }
    }

}
