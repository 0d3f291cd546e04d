/*
 * Stationary object built from one pickupData row; update does nothing and painting uses Sprite2's
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Sprite2 {

    public byte kind;
    public byte subKind;

    public int homeX;
    public int homeY;
    public byte firstDialog, waitDialog, doneDialog;

    /**
     * The row of pickupData holds position, animation, dialog sets and a home point in
     * elements 0 to 9.
     */
    public Pickup(int scene, int row) {
        short sp[] = ResourceLoader.pickupData[row];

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
        // Kind keeps the table row number, not a value from the row.
        kind = (byte) row;

        // Element 7 of -1 creates the pickup inactive; any other value makes it active.
        super.active = (byte) sp[7] != -1;
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }
}
