/*
 * Each test opens a real TCP link from the phone to a Computer on a free local port, waits for the
 * greeting, then plays the computer's AT commands and checks the lines the phone sends back and
 * what it shows. show sends a widget command, expects OK and waits until the widget is shown and
 * takes keys. drawnText records the strings a screen paints, and field reads private layout values
 * by reflection. After each test the computer closes its side and the test waits for the session
 * to drop and the main menu to return, so the next connect starts clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.quarevo.AbstractMIDlet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The computer drives the phone over a real TCP link on this machine, through AbstractMIDlet's
 * connect, StreamLink, AtParser and Session.
 */
public class SessionTest {
    /** A 1x1 PNG in Base64. */
    private static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private Computer computer = null;

    @Before
    public void connect() throws Exception {
        start();
        // Port 0 lets the system pick a free port, and address() passes that port on to connect.
        computer = new Computer(0);
        AbstractMIDlet.instance.connect(computer.address(), "test-phone");
        computer.accept();
        computer.expect("LoveMe", "OK");
    }

    @After
    public void disconnect() throws Exception {
        computer.close();
        // The link counts as closed whether the session is gone altogether or only its connection
        // has been cleared.
        until("the link to close", () -> AbstractMIDlet.instance.session == null
                || AbstractMIDlet.instance.session.connection == null);
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
    }

    /**
     * Sends a widget command, checks its OK and waits until the widget is shown and takes keys: a
     * new one, or a menu or pad that took the command over (a menu answers OK just before it).
     */
    private ScrollableScreen show(String command, Class<?> type) throws Exception {
        // Kept so that a newly shown widget can be told apart from the screen that was there
        // before.
        ScrollableScreen before = screen();
        computer.ask(command, "OK");
        // An item grid, or a paged list that has left its idle state, may have taken the command
        // over without becoming a new screen, so for those the screen need not change.
        until(type.getSimpleName(), () -> type.isInstance(screen()) && showing(screen())
                && (screen() != before || screen() instanceof ItemGridScreen
                || screen() instanceof PagedListScreen && !((PagedListScreen) screen()).idle));
        // The canvas takes the widget just before it resets the widget's key state.
        Thread.sleep(100);
        return screen();
    }

