/*
 * Shows randomly chosen jokes read from numbered resource files, lets the user send the current
 * joke by SMS, and limits an unregistered copy to a small set of jokes and a count of uses. One
 * Form, fMain, is rebuilt by showForm for each of three screens (joke view, SMS entry, unlock
 * entry), and commandAction sends each command to the matching step. Registration state, remaining
 * uses and a generated request code live in static fields. readSettings loads them from a record
 * store on the first startApp, and writeSettings saves them on registration and on exit. Each Next
 * command reruns startApp, which picks a new joke and spends one trial use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class IQJokesMarathonEn extends MIDlet implements CommandListener {

    public final static String APPLICATION_NAME = "IQ Jokes Marathon";
    public final static String SEMICOLUMN = ";";
    public final static String STRING_SITENAME = "www.jokes-shop.example";
    public final static String LANGUAGE = "en";
    /**
     * Name of the record store holding the single settings record; a different name makes an
     * installed copy start again from default settings.
     */
    public static final String RECORDSTORE_NAME = "IQJM0004"; // rs persistence name
    /**
     * Id of the settings record, found by enumerating the store; -1 means none was found, so
     * writeSettings adds a new record instead of overwriting.
     */
    public static int recId = -1;
    public static int VALUE_UNKNOWN = -1;
    /**
     * Jokes are resources named "1" up to this number; unregistered copies draw only from "1" up
     * to TRIAL_NUMBER_OF_JOKES.
     */
    public static int NUMBER_OF_JOKES = 113;
    public static int TRIAL_NUMBER_OF_JOKES = 6;
    /**
     * Number of startApp runs (first launch plus each Next) an unregistered copy gets before
     * trialOver blocks it.
     */
    public static final int TRIAL_NUMBER_OF_USES = TRIAL_NUMBER_OF_JOKES;

    public final static String LABEL_EXIT = "Exit";
    public final static String LABEL_UNLOCK = "Unlock";
    public final static String LABEL_APPLY = "Apply";
    public final static String LABEL_RESET = "Reset";
    public final static String LABEL_PUBLIC_CODE = "Request code:";
    public final static String LABEL_PRIVATE_CODE = "Personal code:";

    public final static String MSG_TRIAL_OVER = "Trial period Over! For gaining access to over 100 Jokes, please go to www.jokes-shop.example and purchase the registration code!";
    public final static String MSG_REG_OK = "Thank you for registering this application! We hope you enjoy it!";
    public final static String TITLE_REG_OK = "Registration Successful";
    public final static String MSG_REG_NOT_OK = "Incorrect data, please go to www.jokes-shop.example and purchase the registration code!";
    public final static String MSG_SMS_LEN = "Total number of characters:";
    public final static String MSG_SMS_WAIT = "Please Wait...Trying to send!";
    public final static String MSG_SMS_WARNING = "\nAttention! This will send a standard SMS message/messages and your mobile operator may charge you for this service.";

    public final static String MAIN_BK_FILENAME = "/logo.png";
    public final static String LABEL_NEXT = "Next";
    public final static String LABEL_SMS = "SMS";
    public final static String LABEL_SEND = "Send";
    public final static String LABEL_PHONENUMBER = "Message to number:";
    public final static String LABEL_SMS_YES = "Joke Sent!";
    public final static String LABEL_SMS_NO = "Your phone does not allow this application to send SMS";
    public final static String LABEL_FONT_S = "Small Font";
    public final static String LABEL_FONT_N = "Normal Font";
    public final static String LABEL_FONT_L = "Large Font";

    private Display myDisplay;
    private Form fMain;
    private Form fBlank;
    private javax.microedition.lcdui.Image myImage;
    private ImageItem myImageItem;

    private Font fs;
    private Font fm;
    private Font fl;
    private Font fLast;

    private Command cmdExit;
    /**
     * Screen currently built into fMain: 1 joke, 2 SMS, 3 unlock; commandAction uses it to decide
     * whether Exit goes back or quits.
     */
    private int activeForm = 0;

  // comenzi pt. fMain
    private Command cmdSMS;
    private Command cmdUnlock;
    private Command cmdNext;
    private Command cmdFontS;
    private Command cmdFontN;
    private Command cmdFontL;
    /**
     * A single StringItem holds the current joke, so its text and font carry over when fMain is
     * rebuilt.
     */
    private StringItem activeJoke = null;
    /**
     * Index that append returned for activeJoke; setFont deletes at this index, so it only means
     * something while fMain is the joke screen.
     */
    private int activeJokeID = VALUE_UNKNOWN;

    //comenzi pt. fSMS
    private TextField phoneNumber;
    private Command cmdSend;

     //comenzi pt. fUnlock
    private Command cmdReset;
    private Command cmdApply;
    private TextField txtKeyPub;
    private TextField txtKeyPrv;

    /**
     * 1 means registered, 0 not registered, -1 not yet loaded; every check treats any value other
     * than 1 as unregistered.
     */
    private static int isRegistered = VALUE_UNKNOWN;
    private static int leftUses = VALUE_UNKNOWN;
    private static int pubKey = VALUE_UNKNOWN;
    /**
     * Set once the use count reaches zero; from then on Exit quits instead of returning to the
     * joke screen.
     */
    private static boolean trialOver = false;
    private boolean applicationStarted = false;
    /**
     * Upper bound for random joke ids, switched between the full and trial counts by startApp and
     * showForm.
     */
    private int activeNumberOfJokes = NUMBER_OF_JOKES;

    private RecordStore recordStore = null;
    private RecordEnumeration re = null;

    private Random randomGenerator = new Random(System.currentTimeMillis());
    /**
     * Id of the joke shown last, so showNextJoke never shows the same one twice in a row; 0
     * matches no joke because ids start at 1.
     */
    private int lastJoke = 0;

    private void createObjects() {
        fBlank = new Form(APPLICATION_NAME);
        cmdExit = new Command(LABEL_EXIT, Command.EXIT, 1);
        // -----------------------------------
        cmdNext = new Command(LABEL_NEXT, Command.SCREEN, 2);
        cmdSMS = new Command(LABEL_SMS, Command.SCREEN, 3);
        cmdUnlock = new Command(LABEL_UNLOCK, Command.SCREEN, 4);

        cmdFontS = new Command(LABEL_FONT_S, Command.SCREEN, 5);
        cmdFontN = new Command(LABEL_FONT_N, Command.SCREEN, 6);
        cmdFontL = new Command(LABEL_FONT_L, Command.SCREEN, 7);

        try {
            // If the logo cannot be read the exception is printed and myImage stays null; the
            // ImageItem is still built with it.
            myImage = Image.createImage(MAIN_BK_FILENAME);
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
        myImageItem = new ImageItem("", myImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);
        activeJoke = new StringItem(null, null);
        fs = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fl = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    private void showForm(int formNo) {

        try {
            // On the first call fMain is still null, so deleteAll throws and the empty catch skips
            // it.
            fMain.deleteAll();
        } catch (Exception e) {
        }
        fMain = null;
        // A fresh Form starts with no commands, which drops those added for the previous screen.
        fMain = new Form(APPLICATION_NAME);
        fMain.append(myImageItem);
        activeForm = formNo;
        switch (formNo) {
            case 1:
                fMain.addCommand(cmdSMS);
                fMain.addCommand(cmdNext);
                fMain.addCommand(cmdFontS);
                fMain.addCommand(cmdFontN);
                fMain.addCommand(cmdFontL);
                // fLast stays null until the user first picks a font.
                activeJoke.setFont(fLast);
                activeJokeID = fMain.append(activeJoke);
                // Unregistered copies get the Unlock command and the smaller joke range.
                if (isRegistered != 1) {
                    fMain.addCommand(cmdUnlock);
                    activeNumberOfJokes = TRIAL_NUMBER_OF_JOKES;
                } else {
                    activeNumberOfJokes = NUMBER_OF_JOKES;
                }
                break;
            case 2:
                phoneNumber = new TextField(LABEL_PHONENUMBER, null, 256, TextField.PHONENUMBER);
                cmdSend = new Command(LABEL_SEND, Command.SCREEN, 2);
                fMain.append(phoneNumber);
                fMain.append(MSG_SMS_LEN + activeJoke.getText().length());
                fMain.append(MSG_SMS_WARNING);
                fMain.addCommand(cmdSend);
                break;
            case 3:
                cmdReset = new Command(LABEL_RESET, Command.SCREEN, 3);
                cmdApply = new Command(LABEL_UNLOCK, Command.SCREEN, 2);
                // The field shows the stored request code, but register compares against pubKey
                // itself, so editing this text changes nothing.
                txtKeyPub = new TextField(LABEL_PUBLIC_CODE, Integer.toString(pubKey), 10, TextField.ANY);
                txtKeyPrv = new TextField(LABEL_PRIVATE_CODE, "", 10, TextField.DECIMAL);
                fMain.append(txtKeyPub);
                fMain.append(txtKeyPrv);
                fMain.addCommand(cmdReset);
                fMain.addCommand(cmdApply);
                break;
        }
        fMain.addCommand(cmdExit);
        myDisplay.setCurrent(fMain);
        fMain.setCommandListener(this);
    }

    private void showNextJoke() {
        int iJokeID = VALUE_UNKNOWN;
        // pick a random joke different from the previous one
        do {
            // Maps a random int to 1..activeNumberOfJokes; for example, with 6 jokes a draw of 20
            // gives 20 % 6 + 1 = 3, and the loop draws again while the result equals lastJoke.
            iJokeID = Math.abs(randomGenerator.nextInt()) % activeNumberOfJokes + 1;
        } while (iJokeID == lastJoke);
        String jokeID = Integer.toString(iJokeID);
        lastJoke = iJokeID;
        activeJoke.setLabel(jokeID);
        activeJoke.setText(getJoke(jokeID));
    }

    private String getJoke(String jokeID) {

        // The bare number is the resource name; if there is no such resource, the null stream
        // makes read throw, and the catch returns null as the joke text.
        InputStream is =
                this.getClass().getResourceAsStream(jokeID);

        try {
            StringBuffer sb = new StringBuffer();
            int chr;
            while ((chr = is.read()) != -1) {
                // Each byte becomes one char, so only text in a single-byte encoding comes out as
                // written.
                sb.append((char) chr);
            }
            is.close();
            return sb.toString();
        } catch (Exception e) {
            System.out.println("Unable to create stream");
            return null;
        }
    }

    private void setFont(int size) {
        // The joke is removed and appended again to lay it out with the new font; since it is the
        // last item after the logo, it returns to the same index, so activeJokeID stays right.
        fMain.delete(activeJokeID);
        switch (size) {
            case 1:
                activeJoke.setFont(fs);
                break;
            case 2:
                activeJoke.setFont(fm);
                break;
            case 3:
                activeJoke.setFont(fl);
                break;
        }
        // Kept so showForm can reapply the chosen font after fMain or activeJoke is rebuilt.
        fLast = activeJoke.getFont();
        fMain.append(activeJoke);
    }

    private void sendSMS() {
        String addr = "";
        MessageConnection sender = null;
        fMain.deleteAll();
        fMain.append(MSG_SMS_WAIT);
        try {
            addr = "sms://" + phoneNumber.getString();
            String message = activeJoke.getText();
            TextMessage msg = null;
            try {
                sender = (MessageConnection) Connector.open(addr);
                msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(message);
                sender.send(msg);
            } catch (IOException e) {
                System.out.println("Eroare la trimitere SMS");
                // Rethrown so the outer catch shows the failure alert; the finally block closes
                // the connection first.
                throw e;
            } finally {
                try {
                    if (sender != null) {
                        sender.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (java.lang.Exception e) {
            // Both outcomes rebuild the joke screen before the alert, so dismissing the alert
            // returns to it.
            showForm(1);
            showAlert(LABEL_SMS_NO);
            return;
        }
        showForm(1);
        showAlert(LABEL_SMS_YES);
    }

    private void dummyScreen() {
        myDisplay.setCurrent(fMain);
    }

    private void showAlert(String alertText) {
        final Alert a = new Alert(APPLICATION_NAME, alertText, null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        // after the screen change that showForm asked for
        myDisplay.callSerially(new Runnable() {
            public void run() {
                myDisplay.setCurrent(a, fMain);
            }
        });
        a.setTimeout(Alert.FOREVER);
    }

    /** generate a random public key
     */
    public static void genPubKey() {
        Random rd = new Random(System.currentTimeMillis());
        // The result serves as the request code shown on the unlock screen and is the input of the
        // check in register.
        pubKey = Math.abs(1 + rd.nextInt());
    }

    // persistance methods follow

    void writeSettings() {
        // Values still -1 get defaults: a new request code, the full trial count and unregistered.
        if (pubKey == VALUE_UNKNOWN) {
            genPubKey();
        }
        if (leftUses == VALUE_UNKNOWN) {
            leftUses = TRIAL_NUMBER_OF_USES;
        }
        if (isRegistered == VALUE_UNKNOWN) {
            isRegistered = 0;
        }
        String sAux = "";
        // Stored as "key;uses;registered;", e.g. "12345;6;0;"; readSettings needs the trailing
        // separator to find the end of the third field.
        sAux = pubKey + SEMICOLUMN + leftUses + SEMICOLUMN + isRegistered + SEMICOLUMN;
        try {
            // open or create record store
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            outputStream.writeUTF(sAux);
            byte b[] = baos.toByteArray();
            // add record to record store
            try {
                // The first record found is overwritten; on an empty store nextRecordId throws,
                // which selects addRecord instead.
                re = recordStore.enumerateRecords(null, null, false);
                recId = re.nextRecordId();

            } catch (Exception e) {
                recId = VALUE_UNKNOWN;
            }
            if (recId != VALUE_UNKNOWN) {
                recordStore.setRecord(recId, b, 0, b.length);
            } else {
                recordStore.addRecord(b, 0, b.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("nu am reusit sa scriu in bd" + e.toString());
        }
    } // void writeSettings(



    void readSettings() {
        System.out.println("READING SETTINGS");
        boolean success = false;
        String sAux = "";
        try {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // More than one record: the store is deleted and writeSettings recreates it from the
            // current static values, which are defaults on the first start.
            if (recordStore.getNumRecords() > 1) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(RECORDSTORE_NAME);
                System.out.println("WriteSettings1");
                writeSettings();
            } else {
                re = recordStore.enumerateRecords(null, null, false);
                // On an empty store this throws, and the outer catch writes a default record.
                recId = re.nextRecordId();

                System.out.println("Citit RECID=" + recId);
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recId));
                DataInputStream inputStream = new DataInputStream(bais);
                try {
                    sAux = inputStream.readUTF();
                    success = true;
                } catch (EOFException eofe) {
                    recordStore.closeRecordStore();
                }

                if (success) {
                    System.out.println("String din bd: " + sAux);

                    // Splits on the separators; "12345;6;0;" gives pK "12345", rU "6", iR "0". A
                    // missing separator makes indexOf return -1, substring throws, and the outer
                    // catch rewrites settings from the current values.
                    int start = 0;
                    int stop = sAux.indexOf(SEMICOLUMN);
                    String pK = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String rU = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String iR = sAux.substring(start, stop);
                    pubKey = Integer.parseInt(pK);
                    leftUses = Integer.parseInt(rU);
                    isRegistered = Integer.parseInt(iR);
                }
            }
        } catch (Exception e) {
            System.out.println("WriteSettings2");
            // Any failure here, such as an empty store or a malformed record, is answered by
            // writing the current or default values.
            writeSettings();
        }
    } // void readSettings(


    void register() {
        // The expected personal code is derived from pubKey by shifts and compared as decimal text
        // with the typed code, so extra spaces or leading zeros fail the match.
        int keyPrvCalc = (pubKey >> 4) - (pubKey >> 6) + (pubKey >> 8);
        if (Integer.toString(keyPrvCalc).compareTo(txtKeyPrv.getString()) == 0) {
            isRegistered = 1;
            // Saved at once so registration survives even if the MIDlet is not left through Exit.
            writeSettings();
            showForm(1);
            showAlert(MSG_REG_OK);
        } else {
            // On failure fMain stays the unlock screen and the alert returns to it.
            showAlert(MSG_REG_NOT_OK);
        }
    }

    /** returns whether or not a trial period is over
     * @return  trialOver - true if a trial period is over, false otherwise
     */
    private boolean trialOver() {
        // Runs once per startApp and decrements leftUses in memory only; the count reaches the
        // store on exit or registration.
        if (isRegistered == 1) {
            return false;
        }
        if (leftUses == -1) {
            leftUses = TRIAL_NUMBER_OF_USES;
        }
        if (leftUses == 0) {
            // The unlock screen is built before the alert so the alert returns to it; startApp
            // then skips showing the joke screen.
            showForm(3);
            trialOver = true;
            showAlert(MSG_TRIAL_OVER);
            return true;
        } else {
            leftUses--;
            return false;
        }
    }// void trialOver()

    public void startApp() {
        // Settings are read only once, although startApp also runs on resume and on each Next.
        if (!applicationStarted) {
            readSettings();
            applicationStarted = true;
        }
        myDisplay = Display.getDisplay(this);
        // Commands are recreated on every run; commandAction compares by identity, which works
        // because showForm adds the new objects to the new fMain.
        createObjects();
        if (isRegistered != 1) {
            activeNumberOfJokes = TRIAL_NUMBER_OF_JOKES;
        } else {
            activeNumberOfJokes = NUMBER_OF_JOKES;
        }
        // The joke is loaded into activeJoke before the trial check, so it is ready when the joke
        // screen is built.
        showNextJoke();

        System.gc();
        if (!trialOver()) {
            showForm(1);
        }
    }

    public void pauseApp() {
    }

    public void exitApp() {
        // Apart from registration, this is the only place the reduced use count is saved.
        writeSettings();
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == cmdExit) {
            // Exit from the SMS or unlock screen goes back to the jokes; from the joke screen, or
            // once the trial is over, it saves and quits.
            if ((activeForm != 1) && (!trialOver)) {
                showForm(1);
            } else {
                exitApp();
            }
            return;
        }
        if (cmd == cmdNext) {
            // Next reruns all of startApp, so each new joke costs one trial use.
            startApp();
            return;
        }
        if (cmd == cmdUnlock) {
            showForm(3);
            return;
        }
        if (cmd == cmdSMS) {
            showForm(2);
            return;
        }
        if (cmd == cmdApply) {
            register();
            return;
        }
        if (cmd == cmdReset) {
            txtKeyPrv.setString("");
            return;
        }
        if (cmd == cmdSend) {
            sendSMS();
            return;
        }
        if (cmd == cmdFontL) {
            setFont(3);
            return;
        }
        if (cmd == cmdFontN) {
            setFont(2);
            return;
        }
        if (cmd == cmdFontS) {
            setFont(1);
            return;
        }
    }
    // end of public void commandAction(Command cmd, Displayable d)
}
