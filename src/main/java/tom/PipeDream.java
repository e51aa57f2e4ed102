package tom;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Everything on the board is drawn into buff. The screen copies it in paint, and run() supplies a
 * 100 ms tick.
 */
class PipeDream extends Canvas implements CommandListener,Runnable
{
  /** time factor */
  int         		timeFactor;
  /** case size */
  static int                   SZ   = 16;

  /** Nb of cases horizontal */
  int                   nbX;
  /** Nb of cases vertical */
  int                   nbY;
  /** Nb of pipe to find */
  int                   nbPieces;
  /** Current score */
  int                   score;
  /** Nb of Square */
  int			            nbSquare;
  /** Offset pixel Horizontal */
  int                   offX;
  /** Offset pixel Vertical */
  int                   offY;
  /** Fast draw button */
  Button buttonFast = null;
  /** the board top paint it */
  PipeCase              board[];
  /** List of pipes */
  PipeCase              tabPipe[];
  /** List of pipes to wait (right of screen) */
  PipeCase              waiting[];
  /** Empty pipe */
  PipeCase              rien;
  /** PipeEnd */
  PipeCase              PipeEnd;
  /** Water thread */
  PipeWater             water = null;
  /** are we on a small screen ? */
  boolean				smallScreen=false;

  /** initial state */
  static final int      stateInit     = 0;
  /** in game */
  static final int      stateGame     = 1;
  /** end of level */
  static final int      stateLevelEnd = 2;
  /** game over */
  static final int	stateGameOver = 3;
  /** end of level reached */
  static final int	stateLevelEnded = 4;
  /** our current state */
  int                   state         = stateInit;
  
  /** are filled connected */
  boolean               flgConnected;
  /** must we clear screen this is the case at the begining of the level */
  boolean mustClear=true;
  /** Current level */
  int                   level;
  /** X pos of pipe start */
  int                   pxStart;
  /** Y pos of pipe start */
  int                   pyStart;
  /** X pos of end */
  int                   pxEnd;
  /** Y pos of end */
  int                   pyEnd;
  /** Pipe images */
  Image                 SW, ES, EW, EWNS, NS, NW;
  /** Pipe start image (arrow) */
  Image                 IPipeStart;
  /** Pipe end image (arrow) */
  Image                 IPipeEnd;
  /** Empty pipe image */
  Image					RIEN;
  /** North/East pipe image */
  Image			        EN;
  /** Buffer were we draw everything */
  Image                 buff;
  /** Intro image FullFlow.png */
  Image					intro;
  /** Graphic object of buff */
  Graphics              g;
  /** Random object for random numbers */
  Random                random = new Random();
  /** witdh of screen */
  int                   width;
  /** height of screen */
  int                   height;
  /** x pos (in case) of pointer */
  int                   px;
  /** y pos (in case) of pointer */
  int                   py;
  int                   lastX = -1;
  int                   lastY;
  /** timer used for level name */
  int                   timer = 0;
  /** do thread continue to run ? */
  boolean doThread=true;
  /** Command to start a new game */
  Command ng;
  /** Command to draw quickly */
  Command fast;
  /** Command to go to the next level */
  Command goNextLevel;
  /** Our parent MIDlet */
  MIDlet parent;
  
