/*
 * Saves through the pause menu on stages 1 and 2, starts a new run, continues from the title menu
 * and checks that stage, position, lives, hp, score and skills come back without the story box. A
 * second test continues with no save and gets a new game.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void saveThenContinueInANewStartPutsTheGameBackWithoutTheStoryBox()
    {
        for (int stage = 1; stage <= 2; stage++)
        {
            GameCanvas canvas = Phone.stage1();
            if (stage == 2)
            {
                StagesTest.go(canvas, 2);
                Phone.play(canvas);
            }
            Phone.teleport(canvas, stage == 1 ? 18 : 5, 10);
            // A short walk right after the teleport moves the player off the teleport spot before
            // saving.
            Phone.hold(Phone.RIGHT, 150);
            Phone.player().lives = 3;
            Phone.player().hp = 77;
            GameCanvas.totalScore = 1234;
            GameCanvas.skillUnlocked[1] = 1;
            // The menu's second item saves, showing notice state 107 before play resumes.
            Phone.key(Phone.SOFT_LEFT);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            assertEquals(107, GameCanvas.gameState);
            Phone.waitFor("play after the save notice", () -> GameCanvas.gameState == 11, 3000);
            int x = Phone.player().x, y = Phone.player().y;

            // Statics outlive the restart, so score and skills are cleared here; the values
            // checked after continuing must therefore come from the save.
            GameCanvas.totalScore = 0;
            GameCanvas.skillUnlocked = new byte[4];
            canvas = Phone.titleMenu();
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            // An effectively final copy, so the lambda can use the canvas.
            GameCanvas continued = canvas;
            Phone.waitFor("play", () -> GameCanvas.gameState == 11 && GameCanvas.transitionType == 0 && continued.flashTimer == 0 && Phone.player().canAct(), 15000);
            assertFalse("no story box", canvas.stageFlag);
            assertEquals(stage, canvas.stageNumber);
            assertEquals(x, Phone.player().x);
            assertEquals(y, Phone.player().y);
            assertEquals(3, Phone.player().lives);
            assertEquals(77, Phone.player().hp);
            assertEquals(1234, GameCanvas.totalScore);
            assertEquals(1, GameCanvas.skillUnlocked[1]);
        }
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception
    {
        Phone.titleMenu();
        try
        {
            // Deletes the store named Ssss; the exception thrown when it does not exist is
            // ignored.
            RecordStore.deleteRecordStore("Ssss");
        }
        catch (Exception none)
        {
        }
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the opening", () -> GameCanvas.gameState == 27, 5000);
    }
}
