/*
 * Models one board square of the pipe game: its image, which of its four sides are open, and the
 * direction water takes through it. The game calls enter with the incoming water's direction to
 * decide whether the square accepts it. It then calls displayWater once per step to draw the flow
 * a line at a time, turn at the middle, and report when the water has crossed. The square's own
 * dirX and dirY are set by enter, read by displayWater, and copied back onto the water.
 */
package tom;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PipeCase
{
  Image bmp;
  int type;
  int dir;
  int dirX;
  int dirY;
  boolean onN;
  boolean onS;
  boolean onE;
  boolean onW;
  boolean dontHaveWater;
  static final public int NSTART    = 0 ;
  static final public int NEW    	= 1;
  static final public int NNS    	= 2;
  static final public int NEN    	= 3;
  static final public int NES    	= 4;
  static final public int NSW    	= 5;
  static final public int NNW    	= 6;
  static final public int NEWNS 	= 7;
  static final public int NRIEN     = 10;
  static final public int NEND     = 11;
  PipeDream pipeDream;
  /**
   * Openings follow from the type alone; NRIEN, and any value not listed, leaves all four sides
   * closed.
   */
  public PipeCase(PipeDream pipeDream,int pType,Image pImage)
  {
	this.pipeDream=pipeDream;
    type = NRIEN;
    onN = onS = onE = onW = false;
    dontHaveWater = true;
    bmp = pImage;
    type = pType;
    switch(pType)
    {
      case NSTART:
        onE = true;
        onW = true;
        break;
      case NEW:
        onE = true;
        onW = true;
        break;
      case NNS:
        onN = true;
        onS = true;
        break;
      case NEN:
        onE = true;
        onN = true;
        break;
      case NES:
        onE = true;
        onS = true;
        break;
      case NSW:
        onS = true;
        onW = true;
        break;
      case NNW:
        onN = true;
        onW = true;
        break;
      case NEWNS:
        onE = true;
        onW = true;
        onN = true;
        onS = true;
        break;
      case NEND:
        onW = true;
        break;
    }
  }


  /**
   * Start and end squares return false, so dropPiece can only replace them through the slower
   * path, which requires them to be dry.
   */
  public boolean isModifiable(){
      if(type==NEND || type==NSTART)
          return false;
      return true;
  }

  /**
   * Takes the openings as given instead of deriving them from the type.
   */
  public PipeCase(PipeDream pipeDream,int pType,Image pImage,boolean pN,boolean pS,boolean pE,boolean pW)
  {
	this.pipeDream=pipeDream;
    type = NRIEN;
    onN = onS = onE = onW = false;
    dontHaveWater = true;
    bmp = pImage;
    type = pType;

    onN = pN;
    onE = pE;
    onS = pS;
    onW = pW;
  }
    /**
     * Draw the piece if we have water
     * @param   water the flowing water
     * @param   g graphics object to be used
     * @return  boolean false once the water has left the piece
     */
  public boolean displayWater(PipeWater water,Graphics g)
  {
    boolean fReturn = true;
	// The water's offset counts steps into the current square and grows by one per call.
	int pos = water.off;
	
	g.setColor(0,0,0);
	int mid=PipeDream.SZ/2;
	int sz=PipeDream.SZ/8;
	
	// Don't draw in the middle of the cross pipe when flowing horizontally
	if (!(type==NEWNS) || (dirX==0) || !(pos>mid-3 && pos<mid+3)) {
        if ( dirX == 1 )
              pipeDream.g.drawLine(water.rpx+pos, water.rpy+mid-sz, water.rpx+pos, water.rpy+mid+sz);
        if ( dirX == -1 )
            {   
                // Negative directions draw from the far edge: with SZ 16 and offset 3 the line
                // lands at 13.
                pos=PipeDream.SZ-pos;
            pipeDream.g.drawLine(water.rpx+pos, water.rpy+mid-sz, water.rpx+pos, water.rpy+mid+sz);
            }
        if ( dirY == 1 )
            pipeDream.g.drawLine(water.rpx+mid-sz, water.rpy+pos, water.rpx+mid+sz, water.rpy+pos);
        if ( dirY == -1 )
          {
              pos=PipeDream.SZ-pos;
              pipeDream.g.drawLine(water.rpx+mid-sz, water.rpy+pos, water.rpx+mid+sz, water.rpy+pos);
          }

    }
    
    water.off++;
    // The turn check runs only when the offset equals half the square. If the side tested for
    // horizontal flow is closed, flow becomes vertical toward whichever of N or S is open;
    // otherwise the same test runs for vertical flow. When both candidate sides are open, the
    // later test wins.
    if( water.off == PipeDream.SZ/2 )
    {
      if( (dirX==1 && !onW) ||
        (dirX==-1 && !onE) )
      {
        dirX = 0;
        if(onN)    dirY =  1;
        if(onS)    dirY = -1;
      }
      else if ((dirY==-1 && !onS) ||
               (dirY==1 && !onN))
      {
        dirY = 0;
        if(onE)    dirX = -1;
        if(onW)    dirX =  1;
      }
      // Reaching the middle of the end piece finishes the level through doEnd.
      if(type==NEND)
	  	pipeDream.doEnd();
    }
    if( water.off > PipeDream.SZ )
      fReturn = false;

	// Repaints the whole grid cell holding the water by rounding the pixel position down to a
	// multiple of SZ, e.g. 37 becomes 32 with SZ 16.
	pipeDream.repaint((water.rpx/PipeDream.SZ)*PipeDream.SZ,(water.rpy/PipeDream.SZ)*PipeDream.SZ,PipeDream.SZ,PipeDream.SZ);
	
    // Copying the possibly turned direction back lets the next square's enter test it.
    water.dirX=dirX;
    water.dirY=dirY;
    
    return fReturn;
  }

  public boolean enter(PipeWater water)
  {
    boolean fReturn = false;

        System.out.println("Enter..."+onE+" "+onW+" "+onN+" "+onS+" "+water.dirX+" "+water.dirY);

    // Accepts when the water's direction matches an open side; the four checks can only set the
    // result to true.
    if( water.dirX == 1 && onE )	fReturn = true;
    if( water.dirX == -1 && onW ) fReturn = true;
    if( water.dirY == -1 && onN ) fReturn = true;
    if( water.dirY == 1 && onS ) fReturn = true;

    if( fReturn )
    {
      dirX = water.dirX;
      dirY = water.dirY;
      // Marks the square wet, so dropPiece will no longer replace an unmodifiable piece here.
      dontHaveWater = false;
    }

    return fReturn;
  }

  public PipeCase getClone()
  {
    // The copy is rebuilt from type and image, so it starts dry with no direction and shares only
    // the image.
    return new PipeCase(pipeDream,type,bmp);
  }

}
