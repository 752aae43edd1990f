/*
 * A Canvas subclass used as one animated sprite. Its sheet image is copied into a buffer of frames
 * columns by animations rows. Each paint call advances the animation, moves the sprite by speed
 * times direction, clips to one cell, and draws the sheet offset so that the cell at column frame,
 * row animPos shows. Inactive or off-screen sprites return before any of this, so they neither
 * animate nor move.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Canvas 
{  

	public static int totalSprites = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	int ix;
	int width; 
	int height;
	int state = 0;
	int hit = -1;
	int x = 0;
	int y = 0;
	int xDir = 0;
	int yDir = 0;
	int xSpeed = 0;
	int ySpeed = 0;
	int speed = 0;
	int frame = 0;
	int frames;
	int animPos = 0;
	int animDir = 0;
	int animSpd = 0;
	int animChg = 0;
	int animLimit = 0;
	int animations;

	Image canvas;
	Graphics cG;
	boolean on = false;
	boolean animBounce;
	boolean falling;

	Sprite( int width, int height, int frames, int animations, Image source)  
	{
		ix = totalSprites++;
	    this.width = width;
	    this.height = height;
	    this.frames = frames;
	    this.animations = animations;
	    falling = false;
	    canvas = Image.createImage(this.width*this.frames, this.height*this.animations);
	    cG = canvas.getGraphics();
	    cG.drawImage(source, 0, 0, Graphics.TOP|Graphics.LEFT);
	}

	public void setFrame(int f, int a) {
		frame = f;
		animPos = a;
	}

	public void setFrame(int f) {
		frame = f;
	}

	public void setAnimation(int spd, int limit, boolean bounce) {
		animSpd = spd;
		animChg = animSpd;
		animLimit = limit;
		animDir = 1;
		animBounce = bounce;
	}

	public void reset() {
		on = false;
		state = 0;
		x = -width;
		y = 0;
		hit = -1;
		setFrame(0,0);
		setSpeed(0);
		setDirection(0,0);
		setAnimation(0,0,false);
	}

	public void moveTo(int ax, int ay) {
		x = ax;
		y = ay;
	}

	/**
	 * Both this and setSpeed recompute xSpeed and ySpeed, so speed and direction can be set in
	 * either order.
	 */
	public void setDirection(int dx, int dy) {
	    xDir = dx;
	    yDir = dy;
	    xSpeed = speed * xDir;
	    ySpeed = speed * yDir; 
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	    xSpeed = this.speed * xDir;
	    ySpeed = this.speed * yDir; 
	}

	/**
	 * Bounds are half-open, and a falling sprite never reports a hit.
	 */
	public boolean pixelWithin(int ax, int ay){
		if(   falling==false 
		   && ax >= x
		   && ay >= y
		   && ax < x + width
		   && ay < y + height){
			return true;
		}
		return false;
   }

	protected void paint(Graphics g) {

		DirectGraphics dg;
		dg = DirectUtils.getDirectGraphics(g);

		if(      !on  
		      || x >  screenWidth
		      || y >  screenHeight
		      || x + width  < 0
		      || y + height < 0) {
			return; 
		} 

		// animChg counts down from animSpd, so the row changes every animSpd paints, and 0 turns
		// animation off. With limit 3 the row runs 0,1,2 and then wraps to 0, or with bounce turns
		// back as 2,1,0,1.
		if(animSpd>0 && --animChg==0) {
		   animChg = animSpd;
		   if(animPos + animDir == animLimit) {
			   if(animBounce) {
				   animDir = -1;
			   } else {
				   animPos = -1;
			   }
		   } else {
			   if(animPos + animDir == (-1) ) { 
				   animDir = 1;
			   }
		   }
		   animPos = animPos + animDir;
		}

	    x = x + xSpeed; 
	    y = y + ySpeed; 

		g.setClip(x, y, width, height);
		// Offsetting the sheet by frame*width and animPos*height lines the chosen cell up with the
		// clip set above.
		dg.drawImage(canvas,x-frame*width,y-animPos*height, Graphics.TOP|Graphics.LEFT, 0);

	}
}
