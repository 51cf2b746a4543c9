/*
 * Drives the racing game's front end: a splash sequence of brand images, opening bands, a sliding
 * logo and a press-a-key prompt, which leads into a set of numbered text menus, plus, through a
 * second constructor, the bar-wipe loading screen shown between screens. The game loop calls
 * update, which advances the phase held in the inherited index and the static stage, and render,
 * which draws that phase; a Menu in transitionMode sends both calls to updateTransition and
 * paintSplash instead. Menu contents live in the static menuItems table, indexed by menu number,
 * with itemTypes and itemFlags saying how each menu scrolls and whether it accepts select and
 * back. openMenu switches menus and records the back chain, and onSelect turns a chosen row into
 * the next menu, a setting change, a race start or a score submission. Nearly all state is static,
 * so it outlives each Menu object and is shared with the transition instance and RaceScreen.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Serves both as the title and menu screen, built with Menu(boolean), and as the loading
 * transition between screens, built with Menu(int). transitionMode selects between the two in
 * render and update.
 */
public final class Menu extends Entity {

    /**
     * Row fill colours for menu 9, indexed by its selection, so the highlighted row previews each
     * colour choice; TEXT_COLORS holds the matching text colour at the same index.
     */
    public static final int[] HIGHLIGHT_COLORS = { 255, 65280, 16711680, 0, 16776960,
            65535, 16711935, 16777215 };
    public static final int[] TEXT_COLORS = { 16777215, 0, 16777215, 16777215, 0,
            0, 0, 0 };
    public static final int[] SPEEDS = { 10, 5, 3, 2 };

    /**
     * Loading images, created once; paintSplash picks one by Util.currentLevel modulo the array
     * length.
     */
    public static Sprite[] loadingFrames;
    /**
     * Set to the most recently built title Menu by the boolean constructor.
     */
    public static Menu instance = null;

    /**
     * All menu text uses this font, and rowHeight and text wrapping are derived from it.
     */
    public static Font font = GameView.fontSmall;

    /**
     * Pixels per frame the logo moves in stage 2; it starts at 12 and drops by one every third
     * frame, never below 1.
     */
    public static int slideSpeed;
    /**
     * Logo height plus 4; the top band shrinks to this height and the list starts 5 pixels below
     * it.
     */
    public static int logoBandHeight;
    /**
     * Y that bandBottom grows to, half a logo band above the screen bottom, and the lower limit
     * for menu rows.
     */
    public static int targetY;
    public static int logoFinalY;
    public static int centerX;
    /**
     * Final x of the reveal edge, three quarters of the screen width, e.g. 120 + 60 = 180 on a
     * 240-pixel screen.
     */
    public static int panelRight;
    public static Sprite splashImage;
    public static Sprite brandImage;
    public static Sprite logoImage;
    public static Sprite upArrow;
    public static Sprite downArrow;
    public static Sprite arrowIcon;
    /**
     * Footer icons cut from tooltips.png: tooltipIcons on the left follow tooltipSide, which a
     * select sets, and tooltipHighlights on the right follow pressedFlag, which a back press sets;
     * index 1 is used right after the press.
     */
    public static Sprite[] tooltipIcons;
    public static Sprite[] tooltipHighlights;
    /**
     * Three animations of 20 frames, one per row of menu 8, the only menu of item type 2; render
     * draws the set for the current selection above the list.
     */
    public static Sprite[][] animFrames;
    public static Sprite pauseIcon;
    // cup points by finishing place
    public static int[] rankPoints = { 10, 6, 3, 1 };
    public static int pointerX, pointerY;

    /**
     * Counts updates; it drives the brand timer, the prompt blink, the logo deceleration and the
     * menu 8 animation.
     */
    public int frameCounter;
    /**
     * Set only while render draws stage 5, and cleared at the start of each update.
     */
    public static boolean showUpArrow = false;
    public static boolean showDownArrow = false;
    public static int upArrowX;
    public static int upArrowY;
    public static int downArrowX;
    public static int downArrowY;

    public static int brandIndex = 0;

    /**
     * Title phase: 1 bands opening, 2 logo sliding in, 3 blinking prompt waiting for a key, 4
     * panel reveal, 5 interactive menu, 6 text fading in on the first menu.
     */
    public static int stage;

    /**
     * Top and bottom edges of the band area where the splash and menus show; both start at
     * mid-screen and move apart in stage 1.
     */
    public static int bandTop;
    public static int bandBottom;
    /**
     * Colour of unselected rows; during stage 6 it fades from dark to white.
     */
    public static int textColor;
    public static int logoX;
    public static int logoY;
    /**
     * Right edge of the menu panel; it grows from 0 to panelRight in stage 4 and bounds the row
     * highlight and the menu 8 animation.
     */
    public static int revealX;

    public static int listTop;
    public static int textPadding;

    public static boolean firstMenuShown = false;

    /**
     * Index of the cup being raced; the race played is 3 * selectedCup + cupRace.
     */
    public static int selectedCup = 0;
    /**
     * unlockedCount is the number of playable rows in menu 4, cupRace the race within the cup from
     * 0 to 2, and cupTime is reset when a cup starts and later stored as the cup record and sent
     * as a score.
     */
    public static int unlockedCount = 0, cupRace = 0, cupTime = 0;
    /**
     * itemTypes entry of the current menu: 0 selectable list, 1 scrolling text, 2 selectable list
     * with an animation above it.
     */
    public static int itemType = 0;
    /**
     * One row per cup and one entry per race; a non-zero entry marks that race unlocked, and entry
     * 0 decides whether the cup can be started.
     */
    public static int[][] cupUnlocks;
    public static int holdFrames = 0; // frames key 16 has been held in a row; at 30 all races unlock
    public static String[][] menuItems;
    public static String[] currentItems;
    /**
     * Per-menu tables indexed by menu number. itemFlags: 1 blocks select, 2 blocks back, 3 blocks
     * both and hides both footer icons. savedSelections keeps the row to restore on back,
     * previousMenus the menu back returns to.
     */
    public static int[] itemTypes, itemFlags, savedSelections, previousMenus;
    public static int currentMenu = 0;
    public static int selection = 0;
    /**
     * Both go to 1 on their press (select sets tooltipSide, pressBack sets pressedFlag) and back
     * to 0 once repeatDelay runs out.
     */
    public static int tooltipSide = 0;
    public static int pressedFlag = 0;
    /**
     * Rows that fit between listTop and targetY; halfVisibleRows is the offset that keeps the
     * selection centred.
     */
    public static int visibleRows = 0;

    /**
     * Current row fill colour, stepped toward highlightTarget each interactive frame.
     */
    public static int highlightBg = 0x131331;
    public static int highlightTarget = 0xED2B00;
    public static int rowHeight;
    /**
     * Frames left before the footer icons return to index 0: 2 after a select, 4 after a back
     * press.
     */
    public static int repeatDelay;
    public static int halfVisibleRows;

    /**
     * Width that text is wrapped to; loadMenu sets it and the record and result builders reuse it.
     */
    public static int wrapWidth;
    /**
     * Reset to four zeros when a cup starts.
     */
    public static int[] cupPoints = new int[4];
    public static int[] racePoints = new int[4];
    /**
     * Names for the four cup slots: slot 0 is the player, slots 1 to 3 take rival names from the
     * string table.
     */
    public static String[] racerNames;

    /**
     * True for the instance built with Menu(int); render and update then run only the loading
     * transition.
     */
    public boolean transitionMode;
    public static boolean exitRequested = false;
    /**
     * Screen built by the transition: null while the bars open, set once the next screen is built,
     * then handed off and cleared.
     */
    public Entity nextScreen;
    /**
     * Menu(int) argument: 12 builds a title Menu and any other value a RaceScreen; 12 and 13 both
     * suppress the cup caption in paintSplash.
     */
    public int screenKind;
    /**
     * fadeDone marks that the current half of the wipe has finished; switchPending and nextReady
     * record which half that was.
     */
    public boolean switchPending;
    public boolean fadeDone;
    public boolean nextReady;
    /**
     * Bar spacing, a tenth of the height or width plus one, and the current bar thickness, which
     * paintSplash changes by one each paint.
     */
    public int barSize;
    public int barProgress;
    public boolean vertical;
    /**
     * Toggled every fourth frame in stage 3 to blink the prompt.
     */
    public static boolean blinkOn = false;
    /**
     * When true, back from menus 11 and 19 closes the race menu instead of following
     * previousMenus.
     */
    public static boolean menuActive = false;
    /**
     * Keeps the title track from being restarted on every frame of stage 3.
     */
    public boolean musicStarted;

