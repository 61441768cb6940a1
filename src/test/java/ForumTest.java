/*
 * Drives the game's forum menu against a local ForumServer on port 18090, then checks the requests
 * the server records and what the game shows. Before each test a new server starts, and
 * Phone.stage1 brings a fresh run to playable stage 1; after each test the server stops. The
 * helpers open the forum with key presses, then read the newest request, a speech bubble or the
 * text of a shown Form.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ForumTest
{
    ForumServer server;
    GameCanvas canvas;

    @Before
    public void forumAndPlay() throws Exception
    {
        server = new ForumServer(18090);
        canvas = Phone.stage1();
    }

    @After
    public void stop()
    {
        server.stop();
    }

    /** Opens the forum from the in-game menu and chooses one of its rows. */
    void forumRow(int row)
    {
        // The left soft key opens the in-game menu, and four DOWN presses reach the forum entry.
        // State 36 is the forum's own menu, whose rows the tests use as 0 notice, 1 list, 2 post,
        // 3 digest and 4 net choice.
        Phone.key(Phone.SOFT_LEFT);
        for (int i = 0; i < 4; i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(36, GameCanvas.gameState);
        for (int i = 0; i < row; i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    String lastRequest()
    {
        // Waits only for the list to be non-empty, so a caller after an earlier request can get
        // that older one. Tests that expect a later request poll for it with waitFor instead.
        Phone.waitFor("a request", () -> !server.requests.isEmpty(), 5000);
        return server.requests.get(server.requests.size() - 1);
    }

    void waitForBubble(String text)
    {
        Phone.waitFor("the bubble " + text, () -> GameCanvas.gameState == 14 && String.join("", GameCanvas.speechLines).contains(text), 5000);
    }

    String shownForm()
    {
        Phone.waitFor("a form", () -> GameMidlet.display.getCurrent() instanceof Form, 5000);
        Form form = (Form) GameMidlet.display.getCurrent();
        StringBuffer text = new StringBuffer();
        // Each item is cast to StringItem, so a form holding another item type throws here.
        for (int i = 0; i < form.size(); i++)
        {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    void post(String name, String message)
    {
        // Row 2 shows the post form; the fields are filled directly and cmdSend is fired through
        // the emulator, with no typing.
        forumRow(2);
        Phone.waitFor("the post form", () -> GameMidlet.display.getCurrent() instanceof Form, 3000);
        canvas.nameField.setString(name);
        canvas.messageField.setString(message);
        Phone.command(canvas.cmdSend);
    }

    @Test
    public void theNoticeShowsInABubble()
    {
        forumRow(0);
        waitForBubble("No messages yet.");
        assertTrue(lastRequest().endsWith("c=getNotify&j=17"));
    }

    @Test
    public void aPostedMessageIsListedAndNextAndPreviousAskForTheNeighbouringPages()
    {
        post("Ann", "fish & chips");
        waitForBubble("\u6d88\u606f\u53d1\u9001\u6210\u529f");
        Phone.waitFor("the bubble to close", () -> GameCanvas.gameState == 11, 3000);
        // The message goes into the request as typed, with its ampersand and spaces not encoded.
        assertTrue(lastRequest().contains("c=sendMSG&j=17&uname=Ann&msg=fish & chips"));
        forumRow(1);
        assertTrue(shownForm().startsWith("Ann\nfish & chips\n-----"));
        assertTrue(lastRequest().contains("type=0&rc=5&page=1"));
        Phone.command(canvas.cmdNext);
        // Next and previous each send a new request, so waiting for its page value shows the
        // command was taken.
        Phone.waitFor("page 2", () -> lastRequest().endsWith("page=2"), 5000);
        Phone.command(canvas.cmdPrev);
        Phone.waitFor("page 1", () -> lastRequest().endsWith("page=1"), 5000);
    }

    @Test
    public void anEmptyFieldShowsTheAlertAndPostsNothing()
    {
        // A message of only spaces counts as empty: an Alert shows and, half a second later, the
        // server has still received nothing.
        post("Ann", "  ");
        assertTrue(GameMidlet.display.getCurrent() instanceof Alert);
        Phone.sleep(500);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void theDigestAsksForTypeOne()
    {
        forumRow(3);
        assertTrue(lastRequest().contains("c=getMSG&j=17&type=1&rc=5&page=1"));
    }

    @Test
    public void theNetChoiceUsesTheFallbackSetting()
    {
        forumRow(0);
        // A request line begins with host:port and a space; with the setting in use at first, the
        // host is 127.0.0.1.
        assertTrue(lastRequest().startsWith("127.0.0.1:18090 "));
        Phone.waitFor("play", () -> GameCanvas.gameState == 11, 5000);
        // Row 4 opens the net choice as state 37. DOWN and FIRE pick its second entry and return
        // to the forum menu, where DOWN and FIRE send a request that must now go to localhost.
        forumRow(4);
        assertEquals(37, GameCanvas.gameState);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(36, GameCanvas.gameState);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a second request", () -> server.requests.size() == 2, 5000);
        assertTrue(lastRequest().startsWith("localhost:18090 "));
    }

    @Test
    public void aServerThatIsDownGivesTheFailureBubble()
    {
        // With the server stopped before the request, the connection fails; the After method then
        // stops the server once more.
        server.stop();
        forumRow(0);
        waitForBubble("\u8fde\u63a5\u5931\u8d25");
    }
}
