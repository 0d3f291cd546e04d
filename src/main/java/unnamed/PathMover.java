/*
 * Moves scenery objects loaded from ResourceLoader tables: a track object circles an origin, loops
 * through waypoints or blinks on and off, and a belt pushes sideways and draws one animated tile
 * per segment. update moves the object once per tick, then shifts the Creature in mover, when one
 * is set, by the same amount so it travels with the object. getBounds gives the box that collision
 * is tested against and follows the blink state. paint draws frames from frameLayouts and
 * frameClips relative to the game camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * typeId 0 is a track object from moverData and 100 is a belt from fallerData. Any other id
 * leaves the object uninitialised.
 */
public final class PathMover extends Sprite2
{
    /**
     * Index into ResourceLoader.sinTable: the orbit phase for moveKind 2 and the direction of the
     * current segment for moveKind 3.
     */
    public short heading = 0;
    
  
    public Creature mover;
    /**
     * Flat x,y pairs; waypoint n is at [2n] and [2n+1], which is why indices are shifted left by
     * one.
     */
    public short[] waypoints;
    public short waypointIndex;
    public short nextWaypoint;
    public byte trackIndex;
    public short typeId;
    public byte moveType;
    /**
     * Cleared while a blinking object is hidden; getBounds then returns null for it.
     */
    public boolean blinkOn=true;
    public short moveKind;  
    /**
     * Belt tile codes, one per segment; frameFor turns each into a frame, and paint places segment
     * i at pair i of trackPoints[trackIndex].
     */
    public short[] pathFrames;
    public short speedLimit;
    public int originX;
    public int originY;
    public short rangeX;
    public short rangeY;
    /**
     * Endpoints of the segment being travelled in moveKind 3; positions are measured from
     * segmentStart and snapped to segmentEnd on arrival.
     */
    public int[] segmentStart=new int[2];
    public int[] segmentEnd=new int[2];
    public boolean frozen; 
    /**
     * Tick counter for the blink cycle of moveKind 11; while blinkOn is set, zero means no cycle
     * is running.
     */
    public short blinkTimer;
    
    public PathMover(int idx, int objId)
    {
        typeId=(short)objId;
        switch (objId)
        {
            case 0 : 
                initTrack(idx);
                break;
                
            case 100 : 
                initLinear(idx);
                break;
                
        }
    }
    
    public final void initLinear(int idx)
    {
        // Row layout: x, y, width, height, moveType, speedLimit, then one tile code per segment
        // from index 6.
        short[] data = ResourceLoader.fallerData[idx];
        
        posX = data[0];
        posY = data[1];
        width = data[2];
        // One extra pixel of height matches getBounds, which starts the box one pixel above posY:
        // a stored height of 10 gives a box from posY-1 to posY+10.
        height = (short) (data[3] + 1);
        moveType = (byte) data[4];
        speedLimit = data[5];
        pathFrames = new short[data.length - 6];
        System.arraycopy(data, 6, pathFrames, 0, pathFrames.length);
        trackIndex=(byte)idx;
        spriteSet = 8;
        
    }
    
    public final void initTrack(int idx)
    {
        // Row layout used here: animId at 0, moveKind at 1, start x and y at 3 and 4, speed at 5,
        // frozen flag at 6, and kind-specific data from 8.
        short[] data=ResourceLoader.moverData[idx];
       
       moveKind=data[1];
       
       switch (moveKind)
       {
           case 2 :
               velX=data[5];
               originX=data[3]; 
               originY=data[4]; 
               // Full width and height of the orbit; update uses half of each as the radius on
               // that axis.
               rangeX=data[8];
               rangeY=data[9];
               break;
               
           case 20:
               animId=1;
               break;
            
           case 3 : 
               // The path needs at least two pairs, since the first segment runs from pair 0 to
               // pair 1.
               waypoints=new short[data.length-8];
               System.arraycopy(data,8,waypoints,0,waypoints.length);
               waypointIndex=0;
               nextWaypoint=(short)(waypointIndex+1);
               
               heading = (short)ResourceLoader.computeAngle(waypoints[nextWaypoint<<1]-waypoints[waypointIndex<<1], 
                                                waypoints[(nextWaypoint<<1)+1]-waypoints[(waypointIndex<<1)+1]);
              
             
            
               
               segmentStart[0]=waypoints[waypointIndex<<1];
               
               segmentStart[1]=waypoints[(waypointIndex<<1)+1];
               
               segmentEnd[0]=waypoints[nextWaypoint<<1];
               segmentEnd[1]=waypoints[(nextWaypoint<<1)+1];
               // velX is the distance added each tick, and velY is the distance covered along the
               // segment so far.
               velX=data[5];//speed
               velY=0;
               break;
               
       }
       
       // Every kind starts at x and y from the row; a moveKind 2 object jumps onto its orbit on
       // the first update.
       posX=data[3];
       posY=data[4];
       frozen=(data[6]!=0);
       spriteSet=0;
       
       animId=(byte)data[0];
       
             
       mover=null;
       
       active=true;
    }
    