  /**
   * Class constructor
   * @param MIDlet our parent midlet
   * */
  public PipeDream(MIDlet pParent)
  {
    parent=pParent;
    width = getWidth();
    height = getHeight();

    // Screens over 200x200 get 32-pixel cells, over 100x100 get 16, and anything else gets 8 and
    // the small-screen layout.
    if(width>100 && height>100)
    {
      if(width>200 && height>200)
        SZ=32;
      else
        SZ=16;
    }
    else
    {
      SZ=8;
      smallScreen=true;
    }
    // A column of SZ+5 pixels is kept on the right for waiting pieces, and 20 pixels at the bottom
    // for the status line. For a 176x208 screen with SZ 16 this gives nbX 9 and nbY 11.
    nbX = (width - SZ - 5) / SZ;
    nbY = (height - 20) / SZ;
    System.out.println("nbX:"+nbX+" nbY:"+nbY+" SZ:"+SZ);

    nbPieces = 4;
    board = new PipeCase[nbX * nbY];

    // buff holds only the board, nbX*SZ by nbY*SZ pixels.
    buff = Image.createImage(nbX * SZ, nbY * SZ);
    g    = buff.getGraphics();

    tabPipe = new PipeCase[8];
    waiting = new PipeCase[4];

    flgConnected  = false;

	try
	{
		// The folder name is padded to two digits, so SZ 8 reads from /images/08/.
		String size=Integer.toString(SZ);
		if(size.length()<2)
			size='0'+size;
		String path="/images/"+size+"/";
		System.out.println(path);
		RIEN = Image.createImage(path+"rien.png");
	    IPipeStart = Image.createImage(path+"pipestart.png");
		IPipeEnd = Image.createImage(path+"pipeend.png");
        EW    = Image.createImage(path+"ew.png");
        NS    = Image.createImage(path+"ns.png");
        EN    = Image.createImage(path+"en.png");
        ES    = Image.createImage(path+"es.png");
        SW    = Image.createImage(path+"sw.png");
        NW    = Image.createImage(path+"nw.png");
        EWNS  = Image.createImage(path+"ewns.png");
		intro = Image.createImage("/images/cmn/FullFlow.png");
		rien = new PipeCase(this,PipeCase.NRIEN, RIEN);
		PipeEnd = new PipeCase(this,PipeCase.NEND, IPipeEnd);
		tabPipe[0] = new PipeCase(this,PipeCase.NSTART, IPipeStart);
	    tabPipe[1] = new PipeCase(this,PipeCase.NEW, EW);
        tabPipe[2] = new PipeCase(this,PipeCase.NNS, NS);
        tabPipe[3] = new PipeCase(this,PipeCase.NEN, EN);
        tabPipe[4] = new PipeCase(this,PipeCase.NES, ES);
	    tabPipe[5] = new PipeCase(this,PipeCase.NSW, SW);
        tabPipe[6] = new PipeCase(this,PipeCase.NNW, NW);
        tabPipe[7] = new PipeCase(this,PipeCase.NEWNS, EWNS);
	}
	catch (Exception e)
	{
		// A failed load is only printed, so images and pieces may stay null. The side column skips
		// pieces with a null bmp.
		e.printStackTrace();
	}

	System.out.println("Has pointer events:"+hasPointerEvents());
	if(hasPointerEvents())
	{
		Font f=Font.getDefaultFont();
		// Only created on touch screens; without it the Fast command is the only way to speed up.
		// It sits in the bottom-right corner, sized to the label plus a few pixels.
		buttonFast=new Button("Fast",width-f.stringWidth("Fast")-4,height-f.getHeight()-3,f.stringWidth("Fast")+3,f.getHeight()+2);
	}

	// This command is labelled Exit, but commandAction answers it by showing the intro and
	// starting a new game.
	addCommand(ng=new Command("Exit",Command.OK,1));
	fast=new Command("Fast",Command.OK,1);
	setCommandListener(this);

	mustClear=true;
    }
    public void commandAction(Command c,Displayable d)
    {
        System.out.println("Command action"+c+" "+d);
        if (c==ng) {
        	state=stateInit;
        	displayIntro();
        }
        else if (c==fast) {
        	// The fast command is only added in nextLevel, after water has been created.
        	water.fast=true;
        }
        else if (c==Alert.DISMISS_COMMAND) {
        	displayIntro();
        }
    }

   	void displayIntro()
   	{
		Alert goNext=new Alert("PipeDream","V0.4\ndev@pipegame.example\nhttp://www.pipegame.example\n",intro,AlertType.INFO);
        goNext.setTimeout(Alert.FOREVER);
        // The alert stays until dismissed and then returns to this canvas. newGame runs at once,
        // so the level and its water thread start behind the alert.
        Display.getDisplay(parent).setCurrent(goNext,this);
        newGame();
    }
    
    /**
     * Display pieces waiting in right of screen
     * @param g graphics obect to be used
     */
    public void displayPieces(Graphics g)
    {
    	for (int i=0;i<waiting.length;i++) {
	    	if(waiting[i]!=null) {
    			g.setColor(0,0,0);
    			// Draw black rectangle for pipe
    			g.drawRect(width-SZ-2,(waiting.length-i)*(SZ+2)-1,SZ+1,SZ+1);
    			// and pipe
    			if(waiting[i].bmp!=null)
    				g.drawImage(waiting[i].bmp,width-SZ-1,(waiting.length-i)*(SZ+2),Graphics.TOP|Graphics.LEFT);
    		}
    	}
    }

