/*
 * Animates water on its own thread, first blinking the start cell, then feeding it cell by cell
 * through PipeCase objects: each pass asks the cell to accept the water, redraws it until
 * displayWater reports false, then moves px/py by dirX/dirY. A refused or missing cell calls
 * gameOver; flgEnd stops either phase.
 */
package tom;

import javax.microedition.lcdui.Graphics;

class PipeWater extends Thread {

	int px, py;
	int rpx, rpy;
	int dirX, dirY;
	PipeCase pc;
	PipeDream game;
	int off;
	boolean flgEnd = false;
	boolean fast = false;

	public PipeWater (int px, int py, PipeDream game, PipeCase pc) {
		super();
		this.px = px;
		this.py = py;
		this.pc = pc;
		pc.dontHaveWater = false;
		off = PipeDream.SZ / 2;
		this.game = game;
		rpx = px * PipeDream.SZ;
		rpy = py * PipeDream.SZ;
	}
	
	public void run () {
		int h;
	int nb = 0;
		game.nbPieces = 10;
		System.out.println ("Thread starter...");
		try {
			do {
				// Ticks take 1600/SZ ms, so the 40-tick countdown lasts about 1.6 s × 40 / SZ.
				Thread.currentThread().sleep (1600 / PipeDream.SZ);
				nb++;
				h = PipeDream.SZ;
				if (rpy + h > 145)
					h = 145 - rpy;
				// Since nb starts at 1, ticks 1–3 show the image, 4–7 the outline, alternating
				// every four ticks.
				if ((nb / 4) % 2 == 0) {
					game.g.drawImage (pc.bmp, rpx, rpy, Graphics.TOP|Graphics.LEFT);
				} else {
					game.g.drawRect (rpx, rpy, PipeDream.SZ, h);
				}
				game.repaint (rpx, rpy, PipeDream.SZ, PipeDream.SZ);
			} while (nb < 40 && !flgEnd) ;
		} catch (Exception e) {}
		flow:
		while (!flgEnd) {
			if (pc == null || !pc.enter (this)) {
				game.gameOver ();
				flgEnd  = true;
				break;
			}
			if (game.nbPieces > 0)
				game.nbPieces--;
			off = 0;
			do {
				if (!pc.displayWater (this, game.g)) {
					px += dirX;
					py += dirY;
					if (px == game.pxEnd && py == game.pyEnd) {
						// Reaching the end cell sets flgConnected; the null pc then ends the game
						// on the next pass.
						pc = null;
						game.flgConnected = true;
						continue flow;
					}
					rpx = px * PipeDream.SZ;
					rpy = py * PipeDream.SZ;
					pc = game.getCase (px, py);
					continue flow;
				} 
				game.score ++;
				game.doUpdatePieces ();
				try {
					if (!fast)
						Thread.currentThread().sleep (400);
				} catch (Exception e) {}
			} while (!flgEnd);
			// stopped while water was flowing: leave without clearing game.water
			return;
		}
		if (game.water == this)
			game.water = null;
	}	
	
}
