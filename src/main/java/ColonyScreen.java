/*
 * Draws and drives a colony management menu for the selected colony, with a category list,
 * building and unit lists, detail pages for constructing buildings and training units, an
 * extraction report, a resource exchange, a troop transfer between ship and island, and a research
 * page. Every screen is picked by the shared static screenState: paint dispatches drawing on it,
 * and handleKey changes it and the cursor fields that the draw methods read on the next paint.
 * Both read the colony from IslandConquestCanvas.selectedColony and spend from
 * IslandConquestCanvas.shipResources. Purchases go through canAfford and then payCost, so
 * resources are only reduced after the whole cost row has been checked.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has only static state and static methods, so the cursors and the researched flags are shared by
 * every colony and are kept between visits to the menu.
 */
public final class ColonyScreen {
    /**
     * Current screen: 0 categories, 1 building list, 2 unit list, 3 extraction report, 4 building
     * page, 5 unit page, 6 resource exchange, 7 ship and island transfer, 8 research.
     */
    static int screenState = 0;
    /**
     * The order matters: on Ok, handleKey maps categoryIndex 0 to 4 onto screens 1, 2, 3, 6 and 8
     * in this order.
     */
    static final String[] categoryNames = {
            "Constructions", "Units", "Extraction", "Market", "Research"
    };
    /**
     * Cursor row on the category screen, wrapped within 0 to categoryNames.length - 1 by the up
     * and down keys.
     */
    public static int categoryIndex = 0;
    /**
     * Position inside the current island type's row of categoryBuildings, not a building id; it is
     * reset to 0 whenever the building list is opened.
     */
    public static int buildingIndex = 0;
    /**
     * Cursor row on the unit list; it is reset to 0 whenever that list is opened from the
     * categories.
     */
    public static int unitIndex = 0;
    static final String[] buildingNames = {
            "Residence", "Houses", "Barracks", "Academy", "Extraction", "Garrison"
    };
    /**
     * Indexed by the colony's islandType, not by category; each row lists the building ids, as
     * indexes into buildingNames, buildCosts and buildingDescriptions, that the list offers. For
     * example, type 3 offers Residence, Extraction, Garrison and Barracks.
     */
    static final int[][] categoryBuildings = {
            {0, 4, 5, 1}, {0, 4, 5, 1}, {0, 4, 5}, {0, 4, 5, 2}, {0, 4, 5, 3}
    };
    static final boolean[][] buildingUnlocked = {
            {true, true, false, false, false}, {false, false, false, true, false},
            {false, false, false, false, true}, {true, true, true, true, true}, {true, true, true, true, true}
    };
    static final int[][] unitCosts = {
            {20, 10, 20, 5, 8}, {20, 10, 20, 5, 8}, {10, 10, 30, 8, 8}, {10, 10, 20, 5, 12}, {10, 10, 40, 10, 4}
    };
    /**
     * Per unit index; with resourceSlotIndex it sets how many of that unit the ship may carry:
     * countFlagged(colonies, resourceSlotIndex[i]) * unitCapacity[i]. For Infantry that is
     * countFlagged(colonies, 4) * 10.
     */
    static final int[] unitCapacity = {20, 10, 40, 10, 4};
    static final int[] resourceSlotIndex = {0, 4, 2, 2, 1};
    /**
     * Building id shown on screen 4, copied from categoryBuildings when Ok is pressed on the
     * building list.
     */
    static int selectedBuilding = 0;
    /**
     * Unit index shown on screen 5; it is set from the unit list, or from islandResourceIndex when
     * Back leaves the transfer screen.
     */
    static int selectedUnit = 0;
    public static final String[] unitNames = {
            "Peasants", "Infantry", "Musketeers", "Officers", "Artillery"
    };
    /**
     * Left column slot of the exchange that is being paid from, drawn in red; -1 until the first
     * sideways move, and no row matches it then.
     */
    public static int selectedShipSlot = -1;
    /**
     * Exchange cursor: 0 to 3 is the left (paying) column and 4 to 7 the right (receiving) column,
     * so shipSlotState - 4 is the resource that is received.
     */
    public static int shipSlotState = 0;
    /**
     * Unit column under the arrow on the transfer screen; 0 is the peasant column and i + 1 is the
     * column drawn for loop step i.
     */
    public static int islandResourceIndex = 0;
    /**
     * One row per research, in the order of researchDescriptions; each column is a resource,
     * indexed like shipResources and resourceFrames.
     */
    public static final int[][] researchCosts = {
            {0, 0, 10000, 0}, {5000, 0, 10000, 0}, {0, 0, 5000, 5000}, {0, 0, 0, 15000}, {0, 0, 7000, 3000}, {10000, 10000, 10000, 10000}
    };
    public static int researchIndex = 0;
    /**
     * Set once a research has been paid for; the research screen then ignores Ok for that entry
     * and shows it as done.
     */
    public static boolean[] researched = {
            false, false, false, false, false, false
    };
    public static final String[] researchDescriptions = {
            "Scouting allows you to observe your enemy movements.", "Navigation –your ship moves faster.", "Improved powder –the loss from  cannon and musket increases. ", "Tempered steel-the attack of infantry and officer  increases.", "Manufactures –the price of cannon production decreases. ", "Economy- the resources extraction  accelerates."
    };
    public static final String[][] buildingDescriptions = {
            {"The main colony", "building allows", "to build", "another", "constructions"}, {"Peasants who", "work in", "colonies live", "in the houses", ""}, {"The military", "live in", "barracks", "", ""}, {"Allows to", "instruct", "the military", "", ""}, {"Allows to", "extract", "the resources,", "the island's", "rich in"}, {"The fleet", "strengthens the", "protection", "Allows to", "create infantry"}
    };
    /**
     * One row per building id and one column per resource. Row 0 is all zeros, and drawBuildPage
     * skips the cost block for the Residence.
     */
    public static final int[][] buildCosts = {
            {0, 0, 0, 0}, {100, 0, 0, 50}, {100, 0, 500, 300}, {0, 0, 500, 300}, {10, 10, 10, 10}, {250, 0, 250, 250}
    };
    public static final int descX = IslandConquestCanvas.screenCenterX;
    public static final String[][] unitDescriptions = {
            {"Build ", "constructions", "and also allow", "to extract ", "resources in colonies"}, {"The main", "military", "unit", "is used in", "close combat"}, {"Military unit", "armed with", "musket is", "used for enemy", "bombardment"}, {"The leading", "military unit", "armed with", "pistol and", "sabre"}, {"Powerful heavy", "guns with", "great", "losses", ""}
    };
    /**
     * Not final because research 4 halves row 4 in place, which changes every later Artillery
     * purchase.
     */
    public static int[][] unitBuildCosts = {
            {0, 100, 0, 0}, {50, 100, 0, 0}, {20, 100, 50, 50}, {0, 200, 200, 100}, {300, 300, 400, 250}
    };
    public static final int descX2 = IslandConquestCanvas.screenCenterX;
    // 0: Ok builds the unit, 1: Ok opens the ship transfer screen
    public static int selectedSide = 1;

