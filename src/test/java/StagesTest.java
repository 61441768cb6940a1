/*
 * Checks stage clearing, the leaf skill, paid lives, paid stage gates, and the final boss and
 * ending. Payment goes through the emulator's SMS Connection: its static paying flag decides
 * whether a send is paid, and the tests read its sent count. The unpaid method resets the flag
 * after each test. The static helpers, which SaveTest also uses, clear stage 1, run a stage's go
 * script and open a purchase form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

public class StagesTest
{
    @After
    public void unpaid()
    {
        // paying is static, so without this reset a paid test would leave every later test paying.
        Connection.paying = false;
    }

    /** Walks from the end of stage 1 onto its exit trigger and waits for the results. */
    static void clearStageOne(GameCanvas canvas)
    {
        // Column 36 lies before the exit; 300 ms of RIGHT reaches the trigger, and the results
        // screen is state 28.
        Phone.teleport(canvas, 36, 10);
        Phone.hold(Phone.RIGHT, 300);
        Phone.waitFor("the results", () -> GameCanvas.gameState == 28, 10000);
    }

    /** Runs a stage's go script as the results screen does, from idle play. */
    static void go(GameCanvas canvas, int stage)
    {
        // The go script is started with script command 6, and only once no script is running, that
        // is, at sceneState 5.
        Phone.waitFor("an idle script", () -> GameCanvas.sceneState == 5, 3000);
        canvas.executeCommand("6/go" + stage + ".s");
    }

    /** Goes to a paid stage and waits for its purchase form. */
    static void toPurchaseForm(GameCanvas canvas, int stage)
    {
        go(canvas, stage);
        Phone.waitFor("the purchase form", () -> GameMidlet.display.getCurrent() instanceof Form, 5000);
    }

    @Test
    public void clearingAStageShowsTheResultsAndConfirmStartsTheNext()
    {
        GameCanvas canvas = Phone.stage1();
        clearStageOne(canvas);
        // Without all three leaves, skill 0 stays locked after the results.
        assertEquals("no skill without every leaf", 0, GameCanvas.skillUnlocked[0]);
        Phone.key(Phone.FIRE);
        Phone.play(canvas);
        assertEquals(2, canvas.stageNumber);
        assertEquals("/2.pak", canvas.currentPack);
        assertEquals("STAGE 2", canvas.bannerText);
    }

    @Test
    public void takingEveryLeafUnlocksTheStageSkillForItsKey()
    {
        GameCanvas canvas = Phone.stage1();
        // Teleporting across columns 5 to 7 on row 10 takes all three placed leaves.
        for (int column = 5; column <= 7; column++)
        {
            Phone.teleport(canvas, column, 10);
        }
        Phone.waitFor("every leaf", () -> GameCanvas.collectedCount == 3, 2000);
        clearStageOne(canvas);
        assertEquals(1, GameCanvas.skillUnlocked[0]);
        Phone.key(Phone.FIRE);
        Phone.play(canvas);
        // Sprite 1 is the walker the skill must damage. Energy is set to 20 because key 1 needs
        // more than 12.
        Sprite bug = EnemyTest.sprite(1);
        Phone.teleport(canvas, 10, 10);
        canvas.executeCommand("Pright");
        GameCanvas.energy = 20;
        Phone.key(49);
        Phone.waitFor("skill 1", () -> GameCanvas.activeSkill == 1, 2000);
        Phone.waitFor("the skill to hit the walker", () -> bug.hp < bug.maxHp, 5000);
    }

    @Test
    public void withoutPaymentTheAddLifeFormAddsNothing()
    {
        Phone.stage1();
        int lives = Phone.player().lives;
        // Key 35 is the hash key, which opens the add-life form.
        Phone.key(35);
        assertTrue(GameMidlet.display.getCurrent() instanceof Form);
        Phone.command(GameMidlet.canvas.cmdOk);
        assertEquals(lives, Phone.player().lives);
        assertSame(GameMidlet.canvas, GameMidlet.display.getCurrent());
        assertEquals(11, GameCanvas.gameState);
    }

    @Test
    public void aPaidAddLifeGivesThreeLivesUpToNine()
    {
        Phone.stage1();
        Connection.paying = true;
        int sent = Connection.sent;
        // Each paid use adds 3 lives, capped at 9: 2 becomes 5, and 8 becomes 9 rather than 11.
        // Each purchase adds one to sent.
        Phone.player().lives = 2;
        Phone.key(35);
        Phone.command(GameMidlet.canvas.cmdOk);
        assertEquals(5, Phone.player().lives);
        Phone.player().lives = 8;
        Phone.key(35);
        Phone.command(GameMidlet.canvas.cmdOk);
        assertEquals(9, Phone.player().lives);
        assertEquals(sent + 2, Connection.sent);
    }

    @Test
    public void theUnpaidStageGateEndsTheGameOnConfirmAndOnCancel()
    {
        // Both commands on an unpaid gate end the MIDlet, which shows as a different current
        // MIDlet, and saveData[7] stays 0.
        for (boolean confirm : new boolean[] {true, false})
        {
            GameCanvas canvas = Phone.stage1();
            MIDlet game = MIDletBridge.getCurrentMIDlet();
            toPurchaseForm(canvas, 3);
            Phone.command(confirm ? canvas.cmdConfirm : canvas.cmdCancel);
            Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game, 3000);
            assertEquals(0, GameCanvas.saveData[7]);
        }
    }

    @Test
    public void aPaidStageGateMarksTheStageAndItPlays()
    {
        GameCanvas canvas = Phone.stage1();
        Connection.paying = true;
        toPurchaseForm(canvas, 3);
        Phone.command(canvas.cmdConfirm);
        // A paid gate to stage 3 sets saveData[7] to 1, and the stage then plays.
        assertEquals(1, GameCanvas.saveData[7]);
        Phone.play(canvas);
        assertEquals(3, canvas.stageNumber);
    }

    @Test
    public void theBossDeathClosesTheScreenRunsEsAndTheEndingReturnsToTheTitle()
    {
        GameCanvas canvas = Phone.stage1();
        Connection.paying = true;
        toPurchaseForm(canvas, 5);
        Phone.command(canvas.cmdConfirm);
        Phone.play(canvas);
        // Stage 5's first sprite is the boss, with typeId 4.
        Sprite boss = GameCanvas.sprites[0];
        assertEquals(4, boss.typeId);
        Phone.teleport(canvas, 13, 10);
        long end = System.currentTimeMillis() + 40000;
        // The loop refills hp before each step so the player outlasts the boss. It stops when the
        // game leaves play or after 40 seconds.
        while (GameCanvas.gameState == 11 && System.currentTimeMillis() < end)
        {
            Phone.player().hp = Phone.player().maxHp;
            EnemyTest.fightStep(canvas, boss);
        }
        // The boss death passes through the closing state 103, which may already be over by this
        // check, to the ending state 29 run from /e.s. The right soft key then returns to the
        // title.
        Phone.waitFor("the closing bars", () -> GameCanvas.gameState == 103 || GameCanvas.gameState == 29, 20000);
        Phone.waitFor("the ending", () -> GameCanvas.gameState == 29, 10000);
        assertEquals("/e.s", canvas.currentScript);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the title", () -> GameCanvas.gameState == 101, 5000);
    }
}
