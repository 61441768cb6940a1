/*
 * Steps onto stage 1's script triggers by teleport and checks the bubbles and dialog they run. It
 * also checks that a variable set on one visit changes the branch taken on the next.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SceneTest
{
    @Test
    public void aHintPickupShowsItsBubble()
    {
        GameCanvas canvas = Phone.stage1();
        // Tile 10,10 holds a hint pickup. Its bubble, state 14, shows with effectActive[0] off and
        // closes on FIRE.
        Phone.teleport(canvas, 10, 10);
        Phone.waitFor("the hint bubble", () -> GameCanvas.gameState == 14, 3000);
        assertFalse(GameCanvas.effectActive[0]);
        assertTrue(String.join("", GameCanvas.speechLines).contains("2\u952e"));
        Phone.key(Phone.FIRE);
        assertEquals(11, GameCanvas.gameState);
    }

    @Test
    public void theTalkTriggerRunsDialogBubbleAndWalkThenTheBranch()
    {
        GameCanvas canvas = Phone.stage1();
        Phone.teleport(canvas, 12, 10);
        // One step right from 12,10 hits the talk trigger; its dialog is state 15 and sets say to
        // 1.
        Phone.key(Phone.RIGHT);
        Phone.waitFor("the dialog", () -> GameCanvas.gameState == 15, 3000);
        assertEquals("Teacher", canvas.dialogName);
        assertNotNull(GameCanvas.dialogFace);
        assertEquals(1, canvas.variableValue("say"));
        while (GameCanvas.gameState == 15)
        {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor("the bubble", () -> GameCanvas.gameState == 14, 3000);
        assertEquals("Enemies ahead!", GameCanvas.speechLines[0]);
        Phone.key(Phone.FIRE);
        int x = Phone.player().x;
        Phone.waitFor("the scripted walk", () -> Phone.player().x > x, 3000);
        // The script counts as ended only once it is idle and has released the right key it held
        // for the walk.
        Phone.waitFor("the script's end", () -> GameCanvas.sceneState == 5 && !BaseCanvas.keyRight, 3000);
        Phone.teleport(canvas, 12, 10);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("the second bubble", () -> GameCanvas.gameState == 14, 3000);
        // The second visit finds say at 1 and takes the other branch, which raises say to 2.
        assertEquals(2, canvas.variableValue("say"));
        assertEquals("Keep going right.", GameCanvas.speechLines[0]);
    }
}
