/*
 * A decoration object placed from decorationData that falls onto tiles under its feet or rests on
 * entries of game.potions. update applies the vertical speed, snaps to a supporting tile or a
 * potion, caps falling at 16 per tick, pushes the object out of side tiles and resets velX.
 * moveHorizontal shifts it by a given amount, stopping at a side tile for which
 * Creature.isEmptyTile returns true and starting a fall where ground ends. overlaps tests thin
 * strips along both sides against a rectangle.
 */
package unnamed;

public final class Walker extends Sprite2
{
    
    /**
     * The potion this object rests on, kept until their boxes stop overlapping.
     */
    public Npc standingOn;
    
    public Walker(byte objId)
    {
        // The row gives x, y and animId; animId 3 gets a 26 by 30 box and any other a 32 by 32
        // box.
        posX   = ResourceLoader.decorationData[objId][0];
        posY   = ResourceLoader.decorationData[objId][1];
        animId = (byte) ResourceLoader.decorationData[objId][2];
        switch (animId)
        {
            case 3:
                width = 26;
                height = 30;
                break;
              
            default :
                width = 32;
                height = 32;
        }
        spriteSet = 2;
        active = true;
    }

    public final void update()
    {
        int cX, dT;
        int[] ld;
        boolean falling;
        // The box is taken before posY moves, so the potion checks below use last tick's position.
        ld = getBounds();
        int i;
        
        posY += this.velY;
        // Checks the tiles under the feet, 2 pixels in from each side. The first that
        // Creature.isSupportTile accepts for the current velY snaps posY to index*16 and stops the
        // fall.
        dT = Sprite2.game.toTileX(this.posX - width / 2 + 2);
        int rX = Sprite2.game.toTileX(this.posX + width / 2 - 2);
        cX = Sprite2.game.toTileX(this.posY);
        falling = false;
        for (i = dT; i <= rX; i++)
        {
            if (Creature.isSupportTile(Sprite2.game.getTileFlags(i, cX), this.velY))
            {
                falling = true;
                this.posY = cX * 16;
                this.velY = 0;
                break;
            }
           
        }
        
        if (!falling)
        {
            // Without support, fall speed grows by 4 per tick up to 16: 4, 8, 12, 16, 16.
            this.velY += 4;
            if (this.velY >= 16)
              this.velY = 16;
        }

        if (Sprite2.game.potions != null)
        {
            for (i = 0; i < Sprite2.game.potions.length; i++)
            {
                if (posY > 0 && rectsIntersect(Sprite2.game.potions[i].getBounds(), ld))
                {
                    // Resting on a potion sets posY to the potion's posY minus its height plus 8
                    // and registers this object through setOwner.
                    standingOn = Sprite2.game.potions[i];
                    posY = Sprite2.game.potions[i].posY - Sprite2.game.potions[i].height + 8;
                    Sprite2.game.potions[i].setOwner(this);
                }
            }
            
            if (standingOn != null && !rectsIntersect(ld, this.standingOn.getBounds()))
            {
                this.standingOn = null;
            }
        }
        
        
        // Side tiles at mid-height: when isEmptyTile holds at the right edge, the object is pushed
        // left to that tile's left edge; when it holds at the left edge, the object is pushed
        // right past that tile.
        cX = Sprite2.game.toTileX(this.posX + width / 2);
        dT = Sprite2.game.toTileY(this.posY - height / 2);
        if (Creature.isEmptyTile(Sprite2.game.getTileFlags(cX, dT)))
        {
            this.posX = cX * 16 - width / 2;
        }
        int rX1 = Sprite2.game.toTileX(this.posX - width / 2);
        if (Creature.isEmptyTile(Sprite2.game.getTileFlags(rX1, dT)))
        {
            this.posX = (rX1 + 1) * 16 + width / 2;
        }
        // velX records only the last moveHorizontal step and is cleared on each update.
        this.velX = 0;
    }
    
    public final boolean moveHorizontal(int dx)
    {
        int l, d, fT, oldX, rX, lX;
        boolean falling;
        
        // No horizontal move while falling; the caller gets false.
        if (this.velY > 0)
        {
            return false;
        }
        oldX = this.posX + dx;
        
        this.velX = dx;
        // Tests rows from one below the head to one above the feet at the leading-edge column of
        // the target position. A hit clamps posX to the tile edge and returns false.
        d= Sprite2.game.toTileY(this.posY - height) + 1;
        fT = (Sprite2.game.toTileY(this.posY) - 1) ;
        rX = dx > 0? Sprite2.game.toTileX(oldX + width / 2) : Sprite2.game.toTileX(oldX - width / 2);
        for (l = d; l <= fT; l++)
        {
            if (Creature.isEmptyTile(Sprite2.game.getTileFlags(rX, l)))
            {
                
                
                if (dx > 0)
                {
                    oldX = rX * 16 - width / 2;
                }
                else if (dx < 0)
                {
                    oldX = (rX + 1) * 16 + width / 2 - 1;
                }
                this.posX = oldX;
                return false;
            }
        }
         
        if (dx != 0)
        {
            falling = false;
            rX = Math.max(this.posX, oldX);
            lX = Math.min(this.posX, oldX);
            // Checks each x crossed for ground under the feet, using flags 2, 4 and -2. Where none
            // is found, the fall starts and the scan stops; otherwise posY snaps to the tile.
            for (dx = lX; dx <= rX; dx++)
            {
                int dT = Sprite2.game.toTileX(dx - width / 2 + 2);
                int fT1 = Sprite2.game.toTileX(dx + width / 2 - 2);
                int rX1 = Sprite2.game.toTileX(posY);
                falling = false;
                for (d = dT; d <= fT1; d++)
                {
                    int f;
                    if ((f = Sprite2.game.getTileFlags(d, rX1)) == 2 || f == 4 || f == -2)
                    {
                        falling = true;
                        break;
                    }
                }
                if (!falling)
                {
                    this.velY += 4;
                    if (this.velY >= 16)
                    {
                        this.velY = 16;
                    }
                    break;
                }
                else
                {
                    this.posY = rX1 * 16;
                    this.velY = 0;
                }
            }
            
        }
        this.posX = oldX;
        return true;
    }

  /**
   * Two 2 by 15 strips at the left and right edges, starting 8 pixels below the top; true if the
   * rectangle touches either.
   */
  public final boolean overlaps(int[] rect)
    {
        int[] ord;
        ord = new int[]
        {
            this.posX - width / 2, posY - height + 8, 2, 15
        };
        
        if (rectsIntersect(rect, ord))
        {
            return true;
        }
        
        ord = new int[]
        {
            this.posX + width / 2 - 2, posY - height + 8, 2, 15
        };
        return rectsIntersect(rect, ord);
    }
    
}
