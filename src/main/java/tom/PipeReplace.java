package tom;

import javax.microedition.lcdui.Graphics;

/**
 * This thread is used to replace a pipe
 * It must have a PipeDream class instance to get its graphic variables
 * You create a new one each time you want to replace a pipe that has no water
 */

class PipeReplace extends Thread
{
    /* x pos of replaced pipe */
    int x;
    /* y pos of replaced pipe */
    int y;
    /* piece that replace the pipe */
    PipeCase newCase;
    /* creator of this replacement */
    PipeDream pipeDream;

    /**
     * Constructor
     * @param pX x pos of pipe to replace
     * @param pY y pos of pipe to replace
     * @param pc Pipe that we will put in board
     * @param pipeDream PipeDream that create this thread
     */
    public PipeReplace(int pX, int pY, PipeCase pc, PipeDream pipeDream)
    {
        x = pX;
        y = pY;
        newCase = pc;
        this.pipeDream = pipeDream;
        // The board holds the new piece at once. The wet flag during the animation only matters to
        // dropPiece for start and end cells.
        pipeDream.setCase(x, y, pc);
        pc.dontHaveWater = false;

    }

    public void run()
    {
        /* Fill the case line by line, then draw the new pipe */
        Graphics g = pipeDream.g;
        /* position X of pipe in board points */
        int cx = x * pipeDream.SZ;
        /* position Y of pipe in board points */
        int cy = y * pipeDream.SZ;
        // Draws one line per 100 ms, in whatever colour g currently has, so SZ 16 takes 1.6
        // seconds.
        for (int i = 0; i < pipeDream.SZ; i++)
        {
            g.drawLine(cx, cy + i, cx + pipeDream.SZ, cy + i);
            try
            {
                pipeDream.repaint(cx, cy, pipeDream.SZ, pipeDream.SZ);
                Thread.currentThread().sleep(100);
            } catch (Exception e)
            {
            }
        }
        // The cell is marked dry again and its real image drawn over the lines.
        newCase.dontHaveWater = true;
        pipeDream.drawCase(x, y);
    }
}
