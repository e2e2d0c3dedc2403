/*
 * Plays through the game with the headless Phone. Phone.play pages through the story into level 0,
 * Phone.level loads any level directly, and Phone.at places the player. Tests then set GameCanvas
 * fields such as lives, timeLeft, goalReached or tileMap cells so that an outcome comes within a
 * few paints. Because each step is a key or a counted repaint, the assertions also pin down how
 * many paints a transition takes. Game ends are checked through the level indexes left in
 * canvas.scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The jobs of play: a new game, its levels from map.dat, talking, winning, losing, the map view
 * and the two pauses.
 */
public class PlayTest
{
   @Test
   public void newGamePagesThroughTheStoryIntoLevelOne() throws Exception
   {
      Phone phone = new Phone().menu();
      GameCanvas canvas = phone.canvas;
      // FIRE on entry 0 starts a new game, which shows the story after three paints.
      phone.keys(Phone.FIRE).paint(3);
      assertEquals(GameCanvas.STATE_STORY, canvas.state);
      // FIRE, the left soft key and key 5 each turn one page, so storyIndex goes from 0 to 3.
      phone.keys(Phone.FIRE, Phone.SOFT_LEFT, GameCanvas.KEY_NUM5).paint(3);
      assertEquals(3, canvas.storyIndex);
      // After four more pages the story is still showing. The next FIRE is the eighth page key,
      // the same count Phone.play uses, and twelve paints let the player appear in state 0.
      phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
      assertEquals(GameCanvas.STATE_STORY, canvas.state);
      phone.keys(Phone.FIRE).paint(12);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      assertEquals(0, canvas.level);
      assertEquals(3, canvas.player.lives);
      assertEquals("the player has appeared", 0, canvas.player.state);
   }

   @Test
   public void levelOneLetsThePlayerClimbToTheGoal() throws Exception
   {
      Phone phone = new Phone().play();
      GameCanvas canvas = phone.canvas;
      // RIGHT stays down while single paints run until the player is past column 7. The cap of 40
      // paints keeps a stuck walk from hanging the test.
      phone.press(Phone.RIGHT);
      for (int i = 0; i < 40 && canvas.player.col < 7; i++) {
         phone.paint(1);
      }
      // After the release, four paints let the step under way finish on column 8.
      phone.release(Phone.RIGHT).paint(4);
      assertEquals(8, canvas.player.col);
      // A tap, a 12-paint hold and another tap climb to row 0, which sets goalReached without
      // costing a life.
      phone.keys(Phone.UP).hold(Phone.UP, 12).keys(Phone.UP).paint(4);
      assertEquals(0, canvas.player.row);
      assertTrue(canvas.goalReached);
      assertEquals(3, canvas.player.lives);
   }

   @Test
   public void talkingToTheCompanionShowsTheHintAndHoldsTheEnemies() throws Exception
   {
      Phone phone = new Phone().play();
      GameCanvas canvas = phone.canvas;
      // A tap right steps one cell and a tap left only turns, so FIRE is pressed at column 1
      // facing left and opens the dialog.
      phone.keys(Phone.RIGHT).paint(4).keys(Phone.LEFT).paint(2).keys(Phone.FIRE);
      assertEquals(GameCanvas.STATE_DIALOG, canvas.state);
      // Enemy 0's column and frame are kept so that the ten paints below can show the dialog
      // freezes it.
      int col = canvas.enemies[0].col, frame = canvas.enemies[0].frame;
      phone.paint(10);
      assertEquals(col, canvas.enemies[0].col);
      assertEquals(frame, canvas.enemies[0].frame);
      // The right soft key ends the dialog and sets friend.talking back to 0.
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      assertEquals(0, canvas.friend.talking);
   }

   @Test
   public void theExitAfterTheGoalWinsTheLevelAndTheLastEndsTheGame() throws Exception
   {
      // The player stands at column 98, row 2 facing up, and goalReached is set so the exit
      // counts.
      Phone phone = new Phone().play().level(0, true).at(98, 2, 0);
      GameCanvas canvas = phone.canvas;
      canvas.goalReached = true;
      canvas.player.lives = 2;
      // UP starts the exit animation (state 6) within four paints. Eight more paints show the win
      // screen and twenty more load the next level.
      phone.keys(Phone.UP).paint(4);
      assertEquals("exit animation", 6, canvas.player.state);
      phone.paint(8);
      assertEquals(GameCanvas.STATE_WIN, canvas.state);
      phone.paint(20);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      assertEquals(1, canvas.level);
      // Lives carry over: 2 before the win, 2 after.
      assertEquals(2, canvas.player.lives);
      assertEquals("level 2's trap from map.dat", 18, canvas.tileMap[5][28]);
      // Level index 2 is the last. The same 4 + 8 + 20 paints from column 92 facing left end at
      // the menu, with 2 saved in scores[0].
      phone.level(2, true).at(92, 2, 3);
      canvas.goalReached = true;
      phone.keys(Phone.LEFT).paint(4 + 8 + 20);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
      assertEquals(2, canvas.scores[0]);
   }