    /**
     * Colour of the two band edge lines; it starts dark and steps to white as the bands open.
     */
    public static int fadeColor;

    /**
     * Builds the title screen, with or without the brand sequence, loads the shared images once
     * and computes the layout from the screen and font sizes.
     */
    public Menu(boolean withBrand) throws Exception {
        // Bands start closed at mid-screen and the panel fully hidden.
        revealX = 0;
        instance = this;
        menuActive = false;
        bandTop = (bandBottom = Util.screenHeight >> 1);
        // Images are loaded only while still null, so later Menus reuse the static copies.
        if (animFrames == null) {
            // Pack /2 supplies the animation frames, and pack /1 is opened afterwards for the
            // remaining images.
            Util.openPack("/2");
            animFrames = new Sprite[3][20];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < animFrames[i].length; j++) {
                    animFrames[i][j] = new Sprite("01_" + i + "_" + j + ".png", 2,
                            false);
                }
            }
        }
        Util.openPack("/1");
        // With the brand sequence the screen starts in phase 1 showing brand0.png; otherwise it
        // goes straight to phase 2 with the bands opening.
        if (withBrand) {
            Sprite.loadPlayers();
            brandImage = new Sprite("brand0.png");
            index = 1;
        } else {
            index = 2;
            stage = 1;
        }

        try {
            if (loadingFrames == null) {
                loadingFrames = new Sprite[1];
                for (int i = 0; i < loadingFrames.length; i++) {
                    loadingFrames[i] = new Sprite("loading_screen0" + (i + 1)
                            + ".png");
                }
            }

            if (logoImage == null) {
                logoImage = new Sprite("logo.png");
            }
            if (splashImage == null) {
                splashImage = new Sprite("splash.png");
            }

            if (tooltipIcons == null) {
                final Sprite sprite = new Sprite("tooltips.png");
                // tooltips.png holds four equal cells side by side: the two left-footer icons,
                // then the two right-footer icons.
                final int cellWidth = sprite.width / 4;
                tooltipIcons = new Sprite[2];
                tooltipHighlights = new Sprite[2];
                tooltipIcons[0] = new Sprite(sprite, 0, 0, cellWidth, sprite.height, true);
                tooltipIcons[1] = new Sprite(sprite, cellWidth, 0, cellWidth, sprite.height, true);
                tooltipHighlights[0] = new Sprite(sprite, cellWidth * 2, 0, cellWidth,
                        sprite.height, true);
                tooltipHighlights[1] = new Sprite(sprite, cellWidth * 3, 0, cellWidth,
                        sprite.height, true);
            }
            if (pauseIcon == null) {
                pauseIcon = new Sprite("pause.png");
            }
            if (upArrow == null) {
                // up_down.png is split in half: the right half is the up arrow and the left half
                // the down arrow.
                final Sprite sprite2 = new Sprite("up_down.png");
                upArrow = new Sprite(sprite2, sprite2.width / 2, 0, sprite2.width / 2,
                        sprite2.height, true);
                downArrow = new Sprite(sprite2, 0, 0, sprite2.width / 2,
                        sprite2.height, true);
                arrowIcon = downArrow;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Worked layout for a 240 by 320 screen, a 36-pixel logo and a 14-pixel font: band 40,
        // targetY 300, panelRight 180, listTop 45, rowHeight 15, visibleRows (300 - 45) / 15 = 17
        // and halfVisibleRows 8.
        logoBandHeight = logoImage.height + 4;
        targetY = Util.screenHeight - logoBandHeight / 2 + 0;
        logoFinalY = 2;
        // The logo starts fully above the screen and slides down to y 2 in stage 2.
        logoY = -logoImage.height;
        slideSpeed = 12;
        logoX = (centerX = Util.screenWidth >> 1);
        panelRight = (Util.screenWidth >> 1) + (Util.screenWidth >> 2) + 0;
        fadeColor = 1250353;
        listTop = logoBandHeight + 5;
        textPadding = 8;
        rowHeight = font.getHeight() + 1 + 0;
        visibleRows = (targetY - listTop) / rowHeight;
        halfVisibleRows = visibleRows / 2;
        // The menu table is built only while currentItems is null, and text is wrapped to the
        // panel width minus padding on both sides.
        if (currentItems == null) {
            loadMenu(panelRight - textPadding - textPadding);
        }
    }

    /**
     * Places the list below a full logo band or a half band and recomputes the rows that fit above
     * targetY. Example with band 40, targetY 300 and rowHeight 15: full gives listTop 45 and 17
     * rows; half gives bandTop 20, listTop 25 and 18 rows.
     */
    public final void layoutMenu(boolean fullBand) {
        if (fullBand) {
            listTop = logoBandHeight + 5;
            bandTop = listTop;
        } else {
            bandTop = logoBandHeight / 2 + 0;
            listTop = bandTop + 5;
        }
        visibleRows = (targetY - listTop) / rowHeight;
        halfVisibleRows = visibleRows / 2;
    }

    /**
     * Fills format string 12 with string 13 or 14 depending on Util.soundOn[0]; toggleSound and
     * onSelect compare rows with this text to find the sound entry.
     */
    public static final String soundLabel() {
        return GameMidlet.formatString(12,
                new String[] { Util.soundOn[0] ? GameMidlet.getString(13) : GameMidlet.getString(14) });
    }

    /**
     * Builds every menu's rows into menuItems, indexed by menu number, along with the itemTypes,
     * itemFlags, savedSelections and previousMenus tables, all sized by the 34 entries of
     * itemTypes. Text menus are wrapped to width in advance.
     */
    public final void loadMenu(int width) {
        wrapWidth = width;
        // One entry per menu: 0 for selectable lists, 1 for scrolling text, and 2 for menu 8
        // alone, the list with an animation.
        itemTypes = new int[] { 0, 0, 1, 1, 0, 0, 0, 1, 2, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1,
                0 };
        savedSelections = new int[itemTypes.length];
        previousMenus = new int[itemTypes.length];
        (itemFlags = new int[itemTypes.length])[0] = 2;
        itemFlags[12] = 2;
        itemFlags[17] = 2;
        itemFlags[13] = (itemFlags[18] = 2);
        itemFlags[14] = 1;
        itemFlags[2] = 1;
        itemFlags[20] = 1;
        itemFlags[3] = 1;
        itemFlags[15] = (itemFlags[16] = 2);
        itemFlags[7] = 1;
        itemFlags[21] = 2;
        itemFlags[23] = 3;
        itemFlags[27] = (itemFlags[29] = 2);
        itemFlags[32] = 1;
        itemFlags[28] = 2;
        itemFlags[26] = (itemFlags[31] = 1);
        // raceMenu is shared by menus 11 and 13 and cupRaceMenu by 18 and 19, so the sound row
        // that toggleSound rewrites in place changes both menus at once.
        final String[] raceMenu = {
                GameMidlet.getString(34), GameMidlet.getString(33),
                soundLabel(), GameMidlet.getString(10),
                GameMidlet.getString(3) };
        final String[] cupRaceMenu = {
                GameMidlet.getString(109),
                soundLabel(), GameMidlet.getString(10),
                GameMidlet.getString(3) };
        // Menu 9 uses these entries, and render indexes HIGHLIGHT_COLORS and TEXT_COLORS by its
        // selection. GameView.channelOrders therefore can have at most 8 entries.
        final String[] colourNames = new String[GameView.channelOrders.length];
        final String[] recordsMenu = { GameMidlet.getString(118), GameMidlet.getString(119) };
        // Format string 11 is filled with key labels for the help screen and then wrapped into
        // lines.
        final String[] helpText = Util.wrapText(
                GameMidlet.formatString(
                        11,
                        new String[] {
                                "4/" + GameMidlet.getString(61),
                                "6/" + GameMidlet.getString(62),
                                "8/" + GameMidlet.getString(60),
                                "2/5/" + GameMidlet.getString(59) + "/"
                                        + GameMidlet.getString(112), "*",
                        GameMidlet.getString(64) }), width, Menu.font);
        for (int i = 0; i < colourNames.length; ++i) {
            colourNames[i] = GameMidlet.getString(40 + i);
        }
        // Of the single empty-string entries, menus 4, 14, 15, 16, 26 and 28 are replaced before
        // display; the rest show as one blank row.
        menuItems = new String[][] {
                {
                    GameMidlet.getString(5),
                    GameMidlet.getString(6),
                    GameMidlet.getString(73),
                    GameMidlet.getString(8),
                    soundLabel(),
                    GameMidlet.getString(10),
                    GameMidlet.getString(16),
                    GameMidlet.getString(3) },
                new String[0],
                helpText,
                Util.wrapText(GameMidlet.getString(17), width, Menu.font),
                { "" },
                new String[] {
                        GameMidlet.getString(65),
                        GameMidlet.getString(66),
                        GameMidlet.getString(67),
                        GameMidlet.getString(68),
                        GameMidlet.getString(69),
                        GameMidlet.getString(70) },
                { "" },
                Util.wrapText(GameMidlet.getString(71), width, Menu.font),
                new String[] { GameMidlet.getString(22), GameMidlet.getString(23), GameMidlet.getString(24) },
                    colourNames,
                new String[] {
                        GameMidlet.getString(74),
                        GameMidlet.getString(75),
                        GameMidlet.getString(114) },
                    raceMenu, { "" },
                    raceMenu, { "" }, { "" }, { "" }, { "" },
                    cupRaceMenu,
                    cupRaceMenu,
                    Util.wrapText(GameMidlet.getString(111), width, Menu.font),
                    Util.wrapText(GameMidlet.getString(115), width, Menu.font),
                    Util.wrapText(GameMidlet.getString(116),width, Menu.font),
                    Util.wrapText(GameMidlet.getString(117), width, Menu.font),
                recordsMenu,
                new String[] {GameMidlet.getString(120), GameMidlet.getString(121) },
                {""}, Util.wrapText(GameMidlet.getString(122), width, Menu.font),
                {""}, {""},
                    Util.wrapText(GameMidlet.getString(125), width, Menu.font),
                    Util.wrapText(GameMidlet.getString(126), width,  Menu.font), {""},
                new String[] {
                GameMidlet.getString(65),
                GameMidlet.getString(66),
                GameMidlet.getString(67),
                GameMidlet.getString(68),
                GameMidlet.getString(69),
                GameMidlet.getString(70) } };
        // The wrapped copies now live in menuItems, so these long source strings are released from
        // the string table.
        GameMidlet.strings[11] = null;
        GameMidlet.strings[17] = null;
        GameMidlet.strings[71] = null;
        GameMidlet.strings[125] = null;
        GameMidlet.strings[126] = null;
        GameMidlet.strings[122] = null;
        GameMidlet.strings[111] = null;
        GameMidlet.strings[115]= null;
        GameMidlet.strings[116] = null;
        GameMidlet.strings[117] = null;
    }

    /**
     * One block per cup: a '~' heading line, then "-> name: time". In menu 15, the selected
     * cup's line is prefixed with '¬' so render highlights it.
     */
    public static final String[] buildCupRecordText(int menu) {
        // Each cup adds a heading line and a time line, so n cups give 2n lines before wrapping.
        String result = "";
        for (int i = 0; i < Util.cupTimes.length; ++i) {
            String s = "";
            if (menu == 15 && i == selectedCup) {
                s = "\u00ac";
            }
            result = result + "~" + GameMidlet.getString(65 + i) + "\n" + s + "-> "
                    + Util.cupNames[i] + ": "
                    + Util.formatTime(Util.cupTimes[i]) + "\n";
        }
        return Util.wrapText(result, wrapWidth, Menu.font);
    }

    /**
     * Same layout as buildCupRecordText, but per race, marking Util.currentLevel in menu 28
     * instead of the selected cup in menu 15.
     */
    public static final String[] buildRaceRecordText(int menu) {
        String result = "";
        for (int i = 0; i < Util.raceTimes.length; ++i) {
            String s = "";
            if (menu == 28 && i == Util.currentLevel) {
                s = "\u00ac";
            }
            result = result + "~" + Util.raceLabels[i] + "\n" + s + "-> "
                    + Util.raceNames[i] + ": "
                    + Util.formatTime(Util.raceTimes[i]) + "\n";
        }
        return Util.wrapText(result, wrapWidth, Menu.font);
    }

    /**
     * Unlocks every race of the next cup, and only when cup <= 4 and race is 2, meaning the third
     * race of the cup. It writes row cup + 1, which always exists because cupUnlocks has a row for
     * each of the six entries in menu 5. Returns 2 when it unlocks and 0 otherwise.
     */
    public static final int unlockNext(int cup, int race) {
        int unlockRequirement = 0;
        if (cup <= 4 && race == 2) {
            unlockRequirement = 2;
            // Example: cup 1 finishing race 2 fills row 2, which opens cup 2.
            ++cup;
            for (int n3 = 0; n3 < Menu.cupUnlocks[cup].length; ++n3) {
                Menu.cupUnlocks[cup][n3] = 1;
            }
        }
        return unlockRequirement;
    }

    /** Leaves the current race. */
    public final void leaveRace() {
        // Input is unlocked before the race screen ends and its menu closes.
        Util.inputLocked = false;
        RaceScreen.instance.endRace(false);
        RaceScreen.instance.closeRaceMenu();
    }

    /**
     * Flips Util.soundOn[0], stops or restarts track 0, and relabels every menu row that still
     * shows the old sound text.
     */
    public final void toggleSound(int n, final int n2, final int n3) {
        final boolean wasOn = Util.soundOn[0];
        // Taken before the flip, so it matches the wording the rows show now.
        final String soundLabel = soundLabel();
        Util.soundOn[0] = !Util.soundOn[0];
        // Turning sound off unloads track 0; turning it back on replays it.
        if (!Util.soundOn[0]) {
            Sprite.unloadTrack(0, false);
        }
        if (!wasOn && Util.soundOn[0]) {
            Sprite.replayTrack(0);
        }
        for (int i = 0; i < Menu.menuItems.length; ++i) {
            for (int j = 0; j < Menu.menuItems[i].length; ++j) {
                if (Menu.menuItems[i][j].indexOf(soundLabel) > -1) {
                    Menu.menuItems[i][j] = soundLabel();
                }
            }
        }
        // The setting is saved later through Util.needsSave.
        Util.needsSave = true;
    }

    /**
     * Handles a select on row n2 of menu n, or a back press when n2 is -10000. Back has its own
     * routes for a few menus and otherwise returns to previousMenus[n] with the saved row; select
     * dispatches on the menu number and mostly matches the row's text with string-table entries
     * rather than its index.
     */
    public final void onSelect(int n, final int n2) {
        // -10000 means back was pressed
        if (n2 == -10000) {
            if (n == 31 || n == 32) {
                openMenu(33, true);
                return;
            }
            if (n == 22 || n == 30) {
                openMenu(15, false);
                return;
            }
            if ((n == 11 || n == 19) && menuActive) {
                RaceScreen.instance.closeRaceMenu();
                return;
            }

            // Leaving menu 1 marks the settings for saving.
            if (n == 1) {
                Util.needsSave = true;
            }
            openMenu(previousMenus[n], true);
            return;
        }
        // Any other negative index is read as row 0.
        int n3 = n2;
        if (n2 < 0) {
            n3 = 0;
        }
        final String s = Menu.menuItems[n][n3];
        switch (n) {
            // Rows are recognised by their text, so reordering them in loadMenu does not change
            // what they do.
            case 0: {
                if (s.equals(soundLabel())) {
                    toggleSound(n, n3, selection);
                } else if (s.equals(GameMidlet.getString(8))) {
                    // With a save, string 8 leads to the choice menu 24; without one, straight to
                    // menu 25.
                    if (Util.hasSave) {
                        openMenu(24, false);
                    } else {
                        openMenu(25, false);
                    }
                } else if (s.equals(GameMidlet.getString(5))) {
                    openMenu(4, false);
                }
                if (s.equals(GameMidlet.getString(3))) {
                    GameMidlet.instance.finish();
                    return;
                }
                if (s.equals(GameMidlet.getString(73))) {
                    openMenu(10, false);
                    return;
                }
                if (s.equals(GameMidlet.getString(6))) {
                    openMenu(5, false);
                    return;
                }
                if (s.equals(GameMidlet.getString(10))) {
                    openMenu(2, false);
                } else if (s.equals(GameMidlet.getString(16))) {
                    openMenu(3, false);
                }
                return;
            }
            case 1: {
                if (s.equals(soundLabel())) {
                    toggleSound(n, n3, selection);
                    return;
                }
                return;
            }
            // Menu 4 rows are races; only the first unlockedCount start a single race with
            // raceMode 2, and later rows open text menu 20.
            case 4: {
                if (selection < unlockedCount) {
                    RaceScreen.raceMode = 2;
                    pickRivalCars();
                    Entity.util.startRace(selection);
                    return;
                }
                openMenu(20, false);
                return;
            }
            case 5: {
                if (s.equals(soundLabel())) {
                    toggleSound(n, n3, selection);
                    return;
                }
                // A cup whose first race is locked opens text menu 7 instead.
                if (Menu.cupUnlocks[n3][0] == 0) {
                    openMenu(7, false);
                    return;
                }
                // Starting a cup resets its time, points and race counter and sets raceMode 1.
                cupTime = 0;
                selectedCup = n3;
                pickRivalCars();
                cupRace = 0;
                RaceScreen.raceMode = 1;
                cupPoints = new int[4];
                // Slot 0 is the player and the other slots get rival names. Example: cup 2, slot
                // 1 uses string 86 + 6 % 17 = 92. The loop reuses n, which is no longer needed.
                for (racerNames = new String[4], Menu.racerNames[0] = Util.playerName, n = 1; n < cupPoints.length; ++n) {
                    cupPoints[n] = 0;
                    Menu.racerNames[n] = GameMidlet.getString(86 + (selectedCup * 3 + (n - 1)) % 17);
                }
                // Each cup is a set of three races starting at race cup * 3.
                Entity.util.startRace(selectedCup * 3);
                return;
            }
            // The chosen model or skin is stored, the menu returns through pressBack, and the
            // settings are marked for saving.
            case 8: {
                Util.carModel = selection;
                pressBack();
                Util.needsSave = true;
                return;
            }
            case 9: {
                Util.carSkin = selection;
                pressBack();
                Util.needsSave = true;
                return;
            }
            // selection is set after openMenu because a forward open resets it to 0; this puts the
            // cursor on the current choice.
            case 10: {
                if (s.equals(GameMidlet.getString(74))) {
                    openMenu(8, false);
                    selection = Util.carModel;
                    return;
                }
                if (s.equals(GameMidlet.getString(75))) {
                    openMenu(9, false);
                    selection = Util.carSkin;
                    return;
                }
                if (s.equals(GameMidlet.getString(114))) {
                    Entity.util.showScores();
                    return;
                }
                return;
            }
            // Race menus 11, 13, 18 and 19 share these checks: string 33 resumes by setting
            // raceState 2 and closing the race menu, while strings 34 and 109 leave the race.
            case 13: case 11: case 18: case 19: {
                if (s.equals(soundLabel())) {
                    toggleSound(n, n3, selection);
                }
                if (s.equals(GameMidlet.getString(3))) {
                    GameMidlet.instance.finish();
                }
                if (s.equals(GameMidlet.getString(12))){
                    openMenu(1, false);
                }
                if (s.equals(GameMidlet.getString(10))) {
                    openMenu(2, false);
                    return;
                }
                if (s.equals(GameMidlet.getString(33))) {
                    Util.inputLocked = false;
                    RaceScreen.instance.raceState = 2;
                    RaceScreen.instance.closeRaceMenu();
                    return;
                }
                if (s.equals(GameMidlet.getString(34))) {
                    leaveRace();
                    return;
                }
                if (s.equals(GameMidlet.getString(109))) {
                    leaveRace();
                    return;
                }
                return;
            }
            case 12: {
                if (RaceScreen.raceMode == 1) {
                    // In both modes a faster, non-dying finish becomes the race record and shows
                    // menus 27 and 28. Otherwise cup mode continues with menu 17 and single races
                    // go to menu 13.
                    if (!RaceScreen.instance.playerTank.dying && RaceScreen.instance.playerTank.finishTime < Util.raceTimes[Util.currentLevel]) {
                        Util.raceTimes[Util.currentLevel] = RaceScreen.instance.playerTank.finishTime;
                        Util.raceNames[Util.currentLevel] = Util.playerName;
                        Util.needsSave = true;
                        openMenu(27, false);
                        return;
                    } else {
                        openMenu(17, false);
                        return;
                    }
                } else {
                    if (!RaceScreen.instance.playerTank.dying && RaceScreen.instance.playerTank.finishTime < Util.raceTimes[Util.currentLevel]) {
                        Util.raceTimes[Util.currentLevel] = RaceScreen.instance.playerTank.finishTime;
                        Util.raceNames[Util.currentLevel] = Util.playerName;
                        Util.needsSave = true;
                        openMenu(27, false);
                        return;
                    } else {
                        openMenu(13, false);
                        return;
                    }
                }
            }
            // Menus 15 and 29, and the non-record branch of 16, all end the race screen through
            // leaveRace.
            case 15: {
                leaveRace();
                return;
            }
            case 16: {
                // A cup's best time is recorded only in cup mode (raceMode 1), after its third
                // race, when it is beaten and the unlock-all hold was not used.
                if (RaceScreen.raceMode == 1 && cupRace==2 && cupTime < Util.cupTimes[selectedCup] && !Util.unlockAll) {
                    Util.cupTimes[selectedCup] = cupTime;
                    Util.cupNames[selectedCup] = Util.playerName;
                    Util.needsSave = true;
                    openMenu(21, false);
                } else {
                    leaveRace();
                }
                return;
            }
            case 17: {
                if (cupRace < 2) {
                    // The pre-increment moves to the next race before starting it. Example: cup
                    // 1 at cupRace 0 starts race 4 and leaves cupRace at 1.
                    Entity.util.startRace(3 * selectedCup + (++cupRace));
                } else {
                    // The result text is built just before menu 16 opens. Building it also unlocks
                    // the next cup when earned.
                    menuItems[16] = buildResultText();
                    openMenu(16, false);
                }

                return;
            }
            // After a cup record, a player with a save and without unlockAll goes on to menu 22,
            // which submits the score; anyone else goes to the cup records menu 15.
            case 21: {
                if (Util.hasSave && !Util.unlockAll) {
                    openMenu(22, false);
                } else {
                    openMenu(15, false);
                }
                return;
            }
            // Submits cupTime to the selected cup's table with type 1, then opens menu 23.
            case 22: case 30: {
                Entity.util.sendScore(1, Util.cupTableIds[Menu.selectedCup], Util.playerName, "" + cupTime);
                openMenu(23, false);
                return;
            }
            // String 118 leads on to menu 25; the other row opens menu 33, where a cup is picked
            // for a type 2 submission.
            case 24: {
                if (s.equals(GameMidlet.getString(118))) {
                    openMenu(25, false);
                } else {
                    openMenu(33, false);
                }
                return;
            }
            // String 120 opens the cup records menu 14 and the other row the race records menu 26.
            case 25: {
                if (s.equals(GameMidlet.getString(120))) {
                    openMenu(14, false);
                } else {
                    openMenu(26, false);
                }
                return;
            }
            // A race record shows menu 27, then menu 28 with the new record marked, and then
            // continues as the non-record path would.
            case 27: {
                openMenu(28, false);
                return;
            }
            case 28: {
                if (RaceScreen.raceMode == 1) {
                    openMenu(17, false);
                } else {
                    openMenu(13, false);
                }
                return;
            }
            case 29: {
                leaveRace();
                return;
            }
            case 33: {
                // n3 is the chosen cup in menu 33, so cupTableIds needs an entry for each of its
                // six rows.
                Entity.util.sendScore(2, Util.cupTableIds[n3], Util.playerName, "" + cupTime);
                openMenu(23, false);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Fills the per-car model and skin tables for four cars, leaving slot 0 at model 0 and skin 0.
     * Rivals get a random model from 0 to 2 and consecutive skins from one random start; a start
     * of 7 gives skins 7, 8 and 9.
     */
    public final void pickRivalCars() {
        Util.carModelByCar = new int[4];
        Util.carSkinByCar = new int[4];
        int seed = Math.abs(Util.nextRandom());
        for (int i = 1; i < Util.carModelByCar.length; ++i) {
            Util.carModelByCar[i] = Math.abs(Util.nextRandom()) % 3;
            Util.carSkinByCar[i] = seed++;
        }
    }

    /**
     * The check for a still-locked next cup runs before unlockNext, so string 83 is added only
     * the first time the next cup opens. The index is clamped with min so that the last cup
     * reads its own row instead of going past the end.
     */
    public static final String[] buildResultText() {
        String s = "";
        // Example: winning cup 1 while cup 2 is still locked adds strings 105 and 83 and then
        // unlocks cup 2; winning cup 1 again later adds only 105.
        if (RaceScreen.cupWon) {
            s = s + GameMidlet.getString(105) + "\n";
            if (Menu.cupUnlocks[Math.min(Menu.cupUnlocks.length - 1, Menu.selectedCup + 1)][0] == 0) {
                s += GameMidlet.getString(83);
            }
            // For the last cup string 127 is added; with six rows in cupUnlocks, unlockNext's cup
            // <= 4 test then leaves the table unchanged.
            if (Menu.selectedCup == Menu.cupUnlocks.length - 1) {
                s = s + "\n" + GameMidlet.getString(127);
            }
            unlockNext(Menu.selectedCup, Menu.cupRace);
            Util.needsSave = true;
        } else {
            s = s + GameMidlet.getString(106) + "\n";
        }
        return Util.wrapText(s, Menu.wrapWidth, Menu.font);
    }

    /**
     * returning true restores the saved selection, does not rebuild the contents and leaves
     * previousMenus unchanged. returning false means moving forward: dynamic contents are rebuilt,
     * the old menu's selection is saved, the back target is recorded and selection starts at 0.
     * this.currentMenu still names the old menu until it is assigned below.
     */
    public final void openMenu(final int menu, final boolean returning) {
        if (returning) {
            selection = savedSelections[menu];
        } else {
            // Dynamic menus are rebuilt only on forward moves, so back returns to the text as it
            // was.
            switch (menu) {
                case 14: case 15: {
                    menuItems[menu] = buildCupRecordText(menu);
                    break;
                }

                case 28: case 26: {
                    menuItems[menu] = buildRaceRecordText(menu);
                    break;
                }
                // Example: with cups 0 and 1 open at three races each, unlockedCount is 6 and
                // races 0 to 5 are playable.
                case 4: {
                    unlockedCount = 0;
                    // This counts every unlocked race across all cups. Menu 4 treats the first
                    // unlockedCount races as playable, so unlocks are assumed to fill from the
                    // start.
                    for (int n = 0; n < Menu.cupUnlocks.length; ++n) {
                        for (int n2 = 0; n2 < Menu.cupUnlocks[n].length; ++n2) {
                            if (Menu.cupUnlocks[n][n2] != 0) {
                                ++unlockedCount;
                            }
                        }
                    }
                    // The unlock-all hold makes every race playable.
                    if(Util.unlockAll) unlockedCount=Util.raceLabels.length;
                    Menu.menuItems[4] = new String[Util.raceLabels.length];
                    for (int n3 = 0; n3 < Menu.menuItems[4].length; ++n3) {
                        Menu.menuItems[4][n3] = Util.raceLabels[n3];
                    }
                }
            }
            // The old menu's row is saved before currentMenu changes, so a later back to it
            // restores the cursor.
            savedSelections[this.currentMenu] = selection;
            previousMenus[menu] = this.currentMenu;
            selection = 0;
        }
        this.currentMenu = menu;
        // The very first menu after the reveal starts in stage 6 with dark text that fades in;
        // later menus go straight to stage 5 with the highlight already at its target colour.
        if (!Menu.firstMenuShown) {
            Menu.firstMenuShown = true;
            stage = 6;
            highlightBg = 1250353;
            highlightTarget = 15543040;
            textColor = 1250353;
        } else {
            stage = 5;
            highlightBg = (highlightTarget = 15543040);
            textColor = 16777215;
        }
        currentItems = menuItems[menu];
        // itemType is read after currentMenu is updated, so it belongs to the new menu.
        itemType = itemTypes[currentMenu];
    }

    /**
     * Notifies GameView with state 8, unloads track 0 and drops the brand image.
     */
    public final void init() {
        GameView.handleState(8, 0, 0);
        Sprite.unloadTrack(0, true);
        brandImage = null;
    }

    /**
     * Draws the current phase: the brand image in phase 1, the splash between the bands in phase
     * 2, and the panel, list, arrows and footer icons on top of that in phase 3.
     */
    public final void render(final Graphics graphics) {
        if (this.transitionMode) {
            paintSplash(graphics);
            return;
        }
        // The whole screen is cleared every frame before the phase drawing.
        graphics.setClip(0, 0, Util.screenWidth, Util.screenHeight);
        GameView.setDrawColor(graphics,  1250353);
        graphics.fillRect(0, 0,  Util.screenWidth,  Util.screenHeight);
        switch (index) {
            case 1: {
                GameView.setDrawColor(graphics, 1250353);
                graphics.fillRect(0, 0,  Util.screenWidth,  Util.screenHeight);
                // Subtraction binds tighter than >>, so x is (screenWidth - width) / 2, which
                // centres the image.
                Menu.brandImage.draw(graphics,
                        Util.screenWidth  -  brandImage.width >>  1, Util.screenHeight  -  brandImage.height >>  1);
                break;
            }
            // Phases 2 and 3 draw the splash and cover it above bandTop and below bandBottom;
            // phase 3 also draws the menu panel left of revealX.
            case 2:
            case 3: {
                if (Menu.splashImage != null) {
                    Menu.splashImage.draw(graphics, Util.screenWidth - Menu.splashImage.width >> 1,  Util.screenHeight  -  Menu.splashImage.height >>  1);
                }
                // Bands above and below the splash image
                GameView.setDrawColor(graphics,  1250353);
                graphics.fillRect(0, 0, Util.screenWidth, Menu.bandTop);
                graphics.fillRect(0, Menu.bandBottom, Util.screenWidth, Util.screenHeight -Menu.bandBottom);
                GameView.setDrawColor(graphics,  fadeColor);
                graphics.drawLine(0, Menu.bandTop, Util.screenWidth, Menu.bandTop);
                graphics.drawLine(0, Menu.bandBottom, Util.screenWidth, Menu.bandBottom);
                if (index == 3) {
                    GameView.setDrawColor(graphics,  1250353);
                    // The panel covers the splash from the left edge to revealX and ends in a
                    // white edge line.
                    graphics.fillRect(0, Menu.bandTop + 1, Menu.revealX, Menu.bandBottom -Menu.bandTop - 1);
                    GameView.setDrawColor(graphics,  16777215);
                    graphics.drawLine(Menu.revealX, Menu.bandTop, Menu.revealX, Menu.bandBottom);
                    // The arrows sit just right of the panel edge, at the band's top and bottom.
                    Menu.upArrowX = Menu.revealX + 2;
                    Menu.upArrowY = Menu.bandTop + 2;
                    Menu.downArrowX = Menu.upArrowX;
                    Menu.downArrowY = Menu.bandBottom  -  Menu.downArrow.height - 2 + 1;
                    switch (Menu.stage) {
                        case 5: {
                            // The right icon is hidden when back is blocked and was not just
                            // pressed, or when the menu blocks both; the left icon follows the
                            // same rule for select.
                            if ((Menu.itemFlags[Menu.currentMenu] != 2 || Menu.pressedFlag != 0) && Menu.itemFlags[Menu.currentMenu] != 3) {
                                Menu.tooltipHighlights[Menu.pressedFlag].draw(graphics, Util.screenWidth  -  Menu.tooltipHighlights[0].width - 2, Util.screenHeight  -  Menu.tooltipHighlights[0].height - 2);
                            }
                            if ((Menu.itemFlags[Menu.currentMenu] != 1 || Menu.tooltipSide != 0) && Menu.itemFlags[Menu.currentMenu] != 3) {
                                Menu.tooltipIcons[Menu.tooltipSide].draw(graphics, 2, Util.screenHeight - Menu.tooltipIcons[0].height - 2);
                            }
                        }
                        // falls through: the list is drawn in stages 5 and 6

                        case 6: {
                            int y = Menu.listTop;
                            graphics.setFont(Menu.font);
                            int lastRow = 0;
                            // The first visible row centres the selection and stops at both ends.
                            // Example with 20 rows, 17 visible and half 8: selection 3 gives 0, 10
                            // gives 2 and 18 gives 3; fewer rows than fit give 0.
                            int firstRow = Math.max(0, Math.min(Menu.selection - Menu.halfVisibleRows, Menu.currentItems.length - Menu.visibleRows));
                            // Menu 8's animation for the selected row is drawn above the list, one
                            // frame every two updates, and pushes the rows down by its height plus
                            // margins.
                            if (Menu.itemType == 2) {
                                final int height = Menu.animFrames[Menu.selection][0].height;
                                final int animX = (Menu.revealX - height) / 2;
                                final int animMargin = height / 2 + 2 + 0;
                                y += animMargin;
                                Menu.animFrames[Menu.selection][this.frameCounter / 2 % Menu.animFrames[Menu.selection].length].draw(graphics, animX, y);
                                GameView.setDrawColor(graphics, 16777215);
                                y += height + animMargin + 2;
                            }
                            for (int i = firstRow; i < firstRow + Menu.visibleRows && i < Menu.currentItems.length; ++i) {
                                lastRow = i;
                                // A leading '~' marks a heading and '¬' the highlighted record
                                // line, only in text menus and only for strings longer than one
                                // character.
                                final boolean heading = Menu.itemType == 1 && Menu.currentItems[i] != null && Menu.currentItems[i].length() > 1 && Menu.currentItems[i].charAt(0) == '~';
                                final boolean marked = Menu.itemType == 1 && Menu.currentItems[i] != null && Menu.currentItems[i].length() > 1 && Menu.currentItems[i].charAt(0) == '¬';
                                // A row is greyed out when it is a locked cup in menu 5 or a
                                // race in menu 4 past unlockedCount. Reading cupUnlocks[i][0]
                                // requires one row per menu 5 entry.
                                final boolean locked = (Menu.currentMenu == 5 && Menu.cupUnlocks[i][0] == 0) || (Menu.currentMenu == 4 && i > Menu.unlockedCount - 1);
                                // The fill is drawn for the selected list row in stage 5, not
                                // during the stage 6 fade, and for every heading or marked line.
                                if ((i == Menu.selection && Menu.stage == 5 && (Menu.itemType == 0 || Menu.itemType == 2)) || heading || marked) {
                                    if (Menu.currentMenu == 9) {
                                        GameView.setDrawColor(graphics, Menu.HIGHLIGHT_COLORS[Menu.selection]);
                                    } else if (marked) {
                                        GameView.setDrawColor(graphics, 11245);
                                    } else {

                                        GameView.setDrawColor(graphics, Menu.highlightBg);
                                    }
                                    if (locked) {
                                        GameView.setDrawColor(graphics, 5592405);
                                    }
                                    // The fill spans from x 5 to revealX and starts 2 pixels above
                                    // the text's y.
                                    graphics.fillRect(5,  y - 2,  Menu.revealX - 5 - 0,  Menu.rowHeight - 1);
                                    if (marked) {
                                        GameView.setDrawColor(graphics, 16777215);
                                    } else {
                                        GameView.setDrawColor(graphics, 16777044);
                                    }
                                    // HIGHLIGHT_COLORS[3] is 0, so that choice gets a white outline.
                                    // Text colour comes from TEXT_COLORS at the same index.
                                    if (Menu.currentMenu == 9) {
                                        if (Menu.selection == 3) {
                                            GameView.setDrawColor(graphics, 16777215);
                                            graphics.drawRect(5,  y - 2,  Menu.revealX - 5 - 0,  Menu.rowHeight - 1);
                                        }
                                        GameView.setDrawColor(graphics, Menu.TEXT_COLORS[Menu.selection]);
                                    }
                                } else {
                                    GameView.setDrawColor(graphics, Menu.textColor);
                                }
                                if (locked) {
                                    GameView.setDrawColor(graphics, 8947848);
                                }
                                // List rows are drawn in upper case; heading and marked lines drop
                                // their marker character.
                                if (Menu.itemType == 0 || Menu.itemType == 2) {
                                    graphics.drawString(Menu.currentItems[i].toUpperCase(), Menu.textPadding,  y - 2, Graphics.TOP | Graphics.LEFT);
                                } else if (heading || marked) {
                                    graphics.drawString(Menu.currentItems[i].substring(1, Menu.currentItems[i].length()), Menu.textPadding,  y - 2, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    graphics.drawString(Menu.currentItems[i], Menu.textPadding,  y - 2, Graphics.TOP | Graphics.LEFT);
                                }
                                y += Menu.rowHeight;
                            }
                            // Arrows appear only in stage 5. Lists show up when not on the first
                            // row and down when not on the last; text menus show down while the
                            // last line is not yet visible.
                            if (Menu.stage == 5) {
                                // The arrow flags are cleared at the start of every update, so they
                                // reflect only this frame's list.
                                if ((Menu.itemType == 2 || Menu.itemType == 0 || firstRow != 0) && Menu.selection != 0) {
                                    Menu.showUpArrow = true;
                                }
                                if ((Menu.itemType == 1 && lastRow != Menu.currentItems.length - 1)|| (Menu.itemType != 1 && Menu.selection < Menu.currentItems.length - 1))
                                {
                                    Menu.showDownArrow = true;
                                }
                                if (Menu.showUpArrow) {
                                    Menu.upArrow.draw(graphics, Menu.upArrowX, Menu.upArrowY);
                                }
                                if (Menu.showDownArrow) {
                                    Menu.downArrow.draw(graphics, Menu.downArrowX, Menu.downArrowY);
                                }
                            }
                        }
                    }
                }
                // The logo is drawn last, so it stays above the bands and the panel.
                if (Menu.logoImage != null) {
                    Menu.logoImage.draw(graphics, Menu.logoX  -  (Menu.logoImage.width >> 1), Menu.logoY);
                }
                // Example of the prompt's y: screen 320, bandBottom 300 and font 14 give 320 - (34
                // >> 1) = 303, centring the text in the 20-pixel strip below the band.
                if (Menu.stage == 3 && Menu.blinkOn) {
                    GameView.setDrawColor(graphics,  16777215);
                    graphics.setFont(Menu.font);
                    graphics.drawString(GameMidlet.getString(54),  Util.screenWidth >> 1,
                    Util.screenHeight -  (Util.screenHeight - Menu.bandBottom + Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                break;

            }
        }
    }

    /**
     * Advances the current phase by one frame, reads keys in stage 5, and asks for a repaint.
     */
    public final void update() {
        // Nothing advances while the display is hidden.
        if (!Entity.util.isShown()) {
            return;
        }
        Menu.showDownArrow = false;
        Menu.showUpArrow = false;
        Util.inputLocked = false;
        if (this.transitionMode) {
            updateTransition();
            return;
        }
        this.frameCounter++;
        switch (index) {
            // Each brand image shows for 30 updates before brand1.png, brand2.png and so on are
            // loaded; when a load throws, the sequence ends and the bands start opening.
            case 1: {
                if (this.frameCounter == 30) {
                    Menu.brandImage = null;
                    try {
                        ++Menu.brandIndex;
                        Menu.brandImage = new Sprite("brand" + Menu.brandIndex + ".png");
                        this.frameCounter = 0;
                    } catch (Exception ex) {
                        index = 2;
                        Menu.stage = 1;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (Menu.stage == 1) {
                    // The bands open 3 pixels up and 5 down per frame and may overshoot; the
                    // clamps after this block pull them back, so the equality test passes on a
                    // later frame.
                    if (Menu.bandTop > Menu.logoBandHeight) {
                        Menu.bandTop -= 3;
                    }
                    if (Menu.bandBottom < Menu.targetY) {
                        Menu.bandBottom += 5;
                    }

                    // The edge line colour steps 15 toward white per frame and is set to white
                    // once the bands are open.
                    Menu.fadeColor = Util.stepColor(16777215, Menu.fadeColor, 15);
                    if (Menu.bandBottom == Menu.targetY && Menu.bandTop == Menu.logoBandHeight) {
                        Menu.fadeColor = 16777215;
                        Menu.stage = 2;
                    }
                }
                // Stage 3 is checked before the logo slide, so the frame that reaches stage 3
                // waits for the next update before its effects begin.
                if (Menu.stage == 3) {
                    // Title music starts once, and only when no race screen exists.
                    if (!this.musicStarted && RaceScreen.instance == null) {
                        this.musicStarted = true;
                        Sprite.playTrack(0, true);
                    }
                    if (this.frameCounter % 4 == 0) {
                        Menu.blinkOn = !Menu.blinkOn;
                    }
                    // Any key consumes the press and moves to phase 3, stage 4, where the panel
                    // reveal runs.
                    if (Util.keyState != 0) {
                        Util.keyState = 0;
                        index = 3;
                        Menu.stage = 4;
                    }
                }
                // The logo decelerates and the min keeps it from passing logoFinalY. Example:
                // speed 12 on a frame where frameCounter % 3 is 0 becomes 11, so the logo moves 11
                // pixels.
                if (Menu.logoY < Menu.logoFinalY && Menu.stage == 2) {
                    if (this.frameCounter % 3 == 0) {
                        --Menu.slideSpeed;
                        Menu.slideSpeed = Math.max(1, Menu.slideSpeed);
                    }
                    Menu.logoY += Menu.slideSpeed;
                    Menu.logoY = Math.min(Menu.logoY, Menu.logoFinalY);
                    if (Menu.logoY == Menu.logoFinalY) {
                        Menu.stage = 3;
                    }
                }
                Menu.bandTop = Math.max(Menu.bandTop, Menu.logoBandHeight);
                Menu.bandBottom = Math.min(Menu.bandBottom, Menu.targetY);
                break;
            }
            case 3: {
                switch (Menu.stage) {
                    case 4: {
                        // The reveal panel widens 6 px/frame up to panelRight. The min guarantees
                        // equality, and the first menu then opens.
                        if (Menu.revealX != Menu.panelRight) {
                            Menu.revealX += 6;
                            Menu.revealX = Math.min(Menu.panelRight, Menu.revealX);
                            if (Menu.revealX == Menu.panelRight) {
                                this.openMenu(0, false);
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // The footer icons go back to index 0 once repeatDelay has counted down to
                        // zero.
                        if (repeatDelay == 0) {
                            tooltipSide = (pressedFlag = 0);
                        } else {
                            repeatDelay--;
                        }

                        // Holding key 16 for 30 updates in a row sets Util.unlockAll, and any
                        // other key resets the count; the key is consumed so it does nothing else.
                        if (Util.isKeyDown(16)) {
                            Util.keyState=0;
                            if(++holdFrames ==30) Util.unlockAll=true;
                        } else if (Util.keyState != 0) holdFrames = 0;

                        // The highlight colour steps by 20 toward its target each frame.
                        Menu.highlightBg = Util.stepColor(Menu.highlightTarget, Menu.highlightBg, 20);
                        // Key 4 moves the selection down and key 2 up, and the clamps below keep
                        // it valid.
                        if (Util.isKeyDown(4)) {
                            Util.keyState = 0;
                            ++selection;
                        }
                        if (Util.isKeyDown(2)) {
                            Util.keyState = 0;
                            --Menu.selection;
                        }
                        // Keys 32 and 64 select unless this menu's flag blocks select.
                        if ((Util.isKeyDown(32) || Util.isKeyDown(64)) && Menu.itemFlags[Menu.currentMenu] != 1 && Menu.itemFlags[Menu.currentMenu] != 3) {
                            Menu.repeatDelay=2;
                            Menu.tooltipSide=1;
                            Util.keyState=0;
                            this.onSelect(Menu.currentMenu, Menu.selection);
                        }
                        if (Util.isKeyDown(128) && Menu.itemFlags[Menu.currentMenu] != 2 && Menu.itemFlags[Menu.currentMenu] != 3) {
                            if (Menu.itemFlags[Menu.currentMenu] != 2 && Menu.itemFlags[Menu.currentMenu] != 3) {
                                this.pressBack();
                            }
                        }
                        switch (Menu.itemType) {
                            // Text menus use selection as a scroll position, bounded so that
                            // render's firstRow spans 0 to length - visibleRows. Example with 30
                            // lines, 17 visible and half 8: selection stays within 8 to 21, giving
                            // firstRow 0 to 13.
                            case 1: {
                                if (Menu.selection < Menu.visibleRows / 2) {
                                    Menu.selection = Math.max(0, Menu.visibleRows / 2);
                                }
                                if (Menu.selection >= Menu.currentItems.length - Menu.visibleRows +  halfVisibleRows) {
                                    Menu.selection = Math.max(0, Menu.currentItems.length - Menu.visibleRows + Menu.halfVisibleRows);
                                }
                                break;
                            }
                            case 2: case 0: {
                                // Lists clamp the selection to the first and last rows.
                                if (Menu.selection < 0) {
                                    Menu.selection =0;
                                } else if (Menu.selection ==Menu.currentItems.length) {
                                    Menu.selection = Menu.currentItems.length - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Stage 6 fades the rows' text by 20 per frame toward white, then allows
                        // input in stage 5.
                        Menu.textColor = Util.stepColor(16777215, Menu.textColor, 20);
                        if (Menu.textColor == 16777215) {
                            Menu.stage = 5;
                        }
                        break;
                    }

                }
                break;

            }
        }
        if (Entity.util.isShown()) {
            Entity.util.refresh();
        }
    }

    /**
     * Consumes the key, shows the right footer icon's index 1 for 4 updates and sends a back
     * request through onSelect.
     */
    public final void pressBack() {
        Util.keyState = 0;
        Menu.repeatDelay = 4;
        Menu.pressedFlag = 1;
        this.onSelect(Menu.currentMenu, -10000);
    }

    //Transition menu
    public Menu(int kind) {
        // Picks horizontal or vertical bars at random. Bars are spaced a tenth of the screen plus
        // one, so ten of them reach past the edge; a height of 320 gives 33 and 330. barProgress
        // starts one past barSize, so the first paint leaves the bars at full thickness.
        screenKind = kind;
        vertical = Math.abs(Util.nextRandom() % 2) == 0;
        if (vertical) barSize =  Util.screenHeight / 10 + 1;
        else {
            barSize =  Util.screenWidth / 10 + 1;
        }
        barProgress =  barSize + 1;
        transitionMode = true;
        Util.keyState = 0;
    }

    /**
     * Runs the wipe in two halves whose progress lives in paintSplash: while nextScreen is null
     * each paint thins the bars until barProgress reaches 0 and the next screen is built, then
     * each paint thickens them until barProgress equals barSize and the screen is handed over. It
     * therefore needs paintSplash to run between updates.
     */
    public final void updateTransition() {
        Sprite.unloadTrack(0, true);
        // The first test ends the opening half, the second the closing half.
        if (this.nextScreen == null && this.barProgress == 0) {
            this.fadeDone = true;
        }
        if (this.nextScreen != null && this.barProgress ==  barSize) {
            this.fadeDone = true;
        }
        if (this.fadeDone) {
            if (this.nextScreen == null) {
                this.switchPending = true;
            } else {
                this.nextReady = true;
            }
        }
        // Repaints are requested until the handover is ready.
        if (!this.nextReady) {
            Entity.util.refresh();
        }
        // Clearing fadeDone starts the closing half on the next paint, after the loading screen
        // has been held for 1.5 seconds.
        if (this.switchPending && this.nextScreen == null) {
            this.fadeDone = false;
            try {
                Thread.sleep(1500L);
            } catch (Exception ex) {}
            try {
                // Kind 12 returns to the title menu; any other kind counts a race, saves when a
                // save exists, and builds a RaceScreen.
                switch (this.screenKind) {
                    case 12: {
                        this.nextScreen = new Menu(false);
                        break;
                    }
                    default: {
                        Util.raceNumber++;
                        if(Util.hasSave) Util.save();
                        this.nextScreen = new RaceScreen();
                    }
                }

                Util.keyState = 0;
                // One update runs on the new screen before it is shown.
                this.nextScreen.update();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        if (this.nextReady && this.nextScreen != null) {
            // An exit request ends the game through Util.exitFlag instead of switching screens.
            if (Menu.exitRequested) {
                Menu.exitRequested = false;
                Util.exitFlag = true;
                Entity.util.refresh();
            } else {
                Entity.util.pendingScreen = this.nextScreen;
                this.nextScreen = null;
                // Race screens get a track chosen by level, 1 + currentLevel % 6 (level 7 plays
                // track 2), and layoutMenu(false) when no logo is loaded; the title menu gets
                // layoutMenu(true) in that case.
                if (this.screenKind != 12) {
                    if (Menu.logoImage == null) {
                        this.layoutMenu(false);
                    }
                    Sprite.playTrack(1 + Util.currentLevel % 6, true);
                } else if (Menu.logoImage == null) {
                    this.layoutMenu(true);
                }
            }
        }
    }

    /**
     * Draws the loading screen, its caption and the closing or opening bars; it also advances
     * barProgress, which updateTransition reads.
     */
    public final void paintSplash(final Graphics graphics) {
        
        // A one-pixel dark strip is drawn across the top row.
        GameView.setDrawColor(graphics, 0x131331);
        graphics.fillRect(0, 0,  Util.screenWidth, 1);
        // With loading images, one is chosen by level and centred; the splash and plain fill are
        // used only when loadingFrames is empty.
        if (Menu.loadingFrames.length > 0) {
            Menu.loadingFrames[Util.currentLevel % Menu.loadingFrames.length].draw(graphics,  Util.centerX -  Menu.loadingFrames[0].width / 2,  Util.centerY -  Menu.loadingFrames[0].height / 2);
        } else if (Menu.splashImage != null && this.frameCounter > 3) {
            Menu.splashImage.draw(graphics,  Util.centerX -  Menu.splashImage.width / 2,  Util.centerY -  Menu.splashImage.height / 2);
        }
        else {
            GameView.setDrawColor(graphics, 0x131331);
            graphics.fillRect(0, 0,  Util.screenWidth,  Util.screenHeight);
        }
        graphics.setFont(Menu.font);

            // Cup races show the cup, race number out of 3 and race name. Each line gets a
            // one-pixel dark outline from six offset copies under the white text.
            if(screenKind!=12 && screenKind!=13 && RaceScreen.raceMode==1) {
                    String s = GameMidlet.getString(21)+"\n";
                    s += GameMidlet.getString(65 + selectedCup)+"\n";
                    s += GameMidlet.getString(107) + " " + (cupRace + 1) + "/" + 3+"\n";
                    s += Util.raceLabels[Util.currentLevel].toUpperCase();
                    String[] strItems = Util.wrapText(s,Util.screenWidth, font);
                    // Lines are centred as a block. Example: 4 lines of height 16 on a 320-pixel
                    // screen start at 160 - 2 * 16 = 128.
                    int n = Util.screenHeight >>1;
                    int lineHeight = font.getHeight() + 2 + 0;
                    n -= (strItems.length >> 1) * lineHeight;
                    for (int k = 0; k < strItems.length; ++k) {
                        GameView.setDrawColor(graphics, 0);
                        graphics.drawString(strItems[k], (Util.screenWidth >> 1) + 1, n + 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(strItems[k], (Util.screenWidth >> 1) + 1, n - 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(strItems[k], (Util.screenWidth >> 1) - 1, n + 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(strItems[k], (Util.screenWidth >> 1) - 1, n - 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(strItems[k], Util.screenWidth >> 1, n + 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString(strItems[k], Util.screenWidth >> 1, n - 1, Graphics.HCENTER | Graphics.TOP);
                        GameView.setDrawColor(graphics, 16777215);
                        graphics.drawString(strItems[k], Util.screenWidth >> 1, n, Graphics.HCENTER | Graphics.TOP);
                        n += lineHeight;
                    }
    }else{
                // Other screens show only string 21, outlined the same way and centred vertically
                // on its font height.
                GameView.setDrawColor(graphics, 0);
                graphics.drawString(GameMidlet.getString(21), (Util.screenWidth >> 1) + 1, (Util.screenHeight >> 1) + 1 - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(GameMidlet.getString(21), (Util.screenWidth >> 1) + 1, (Util.screenHeight >> 1) - 1 - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(GameMidlet.getString(21), (Util.screenWidth >> 1) - 1, (Util.screenHeight >> 1) + 1 - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(GameMidlet.getString(21), (Util.screenWidth >> 1) - 1, (Util.screenHeight >> 1) - 1 - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(GameMidlet.getString(21), Util.screenWidth >> 1, (Util.screenHeight >> 1) - 1 - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(GameMidlet.getString(21), Util.screenWidth >> 1, (Util.screenHeight >> 1) + 1 - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                GameView.setDrawColor(graphics, 0xffffff);
                graphics.drawString(GameMidlet.getString(21), Util.screenWidth >> 1, (Util.screenHeight >> 1) - (Menu.font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        // Opening half: bar i covers i * barSize - barProgress up to i * barSize and thins by one
        // per paint; eleven are drawn so the bar ending at 10 * barSize covers the far edge.
        // Example: barSize 33 and barProgress 10 make bar 1 cover 23 to 33.
        if (!this.fadeDone && this.nextScreen == null) {
            this.barProgress--;
            GameView.setDrawColor(graphics, 0x131331);
            for (int i = 0; i < 11; ++i) {
                if (this.vertical) {
                    graphics.fillRect(0, i *  barSize - this.barProgress,  Util.screenWidth, this.barProgress);
                } else {
                    graphics.fillRect(i *  barSize - this.barProgress, 0, this.barProgress,  Util.screenHeight);
                }
            }
        } else if (!this.fadeDone && this.nextScreen != null) {
            this.barProgress++;
            GameView.setDrawColor(graphics,  0x131331);
            for (int j = 0; j < 10; ++j) {
                if (this.vertical) {
                    graphics.fillRect(0, j *  barSize,  Util.screenWidth, this.barProgress);
                } else {
                    graphics.fillRect(j *  barSize, 0, this.barProgress,  Util.screenHeight);
                }
            }
        }
    }
}
