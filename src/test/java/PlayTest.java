/*
 * Plays the game in the emulator and checks the controls and screens of stage 1, the pause menu
 * and a grid menu. Each test starts its own run through Phone, then presses or holds keys and
 * reads the player's state code and GameCanvas statics. For the player, state 0 is standing; for
 * the game, state 11 is play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void newGameShowsTheOpeningAndConfirmSkipsToStageOne()
    {
        GameCanvas canvas = Phone.titleMenu();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the opening", () -> GameCanvas.gameState == 27, 5000);
        // FIRE is pressed only after the opening's first picture has loaded.
        Phone.waitFor("an opening picture", () -> GameCanvas.endingImage1 != null, 3000);
        Phone.key(Phone.FIRE);
        // The story box is game state 11 with transitionTimer at 50 or more, and by then stage 1
        // has loaded from /1.pak.
        Phone.waitFor("the story box", () -> GameCanvas.gameState == 11 && GameCanvas.transitionTimer >= 50, 10000);
        assertEquals("/1.pak", canvas.currentPack);
        assertEquals(1, canvas.stageNumber);
        assertTrue(String.join("", canvas.messageBox.items).contains("\u7b2c1\u6b21\u6218\u6597"));
        Phone.key(Phone.FIRE);
        // After the story box closes, the banner runs while flashTimer is above 0.
        Phone.waitFor("the banner", () -> canvas.flashTimer > 0, 5000);
        assertEquals("STAGE 1", canvas.bannerText);
        Phone.playable(canvas);
    }

    @Test
    public void walkingRightMovesThePlayerAndTakesLeavesThatHeal()
    {
        Phone.stage1();
        int x = Phone.player().x;
        // hp is lowered to 90 so that healing can show. The final assert expects one hp per leaf
        // taken: two leaves give 92.
        Phone.player().hp = 90;
        Phone.hold(Phone.RIGHT, 700);
        // Holding RIGHT for 700 ms must move the player more than 40 pixels.
        assertTrue("walked " + (Phone.player().x - x), Phone.player().x - x > 40);
        Phone.waitFor("standing", () -> Phone.player().state == 0, 2000);
        assertTrue(GameCanvas.collectedCount >= 1);
        assertEquals(3, GameCanvas.placedCount);
        assertEquals(90 + GameCanvas.collectedCount, Phone.player().hp);
    }

    @Test
    public void twoQuickPressesDashAndReleasingSlides()
    {
        GameCanvas canvas = Phone.stage1();
        Phone.teleport(canvas, 8, 10);
        // Phone.key presses, releases and then sleeps 150 ms, so the press that follows is a
        // second quick press. That press starts the dash, state 8; releasing it gives the slide,
        // state 15.
        Phone.key(Phone.LEFT);
        int x = Phone.player().x;
        Phone.display().keyPressed(Phone.LEFT);
        Phone.waitFor("the dash", () -> Phone.player().state == 8, 500);
        // After 600 ms of dashing, the player must be more than 40 pixels left of the start.
        Phone.sleep(600);
        assertTrue("dashed " + (x - Phone.player().x), x - Phone.player().x > 40);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.waitFor("the slide", () -> Phone.player().state == 15, 1000);
        Phone.waitFor("standing", () -> Phone.player().state == 0, 2000);
    }

    @Test
    public void upJumpsMoreThanTwoTilesAndAgainInTheAirJumpsHigher()
    {
        Phone.stage1();
        int ground = Phone.player().y;
        // y grows downward, so ground minus the smallest y seen is the jump height. A single jump
        // must exceed 32 pixels, and a double jump must go higher still.
        int single = ground - highestPoint(false);
        int twice = ground - highestPoint(true);
        assertTrue("jumped " + single, single > 32);
        assertTrue("double jumped " + twice, twice > single);
        assertEquals(ground, Phone.player().y);
    }

    private static int highestPoint(boolean twice)
    {
        // UP starts the jump as state 1; a second UP while in the air gives state 2.
        Phone.key(Phone.UP);
        assertEquals(1, Phone.player().state);
        if (twice)
        {
            Phone.key(Phone.UP);
            assertEquals(2, Phone.player().state);
        }
        int top = Phone.player().y;
        long end = System.currentTimeMillis() + 4000;
        // y is sampled every 10 ms until the player stands again or 4 seconds pass. The 300 ms
        // pause after landing lets the landing finish before the caller reads y or jumps again.
        while (Phone.player().state != 0 && System.currentTimeMillis() < end)
        {
            top = Math.min(top, Phone.player().y);
            Phone.sleep(10);
        }
        Phone.sleep(300);
        return top;
    }

    @Test
    public void threePressesInARowMakeTheCombo()
    {
        Phone.stage1();
        // Each FIRE waits for the previous attack to end, and the three attacks in state 5 step
        // attackType through 0, 1 and 2.
        for (int type = 0; type < 3; type++)
        {
            Phone.key(Phone.FIRE);
            assertEquals(5, Phone.player().state);
            assertEquals(type, Phone.player().attackType);
            Phone.waitFor("the attack to end", () -> Phone.player().state == 0, 2000);
        }
    }

    @Test
    public void fireInTheAirIsAnAirAttack()
    {
        Phone.stage1();
        Phone.key(Phone.UP);
        // FIRE comes only once jumpHeight reaches 30, so the press happens in the air. It gives
        // state 3 with airAttack set, and landing clears the flag.
        Phone.waitFor("the rise", () -> Phone.player().jumpHeight >= 30, 2000);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the air attack", () -> Phone.player().state == 3 && Phone.player().airAttack, 500);
        Phone.waitFor("landing", () -> Phone.player().state == 0, 3000);
        assertFalse(Phone.player().airAttack);
    }

    @Test
    public void downGuardsAndAGuardedHitCostsOneHp()
    {
        Phone.stage1();
        // Holding DOWN gives state 17 in phase 1. A hit from checkCollisionHit with a box around
        // viewX and viewY then costs only 1 hp, and releasing DOWN returns to state 0.
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitFor("the guard", () -> Phone.player().state == 17 && Phone.player().phase == 1, 1000);
        int hp = Phone.player().hp;
        assertTrue(GameCanvas.checkCollisionHit(Phone.player().viewX - 10, Phone.player().viewY, 20, 20, 30));
        assertEquals(hp - 1, Phone.player().hp);
        Phone.display().keyReleased(Phone.DOWN);
        Phone.sleep(150);
        assertEquals(0, Phone.player().state);
    }

    @Test
    public void holdingStarChargesAndReleasingFiresTheShot()
    {
        Phone.stage1();
        // Key code 42 is the star key. Holding it enters state 9 and fills attackMeter. Releasing
        // past 32 must give attackPower 2 or more and a shot, either chargeShotTimer running or
        // state 14. Once the player stands, the meter is back at 0.
        Phone.display().keyPressed(42);
        Phone.waitFor("the charge", () -> Phone.player().state == 9, 500);
        Phone.waitFor("a charge past 32", () -> GameCanvas.attackMeter >= 32, 3000);
        Phone.display().keyReleased(42);
        Phone.sleep(150);
        assertTrue(GameCanvas.attackPower >= 2);
        assertTrue(GameCanvas.chargeShotTimer > 0 || Phone.player().state == 14);
        Phone.waitFor("standing", () -> Phone.player().state == 0, 3000);
        assertEquals(0, GameCanvas.attackMeter);
    }

    @Test
    public void skillKeysNeedTheSkillAndEnergyAboveTwelve()
    {
        // Key 49 is key 1. The skill does nothing while skillUnlocked[0] is 0, nor with energy at
        // 12. With 13 it starts state 18 and takes 12, leaving 1.
        Phone.stage1();
        GameCanvas.energy = 30;
        Phone.key(49);
        assertEquals("locked", 0, Phone.player().state);
        GameCanvas.skillUnlocked[0] = 1;
        GameCanvas.energy = 12;
        Phone.key(49);
        assertEquals("too little energy", 0, Phone.player().state);
        GameCanvas.energy = 13;
        Phone.key(49);
        assertEquals(18, Phone.player().state);
        assertEquals(1, GameCanvas.energy);
        Phone.waitFor("the skill", () -> GameCanvas.activeSkill == 1, 2000);
        Phone.waitFor("the skill to end", () -> GameCanvas.activeSkill == 0, 5000);
        assertTrue(Phone.player().canAct());
    }

    @Test
    public void rightSoftKeyPausesAndResumes()
    {
        GameCanvas canvas = Phone.stage1();
        // The right soft key pauses into state 109, where frameCounter stays still for 300 ms. A
        // second press resumes into state 11, and the frames count again.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(109, GameCanvas.gameState);
        int frames = canvas.frameCounter;
        Phone.sleep(300);
        assertEquals(frames, canvas.frameCounter);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(11, GameCanvas.gameState);
        Phone.waitFor("frames", () -> canvas.frameCounter > frames, 1000);
    }

    @Test
    public void hidingStopsTheMusicAndShowingItInPlayRestartsIt()
    {
        GameCanvas canvas = Phone.stage1();
        // saveData[0] is the sound setting that the pause-menu test toggles. Making a Form current
        // hides the canvas and stops midiPlayer; showing the canvas again during play restarts
        // /bg.mid.
        GameCanvas.saveData[0] = 1;
        GameMidlet.display.setCurrent(new Form("call"));
        Phone.sleep(300);
        assertNotEquals(javax.microedition.media.Player.STARTED, BaseCanvas.midiPlayer.getState());
        GameMidlet.display.setCurrent(canvas);
        Phone.sleep(300);
        assertEquals("/bg.mid", GameCanvas.currentMusic);
        assertEquals(javax.microedition.media.Player.STARTED, BaseCanvas.midiPlayer.getState());
    }

    @Test
    public void leftSoftKeyMenuResumesTogglesSoundAndQuitsToTitle()
    {
        GameCanvas canvas = Phone.stage1();
        // The left soft key opens menu state 18, whose first item resumes play. Its third item
        // toggles saveData[0], for example from 0 to 1, and relabels item 2 with onOffLabels[1].
        // The fourth item quits to the title, state 101.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(18, GameCanvas.gameState);
        Phone.key(Phone.FIRE);
        assertEquals("resumed", 11, GameCanvas.gameState);
        Phone.key(Phone.SOFT_LEFT);
        byte sound = GameCanvas.saveData[0];
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1 - sound, GameCanvas.saveData[0]);
        assertEquals(GameCanvas.settingLabels[2] + GameCanvas.onOffLabels[1 - sound], canvas.activeMenu.items[2]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the title", () -> GameCanvas.gameState == 101, 3000);
    }

    @Test
    public void aGridMenuWrapsToItsLastItemAndDrawsAtEveryEdge()
    {
        // Phone.start only brings up the emulator. The Menu is built on its own and drawn to a 176
        // by 208 off-screen image, and each draw after a wrapped selection must not throw.
        Phone.start();
        Menu grid = new Menu(null, new String[] {"a", "b", "c", "d"}, 0, 0, 4, 3, 35);
        grid.drawBackground = false;
        grid.subLabels = new String[] {"A", "B", "C", "D"};
        Graphics g = Image.createImage(176, 208).getGraphics();
        // UP from the first row and LEFT from the first item both wrap to item 3. RIGHT from item
        // 3 lands on the grid's empty cell, which is reported as -1.
        grid.handleKey(Phone.UP);
        assertEquals("up from the first row", 3, grid.getSelected());
        grid.draw(g);
        grid.resetSelection();
        grid.handleKey(Phone.LEFT);
        assertEquals("left from the first item", 3, grid.getSelected());
        grid.draw(g);
        grid.handleKey(Phone.RIGHT);
        assertEquals("the empty cell after the last item", -1, grid.getSelected());
        grid.draw(g);
    }
}
