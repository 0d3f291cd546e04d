/*
 * Builds one level object from a row of a ResourceLoader table picked by kind (1 treasure, 2
 * crystal, 3 scroll, 4 potion, 5 gate) and runs the behavior for that kind. Kind 4 is a pressure
 * switch: setOwner starts the press, update sees the press animation finish, turns every
 * platform's switchOn on and may fire a scene event, and release plus update turn them off again
 * when the owner leaves. Kind 5 homes each frame toward a fixed point on screen and goes inactive
 * when it reaches the matching box. Kind 1 swaps between two animations in toggle and fires the
 * same event path through triggerEvent.
 */
package unnamed;

public final class Npc extends Sprite2 {

    public byte type;
    public byte toggleKind;
    public byte toggleIndex;
    public byte target;

    public short triggerId = -1;

    public int distance;

    public Sprite2 owner;

    /**
     * Kind 5 homes only while this equals flagOn; the constructor sets it to flag, so homing
     * starts off.
     */
    public byte phase;
    public int homingVelX;
    public int homingVelY;
    public byte speed;

    public byte flag = 0;
    public byte flagOn = 1;
    public byte index;

    /**
     * A kind outside 1 to 5 leaves d null, so no position is read, but the object is still marked
     * active.
     */
    public Npc(int scene, int row, int kind) {
        this.type = (byte) kind;

        short d[] = null;
        switch (this.type) {
            case 1:
                d = ResourceLoader.treasureData[row];

                super.spriteSet = 6;
                super.animId = 5;
                toggleKind = (byte) d[2];
                // A -1 in the row becomes index 0.
                toggleIndex = d[3] != -1 ? (byte) d[3] : 0;
                triggerId = d[4];

                this.index = (byte) row;
                break;
            case 2:
                d = ResourceLoader.crystalData[row];
                super.width = d[2];
                super.height = d[3];
                break;
            case 3:
                d = ResourceLoader.scrollData[row];

                super.posX = d[0];
                super.posY = d[1];
                super.width = 48;
                super.height = 48;

                super.animId = (byte) d[2];
                super.spriteSet = 4;
                break;
            case 4:
                d = ResourceLoader.potionData[row];
                toggleKind = (byte) d[2];
                toggleIndex = (byte) d[3];
                triggerId = d[4];

                super.width = 48;
                super.height = 23;
                super.animId = 0;
                super.spriteSet = 6;
                break;
            case 5:
                d = ResourceLoader.gateData[row];
                // Size values other than 0, 1 and 2 leave width, height and animId at their
                // defaults.
                switch (d[2]) {
                    case 0:
                        super.width = 14;
                        super.height = 14;
                        super.animId = 0;
                        break;
                    case 1:
                        super.width = 15;
                        super.height = 15;
                        super.animId = 1;
                        break;
                    case 2:
                        super.width = 8;
                        super.height = 8;
                        super.animId = 2;
                        break;
                }
                homingVelX = 3;
                homingVelY = 5;
                speed = 12;
                phase = flag;
                super.spriteSet = 11;
                break;
        }

        if (d != null) {
            super.posX = d[0];
            super.posY = d[1];
        }

        super.active = true;

    }

    /**
     * Only kind 2 reports its own width and height; every other kind uses Sprite2's bounds.
     */
    public final int[] getBounds() {
        switch (type) {
            case 2:
                return new int[]{super.posX, super.posY, super.width, super.height};
            default:
                return super.getBounds();
        }
    }

    public final byte getFlipMode() {
        switch (type) {
            case 3:
                // The int shift is signed, so the & 7 keeps bits 29 to 31; when they equal 1, bit
                // 28 picks mode 2 or 0. A distance of 0x30000000 gives 2.
                if (((distance >> 29) & 7) == 1) {
                    if (((distance >> 28) & 1) == 1) {
                        return 2;
                    } else {
                        return 0;
                    }
                }
        }
        return 0;
    }