    /**
     * Track objects give the base box only while blinkOn, so a hidden blinking object can't be
     * collided with; belts give a box that starts one pixel above posY; other ids give null.
     */
    public final int[] getBounds()
    {
        switch(typeId)
        {
            case 0 : 
                if (blinkOn)
                    return super.getBounds();
                return null;
                
            case 100 : 
                return new int[]{posX, posY-1, width, height};
        }
        
        return null;
    }
    
     /**
      * Finds the tile code's position j among the four codes and reads step i of animation row
      * 4*moveType+j, so each moveType owns four rows: moveType 1 with code 1 reads row 6. An
      * unknown code gives frame 0.
      */
     private byte frameFor(int tile, int i)
    {
        byte[] colorIds = {20, 5, 1, 10};
        int j;
        
        for (j = 0; j < colorIds.length; j++)
        {
            if (tile == colorIds[j])
            {
                return ResourceLoader.animSequences[this.spriteSet][4 * this.moveType + j][i];
            }
        }
        
        return 0;
    }
    
     /**
      * Splits headings 0 to 39 into four ranges of ten. For each range it makes one x and one y
      * comparison against segmentEnd and reports true as soon as either coordinate has passed it.
      * A heading outside 0 to 39 never reports arrival.
      */
     public final boolean reachedSegmentEnd(int heading)
    {
        if (heading >= 0 && heading <10)
        {
            if(posX > segmentEnd[0] || posY < segmentEnd[1])
              return true;
        }
        else
        if (heading>=10 && heading<20)
        {
            if(posX < segmentEnd[0] || posY < segmentEnd[1])
              return true;
            
        }
        else
        if (heading>=20 && heading<30)
        {
           if(posX < segmentEnd[0] || posY > segmentEnd[1])
              return true;
        }
        else
        if (heading>=30 && heading<40)
        {
           if(posX > segmentEnd[0] || posY > segmentEnd[1])
              return true; 
        }
        
        return false;
    }
 
