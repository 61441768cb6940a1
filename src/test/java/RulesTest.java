/*
 * Checks rules below the level of play: assignments and branches in the script interpreter on
 * /rules.s, UTF-8 decoding, and which map cells block the player in each movement state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void assignmentsAndBranchesFollowTheirOperatorsAndLabels()
    {
        GameCanvas canvas = Phone.start();
        canvas.initVectors();
        canvas.startScript("/rules.s");
        // The script runs while this thread waits; sceneState 5 is the idle value that Phone.start
        // resets to, so reaching it marks the script's end.
        Phone.waitFor("the script's end", () -> GameCanvas.sceneState == 5, 5000);
        assertEquals("7 < 8 jumps over s=100 and s=200, and the skip to a lands on s=s+1", 8, canvas.variableValue("s"));
        assertEquals("the skip to a passes over gs=99", 21, canvas.variableValue("gs"));
        assertEquals("17 > 20 fails and falls through to del=-1", -1, canvas.variableValue("del"));
        assertEquals("division by zero gives 0", 0, canvas.variableValue("say"));
        assertEquals("21 % 4 is 1, then 1 ! 1 fails and falls through", 50, canvas.variableValue("say1"));
    }

    /**
     * The timeout makes a decoder that never returns on cut input fail instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void textDropsItsMarkAndEndsBeforeASequenceCutOffByTheEnd() throws Exception
    {
        // The leading byte-order mark is dropped. The text holds a one-, a two- and a three-byte
        // character; removing the last byte leaves the three-byte one incomplete, so decoding
        // stops before it.
        byte[] text = "\ufeffa\u00e9\u4e2d".getBytes("UTF-8");
        assertEquals("a\u00e9\u4e2d", GameCanvas.decodeUtf8(text, 0, text.length));
        byte[] cut = java.util.Arrays.copyOf(text, text.length - 1);
        assertEquals("a\u00e9", GameCanvas.decodeUtf8(cut, 0, cut.length));
    }

    @Test
    public void solidCellsBlockWalkingAndLandingButNotRising()
    {
        GameCanvas canvas = Phone.stage1();
        // The right soft key pauses the game, so frame updates cannot move the player between
        // probes.
        Phone.key(Phone.SOFT_RIGHT);
        Player player = GameCanvas.player;
        // A cell's index is row * mapCols + column.
        assertFalse(GameCanvas.isPassable(12 * GameCanvas.mapCols + 3));
        assertFalse(GameCanvas.isPassable(10 * GameCanvas.mapCols + 14));
        assertTrue(GameCanvas.isPassable(5 * GameCanvas.mapCols + 3));
        assertEquals(0, player.state);
        assertFalse("the ground holds a standing player", probe(1));
        assertTrue(probe(3));
        player.state = 3;
        assertFalse("a falling player lands on the ground", probe(1));
        player.y -= 40;
        assertTrue("and falls through the air", probe(1));
        player.y += 40;
        player.x = 14 * 16;
        player.state = 0;
        assertFalse("walking into the block is stopped", probe(4));
        player.state = 1;
        assertTrue("rising passes through it", probe(4));
        player.x = 16;
        assertFalse("the map's left edge bounds every state", probe(2));
    }

    /**
     * Sets the step direction and asks canPlayerStand, which returns true when the step may pass
     * and false when it is blocked.
     */
    private static boolean probe(int stepDir)
    {
        GameCanvas.player.setStepDir(stepDir);
        return GameMidlet.canvas.canPlayerStand();
    }
}
