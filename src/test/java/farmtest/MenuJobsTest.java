/*
 * Checks the start-up chain and the main menu's seven entries on a fresh game per test: new game,
 * continue, link, music, help and about, exit and pause. A listener records the text of each
 * message the emulator host reports. The link and exit tests look in it to see whether a link was
 * requested before the MIDlet ended.
 */
package farmtest;

import static farmtest.Game.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 1 to 9: start, main menu, its entries and pause. */
public class MenuJobsTest {
    /**
     * Shared by all tests; each link test clears it just before the key that should request a
     * link, so earlier text cannot match.
     */
    static final List<String> requests = new ArrayList<String>();

    @BeforeClass
    public static void listen() {
        // Registered once for the class, keeping only each message's text.
        Message.addListener((level, title, text, error) -> requests.add(text));
    }

    /** Moves down the main menu to the entry and confirms it. */
    private static void entry(int index) {
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    private static boolean destroyed(Object midlet) {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    @Test
    public void job01StartShowsTitleSoundLogosIntroThenMenu() {
        Object menu = toMenu();
        assertEquals(2, sceneState());
        // toMenu answered the sound question with left soft, which turns music on.
        assertTrue((Boolean) get(get("MusicPlayer", "root"), "musicOn"));
        assertNotNull(get(menu, "menuAnim"));
    }

    @Test
    public void job02MenuEntriesWrap() {
        Object menu = toMenu();
        key(UP);
        // Up from entry 0 wraps to 6, the last of seven entries; two downs pass 0 to reach 1.
        assertEquals(6, num(menu, "menuIndex"));
        key(DOWN);
        key(DOWN);
        assertEquals(1, num(menu, "menuIndex"));
    }

    @Test
    public void job03NewGameOpensFarmTutorial() {
        toMenu();
        Object menu = get(canvas, "menuScreen");
        key(SELECT);
        assertEquals(7, num(menu, "state"));
        // In the role choice, state 7, RIGHT picks gender 1 before confirming.
        key(RIGHT);
        key(SELECT);
        await("the farm", () -> sceneState() == 3 && !loading());
        Object scene = get(canvas, "playScene");
        assertEquals(1, num("PlayerRole", "gender"));
        assertEquals(0, num(scene, "sceneId"));
        // A new game opens garden 0 in state 12, the tutorial, with its background loaded.
        assertEquals(12, num(scene, "state"));
        assertNotNull(get(scene, "background"));
    }

    @Test
    public void job04ContinueWithoutSaveSaysSo() {
        toMenu();
        entry(1);
        assertEquals("没有存档", message());
        assertEquals(2, sceneState());
    }

    @Test
    public void job05LinkEntryOpensLinkAndExits() {
        toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        requests.clear();
        entry(2);
        await("the MIDlet to end", () -> destroyed(midlet));
        await("the link", () -> requests.toString().contains("http://portal.example/gamecms/go/jpgd"));
    }

    @Test
    public void job06MusicEntryTogglesMusic() {
        Object menu = toMenu();
        entry(3);
        assertEquals(2, num(menu, "state"));
        Object music = get("MusicPlayer", "root");
        key(LEFT);
        assertFalse((Boolean) get(music, "musicOn"));
        key(RIGHT);
        assertTrue((Boolean) get(music, "musicOn"));
        key(RIGHT_SOFT);
        assertEquals(1, num(menu, "state"));
    }

    @Test
    public void job07HelpAndAboutScrollAndGoBack() {
        Object menu = toMenu();
        entry(4);
        assertEquals(3, num(menu, "state"));
        Object help = get(menu, "helpText");
        int offset = num(help, "scrollOffset");
        // Help scrolls by itself: within 300 ms its offset drops.
        sleep(300);
        assertTrue(num(help, "scrollOffset") < offset);
        key(RIGHT_SOFT);
        assertEquals(1, num(menu, "state"));
        key(DOWN);
        key(SELECT);
        assertEquals(4, num(menu, "state"));
        key(RIGHT_SOFT);
        assertEquals(1, num(menu, "state"));
    }

    @Test
    public void job08ExitAsksTwiceThenOpensLinkAndExits() {
        Object menu = toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Up wraps to the last entry, exit, which opens the first exit page, state 5.
        key(UP);
        key(SELECT);
        assertEquals(5, num(menu, "state"));
        key(RIGHT_SOFT);
        assertEquals(1, num(menu, "state"));
        // The cursor stays on exit, so SELECT reopens it; left soft turns the page and sets
        // exitQuerying without ending the MIDlet.
        key(SELECT);
        key(LEFT_SOFT);
        assertTrue((Boolean) get(menu, "exitQuerying"));
        assertFalse(destroyed(midlet));
        requests.clear();
        // Left soft on the second page exits and requests the link.
        key(LEFT_SOFT);
        await("the MIDlet to end", () -> destroyed(midlet));
        await("the link", () -> requests.toString().contains("portal.example"));
    }

    @Test
    public void job09PauseShowsPauseScreenAndRightSoftResumes() throws Exception {
        Object menu = toMenu();
        // Pausing through the host's access object shows the pause screen, scene state 7, where
        // DOWN does nothing.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals(7, sceneState());
        key(DOWN);
        assertEquals(7, sceneState());
        key(RIGHT_SOFT);
        assertEquals(2, sceneState());
        assertEquals(1, num(menu, "state"));
    }

    @Test
    public void exitRightSoftOnSecondPageExitsWithoutLink() {
        toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(UP);
        key(SELECT);
        key(LEFT_SOFT);
        requests.clear();
        // Right soft on the second exit page ends the MIDlet without a link.
        key(RIGHT_SOFT);
        await("the MIDlet to end", () -> destroyed(midlet));
        // Waits 300 ms so that a late link request would still be seen.
        sleep(300);
        assertFalse(requests.toString().contains("portal.example"));
    }
}
