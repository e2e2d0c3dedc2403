import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host, as a phone starts it, and drives it: keys go
 * in through the host's display, and each paint is a repaint that the host carries out. The game's
 * own repaint thread is sent to sleep first, so every paint a test counts is one it asked for.
 */
class Phone
{
   /** Key codes as MicroEmulator's default device delivers them. */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

   GameCanvas canvas;

   DisplayAccess display;

   Phone() throws Exception
   {
      GameMIDlet.instance = null;
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
      this.canvas = GameMIDlet.instance.gameScreen;
      this.display = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
      this.canvas.sleepMs = Integer.MAX_VALUE;
      this.canvas.gameThread.interrupt();
      // Time for its last gc and repaint; then it sleeps for good.
      do {
         Thread.sleep(300);
      } while (this.canvas.gameThread.getState() != Thread.State.TIMED_WAITING);
      sync();
   }

   /**
    * Waits until the host has handled every event queued so far. An exception in the game kills the
    * host's event thread, so a wait that runs out fails the test.
    */
   void sync() throws InterruptedException
   {
      final boolean[] ran = { false };
      synchronized (ran) {
         this.display.getDisplay().callSerially(new Runnable() {
            public void run()
            {
               synchronized (ran) {
                  ran[0] = true;
                  ran.notifyAll();
               }
            }
         });
         ran.wait(10000);
      }
      if (!ran[0]) {
         throw new AssertionError("the host stopped handling events");
      }
   }

   /** Presses and releases each key in turn. */
   Phone keys(int... codes) throws InterruptedException
   {
      for (int code : codes) {
         press(code);
         release(code);
      }
      return this;
   }

   Phone press(int code) throws InterruptedException
   {
      this.display.keyPressed(code);
      sync();
      return this;
   }

   Phone release(int code) throws InterruptedException
   {
      this.display.keyReleased(code);
      sync();
      return this;
   }

   /** Presses a key that ends the MIDlet, and waits until it has ended. */
   void pressToQuit(int code) throws InterruptedException
   {
      this.display.keyPressed(code);
      for (int i = 0; i < 100 && GameMIDlet.instance != null; i++) {
         Thread.sleep(100);
      }
   }

   /** Holds a key down for a number of paints. */
   Phone hold(int code, int paints) throws InterruptedException
   {
      return press(code).paint(paints).release(code);
   }

   Phone paint(int count) throws InterruptedException
   {
      for (int i = 0; i < count; i++) {
         this.canvas.repaint();
         sync();
      }
      return this;
   }

   /** Skips what is left of the logos and lets the companion's intro run, so the main menu takes keys. */
   Phone menu() throws InterruptedException
   {
      while (this.canvas.state == GameCanvas.STATE_LOGO) {
         keys(FIRE);
      }
      return paint(12);
   }

   /** Starts a new game from the main menu, pages through the story and lets the player appear. */
   Phone play() throws InterruptedException
   {
      menu().keys(FIRE);
      for (int i = 0; i < 8; i++) {
         keys(FIRE);
      }
      return paint(12);
   }

   /** Loads a level in play, as winning the one before it does, with the enemies sent away. */
   Phone level(int index, boolean enemiesAway)
   {
      this.canvas.level = index;
      this.canvas.loadLevel();
      this.canvas.player.state = 0;
      for (int i = 0; enemiesAway && i < this.canvas.enemies.length; i++) {
         this.canvas.enemies[i].state = -1;
      }
      return this;
   }

   /** Puts the player standing in a cell, facing dir (1 right, 3 left, 0 up). */
   Phone at(int col, int row, int dir)
   {
      this.canvas.player.col = col;
      this.canvas.player.row = row;
      this.canvas.player.dir = dir;
      this.canvas.player.state = 0;
      this.canvas.player.frame = 0;
      return this;
   }
}
