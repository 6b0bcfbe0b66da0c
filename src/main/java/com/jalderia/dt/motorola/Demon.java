/*
 * Models one chasing sprite that steps toward a given player position once every `move` calls to
 * move(), animates through four frames of a horizontal image strip, and draws two single black
 * pixels that lean toward its direction of travel. The constructor calls reset(), which restores
 * the start position and clears the step state. collide() tests another sprite's point against a
 * box around this one, and paint() draws at map-relative coordinates.
 */
package com.jalderia.dt.motorola;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Demon
{
   private int xPos;
   private int origXPos;
   private int dx;
   private int yPos;
   private int origYPos;
   private int dy;
   /**
    * Number of move() calls per step; because the counter is incremented before the equality test,
    * a value below 1 is never matched and the demon never steps.
    */
   private int move;
   private int moveCounter;
   /**
    * Ranges over 0 to 3; it picks the 30-pixel cell of the strip and whether the step is 2 or 1
    * pixel.
    */
   private int currentFrame;
   private int leftX;
   private int rightX;
   private int bothY;
   private Image demonImage;
   
   public Demon(Image m_demonImage, int m_origXPos, int m_origYPos, int m_move)
   {
      demonImage = m_demonImage;
      origXPos = m_origXPos;
      origYPos = m_origYPos;
      move = m_move;
      
      // reset() leaves the frame alone, so the animation carries on from where it was after a
      // reset.
      currentFrame = 0;
      
      reset();
   }
   
   public void reset()
   {
      xPos = origXPos;
      yPos = origYPos;
      leftX = xPos-4;
      rightX = xPos + 3;
      bothY = yPos-7;
      
      dx = 0;
      dy = 0;
      
      moveCounter = 0;
   }
   
   public void move(int playerXPos, int playerYPos)
   {      
      moveCounter++;
      
      // With move equal to 3, the demon steps on the 3rd, 6th, 9th call, and so on.
      if(moveCounter == move)
      {
         moveCounter = 0;
         
         currentFrame++;
         if(currentFrame == 4)
         {
            currentFrame = 0;
         }
         
         dx = playerXPos - xPos;
         dy = playerYPos - yPos;
         
         // Even frames step 2 pixels per axis and odd frames step 1, averaging 1.5 pixels per
         // step; an axis at zero distance keeps dx or dy at 0.
         if(currentFrame %2 == 0)
         {
            if(dx > 0)
            {
               dx = 2;
            }
            else if(dx < 0)
            {
               dx = -2;
            }
            if(dy > 0)
            {
               dy = 2;
            }
            else if(dy < 0)
            {
               dy = -2;
            }
         }
         else
         {
            if(dx > 0)
            {
               dx = 1;
            }
            else if(dx < 0)
            {
               dx = -1;
            }
            if(dy > 0)
            {
               dy = 1;
            }
            else if(dy < 0)
            {
               dy = -1;
            }
         }
         
         xPos += dx;
         yPos += dy;

         leftX = xPos-4;
         rightX = xPos + 3;
         bothY = yPos-7;
         
         // The marks are shifted one pixel further in the direction of travel on each moving axis.
         if(dx > 0)
         {
            leftX = xPos-4 + 1;
            rightX = xPos + 3 + 1;
         }
         else if(dx < 0)
         {
            leftX = xPos-4 - 1;
            rightX = xPos + 3 - 1;
         }
         if(dy > 0)
         {
            bothY = yPos-7 + 1;
         }
         else if(dy < 0)
         {
            bothY = yPos-7 - 1;
         }
      }
   }
   
   public int getXPos()
   {
      return xPos;
   }
   public int getYPos()
   {
      return yPos;
   }
   
   /**
    * Tests for collision between Demon and another sprite
    * @param px The X position of the other sprite
    * @param py The Y position of the other sprite
    * @return true if the other sprite is on top of this sprite, else false
    */
   public boolean collide(int px, int py)
   {
      boolean rv = false;
      // With the demon at (10,10) and px=py=0, the point (6,6) lies within -2..22 on both axes, so
      // this returns true.
      if(px+6 >= this.xPos -12 && px+6 <= this.xPos+12 && py+6 >= this.yPos-12 && py+6 <= this.yPos+12)
      {
         rv = true;
      }
      return rv;
   }

   public void paint(Graphics monsterGraphics, int mapXPos, int mapYPos, int viewingWidth, int viewingHeight)
   {
      // setClip restores the full viewing area first, because clipRect only intersects with the
      // clip already set.
      monsterGraphics.setClip(0, 0, viewingWidth, viewingHeight);         
      monsterGraphics.clipRect(mapXPos + xPos -15, mapYPos + yPos -15, 30, 30);
      // The strip is shifted left by 30 pixels per frame, so frame 2 draws the image 60 pixels
      // left and only its third cell shows inside the clip.
      monsterGraphics.drawImage(demonImage, mapXPos + xPos -15 - 30 *currentFrame, mapYPos + yPos -15, Graphics.LEFT | Graphics.TOP);      
      
      monsterGraphics.setColor(0, 0, 0);
      // Equal endpoints make each drawLine plot a single pixel.
      monsterGraphics.drawLine(mapXPos + leftX , mapYPos+ bothY, mapXPos + leftX , mapYPos+ bothY);
      monsterGraphics.drawLine(mapXPos + rightX , mapYPos+ bothY, mapXPos + rightX , mapYPos+ bothY);
   }   
}
