package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Sprite2 {

    public byte kind;
    public byte subKind;

    public int homeX;
    public int homeY;
    public byte firstDialog, waitDialog, doneDialog;

    /**
     * Row index of pickupData holds position, animation, sub values and a second point in
     * elements 0 to 9.
     */
    public Pickup(int type, int index) {
        short sp[] = ResourceLoader.pickupData[index];

        super.posX = sp[0];
        super.posY = sp[1];
        super.animId = (byte) sp[2];

        subKind = (byte) sp[3];
        firstDialog = (byte) sp[4];
        waitDialog = (byte) sp[5];
        doneDialog = (byte) sp[6];

        homeX = sp[8];
        homeY = sp[9];

        super.spriteSet = 9;
        kind = (byte) index;

        // Only the low byte of sp[7] is compared with -1.
        super.active = (byte) sp[7] != -1;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }
}
