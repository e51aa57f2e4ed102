package tom;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays PipeDream as MicroEmulator runs it, through its own key, pointer and command handlers.
 * The tests run in name order: the main loop is checked before any level ends, since gameOver stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PipeDreamTest
{
  /**
   * The emulator starts once, so every test shares this game and calls newGame to reset it.
   */
  static PipeDream l;
  static int SZ;

  @BeforeClass
  public static void startHost()
  {
    // The system class loader makes the emulator load the MIDlet with the test's own classes, so
    // the cast on the next line works.
    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "tom.PipeDreamLoader"});
    l = ((PipeDreamLoader) org.microemu.MIDletBridge.getCurrentMIDlet()).pipeDream;
    SZ = PipeDream.SZ;
  }

  @Test
  public void test01Start() throws Exception
  {
    Alert intro = currentAlert("PipeDream");
    assertTrue(intro.getString().startsWith("V0.4"));
    assertSame(l.intro, intro.getImage());
    assertEquals(1, l.level);
    assertEquals(0, l.score);
    int sx = l.water.px, sy = l.water.py;
    assertEquals(PipeCase.NSTART, l.getCase(sx, sy).type);
    assertSame(l.PipeEnd, l.getCase(l.pxEnd, l.pyEnd));
    assertTrue(l.pxEnd != sx && l.pyEnd != sy);
    for (int y = 0; y < l.nbY; y++)
      for (int x = 0; x < l.nbX; x++)
        if ((x != sx || y != sy) && (x != l.pxEnd || y != l.pyEnd))
          assertSame(l.rien, l.getCase(x, y));
    for (int i = 0; i < 4; i++)
      assertNotNull(l.waiting[i]);
    assertTrue(l.water.isAlive());
    assertEquals(PipeDream.SZ / 2, l.water.off);
    // MIDP has no public getter for a Displayable's commands, so the private one is read by
    // reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector added = (Vector) commands.invoke(l);
    assertTrue(added.contains(l.ng) && added.contains(l.fast));
    assertEquals("Exit", l.ng.getLabel());
    assertEquals("Fast", l.fast.getLabel());
  }

  @Test
  public void test02MainLoop() throws Exception
  {
    int timer = l.timer;
    // Only a lower bound is checked, so a slow host still passes.
    Thread.sleep(350);
    assertTrue(l.timer >= timer + 2);
  }

  @Test
  public void test03Cursor()
  {
    l.newGame();
    // One press more than the board width proves the cursor stops at the edge instead of wrapping.
    for (int i = 0; i <= l.nbX; i++)
      key(Canvas.LEFT);
    for (int i = 0; i <= l.nbY; i++)
      key(Canvas.UP);
    assertEquals(0, l.px);
    assertEquals(0, l.py);
    key(Canvas.RIGHT);
    key(Canvas.DOWN);
    assertEquals(1, l.px);
    assertEquals(1, l.py);
    for (int i = 0; i <= l.nbX; i++)
      key(Canvas.RIGHT);
    for (int i = 0; i <= l.nbY; i++)
      key(Canvas.DOWN);
    assertEquals(l.nbX - 1, l.px);
    assertEquals(l.nbY - 1, l.py);
  }

  @Test
  public void test04Drop() throws Exception
  {
    l.newGame();
    int sx = l.water.px, sy = l.water.py;
    moveTo(l.pxEnd, sy);
    PipeCase first = l.waiting[0], second = l.waiting[1], last = l.waiting[3];
    key(Canvas.FIRE);
    assertEquals(first.type, l.getCase(l.pxEnd, sy).type);
    assertSame(second, l.waiting[0]);
    assertSame(last, l.waiting[2]);
    assertTrue(l.waiting[3].type >= PipeCase.NEW && l.waiting[3].type <= PipeCase.NEWNS);
    // The '5' key drops as well, and a second drop replaces a pipe that holds no water yet.
    l.keyPressed('5');
    assertEquals(second.type, l.getCase(l.pxEnd, sy).type);

    // the end piece is replaced slowly, line by line
    moveTo(l.pxEnd, l.pyEnd);
    PipeCase next = l.waiting[0];
    key(Canvas.FIRE);
    PipeCase replacing = l.getCase(l.pxEnd, l.pyEnd);
    assertEquals(next.type, replacing.type);
    assertFalse(replacing.dontHaveWater);
    // Half of SZ*100 ms in, the end piece must still be in replacement.
    Thread.sleep(SZ * 100 / 2);
    assertFalse(replacing.dontHaveWater);
    // This waits up to 50 * 100 ms = 5 s more for the replacement to finish.
    for (int i = 0; i < 50 && !replacing.dontHaveWater; i++)
      Thread.sleep(100);
    assertTrue(replacing.dontHaveWater);

    // the start piece holds water: it stays, and so does the queue
    moveTo(sx, sy);
    next = l.waiting[0];
    key(Canvas.FIRE);
    assertEquals(PipeCase.NSTART, l.getCase(sx, sy).type);
    assertSame(next, l.waiting[0]);
  }

  @Test
  public void test05Tap()
  {
    l.newGame();
    int x = l.pxEnd, y = l.water.py;
    PipeCase next = l.waiting[0];
    l.pointerPressed(x * SZ + SZ / 2, y * SZ + SZ / 2);
    assertEquals(x, l.px);
    assertEquals(y, l.py);
    assertEquals(next.type, l.getCase(x, y).type);
    // below the board nothing is dropped
    next = l.waiting[0];
    // nbY*SZ + 1 is the first pixel row below the board.
    l.pointerPressed(1, l.nbY * SZ + 1);
    assertSame(next, l.waiting[0]);
  }

  @Test
  public void test06Flow() throws Exception
  {
    l.newGame();
    int laid = layPathToEnd();
    flowToEnd();
    assertEquals(2, l.level);
    // Each piece the water passes scores SZ, and the end piece adds one more beyond the pieces
    // laid.
    assertEquals(SZ * (laid + 1), l.score);
  }

  @Test
  public void test07LevelEndOnQuota() throws Exception
  {
    int sx, sy, toEdge, turn;
    int tries = 0;
    do {
      // This retries up to 100 boards until the row plus the vertical run give at least nbPieces -
      // 1 pieces.
      assertTrue(tries++ < 100);
      l.newGame();
      sx = l.water.px;
      sy = l.water.py;
      // The pipe turns toward the farther edge, for the longest run: with nbY = 10 and sy = 3, it
      // turns down and toEdge is 6.
      turn = sy < l.nbY - 1 - sy ? 1 : -1;
      toEdge = turn == 1 ? l.nbY - 1 - sy : sy;
    } while (l.nbX - 1 - sx + toEdge < l.nbPieces - 1);
    // a pipe along the row to the right edge, then to the far edge of the board: the water fills
    // its quota there, away from the end piece, and leaks off the board
    for (int x = sx + 1; x < l.nbX - 1; x++)
      lay(x, sy, PipeCase.NEW);
    lay(l.nbX - 1, sy, turn == 1 ? PipeCase.NEN : PipeCase.NES);
    for (int y = sy + turn; y >= 0 && y < l.nbY; y += turn)
      lay(l.nbX - 1, y, PipeCase.NNS);
    flowToEnd();
    assertEquals(2, l.level);
    assertTrue(l.score > 0);
    waitForAlert("End of level");
  }

  @Test
  public void test08GameOver() throws Exception
  {
    l.newGame();
    // a piece with no side open to the water
    lay(l.water.px + 1, l.water.py, PipeCase.NNS);
    PipeWater leaking = l.water;
    flowToEnd();
    // the Game Over alert stays until it is dismissed; the intro and a new game come after it
    assertTrue(l.score > 0);
    dismiss(currentAlert("Game Over"));
    assertNotSame(leaking, l.water);
    assertEquals(1, l.level);
    assertEquals(0, l.score);
    // OK on the intro leads back to the board
    dismiss(currentAlert("PipeDream"));
    // The board comes back asynchronously, so this polls for up to 2.5 s.
    for (int i = 0; i < 50 && Display.getDisplay(l.parent).getCurrent() != l; i++)
      Thread.sleep(50);
    assertSame(l, Display.getDisplay(l.parent).getCurrent());
  }

  @Test
  public void test09Exit() throws Exception
  {
    l.newGame();
    int x = l.pxEnd, y = l.water.py;
    lay(x, y, PipeCase.NEWNS);
    PipeWater old = l.water;
    l.commandAction(l.ng, l);
    currentAlert("PipeDream");
    assertTrue(old.flgEnd);
    assertEquals(1, l.level);
    assertEquals(0, l.score);
    assertSame(l.rien, l.getCase(x, y));
    // the blinking water that Exit stopped leaves the new one in place
    old.join(5000);
    assertNotNull(l.water);
    assertNotSame(old, l.water);
    l.commandAction(l.fast, l);
    assertTrue(l.water.fast);
  }

  @Test
  public void test10FastButton()
  {
    l.newGame();
    Button b = l.buttonFast;
    Image screen = Image.createImage(l.width, l.height);
    l.paint(screen.getGraphics());
    int[] border = new int[1];
    screen.getRGB(border, 0, 1, b.x, b.y + b.h / 2, 1, 1);
    // The alpha byte is masked off, so only a black border pixel passes.
    assertEquals(0, border[0] & 0xffffff);
    assertFalse(l.water.fast);
    l.pointerPressed(b.x + b.w / 2, b.y + b.h / 2);
    assertTrue(l.water.fast);
  }

  @Test
  public void test11TwoLevelEnds() throws Exception
  {
    l.newGame();
    layPathToEnd();
    flowToEnd();
    assertEquals(2, l.level);
    assertNotNull(l.water);
    l.commandAction(l.fast, l);
    assertTrue(l.water.fast);
    PipeWater second = l.water;
    // Level 2 has no pipe laid, so its fast water ends and brings Game Over.
    second.join(10000);
    assertFalse(second.isAlive());
    dismiss(currentAlert("Game Over"));
    assertEquals(1, l.level);
    assertNotNull(l.water);
    assertTrue(l.water.isAlive());
  }

  static void key(int gameAction)
  {
    l.keyPressed(l.getKeyCode(gameAction));
  }

  static void moveTo(int x, int y)
  {
    while (l.px < x) key(Canvas.RIGHT);
    while (l.px > x) key(Canvas.LEFT);
    while (l.py < y) key(Canvas.DOWN);
    while (l.py > y) key(Canvas.UP);
  }

  /** Taps the cell with the given piece waiting to be dropped */
  static void lay(int x, int y, int type)
  {
    // Setting the queue head directly makes the laid piece independent of the random queue.
    l.waiting[0] = l.tabPipe[type];
    // The tap lands one pixel inside the cell's top-left corner.
    l.pointerPressed(x * SZ + 1, y * SZ + 1);
  }

  /** Lays a pipe from the start to the end piece, crosses on the straight parts; returns the pieces laid */
  static int layPathToEnd()
  {
    int sx = l.water.px, sy = l.water.py, ex = l.pxEnd, ey = l.pyEnd;
    int turn = ey > sy ? 1 : -1;
    // The vertical run is never in the start column; if the end lies left of it, the path comes
    // back along the end row.
    int col = Math.max(ex, sx + 1);
    int laid = 0;
    for (int x = sx + 1; x < col; x++, laid++)
      lay(x, sy, PipeCase.NEWNS);
    lay(col, sy, turn == 1 ? PipeCase.NEN : PipeCase.NES);
    laid++;
    for (int y = sy + turn; y != ey; y += turn, laid++)
      lay(col, y, PipeCase.NEWNS);
    if (col != ex) {
      lay(col, ey, turn == 1 ? PipeCase.NES : PipeCase.NEN);
      laid++;
      for (int x = col - 1; x > ex; x--, laid++)
        lay(x, ey, PipeCase.NEWNS);
    }
    return laid;
  }

  /** Lets the water of this level flow fast until it has ended */
  static void flowToEnd() throws InterruptedException
  {
    PipeWater water = l.water;
    // Fast flow makes the 15 s join enough for a whole level.
    l.commandAction(l.fast, l);
    water.join(15000);
    assertFalse(water.isAlive());
  }

  static Alert currentAlert(String title)
  {
    Displayable current = Display.getDisplay(l.parent).getCurrent();
    assertTrue(current instanceof Alert);
    assertEquals(title, current.getTitle());
    return (Alert) current;
  }

  /** Presses OK on the alert */
  static void dismiss(Alert alert) throws Exception
  {
    // An Alert's listener has no public getter; calling it with DISMISS_COMMAND acts as pressing
    // OK.
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
  }

  static void waitForAlert(String title) throws InterruptedException
  {
    for (int i = 0; i < 50 && !title.equals(Display.getDisplay(l.parent).getCurrent().getTitle()); i++)
      Thread.sleep(50);
    currentAlert(title);
  }
}
