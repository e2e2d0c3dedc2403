/*
 * Checks single movement and tile rules on level index 0 or 2. Each level is loaded through
 * Phone.level, with the enemies sent away unless a test needs one. Phone.at places the player, and
 * tests write tileMap cells and the positions of movers, spiders and enemies directly, then send a
 * few keys and paints. tileMap is indexed [row][col], so tileMap[4][2] is row 4, column 2.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The play rules the levels rest on, each set up on level 1 or 3 as map.dat loads them.
 */
public class RulesTest
{
   @Test
   public void aTapOnlyTurnsAndAHeldKeyTurnsThenWalks() throws Exception
   {
      Phone phone = new Phone().play().level(0, true);
      GameCanvas canvas = phone.canvas;
      // The player already faces right, so a tap walks one cell within four paints.
      phone.keys(Phone.RIGHT).paint(4);
      assertEquals("facing right already: a step", 1, canvas.player.col);
      // A tap the other way only turns to dir 3: the column stays 1 and the player stays in state
      // 0.
      phone.keys(Phone.LEFT).paint(2);
      assertEquals(3, canvas.player.dir);
      assertEquals(1, canvas.player.col);
      assertEquals(0, canvas.player.state);
      // Held for six paints, RIGHT turns back to dir 1 and then walks one cell.
      phone.hold(Phone.RIGHT, 6);
      assertEquals(1, canvas.player.dir);
      assertEquals(2, canvas.player.col);
   }

   @Test
   public void theLadderClimbsAndAStepOffItFallsToTheGround() throws Exception
   {
      Phone phone = new Phone().play().level(0, true).at(8, 4, 0);
      GameCanvas canvas = phone.canvas;
      // Holding UP for five paints and then three paints after the release climb only to row 2,
      // because the release stops the climb.
      phone.hold(Phone.UP, 5).paint(3);
      assertEquals("the released key stops the climb", 2, canvas.player.row);
      // Stepping right off the ladder at row 2 gives state 2. Eight paints land the player on row
      // 4 in state 0.
      phone.hold(Phone.RIGHT, 6);
      assertEquals(9, canvas.player.col);
      assertEquals("no footing", 2, canvas.player.state);
      phone.paint(8);
      assertEquals(4, canvas.player.row);
      assertEquals(0, canvas.player.state);
   }

   @Test
   public void a6BreaksAheadAndUnderfoot() throws Exception
   {
      Phone phone = new Phone().play().level(0, true).at(1, 4, 1);
      GameCanvas canvas = phone.canvas;
      // A 6 in the cell ahead is cleared as soon as RIGHT is pressed, before any paint, and the
      // player then walks into that cell.
      canvas.tileMap[4][2] = 6;
      phone.keys(Phone.RIGHT);
      assertEquals(0, canvas.tileMap[4][2]);
      phone.paint(4);
      assertEquals(2, canvas.player.col);
      // A 6 in the cell below is cleared the same way on DOWN, and the player drops to row 5.
      canvas.tileMap[5][2] = 6;
      phone.keys(Phone.DOWN).paint(4);
      assertEquals(0, canvas.tileMap[5][2]);
      assertEquals(5, canvas.player.row);
   }

   @Test
   public void downInAnOpenTrapLeavesThePlayerThere() throws Exception
   {
      Phone phone = new Phone().play().level(0, true).at(9, 5, 1);
      GameCanvas canvas = phone.canvas;
      // The -1 is written into the player's own cell, and DOWN leaves both row and column
      // unchanged.
      canvas.tileMap[5][9] = -1;
      phone.keys(Phone.DOWN).paint(1);
      assertEquals(5, canvas.player.row);
      assertEquals(9, canvas.player.col);
   }