    public void doUpdatePieces()
    {
            repaint(0,height-15,20,15);
    }

    public void drawBordRect(Graphics g,int x,int y,int w,int h)
    {
        g.setColor(255,255,255);
        g.fillRect(x,y,w,h);
        g.setColor(0,0,0);
        g.drawRect(x,y,w,h);
    }

    public void drawCase(int x,int y)
    {
      PipeCase cas = getCase(x,y);
      repaintCase(x*SZ,y*SZ,cas,g);
    }

    /** Drop the first waiting piece on the board
     *
     * A piece that can't be modified is replaced only while it has no water
     *
     * @param inpx x pos of pointer
     * @param inpy y pos of pointer
     * @see PipeReplace
     *
     */
    public void dropPiece(int inpx, int inpy)
    {

    	// Coordinates are board cells; anything outside the board is ignored.
    	if (((inpx < 0) || (inpy < 0)) || (inpx >= nbX) || (inpy >= nbY))
        	return;
    
        PipeCase oldCase=getCase(inpx,inpy);
        // tabPipe entries are shared, so each dropped piece gets its own copy to keep its own
        // direction and water state.
        PipeCase newPiece = waiting[0].getClone();
        
        // If modifiable just replace it, otherwise replace it slowly if it has no water
        if (oldCase.isModifiable()) {
            setCase(inpx, inpy, newPiece);
            drawCase(inpx,inpy);
            newPiece();
        } else if (oldCase.dontHaveWater) {
            PipeReplace pr = new PipeReplace(inpx, inpy, newPiece, this);
            pr.start();
            newPiece();
        }
        repaint(inpx,inpy);
        
    }

    /** Set flgConnected and end Game
     * @see PipeCase#displayWater
     * @see #gameOver
    */
    public void doEnd()
    {
            // Must be set before gameOver so it takes the level-end branch.
            flgConnected = true;
            gameOver();
    }

  public void gameOver()
  {
    // Ends the tick loop in run(). Nothing here sets doThread back to true.
    doThread=false;
    water.flgEnd = true;
    removeCommand(fast);

    // nextLevel sets nbPieces to level+9, so in practice this branch means the end was not
    // reached.
    if( !flgConnected && nbPieces != 0 )
    {
    	state=stateGameOver;
		Alert goNext=new Alert("Game Over","Sorry, game is other",null,AlertType.INFO);
        goNext.setTimeout(Alert.FOREVER);
        goNext.setCommandListener(this);
        Display.getDisplay(parent).setCurrent(goNext,this);
		// state finishes as stateInit, so the next key press starts a new game.
		state=stateInit;
    	mustClear=true;
    }
    else
    {
		Alert goNext=new Alert("End of level","Well done!\nGo to level "+(level+1),null,AlertType.INFO);
        goNext.setTimeout(Alert.FOREVER);
        // No listener is set here; the next level starts at once behind the alert.
        Display.getDisplay(parent).setCurrent(goNext);
        nextLevel();
        mustClear=true;
    }
  }
    
    /**
     * Return the PipeCase of given coordinates case
     * @param x X position
     * @param y Y position
     * @return PipeCase
     */
    
  public PipeCase getCase(int x, int y)
  {
            PipeCase lastC = null;
            // Returns null outside the board, and drawCase dereferences the result, so it needs
            // board coordinates.
            if((x >= 0) && (y >= 0) && (x < nbX) && (y < nbY))
             lastC = board[x + y * nbX];
            return lastC;
  }