   @Test
   public void eachWayOfDyingCostsALifeAndTheLastEndsTheGame() throws Exception
   {
      Phone phone = new Phone().play().level(1, false);
      GameCanvas canvas = phone.canvas;
      // With the enemies kept in play, putting enemy 0 on column 0 catches the player within nine
      // paints. The lost life puts the player in state 3 while the level restarts.
      canvas.enemies[0].col = 0;
      phone.paint(9);
      assertEquals("caught by an enemy", 2, canvas.player.lives);
      assertEquals("the level restarts", 3, canvas.player.state);
      // Twelve paints finish the restart. A 5 written into the player's cell, row 4 and column 0,
      // costs a life on the next paint.
      phone.paint(12);
      canvas.tileMap[4][0] = 5;
      phone.paint(1);
      assertEquals("standing in a 5", 1, canvas.player.lives);
      // Lives go back to 3 so that two hazards can be counted, an 18 in the player's cell and then
      // a 13 in the cell below, leaving 1.
      canvas.player.lives = 3;
      phone.paint(12);
      canvas.tileMap[4][0] = 18;
      phone.paint(1);
      canvas.tileMap[5][0] = 13;
      phone.paint(1);
      assertEquals("standing in an 18, then over a 13", 1, canvas.player.lives);
      // Time runs out on the next paint. The lose screen holds for 19 more paints and gives way to
      // the menu on the 20th, with level index 1 saved.
      canvas.timeLeft = 1;
      phone.paint(1);
      assertEquals("out of time", GameCanvas.STATE_LOSE, canvas.state);
      phone.paint(19);
      assertEquals(GameCanvas.STATE_LOSE, canvas.state);
      phone.paint(1);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
      assertEquals(1, canvas.scores[0]);
   }

   @Test
   public void mapViewMovesTheCameraWithinItsClampsAndRestoresIt() throws Exception
   {
      Phone phone = new Phone().play();
      GameCanvas canvas = phone.canvas;
      // The camera offsets are kept so the test can check that leaving the map view restores them.
      int x = canvas.mapOffsetX, y = canvas.mapOffsetY;
      // POUND opens the map view. A 3-paint hold of RIGHT lowers mapOffsetX by 72.
      phone.keys(Phone.POUND).hold(Phone.RIGHT, 3);
      assertEquals(GameCanvas.STATE_MAP_VIEW, canvas.state);
      assertEquals(x - 72, canvas.mapOffsetX);
      // Five-paint holds run into the clamps: mapOffsetX stops at 0 and mapOffsetY at 32.
      phone.hold(Phone.LEFT, 5).hold(Phone.UP, 5);
      assertEquals(0, canvas.mapOffsetX);
      assertEquals(32, canvas.mapOffsetY);
      // POUND again returns to play with both offsets as they were kept.
      phone.keys(Phone.POUND);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      assertEquals(x, canvas.mapOffsetX);
      assertEquals(y, canvas.mapOffsetY);
   }

   @Test
   public void quickPauseFreezesTheGameUntilTheRightSoftKey() throws Exception
   {
      Phone phone = new Phone().play();
      GameCanvas canvas = phone.canvas;
      // The right soft key pauses. After one paint, timeLeft is read as the frozen value.
      phone.keys(Phone.SOFT_RIGHT).paint(1);
      int time = canvas.timeLeft;
      // Five paints and the keys FIRE, the left soft key and RIGHT neither tick the clock nor
      // leave the pause.
      phone.paint(5).keys(Phone.FIRE, Phone.SOFT_LEFT, Phone.RIGHT);
      assertEquals(GameCanvas.STATE_PAUSED, canvas.state);
      assertEquals(time, canvas.timeLeft);
      // After the right soft key, one paint takes exactly one unit off timeLeft.
      phone.keys(Phone.SOFT_RIGHT).paint(1);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      assertEquals(time - 1, canvas.timeLeft);
      // Showing another Displayable and then the canvas again makes the host hide and show the
      // canvas, and the game pauses without any key.
      Display display = phone.display.getDisplay();
      display.setCurrent(new Form(""));
      phone.sync();
      display.setCurrent(canvas);
      phone.sync();
      assertEquals("hidden by the host", GameCanvas.STATE_PAUSED, canvas.state);
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
   }

   @Test
   public void pauseMenuContinuesRestartsHelpsAndLeaves() throws Exception
   {
      Phone phone = new Phone().play().level(1, false);
      GameCanvas canvas = phone.canvas;
      // The left soft key opens the pause menu. UP from entry 0 wraps to 4, so with more than one
      // life the menu has five entries.
      phone.keys(Phone.SOFT_LEFT, Phone.UP).paint(1);
      assertEquals(GameCanvas.STATE_PAUSE_MENU, canvas.state);
      assertEquals("five entries", 4, canvas.optionIndex);
      // DOWN wraps to entry 0, and FIRE there returns to play.
      phone.keys(Phone.DOWN, Phone.FIRE).paint(1);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      // The player is moved to column 3, so the restart on entry 1 can be seen to put it back on
      // column 0 and take a life.
      canvas.player.col = 3;
      phone.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
      assertEquals("restart costs a life", 2, canvas.player.lives);
      assertEquals(0, canvas.player.col);
      // Entry 2 opens the help topic menu, and from there the right soft key returns to the pause
      // menu, not the main menu.
      phone.paint(12).keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(GameCanvas.STATE_INFO_MENU, canvas.state);
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_PAUSE_MENU, canvas.state);
      // Entry 3 leaves for the main menu and saves level index 1.
      phone.keys(Phone.DOWN, Phone.FIRE);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
      assertEquals(1, canvas.scores[0]);
      // A second game, on level index 2 with one life, has four pause entries. The last one,
      // reached by UP, ends the MIDlet.
      phone.play().level(2, false);
      canvas.player.lives = 1;
      phone.keys(Phone.SOFT_LEFT, Phone.UP).paint(1);
      assertEquals("four entries at one life", 3, canvas.optionIndex);
      phone.pressToQuit(Phone.FIRE);
      assertNull(GameMIDlet.instance);
      // The new level index 2 goes ahead of the earlier 1 in the scores.
      assertEquals(2, canvas.scores[0]);
      assertEquals(1, canvas.scores[1]);
   }
}