   @Test
   public void moversSlideUntilBlockedAndSpidersMoveOneCellUnlessAnEnemyIsBeyond() throws Exception
   {
      Phone phone = new Phone().play().level(0, true).at(2, 4, 1);
      GameCanvas canvas = phone.canvas;
      canvas.tileMap[2][30] = 0;
      // Mover 0 is placed at column 3, row 4 with its tile 11, just ahead of the player.
      canvas.movers[0].col = 3;
      canvas.movers[0].row = 4;
      canvas.tileMap[4][3] = 11;
      // One push slides the mover, with its tile, to column 7, while the player advances only one
      // cell.
      phone.keys(Phone.RIGHT).paint(6);
      assertEquals("stopped by the ladder at 8", 7, canvas.movers[0].col);
      assertEquals(11, canvas.tileMap[4][7]);
      assertEquals(3, canvas.player.col);
      canvas.tileMap[3][79] = 0;
      // Spider 0 and its tile 12 go ahead at column 4, with an active enemy on column 5 beyond it,
      // so RIGHT leaves the player standing in state 0.
      canvas.spiders[0].col = 4;
      canvas.spiders[0].row = 4;
      canvas.tileMap[4][4] = 12;
      canvas.enemies[0].state = 0;
      canvas.enemies[0].col = 5;
      phone.keys(Phone.RIGHT);
      assertEquals("an enemy beyond blocks the push", 0, canvas.player.state);
      // With the enemy away, the push moves the spider and its tile exactly one cell, and the
      // player follows into column 4.
      canvas.enemies[0].state = -1;
      phone.keys(Phone.RIGHT).paint(4);
      assertEquals(5, canvas.spiders[0].col);
      assertEquals(12, canvas.tileMap[4][5]);
      assertEquals(0, canvas.tileMap[4][4]);
      assertEquals(4, canvas.player.col);
   }

   @Test
   public void aBoxSendsThePlayerToItsTwin() throws Exception
   {
      Phone phone = new Phone().play().level(0, true).at(20, 4, 1);
      GameCanvas canvas = phone.canvas;
      // Stepping right from column 20 lands the player on column 26 in the same row, and the
      // camera takes that column's offset at once.
      phone.keys(Phone.RIGHT).paint(4);
      assertEquals(26, canvas.player.col);
      assertEquals(4, canvas.player.row);
      assertEquals(canvas.columnOffsets[26], canvas.mapOffsetX);
   }

   @Test
   public void thePotionOpensTheTrapForAnEnemyAndClosesIt() throws Exception
   {
      Phone phone = new Phone().play().level(0, true).at(8, 4, 1);
      GameCanvas canvas = phone.canvas;
      canvas.enemies[0].state = 0;
      canvas.enemies[0].col = 10;
      canvas.enemies[0].dir = 1;
      // The cell at row 5, column 9 is sampled after each paint and each change is recorded, until
      // spikeTimer returns to -1. The 80-paint cap keeps the loop finite.
      List<Integer> cycle = new ArrayList<Integer>();
      cycle.add((int) canvas.tileMap[5][9]);
      phone.keys(Phone.FIRE);
      for (int i = 0; i < 80 && canvas.spikeTimer != -1; i++) {
         phone.paint(1);
         if (cycle.get(cycle.size() - 1) != canvas.tileMap[5][9]) {
            cycle.add((int) canvas.tileMap[5][9]);
         }
      }
      // The cell goes 18, 15, 16, 17 to -1 and back the same way, and enemy 0, placed at column
      // 10, ends in state -1.
      assertEquals(Arrays.asList(18, 15, 16, 17, -1, 17, 16, 15, 18), cycle);
      assertEquals("fell through", -1, canvas.enemies[0].state);
   }

   @Test
   public void aFlowerEatsAnApplePushedToItAndBitesAPlayer() throws Exception
   {
      // After two paints, a push right from column 12 leaves spiders[4] in state -1, empties cell
      // [4][14] and puts flowers[0] in mode 3.
      Phone phone = new Phone().play().level(0, true).paint(2).at(12, 4, 1);
      GameCanvas canvas = phone.canvas;
      phone.keys(Phone.RIGHT).paint(4);
      assertEquals(-1, canvas.spiders[4].state);
      assertEquals(0, canvas.tileMap[4][14]);
      assertEquals("chewing", 3, canvas.flowers[0].mode);
      // The level is reloaded so the player can stand at column 14 facing right, and ten paints
      // later a life is gone.
      phone.level(0, true).at(14, 4, 1).paint(10);
      assertEquals(2, canvas.player.lives);
   }

   @Test
   public void anEnemyAwayWhenALifeIsLostWalksAgainFromItsStart() throws Exception
   {
      Phone phone = new Phone().play().level(2, false);
      GameCanvas canvas = phone.canvas;
      // Enemy 0 is sent away with frame 20 and dir 1 just before time runs out. The lost life
      // resets it to state 0, frame 0 and dir 0, and eight paints walk it to column 17.
      canvas.enemies[0].state = -1;
      canvas.enemies[0].frame = 20;
      canvas.enemies[0].dir = 1;
      canvas.timeLeft = 1;
      phone.paint(1);
      assertEquals(2, canvas.player.lives);
      assertEquals(0, canvas.enemies[0].state);
      assertEquals(0, canvas.enemies[0].frame);
      assertEquals(0, canvas.enemies[0].dir);
      phone.paint(8);
      assertEquals(17, canvas.enemies[0].col);
   }
}
