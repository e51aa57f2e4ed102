package tom;

import javax.microedition.lcdui.Graphics;

public class Button{
        int x,y,w,h;
        String name;

        /**
         * Constructor
         * @param inName Name
         * @param inx x pos
         * @param iny y pos
         * @param inw width
         * @param inh height
         *
         */
        public Button(String inName,int inx,int iny,int inw,int inh){
                name=inName;
        x=inx;
        y=iny;
                w=inw;
                h=inh;
        }

  /**
   * Check if pos is in button
   * @param px x pos of pointer
   * @param py y pos of pointer
   * @return boolean true if pos is in button
   **/
        public boolean isPressed(int px,int py){
                boolean res=false;
                // Bounds are strict, so a pointer exactly on the edge (x, y, x+w or y+h) does not
                // count as a press.
                if(px>x && py>y && px<(x+w) && py<(y+h))
                        res=true;
                return res;
        }

  /**
   * Paint button
   * @param g graphics object to be used
   **/
        public void paint(Graphics g){
                g.setColor(255,255,255);
                g.fillRect(x,y,w,h);
                g.setColor(0,0,0);
                // drawRect covers w+1 by h+1 pixels, so the outline sits one pixel past the fill
                // on the right and bottom.
                g.drawRect(x,y,w,h);
                g.drawString(name,x,y,Graphics.LEFT|Graphics.TOP);
        }
}