    /**
     * States 4 and 5 draw their own soft-key labels because whether Ok shows depends on the page
     * contents.
     */
    static void paint(Graphics g) {
        switch (screenState) {
            case 0:
                drawCategories(g);
                drawSoftKeys(g, "Ok", "Back");
                break;
            case 1:
                drawBuildingList(g);
                drawSoftKeys(g, "Ok", "Back");
                break;
            case 2:
                drawUnitList(g);
                drawSoftKeys(g, "Ok", "Back");
                break;
            case 3:
                drawExtractionInfo(g);
                drawSoftKeys(g, "", "Back");
                break;
            case 4:
                drawBuildPage(g);
                break;
            case 5:
                drawUnitPage(g);
                break;
            case 6:
                drawResourceSelection(g);
                drawSoftKeys(g, "Ok", "Back");
                break;
            case 7:
                drawShip(g);
                drawSoftKeys(g, "", "Back");
                break;
            case 8:
                drawResearch(g);
                drawSoftKeys(g, "Ok", "Back");
                break;
        }
    }

    /**
     * Labels go to the bottom corners, left for the Ok key and right for the Back key, matching
     * the keys handleKey treats as select and back.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        IslandConquestCanvas.smallFont.drawString(g, left, 10, 178, 36);
        IslandConquestCanvas.smallFont.drawString(g, right, 198, 178, 40);
    }

    /**
     * Rows are 30 pixels apart starting at y 30, and the black frame is drawn 5 pixels above the
     * text so it surrounds the current row.
     */
    private static void drawCategories(Graphics g) {
        drawHeader(g);
        for (int i = 0; i < categoryNames.length; i++) {
            IslandConquestCanvas.largeFont.drawString(g, categoryNames[i], IslandConquestCanvas.screenCenterX, 30 + 30 * i, 17);
            if (i == categoryIndex) {
                g.setColor(0);
                g.drawRect(20, 30 + 30 * i - 5, 168, 25);
            }
        }
    }

    /**
     * Lists only the buildings of this island type's categoryBuildings row; buildingIndex is
     * compared with the row position, not with the building id.
     */
    private static void drawBuildingList(Graphics g) {
        drawHeader(g);
        AnimationState ship = IslandConquestCanvas.selectedColony;
        // The row length varies (three or four entries), so the loop bound must come from the same
        // row that handleKey uses to wrap buildingIndex.
        for (int i = 0; i < categoryBuildings[ship.islandType].length; i++) {
            IslandConquestCanvas.largeFont.drawString(g, buildingNames[categoryBuildings[ship.islandType][i]], IslandConquestCanvas.screenCenterX, 45 + 32 * i, 17);
            if (buildingIndex == i) {
                g.setColor(0);
                g.drawRect(30, 45 + 32 * i - 5, 148, 25);
            }
        }
    }

    /**
     * The colour is set once before the loop because only the frame uses it; rows are 26 pixels
     * apart so all five units fit.
     */
    private static void drawUnitList(Graphics g) {
        drawHeader(g);
        g.setColor(0);
        for (int i = 0; i < unitNames.length; i++) {
            IslandConquestCanvas.largeFont.drawString(g, unitNames[i], IslandConquestCanvas.screenCenterX, 30 + 26 * i, 17);
            if (unitIndex == i) {
                g.drawRect(30, 30 + 26 * i - 5, 148, 25);
            }
        }
    }

    /**
     * Shows the extraction building picture, then either a prompt to build it or the hourly yield,
     * chosen by flags[3], the flag set when Extraction is built.
     */
    private static void drawExtractionInfo(Graphics g) {
        drawHeader(g);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.cityImage, new int[]{240, 0, 61, 48}, IslandConquestCanvas.screenCenterX, 40, 17);
        AnimationState ship = IslandConquestCanvas.selectedColony;