  /** Move the cursor or put a new piece at the cursor position */
  public void keyPressed(int keyCode)
  {
    // A key with no game action gives 0. Then the raw '5' key also drops a piece.
    int gameKey = getGameAction(keyCode);
    switch(state)
    {
      case stateInit:
        newGame();
        break;

      case stateGame:

        // The old cursor cell is repainted before the move and the new one after, so the cursor
        // frame is erased and redrawn.
        repaint(px, py);

        if (gameKey != 0)
        {
		switch (gameKey)
		{
			case UP:
				if( py > 0 )    py--;
				break;
			case DOWN:
				if( py < nbY - 1 )    py++;
				break;
			case LEFT:
				if( px > 0 )    px--;
				break;
			case RIGHT:
				if( px < nbX - 1 )    px++;
				break;
			case FIRE:
				dropPiece(px,py);
				break;
			default:
                            
				break;
        }
        }
        else
        {
    	switch(keyCode)
        {
			case '5':
	            dropPiece(px,py);
				break;
        }
        }
        repaint(px, py);
        break;
       case stateLevelEnd:
          nextLevel();
       break;
	case stateGameOver:
		newGame();
	break;
	
      }
    }
    
    /**
     * Start a new game
     */
    public void newGame()
    {
    	state=stateGame;
    	
    	
        if(water!=null)
        {
            // Stops the old water thread; nextLevel then starts a new one.
            water.flgEnd = true;
            water=null;
        }
        level = 0;
        score = 0;
        nextLevel();
		mustClear=true;
    }

    /** Get a new piece and display it */
    public void newPiece()
    {
        // Shifts the queue so waiting[0] is always the next piece. Four calls in a row refill
        // every slot.
        for (int i = 0; i < waiting.length - 1; i++)
            waiting[i] = waiting[i + 1];

        // Pick a random pipe
        int randPipe = 1 + (Math.abs(random.nextInt()) % 7);

        // And add to list
        waiting[waiting.length - 1] = tabPipe[randPipe];

        // And display
        for (int i=0;i<waiting.length;i++)
        {
            if(waiting[i]!=null && waiting[i].bmp!=null)
            {
                int y=(waiting.length-i)*(SZ+2);
                g.drawImage(waiting[i].bmp,width-SZ-1,y,Graphics.TOP|Graphics.LEFT);
                repaint(width-SZ-1,y,SZ,SZ);
            }
        }
    }
    
    /**
     * Clear the board and set up the next level
     */
    public void nextLevel(){
            timer = 0;
            g.setColor(255,255,255);
            g.fillRect(0,0,buff.getWidth(),buff.getHeight());
            flgConnected  = false;
            state = stateGame;
            level++;
            // level is raised first, so level 1 gets 10.
            nbPieces = level + 9;

            for (int y = 0; y < nbY; y++)
                for (int x = 0; x < nbX; x++)
                {
                    // Every empty cell shares the single rien instance; the start and dropped
                    // pieces are clones.
                    setCase(x, y, rien);
                    drawCase(x,y);
                }

			PipeCase startPipe = tabPipe[0].getClone();

            // Calculate position of pipe start
            int startX  = Math.abs(random.nextInt()) % (nbX-1);
            int startY  = Math.abs(random.nextInt()) % (nbY-1);
            px       = startX;
            py       = startY;

        newPiece();
        newPiece();
        newPiece();
        newPiece();

      // Place the start pipe
            setCase(startX, startY, startPipe);
            repaint(startX,startY);

      // Calcul End (and made it difrent from start)
      boolean fCheck = false;
      do
      {
        // End lies in columns 1 to nbX-2 and rows 0 to nbY-2, and must differ from the start in
        // both row and column. This needs nbX and nbY of at least 3, or the modulus divides by
        // zero or the loop never ends.
        pxEnd = 1 + (Math.abs(random.nextInt()) % (nbX-2));
        pyEnd  = (Math.abs(random.nextInt()) % (nbY-1));

        System.out.println("END:"+pxEnd+" "+pyEnd);

        if( (pxEnd == startX) || (pyEnd == startY) )
          fCheck = false;
        else
        {
          fCheck = true;

              // The shared PipeEnd instance is placed directly, not cloned.
              setCase(pxEnd,pyEnd,PipeEnd);
              drawCase(pxEnd,pyEnd);
          repaint(pxEnd,pyEnd);
        }
      }while( !fCheck );

      // Start water thread
      water = new PipeWater(startX, startY, this,startPipe);
      water.dirX = 1;
      water.dirY = 0;
      water.start();
      
              addCommand(fast);

    }