    public final void update() {
        if (type == 4) {
            // A held switch lets go once the owner no longer overlaps it: a player is checked with
            // its current hit box, any other owner with its bounds.
            if (owner != null && super.animId == 3) {
                boolean b = (owner instanceof Player2);
                if (b && !Sprite2.rectsIntersect(getBounds(), ((Player2) owner).getHitBox(false))) {
                    release();
                } else {
                    if (!b && !Sprite2.rectsIntersect(getBounds(), owner.getBounds())) {
                        release();
                    }
                }
            }

            // Fires once frameStep has moved past the last step of this animation's sequence.
            if (super.frameStep > ResourceLoader.animSequences[super.spriteSet][super.animId].length - 1) {
                if (super.animId == 1) {
                    // A finished press (animation 1) settles to 3 and turns every platform's
                    // switch on; a finished release (animation 2) settles to 0 and turns them off.
                    setAnim(3);
                    for (int i = 0; i < Sprite2.game.platforms.length; i++) {
                        Sprite2.game.platforms[i].switchOn = true;
                    }
                    if (owner instanceof Walker) {
                        triggerEvent();
                    }
                } else if (super.animId == 2) {
                    setAnim(0);
                    for (int i = 0; i < Sprite2.game.platforms.length; i++) {
                        Sprite2.game.platforms[i].switchOn = false;
                    }
                }
            }
        }

        if (type == 5 && phase == flagOn) {
            int px = 0;
            int py = 0;

            // Targets are screen points made world points by adding the camera; other animIds aim
            // at world (0, 0).
            switch (super.animId) {
                case 0:
                    px = 2 + Sprite2.game.cameraX;
                    py = 302 + Sprite2.game.cameraY;
                    break;
                case 1:
                    px = 126 + Sprite2.game.cameraX;
                    py = 4 + Sprite2.game.cameraY;
                    break;
            }

            // The angle indexes a 40-entry table, and reading 10 entries further gives the second
            // axis from the same table; >> 6 divides by 64, so an entry of 64 with speed 12 moves
            // 12 pixels.
            int angle = ResourceLoader.computeAngle(px - super.posX, py - super.posY);
            homingVelX = (speed * ResourceLoader.sinTable[angle]) >> 6;
            homingVelY = (speed * ResourceLoader.sinTable[(angle + 10) % 40]) >> 6;

            super.posX += homingVelX;
            super.posY += homingVelY;

            // A fixed 15 by 15 box is tested against an 8 by 8 box near the target, and touching
            // it ends the object.
            if (Sprite2.rectsIntersect(getHitBox(), getSpawnBox(super.animId))) {
                super.active = false;
            }
        }
    }

    public final int[] getHitBox() {
        int b[] = new int[4];
        b[0] = super.posX;
        b[1] = super.posY;
        b[2] = 15;
        b[3] = 15;
        return b;
    }

    public final int[] getSpawnBox(int spawn) {
        int b[] = new int[4];
        switch (spawn) {
            case 0:
                b[0] = 2 + Sprite2.game.cameraX;
                b[1] = 310 + Sprite2.game.cameraY;
                break;
            case 1:
                b[0] = 132 + Sprite2.game.cameraX;
                b[1] = 2 + Sprite2.game.cameraY;
                break;
        }
        b[2] = 8;
        b[3] = 8;
        return b;
    }

    public final void pushTile() {
        Sprite2.game.toggleObject(toggleKind, toggleIndex);
    }

    public final void toggle() {
        if (type == 1) {
            if (super.animId == 4) {
                super.animId = 5;
            } else {
                super.animId = 4;
            }
            triggerEvent();
        }
    }

    public final void setOwner(Sprite2 owner) {
        this.owner = owner;
        // Only an idle switch (animation 0) starts its press animation; other animations keep
        // theirs.
        if (super.animId == 0) {
            super.animId = 1;
        }
    }

    public final void release() {
        owner = null;
        // Only a settled press (animation 3) starts its release animation 2.
        if (super.animId == 3) {
            super.animId = 2;
        }

    }

    private void triggerEvent() {
        // triggerId is 1-based into cameraPaths, so it must be -1 or at least 1. cameraPathIndex is
        // set even when the event does not fire.
        if (triggerId != -1) {

            Sprite2.game.cameraPathIndex = (short) (triggerId - 1);

            // Fires only when the path's first value matches triggerId and the path has not been
            // played; then the player is set to state 0 and sub-screen 8 opens. triggerId 3 reads
            // path index 2.
            if (ResourceLoader.cameraPaths[Sprite2.game.cameraPathIndex][0] == triggerId
                && ResourceLoader.pathsPlayed[Sprite2.game.cameraPathIndex] == 0) {

                Sprite2.game.player.setState((byte) 0);
                Sprite2.game.setSubScreen((byte) 8);
            }
        }
    }
}