        if (!ship.flags[3]) {
            IslandConquestCanvas.drawWrappedText(g, "There is no extraction in this island To start the extraction you must build a relevant building.", 198, IslandConquestCanvas.screenCenterX, IslandConquestCanvas.screenCenterY);
        } else {
            // The island type decides the resource named in the text: types 0 and 1 food, 2 gold,
            // 3 metal, 4 wood. Any other type draws no text.
            switch (ship.islandType) {
                case 0:
                case 1:
                    IslandConquestCanvas.drawWrappedText(g, ship.counts[0] + "food per hour is\\are extracted in the island", 188, IslandConquestCanvas.screenCenterX, IslandConquestCanvas.screenCenterY);
                    break;
                case 2:
                    IslandConquestCanvas.drawWrappedText(g, ship.counts[0] + " gold per hour  is\\are extracted in the island", 188, IslandConquestCanvas.screenCenterX, IslandConquestCanvas.screenCenterY);
                    break;
                case 3:
                    IslandConquestCanvas.drawWrappedText(g, ship.counts[0] + " metal  per hour is\\are extracted in the island", 188, IslandConquestCanvas.screenCenterX, IslandConquestCanvas.screenCenterY);
                    break;
                case 4:
                    IslandConquestCanvas.drawWrappedText(g, ship.counts[0] + " wood per hour is\\are extracted in the island", 188, IslandConquestCanvas.screenCenterX, IslandConquestCanvas.screenCenterY);
                    break;
            }
        }
    }

    /**
     * Draws the exchange: each resource row shows a paying slot on the left and a receiving slot
     * on the right, with the rates that handleKey applies (100 paid for 10 received).
     */
    private static void drawResourceSelection(Graphics g) {
        drawHeader(g);
        for (int i = 0; i < IslandConquestCanvas.resourceFrames.length; i++) {
            // Red marks the left slot chosen as the source; it is drawn first so that the cyan
            // cursor covers it when both are on the same row.
            if (i == selectedShipSlot) {
                g.setColor(16711680);
                g.fillRect(30, 48 + i * 30, 19, 19);
            }

            // A cursor value of 0 to 3 lights the left square of its row; 4 to 7 lights the right
            // square of row shipSlotState - 4.
            if (i == shipSlotState) {
                g.setColor(65535);
                g.fillRect(30, 48 + i * 30, 19, 19);
            } else if (i == shipSlotState - 4) {
                g.setColor(65535);
                g.fillRect(159, 48 + i * 30, 19, 19);
            }
            IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.resourceImage, IslandConquestCanvas.resourceFrames[i], 32, 50 + i * 30, 0);
            IslandConquestCanvas.smallFont.drawString(g, "100", 50, 50 + i * 30, 0);
            // Right-anchored at x 176 so the receiving icon sits at the right edge, mirroring the
            // left column.
            IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.resourceImage, IslandConquestCanvas.resourceFrames[i], 176, 50 + i * 30, 24);
            IslandConquestCanvas.smallFont.drawString(g, "10", 180, 50 + i * 30, 20);
        }
    }

    /**
     * Top row is the ship's troops (shipTroops) and bottom row is the island's (ship.counts), one
     * column per unit type; the down key moves troops toward the island and the up key moves them
     * toward the ship.
     */
    private static void drawShip(Graphics g) {
        drawHeader(g);
        AnimationState ship = IslandConquestCanvas.selectedColony;
        IslandConquestCanvas.smallFont.drawString(g, "Ship", IslandConquestCanvas.screenCenterX, 25, 17);
        IslandConquestCanvas.smallFont.drawString(g, "Island", IslandConquestCanvas.screenCenterX, 172, 33);
        // Peasants use their own image in column x 10. The Graphics anchor 36 (BOTTOM | LEFT) puts
        // the island copy's lower edge at y 162.
        g.drawImage(IslandConquestCanvas.peasantIcon, 10, 40, 0);
        g.drawImage(IslandConquestCanvas.peasantIcon, 10, 162, 36);
        IslandConquestCanvas.smallFont.drawString(g, "" + IslandConquestCanvas.shipTroops[0], 15, 80, 0);
        IslandConquestCanvas.smallFont.drawString(g, "" + ship.counts[0], 15, 127, 36);
        // Unit i + 1 is drawn in column 46 + i * 36, one step of 36 after the peasant column,
        // using the red or blue frames chosen by the player's country.
        for (int i = 0; i < IslandConquestCanvas.shipTroops.length - 1; i++) {
            if (MenuScreens.countryIndex == 0) {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon, IslandConquestCanvas.cityIconFramesRed[i], 46 + i * 36, 40, 0);
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon, IslandConquestCanvas.cityIconFramesRed[i], 46 + i * 36, 162, 36);
            } else {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon, IslandConquestCanvas.cityIconFrames[i], 46 + i * 36, 40, 0);
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon, IslandConquestCanvas.cityIconFrames[i], 46 + i * 36, 162, 36);
            }
            IslandConquestCanvas.smallFont.drawString(g, "" + IslandConquestCanvas.shipTroops[i + 1], 51 + i * 36, 80, 0);
            IslandConquestCanvas.smallFont.drawString(g, "" + ship.counts[i + 1], 51 + i * 36, 127, 36);
        }
        // The arrow x uses the same 36-pixel step, so index 2 gives x 82, the column drawn for
        // loop step 1 (unit 2).
        g.drawImage(IslandConquestCanvas.arrowImage, 10 + islandResourceIndex * 36, 93, 0);
        // Build is only offered when the colony has the building that trains the highlighted unit;
        // Ok here calls tryBuildUnit with the same index.
        if (isBuildingAvailable(islandResourceIndex)) {
            drawSoftKeys(g, "Build", "");
        }
    }

    /**
     * Lays out the six researches as a 3 by 2 icon grid around the screen centre, frames the
     * current one in red, and below it shows the description, the nonzero costs and the status.
     */
    private static void drawResearch(Graphics g) {
        drawHeader(g);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, IslandConquestCanvas.iconFrames[9], IslandConquestCanvas.screenCenterX - 25, 20, 24);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, IslandConquestCanvas.iconFrames[10], IslandConquestCanvas.screenCenterX, 20, 17);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, IslandConquestCanvas.iconFrames[11], IslandConquestCanvas.screenCenterX + 25, 20, 0);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, IslandConquestCanvas.iconFrames[12], IslandConquestCanvas.screenCenterX - 25, 50, 24);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, IslandConquestCanvas.iconFrames[13], IslandConquestCanvas.screenCenterX, 50, 17);
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, IslandConquestCanvas.iconFrames[14], IslandConquestCanvas.screenCenterX + 25, 50, 0);
        g.setColor(16711680);
        // Indexes 0 to 2 frame the top row at y 19 and 3 to 5 the bottom row at y 49, matching the
        // order of the icons drawn above.
        switch (researchIndex) {
            case 0:
                g.drawRect(IslandConquestCanvas.screenCenterX - 25 - 25, 19, 25, 25);
                break;
            case 1:
                g.drawRect(IslandConquestCanvas.screenCenterX - 13, 19, 25, 25);
                break;
            case 2:
                g.drawRect(IslandConquestCanvas.screenCenterX + 24, 19, 25, 25);
                break;
            case 3:
                g.drawRect(IslandConquestCanvas.screenCenterX - 25 - 25, 49, 25, 25);
                break;
            case 4:
                g.drawRect(IslandConquestCanvas.screenCenterX - 13, 49, 25, 25);
                break;
            case 5:
                g.drawRect(IslandConquestCanvas.screenCenterX + 24, 49, 25, 25);
        }
        IslandConquestCanvas.drawWrappedText(g, researchDescriptions[researchIndex], 160, IslandConquestCanvas.screenCenterX, 80);
        IslandConquestCanvas.largeFont.drawString(g, "Investigation cost", IslandConquestCanvas.screenCenterX, 105, 17);
        // Only nonzero costs are shown, so they are counted first to divide the 176-pixel width
        // into equal slots. Each row of researchCosts has at least one nonzero entry, which keeps
        // count above zero.
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (researchCosts[researchIndex][i] != 0) {
                count++;
            }
        }
        int slot = 0;
        for (int i = 0; i < 4; i++) {
            int sp = 176 / count;
            // Items are centred in their slot. For example, row {0, 0, 5000, 5000}: count 2, sp
            // 88, so the first icon is at startX 44 and the second at 132. slot only advances for
            // drawn items, but i still picks the resource frame.
            int startX = sp * slot + sp / 2;
            if (researchCosts[researchIndex][i] != 0) {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.resourceImage, IslandConquestCanvas.resourceFrames[i], 22 + startX, 126, 24);
                IslandConquestCanvas.smallFont.drawString(g, "" + researchCosts[researchIndex][i], 15 + startX, 144, 17);
                slot++;
            }
        }

        if (!researched[researchIndex]) {
            IslandConquestCanvas.largeFont.drawString(g, "Do investigate?", IslandConquestCanvas.screenCenterX, 170, 33);
        } else {
            IslandConquestCanvas.largeFont.drawString(g, "Investigated!", IslandConquestCanvas.screenCenterX, 170, 33);
        }
    }

    /**
     * Shows the chosen building's picture, name, description, cost and built status; Ok is
     * labelled only while the building is unbuilt, because handleKey does nothing for a building
     * that is already built.
     */
    private static void drawBuildPage(Graphics g) {
        drawHeader(g);
        // Picks the building's picture from the strip by stepping 60 pixels per building id; for
        // example, id 2 reads x 120 with a width of 61.
        IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.cityImage, new int[]{0 + selectedBuilding * 60, 0, 61, 48}, 16, 40, 0);
        IslandConquestCanvas.largeFont.drawString(g, buildingNames[selectedBuilding], IslandConquestCanvas.screenCenterX, 20, 17);
        for (int i = 0; i < 5; i++) {
            // The first four description lines sit at x 92 to the right of the picture; the fifth
            // is centred under it on descX.
            if (i < 4) {
                IslandConquestCanvas.smallFont.drawString(g, buildingDescriptions[selectedBuilding][i], 92, 40 + i * 12, 0);
            } else {
                IslandConquestCanvas.smallFont.drawString(g, buildingDescriptions[selectedBuilding][i], descX, 40 + i * 12, 17);
            }
        }
        int count = 0;
        // The Residence has an all-zero cost row, and skipping it also avoids dividing by a count
        // of zero below.
        if (selectedBuilding != 0) {
            IslandConquestCanvas.largeFont.drawString(g, "Build cost", IslandConquestCanvas.screenCenterX, 96, 17);
            for (int i = 0; i < 4; i++) {
                if (buildCosts[selectedBuilding][i] != 0) {
                    count++;
                }
            }
            int slot = 0;
            for (int i = 0; i < 4; i++) {
                int sp = 176 / count;
                int startX = sp * slot + sp / 2;
                if (buildCosts[selectedBuilding][i] != 0) {
                    IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.resourceImage, IslandConquestCanvas.resourceFrames[i], 22 + startX, 117, 24);
                    IslandConquestCanvas.smallFont.drawString(g, "" + buildCosts[selectedBuilding][i], 20 + startX, 135, 24);
                    slot++;
                }
            }
        }
        AnimationState ship = IslandConquestCanvas.selectedColony;
        boolean b = false;

        // Building id n is recorded in flags[n - 1] (Houses flags[0] up to Garrison flags[4]); the
        // Residence always counts as built.
        switch (selectedBuilding) {
            case 0:
                b = true;
                break;
            case 1:
                b = ship.flags[0];
                break;
            case 2:
                b = ship.flags[1];
                break;
            case 3:
                b = ship.flags[2];
                break;
            case 4:
                b = ship.flags[3];
                break;
            case 5:
                b = ship.flags[4];
                break;
        }
        if (!b) {
            IslandConquestCanvas.largeFont.drawString(g, "Do build?", IslandConquestCanvas.screenCenterX, 148, 17);
            IslandConquestCanvas.smallFont.drawString(g, "Ok", 10, 178, 36);
        } else {
            IslandConquestCanvas.largeFont.drawString(g, "Builded!", IslandConquestCanvas.screenCenterX, 148, 17);
        }
        IslandConquestCanvas.smallFont.drawString(g, "Back", 198, 178, 40);
    }

    /**
     * Shows one unit's picture, description, attack and defence, cost, count and limit on this
     * colony, and the two action icons; selectedSide picks which icon has the yellow highlight
     * that Ok acts on.
     */
    private static void drawUnitPage(Graphics g) {
        drawHeader(g);
        IslandConquestCanvas.largeFont.drawString(g, unitNames[selectedUnit], IslandConquestCanvas.screenCenterX, 15, 17);
        switch (selectedUnit) {
            case 0:
                g.drawImage(IslandConquestCanvas.peasantIcon, 50, 40, 0);
                break;
            case 1:
            case 2:
            case 3:
                // Units 1 to 3 use frame selectedUnit - 1 from the country's icon set; Artillery
                // uses frame 3 and is drawn 6 pixels higher.
                if (MenuScreens.countryIndex == 0) {
                    IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon, IslandConquestCanvas.cityIconFramesRed[selectedUnit - 1], 50, 40, 0);
                } else {
                    IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon, IslandConquestCanvas.cityIconFrames[selectedUnit - 1], 50, 40, 0);
                }
                break;
            case 4:
                if (MenuScreens.countryIndex == 0) {
                    IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.redIcon, IslandConquestCanvas.cityIconFramesRed[3], 50, 34, 0);
                } else {
                    IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.blueIcon, IslandConquestCanvas.cityIconFrames[3], 50, 34, 0);
                }
                break;
        }
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                IslandConquestCanvas.smallFont.drawString(g, unitDescriptions[selectedUnit][i], 92, 40 + i * 10, 0);
            } else {
                IslandConquestCanvas.smallFont.drawString(g, unitDescriptions[selectedUnit][i], descX2, 40 + i * 10, 17);
            }
        }
        // Peasants have no combat stats. CombatStats.attack and defense are indexed by unit index
        // minus one, so Musketeers (2) read entry 1.
        if (selectedUnit != 0) {
            IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.attackDefIcons, new int[]{0, 0, 15, 15}, IslandConquestCanvas.screenCenterX - 20, 95, 24);
            IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.attackDefIcons, new int[]{15, 0, 15, 15}, IslandConquestCanvas.screenCenterX + 20, 95, 20);
            IslandConquestCanvas.smallFont.drawString(g, "" + CombatStats.attack[selectedUnit - 1], IslandConquestCanvas.screenCenterX - 19, 95, 20);
            IslandConquestCanvas.smallFont.drawString(g, "" + CombatStats.defense[selectedUnit - 1], IslandConquestCanvas.screenCenterX + 20 + 16, 95, 20);
        }
        IslandConquestCanvas.smallFont.drawString(g, "Build cost", IslandConquestCanvas.screenCenterX, 115, 17);
        // Same slot layout as the research cost: every row of unitBuildCosts has a nonzero entry,
        // and halving by research 4 leaves nonzero values nonzero, so count stays above zero.
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (unitBuildCosts[selectedUnit][i] != 0) {
                count++;
            }
        }
        int slot = 0;
        for (int i = 0; i < 4; i++) {
            int sp = 176 / count;
            int startX = sp * slot + sp / 2;
            if (unitBuildCosts[selectedUnit][i] != 0) {
                IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.resourceImage, IslandConquestCanvas.resourceFrames[i], 22 + startX, 130, 24);
                IslandConquestCanvas.smallFont.drawString(g, "" + unitBuildCosts[selectedUnit][i], 20 + startX, 146, 24);
                slot++;
            }
        }
        AnimationState ship = IslandConquestCanvas.selectedColony;

        // The number to the left of the picture is the colony's current count of this unit, with
        // the limit from troopCapacity under it, which is the same limit tryBuildUnit checks.
        IslandConquestCanvas.largeFont.drawString(g, "" + ship.counts[selectedUnit], 45, 40, 24);
        IslandConquestCanvas.smallFont.drawString(g, "max " + IslandConquestCanvas.troopCapacity(ship, selectedUnit, IslandConquestCanvas.colonies), 45, 55, 24);

        g.setColor(16769792);
        // Side 0 highlights the build icon on the left of centre and side 1 the transfer icon on
        // the right; handleKey only lets the player switch sides when the build icon is available.
        if (selectedSide == 0) {
            g.fillRect(IslandConquestCanvas.screenCenterX - 11 - 24, 155, 25, 24);
        } else {
            g.fillRect(IslandConquestCanvas.screenCenterX + 9, 155, 25, 24);
        }
        if (isBuildingAvailable(selectedUnit)) {
            IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, new int[]{0, 0, 24, 24}, IslandConquestCanvas.screenCenterX - 10, 180, 40);
        }
        // The transfer icon shows only when this colony is the selected island, the same condition
        // Ok checks before opening screen 7.
        if (IslandConquestCanvas.selectedIsland == ship.kind) {
            IslandConquestCanvas.drawFramed(g, IslandConquestCanvas.buildingIcons, new int[]{24, 0, 24, 24}, IslandConquestCanvas.screenCenterX + 10, 180, 36);
        }
        IslandConquestCanvas.smallFont.drawString(g, "Back", 199, 178, 40);
        IslandConquestCanvas.smallFont.drawString(g, "Ok", 9, 178, 36);
    }

    /**
     * Maps a unit index to the colony flag of the building that trains it: Peasants need Houses
     * (flags[0]), Infantry the Garrison (flags[4]), Musketeers and Officers the Academy
     * (flags[2]), Artillery the Barracks (flags[1]). Any other index gives false.
     */
    private static boolean isBuildingAvailable(int index) {
        AnimationState ship = IslandConquestCanvas.selectedColony;
        boolean b = false;
        switch (index) {
            case 0:
                b = ship.flags[0];
                break;
            case 1:
                b = ship.flags[4];
                break;
            case 2:
            case 3:
                b = ship.flags[2];
                break;
            case 4:
                b = ship.flags[1];
        }
        return b;
    }

    /**
     * Every screen first draws this background and the current colony name centred at the top, so
     * the draw methods paint over it.
     */
    private static void drawHeader(Graphics g) {
        g.drawImage(IslandConquestCanvas.isleMapImage, 0, 0, 0);
        IslandConquestCanvas.smallFont.drawString(g, IslandConquestCanvas.colonyNames.elementAt(IslandConquestCanvas.colonyIndex).toString(), IslandConquestCanvas.screenCenterX, 5, 17);
    }

    /**
     * Applies one key press to the current screen: Back steps out one level, Ok runs the screen's
     * action, left and right switch within a row or grid, up and down move a list cursor with
     * wrap-around. The digit codes 50, 52, 53, 54 and 56 are the characters '2', '4', '5', '6' and
     * '8', used as alternative direction and select keys.
     */
    public static void handleKey(int key) {
        // All input is ignored while an attack is pending, so no screen or resource changes can
        // happen then.
        if (IslandConquestCanvas.attackIncoming) {
            return;
        }
        AnimationState ship = IslandConquestCanvas.selectedColony;
        switch (key) {
            // Back key. On the category screen it leaves the menu by resetting gameMode; otherwise
            // it returns to the screen that led here.
            case -7:
                switch (screenState) {
                    case 0:
                        IslandConquestCanvas.gameMode = 0;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 8:
                        screenState = 0;
                        break;
                    case 4:
                        screenState = 1;
                        break;
                    case 5:
                        screenState = 2;
                        break;
                    case 7:
                        // Going back from the transfer screen opens the unit page for the column
                        // that was highlighted, not the unit that was chosen before.
                        screenState = 5;
                        selectedUnit = islandResourceIndex;
                        break;
                }
                return;
            case -6:
            case -5:
            case 53:
                switch (screenState) {
                    case 0:
                        switch (categoryIndex) {
                            case 0:
                                screenState = 1;
                                buildingIndex = 0;
                                break;
                            case 1:
                                screenState = 2;
                                unitIndex = 0;
                                break;
                            case 2:
                                screenState = 3;
                                break;
                            case 3:
                                screenState = 6;
                                break;
                            case 4:
                                screenState = 8;
                                break;
                        }
                        break;
                    case 1:
                        screenState = 4;
                        // Turns the list position into a building id through the island type's
                        // row; for example, type 4 at position 3 gives id 3, the Academy.
                        selectedBuilding = categoryBuildings[ship.islandType][buildingIndex];
                        break;
                    case 2:
                        screenState = 5;
                        selectedUnit = unitIndex;
                        // The build side is preselected only when it can be used; otherwise the
                        // cursor starts on the transfer side.
                        if (isBuildingAvailable(selectedUnit)) {
                            selectedSide = 0;
                        } else {
                            selectedSide = 1;
                        }
                        break;
                    case 4:
                        // Each building case pays and sets its flag only while the flag is false,
                        // so a second Ok on a built building neither charges nor shows the
                        // shortage message. The Residence (id 0) has no case and does nothing.
                        switch (selectedBuilding) {
                            case 1:
                                if (canAfford(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts) && !ship.flags[0]) {
                                    payCost(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts);
                                    // The building is drawn on the map for this colony before its
                                    // flag is set, and the tutorial step follows.
                                    IslandConquestCanvas.drawHouses(IslandConquestCanvas.selectedColony.kind, true);
                                    ship.flags[0] = true;
                                    IslandConquestCanvas.showTutorial(7);
                                } else if (!ship.flags[0]) {
                                    IslandConquestCanvas.showMessage("Для постройки недостаточно ресурсов!", 0, 50, -1, 1);
                                }
                                break;
                            case 2:
                                if (canAfford(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts) && !ship.flags[1]) {
                                    payCost(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts);
                                    IslandConquestCanvas.drawBarracks(IslandConquestCanvas.selectedColony.kind, true);
                                    ship.flags[1] = true;
                                    IslandConquestCanvas.showTutorial(9);
                                } else if (!ship.flags[1]) {
                                    IslandConquestCanvas.showMessage("Для постройки недостаточно ресурсов!", 0, 50, -1, 1);
                                }
                                break;
                            case 3:
                                if (canAfford(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts) && !ship.flags[2]) {
                                    payCost(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts);
                                    IslandConquestCanvas.drawAcademy(IslandConquestCanvas.selectedColony.kind, true);
                                    ship.flags[2] = true;
                                } else if (!ship.flags[2]) {
                                    IslandConquestCanvas.showMessage("Для постройки недостаточно ресурсов!", 0, 50, -1, 1);
                                }
                                break;
                            case 4:
                                if (canAfford(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts) && !ship.flags[3]) {
                                    payCost(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts);
                                    IslandConquestCanvas.drawExtraction(IslandConquestCanvas.selectedColony.kind, true);
                                    ship.flags[3] = true;
                                    // The tutorial step shown depends on the colonies collection
                                    // size; with any other size no tutorial is shown.
                                    if (IslandConquestCanvas.colonies.size() == 4) {
                                        IslandConquestCanvas.showTutorial(6);
                                    } else if (IslandConquestCanvas.colonies.isEmpty()) {
                                        IslandConquestCanvas.showTutorial(4);
                                    }
                                } else if (!ship.flags[3]) {
                                    IslandConquestCanvas.showMessage("Для постройки недостаточно ресурсов!", 0, 50, -1, 1);
                                }
                                break;
                            case 5:
                                if (canAfford(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts) && !ship.flags[4]) {
                                    payCost(selectedBuilding, IslandConquestCanvas.shipResources, buildCosts);
                                    IslandConquestCanvas.drawGarrison(IslandConquestCanvas.selectedColony.kind, true, true);
                                    ship.flags[4] = true;
                                } else if (!ship.flags[4]) {
                                    IslandConquestCanvas.showMessage("Для постройки недостаточно ресурсов!", 0, 50, -1, 1);
                                }
                                break;
                        }
                        break;
                    case 5:
                        // On side 1 the transfer screen opens only for the selected island;
                        // otherwise Ok does nothing.
                        if (selectedSide == 0) {
                            tryBuildUnit(ship, selectedUnit);
                        } else if (ship.kind == IslandConquestCanvas.selectedIsland) {
                            screenState = 7;
                        }
                        break;
                    case 6:
                        // Exchange happens only from the right column, after a source slot has
                        // been chosen, and only if that source holds at least 100. For example,
                        // source 1 with 250 and cursor 6: resource 1 becomes 150 and resource 2
                        // gains 10.
                        if (shipSlotState > 3 && IslandConquestCanvas.shipResources[selectedShipSlot] >= 100) {
                            IslandConquestCanvas.shipResources[selectedShipSlot] -= 100;
                            IslandConquestCanvas.shipResources[shipSlotState - 4] += 10;
                            IslandConquestCanvas.hudDirty = 15;
                        }
                        break;
                    case 7:
                        tryBuildUnit(ship, islandResourceIndex);
                        break;
                    case 8:
                        // Completed research returns at once, so it is never paid for twice.
                        if (researched[researchIndex]) {
                            return;
                        }

                        if (canAfford(researchIndex, IslandConquestCanvas.shipResources, researchCosts)) {
                            payCost(researchIndex, IslandConquestCanvas.shipResources, researchCosts);
                            researched[researchIndex] = true;
                            switch (researchIndex) {
                                case 0:
                                    break;
                                case 1:
                                    IslandConquestCanvas.stepSizeScroll++;
                                    break;
                                case 2:
                                    // Adds half, rounded down by the shift, to the stats of units
                                    // 2 and 4 (attack index = unit - 1); an attack of 7 becomes
                                    // 10.
                                    CombatStats.attack[1] += CombatStats.attack[1] >> 1;
                                    CombatStats.attack[3] += CombatStats.attack[3] >> 1;
                                    break;
                                case 3:
                                    CombatStats.attack[0] += CombatStats.attack[0] >> 1;
                                    CombatStats.attack[2] += CombatStats.attack[2] >> 1;
                                    break;
                                case 4:
                                    // Halves each Artillery cost, rounding the amount kept up: 300
                                    // becomes 150 and 250 becomes 125.
                                    for (int i = 0; i < unitBuildCosts[4].length; i++) {
                                        unitBuildCosts[4][i] -= unitBuildCosts[4][i] >> 1;
                                    }
                                    break;
                                case 5:
                                    IslandConquestCanvas.incomeScale++;
                                    break;
                            }
                        } else {
                            IslandConquestCanvas.showMessage("It is not enough resources for research!", 0, 50, -1, 1);
                        }
                        break;
                }
                return;
            case -4:
            case 54:
                switch (screenState) {
                    // On the unit page left and right only swap sides when the build icon is
                    // there; otherwise the cursor stays on the transfer side.
                    case 5:
                        if (isBuildingAvailable(selectedUnit)) {
                            if (selectedSide == 0) {
                                selectedSide = 1;
                            } else {
                                selectedSide = 0;
                            }
                        }
                        break;
                    case 6:
                        // Moving right from the left column records that row as the exchange
                        // source and moves to the same row on the right; in the right column the
                        // key changes nothing.
                        if (shipSlotState < 4) {
                            selectedShipSlot = shipSlotState;
                        }
                        if (shipSlotState < 4) {
                            shipSlotState += 4;
                        }
                        break;
                    case 7:
                        // Cycles the transfer column through every unit type, wrapping from the
                        // last back to peasants.
                        if (islandResourceIndex < IslandConquestCanvas.shipTroops.length - 1) {
                            islandResourceIndex++;
                        } else {
                            islandResourceIndex = 0;
                        }
                        break;
                    case 8:
                        if (researchIndex < researchDescriptions.length - 1) {
                            researchIndex++;
                        } else {
                            researchIndex = 0;
                        }
                        break;
                }
                return;
            case -3:
            case 52:
                switch (screenState) {
                    case 5:
                        if (isBuildingAvailable(selectedUnit)) {
                            if (selectedSide == 0) {
                                selectedSide = 1;
                            } else {
                                selectedSide = 0;
                            }
                        }
                        break;
                    case 6:
                        // Moving left from the right column returns to the same left row but keeps
                        // the recorded source; pressing it in the left column records the current
                        // row again.
                        if (shipSlotState < 4) {
                            selectedShipSlot = shipSlotState;
                        }
                        if (shipSlotState >= 4) {
                            shipSlotState -= 4;
                        }
                        break;
                    case 7:
                        if (islandResourceIndex > 0) {
                            islandResourceIndex--;
                        } else {
                            islandResourceIndex = IslandConquestCanvas.shipTroops.length - 1;
                        }
                        break;
                    case 8:
                        if (researchIndex > 0) {
                            researchIndex--;
                        } else {
                            researchIndex = researchDescriptions.length - 1;
                        }
                        break;
                }
                return;
            case -2:
            case 56:
                if (screenState == 0) {
                    if (categoryIndex < categoryNames.length - 1) {
                        categoryIndex++;
                    } else {
                        categoryIndex = 0;
                    }
                } else if (screenState == 1) {
                    if (buildingIndex < categoryBuildings[ship.islandType].length - 1) {
                        buildingIndex++;
                    } else {
                        buildingIndex = 0;
                    }
                } else if (screenState == 2) {
                    if (unitIndex < unitNames.length - 1) {
                        unitIndex++;
                    } else {
                        unitIndex = 0;
                    }
                } else if (screenState == 6) {
                    // Up and down wrap within the column the cursor is in: 4 to 7 on the right and
                    // 0 to 3 on the left, so a vertical move never switches columns.
                    if (shipSlotState > 3) {
                        if (shipSlotState < 7) {
                            shipSlotState++;
                        } else {
                            shipSlotState = 4;
                        }
                    } else if (shipSlotState < 3) {
                        shipSlotState++;
                    } else {
                        shipSlotState = 0;
                    }
                } else if (screenState == 7) {
                    // Moves one troop from the ship to the island, provided the ship has one and
                    // the island is below its troopCapacity limit; an empty ship slot is ignored
                    // silently.
                    if (IslandConquestCanvas.shipTroops[islandResourceIndex] > 0) {
                        if (ship.counts[islandResourceIndex] < IslandConquestCanvas.troopCapacity(ship, islandResourceIndex, IslandConquestCanvas.colonies)) {
                            IslandConquestCanvas.shipTroops[islandResourceIndex]--;
                            ship.counts[islandResourceIndex]++;
                        } else {
                            IslandConquestCanvas.showMessage("There is no space in the island!", 0, 50, -1, 1);
                        }
                    }
                }
                return;
            case -1:
            case 50:
                if (screenState == 0) {
                    if (categoryIndex > 0) {
                        categoryIndex--;
                    } else {
                        categoryIndex = categoryNames.length - 1;
                    }
                } else if (screenState == 1) {
                    if (buildingIndex > 0) {
                        buildingIndex--;
                    } else {
                        buildingIndex = categoryBuildings[ship.islandType].length - 1;
                    }
                } else if (screenState == 2) {
                    if (unitIndex > 0) {
                        unitIndex--;
                    } else {
                        unitIndex = unitNames.length - 1;
                    }
                } else if (screenState == 6) {
                    if (shipSlotState > 4) {
                        shipSlotState--;
                    } else if (shipSlotState == 4) {
                        shipSlotState = 7;
                    } else if (shipSlotState < 4) {
                        if (shipSlotState > 0) {
                            shipSlotState--;
                        } else {
                            shipSlotState = 3;
                        }
                    }
                } else if (screenState == 7) {
                    // Moves one troop from the island back to the ship, limited by the ship
                    // capacity formula described at unitCapacity; an empty island count is ignored
                    // silently.
                    if (ship.counts[islandResourceIndex] > 0) {
                        if (IslandConquestCanvas.shipTroops[islandResourceIndex] < IslandConquestCanvas.countFlagged(IslandConquestCanvas.colonies, resourceSlotIndex[islandResourceIndex]) * unitCapacity[islandResourceIndex]) {
                            IslandConquestCanvas.shipTroops[islandResourceIndex]++;
                            ship.counts[islandResourceIndex]--;
                        } else {
                            IslandConquestCanvas.showMessage("There is no space in the ship!", 0, 50, -1, 1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Trains one unit on the colony: it needs the cost and the training building, then room below
     * troopCapacity. The capacity check comes after the cost check but before payCost, so a full
     * colony is never charged.
     */
    private static void tryBuildUnit(AnimationState ship, int unitIndex2) {
        if (canAfford(unitIndex2, IslandConquestCanvas.shipResources, unitBuildCosts) && isBuildingAvailable(unitIndex2)) {
            if (ship.counts[unitIndex2] < IslandConquestCanvas.troopCapacity(ship, unitIndex2, IslandConquestCanvas.colonies)) {
                payCost(unitIndex2, IslandConquestCanvas.shipResources, unitBuildCosts);
                ship.counts[unitIndex2]++;
            } else {
                IslandConquestCanvas.showMessage("There is no space in the island!", 0, 50, -1, 1);
            }
        } else if (isBuildingAvailable(unitIndex2)) {
            IslandConquestCanvas.showMessage("It is not enough resources for construction!", 0, 50, -1, 1);
        }
    }

    /**
     * Checks each resource against one cost row and stops at the first shortfall. For example,
     * cost {100, 0, 0, 50} with resources {120, 0, 0, 40} fails on the last entry. resources must
     * be at least as long as the row.
     */
    public static boolean canAfford(int index, int[] resources, int[][] costTable) {
        for (int i = 0; i < costTable[index].length; i++) {
            if (resources[i] < costTable[index][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does no check of its own and can drive values negative, so each caller runs canAfford on the
     * same row first.
     */
    public static void payCost(int index, int[] resources, int[][] costTable) {
        for (int i = 0; i < costTable[index].length; i++) {
            resources[i] -= costTable[index][i];
        }
        // Sets hudDirty to 15, the same value the exchange sets after changing shipResources.
        IslandConquestCanvas.hudDirty = 15;
    }
}
