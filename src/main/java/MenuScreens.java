/*
 * Runs the front-end menus as a state machine whose state lives entirely in static fields. The
 * screen value picks which page render draws each frame and which branch handleKey follows for a
 * key press. render updates per-frame animation state (intro timing, shake, jitter) and then
 * draws. handleKey moves the selection indices, switches screens and writes settings and
 * game-start flags on IslandConquestCanvas, sometimes loading mission texts through
 * Midlet.loadTexts. The normal order is intro, then sound prompt, then main menu. A game starts
 * through game type, then country select, then mission select (only when missions are unlocked),
 * then a two-page briefing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreens {

    public static IslandConquestCanvas canvas;
    //Menu's types
    public static int screen = 0;
    /**
     * The ids are not contiguous: 6 to 8 and 10 have no constant here, and MAIN_PLAY has no
     * drawing branch in render.
     */
    public static final int MAIN_INTRO = 0;
    public static final int MAIN_MENU = 1;
    public static final int MAIN_OPTIONS = 2;
    public static final int MAIN_HELP = 3;
    public static final int MAIN_ABOUT = 4;
    public static final int MAIN_PLAY = 5;
    public static final int GAME_TYPING = 9;
    public static final int CAMPAIGN_COUNTRY_SELECT = 11;
    public static final int CAMPAIGN_BRIEFING = 12;
    public static final int MISSION_SELECT = 13;
    public static final int SOUND_PROMPT = 14;
    /**
     * Highlighted main-menu row, kept in 0..4 to match menuItems; Up and Down wrap at both ends.
     */
    public static int menuIndex = 0;
    /**
     * Pixel offset added to the x of the highlighted main-menu item; rollShake rerolls it every
     * main-menu frame, so the item trembles sideways.
     */
    public static int shakeOffset = 0;
    /**
     * Copied once from the canvas when this class initialises; being final, it will not follow
     * later changes to the canvas fields.
     */
    public static final int centerX = IslandConquestCanvas.screenCenterX;
    public static final int centerY = IslandConquestCanvas.screenCenterY;
    /**
     * The order matters: the select key maps index 0..4 to game type, options, help, about and
     * exit, and the options, help and about pages take their titles from entries 1, 2 and 3.
     */
    public static final String[] menuItems = {
        "Game", "Settings", "Help", "About", "Exit"
    };
    /**
     * Only the height of the first rectangle (20) is read here, to centre the cursor icons
     * vertically on the game-type page.
     */
    private static final int[][] arrowRects = {
        {0, 0, 19, 20},
        {19, 0, 19, 20}
    };

    /**
     * Called once per frame. Screens that animate update their state before drawing: the intro
     * advances its timer, and the main menu and game-type pages reroll their random offsets.
     * Soft-key labels are drawn after the page so they sit on top of it. Country select and
     * briefing draw their own soft keys inside their draw methods. Mission select and the sound
     * prompt get none from this method, and MAIN_PLAY draws nothing.
     */
    public static void render(Graphics g) {
        switch (screen) {
            case MAIN_INTRO:
                // The update must come first: when the second intro phase ends it nulls
                // currentLogo and switches screen, and drawIntro then returns at once instead of
                // drawing a freed image.
                updateIntro();
                drawIntro(g);
                break;
            case MAIN_MENU:
                rollShake();
                drawMainMenu(g);
                drawSoftKeys(g, "Ok", "");
                break;
            case MAIN_OPTIONS:
                drawOptions(g);
                drawSoftKeys(g, "Change", "Ok");
                break;
            case MAIN_HELP:
                drawHelp(g);
                drawSoftKeys(g, "", "Menu");
                break;
            case MAIN_ABOUT:
                drawAbout(g);
                drawSoftKeys(g, "", "Menu");
                break;
            case MAIN_PLAY:
                break;
            case GAME_TYPING:
                rollJitter();
                drawGameType(g);
                drawSoftKeys(g, "Ok", "Menu");
                break;
            case CAMPAIGN_COUNTRY_SELECT:
                drawCountrySelect(g);
                break;
            case CAMPAIGN_BRIEFING:
                drawBriefing(g);
                break;
            case MISSION_SELECT:
                drawMissionSelect(g);
                break;
            case SOUND_PROMPT:
                drawSoundPrompt(g);
                break;
        }
    }

    /**
     * Each navigation action accepts a keypad digit and a negative key code: 2 or -1 moves up, 8
     * or -2 moves down, 6 or -4 moves right, 4 or -3 moves left. Digit 5, -5 and -6 all select,
     * and -7 goes back. Within each action the behaviour depends on the current screen, and
     * screens not listed ignore the key.
     */
    public static void handleKey(int key) {
        switch (key) {
            case Canvas.KEY_NUM2:
            case -1:
                switch (screen) {
                    case MAIN_MENU:
                        // Wraps from the first row to the last; 4 is the index of Exit in
                        // menuItems.
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 4;
                        }
                        break;
                    case MAIN_OPTIONS:
                        // Options rows are 0 sound, 1 complexity and 2 speed; the cursor wraps
                        // within 0..2.
                        if (subIndex > 0) {
                            subIndex--;
                        } else {
                            subIndex = 2;
                        }
                        break;
                    case SOUND_PROMPT:
                        break;
                    case MAIN_HELP:
                        // Help pages stop at 0 rather than wrapping.
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    case GAME_TYPING:
                        // i is the lowest selectable game type. It is 0 when a saved game exists,
                        // so Continue is listed, and 1 otherwise. For example, with no save and
                        // optionIndex 1, Up wraps to 2.
                        int i = 0;
                        if (IslandConquestCanvas.savedFlag == false) {
                            i = 1;
                        }
                        if (optionIndex > i) {
                            optionIndex--;
                        } else {
                            optionIndex = 2;
                        }
                        break;
                    case CAMPAIGN_BRIEFING:
                        break;
                    case MISSION_SELECT:
                        // Nmissions is the unlocked count for the chosen country and also the
                        // highest selectable index, so the list has Nmissions + 1 rows. With 2
                        // unlocked, indices run 0..2 and Up from 0 goes to 2.
                        int Nmissions = 0;
                        if (countryIndex == 0) {
                            Nmissions = IslandConquestCanvas.unlockedEnglandMissions;
                        } else {
                            Nmissions = IslandConquestCanvas.unlockedFranceMissions;
                        }
                        if (selectedMission > 0) {
                            selectedMission--;
                        } else {
                            selectedMission = Nmissions;
                        }
                        break;
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                switch (screen) {
                    case MAIN_MENU:
                        if (menuIndex < 4) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                    case MAIN_OPTIONS:
                        if (subIndex < 2) {
                            subIndex++;
                        } else {
                            subIndex = 0;
                        }
                        break;
                    case MAIN_HELP:
                        // pageIndex may reach pageCount itself, which drawHelp computes as
                        // labels.length / 13. For 30 labels, pageCount is 2 and pages 0, 1 and 2
                        // show 13, 13 and 4 lines. The limit uses the value from the last help
                        // frame drawn.
                        if (pageIndex < pageCount) {
                            pageIndex++;
                        }
                        break;
                    case 7:
                        if (counter > 0) {
                            counter--;
                        }
                        break;
                    case GAME_TYPING:
                        int i = 0;
                        if (IslandConquestCanvas.savedFlag == false) {
                            i = 1;
                        }
                        // Down from the last option wraps back to the lowest visible one, which is
                        // 1 when there is no saved game.
                        if (optionIndex < 2) {
                            optionIndex++;
                        } else {
                            optionIndex = i;
                        }
                        break;
                    case CAMPAIGN_BRIEFING:
                        break;
                    case MISSION_SELECT:
                        int Nmissions = 0;
                        if (countryIndex == 0) {
                            Nmissions = IslandConquestCanvas.unlockedEnglandMissions;
                        } else {
                            Nmissions = IslandConquestCanvas.unlockedFranceMissions;
                        }
                        if (selectedMission < Nmissions) {
                            selectedMission++;
                        } else {
                            selectedMission = 0;
                        }
                        break;
                }
                break;
            // On options, Right changes the value of the current row: sound toggles, and
            // complexity and speed step up through 0..2, wrapping to 0. On country select it flips
            // between the two countries.
            case Canvas.KEY_NUM6:
            case -4:
                switch (screen) {
                    case SOUND_PROMPT:
                        break;
                    case MAIN_OPTIONS:
                        switch (subIndex) {
                            case 0:
                                // toggle stops any current sound before flipping the flag. Logo
                                // music is restarted only when sound has just been turned on, and
                                // play(true) makes it loop.
                                SoundPlayer.toggle();
                                if (SoundPlayer.isEnabled()) {
                                    IslandConquestCanvas.logoMusic.play(true);
                                }
                                break;
                            case 1:
                                if (IslandConquestCanvas.c_difficulty < 2) {
                                    IslandConquestCanvas.c_difficulty++;
                                } else {
                                    IslandConquestCanvas.c_difficulty = 0;
                                }
                                break;
                            case 2:
                                if (IslandConquestCanvas.c_speed < 2) {
                                    IslandConquestCanvas.c_speed++;
                                } else {
                                    IslandConquestCanvas.c_speed = 0;
                                }
                                break;
                        }
                        break;
                    case CAMPAIGN_COUNTRY_SELECT:
                        if (countryIndex == 0) {
                            countryIndex = 1;
                        } else {
                            countryIndex = 0;
                        }
                }
                break;
            // Mirror of the Right branch; complexity and speed step down and wrap from 0 to 2,
            // while sound and country simply toggle as before.
            case Canvas.KEY_NUM4:
            case -3:
                switch (screen) {
                    case SOUND_PROMPT:
                        break;
                    case MAIN_OPTIONS:
                        switch (subIndex) {
                            case 0:
                                SoundPlayer.toggle();
                                if (SoundPlayer.isEnabled()) {
                                    IslandConquestCanvas.logoMusic.play(true);
                                }
                                break;
                            case 1:
                                if (IslandConquestCanvas.c_difficulty > 0) {
                                    IslandConquestCanvas.c_difficulty--;
                                } else {
                                    IslandConquestCanvas.c_difficulty = 2;
                                }
                                break;
                            case 2:
                                if (IslandConquestCanvas.c_speed > 0) {
                                    IslandConquestCanvas.c_speed--;
                                } else {
                                    IslandConquestCanvas.c_speed = 2;
                                }
                        }
                        break;
                    case CAMPAIGN_COUNTRY_SELECT:
                        if (countryIndex == 0) {
                            countryIndex = 1;
                        } else {
                            countryIndex = 0;
                        }
                }
                break;
            case -7:
                // right soft key: back to the menu, or "No" on the sound prompt
                switch (screen) {
                    // Settings are written out only when options is left with this key; options
                    // changed and then left another way are not saved here.
                    case MAIN_OPTIONS:
                        IslandConquestCanvas.saveSettings();
                        screen = MAIN_MENU;
                        break;
                    case MAIN_HELP:
                    case MAIN_ABOUT:
                    case 6:
                    case 7:
                    case 8:
                    case GAME_TYPING:
                    case CAMPAIGN_COUNTRY_SELECT:
                    case CAMPAIGN_BRIEFING:
                    case MISSION_SELECT:
                        screen = MAIN_MENU;
                        break;
                    // Answering No turns sound off; setEnabled also stops whatever sound is
                    // current.
                    case SOUND_PROMPT:
                        screen = MAIN_MENU;
                        SoundPlayer.setEnabled(false);
                        break;
                }
                break;
            case Canvas.KEY_NUM5:
                //fall through
            case -5:
                //fall through
            case -6:
                // Select: the meaning depends on the screen, and several branches also set flags
                // that the game start later reads.
                switch (screen) {
                    case SOUND_PROMPT:
                        // Only the -6 key answers Yes here; 5 and -5 leave the prompt open.
                        if (key == -6) { //keycode for enabling sounds
                            SoundPlayer.setEnabled(true);
                            IslandConquestCanvas.logoMusic.play(true); //playing logo music in menu
                            screen = MAIN_MENU;
                        }
                        break;
                    case MAIN_MENU:
                        // Row indexes follow menuItems; 5 and other values cannot be reached,
                        // because Up and Down keep menuIndex in 0..4.
                        switch (menuIndex) {
                            case 0:
                                screen = GAME_TYPING;
                                break;
                            case 1:
                                screen = MAIN_OPTIONS;
                                break;
                            case 2:
                                screen = MAIN_HELP;
                                break;
                            case 3:
                                screen = MAIN_ABOUT;
                                break;
                            case 4:
                                //Exit from the game
                                IslandConquestCanvas.midlet.destroyApp(true);
                                break;
                            case 5:
                                break;
                            default:
                                break;
                        }
                        break;
                    case MAIN_OPTIONS:
                        switch (subIndex) {
                            case 0:
                                SoundPlayer.toggle();
                                if (SoundPlayer.isEnabled()) {
                                    IslandConquestCanvas.logoMusic.play(true);
                                }
                                break;
                            case 1:
                                if (IslandConquestCanvas.c_difficulty > 0) {
                                    IslandConquestCanvas.c_difficulty--;
                                } else {
                                    IslandConquestCanvas.c_difficulty = 2;
                                }
                                break;
                            case 2:
                                if (IslandConquestCanvas.c_speed > 0) {
                                    IslandConquestCanvas.c_speed--;
                                } else {
                                    IslandConquestCanvas.c_speed = 2;
                                }
                                break;
                        }
                        break;
                    case GAME_TYPING:
                        switch (optionIndex) {
                            case 0:
                                //CONTINUE GAME
                                IslandConquestCanvas.resumeSavedGame();
                                playing = true;
                                if (IslandConquestCanvas.campaignFlag == 0) {
                                    try {
                                        if (countryIndex == 0) {
                                            // The resource depends on the country. texts holds two
                                            // strings per mission: title at 2*m and briefing at
                                            // 2*m+1. If the read fails, the trace is printed and
                                            // the flow goes on with whatever texts were already
                                            // loaded.
                                            Midlet.loadTexts(IslandConquestCanvas.midlet, "/comp.png");
                                        } else {
                                            Midlet.loadTexts(IslandConquestCanvas.midlet, "/compFr.png");
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    screen = CAMPAIGN_BRIEFING;
                                } else {
                                    IslandConquestCanvas.screenState = 1;
                                    IslandConquestCanvas.midlet.startTask(1);
                                }
                                IslandConquestCanvas.sameMission = true;
                                break;
                            case 1:
                                //COMPANY SELECTED
                                screen = CAMPAIGN_COUNTRY_SELECT;
                                IslandConquestCanvas.campaignFlag = 0; //init campaign
                                IslandConquestCanvas.sameMission = true; //fresh start
                                loadRequested = false;
                                playing = false;
                                break;
                            case 2:
                                //SINGLE MAP SELECTED
                                screen = CAMPAIGN_COUNTRY_SELECT;
                                IslandConquestCanvas.campaignFlag = 1;
                                IslandConquestCanvas.sameMission = true; //fresh start
                                loadRequested = false;
                                playing = false;
                                break;
                        }
                        break;
                    case CAMPAIGN_COUNTRY_SELECT:
                        //Load mission information
                        if (IslandConquestCanvas.campaignFlag == 0) {
                            try {
                                if (countryIndex == 0) {
                                    Midlet.loadTexts(IslandConquestCanvas.midlet, "/comp.png");
                                } else {
                                    Midlet.loadTexts(IslandConquestCanvas.midlet, "/compFr.png");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The mission list appears only when at least one mission beyond the
                            // first is unlocked. Otherwise the briefing opens directly on mission
                            // 0, on its map page.
                            if (((countryIndex == 0) && (IslandConquestCanvas.unlockedEnglandMissions > 0))
                                    || ((countryIndex == 1) && (IslandConquestCanvas.unlockedFranceMissions > 0))) {

                                screen = MISSION_SELECT;
                                // Clamps a selection carried over from the other country. If
                                // selectedMission is 3 from England and France has 1 unlocked, it
                                // becomes 1.
                                selectedMission = Math.min(selectedMission, countryIndex == 0 ? IslandConquestCanvas.unlockedEnglandMissions : IslandConquestCanvas.unlockedFranceMissions);

                            } else {
                                screen = CAMPAIGN_BRIEFING;
                                IslandConquestCanvas.missionIndex = 0;
                                showingInfo = 0;
                            }
                        } else {
                            // A single-map game skips the briefing: it switches the canvas to
                            // state 1 and resets the game straight away.
                            IslandConquestCanvas.screenState = 1;
                            IslandConquestCanvas.resetGame();
                        }
                        break;
                    case CAMPAIGN_BRIEFING:
                        // The briefing takes two presses. The first flips from the map page
                        // (showingInfo 0) to the text page. The second starts the mission, or
                        // returns to the menu when missionIndex is 10 or more. showingInfo is
                        // reset so the next briefing opens on the map.
                        if (showingInfo == 0) {
                            showingInfo = 1;
                        } else {
                            if (IslandConquestCanvas.missionIndex < 10) {
                                IslandConquestCanvas.screenState = 1;
                                // playing is false for a new game, which is rebuilt with
                                // resetGame. It is true after Continue, in which case images are
                                // reloaded on a thread instead.
                                if (playing == false) {
                                    IslandConquestCanvas.resetGame();
                                } else {
                                    IslandConquestCanvas.screenState = 1;
                                    IslandConquestCanvas.midlet.startTask(1);
                                }
                                showingInfo = 0;
                            } else {
                                //RETURN TO MAIN MENU
                                screen = MAIN_MENU;
                            }
                        }
                        break;
                    case MISSION_SELECT:
                        // Commits the highlighted row as the mission and opens its briefing on the
                        // map page.
                        IslandConquestCanvas.missionIndex = selectedMission;
                        screen = CAMPAIGN_BRIEFING;
                        showingInfo = 0;
                        break;
                }
                break;
        }
    }

    /**
     * random(0, 6) minus 3 centres the shake around zero; the exact span depends on whether random
     * includes its upper bound.
     */
    private static void rollShake() {
        shakeOffset = IslandConquestCanvas.random(0, 6) - 3;
    }

    /**
     * Draws the background and title, then two city icons bracketing the selected row at y 35 + 30
     * * menuIndex. The items sit at y 40 + 30 * i, so with menuIndex 2 the icons are at y 95 and
     * the text at y 100. The clip is reset to the full 208 by 208 area before the text loop.
     */
    private static void drawMainMenu(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, "Colonial Wars");
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon,
                IslandConquestCanvas.cityIconFrames[2], 25, 35 + menuIndex * 30,
                0);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon,
                IslandConquestCanvas.cityIconFrames[2], 183, 35 + menuIndex * 30,
                g.TOP | g.RIGHT);
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < 5; i++) {
            if (i == menuIndex) {
                IslandConquestCanvas.largeFont.drawString(g, menuItems[i], IslandConquestCanvas.screenCenterX + shakeOffset,
                        40 + i * 30, g.TOP | g.HCENTER);
            } else {
                IslandConquestCanvas.largeFont.drawString(g, menuItems[i], IslandConquestCanvas.screenCenterX,
                        40 + i * 30, g.TOP | g.HCENTER);
            }
        }
    }

    /**
     * Shared title line for every menu page: small font, centred horizontally, top edge at y 15.
     */
    private static void drawTitle(Graphics g, String string) {
        IslandConquestCanvas.smallFont.drawString(g, string, IslandConquestCanvas.screenCenterX,
                15, g.TOP | g.HCENTER);
    }
    /**
     * 0 while the first logo shows and 1 while the second shows; updateIntro moves it forward
     * after each 3000 ms phase.
     */
    public static int introState = 0;
    /**
     * Set when the class initialises, so the first phase counts from the first use of this class,
     * not from the first frame drawn.
     */
    public static long introStartTime = System.currentTimeMillis();

    /**
     * Each phase lasts just over 3000 ms. After the first, the logo swaps to logoImageAlt and the
     * timer restarts. After the second, the screen moves to the sound prompt, all three logo
     * references are dropped and System.gc is asked to reclaim the images.
     */
    private static void updateIntro() {
        switch (introState) {
            case 0:
                if (System.currentTimeMillis() - introStartTime > 3000) {
                    IslandConquestCanvas.currentLogo = IslandConquestCanvas.logoImageAlt;
                    introState = 1;
                    introStartTime = System.currentTimeMillis();
                }
                break;
            case 1:
                if (System.currentTimeMillis() - introStartTime > 3000) {
                    screen = SOUND_PROMPT;
                    IslandConquestCanvas.currentLogo = null; //Free memory from logo
                    IslandConquestCanvas.logoImage = null;
                    IslandConquestCanvas.logoImageAlt = null;
                    System.gc();
                }
                break;
        }
    }

    /**
     * Clears the 208 by 208 screen to black. The first logo is centred horizontally with its top
     * 28 pixels above the centre; the second is drawn from the top-left corner.
     */
    private static void drawIntro(Graphics g) {
        if (IslandConquestCanvas.currentLogo == null) {
            return;
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        if (introState == 0) {
            IslandConquestCanvas.drawImage(g, IslandConquestCanvas.currentLogo, IslandConquestCanvas.screenCenterX,
                    centerY - 28, g.TOP | g.HCENTER);
        } else {
            IslandConquestCanvas.drawImage(g, IslandConquestCanvas.currentLogo, 0, 0, 0);
        }
    }
    private static int subIndex = 0;
    /**
     * Indexed by c_difficulty, and speedNames by c_speed; handleKey keeps both in 0..2, so three
     * names each cover every value.
     */
    public static final String[] difficultyNames = {
        "EASY", "NORMAL", "HARD"
    };
    public static final String[] speedNames = {
        "SLOW", "NORMAL", "FAST"
    };

    /**
     * The labels are at centerY - 45, - 10 and + 25, with values right-aligned at x 181. The
     * cursor icons sit at centerY - 50 + 33 * subIndex, so with subIndex 2 they are at centerY +
     * 16.
     */
    private static void drawOptions(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, menuItems[1]);
        IslandConquestCanvas.smallFont.drawString(g, "Sound ", 27, centerY - 45, 0);
        IslandConquestCanvas.smallFont.drawString(g, "Complexity ", 27, centerY - 10, 0);
        IslandConquestCanvas.smallFont.drawString(g, "Speed ", 27, centerY + 25, 0);
        if (SoundPlayer.isEnabled()) {
            IslandConquestCanvas.smallFont.drawString(g, "ON", 181, centerY - 45, g.TOP | g.RIGHT);
        } else {
            IslandConquestCanvas.smallFont.drawString(g, "OFF", 181, centerY - 45, g.TOP | g.RIGHT);
        }
        IslandConquestCanvas.smallFont.drawString(g, difficultyNames[IslandConquestCanvas.c_difficulty], 181, centerY - 10, g.TOP | g.RIGHT);
        IslandConquestCanvas.smallFont.drawString(g, speedNames[IslandConquestCanvas.c_speed], 181, centerY + 25, g.TOP | g.RIGHT);

        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon,
                IslandConquestCanvas.cityIconFrames[2], 10, centerY - 50 + subIndex * 33,
                0);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon,
                IslandConquestCanvas.cityIconFrames[2], 198, centerY - 50 + subIndex * 33,
                g.TOP | g.RIGHT);
    }
    /**
     * The current help page is not reset when help is left, so reopening help resumes on the same
     * page.
     */
    static int pageIndex = 0;
    static int pageCount;
    public static int scrollHeight;

    /**
     * Shows 13 label lines per page, 12 pixels apart from y 40. The scrollbar track is 156 pixels
     * tall at x 201. The thumb height is 156 / (pageCount + 1) + 156 % (pageCount + 1) - 1, and
     * the thumb moves 156 / (pageCount + 1) per page. With pageCount 2 the thumb is 51 pixels tall
     * and its top is at 41, 93 or 145. Midlet.labels must be loaded before this page is drawn.
     */
    private static void drawHelp(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, menuItems[2]);
        pageCount = Midlet.labels.length / 13;
        scrollHeight = 156 / (pageCount + 1) + 156 % (pageCount + 1) - 1;
        for (int i = 0; (i < 13) && (i + pageIndex * 13 < Midlet.labels.length); i++) {
            IslandConquestCanvas.smallFont.drawString(g, Midlet.labels[i + pageIndex * 13], centerX,
                    40 + i * 12, g.TOP | g.HCENTER);
        }
        //Draw scrollbar
        g.setColor(0);
        g.drawRect(201, 40, 3, 156);
        g.setColor(0);
        g.fillRect(202, 41 + 156 / (pageCount + 1) * pageIndex, 2, scrollHeight);
    }
    /**
     * Game-type entries are bottom-anchored at menuTop + 30 * i, so row 0 lies 30 pixels above the
     * screen centre.
     */
    private static final int menuTop = centerY - 30;
    /**
     * Starts on Company (1), which is selectable whether or not a saved game exists.
     */
    static int optionIndex = 1;
    static int cursorY = 0;
    static int jitterX = 0;
    static int jitterY = 0;
    static String[] gameTypeNames = {
        "Continue", "Company", "Single map"
    };

    /**
     * Rerolled every game-type frame; the offsets apply only to the highlighted entry, shifting it
     * up to a couple of pixels each way.
     */
    private static void rollJitter() {
        jitterX = IslandConquestCanvas.random(-2, 2);
        jitterY = IslandConquestCanvas.random(-1, 1);
    }
    /**
     * 0 or 1. It chooses the outlined flag, the texts resource, which unlocked-mission count
     * applies, and the port image frame in the briefing.
     */
    public static int countryIndex = 0;
    /**
     * True while the game being started is the saved one
     */
    public static boolean loadRequested = false;

    /**
     * When there is no saved game, the loop starts at 1 so Continue is not drawn. cursorY is
     * menuTop - 8 - 10 + 30 * optionIndex, so with optionIndex 1 the icons sit at menuTop + 12.
     * The right icon uses the red frame table.
     */
    private static void drawGameType(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, "Choose the type of the game");
        int index = 0;
        if (IslandConquestCanvas.savedFlag == false) {
            index = 1;
        }
        for (int i = index; i < gameTypeNames.length; i++) {
            if (optionIndex == i) {
                IslandConquestCanvas.largeFont.drawString(g, gameTypeNames[i], centerX + jitterX,
                        menuTop + jitterY + i * 30, g.BOTTOM | g.HCENTER);
            } else {
                IslandConquestCanvas.largeFont.drawString(g, gameTypeNames[i], centerX,
                        menuTop + i * 30, g.BOTTOM | g.HCENTER);
            }
        }
        cursorY = menuTop - 8 - (arrowRects[0][3] >> 1) + optionIndex * 30;
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon,
                IslandConquestCanvas.cityIconFrames[2], 10, cursorY, 0);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon,
                IslandConquestCanvas.cityIconFramesRed[2], 198, cursorY, g.TOP | g.RIGHT);
    }
    /**
     * One rectangle per mission as x, y, width and height, offset by the map panel origin (16, 26)
     * when drawn. Entry m marks mission m on the briefing map.
     */
    private static final int[][] mapRects = {
        {18, 17, 34, 11},
        {55, 55, 25, 40},
        {108, 23, 27, 20},
        {108, 43, 11, 20},
        {127, 85, 20, 23},
        {111, 123, 23, 24},
        {93, 143, 26, 18},
        {27, 102, 26, 22},
        {27, 124, 26, 22},
        {5, 102, 22, 44},
        {6, 102, 22, 22}
    };
    /**
     * Cycles through 0..40 while the briefing map is shown. The current mission is filled red on
     * 20 frames and left unfilled on the next 21.
     */
    static int flashTimer = 0;
    /**
     * 0 shows the briefing map page and 1 the briefing text page; handleKey resets it to 0
     * whenever a briefing is entered or finished.
     */
    static int showingInfo = 0;

    /**
     * The two flags come from one strip, left and right of centre with a 30-pixel gap. A white
     * rectangle one pixel larger than a flag outlines the chosen country, and its description is
     * wrapped to 160 pixels from y 85.
     */
    private static void drawCountrySelect(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, "Choose the country");
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.flagsImage, new int[]{0, 0, 40, 20}, centerX - 15, 55, g.TOP | g.RIGHT);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.flagsImage, new int[]{40, 0, 40, 20}, centerX + 15, 55, g.TOP | g.LEFT);
        g.setColor(0xffffff);
        if (countryIndex == 0) {
            g.drawRect(centerX - 15 - 41, 54, 41, 21);
            IslandConquestCanvas.drawWrappedText(g, "By the beginning of the 18 century England was one of the biggest empires with lots of colonies."
                    + " England was afraid of French predominance at sea and was made to wage a war for colonial domination.",
                    160, centerX, 85);
        } else {
            g.drawRect(centerX + 14, 54, 41, 21);
            IslandConquestCanvas.drawWrappedText(g, "By the end of the 17 century the French fleet had exceeded the English one both in quantity and in tonnage. "
                    + " France, drew to a head of power,  triggered off the new war upon the predominance at sea.",
                    160, centerX, 85);
        }

        drawSoftKeys(g, "Ok", "Menu");
    }

    /**
     * Titles the page with texts[2 * missionIndex]. The map page fills the panel, paints every
     * earlier mission green, flashes the current one red and then draws the map image. The text
     * page shows one half of the port image, the right half at x 61 for country 0 and the left
     * half for country 1, followed by the wrapped briefing text.
     */
    private static void drawBriefing(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, Midlet.texts[IslandConquestCanvas.missionIndex * 2]);
        if (showingInfo == 0) {
            g.setColor(0xc5dc92);
            g.fillRect(16, 26, 176, 166);


            for (int i = 0; i < IslandConquestCanvas.missionIndex; i++) {
                g.setColor(0x00ff00);
                g.fillRect(16 + mapRects[i][0], 26 + mapRects[i][1], mapRects[i][2], mapRects[i][3]);
            }
            if (flashTimer < 20) {
                g.setColor(0xff0000);
                g.fillRect(16 + mapRects[IslandConquestCanvas.missionIndex][0], 26 + mapRects[IslandConquestCanvas.missionIndex][1],
                        mapRects[IslandConquestCanvas.missionIndex][2], mapRects[IslandConquestCanvas.missionIndex][3]);
                flashTimer++;
            } else if (flashTimer < 40) {
                flashTimer++;
            } else {
                flashTimer = 0;
            }
            g.drawImage(IslandConquestCanvas.mapMissImage, centerX, 26, g.TOP | g.HCENTER);
        } else {
            if (countryIndex == 0) {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.portImage,
                        new int[]{61, 0, 61, 48}, centerX, 37, g.TOP | g.HCENTER);

            } else {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.portImage,
                        new int[]{0, 0, 61, 48}, centerX, 37, g.TOP | g.HCENTER);
            }
            IslandConquestCanvas.drawWrappedText(g, Midlet.texts[IslandConquestCanvas.missionIndex * 2 + 1], 160, centerX, 85);
        }
        drawSoftKeys(g, "Ok", "Menu");
    }
    /**
     * Highlighted row on the mission list, 0..Nmissions; handleKey clamps it when a country is
     * chosen and copies it into missionIndex on select.
     */
    static int selectedMission = 0;

    /**
     * Draws Nmissions + 1 rows 15 pixels apart, with button frames bracketing the selected row.
     * Each row shows a mission title from texts[2 * i] with its first 7 characters dropped, so
     * every title must be at least 7 characters long.
     */
    private static void drawMissionSelect(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, "Choose the mission");
        int Nmissions;
        if (countryIndex == 0) {
            Nmissions = IslandConquestCanvas.unlockedEnglandMissions;
        } else {
            Nmissions = IslandConquestCanvas.unlockedFranceMissions;
        }
        for (int i = 0; i <= Nmissions; i++) {
            if (i == selectedMission) {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.waterImage,
                        IslandConquestCanvas.buttonFrames[2], 12, 50 + i * 15, 0);
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.waterImage,
                        IslandConquestCanvas.buttonFrames[6], 196, 50 + i * 15, g.TOP | g.RIGHT);
            }
            IslandConquestCanvas.smallFont.drawString(g, Midlet.texts[i * 2].substring(7), centerX,
                    60 + i * 15, g.BOTTOM | g.HCENTER);

        }
    }
    static int counter = 0;
    /**
     * true after Continue. It makes the second briefing press resume through startTask(1) instead
     * of calling resetGame; Company and single map clear it.
     */
    static boolean playing = false;

    /**
     * A 120 by 80 box centred on screen. Yes and No sit at its lower left and right corners,
     * matching the soft keys: -6 answers Yes and -7 answers No in handleKey.
     */
    private static void drawSoundPrompt(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, "Colonial Wars");
        g.setColor(0xdec8a5);
        g.fillRect(centerX - 60, centerY - 40, 120, 80);
        g.setColor(0x392603);
        g.drawRect(centerX - 60, centerY - 40, 120, 80);
        IslandConquestCanvas.smallFont.drawString(g, "Play sounds ?", centerX,
                centerY, g.BOTTOM | g.HCENTER);
        IslandConquestCanvas.smallFont.drawString(g, "Yes", centerX - 60 + 6,
                centerY + 40 - 4, g.BOTTOM | g.LEFT);
        IslandConquestCanvas.smallFont.drawString(g, "No", centerX + 60 - 6,
                centerY + 40 - 4, g.BOTTOM | g.RIGHT);

    }

    /**
     * Static credits, with each line bottom-anchored at a fixed offset from the screen centre.
     */
    private static void drawAbout(Graphics g) {
        g.drawImage(IslandConquestCanvas.backImage, 0, 0, 0);
        drawTitle(g, menuItems[3]);
        IslandConquestCanvas.largeFont.drawString(g, "Developer:", centerX,
                centerY - 20, g.BOTTOM | g.HCENTER);
        IslandConquestCanvas.largeFont.drawString(g, "Bluefin Interactive", centerX,
                centerY, g.BOTTOM | g.HCENTER);
        IslandConquestCanvas.smallFont.drawString(g, "www.bluefin-interactive.example", centerX,
                centerY + 20, g.BOTTOM | g.HCENTER);
        IslandConquestCanvas.smallFont.drawString(g, "(c) \"Bluefin Interactive\" LLC", centerX,
                centerY + 60, g.BOTTOM | g.HCENTER);
        IslandConquestCanvas.smallFont.drawString(g, "2008", centerX,
                centerY + 80, g.BOTTOM | g.HCENTER);


    }

    /**
     * The left label is bottom-left at (6, 204) and the right label bottom-right at (201, 204);
     * callers pass an empty string for a key that has no action on that page.
     */
    private static void drawSoftKeys(Graphics g, String keyOK, String keyCancel) {

        IslandConquestCanvas.smallFont.drawString(g, keyOK, 6, 204, g.BOTTOM | g.LEFT);
        IslandConquestCanvas.smallFont.drawString(g, keyCancel, 201, 204, g.BOTTOM | g.RIGHT);
    }
}
