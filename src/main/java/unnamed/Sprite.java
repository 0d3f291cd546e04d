/*
 * Level objects of four kinds, chosen by the constructor's type and stored in kind. Kind 0 rows
 * from wallData drive the animation of game.walls; kind 1 rows from spikeData get a box along
 * their bottom; kind 2 rows from platformData switch every entry of game.platforms on or off; kind
 * 3 rows from trapData behave by subType. Trap subtypes move entries of game.trapBoxes by
 * dropping, lifting or patrolling them, the first two only after the player's hit box touches a
 * zone from getTargetBox, or they fire shots toward the player. paint draws the frame layout and
 * advances the animation only while game.subScreen is 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Sprite2
{
    public int yOffset;
    public short index;
    public short[] extraData;
    public short kind;
    /**
     * Left and right limits of the patrol used by subtype 4.
     */
    public short patrolMin;
    public short patrolMax;
    public byte speed;
    /**
     * Lift flags for subtype 7, indexed by targetIndex%5.
     */
    public boolean[] armed;
    public byte subType;
    /**
     * Index into game.trapBoxes of the box this trap moves.
     */
    public byte targetIndex;
    /**
     * For kind 0, a value from the row; on a trapBoxes entry, the patrol direction, 0 for left and
     * 1 for right.
     */
    public byte speedCode;
    public byte timer;
    public static boolean[] triggered;
    public boolean bouncing = false;
    /**
     * Nothing in this class assigns it; while true, a kind 2 object keeps every platform inactive.
     */
    public boolean switchOn;
    public byte variant;
    public byte[] visitedFlags;
    
    /**
     * x,y pairs added to the position for subtype 1 boxes, with the row chosen by animId and the
     * pair by frameId.
     */
    public static final byte[][] pickOffsets = 
    {
        {-78, -51, -46, -36, -15, -31, 13, -36, 48, -53} , 
        
        {-57, -73, -36, -63, -14, -58, 3, -63, 28, -76}    
    };
    
    /**
     * x,y pairs for subtype 3 boxes, with the row chosen by animId%6 and the pair by frameId/2.
     */
    public static final byte[][] hitOffsets = 
    {
        {-30, -32, 34, -43, -32, -32} , 

        {-32, -38, 46, -38, -32, -38} , 


        {-52, -70, -6, -70, 41, -70}    
    };
    
    
    /**
     * Kinds 0, 1 and 3 are activated here, initStatic activates kind 2 itself, and any other type
     * records only kind.
     */
    public Sprite(int scene, int objId, int type)
    {
        kind = (short) type;
        switch (type)
        {
            case 0:
                initFromTable(scene, objId);
                active = true;
                break;
            
            case 1:
                initPlatform(objId);
                active = true;
                break;
                
            case 2:
                initStatic(objId);
                break;
               
            case 3:
                initTrap(scene, objId);
                active = true;
                break;
            
            default:
                
        }
    }
    
    public final void initFromTable(int idx, int row)
    {
        // Row layout: x, y, width, height, speedCode; index keeps the row so that update can reach
        // game.walls[index].
        short[] data = ResourceLoader.wallData[row];
        
        posX = data[0];
        posY = data[1];
        width = data[2];
        height = data[3];
        speedCode = (byte) data[4];
        index = (byte) row;
        animId = 0;
        spriteSet = 5;
    }
    
    
    public final void initStatic(int objIdx)
    {
        // Row layout: x, y, width, height, variant; variant 0 picks animation 0 and any other
        // value picks animation 1.
        short[] data = ResourceLoader.platformData[objIdx];
        posX = data[0];
        posY = data[1];
        width = data[2];
        height = data[3];
        variant = (byte) data[4];
        
        if (variant == 0)
        {
            animId = 0;
        }
        else
        {
            animId = 1;
        }
        
        index = (byte) objIdx;
        // One flag per trap, sized from game.trapCount and set to 0.
        visitedFlags = new byte[Sprite2.game.trapCount];
        spriteSet = 7;
        // yOffset holds the height that getBounds uses for this kind.
        yOffset = height;
        active = true;
        
        for (int i = 0; i < visitedFlags.length; i++)
        {
            visitedFlags[i] = (byte) 0;
        }
    }

    /**
     * Row layout is x, y, animId, subType, width, height, then subtype fields from index 6. Any
     * exception, such as a short row, is printed and swallowed, which leaves the fields set so far
     * and skips spriteSet = 14.
     */
    public final void initTrap(int sprId, int objIdx)
    {
        try
        {
            short[] data = ResourceLoader.trapData[objIdx];
            posX = data[0];
            posY = data[1];
            animId = (byte) data[2];
            subType = (byte) data[3];
            width = data[4];
            height = data[5];
            
            switch (data[3])
            {
                case 5:
                    // The trap first targets its own row; checkTriggers later retargets it to the
                    // last box touched.
                    targetIndex = (byte) objIdx;
                    // triggered is static, so each subtype-5 trap replaces the one shared array,
                    // which has a slot for every trap row.
                    triggered = new boolean[ResourceLoader.trapData.length];
                    triggered[targetIndex] = false;
                    break;
                    
                case 4:
                    // speedCode sets the starting patrol direction and speed the step, followed by
                    // patrolMax and patrolMin in that order.
                    speedCode = (byte) data[6];
                    speed = (byte) data[7];
                    patrolMax = data[8];
                    patrolMin = data[9];
                    targetIndex = (byte) objIdx;
                    break;
                    
                case 7:
                    armed = new boolean[8];
                    speed = (byte) data[6];
                    targetIndex = (byte) objIdx;
                    break;
                
                case 9:
                    timer = 0;
                    break;
                    
                case 10:
                    // Subtype 10 starts rising from offset 0.
                    bouncing = true;
                    yOffset = 0;
                    break;
            }
            
            spriteSet = 14;
        } 
        catch (Exception e)
        {
            System.out.println("trap ex = " + e + "data = " + subType);
            
        }
    }
    
  
    public final void initPlatform(int objId)
  {
    // Row layout is x, y, width, height, spriteSet, animId. Index 6 is skipped and the rest goes to
    // extraData. A row shorter than 7 makes the array size negative and throws.
    short[] data = ResourceLoader.spikeData[objId];
    
    posX = data[0];
    posY = data[1];
    width = data[2];
    height = data[3];
    spriteSet = data[4];
    animId = (byte) data[5];
    extraData = new short[data.length - 7];
    yOffset = height;
    System.arraycopy(data, 7, extraData, 0, extraData.length);
  }
  
    /**
     * Returns the base class box, bypassing the kind-specific getBounds below.
     */
    public final int[] getDefaultBounds()
    {
        return super.getBounds();
    }

    public final int[] getBounds()
    {
        switch (kind)
        {
            case 0:
                return new int[]
                {
                    posX, posY, width, height
                };
                
            // Only the bottom 21 pixels: with posY 100 and height 40, the box spans y 119 to 140.
            case 1:
                return new int[]
                {
                    posX, posY + yOffset - 21, width, 21
                };
                
            // Height comes from yOffset, which initStatic sets to the row height.
            case 2:
                return new int[]
                {
                    posX, posY, width, yOffset
                };
                
            case 3:
               
                switch (subType)
                {
                    // Offset 3 pixels left and 40 up. animateFrame sets width and height, so the
                    // box has size only on frames whose sequence entry is 16.
                    case 0:
                        return new int[]
                        {
                             posX - 3, posY - 40, width, height 
                        };
                        
                    
                    // Centred on posX, with its bottom at posY.
                    case 4:
                        return new int[]{posX - width / 2, posY - height, width, height};
                    
                    // Only the lowest sixth of the height, moved by yOffset as the trap bobs:
                    // height 60 gives a 10-pixel box starting at posY-10+yOffset.
                    case 10:
                        return new int[]{posX - width / 2, (posY - height/6)+yOffset,width,height/6};
                        
                    // Wraps frameId by the animation's cycle length and writes it back, so calling
                    // getBounds changes frameId. The box is then offset by the pickOffsets pair
                    // for that frame, plus 8 and 4.
                    case 1:
                         switch (animId)
                        {
                            case 0 : 
                                frameId = frameId;
                                break;
                                
                            case 1 : 
                                frameId = (byte) (frameId%5);
                                break;
                                
                            case 2 : 
                                frameId=(byte) (frameId%10);
                                break;
                        }
                        
                         return new int[]{posX + pickOffsets[animId][2*frameId] + 8, 
                            posY + pickOffsets[animId][2*frameId+1] + 4, width, height};
                            
                    // The same write-back of frameId happens here with cycles 18, 24 and 30, and
                    // frame 5 has no box. With animId 7 and frameId 4, the offset is hitOffsets
                    // row 1, pair 2.
                    case 3:
                        switch (animId)
                        {
                            case 6 : 
                                frameId = (byte) (frameId%18);
                                break;
                                
                            case 7 : 
                                frameId = (byte) (frameId%24);
                                break;
                                
                            case 8 : 
                                frameId = (byte) (frameId%30);
                                break;    
                        }
                        
                        if (frameId==5)
                            return null;
                       return new int[]{posX + hitOffsets[animId%6][2*(frameId/2)], 
                                posY + hitOffsets[animId%6][2*(frameId/2)+1], width, height};
                            
                      
                    case 5:
                        return new int[]{posX - width / 2, posY - height, width, height};
                        
                    // frameId -1 means no frame is shown, so there is no box.
                    case 6:
                        if (frameId == -1)
                        {
                            return null;
                        }
                        
                        return new int[]{posX - width / 2, posY - height, width, height};
                    
                    // Raised by half its height compared with subtype 4.
                    case 7:
                        return new int[]{posX - width / 2, posY - height - height / 2, width, height};
                        
                    // Other subtypes, 2 and 9 among them, have no box.
                    default:
                        return null;
                }
        }
        
        return null;
    }
    
    public final void update()
    {
        switch (kind)
        {
            case 0:
                // Sets the wall linked by index to animation 1 when the player touches this box
                // during sub-screen 10, and back to 0 in any other sub-screen.
                if (Sprite2.game.subScreen == 10)
                {
                    if (Sprite2.game.walls != null && rectsIntersect(Sprite2.game.player.getHitBox(true), this.getBounds()))
                    {
                        Sprite2.game.walls[this.index].setAnim(1);
                    }
                }
                else
                {
                    Sprite2.game.walls[this.index].setAnim(0);
                }
                break;
                
            case 1:
                break;
                
            case 2:
                // Applied every tick: while switchOn, every platform is deactivated, and otherwise
                // every one is reactivated, so the switch state alone decides.
                if (switchOn)
                {
                    for (int i = 0; i < Sprite2.game.platforms.length; i++)
                    {
                        if (Sprite2.game.platforms[i].active)
                        {
                            Sprite2.game.platforms[i].active = false;
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < Sprite2.game.platforms.length; i++)
                    {
                        Sprite2.game.platforms[i].active = true;
                    }
                }
                break;
                
            case 3:
                switch (subType)
                {
                    case 0:
                        animateFrame();
                        break;
                        
                    case 4:
                        patrol();
                        break;
                        
                    // checkTriggers runs first, so a touch in this tick moves the box in the same
                    // tick.
                    case 5:
                        checkTriggers();
                        carryTarget();
                        break;
                        
                    case 7:
                        checkTriggers();
                        liftTarget();
                        break;
                        
                    case 9:
                        chaseTarget();
                        break;
                        
                    
                    case 10:
                        // Bob cycle of 2 pixels per tick: yOffset falls until it passes
                        // -(height-10), then climbs back to 0. With height 30 it runs 0, -2, ...,
                        // -22 and back up.
                        if (bouncing)
                        {
                            if (yOffset>=-(height-10))
                            { 
                                yOffset-=2;
                                bouncing = true;
                            }  
                            else
                              bouncing=false;
                            
                        }
                        else
                        {
                            if (yOffset<0)
                              yOffset+=2;
                            else
                                bouncing = true;
                           
                        }    
                        break;
                }
                break;
        }
    }
    
     /**
      * Aims at the player: computeAngle of the offset to the player picks a facing animation from
      * 17 to 23, and an angle outside every band keeps the previous one. The byte counter fires
      * once every 62 calls, since the test sees 0 to 61 before resetting. It passes the angle, a
      * spawn point and game.enemyShots to Enemy.obtainLaunchedEnemy.
      */
     private void chaseTarget()
    {
        
        // Spawn offsets by animId%17: facings 17 and 23 use rows 0 and 6, and the rest add
        // nothing.
        byte[][] off ={ {-30,6}, {0,0}, {0,0}, {0,0}, {0,0}, {0,0}, {35,5}, {0,0}};
        
        int angle;
        
        
        if ((angle=ResourceLoader.computeAngle(Sprite2.game.player.posX-posX,Sprite2.game.player.posY-posY))>20 && angle<=25)
         {
            animId = 17;
         }  
         else 
         if (angle == 20)
          {
            animId = 18;
          }
         else 
         if (angle>=15 && angle<20)
         {
            animId = 19;
         }  
         else
         if (angle>25 && angle<=39)
         {
            animId = 23;
         }  
         else
         if (angle>= 20 && angle<25) 
         {
            animId = 22;
         }  
         else
         if (angle > 0 && angle<=5)
         {
            animId = 21;
         }  
         else
         if (angle> 5 && angle<10)
         {
            animId = 21;
         }  
         else
         if(angle == 10) 
         {
            animId = 20;
         }  
         else
         if (angle == 0) 
         {
            animId = 22;
         }  
         
         if (timer++>60)
         {
             // Shots start 18 pixels above posY plus the facing's offset.
             Enemy.obtainLaunchedEnemy(angle, 8, 1, posX + off[animId%17][0], 
                     posY - 18 + off[animId%17][1], 1, 3, 
                                                Sprite2.game.enemyShots, 3);
             timer = 0;
         }
               
               
        
    }
  
     /**
      * Wraps frameStep at the end of the current sequence. It then gives the trap an 8 by 32 box
      * on a step whose entry is 16 and a zero box otherwise; getBounds uses this box for subtype
      * 0.
      */
     private void animateFrame()
    {
        if (frameStep > ResourceLoader.animSequences[spriteSet][animId].length - 1)
        {
            frameStep = 0;
        }
        
        byte curId;
          
        if ((curId = ResourceLoader.animSequences[spriteSet][animId][frameStep]) == 16)
            {
              width = 8;
              height = 32;
             }
            else
            { 
                height = 0;
                width = 0;
            } 
    }
    


     /**
      * Moves the target box down 11 pixels per tick once its triggered flag is set, as long as the
      * box is active.
      */
     private void carryTarget()
    {
        if (Sprite2.game.trapBoxes[targetIndex].active && triggered[targetIndex])
        {
            Sprite2.game.trapBoxes[targetIndex].posY+=11;
        }
    }

    private void checkTriggers()
    {
        switch (subType)
        {
            case 5:
                // Every hazard is scanned and the last one touched becomes targetIndex.
                for (int i = 0; i < Sprite2.game.trapBoxes.length; i++)
                {
                    if (Sprite2.game.trapBoxes[i].active && rectsIntersect(this.getTargetBox(i), Sprite2.game.player.getHitBox(true)))
                    {
                        triggered[i] = true;
                        targetIndex = (byte) i;
                    }
                }
                break;
                
            // The widened zone around the target box arms slot targetIndex%5; nothing in this
            // class clears it, so the lift keeps going.
            case 7:
                if (Sprite2.game.trapBoxes[targetIndex].active && rectsIntersect(this.getTargetBox(targetIndex), Sprite2.game.player.getHitBox(true)))
                {
                    armed[targetIndex%5] = true;
                }
                break;
        }
    }
    

     /**
      * An armed, active target rises by speed each tick until posY drops below 0, then is
      * deactivated.
      */
     private void liftTarget()
    {
        if (Sprite2.game.trapBoxes[targetIndex].active && armed[targetIndex%5])
        {
            if (Sprite2.game.trapBoxes[targetIndex].posY>=0)
              Sprite2.game.trapBoxes[targetIndex].posY-=speed;
            else 
              Sprite2.game.trapBoxes[targetIndex].active = false;
        }
    }
    
     /**
      * The hazard's speedCode serves as the direction flag. With speedCode 0 it steps left until
      * it reaches patrolMin. Past patrolMax it steps left with speedCode 0; anywhere else not
      * caught by the first test it steps right with speedCode 1.
      */
     public final void patrol()
    {
        // With patrolMin 100, patrolMax 200 and speed 4, a box at 150 heading left reaches 100,
        // turns right, goes on to 204, then turns left again.
        if (Sprite2.game.trapBoxes[targetIndex].posX > patrolMin && Sprite2.game.trapBoxes[targetIndex].speedCode == 0)
        {
            Sprite2.game.trapBoxes[targetIndex].posX -= speed;
            Sprite2.game.trapBoxes[targetIndex].speedCode = 0;
        }
        else
        {
            if (Sprite2.game.trapBoxes[targetIndex].posX > patrolMax)
            {
                Sprite2.game.trapBoxes[targetIndex].posX -= speed;
                Sprite2.game.trapBoxes[targetIndex].speedCode = 0;
            }
            else
            {
                Sprite2.game.trapBoxes[targetIndex].posX += speed;
                Sprite2.game.trapBoxes[targetIndex].speedCode = 1;
            }
        }
    }

     /**
      * Builds the trigger zone from the target box's position and size, with this trap's width and
      * height as margins. For subtype 7, width and height 10 and a 20 by 20 box at (100, 200) give
      * x 75, y 160, width 60 and height 40, so the zone ends at the box's posY. Subtype 5 starts
      * this trap's height above the box and adds 80 to its height.
      */
     public final int[] getTargetBox(int idx)
    {
        switch (subType)
        {
            case 5:
                return new int[]{Sprite2.game.trapBoxes[idx].posX - width / 2, 
                                            Sprite2.game.trapBoxes[idx].posY - height, 
                                            Sprite2.game.trapBoxes[idx].width, 
                                            Sprite2.game.trapBoxes[idx].height+80};
                                            
            case 7:
                return new int[]{Sprite2.game.trapBoxes[idx].posX - width / 2 - 2 * width, 
                                            Sprite2.game.trapBoxes[idx].posY - 4 * height, 
                                            Sprite2.game.trapBoxes[idx].width + 4 * width, 
                                            Sprite2.game.trapBoxes[idx].height + 2 * height};
            
            default:
                return null;
        }
    }

     /**
      * Returns the overlap of two x,y,width,height rectangles in the same form. Disjoint
      * rectangles give a zero or negative width or height, and every value is cut to short.
      */
     public static final short[] intersect(short[] r1, short[] r2)
    {
        //right = *left + *width, bottom = *top + *height
        int[] i = new int[]
        {
            Math.max(r1[0], r2[0]), 
            Math.max(r1[1], r2[1]), 
            Math.min(r1[0] + r1[2], r2[0] + r2[2]) - Math.max(r1[0], r2[0]), 
            Math.min(r1[1] + r1[3], r2[1] + r2[3]) - Math.max(r1[1], r2[1])
        };
        return new short[]
        {
            (short) i[0], (short) i[1], (short) i[2], (short) i[3] 
        };
    }
    public final void paint(Graphics g)
    {
        int f, rX = 0, rY = 0;
        byte dir;
        short[] r, spr = null;
        Image img = null;
        
        // nextFrame sets frameId, and -1 means nothing is drawn in this call.
        nextFrame();

        if (frameId == -1)
        {
            
        }
        else
        {
            f = 0;
            r = ResourceLoader.frameLayouts[spriteSet][frameId];
            
            
            for (int i = 0; i < r.length / 4; i++)
            {
                spr = ResourceLoader.frameClips[spriteSet][Math.abs(r[f+1]) - 1];
                rX = posX + r[f + 2] - Sprite2.game.cameraX;
                rY = posY + r[f + 3] - Sprite2.game.cameraY;
                dir = quadrantOf(r[f], r[f + 1]);
                img = Sprite2.game.commonSprite[Math.abs(r[f])];
                // The first four values of the clip are copied into a new array before drawing.
                spr = new short[]{spr[0],spr[1],spr[2],spr[3]};
                
                
                switch(kind)
                {
                    case 0:
                    ResourceLoader.drawSprite(g, spr, rX,rY, dir, img);
                    break;
                    
                    case 1:
                    
                    ResourceLoader.drawSprite(g, spr, rX,rY, dir, img);
                    break;
                    
                    
                    case 2:
                    
                    ResourceLoader.drawSprite(g, spr, rX,rY, dir, img);
                    break;
                    
                   
                   case 3:
                   switch(subType)
                   {  
                    
                    
                    case 10:
                    // Drawn moved by yOffset and passed a rectangle that runs from the top of the
                    // box down to posY+yOffset, in screen terms.
                    ResourceLoader.drawSpriteClipped(g, spr, rX,rY+yOffset, dir, img,
                        new short[]{(short)(posX - width/2 - Sprite2.game.cameraX),
                                    (short)(posY - height - Sprite2.game.cameraY),
                                    width,
                                    (short)(height + yOffset)});
                    break;
                    
                    
                    default:
                    ResourceLoader.drawSprite(g, spr, rX,rY, dir, img);
                     
                   }
                   break;
                   
                    
                    default:
                    ResourceLoader.drawSprite(g, spr, rX,rY, dir, img);
                    
                        
                }
               
                
                
                f += 4;
                
            }
             
            
        }

      // Animation advances only in sub-screen 2, so frames hold still elsewhere.
      if (Sprite2.game.subScreen==2)   
        frameStep++;
    }
    
   
}
