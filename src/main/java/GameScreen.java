/*
 * Runs the game on a full-screen canvas. The constructor picks the language and soft-key layout
 * from application properties, then starts a thread whose run loop updates the current Scene and
 * repaints about every 65 ms. Key events become bit masks in pressedKeys and justPressed, which
 * scenes poll. Hiding the canvas sets songPaused, which halts updates, draws the loading screen
 * and queues a resumable song until the star key clears it. Static helpers handle bitmap-font
 * text, MIDI players cached per song index, and single-record storage.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static boolean paused = false;
    public static boolean sleeping = false;
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int boldBaseline = boldFont.getBaselinePosition();
    public static final int boldHeight = boldFont.getHeight();
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int smallBaseline = smallFont.getBaselinePosition();
    public static final int smallLineStep = smallBaseline + 6;
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int titleBaseline = titleFont.getBaselinePosition();
    public static final int titleLineStep = titleBaseline + 6;
    public static int[] order = {0, 1, 2};
    public static boolean[] enabledFlags = {true, true, true};
    /**
     * Cleared by stopRunning or a fatal error in the loop; the run loop then exits, destroys the
     * MIDlet and stops music.
     */
    private boolean running = false;
    public Scene currentScreen;
    public int lastKey = 0;
    /**
     * Both hold bit masks from getGameAction: pressedKeys holds keys still down, and justPressed
     * holds keys pressed since consumeJustPressed last took them.
     */
    public int pressedKeys = 0;
    public int justPressed;
    public static CharSet[] charSets = new CharSet[2];
    public static Random random = new Random();
    /**
     * These are the masks getGameAction returns for key codes -6 (1024) and -7 (2048); the
     * constructor swaps them when ms-skPos is 1.
     */
    public static int primarySoftKey = 1024;
    public static int secondarySoftKey = 2048;
    public boolean wasShown;
    public static final String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS"};
    public static final String[] languageCodes = {"lang", "fr", "de", "it", "es", "pt"};
    // first and last character drawn from each bitmap font
    public static final short[] firstGlyphChar = {48, 42};
    public static final short[] lastGlyphChar = {57, 57};
    // glyph index per character, -1 means draw with the system font
    public static final byte[][] glyphMap = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {12, 10, -1, 11, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
    private static Display display;
    public ListScreen langScreen;
    public boolean hidden;
    public boolean switchingDisplay = false;
    /**
     * Index of a song to start once the canvas is shown and not paused; -1 means none.
     */
    public static int pendingSong = -1;
    public static int pendingLoops;
    /**
     * Set when the canvas is hidden mid-game. While it is set, paint shows the loading screen, the
     * loop stops updating, and playSong only queues.
     */
    public static boolean songPaused = false;
    public boolean needsRepaint = false;
    public boolean starToggled;
    public static final String[] songNames = {"intro", "theme", "earth", "lava", "tech", "earth_boss", "lava_boss", "tech_boss", "endgame", "gameover", "planetselect", "planetselected", "charselected", "levelcomplete"};
    /**
     * Per songNames index, 1 marks a song that hideNotify queues to resume after an interruption.
     */
    public static final byte[] resumableSongs = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1};
    /**
     * Filled by preloadSong and emptied by releaseSong; playSong ignores null slots.
     */
    public static Player[] players = new Player[songNames.length];
    public static Player currentPlayer;
    public static int currentSong;
    public static int currentLoops;
    public static int screenWidth;
    public static int screenHeight;

    public static void loadCharSets() throws Exception {
        charSets[0] = new CharSet("schars");
        charSets[1] = new CharSet("lchars");
    }

    public GameScreen(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        try {
            setFullScreenMode(true);
            display = Display.getDisplay(midlet);
            Scene.canvas = this;
            screenWidth = getWidth();
            screenHeight = getHeight();
            int skPos = 0;
            // A value that is not an integer throws and ends in the fatal error form.
            String sk = MainMidlet.instance.getAppProperty("ms-skPos");
            if (sk != null) {
                skPos = Integer.parseInt(sk.trim());
            }
            if (skPos == 1) {
                primarySoftKey = 2048;
                secondarySoftKey = 1024;
            }
            String multiLang = midlet.getAppProperty("ms-multiLang");
            if (multiLang != null) {
                String languageFile = multiLang.trim();
                // "1" shows a language list first. Any other value names a strings file: "fr.dat"
                // loads /fr.dat and sets languageFile to "fr". A name without ".dat" throws into
                // the fatal error form.
                if (languageFile.equals("1")) {
                    Scene.loadPak();
                    ListScreen.setScreenSize(screenWidth, screenHeight);
                    this.langScreen = new ListScreen();
                    this.langScreen.init(null, languageNames, this.langScreen);
                    setScreen(this.langScreen);
                } else {
                    Scene.loadStrings("/" + languageFile);
                    ListScreen.languageFile = languageFile.substring(0, languageFile.indexOf(".dat"));
                }
            } else {
                Scene.loadStrings("/lang.dat");
            }
            display.setCurrent(this);
            // The loop thread starts only if the setup above did not throw.
            new Thread(this).start();
        } catch (Exception e) {
            showFatalError(e.toString());
        }
    }

    /**
     * Returns 0 to max - 1, e.g. 0 to 4 for max 5; max 0 returns 0 instead of dividing by zero.
     */
    public static int randomInt(int max) {
        return max == 0 ? 0 : randomRange(0, max);
    }

    private static int randomRange(int min, int max) {
        return min + (Math.abs(random.nextInt()) % (max - min));
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Keeps one record per store: the first save adds it, and later saves overwrite record 1.
     */
    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    public static byte[] loadRecord(String name) throws Exception {
        // Passing false makes a missing store throw, and that exception reaches the caller.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    public static int textWidth(byte fontIndex, String text) {
        // Adjacent glyphs overlap by one pixel, as in drawGlyphs; e.g. charWidth 8 and "123" give
        // 24 - 2 = 22.
        return (charSets[fontIndex].charWidth * text.length()) - (text.length() - 1);
    }

    public static int textHeight(byte fontIndex) {
        return charSets[fontIndex].charHeight;
    }

    public final void showNotify() {
        this.wasShown = true;
        // Clears the flag set by switchDisplay now that the canvas is back.
        this.switchingDisplay = false;
        clearInput();
        if (this.currentScreen != null) {
            this.currentScreen.activate();
        }
    }

    public final void hideNotify() {
        if (!this.hidden) {
            clearInput();
            if (this.currentScreen != null) {
                // Leaving for one of our own screens (switchingDisplay) is not treated as an
                // interruption. Otherwise music stops, and a started song that is resumable is
                // queued for the run loop.
                if (!this.switchingDisplay && !songPaused && Scene.strings != null) {
                    songPaused = true;
                    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED && resumableSongs[currentSong] == 1) {
                        pendingSong = currentSong;
                        pendingLoops = currentLoops;
                    }
                    stopSong();
                }
                this.switchingDisplay = false;
            }
        }
    }

    public final void switchDisplay(Displayable disp) {
        if (disp != null) {
            Displayable current = display.getCurrent();
            if (current != disp) {
                // Marks the switch as ours only when leaving this canvas, so the hideNotify that
                // follows does not pause music.
                if (current == this) {
                    this.switchingDisplay = true;
                }
                display.setCurrent(disp);
            }
        }
    }

    public static void drawAligned(Graphics graphics, String text, int x, int y, int fontIndex, int align) {
        // Shifts the anchor to top-left. HCENTER with width 22 moves x left by 11, and BOTTOM
        // moves y up by the full charHeight.
        if ((align & Graphics.RIGHT) != 0) {
            x -= textWidth((byte) fontIndex, text);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= textWidth((byte) fontIndex, text) / 2;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= textHeight((byte) fontIndex);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= textHeight((byte) fontIndex) / 2;
        }
        drawGlyphs(graphics, text, x, y, fontIndex);
    }

    private static void drawGlyphs(Graphics graphics, String text, int x, int y, int fontIndex) {
        int penX = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters outside the font's range are skipped without advancing the pen.
            if (c >= firstGlyphChar[fontIndex] && c <= lastGlyphChar[fontIndex]) {
                // Mapped glyphs advance by charWidth - 1, the same overlap textWidth assumes.
                if (glyphMap[fontIndex][c - firstGlyphChar[fontIndex]] != -1) {
                    charSets[fontIndex].selectGlyph(glyphMap[fontIndex][c - firstGlyphChar[fontIndex]]);
                    charSets[fontIndex].draw(graphics, penX, y);
                    penX += charSets[fontIndex].charWidth - 1;
                } else {
                    // Unmapped characters fall back to the current Graphics font and advance by
                    // that font's string width.
                    String glyph = new String(new byte[]{(byte) c});
                    graphics.drawString(glyph, penX, y, Graphics.TOP | Graphics.LEFT);
                    penX += graphics.getFont().stringWidth(glyph);
                }
            }
        }
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int align) {
        // Every call draws 2 pixels higher than the given y.
        y -= 2;
        // drawString rejects VCENTER, so this shifts up half the baseline and swaps it for TOP.
        if ((align & Graphics.VCENTER) != 0) {
            // For example, a baseline of 12 moves y up 6 more.
            y -= graphics.getFont().getBaselinePosition() >> 1;
            align = (align & ~Graphics.VCENTER) | Graphics.TOP;
        }
        graphics.drawString(text, x, y, align);
    }

    public final void setScreen(Scene screen) {
        // Input is cleared and the new scene activated before it becomes current, so it starts
        // with no leftover key state.
        clearInput();
        screen.activate();
        this.currentScreen = screen;
    }

    public final void requestRepaint() {
        // The flag makes paint draw only for these requests. serviceRepaints blocks until painting
        // finishes, so each loop frame is drawn before the next update.
        this.needsRepaint = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Paints requested by the system while the flag is clear draw nothing.
        if (this.needsRepaint) {
            this.needsRepaint = false;
            if (songPaused) {
                Scene.drawLoading(graphics, getWidth(), getHeight());
            } else if (this.currentScreen != null) {
                this.currentScreen.paint(graphics);
            }
        }
    }

    /**
     * Overrides the standard mapping to return one bit per key. Digits 2, 8, 4, 6, 5 give 1, 2, 4,
     * 8, 16, like UP, DOWN, LEFT, RIGHT, FIRE, and digits 0, 1, 3, 7, 9 give 32, 64, 128, 256,
     * 512. Codes -6 and -7 give 1024 and 2048, -11 gives 0, and anything else, or any exception,
     * gives 4096.
     */
    public final int getGameAction(int keyCode) {
        try {
            switch (keyCode) {
                case -11:
                    return 0;
                case -7:
                    return 2048;
                case -6:
                    return 1024;
                case KEY_NUM0:
                    return 32;
                case KEY_NUM1:
                    return 64;
                case KEY_NUM2:
                    return 1;
                case KEY_NUM3:
                    return 128;
                case KEY_NUM4:
                    return 4;
                case KEY_NUM5:
                    return 16;
                case KEY_NUM6:
                    return 8;
                case KEY_NUM7:
                    return 256;
                case KEY_NUM8:
                    return 2;
                case KEY_NUM9:
                    return 512;
                default:
                    switch (super.getGameAction(keyCode)) {
                        case UP:
                            return 1;
                        case LEFT:
                            return 4;
                        case RIGHT:
                            return 8;
                        case DOWN:
                            return 2;
                        case FIRE:
                            return 16;
                    }
            }
        } catch (Exception e) {
            return 4096;
        }
        return 4096;
    }

    public final String keyName(int key) {
        // Inverse of the digit part of getGameAction; an unlisted mask asks for the name of key
        // code 0.
        int keyCode = 0;
        switch (key) {
            case 1:
                keyCode = KEY_NUM2;
                break;
            case 2:
                keyCode = KEY_NUM8;
                break;
            case 4:
                keyCode = KEY_NUM4;
                break;
            case 8:
                keyCode = KEY_NUM6;
                break;
            case 16:
                keyCode = KEY_NUM5;
                break;
            case 32:
                keyCode = KEY_NUM0;
                break;
            case 64:
                keyCode = KEY_NUM1;
                break;
            case 128:
                keyCode = KEY_NUM3;
                break;
            case 256:
                keyCode = KEY_NUM7;
                break;
            case 512:
                keyCode = KEY_NUM9;
                break;
        }
        return super.getKeyName(keyCode);
    }

    public final void keyPressed(int keyCode) {
        // The star key toggles starToggled; while music is paused, it only clears songPaused and
        // the press goes no further.
        if (keyCode == KEY_STAR) {
            this.starToggled = !this.starToggled;
            if (songPaused) {
                songPaused = false;
                return;
            }
        }
        // The mapped bit is recorded, and the raw key code is also passed to the current scene.
        this.pressKey(getGameAction(keyCode));
        if (this.currentScreen != null) {
            this.currentScreen.keyPressed(keyCode);
        }
    }

    public final boolean hasPressedKeys() {
        return this.pressedKeys != 0;
    }

    public final void clearInput() {
        this.lastKey = 0;
        this.pressedKeys = 0;
        this.justPressed = 0;
    }

    /**
     * Edge-triggered read: it is true once per press of any bit in key, then those bits clear. It
     * is synchronized with pressKey so a press arriving during the read-modify-write is not lost.
     */
    public final synchronized boolean consumeJustPressed(int key) {
        boolean v = (this.justPressed & key) != 0;
        this.justPressed &= ~key;
        return v;
    }

    public final boolean isHeld(int key) {
        return (this.pressedKeys & key) != 0;
    }

    public final void keyReleased(int keyCode) {
        releaseKey(getGameAction(keyCode));
    }

    private synchronized void pressKey(int key) {
        this.lastKey = key;
        this.pressedKeys |= key;
        this.justPressed |= key;
    }

    public final void releaseKey(int key) {
        // lastKey clears only if it was the released key. justPressed is left set, so a press and
        // release within one frame still reaches consumeJustPressed.
        if (key == this.lastKey) {
            this.lastKey = 0;
        }
        this.pressedKeys &= ~key;
    }

    private void showFatalError(String message) {
        // Stops the loop, then replaces the display with a form whose Exit command ends the MIDlet
        // through commandAction.
        this.running = false;
        Form form = new Form("Fatal error!");
        form.append(message);
        form.addCommand(new Command("Exit", Command.EXIT, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void stopRunning() {
        this.running = false;
    }

    public final void run() {
        try {
            if (this.currentScreen == null) {
                // GameContext is the first scene unless the constructor already set the language
                // list.
                this.currentScreen = new GameContext();
            }
            this.running = true;
            while (this.running) {
                long start = System.currentTimeMillis();
                if (isShown() && !songPaused) {
                    // A queued song is retried every frame until its player reports STARTED.
                    if (pendingSong >= 0) {
                        playSong(pendingSong, pendingLoops);
                        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                            pendingSong = -1;
                        }
                    }
                    this.currentScreen.update();
                    requestRepaint();
                } else if (this.wasShown) {
                    this.wasShown = false;
                    this.needsRepaint = true;
                    requestRepaint();
                }
                // Targets 65 ms per frame with at least 10 ms of sleep; e.g. a 40 ms frame sleeps
                // 25 ms and a 60 ms frame sleeps 10.
                int sleep = 65 - ((int) (System.currentTimeMillis() - start));
                if (sleep < 10) {
                    sleep = 10;
                }
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (Exception e) {
                    }
                }
            }
            // Reached after stopRunning clears the flag; an exception in the loop instead leaves
            // the error form up.
            if (MainMidlet.instance != null) {
                MainMidlet.instance.notifyDestroyed();
                MainMidlet.instance.destroyApp(true);
            }
        } catch (Exception err) {
            err.printStackTrace();
            showFatalError(err.toString());
        }
        stopSong();
    }

    public static void vibrate(int millis) {
        try {
            // Option 1 gates vibration, and failures are ignored.
            if (GameContext.isOptionEnabled(1)) {
                display.vibrate(millis);
            }
        } catch (Exception e) {
        }
    }

    public static void preloadSong(int index) {
        try {
            if (players[index] == null) {
                // Loads the song's MIDI file, e.g. index 2 loads earth.mid, then realizes and
                // prefetches it for playSong. On failure the slot stays null.
                InputStream in = Scene.openResource(new StringBuffer().append(songNames[index]).append(".mid").toString());
                players[index] = Manager.createPlayer(in, "audio/midi");
                players[index].realize();
                players[index].prefetch();
                Scene.updateTick();
            }
        } catch (Exception e) {
        }
    }

    public static void stopSong() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
                currentSong = -1;
            }
        } catch (Exception e) {
        }
    }

    public static void playSong(int index, int loops) {
        try {
            if (players[index] == null) {
                return;
            }
            // Option 0 gates music.
            if (!GameContext.isOptionEnabled(0)) {
                return;
            }
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
            // A loop count of 0 becomes -1, which MMAPI plays indefinitely.
            if (loops == 0) {
                loops = -1;
            }
            // While paused, the previous song is already stopped and this one is only queued for
            // the run loop, with its converted loop count.
            if (songPaused) {
                pendingSong = index;
                pendingLoops = loops;
                return;
            }
            currentPlayer = players[index];
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
            currentSong = index;
            currentLoops = loops;
        } catch (Exception e) {
        }
    }

    public static void stopSongIfCurrent(int index) {
        try {
            // Stops only when that song is the one playing, leaving other music untouched.
            if (currentPlayer == players[index]) {
                currentPlayer.stop();
                currentPlayer = null;
                currentSong = -1;
            }
        } catch (Exception e) {
        }
    }

    public static void releaseSong(int index) {
        try {
            if (players[index] != null) {
                // Clears the current-song tracking first, so stopSong does not act on the closed
                // player. Later playSong calls for this index do nothing until preloadSong runs
                // again.
                if (currentPlayer == players[index]) {
                    currentPlayer = null;
                    currentSong = -1;
                }
                players[index].stop();
                players[index].close();
                players[index] = null;
            }
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Any command, including Exit on the error form, ends the MIDlet.
        MainMidlet.instance.notifyDestroyed();
    }
}
