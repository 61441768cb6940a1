import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: MicroEmulator starts GameMidlet headless, keys and commands go
 * through the emulator's display, and a restart starts a new GameMidlet over the same record
 * stores.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition
    {
        boolean holds();
    }

    /**
     * Starts the emulator the first time, otherwise ends the running MIDlet and starts a new one,
     * and waits for the press-key title.
     */
    static GameCanvas start()
    {
        if (GameMidlet.canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/test/resources/test.jad", "GameMidlet"});
        } else
        {
            if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)
            {
                GameMidlet.exit();
            }
            GameCanvas old = GameMidlet.canvas;
            sleep(300);
            // On a phone a new start is a new VM. Here the statics of the last run remain, so the
            // script interpreter and the input lock are set back to how a new VM has them.
            GameCanvas.sceneState = 5;
            BaseCanvas.inputLocked = false;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            waitFor("a new canvas", () -> GameMidlet.canvas != old, 5000);
        }
        waitFor("the press-key title", () -> GameCanvas.gameState == 101, 10000);
        return GameMidlet.canvas;
    }

    /**
     * From the press-key title to the title menu.
     */
    static GameCanvas titleMenu()
    {
        GameCanvas canvas = start();
        key(FIRE);
        waitFor("the title menu", () -> GameCanvas.gameState == 108, 3000);
        return canvas;
    }

    /**
     * New game from the title menu, the opening skipped, stage 1's story box and banner passed.
     */
    static GameCanvas stage1()
    {
        GameCanvas canvas = titleMenu();
        key(FIRE);
        waitFor("the opening", () -> GameCanvas.gameState == 27, 5000);
        key(FIRE);
        return play(canvas);
    }

    /**
     * Waits through a stage intro, closing its story box, until the player can move.
     */
    static GameCanvas play(GameCanvas canvas)
    {
        waitFor("the story box", () -> GameCanvas.gameState == 11 && GameCanvas.transitionType == 1 && GameCanvas.transitionTimer >= 50, 10000);
        key(FIRE);
        return playable(canvas);
    }

    static GameCanvas playable(GameCanvas canvas)
    {
        waitFor("play", () -> GameCanvas.gameState == 11 && GameCanvas.transitionType == 0 && canvas.flashTimer == 0 && !BaseCanvas.inputLocked && GameCanvas.player.canAct(), 10000);
        return canvas;
    }

    /**
     * Moves the player to a tile with the script command 0, the game paused meanwhile.
     */
    static void teleport(GameCanvas canvas, int column, int row)
    {
        key(SOFT_RIGHT);
        canvas.executeCommand("0" + column + "," + row);
        key(SOFT_RIGHT);
    }

    static Player player()
    {
        return GameCanvas.player;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code)
    {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        sleep(150);
    }

    static void hold(int code, long ms)
    {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
    }

    static void command(Command command)
    {
        Displayable current = GameMidlet.display.getCurrent();
        display().commandAction(command, current);
        sleep(100);
    }

    static void waitFor(String what, Condition condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
