/*
 * Runs the MIDlet headless in MicroEmulator with an in-memory record store and drives it by firing
 * the commands of whichever screen the display shows. Screens are read only after queued display
 * work has finished. Before each launch, reflection resets the MIDlet's static settings, so
 * whatever the tests later see was read back from the record store. Persisted settings are checked
 * by decoding the store's record as one UTF string. SMS sending is observed through standard
 * output, where the emulator's SMS connection prints each message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Drives the MIDlet inside MicroEmulator, headless, through the commands its screens carry. */
public class IQJokesMarathonEnTest {

    /**
     * Reassigned on each restart, because relaunching creates a new MIDlet instance.
     */
    private IQJokesMarathonEn midlet;

    @Before
    public void startOnNewPhone() throws Exception {
        // Must run before launching, or static settings left by an earlier test would be used
        // instead of the store's.
        forgetSettings();
        // The system class loader makes the MIDlet's class the same one the test sees, so the cast
        // below and the reflective reads of its static fields work.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IQJokesMarathonEn"});
        midlet = (IQJokesMarathonEn) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startShowsTheLogoAndATrialJoke() throws Exception {
        Form jokes = (Form) screen();
        assertTrue(jokes.get(0) instanceof ImageItem);
        // The joke's label is its number, which also names the resource holding its text.
        int number = Integer.parseInt(joke().getLabel());
        assertTrue(number >= 1 && number <= IQJokesMarathonEn.TRIAL_NUMBER_OF_JOKES);
        assertEquals(resource(number), joke().getText());
        // Starting has already counted one use; each Next lowers the count by one more, as the 4
        // below shows.
        assertEquals(5, setting("leftUses"));
    }

    @Test
    public void nextShowsAnotherJoke() throws Exception {
        String before = joke().getLabel();
        pick("Next");
        assertNotEquals(before, joke().getLabel());
        assertEquals(resource(Integer.parseInt(joke().getLabel())), joke().getText());
        assertEquals(4, setting("leftUses"));
    }

    @Test
    public void fontCommandsKeepTheJokeOnItsScreen() throws Exception {
        // MicroEmulator 2.0.4 leaves StringItem's font unimplemented: the size itself can't be seen there
        String text = joke().getText();
        for (String font : new String[] {IQJokesMarathonEn.LABEL_FONT_S, IQJokesMarathonEn.LABEL_FONT_N,
                IQJokesMarathonEn.LABEL_FONT_L}) {
            pick(font);
            // The form must still hold just two items, the logo and the joke.
            assertEquals(2, ((Form) screen()).size());
            assertEquals(text, joke().getText());
        }
    }

    @Test
    public void smsSendsTheJokeToTheNumber() throws Exception {
        String text = joke().getText();
        pick("SMS");
        Form sms = (Form) screen();
        TextField number = (TextField) sms.get(1);
        assertEquals(IQJokesMarathonEn.LABEL_PHONENUMBER, number.getLabel());
        // The third item shows the length message followed by the joke's character count.
        assertEquals(IQJokesMarathonEn.MSG_SMS_LEN + text.length(), ((StringItem) sms.get(2)).getText());
        number.setString("0712345678");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sendPrintingTo(out);
        assertEquals(IQJokesMarathonEn.LABEL_SMS_YES, ((Alert) screen()).getString());
        // The connection prints "SMS to <number>: <text>", so this matches both the number and the
        // joke.
        assertTrue(out.toString().contains("0712345678: " + text));
        pick("OK");
        assertEquals(text, joke().getText());
    }

    @Test
    public void smsWithNoNumberOrFailingToSendIsRefused() throws Exception {
        pick("SMS");
        // With the number field left empty, Send must end in the refusal alert.
        pick("Send");
        assertEquals(IQJokesMarathonEn.LABEL_SMS_NO, ((Alert) screen()).getString());
        pick("OK");
        // The cast inside joke() checks that OK led back to the jokes form.
        joke();
        pick("SMS");
        ((TextField) ((Form) screen()).get(1)).setString("0712345678");
        // A stream failing on every write makes PrintStream set its error flag. The connection
        // then sees checkError() and throws IOException, which must also give the refusal alert.
        sendPrintingTo(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("No network");
            }
        });
        assertEquals(IQJokesMarathonEn.LABEL_SMS_NO, ((Alert) screen()).getString());
    }

    @Test
    public void unlockRefusesWrongCodesAndResetEmptiesTheCode() throws Exception {
        pick("Unlock");
        Form unlock = (Form) screen();
        String stored = stored();
        // The record's first field, up to the first ';', is what the public code field shows.
        assertEquals(stored.substring(0, stored.indexOf(';')), ((TextField) unlock.get(1)).getString());
        TextField personal = (TextField) unlock.get(2);
        assertEquals("", personal.getString());
        // A wrong code and an empty code must both be refused and leave isRegistered at 0.
        for (String code : new String[] {"12345", ""}) {
            personal.setString(code);
            pick("Unlock");
            assertEquals(IQJokesMarathonEn.MSG_REG_NOT_OK, ((Alert) screen()).getString());
            pick("OK");
            assertEquals(0, setting("isRegistered"));
        }
        personal.setString("12345");
        pick("Reset");
        assertEquals("", personal.getString());
    }

    @Test
    public void trialEndsAfterSixUses() throws Exception {
        // The launch was use 1, so this counts uses 2 through TRIAL_NUMBER_OF_USES before the next
        // start.
        for (int use = 2; use <= IQJokesMarathonEn.TRIAL_NUMBER_OF_USES; use++) {
            pick("Next");
        }
        pick("Exit");
        restart();
        assertEquals(IQJokesMarathonEn.MSG_TRIAL_OVER, ((Alert) screen()).getString());
        pick("OK");
        // OK leads to the unlock form, whose second item carries the public code label.
        assertEquals(IQJokesMarathonEn.LABEL_PUBLIC_CODE, ((Form) screen()).get(1).getLabel());
        pick("Exit");
        // Exit destroys the MIDlet, so the emulator keeps no context for it.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void exitGoesBackToTheJokesThenKeepsTheSettings() throws Exception {
        // From either side form, Exit must return to the jokes rather than quit; joke() checks
        // that by its cast.
        for (String form : new String[] {"SMS", "Unlock"}) {
            pick(form);
            pick("Exit");
            joke();
        }
        pick("Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
        String first = stored();
        assertTrue(first.endsWith(";5;0;"));
        restart();
        pick("Exit");
        // The second launch must lower only the 5 to 4, leaving every other field, the public code
        // included, unchanged.
        assertEquals(first.replace(";5;", ";4;"), stored());
    }

    @Test
    public void storeWithMoreThanOneRecordIsWrittenAnew() throws Exception {
        pick("Exit");
        String first = stored();
        byte[] record = record();
        RecordStore store = RecordStore.openRecordStore(IQJokesMarathonEn.RECORDSTORE_NAME, false);
        // A copy of the record makes two. On restart, the MIDlet must leave exactly one record,
        // whose contents differ from the first.
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        restart();
        store = RecordStore.openRecordStore(IQJokesMarathonEn.RECORDSTORE_NAME, false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertNotEquals(first, stored());
    }

    /** The settings are static: a new phone, or a restart, starts with none in memory. */
    private static void forgetSettings() throws Exception {
        for (String name : new String[] {"isRegistered", "leftUses", "pubKey"}) {
            // Cleared, so no value from an earlier run stays in memory.
            field(name).setInt(null, IQJokesMarathonEn.VALUE_UNKNOWN);
        }
        field("trialOver").setBoolean(null, false);
    }

    private void restart() throws Exception {
        forgetSettings();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (IQJokesMarathonEn) MIDletBridge.getCurrentMIDlet();
    }

    private static Field field(String name) throws Exception {
        Field field = IQJokesMarathonEn.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static int setting(String name) throws Exception {
        return field(name).getInt(null);
    }

    /** The screen once the display has shown all that was asked of it. */
    private Displayable screen() throws Exception {
        Display display = Display.getDisplay(midlet);
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after display events already queued, so the latch's release shows that
        // pending screen changes have been applied. If that takes more than 5 seconds, the test
        // fails.
        display.callSerially(shown::countDown);
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return display.getCurrent();
    }

    private StringItem joke() throws Exception {
        return (StringItem) ((Form) screen()).get(1);
    }

    /** Presses the soft key of the screen's command with this label. */
    private void pick(String label) throws Exception {
        Displayable screen = screen();
        // getCommands is not public, so it is reached by reflection. It returns a Vector of the
        // commands added to the screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                // Hands the command to the screen's listener, as pressing its soft key would. With
                // duplicate labels, the first in the Vector wins.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, screen);
                return;
            }
        }
        fail(label + " is not on the screen");
    }

    /** Presses Send while standard output, where the SMS stand-in sends, goes to this stream. */
    private void sendPrintingTo(OutputStream out) throws Exception {
        PrintStream console = System.out;
        // Autoflush sends each println straight to the stream, so a failing write shows up in
        // checkError before send returns.
        System.setOut(new PrintStream(out, true));
        try {
            pick("Send");
        } finally {
            // Restored even if Send throws, so later tests print to the real console.
            System.setOut(console);
        }
    }

    private static String resource(int number) throws Exception {
        InputStream in = IQJokesMarathonEn.class.getResourceAsStream("/" + number);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Copies bytes until read returns -1 at the end of the resource.
        for (int b; (b = in.read()) != -1; ) {
            text.write(b);
        }
        return text.toString("US-ASCII");
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore(IQJokesMarathonEn.RECORDSTORE_NAME, false);
        // Takes the first record the enumeration yields, which is the only one whenever the store
        // holds a single record.
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return record;
    }

    /** The settings' record, as the MIDlet writes it. */
    private static String stored() throws Exception {
        // readUTF reads a two-byte length and then that many bytes of modified UTF-8, matching a
        // writeUTF.
        return new DataInputStream(new ByteArrayInputStream(record())).readUTF();
    }
}
