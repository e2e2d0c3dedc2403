/*
 * Drives the game's screens outside play with a headless Phone and checks the GameCanvas fields
 * each key or counted repaint leads to, such as state, menuIndex, helpIndex and listOffset, rather
 * than what is drawn. Each test builds its own Phone. Phone.menu first skips the logos and paints
 * past the intro, because the main menu ignores keys until then. Screens are reached by counting
 * DOWN presses from entry 0 of the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens around the game: start, main menu, settings, help, ranking, about and load game.
 */
public class MenuTest
{
   @Test
   public void startShowsThreeLogosThenTheMainMenu() throws Exception
   {
      // The sleep outlasts the 2 s a logo stays, so one paint afterwards moves on to the second
      // logo.
      Phone phone = new Phone();
      GameCanvas canvas = phone.canvas;
      assertEquals(GameCanvas.STATE_LOGO, canvas.state);
      Thread.sleep(2100);
      phone.paint(1);
      assertEquals("a logo stays 2 s", 1, canvas.logoIndex);
      // One FIRE skips the second logo but the state is still the logo state, so there are three
      // logos. The next FIRE and a paint reach the menu.
      phone.keys(Phone.FIRE);
      assertEquals(GameCanvas.STATE_LOGO, canvas.state);
      phone.keys(Phone.FIRE).paint(1);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
   }

   @Test
   public void mainMenuWrapsWaitsForTheIntroAndQuits() throws Exception
   {
      Phone phone = new Phone();
      GameCanvas canvas = phone.canvas;
      // Three FIREs skip the logos. Eleven paints are one short of the twelve Phone.menu uses, so
      // the intro is still running and this DOWN is dropped.
      phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE).paint(11).keys(Phone.DOWN);
      assertEquals("keys wait for the intro", 0, canvas.menuIndex);
      // The twelfth paint ends the intro. UP from entry 0 wraps to 6, so the main menu has seven
      // entries, and DOWN from 6 wraps back to 0.
      phone.paint(1).keys(Phone.UP);
      assertEquals(6, canvas.menuIndex);
      phone.keys(Phone.DOWN);
      assertEquals(0, canvas.menuIndex);
      // The instance is kept here because pressToQuit waits for the static field to become null.
      // The last entry, reached by UP, ends the MIDlet.
      GameMIDlet midlet = GameMIDlet.instance;
      phone.keys(Phone.UP).pressToQuit(Phone.FIRE);
      assertNull(GameMIDlet.instance);
      // This checks that the host has let go of the MIDlet too, not only the field the game
      // clears.
      assertFalse("the host ended the MIDlet", MIDletBridge.getCurrentMIDlet() == midlet);
   }

   @Test
   public void settingsOpenFromTheMenuToggleSoundAndReturn() throws Exception
   {
      Phone phone = new Phone().menu();
      GameCanvas canvas = phone.canvas;
      // Entry 5 opens the sound screen.
      phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).paint(1);
      assertEquals(GameCanvas.STATE_SOUND, canvas.state);
      // UP there sets soundOn to 1. The right soft key goes back to the menu without a paint.
      phone.keys(Phone.UP).paint(1);
      assertEquals(1, canvas.soundOn);
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
   }

   @Test
   public void helpChoosesATopicAndPagesThroughIt() throws Exception
   {
      Phone phone = new Phone().menu();
      GameCanvas canvas = phone.canvas;
      // Entry 2 opens the help topic menu, and the UP after FIRE leaves helpIndex at 2.
      phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP);
      assertEquals(GameCanvas.STATE_INFO_MENU, canvas.state);
      assertEquals(2, canvas.helpIndex);
      // DOWN moves back to the first topic and FIRE opens it. Scrolling goes in steps of 5 (UP
      // takes 15 to 10), so the last DOWN finds the offset already on the last page of a 20-line
      // topic.
      phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN).paint(1);
      assertEquals(GameCanvas.STATE_HELP, canvas.state);
      assertEquals("20 lines end on the page at 15", 15, canvas.listOffset);
      phone.keys(Phone.UP);
      assertEquals(10, canvas.listOffset);
      // The right soft key backs out one level at a time: from help to the topic menu, then from
      // the topic menu to the main menu.
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_INFO_MENU, canvas.state);
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
   }

   @Test
   public void rankingKeepsTheLevelOfAGameOverInTheRecordStore() throws Exception
   {
      // The enemies are sent away, so only the clock can end the player's last life.
      Phone phone = new Phone().play().level(1, true);
      GameCanvas canvas = phone.canvas;
      canvas.player.lives = 1;
      canvas.timeLeft = 1;
      // With one life and one unit of time left, the game is over and back at the menu within 21
      // paints.
      phone.paint(21);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
      // A new GameCanvas reads the scores again, so this shows that level index 1 reached the
      // record store and was not only kept in memory.
      assertEquals(1, new GameCanvas(GameMIDlet.instance).scores[0]);
      // Entry 3 opens the ranking.
      phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).paint(1);
      assertEquals(GameCanvas.STATE_RANKING, canvas.state);
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
   }

   @Test
   public void aboutPagesThroughThreeCreditPages() throws Exception
   {
      Phone phone = new Phone().menu();
      GameCanvas canvas = phone.canvas;
      // Entry 4 opens the credits. UP on the first page leaves listOffset at 0 instead of
      // wrapping.
      phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP);
      assertEquals(GameCanvas.STATE_CREDITS, canvas.state);
      assertEquals(0, canvas.listOffset);
      // Three DOWNs leave the offset at 8, the last of the credit pages.
      phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN).paint(1);
      assertEquals(8, canvas.listOffset);
      phone.keys(Phone.SOFT_RIGHT);
      assertEquals(GameCanvas.STATE_MENU, canvas.state);
   }

   @Test
   public void loadGameOffersTheLevelsReached() throws Exception
   {
      Phone phone = new Phone().menu();
      GameCanvas canvas = phone.canvas;
      // Entry 1 is load game. With no level in the scores, the left soft key stays on the load
      // screen.
      phone.keys(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT).paint(1);
      assertEquals("no record: nothing to load", GameCanvas.STATE_LOAD, canvas.state);
      phone.keys(Phone.SOFT_RIGHT);
      // With scores[0] at 1, levels 0 and 1 are offered. Two DOWNs stop at 1 instead of wrapping.
      canvas.scores[0] = 1;
      phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN).paint(1);
      assertEquals(1, canvas.level);
      phone.keys(Phone.UP);
      assertEquals(0, canvas.level);
      // The left soft key starts the chosen level with three lives and loads its tiles.
      phone.keys(Phone.DOWN, Phone.SOFT_LEFT).paint(1);
      assertEquals(GameCanvas.STATE_GAME, canvas.state);
      assertEquals(3, canvas.player.lives);
      assertEquals("level 2's trap from map.dat", 18, canvas.tileMap[5][28]);
   }
}