    /** The text the shown screen draws, each piece followed by '|'. */
    private static String drawnText() {
        StringBuilder drawn = new StringBuilder();
        int width = MainCanvas.getInstance().getWidth(), height = MainCanvas.getInstance().getHeight();
        J2SEMutableImage image = new J2SEMutableImage(width, height);
        Graphics2D graphics = (Graphics2D) image.getImage().getGraphics();
        graphics.setClip(0, 0, width, height);
        // Paints into an off-screen image through graphics whose drawString only records the text,
        // so the check depends on the strings drawn and not on fonts or pixels.
        screen().paint(new J2SEDisplayGraphics(graphics, image) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('|');
            }
        });
        return drawn.toString();
    }

    /**
     * Reads a private int field declared on the object's own class, for layout values the screens
     * do not expose.
     */
    private static int field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    @Test
    public void identificationAndPhoneCommands() throws Exception {
        computer.ask("ATE0", "OK");
        computer.ask("AT+CGMI", "Sony Ericsson", "OK");
        computer.ask("AT+CGMM", "SonyEricssonK800i", "OK");
        computer.ask("AT+CGMR", "3.5.0", "OK");
        computer.ask("AT+CGSN", "test-phone", "OK");
        // AT*EAM answers OK and then sends an unsolicited *EAAI line.
        computer.ask("AT*EAM", "OK", "*EAAI");
        computer.send("AT+JSDP\r");
        // Only the start of the long AT+JSDP reply is checked.
        assertTrue(computer.read().startsWith("<key>class</key><string>Java</string><key>image_format</key>"));
        computer.expect("OK");
        computer.ask("AT+CSCS=?", "+CSCS: (\"UTF-8\")", "OK");
        computer.ask("AT+CMER=3,2,0,0,0", "OK");
        computer.ask("AT*ERIP", "OK");
        // +CALV is not a command, so it gets no reply line; the next line read is the OK for
        // AT*JSVB.
        computer.send("+CALV: 0\r");
        computer.ask("AT*JSVB", "OK");
        // The =? test form of a known command answers OK, while a command the phone does not know
        // answers ERROR.
        computer.ask("AT+CGMI=?", "OK");
        computer.ask("AT+NOPE", "ERROR");
    }

    @Test
    public void parserJoinsSplitLinesAndKeepsQuotedCommas() throws Exception {
        // Sends half a command and pauses so that it arrives in a read of its own; the parser
        // keeps the piece and joins it with the rest.
        computer.send("AT+CG");
        Thread.sleep(200);
        computer.ask("MI", "Sony Ericsson", "OK");
        // Commas inside quotes stay part of the title and the items, so the list gets two items,
        // a,b and c.
        show("AT*EAID=5,1,\"Pick, one\",2,0,\"a,b\",\"c\"", ListItem.class);
        ListItem list = (ListItem) screen();
        assertEquals("Pick, one", "a,b|c", list.items[0] + "|" + list.items[1]);
    }

    @Test
    public void updateFlagShowsInAbout() throws Exception {
        // AT+CGMR with a version argument sets the update flag that About shows, and still answers
        // with the phone's own version.
        computer.ask("AT+CGMR=\"4.0\"", "3.5.0", "OK");
        // Index 4 of the main menu is About, opened here directly while the session is up.
        AbstractMIDlet.instance.onItemChanged(AbstractMIDlet.instance.menu, 4);
        until("the about text", () -> screen() instanceof TextScreen);
        assertTrue(text(screen()).endsWith("An update is available; check Example Clicker on your computer(s)."));
        computer.ask("AT+CGMR", "3.5.0", "OK");
    }

    @Test
    public void accessoryMenuReportsChoicePagesAndBack() throws Exception {
        // *EAMI reports the item picked counting from 1: DOWN to the second item and the left soft
        // key give 2.
        show("AT*EASM=\"Menu\",1,1,2,\"A\",0,\"B\",0,0,1,1", PagedListScreen.class);
        key(DOWN);
        key(LEFT_SOFT);
        computer.expect("*EAMI: 2");
        show("AT*EASM=\"Long\",1,1,1,\"A\",0,0,2,1", PagedListScreen.class);
        // On a menu with more pages, RIGHT reports >; on a later page LEFT reports <, and the
        // right soft key reports 0.
        key(RIGHT);
        computer.expect("*EAMI: >");
        show("AT*EASM=\"Sub\",2,1,1,\"A\",0,1,2,1", PagedListScreen.class);
        key(LEFT);
        computer.expect("*EAMI: <");
        show("AT*EASM=\"Sub\",2,1,1,\"A\",0,0,1,1", PagedListScreen.class);
        key(RIGHT_SOFT);
        computer.expect("*EAMI: 0");
        // The entry is too long for one row, so it is cut and drawn with a trailing "...".
        String entry = "An entry far too long to fit in one row of the menu";
        show("AT*EASM=\"Menu\",1,1,1,\"" + entry + "\",2,0,1,1", PagedListScreen.class);
        String drawn = drawnText();
        // Takes the piece drawn just before the ellipsis, between the previous '|' and "...|", and
        // checks that the entry starts with it.
        int end = drawn.indexOf("...|");
        assertTrue(drawn, end > 0 && entry.startsWith(drawn.substring(drawn.lastIndexOf('|', end) + 1, end)));
    }

    @Test
    public void aThumbDragThatEndsInTheFooterLetsTheNextTouchSelect() throws Exception {
        StringBuilder items = new StringBuilder();
        // Builds twenty entries, each followed by 0, so the menu needs a scroll bar.
        for (int i = 1; i <= 20; i++) items.append(",\"Item ").append(i).append("\",0");
        MenuList menu = (MenuList) show("AT*EASM=\"Long\",1,1,20" + items + ",0,1,1", PagedListScreen.class);
        // Waits for the layout, since areaHeight stays 0 until the menu has been laid out.
        until("the scroll bar", () -> menu.areaHeight > 0);
        // 4 px in from the right edge hits the scroll bar, and 4 px above the bottom edge lies in
        // the footer.
        int bar = ScrollableScreen.getScreenWidth() - 4, footer = ScrollableScreen.getScreenHeight() - 4;
        // Drags the thumb from near the bottom of the list area down into the footer.
        drag(bar, menu.headerHeight + menu.areaHeight - 4, bar, footer);
        // A tap on the first visible row must then select, so the next line read is that row's
        // index counting from 1.
        tap(20, menu.headerHeight + 4);
        String reply = computer.read();
        assertEquals("*EAMI: " + (menu.selected + 1), reply);
    }

    @Test
    public void messageAnswersOk() throws Exception {
        show("AT*EAID=1,1,\"Hello\"", MessageScreen.class);
        key(LEFT_SOFT);
        computer.expect("*EAII: 1,1");
    }

    @Test
    public void questionAnswersYesAndNo() throws Exception {
        show("AT*EAID=2,1,\"Sure?\"", TextDialog.class);
        key(LEFT_SOFT);
        computer.expect("*EAII: 2,1");
        show("AT*EAID=2,1,\"Sure?\"", TextDialog.class);
        key(RIGHT_SOFT);
        computer.expect("*EAII: 2,0");
    }

    @Test
    public void onOffAnswersTheChoiceOrCancel() throws Exception {
        show("AT*EAID=3,1,\"Light\",1", ToggleItem.class);
        // A value of 1 preselects On; UP moves to Off, so OK reports 3,0, while the right soft key
        // cancels with 0.
        assertEquals(1, ((ToggleItem) screen()).selected);
        key(UP);
        key(LEFT_SOFT);
        computer.expect("*EAII: 3,0");
        show("AT*EAID=3,1,\"Light\",0", ToggleItem.class);
        key(RIGHT_SOFT);
        computer.expect("*EAII: 0");
    }

    @Test
    public void sliderReportsStepsAndRejectsANonPositiveMaximum() throws Exception {
        show("AT*EAID=4,1,\"Volume\",4,2", SliderDialog.class);
        // Maximum 4 and value 2: one step right gives 3 of 4, reported as 75 percent in a *EAII:
        // 15 line at once and again as 4,75 on OK.
        key(RIGHT);
        computer.expect("*EAII: 15,75");
        key(LEFT_SOFT);
        computer.expect("*EAII: 4,75");
        show("AT*EAID=4,1,\"Volume\",4,9", SliderDialog.class);
        key(RIGHT_SOFT);
        computer.expect("*EAII: 0");
        // A maximum of 0 is refused with ERROR and no widget is shown.
        computer.ask("AT*EAID=4,1,\"Volume\",0,0", "ERROR");
    }

    @Test
    public void oneOfManyAnswersOneBasedOrCancel() throws Exception {
        show("AT*EAID=5,1,\"Pick\",1,0,\"a\",\"b\",\"c\"", ListItem.class);
        // DOWN then FIRE picks the second item, reported counting from 1 as 5,2.
        key(DOWN);
        key(FIRE);
        computer.expect("*EAII: 5,2");
        show("AT*EAID=5,1,\"Pick\",1,0,\"a\",\"b\"", ListItem.class);
        key(RIGHT_SOFT);
        computer.expect("*EAII: 0");
    }

    @Test
    public void dateAnswersTheDateAndRejectsOneThatDoesNotParse() throws Exception {
        // The date editor is a native form, so it is driven by its command labels, and the date
        // comes back in the same YYYY-MM-DD form.
        computer.ask("AT*EAID=9,1,\"Day\",\"2026-03-07\"", "OK");
        command("Ok");
        computer.expect("*EAII: 9,\"2026-03-07\"");
        computer.ask("AT*EAID=9,1,\"Day\",\"2026-03-07\"", "OK");
        command("Cancel");
        computer.expect("*EAII: 0");
        // "7 March" has no dashes, so DatePicker.handle throws while parsing and the phone answers
        // ERROR.
        computer.ask("AT*EAID=9,1,\"Day\",\"7 March\"", "ERROR");
    }

    @Test
    public void timeAnswersHoursAndMinutesAndRejectsNoColon() throws Exception {
        show("AT*EAID=10,1,\"When\",\"9:05\"", TimeEditScreen.class);
        key(UP);
        key(LEFT_SOFT);
        computer.expect("*EAII: 10,\"19:05\"");
        show("AT*EAID=10,1,\"When\",\"9:05\"", TimeEditScreen.class);
        key(RIGHT_SOFT);
        computer.expect("*EAII: 0");
        // A time with no colon is refused with ERROR.
        computer.ask("AT*EAID=10,1,\"When\",\"905\"", "ERROR");
    }

    @Test
    public void textInputAnswersTheTextOrCancel() throws Exception {
        computer.ask("AT*EAID=11,1,0,\"Name\",20,\"abc\"", "OK");
        command("Ok");
        computer.expect("*EAII: 11,\"abc\"");
        computer.ask("AT*EAID=11,1,0,\"Name\",20,\"abc\"", "OK");
        command("Cancel");
        computer.expect("*EAII: 0");
        // 350 'x' characters with a limit of 400 check that a long text comes back whole in one
        // reply.
        String text = new String(new char[350]).replace('\0', 'x');
        computer.ask("AT*EAID=11,1,0,\"Name\",400,\"" + text + "\"", "OK");
        command("Ok");
        computer.expect("*EAII: 11,\"" + text + "\"");
    }

    @Test
    public void progressCancels() throws Exception {
        // The right soft key on the progress screen reports 13,1 rather than the 0 the other
        // widgets use for cancel.
        show("AT*EAID=13,1,\"Working\"", PollingScreen.class);
        key(RIGHT_SOFT);
        computer.expect("*EAII: 13,1");
    }

    @Test
    public void textViewAnswersOk() throws Exception {
        show("AT*EAID=14,1,\"Notes\",\"Some text to read\"", TextScreen.class);
        key(LEFT_SOFT);
        computer.expect("*EAII: 14,1");
    }

    @Test
    public void unknownWidgetIsAnError() throws Exception {
        // Both an unknown widget number and a type that is not a number answer ERROR.
        computer.ask("AT*EAID=99,1", "ERROR");
        computer.ask("AT*EAID=x", "ERROR");
    }

    @Test
    public void keypadReportsKeysAndTouchpadReportsTaps() throws Exception {
        show("AT*EAID=20,1,\"Pad\",0,0,1,1,0,\"Hi\",1,1,3,2", TapGestureHandler.class);
        // Each key sends a press line ending in 1 and a release line ending in 0; the right soft
        // key is reported as e.
        key('5');
        computer.expect("+CKEV: 5,1", "+CKEV: 5,0");
        key(RIGHT_SOFT);
        computer.expect("+CKEV: e,1", "+CKEV: e,0");
        TapGestureHandler pad = (TapGestureHandler) show("AT*EAID=21,1,\"Pad\",0,0,1,1,0,\"Hi\",1,1,3,2,1,1", TapGestureHandler.class);
        // The picture comes in chunks; a last argument of 1 marks the final chunk, as the later
        // test shows by sending a first chunk with 0.
        computer.ask("AT*EAID=22,\"" + PIXEL + "\",0,1", "OK");
        until("the picture", () -> pad.image != null);
        tap(60, 80);
        // A tap gives a press, a release and then a +CTAP line.
        computer.expect("+CPST: 1", "+CPST: 0", "+CTAP");
        // The padding stands for no bytes: the picture ends with the last byte of its PNG trailer.
        byte[] png = Base64Decoder.decode(PIXEL);
        assertEquals(0x82, png[png.length - 1] & 0xFF);
    }

    @Test
    public void aNewPictureIsTakenWhileTheLastOneLoads() throws Exception {
        // Seeded random noise makes a large PNG that compresses poorly, so it takes a while to
        // decode.
        BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) noise.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        TapGestureHandler pad = (TapGestureHandler) show("AT*EAID=21,1,\"Pad\",0,0,1,1,0,\"Hi\",1,1,3,2,300,300", TapGestureHandler.class);
        computer.ask("AT*EAID=22,\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\",0,1", "OK");
        // A new 1x1 pad replaces the large one, and its picture then arrives in two chunks split
        // at character 48, the first not marked final.
        computer.ask("AT*EAID=21,1,\"Pad\",0,0,1,1,0,\"Hi\",1,1,3,2,1,1", "OK");
        computer.ask("AT*EAID=22,\"" + PIXEL.substring(0, 48) + "\",0,0", "OK");
        // Time for the large picture to be decoded before the new one's last chunk.
        Thread.sleep(1000);
        computer.ask("AT*EAID=22,\"" + PIXEL.substring(48) + "\",0,1", "OK");
        // The pad must end up with the 1-pixel picture, not the large one that was decoded in the
        // meantime.
        until("the new picture", () -> pad.image != null && pad.image.getWidth() == 1);
    }

    @Test
    public void mediaPlayerSeeksWithThePointer() throws Exception {
        // A tap at the bar's horizontal middle must be reported as position 60.
        MediaPlayerBar player = (MediaPlayerBar) show("AT*EAID=30,1,2,5,30,120,50,60,\"Song\",0,0,1,1,0,\"Artist\",1,1,3,2", MediaPlayerBar.class);
        until("the bar to be laid out", () -> {
            try {
                return field(player, "barWidth") > 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // y is the vertical middle of the bar, computed from its private top and height.
        int y = field(player, "barTop") + field(player, "barHeightPx") / 2;
        tap(field(player, "barLeft") + field(player, "barWidth") / 2, y);
        computer.expect("+MPOS: 60");
    }

    @Test
    public void quitAsksWhileConnectedAndNoReturnsToTheWidget() throws Exception {
        ScrollableScreen widget = show("AT*EASM=\"Menu\",1,1,1,\"A\",0,0,1,1", PagedListScreen.class);
        // While a session is up, the right soft key asks a Yes/No question instead of quitting.
        key(RIGHT_SOFT);
        until("the question", () -> screen() instanceof TextDialog);
        // No on the question brings back the very widget shown before it.
        key(RIGHT_SOFT);
        until("the widget", () -> screen() == widget);
    }

    @Test
    public void cancelWhileConnectingClosesTheSession() throws Exception {
        // No command is sent, so the screen is the progress shown while waiting; the right soft
        // key cancels it.
        until("the progress", () -> screen() instanceof PollingScreen);
        key(RIGHT_SOFT);
        // Cancel closes the link without a reply line, so the computer reads end of stream, and
        // the session is then dropped.
        assertNull(computer.read());
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
        assertNull(AbstractMIDlet.instance.session);
    }
}
