/*
 * Tests drive the game's title screens through the Phone helper, which starts the game and sends
 * key presses, and then read GameCanvas's static fields to check each result. gameState tells
 * which screen is showing, and menuCursor tells which of the six menu rows is selected. Because
 * these fields are static, their state carries from one call to the next, so each test first
 * reaches a known screen through Phone.start or Phone.titleMenu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest
{
    @Test
    public void splashGivesWayToThePressKeyTitleAndConfirmOpensTheMenu()
    {
        GameCanvas canvas = Phone.start();
        assertNull("the splash images are released", GameCanvas.splashImage1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the title menu", () -> GameCanvas.gameState == 108, 3000);
        assertEquals(0, canvas.menuCursor);
        assertNotNull(GameCanvas.menuFontImages[5]);
    }

    @Test
    public void upAndDownWrapOverTheSixRows()
    {
        GameCanvas canvas = Phone.titleMenu();
        Phone.key(Phone.UP);
        // UP from row 0 wraps to the last row, 5.
        assertEquals(5, canvas.menuCursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, canvas.menuCursor);
        Phone.key(Phone.DOWN);
        // Key code 56 moves the cursor down just as DOWN does, from row 1 to row 2.
        Phone.key(56);
        assertEquals(2, canvas.menuCursor);
    }

    @Test
    public void helpAndAboutShowTheirTextAndRightSoftKeyReturns()
    {
        GameCanvas canvas = Phone.titleMenu();
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(105, GameCanvas.gameState);
        assertTrue(String.join("", canvas.messageBox.items).contains("\u6e38\u620f\u6309\u952e"));
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(screen.getGraphics());
        int[] box = new int[170 * 150];
        // This copies the 170 by 150 pixel area at (3, 45) in row order, with a scan length of
        // 170.
        screen.getRGB(box, 0, 170, 3, 45, 170, 150);
        int white = 0;
        for (int i = 0; i < box.length; i++)
        {
            // A pixel counts as near-white when the top three bits of each of its colour channels
            // are set.
            white += (box[i] & 0xE0E0E0) == 0xE0E0E0 ? 1 : 0;
        }
        assertTrue("the help text is drawn in its box", white > 50);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(101, GameCanvas.gameState);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(106, GameCanvas.gameState);
        assertTrue(String.join("", canvas.messageBox.items).contains("1.00"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(101, GameCanvas.gameState);
    }

    @Test
    public void soundRowFlipsTheMusicFlagAndKeepsItInStoreST() throws Exception
    {
        Phone.titleMenu();
        byte before = GameCanvas.saveData[0];
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The value 1 - before flips a flag that holds 0 or 1.
        assertEquals(1 - before, GameCanvas.saveData[0]);
        RecordStore store = RecordStore.openRecordStore("ST", false);
        assertEquals(1 - before, store.getRecord(1)[0]);
        store.closeRecordStore();
        // saveData is cleared here so that the check after the restart can only pass if the flag
        // is read back from the store.
        GameCanvas.saveData = new byte[10];
        Phone.start();
        assertEquals("read back on the next start", 1 - before, GameCanvas.saveData[0]);
    }

    @Test
    public void exitEndsTheMidlet()
    {
        GameCanvas canvas = Phone.titleMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game, 3000);
        assertFalse(canvas.running);
    }
}