    public final void update()
    {
       // A frozen object neither moves nor shifts its mover.
       if (frozen)
       {
          return;  
       }
       
       // Saved so the mover can be shifted by exactly this tick's movement.
       int oldPosX=posX;
       int oldPosY=posY;
       
        switch (typeId)
        {
            case 0 : 
                switch (moveKind)
   {
       case 2:
        
        // Each axis is half its range times a sinTable entry, divided by 64 with >>6; the y axis
        // reads ten steps ahead, wrapping at 40. With rangeX 64 and an entry of 64, the x offset
        // is 32*64>>6 = 32.
        posX = originX + ((rangeX/2)*ResourceLoader.sinTable[heading]>>6);
        posY = originY + ((rangeY/2)*ResourceLoader.sinTable[(heading+10)%40]>>6);
     
        // The phase advances one step per tick and wraps to 0 at the end of the table, so the
        // orbit repeats.
        heading++;
        if (heading > ResourceLoader.sinTable.length - 1)
          heading = 0; 
        
        break;
        
        
       case 3 : 
        // Distance grows by velX each tick, and the point is placed that far from segmentStart
        // along heading, so speed along a segment stays constant.
        velY+=velX;
        posX = segmentStart[0] + (velY*ResourceLoader.sinTable[heading]>>6);
        posY = segmentStart[1] + (velY*ResourceLoader.sinTable[(heading+10)%40]>>6);
      
        
        
        
        // On overshoot the object snaps to the waypoint, the next segment becomes current, its
        // heading is recomputed and the distance restarts at 0.
        if ( reachedSegmentEnd(heading))
        {
            posX=segmentEnd[0];
            posY=segmentEnd[1];
            
           
            waypointIndex=nextWaypoint;
            
            // After the last pair the index wraps to 0, so the path loops: with three pairs,
            // nextWaypoint runs 1, 2, 0, 1.
            nextWaypoint=(short)(nextWaypoint>=(waypoints.length/2)-1?0:nextWaypoint+1);
            heading = (short)ResourceLoader.computeAngle(waypoints[nextWaypoint<<1]-waypoints[waypointIndex<<1], 
                                                waypoints[(nextWaypoint<<1)+1]-waypoints[(waypointIndex<<1)+1]);
            
            segmentStart[0]=segmentEnd[0];
            segmentStart[1]=segmentEnd[1];
            
            segmentEnd[0]=waypoints[nextWaypoint<<1];
            segmentEnd[1]=waypoints[(nextWaypoint<<1)+1];
            velY=0;
            
        }
        break;
        
        case 11: 
        // Blink cycle: a visible object starts counting once a mover is set. It flickers, hidden
        // at counts 2 and 3 and shown at 4 and 5, and so on, then at 10 turns off and hides. While
        // off, it counts to 10 again and reappears.
        if (blinkOn)
        { 
        
         if (blinkTimer==0&&mover!=null) 
            blinkTimer=1;
         
         if (blinkTimer!=0)
         {
            blinkTimer++;
          
            if ((blinkTimer/2)%2==0)
                visible=true;
            else 
                visible=false;
         }
         
         if (blinkTimer>=10)
         {
             blinkTimer=0;   
             blinkOn=false;
             visible=false;
         }
       
         
         
        }
        else
        {
        blinkTimer++;
        if (blinkTimer>=10)
        {
             blinkTimer=0;   
             blinkOn=true;
             visible=true;
        }
            
        }
        
        break;
   }  
             // Runs for every moveKind, so the mover follows orbit and path movement; blinking
             // leaves the position unchanged, so the shift is zero.
             if (mover!=null)
                   mover.shift(posX-oldPosX,posY-oldPosY);
    // Returning here keeps the track case from running into the belt code.
    return;
                
             
            case 100 : 
                // A belt pushes its mover by speedLimit each tick, left for moveType 0 and right
                // for 1; other move types push nothing.
                if (mover!=null)
                  switch(moveType)
                  {
                      case 0 : 
                        mover.shift(-speedLimit,0);
                        return;
                        
                      case 1 : 
                        mover.shift(speedLimit,0);
                        break;
                  }
                break; 
        }
       
    }
    
    
    

    
    public final void paint(Graphics g)
    {
        int f, sX = 0, sY = 0, temp=0;
        byte dir;
        short[] r, spr;
        switch (typeId)
        {
            case 0:
                
                // nextFrame picks frameId. Each layout record is four shorts: image index, 1-based
                // clip index, and x and y offsets from the position. quadrantOf derives dir from
                // the first two.
                nextFrame();
                
                if (visible)
                {
                    f = temp;
                    r = ResourceLoader.frameLayouts[spriteSet][frameId];
                    for (int i = 0; i < r.length / 4; i++)
                    {
                        spr = ResourceLoader.frameClips[spriteSet][Math.abs(r[f + 1]) - 1];
                        sX = posX + r[f + 2] - Sprite2.game.cameraX;
                        sY = posY + r[f + 3] - Sprite2.game.cameraY;
                        dir = quadrantOf(r[f], r[f + 1]);
                        Image img;
                        // A missing image ends painting for this call, leaving later parts undrawn
                        // and frameStep unadvanced.
                        if ((img = Sprite2.game.commonSprite[Math.abs(r[f])]) == null)
                        {
                            return;
                        }
                        ResourceLoader.drawSprite(g, spr, sX, sY, dir, img);
                        f+=4;
                    }
                    temp=f;
                }
             frameStep++;
             break;
             
            case 100:
                
               for (int i=0;i<pathFrames.length;i++)
               {
                  // frameStep cycles 0, 1, 2 for belt tiles; it wraps here before use because it
                  // is advanced once per paint, after the loop.
                  frameStep = frameStep>=2 ? 0 : frameStep;
                  frameId = this.frameFor(pathFrames[i], frameStep);
                  sX=ResourceLoader.trackPoints[trackIndex][i<<1];
                  sY=ResourceLoader.trackPoints[trackIndex][(i<<1)+1];
                  int width;
                  
                  // Tile code 5 covers 80 pixels and the others 16; segments outside the 240 by
                  // 320 view at the camera are skipped.
                  width=pathFrames[i]==5 ? 80 : 16;
                  
                  if (rectsOverlap(sX,sY,width,16,Sprite2.game.cameraX,Sprite2.game.cameraY,240,320))
                  {
                   
                      f = temp;
                      r = ResourceLoader.frameLayouts[spriteSet][frameId];
                      for (int j = 0; j < r.length / 4; j++)
                      {
                          spr = ResourceLoader.frameClips[spriteSet][Math.abs(r[f + 1]) - 1];
                          // The part offset is added to the segment origin, and the origin is
                          // reloaded after each part so offsets don't accumulate.
                          sX += r[f + 2] - Sprite2.game.cameraX;
                          sY += r[f + 3] - Sprite2.game.cameraY;
                          dir = quadrantOf(r[f], r[f + 1]);
                          Image img;
                          if ((img = Sprite2.game.commonSprite[Math.abs(r[f])]) == null)
                          {  
                                // A missing image is reported and that part is skipped; other
                                // parts and segments are still drawn.
                                System.out.println("TRANS.STRAP PIC NOT EXIST "+ "picId = "+r[f]+" SP = "+(Sprite2.game.levelId+1));
                          }
                          else
                          {
                            ResourceLoader.drawSprite(g, spr, sX, sY, dir, img);
                          }
                          f+=4;
                          sX=ResourceLoader.trackPoints[trackIndex][i<<1];
                          sY=ResourceLoader.trackPoints[trackIndex][(i<<1)+1];
                   
                      }
                  } 
               }
               frameStep++; 
               break;
        }
    }
}