  public void paint(Graphics g)
  {
  	// The whole screen is wiped once per level or game, clearing anything drawn outside the board
  	// image.
  	if(mustClear)
  	{
		g.setColor(255,255,255);
		g.fillRect(0,0,width,height);
		g.setColor(0,0,0);
		mustClear=false;
	}
    switch(state)
    {
      case stateGame:
          if (timer < 100)
                      g.drawString("Level:"+level,50-timer, 20, Graphics.LEFT|Graphics.TOP);

          g.drawImage(buff, offX, offY, Graphics.TOP|Graphics.LEFT);

          // The cursor blinks, drawn only on even ticks.
          if (timer % 2 == 0)
          {
                // In black to be sure that black be in last position
                g.setColor(0,0,0);
                g.drawRect(px*SZ, py*SZ, SZ, SZ);
                g.drawRect(px*SZ+1, py*SZ+1, SZ-2, SZ-2);
          }

		  displayPieces(g);
		  updatePieces(g);
		  if(buttonFast!=null)
			  buttonFast.paint(g);
          break;
      case stateLevelEnd:
		  g.setColor(255,255,255);
		  g.fillRect(0,0,width,height);
		  g.setColor(0,0,0);
          g.drawString("Great, level "+(level+1),0,35,Graphics.LEFT|Graphics.TOP);
          break;
      case stateGameOver:
      	if(smallScreen)
        {
            g.setColor(255,255,255);
            g.fillRect(0,0,width,height);
            g.setColor(0,0,0);
        	g.drawString("Game Over",0,5,Graphics.LEFT|Graphics.TOP);
        }
        else
        {
			g.setColor(255,255,255);
			g.fillRect(10,30,100,50);
			g.setColor(0,0,0);
        	g.drawString("Game Over",25,35,Graphics.LEFT|Graphics.TOP);
    	}
      break;
    }
  }

  public void pointerPressed(int x, int y)
  {
    int new_px;
    int new_py;

		System.out.println("pointer Pressed"+x+" "+y);

    new_px = (x-offY) / SZ;
    new_py = (y-offX) / SZ;
    
    switch (state)
    {
        case stateInit:
        	nextLevel();
        	repaint();
        	break;

        case stateGame:

            // Check if FAST button is pressed
            if(buttonFast!=null && buttonFast.isPressed(x,y)) {
            	water.fast=true;
            }
        
			repaint(px,py);
			
			px = new_px;
			py = new_py;
			
			dropPiece(px,py);
				
			repaint(px, py);
			break;
        case stateLevelEnd:
          nextLevel();
          repaint();
          break;
        case stateGameOver:
        	newGame();
        break;

    }
  }

  /**
   * Cell-coordinate form: cell (2,3) with SZ 16 repaints the 16x16 area at (32,48).
   */
  public void repaint(int x, int y)
  {
    repaint(x*SZ, y*SZ, SZ, SZ);
  }

  public void repaintCase(int x,int y,PipeCase cas,Graphics g)
  {
    // The clip keeps the image within one cell before it is reset.
    g.setClip(x,y,SZ,SZ);
    g.drawImage(cas.bmp,x,y,Graphics.TOP|Graphics.LEFT);
    g.setClip(0,0,width,height);
    repaint(x,y,SZ,SZ);
  }

  public void run()
  {

    // Main game loop
    System.out.println("Main thread started...");
    while(doThread)
    {
      try
      {
        Thread.currentThread().sleep(100);
        repaint(px, py);
        timer++;
       } catch (Exception e) {}
    }
  }

  public void setCase(int x,int y,PipeCase cas)
  {
    // No bounds check; callers must pass board coordinates.
    board[x + y * nbX] = cas;
  }

  public void updatePieces(Graphics g)
  {
    int clearX;
    
    Font f=g.getFont();
    
    clearX=1+f.stringWidth("left:");
    int h=f.getHeight();
    g.setColor(255,255,255);
    g.fillRect(clearX,height-h-1,width,h);
    g.setColor(0,0,0);

    String s=("Level:"+String.valueOf(level));
    g.drawString(s,1,height-h-1,Graphics.LEFT|Graphics.TOP);
    String s2=("Score:"+String.valueOf(score));
    g.drawString(s2,20+f.stringWidth(s),height-h-1,Graphics.LEFT|Graphics.TOP);
    repaint(clearX,height-h-1,width,h);
    }
}
