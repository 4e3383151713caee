/*
 * Runs a two-side, turn-based tile battle on a MIDP canvas, with a title sequence while mode is 0,
 * the map while mode is 1 and a separate BattleView while mode is 2. On each tick, update
 * dispatches on mode and then on the numeric phase field, which steps through unit selection,
 * action menus, attack and heal targeting, in-map fight and heal animations, recruiting and stage
 * changes; paint mirrors the same states. onMenuItem receives the text of a chosen menu line,
 * matches it against textTable entries and sets the next phase. The static units and dialogs
 * Vectors, moveGrid and specialTiles are shared by input handling, the AI controller and painting.
 * Progress and sound flags persist in record stores, and the constructor creates one MIDI player
 * per musicNames entry, which playMusic switches between.
 */
package sword;

import app.telvodor.AnimatedSprite;
import app.telvodor.GameCanvas;
import app.telvodor.BaseScreen;
import app.telvodor.TileLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registers itself as the listener of each player loadMusic creates, so playerUpdate can restart
 * or stop the current track when it reaches its end.
 */
public class BattleScreen extends BaseScreen implements PlayerListener  {
    /**
     * Combat view shown while mode is 2; updateCombat drops it once its phase reaches -1.
     */
    BattleView combatScreen;
    /**
     * Intro step for mode 0: 0 shows the two loading backgrounds, 1 waits for the opening label to
     * close, and 2 means the title menu has been opened.
     */
    public byte stage = 0;
    /**
     * Cursor slide state for handleMoveInput: 0 reads held directions, 1 is sliding toward the
     * next tile.
     */
    public byte moveState = 0;
    public byte phase = 0;
    public byte previousPhase = 0;
    /**
     * cursorPos is in map pixels and cursorTile in tiles. setCursor writes both so they describe
     * the same tile, except while handleMoveInput is in the middle of a slide.
     */
    public int[] cursorPos = new int[2];
    public byte[] cursorTile = new byte[2];
    /**
     * Per-tick pixel step of the cursor slide on each axis: -14, 0 or 14.
     */
    public int[] moveDelta = new int[2];
    public int cursorIndex = -1;
    public TileLayer map = null;
    /**
     * Each Popup in this Vector is updated at the end of update (outside mode 2) and painted last
     * by paint, so it appears above the map, units and panels.
     */
    public static Vector dialogs = new Vector();
    public Popup popupMenu = null;
    public Popup hudPanel = null;
    public boolean scrolling = false;
    /**
     * Shared across map loads; resetUnits decides which units survive into the next map.
     */
    public static Vector units = new Vector();
    public Unit selectedUnit = null;
    /**
     * Indexed [row][column] and sized from map.cellSize in loadMap. Cells above zero are framed
     * while showingRange is set. computeReach, markRange and markNeighbors fill it, and
     * fillMoveGrid(0) clears it before each new overlay.
     */
    public byte[][] moveGrid = null;
    public boolean showingRange = false;
    /**
     * Pulsing colour of the range overlay, kept between 0x9f9f9f and 0xffffff by update.
     */
    public int shadeColor = 0;
    public int pendingCount = 0;
    /**
     * Added to shadeColor each tick. It starts at 0, so on the first tick after selectUnit sets
     * white the colour hits the upper bound and the step turns negative.
     */
    public int shadeStep = 0;
    /**
     * Path from the selected unit to the cursor, as byte[] {column, row} entries from buildPath;
     * painted only while showingRange is set.
     */
    public Vector moveHighlight = null;
    /**
     * Units affected by the current choice: for an attack, every unit from attackTargets; for a
     * heal, the single unit on the chosen cell.
     */
    public Unit[] targets = null;
    /**
     * Candidate cells {column, row} for the attack or heal target. targetCellIndex cycles through
     * them in phases 6 and 7 and wraps at both ends.
     */
    public byte[][] targetCells = null;
    public boolean abilityPreview = false;
    public byte targetCellIndex = 0;
    /**
     * Map pixel position of the selected unit before its last move, restored by undoMove.
     */
    public short prevX = 0;
    public short prevY = 0;
    public Popup infoPanel = null;
    public Popup confirmMenu = null;
    /**
     * Above zero while the recruit screen is open. Until it returns to zero, player map input, the
     * HUD panel and automatic turn ending are held back.
     */
    public int subState = 0;
    public String[] textTable = null;
    Image unitSprite = null;
    /**
     * Base tile {column, row} per side, set by loadMap from sprite-table kinds 16 and 17. A column
     * of -1 means that side has no base, and paint skips it.
     */
    public byte[][] basePositions = {
        { -1, -1 }, { -1, -1 }};
    /**
     * One entry per side. loadMap resets both to 1000, endTurn adds 30 per owned special tile each
     * round, and recruiting subtracts Unit.cost of the kind bought.
     */
    public int[] funds = {
        1000, 1000
    };
    /**
     * One recruit per side per round: set by a purchase, checked by buildMenuOptions and the
     * recruit screen, and cleared by endTurn when side 1 ends.
     */
    public boolean[] recruited = {
        false, false
    };
    /**
     * Full rounds played; endTurn increments it only when side 1 finishes.
     */
    public int turn = 0;
    /**
     * Side whose turn it is. update hands control to aiController while it is 1 and reads keys
     * while it is 0.
     */
    public byte currentSide = 0;
    public boolean busy = false;
    /**
     * While set, the cancel key in update can back out of phase 1, 6 or 7.
     */
    public boolean selectionActive = false;
    /**
     * Fight animation step: -1 plays the hit bursts, 0 to 6 shake the target, and 7 applies the
     * damage.
     */
    public int animFrame = 0;
    public AiPlayer aiController;
    public Random random = new Random();
    public static DigitFont frameSheet = null;
    public static DigitFont paletteSheet = null;
    /**
     * The unit of kind 0. The cursor and camera return to it when side 0's turn starts.
     */
    public Unit leaderUnit = null;
    public byte mapId = 0;
    DialogBox script = null;
  public boolean loading = false;
    public int menuIndex = 0;
    public int ticks = 0;
    public AnimatedSprite[] unitIcons;
    /**
     * 0: the attack itself, 1: the counterattack
     */
    public int fightPhase = 0;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    AnimatedSprite pointer;
    public Image titleImage = null;
    public Image bannerImage = null;
    public static DigitFont hudSheet = null;
    public AnimatedSprite selectionIcon;
    public AnimatedSprite endTurnIcon;
    public AnimatedSprite menuIcon;

    /**
     * Offset from text entry 83. update shows the entry once as a message and resets this field to
     * -1.
     */
    public int pendingMessage = -1;
    public Popup dialog;
    public int selectedIndex = 0;
    String[] menuItems = null;
    Vector damagePopups;
    public TextBox commandList;
    /**
     * First visible line of commandList on the recruit screen; updateRecruitScreen keeps it within
     * the wrapped text.
     */
    public int listScroll;
    public ChoiceGroup choiceGroup;
    public String[] dialogOptions = null;
    /**
     * [0] lets playMusic start a track, and [1] makes startAttack open the full BattleView for
     * attack type 1. They are stored as bits 0 and 1 of the settings record.
     */
    public static boolean[] soundSettings = {
        true, true
    };
    public Unit attacker;
    public Unit defender;
    public Vector specialTiles;
    /**
     * musicPlayers is indexed the same way, and each name is loaded from the resource "/" + name +
     * ".mid".
     */
    public static String[] musicNames = {
        "s0",
        "hit_enemy",
        "moving",
        "occupied",
        "menu"
    };
    /**
     * When set, update ends the turn by itself once no unit of the current side is left ready;
     * loadMap clears it.
     */
    public boolean autoEndTurn = false;
    public boolean endRequested;
    Image backgroundImage;

    /**
     * Indexed by mapId: how many unit kinds the recruit screen offers on that map, starting from
     * kind 1.
     */
    public static int[] recruitKindCounts = {
        1, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7,
    };

    /**
     * Sound flags are read before any music is loaded, and the first intro background stays up
     * until updateIntro replaces it.
     */
    public BattleScreen() {
        canvas = SwordIVMIDlet.gameCanvas;
        previousPhase = 0;
        subState = 0;
        phase = 0;
        mode = 0;
        stateTimer = 0;
        loadSettings();
        try {
            backgroundImage = Image.createImage("/001-ui60-01.png");
            
            stateTimer = 0;
        } catch (Exception e) {
        }
    loadAllMusic();
    }

    /**
     * Stage 0 counts ticks in stateTimer. At 20 it swaps to the second background; at 40 it loads
     * the resource bundle, text table and title assets, then opens the opening label and starts
     * the music. Stage 1 waits until dialog is null again and then opens the title menu.
     */
    public void updateIntro() {
        switch (stage) {
            case 0:
                stateTimer++;
                if (stateTimer == 20) {
                    try {
                        backgroundImage=null;
                        backgroundImage = Image.createImage("/001-ui60-02.png");
                    } catch (Exception e) {
                    }
                } else if (stateTimer >= 40) {
                    // Setting loading and forcing a synchronous repaint puts the loading message
                    // on screen before the slow load below blocks the thread.
                    loading = true;
                     canvas.repaint();
                    canvas.serviceRepaints();
                    backgroundImage = null;
                    System.gc();
                    // The animation, image and string-table lookups that follow come after this
                    // load and go through the same canvas.
                    SwordIVMIDlet.gameCanvas.loadFromResource("/1.bin");
                    try {
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }

                    selectionIcon = canvas.getAnimation(16).copy();
                    selectionIcon.setImage(canvas.getImage(selectionIcon.layer));
                    frameSheet = new DigitFont(canvas.getImage(2), 4);
                    paletteSheet = new DigitFont(canvas.getImage(4), 13);
                    // getText reads this table, so menuItems and dialogOptions can only be built
                    // once it is set.
                    textTable = canvas.readStringTable();
                    menuItems = new String[]{
                                getText(70), getText(71), getText(72), getText(73),
                                getText(74)
                            };
                    dialogOptions = new String[]{getText(103), getText(105)};
                    stateTimer = 0;
                    // Kept in dialog so that stage 1 can move on once dialog is null again.
                    dialog = Popup.createLabel(this, getText(75), null, -1);
                    playMusic(0, 0);
                    stage = 1;
                    loading=false;
                }
                break;
            case 1:
                if (dialog == null) {
                    stateTimer = 0;
                    stage = 2;
                    Popup.createMenu(this, menuItems, null, true);
                }
                break;
        }
    }

    /**
     * Stage 0 centres the loading background on screen. From stage 1 on, the title image is drawn
     * from the top-left corner.
     */
    public void paintIntro(Graphics g) {
        if (stage == 0) {
            g.drawImage(backgroundImage, (GameCanvas.screenWidth - backgroundImage.getWidth()) / 2, (GameCanvas.screenHeight - backgroundImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (stage >= 1) {
            g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        }
       

    }

    /**
     * Returns early when mode is already 1, so these assets are fetched once per entry into the
     * game. It must run before loadMap or loadState, because setCursor refreshes hudPanel, which
     * is created here.
     */
    public void initGame() {
        if (mode == 1) {
            return;
        }
        mode = 1;
        pointer = canvas.getAnimation(15).copy();
        pointer.setImage(canvas.getImage(pointer.layer));
        unitSprite = canvas.getImage(3);
        hudSheet = new DigitFont(canvas.getImage(5), 2);
        Unit.game = this;
        hudPanel = new Popup(this, (byte) 5);

        endTurnIcon = canvas.getAnimation(18).copy();
        endTurnIcon.setImage(canvas.getImage(endTurnIcon.layer));
        menuIcon = canvas.getAnimation(17).copy();
        menuIcon.setImage(canvas.getImage(menuIcon.layer));
        
    }

    /**
     * Maps other than 2 and 7 start with no units. On maps 2 and 7, units of kind 7 or below (the
     * kinds loadMap gives to side 0) are kept in their original order, and all other units are
     * dropped.
     */
    public void resetUnits() {
        if (mapId != 2 && mapId != 7) {
     units.removeAllElements();
            units = null;
            units = new Vector();
            return;
        }
        // on these maps the player's own units carry over
        Vector kept = new Vector();
        int idx = 0;
        while (idx < units.size()) {
            Unit u = (Unit) units.elementAt(idx);
            if (u.kind <= 7) {
                kept.addElement(u);
            }
            idx++;
        }
      units.removeAllElements();
        units = null;
        units = new Vector();
      idx = 0;
        while (idx < kept.size()) {
            units.addElement(kept.elementAt(idx));
            idx++;
        }
    }

    /**
     * Acts only on maps 2 and 7. Each kept unit of kind 7 or below is moved to a tile chosen by
     * findFreeTile, which searches around the base of currentSide; loadMap has already set
     * currentSide to 0.
     */
    public void prepareUnits() {
        if (mapId != 2 && mapId != 7) {
            return;
        }
        int idx = 0;
        while (idx < units.size()) {
            Unit u = (Unit) units.elementAt(idx);
            if (u.kind <= 7) {
                byte[] pos = findFreeTile();
                u.board = map;
                // Tile to pixel conversion: with 28-pixel tiles, tile (3, 2) becomes (84, 56).
                u.setPixelPosition(pos[0] * map.tileSize[0], pos[1] * map.tileSize[1]);
                if (u.kind == 0) {
                    // Kind 0 is the leader, so the cursor and camera start on it.
                    leaderUnit = u;
                    setCursor(u.column, u.row);
                    map.scrollToPoint(new int[] {
                                u.pixelX, u.pixelY
                            });
                }
            }
            idx++;
        }

    }

    /**
     * The order of steps matters. First side, funds and bases are reset, and resetUnits runs
     * before the new layer loads. Then moveGrid is sized [rows][columns] from the layer and each
     * sprite-table row is read. Finally carried units are placed, and a fresh AiPlayer and
     * DialogBox are created for the map.
     */
    public void loadMap(byte mapIndex) {
        mapId = mapIndex;
        currentSide = 0;
        selectedIndex = 0;
        funds[0] = 1000;
        funds[1] = 1000;
        basePositions[0][0] = -1;
        basePositions[0][1] = -1;
        basePositions[1][0] = -1;
        basePositions[1][1] = -1;
        resetUnits();
        moveGrid = null;
        map = canvas.loadTileLayer(mapIndex, GameCanvas.screenWidth,
                GameCanvas.screenHeight, 0, 0);
        map.scrollToPoint(new int[] {
                    0, 0
                });
        cursorIndex = map.tileAt(0, 0);
        unitSprite = canvas.getImage(3);
        moveGrid = new byte[map.cellSize[1]][map.cellSize[0]];
        specialTiles = new Vector();
        // Each row is {kind, column, row, buffer[0..3]}. Kinds 0 to 7 become side 0 units and 8 to
        // 14 side 1 units. Above 14, kind 16 marks side 0's base, 17 side 1's base and 18 an
        // unowned special tile; other kinds are ignored.
        short[][] entries = canvas.readSpriteTable(mapIndex);
        int idx = 0;
        while (idx < entries.length) {
            byte kind = (byte) entries[idx][0];
            byte side = (kind <= 7) ? (byte) 0 : 1;
            byte col = (byte) entries[idx][1];
            byte row = (byte) entries[idx][2];
            if (kind > 14) {
                switch (kind) {
                    case 16:
                        // For example, a row {16, 4, 9, ...} makes basePositions[0] equal to {4,
                        // 9}.
                        basePositions[0][0] = col;
                        basePositions[0][1] = row;
                        break;
                    case 17:
                        basePositions[1][0] = col;
                        basePositions[1][1] = row;
                        break;
                    case 18:
                        // Special tile entries are {column, row, owner}, where owner -1 is unowned
                        // and 0 or 1 is the side holding it.
                        specialTiles.addElement(new byte[] { col, row, -1 });
                        break;
                }
            } else {
                Unit u = Unit.create(kind, side, col, row);
                u.buffer[0] = (byte) entries[idx][3];
                u.buffer[1] = (byte) entries[idx][4];
                u.buffer[2] = (byte) entries[idx][5];
                u.buffer[3] = (byte) entries[idx][6];
                if (u.kind == 0) {
                    leaderUnit = u;
                    setCursor(u.column, u.row);
                    map.scrollToPoint(new int[] {
                                u.pixelX, u.pixelY
                            });
                }
            }
            idx++;
        }

        prepareUnits();
        aiController =null;
        aiController = new AiPlayer(this, mapIndex);
        script =null;
        script = new DialogBox(this, mapIndex);
        autoEndTurn = false;
    }

    /**
     * Returns the owner of the first special tile at the cell: -1 when unowned, 0 or 1 for a side,
     * or -2 when the cell is not a special tile.
     */
    public int getSpecialValue(int col, int row) {
        int i = 0;
        while (i < specialTiles.size()) {
            byte[] entry = (byte[]) specialTiles.elementAt(i);
            if (entry[0] == col && entry[1] == row) {
                return entry[2];
            }
            i++;
        }
        return -2;
    }

    /**
     * Uses the first row's length for every row, so moveGrid must be rectangular and have at least
     * one row.
     */
    public void fillMoveGrid(byte value) {
        int r = 0;
        while (r < moveGrid.length) {
            int c = 0;
            while (c < moveGrid[0].length) {
                moveGrid[r][c] = value;
                c++;
            }
            r++;
        }
    }

    /**
     * Enters phase 1: clears the grid, lets computeReach mark the reachable cells and starts the
     * overlay at white.
     */
    public void selectUnit(Unit unit) {
        busy = true;
        selectionActive = true;
        shadeColor = 0xffffff;
        phase = 1;
        fillMoveGrid((byte) 0);
        moveHighlight = null;
        unit.computeReach(moveGrid);
        showingRange = true;
        abilityPreview = false;
    }

    /**
     * Acts only in phase 3, the menu shown after a move. It puts the unit and cursor back on the
     * pixel position saved before the move and re-enters selection. With 28-pixel tiles, prevX 56
     * and prevY 84 put the cursor on tile (2, 3).
     */
    public void undoMove() {
        if (phase == 3) {
            setCursor(prevX / map.tileSize[0], prevY / map.tileSize[1]);
            selectedUnit.setPixelPosition(prevX, prevY);
            selectedUnit.computeReach(moveGrid);
            selectUnit(selectedUnit);
        }
    }

    /**
     * Side 0 gets the post-move menu (phase 3), built for the unit's tile with menuType 0. For
     * side 1, aiController's state is set to 4 instead.
     */
    public void openUnitMenu() {
        showingRange = false;
        abilityPreview = false;
        fillMoveGrid((byte) 0);
        if (currentSide == 0) {
            phase = 3;
            popupMenu = new Popup(this, (byte) 0);
            popupMenu.setLines(buildMenuOptions(selectedUnit.column,
                    selectedUnit.row, (byte) 0));
            popupMenu.height += 3;
            popupMenu.moveTo((byte) 4, 0, Graphics.TOP | Graphics.RIGHT);
        } else {
            aiController.state = 4;
        }
    }

    /**
     * Circular scan that starts at index + 1 and wraps. The index itself is examined last, so it
     * comes back only when no other unit of currentSide is ready (state != 2). A negative index, or
     * one past the last unit, starts the scan at 0, and -1 means nothing is ready. With 4 units
     * and index 2, the order is 3, 0, 1, 2.
     */
    public int findNextUnit(int index) {
        if (index < 0 || index >= units.size()) {
            index = units.size() - 1;
        }
        int start = index;
        do {
            ++index;
            if (index >= units.size()) {
                index = 0;
            }
            Unit u = (Unit) units.elementAt(index);
            if (u.state != 2 && u.side == currentSide) {
                return index;
            }
        } while (index != start);
        return -1;
    }

    public void endAction() {
        selectedUnit.endAction();
        // Passing selectedIndex - 1 starts the scan at selectedIndex itself, so that slot comes
        // first if it is still ready. With 4 units and selectedIndex 2, the order is 2, 3, 0, 1.
        selectedIndex = findNextUnit(selectedIndex - 1);
        phase = 0;
    }

    /**
     * Heal targeting (phase 7). targets[0] must exist; buildMenuOptions offers the heal entry only
     * when adjacentUnits is non-empty, and the cursor starts on that first unit.
     */
    public void showHealTargets(int col, int row) {
        fillMoveGrid((byte) 0);
        previousPhase = phase;
        phase = 7;
        showingRange = true;
        selectionActive = true;
        targetCellIndex = 0;
        targetCells = selectedUnit.friendlyNeighbors(col, row);
        selectedUnit.markNeighbors(moveGrid, col, row);
        targets = selectedUnit.adjacentUnits(col, row);
        setCursor(targets[0].column, targets[0].row);
        busy = true;
        abilityPreview = true;
    }

    /**
     * Attack targeting (phase 6). targetCells[0] must exist; buildMenuOptions offers the attack
     * entry only when rangeCells is non-empty. The cursor is not moved here, and paint hides it
     * during phase 6.
     */
    public void showAttackRange(int col, int row) {
        fillMoveGrid((byte) 0);
        previousPhase = phase;
        phase = 6;
        showingRange = true;
        selectionActive = true;
        targetCellIndex = 0;
        targetCells = selectedUnit.rangeCells(col, row);
        selectedUnit.markRange(moveGrid, col, row);
        targets = selectedUnit.attackTargets(targetCells[targetCellIndex][0],
                targetCells[targetCellIndex][1], selectedUnit.column, selectedUnit.row);
        busy = true;
        abilityPreview = true;
    }

    /**
     * Builds the action menu in display order. The base and capture checks use the unit's current
     * tile, while the range and target checks use (col, row). menuType 1 is the menu before moving
     * and ends with the move entry. menuType 0 is the menu after moving and ends with the entry
     * that calls endAction.
     */
    public String[] buildMenuOptions(int col, int row, byte menuType) {
        Vector options = new Vector();
        // Recruit appears only in the pre-move menu, and only when the unit stands on its side's
        // base, is that side's leader kind (0 for side 0, 8 for side 1), and the current side has
        // not recruited this round.
        if (selectedUnit.column == basePositions[selectedUnit.side][0]
                && selectedUnit.row == basePositions[selectedUnit.side][1]
                && selectedUnit.kind == (selectedUnit.side == 0 ? 0 : 8)
                && menuType == 1 && !recruited[currentSide]) {
            options.addElement(getText(2));
        }
        if (selectedUnit.rangeCells(col, row).length > 0) {
            options.addElement(getText(0));
        }
        // Heal requires an adjacent unit and a unit of kind 5, 8 or 12.
        if (selectedUnit.adjacentUnits(col, row).length > 0
                && (selectedUnit.kind == 5 || selectedUnit.kind == 8 || selectedUnit.kind == 12)) {
            options.addElement(getText(1));
        }
        // Capture requires the unit's tile to be a special tile that is unowned (-1) or held by
        // side 1, and the unit to be kind 0, 1, 2 or 5.
        if ((getSpecialValue(selectedUnit.column, selectedUnit.row) == -1
                || getSpecialValue(selectedUnit.column, selectedUnit.row) == 1)
                && (selectedUnit.kind == 0 || selectedUnit.kind == 1
                || selectedUnit.kind == 2 || selectedUnit.kind == 5)) {
            options.addElement(getText(106));
        }
        if (menuType == 1) {
            options.addElement(getText(3));
        } else if (menuType == 0) {
            options.addElement(getText(69));
        }
        String[] result = new String[options.size()];
        options.copyInto(result);
        return result;
    }

    /**
     * Gives every special tile entry at the cell to currentSide.
     */
    public void captureTile(int col, int row) {
        int i = 0;
        while (i < specialTiles.size()) {
            byte[] entry = (byte[]) specialTiles.elementAt(i);
            if (entry[0] == col && entry[1] == row) {
                entry[2] = currentSide;
            }
            i++;
        }
    }

    /**
     * Takes the first branch whose text matches the chosen line, so if two text entries are equal,
     * the order of the comparisons decides. After the branch runs, a non-null source menu is
     * dismissed unless the branch cleared closeMenu.
     */
    public void onMenuItem(int index, String item, Popup source) {
        boolean closeMenu = true;
        // Starts map 0: drops the title image, stops the title music and shows the loading
        // message, then runs initGame before loadMap.
        if (item.equals(getText(70))) {
            titleImage = null;
            currentSide = 0;
            mapId = 0;
            stopMusic(0);
            loading = true;
            canvas.repaint();
            canvas.serviceRepaints();
            initGame();
            loadMap((byte) 0);
            loading = false;
            mode = 1;
            phase = 0;
        } else if (item.equals(getText(73))) {
            // The submenu and the menu that opened it are linked both ways. The last argument is
            // true only when the opening menu has no parent.
            Popup sub = Popup.createMenu(this, new String[]{getText(108), getText(109), getText(110)}, source, source.parent == null);
            sub.parent = source;
            source.child = sub;
        } else if (item.equals(getText(3))) {
            selectUnit(selectedUnit);
        } else if (item.equals(getText(69))) {
            endAction();
        } else if (item.equals(getText(0))) {
            showAttackRange(cursorTile[0], cursorTile[1]);
        } else if (item.equals(getText(1))) {
            showHealTargets(cursorTile[0], cursorTile[1]);
        } else if (item.equals(getText(106))) {
            // The capture ends the unit's action. phase is set to 50 after endAction (which sets
            // phase 0), so update waits for the prompt to close.
            captureTile(selectedUnit.column, selectedUnit.row);
            dialog = Popup.createPrompt(this, getText(107), null, 20);
            endAction();
            phase = 50;
        } else if (item.equals(getText(2))) {
            // Raising subState stops map input. The description box starts on text entry 96, and
            // the seven icons are copied from animations 1 to 7.
            subState++;
            commandList = new TextBox(GameCanvas.screenWidth * 2 / 3 - 25, 80, 5);
            commandList.wrap(getText(96), font);
            listScroll = 0;
            phase = 20;
            unitIcons = new AnimatedSprite[7];
            for (int i = 0; i < 7; i++) {
                unitIcons[i] = canvas.getAnimation(i + 1).copy();
                unitIcons[i].setImage(canvas.getImage(unitIcons[i].layer));
            }
        } else if (item.equals(getText(9))) {
            // Ends the turn: the prompt text depends on the side, and update calls endTurn in
            // phase 8 once the prompt is closed.
            phase = 8;
            if (currentSide == 0) {
                dialog = Popup.createPrompt(this, getText(77), null, 20);
            } else {
                dialog = Popup.createPrompt(this, getText(76), null, 20);
            }
        } else if (item.equals(getText(6)) || item.equals(getText(72))) {
            canvas.showMessage("帮助",
                    "\u6e38\u620f\u8bf4\u660e\uff1a\n\u8bf7\u6309\u4e0a\u4e0b\u952e\u7ffb\u9875\u3002\n\u8fd9\u662f\u4e00\u4e2aSLG\u6218\u68cb\u7c7b\u7684\u6e38\n\u620f\u3002\u5728\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u9700\n\u8981\u8fd0\u7528\u826f\u597d\u7684\u7b56\u7565\uff0c\u5229\n\u7528\u5175\u79cd\u76f8\u514b\u7684\u7279\u70b9\uff0c\u5c06\n\u654c\u4eba\u7684\u90e8\u961f\u5168\u90e8\u6d88\u706d\uff0c\n\u5e2e\u52a9\u4e3b\u4eba\u516c\u6c34\u955c\uff0c\u6700\u7ec8\n\u5c06\u90aa\u6076\u7684\u9ed1\u706b\u9f99\u6d88\u706d\uff0c\n\u62ef\u6551\u4eba\u7c7b\u4e16\u754c\u3002\n\n\u5185\u5bb9\u8bf4\u660e\uff1a\n1\uff0e\t\u8f6e\u5230\u73a9\u5bb6\u79fb\u52a8\u56de\u5408\uff0c\n\u73a9\u5bb6\u53ef\u4ee5\u63a7\u5236\u81ea\u5df1\u7684\n\u5175\uff0c\u8fdb\u884c\u79fb\u52a8\u3001\u653b\u51fb\u3001\n\u6062\u590d\u7b49\u52a8\u4f5c\u3002\u6bcf\u4e2a\u5175\u6bcf\n\u56de\u548c\u53ea\u80fd\u8fdb\u884c\u4e00\u6b21\u52a8\u4f5c\n\u3002\u51b3\u5b9a\u7ed3\u675f\u5f53\u524d\u56de\u5408\u540e\n\uff0c\u6309\u51fa\u83dc\u5355\uff0c\u9009\u62e9\u2018\u7ed3\n\u675f\u56de\u5408\u2019\u7684\u9009\u9879\u3002\n2\uff0e\t\u5728\u6218\u6597\u4e2d\uff0c\u73a9\u5bb6\u53ef\u4ee5\n\u5efa\u9020\u81ea\u5df1\u7684\u90e8\u961f\u3002\u53ea\u6709\n\u6c34\u955c\u7ad9\u5728\u9635\u8425\u4e0a\u65f6\uff0c\u624d\n\u4f1a\u51fa\u73b0\u5efa\u9020\u90e8\u961f\u7684\u547d\u4ee4\n\u3002\u73a9\u5bb6\u6700\u591a\u53ef\u4ee5\u62e5\u67093\n0\u4e2a\u90e8\u961f\u3002\n\n\u6e38\u620f\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u53f3\u8f6f\u952e\u662f\u9ed8\u8ba4\u7684\u786e\u5b9a\u952e\n\u5de6\u8f6f\u952e\u662f\u9ed8\u8ba4\u7684\u53d6\u6d88\u952e\n5\u5411\u64cd\u7eb5\u6746\uff0c\u53ef\u4ee5\u63a7\u5236\u4e0a\n\u4e0b\u5de6\u53f3\u79fb\u52a8\u3002\u4e2d\u95f4\u7684\u786e\n\u8ba4\u952e\uff0c\u4e5f\u6709\u786e\u5b9a\u7684\u529f\u80fd\n\u6570\u5b57\u952e[2][4][8][6]\uff0c\u5206\u522b\u53ef\n\u4ee5\u63a7\u5236\u4e0a\u5de6\u4e0b\u53f3\u7684\u79fb\u52a8\n\n\u7248\u672c\u53f7\uff1a1.0.7\n\u5ba2\u670d\u7535\u8bdd: 000-00000000\n\u5ba2\u670dmail\uff1asupport@game.example\n");
            // Keeps its menu open after the message is shown.
            closeMenu = false;
        } else if (item.equals(getText(10))) {
            Popup.createChoiceMenu(this);
        } else if (item.equals(getText(11))) {
            // If saving fails, the exception is swallowed and no confirmation is shown.
            try {
                saveRecord("save", saveState());
                Popup.createPrompt(this, getText(79), null, 20);
                phase = 0;
            } catch (Exception e) {
            }
        } else if (item.equals(getText(71))) {
            try {
                // loadRecord throws when no save store exists, which leads to the prompt in the
                // catch block. initGame runs before loadState, and setCursor afterwards refreshes
                // cursorIndex and the HUD for the saved tile.
                byte[] data = loadRecord("save");
                loading = true;
                stopMusic(0);
                canvas.repaint();
                canvas.serviceRepaints();
                initGame();
                loadState(data);
                setCursor(cursorTile[0], cursorTile[1]);
                loading = false;
            } catch (Exception e) {
                Popup.createPrompt(this, "没有已存储的游戏", null, 20).child = source;
            }
        } else if (item.equals(getText(12)) || item.equals(getText(74))) {
            quitGame();
        } else if (item.equals(getText(108))) {
            Popup sub = Popup.createMenu(this, new String[]{getText(90), getText(91)}, source, false);
            sub.selected = soundSettings[0] ? 0 : 1;
            sub.parent = source;
            source.child = sub;
        } else if (item.equals(getText(90))) {
            boolean wasOn = soundSettings[0];
            soundSettings[0] = true;
            saveSettings();
            // Title music restarts only at the title screen after the intro, and only when music
            // was off before this choice.
            if (mode == 0 && stage >= 1 && wasOn != soundSettings[0]) {
                playMusic(0, 0);
            }
        } else if (item.equals(getText(91))) {
            soundSettings[0] = false;
            saveSettings();
            stopCurrentMusic();
        } else if (item.equals(getText(109))) {
            Popup sub = Popup.createMenu(this, new String[]{getText(111), getText(112)}, source, false);
            sub.selected = soundSettings[1] ? 0 : 1;
            sub.parent = source;
            source.child = sub;
        } else if (!item.equals(getText(110))) {
            if (item.equals(getText(111))) {
                soundSettings[1] = true;
                saveSettings();
            } else if (item.equals(getText(112))) {
                soundSettings[1] = false;
                saveSettings();
            }
        }
        if (closeMenu && source != null) {
            source.setDismissed(true);
            // At the title, a settings menu that opens no further menu hands the title menu back.
            if (mode == 0 && source.child == null && source.lines != menuItems) {
                Popup.createMenu(this, menuItems, null, true);
            }
        }
    }

    /**
     * Phase 10: once the prompt closes, update moves on to the next map.
     */
    public void finishStage() {
        phase = 10;
        dialog = Popup.createPrompt(this, getText(78), null, 20);
    }

    /**
     * Keeps one record per store. When the store holds exactly one record, record 1 is
     * overwritten; otherwise the data is added, which gives it record ID 1 in a new store. The
     * store is closed even if writing fails.
     */
    public void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() != 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * loadState reads these fields back in the same order: mapId, turn (int), currentSide, cursor
     * column and row, and selectedIndex as a byte. Next come a count and the funds ints, then a
     * count and the recruited flags. Then the unit count (int) and, per unit, kind, side, column,
     * row, health, experience (int), level, state and buffer. Last come script.step (short),
     * selectedIndex again as an int, the special tile count with their 3-byte entries, and
     * autoEndTurn. With two sides that is 25 bytes before the first unit. A field added here must
     * be read at the same position in loadState.
     */
    public byte[] saveState() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(mapId);
        out.writeInt(turn);
        out.writeByte(currentSide);
        out.writeByte(cursorTile[0]);
        out.writeByte(cursorTile[1]);
        out.writeByte(selectedIndex);
        // Literal counts of 2 come before the funds ints and the recruited flags, and loadState
        // sizes both arrays from these bytes.
        out.writeByte(2);
        for (int i = 0; i < funds.length; i++) {
            out.writeInt(funds[i]);
        }
        out.writeByte(2);
        for (int i = 0; i < recruited.length; i++) {
            out.writeBoolean(recruited[i]);
        }
        out.writeInt(units.size());
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            out.writeByte(u.kind);
            out.writeByte(u.side);
            out.writeByte(u.column);
            out.writeByte(u.row);
            out.writeByte(u.health);
            out.writeInt(u.experience);
            out.writeByte(u.level);
            out.writeByte(u.state);
            // The raw buffer bytes follow with no length, so loadState reads as many bytes as the
            // newly created unit's buffer holds.
            out.write(u.buffer, 0, u.buffer.length);
        }
        out.writeShort(script.step);
        // selectedIndex is stored a second time as an int, and loadState keeps this later value.
        out.writeInt(selectedIndex);
        out.writeByte(specialTiles.size());
        for (int i = 0; i < specialTiles.size(); i++) {
            byte[] entry = (byte[]) specialTiles.elementAt(i);
            out.write(entry, 0, entry.length);
        }
        out.writeBoolean(autoEndTurn);
        byte[] result = bytes.toByteArray();
        out.close();
        return result;
    }

    /**
     * loadMap runs first to rebuild the tile layer, bases, specialTiles, script and aiController
     * for the saved map. The saved funds, flags, units, tile owners and script progress then
     * replace what the map data set. Units start from a fresh Vector, and their pixel positions
     * are recomputed from column and row.
     */
    public void loadState(byte[] data) throws Exception {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        mapId = in.readByte();
        // loadMap must come first: it rebuilds the map, script and specialTiles that later fields
        // overwrite, and it sets a cursor position that the next lines replace.
        loadMap(mapId);
        turn = in.readInt();
        currentSide = in.readByte();
        cursorTile[0] = in.readByte();
        cursorTile[1] = in.readByte();
        cursorPos[0] = cursorTile[0] * map.tileSize[0];
        cursorPos[1] = cursorTile[1] * map.tileSize[1];
        map.scrollToPoint(cursorPos);
        selectedIndex = in.readByte();
        byte fundCount = in.readByte();
        funds = new int[fundCount];
        for (int i = 0; i < fundCount; i++) {
            funds[i] = in.readInt();
        }
        byte flagCount = in.readByte();
        recruited = new boolean[flagCount];
        for (int i = 0; i < flagCount; i++) {
            recruited[i] = in.readBoolean();
        }
        units = new Vector();
        int unitCount = in.readInt();
        for (int i = 0; i < unitCount; i++) {
            Unit u = Unit.create(in.readByte(), in.readByte(), in.readByte(), in.readByte());
            u.health = in.readByte();
            u.experience = (short) in.readInt();
            u.level = in.readByte();
            // Pixel position is rebuilt from the saved tile.
            u.pixelX = (short) (u.column * map.tileSize[0]);
            u.pixelY = (short) (u.row * map.tileSize[1]);
            u.state = in.readByte();
            in.read(u.buffer, 0, u.buffer.length);
            if (u.kind == 0) {
                leaderUnit = u;
            }
        }
        // script exists here because loadMap created it above; only its progress is restored.
        script.step = in.readShort();
        selectedIndex = in.readInt();
        byte tileCount = in.readByte();
        specialTiles = new Vector();
        for (int i = 0; i < tileCount; i++) {
            byte[] entry = new byte[3];
            in.read(entry, 0, entry.length);
            specialTiles.addElement(entry);
        }
        autoEndTurn = in.readBoolean();
    }

    /**
     * Opening with create set to false makes a missing store throw, so callers handle the no-save
     * case in their catch blocks.
     */
    public byte[] loadRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Bit i of the first byte sets soundSettings[i], so a stored byte of 2 turns music off and the
     * second flag on. If no settings store exists, the defaults stay.
     */
    public void loadSettings() {
        try {
            byte[] data = loadRecord("settings");
            for (int i = 0; i < soundSettings.length; i++) {
                soundSettings[i] = (data[0] & 1 << i) != 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reverses loadSettings: both flags on store 3, and music off with the second flag on stores
     * 2.
     */
    public void saveSettings() {
        try {
            byte[] data = new byte[1];
            for (int i = 0; i < soundSettings.length; i++) {
                if (soundSettings[i]) {
                    data[0] |= 1 << i;
                }
            }
            saveRecord("settings", data);
        } catch (Exception e) {
        }
    }

    /**
     * An index past the end of the table gives null.
     */
    public String getText(int index) {
        if (index < textTable.length) {
            return textTable[index];
        }
        return null;
    }

    /**
     * updateHeal counts the animation in stateTimer.
     */
    public void startHeal() {
        phase = 14;
    }

    /**
     * The check reads stateTimer before incrementing it, so starting from 0 the heal lands on the
     * 22nd call. It adds 20 health to targets[0] with a cap of 100 (90 becomes 100), clears
     * targeting and ends the action.
     */
    public void updateHeal() {
        if (stateTimer++ > 20) {
            targets[0].health += 20;
            if (targets[0].health > 100) {
                targets[0].health = 100;
            }
            targetCellIndex = 0;
            targetCells = null;
            fillMoveGrid((byte) 0);
            targets = null;
            endAction();
            stateTimer = 0;
            phase = 0;
        }
    }

    /**
     * Draws the number 20 above the healed unit, rising one pixel per stateTimer tick.
     */
    public void paintHealEffect(Graphics g) {
        int[] coords = {
            targets[0].pixelX, targets[0].pixelY
        };
        int[] local = map.toLocal(coords);
        if (targets[0].pixelX % 28 == 1) {
            BattleView.drawNumber(20, local[0] - 1, local[1] - stateTimer, g, 0, paletteSheet);
        } else {
            BattleView.drawNumber(20, local[0] + 1, local[1] - stateTimer, g, 0, paletteSheet);
        }
    }

    /**
     * Takes one of two paths. For attack type 1 with soundSettings[1] on, it opens the BattleView
     * against foes[0] only (mode 2). Otherwise prepareFight computes damage for every target, and
     * the in-map animation runs in phase 13 starting at fightPhase 0.
     */
    public void startAttack(Unit unit, Unit[] foes) {
        if (Unit.attackType[unit.kind] == 1 && soundSettings[1]) {
            targetCellIndex = 0;
            targetCells = null;
            fillMoveGrid((byte) 0);
            combatScreen = new BattleView(selectedUnit, foes[0], this);
            mode = 2;
        } else {
            prepareFight();
            targetCellIndex = 0;
            targetCells = null;
            fillMoveGrid((byte) 0);
            phase = 13;
            fightPhase = 0;
        }
    }

    /**
     * Waits until the combat view reports phase -1, then copies health back, removes dead units,
     * returns to mode 1 and finishes the action. endFight runs before combatScreen is cleared.
     */
    public void updateCombat() {
        if (combatScreen.phase == -1) {
            combatScreen.syncHp();
            if (combatScreen.attacker.health <= 0) {
                units.removeElement(combatScreen.attacker);
            }
            if (combatScreen.defender.health <= 0) {
                units.removeElement(combatScreen.defender);
            }
            mode = 1;
            endFight();
            combatScreen = null;
            stopMusic(1);
            return;
        }
        combatScreen.update();
    }

    /**
     * The left panel holds the selected kind's picture, name, cost, stats and description. The
     * right column shows funds on top and the kind icons below in two columns; on a 240-pixel
     * screen it starts at x 148. Entry menuIndex is unit kind menuIndex + 1, which indexes cost,
     * statTable, range and the name texts from entry 55.
     */
    public void paintRecruitScreen(Graphics g) {
        int leftWidth = GameCanvas.screenWidth * 2 / 3 - 12;
        int rightWidth = GameCanvas.screenWidth / 3 + 12;
        int panelX = GameCanvas.screenWidth * 2 / 3 - 12;
        BattleView.drawPanel(0, 0, leftWidth, GameCanvas.screenHeight, g, frameSheet, 0xc0c0c0);
        BattleView.drawPanel(panelX, 0, rightWidth + 1, 45, g, frameSheet, 0xc0c0c0);
        BattleView.drawPanel(panelX, 45, rightWidth + 1, GameCanvas.screenHeight - 40, g, frameSheet, 0xc0c0c0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.drawString(getText(54), panelX + 10, 8, Graphics.TOP | Graphics.LEFT);
        BattleView.drawNumber(funds[currentSide], panelX + 10, font.getBaselinePosition() + 12, g, 0, paletteSheet);
        for (int i = 0; i < recruitKindCounts[mapId]; i++) {
            // Entry i sits in column i % 2 and row i / 2 of the icon grid.
            int x = panelX + i % 2 * (map.tileSize[0] + 3) + 6;
            int y = 48 + i / 2 * (map.tileSize[1] + 8) + 5;
            unitIcons[i].paint(g, x, y);
        }
        int selX = panelX + menuIndex % 2 * (map.tileSize[0] + 3) + 6 - 4;
        int selY = 48 + menuIndex / 2 * (map.tileSize[1] + 8) + 10;
        selectionIcon.paint(g, selX, selY);
        unitIcons[menuIndex].paint(g, 5, 8);
        BattleView.drawNumber(Unit.cost[menuIndex + 1], 35, font.getBaselinePosition() + 16, g, 0, paletteSheet);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.drawString(getText(menuIndex + 1 + 54), 35, 8, Graphics.TOP | Graphics.LEFT);
        int lineHeight = font.getBaselinePosition() + 5;
        g.drawString(getText(93), 8, 22 + lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(getText(94), 8, 22 + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(getText(95), 8, 22 + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
        BattleView.drawNumber(Unit.statTable[menuIndex + 1][0][0], panelX - 8 - 14, 27 + lineHeight, g, 0, paletteSheet);
        BattleView.drawNumber(Unit.statTable[menuIndex + 1][0][1], panelX - 8 - 14, 27 + 2 * lineHeight, g, 0, paletteSheet);
        BattleView.drawNumber(Unit.range[menuIndex + 1], panelX - 8 - 7, 27 + 3 * lineHeight, g, 0, paletteSheet);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        commandList.paintLines(listScroll, g, 10, 110, 2);
    }

    /**
     * Scans the box around currentSide's base, clipped to the map, row by row. It returns the
     * first cell at exactly this Manhattan distance that holds no unit, is not a special tile and
     * is passable, or null when no cell qualifies.
     */
    public byte[] findTileAtDistance(int distance) {
        byte col = basePositions[currentSide][0];
        byte row = basePositions[currentSide][1];
        byte dist = (byte) distance;
        int minRow = row - dist;
        if (minRow < 0) {
            minRow = 0;
        }
        int maxRow = row + dist;
        if (maxRow >= map.cellSize[1]) {
            maxRow = map.cellSize[1] - 1;
        }
        int minCol = col - dist;
        if (minCol < 0) {
            minCol = 0;
        }
        int maxCol = col + dist;
        if (maxCol >= map.cellSize[0]) {
            maxCol = map.cellSize[0] - 1;
        }
        int ty = minRow;
        while (ty <= maxRow) {
            int tx = minCol;
            while (tx <= maxCol) {
                int delta = Math.abs(ty - row) + Math.abs(tx - col);
                int tileIdx = map.tileAt(tx * map.tileSize[0], ty * map.tileSize[1]);
                // Passability is one bit per tile index in terrainFlags; tile index 13 is bit 5 of
                // byte 1.
                boolean passable = (Unit.terrainFlags[tileIdx >> 3] & 1 << (tileIdx % 8)) != 0;
                if (delta == dist && getUnitAt(tx, ty) == null &&
                        getSpecialValue(tx, ty) == -2 && passable) {
                    return new byte[] {
                               (byte) tx, (byte) ty
                           };
                }
                tx++;
            }
            ty++;
        }
        return null;
    }

    /**
     * Tries distance 1, 2, and so on while the distance fits within both map dimensions, so the
     * nearest free tile wins and the base tile itself is never chosen. Returns null if nothing is
     * found.
     */
    public byte[] findFreeTile() {
        int dist = 1;
        do {
            byte[] result = findTileAtDistance(dist);
            if (result != null) {
                return result;
            }
            dist++;
        } while (dist <= map.cellSize[0] && dist <= map.cellSize[1]);
        return null;
    }

    /**
     * Recruit screen (phase 20): recruitKindCounts[mapId] entries laid out in two columns, where
     * entry i is unit kind i + 1.
     */
    public void updateRecruitScreen() {
        selectionIcon.advance();
        // Returns to the map and lowers subState.
        if (canvas.isActionPressed(2048)) { //取消键
            phase = 0;

            subState--;
            return;
        }
        if (canvas.isActionPressed(256)) {
            // Scrolls the description only while more lines remain than fit on one page.
            if (commandList.lines.size() - listScroll > commandList.linesPerPage) {
                listScroll++;
            }
        } else if (canvas.isActionPressed(64)) {
            if (listScroll > 0) {
                listScroll--;
            }
        } else if (canvas.isActionPressed(1)) {
            // Moves one row up in the two-column grid and wraps: with 5 entries, index 1 becomes 4
            // and index 0 becomes 3.
            menuIndex -= 2;
            if (menuIndex == -2) {
                menuIndex = recruitKindCounts[mapId] - 2;
                if (menuIndex < 0) {
                    menuIndex = 0;
                }
            }
            if (menuIndex == -1) {
                menuIndex = recruitKindCounts[mapId] - 1;
            }
            commandList.wrap(getText(96 + menuIndex), font);
            listScroll = 0;
        } else if (canvas.isActionPressed(2)) {
            // Moves one row down and wraps: with 5 entries, index 3 becomes 0 and index 4 becomes
            // 1. With a single entry, the index stays at 0.
            menuIndex += 2;
            if (menuIndex == recruitKindCounts[mapId]) {
                menuIndex = 0;
            }
            if (menuIndex == recruitKindCounts[mapId] + 1) {
                menuIndex = 1;
                if (recruitKindCounts[mapId] == 1) {
                    menuIndex = 0;
                }
            }
            commandList.wrap(getText(96 + menuIndex), font);
            listScroll = 0;
        } else if (canvas.isActionPressed(4)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = recruitKindCounts[mapId] - 1;
            }
            commandList.wrap(getText(96 + menuIndex), font);
            listScroll = 0;
        } else if (canvas.isActionPressed(8)) {
            menuIndex++;
            if (menuIndex >= recruitKindCounts[mapId]) {
                menuIndex = 0;
            }
            commandList.wrap(getText(96 + menuIndex), font);
            listScroll = 0;
        }
        // Confirm is ignored while a prompt is open. A purchase checks side 0's funds and recruit
        // flag, places kind menuIndex + 1 on the nearest free tile around currentSide's base, ends
        // the leader's action and closes the screen. Otherwise prompt 84 is shown.
        if ((canvas.isActionPressed(16) || canvas.isActionPressed(1024)) && (dialog == null)) {
            if (funds[0] >= Unit.cost[menuIndex + 1] && recruited[0] != true) {
                phase = 0;
                funds[0] = funds[0] - Unit.cost[menuIndex + 1];
                byte[] pos = findFreeTile();
                Unit.create((byte) (menuIndex + 1), (byte) 0, pos[0], pos[1]);
                setCursor(pos[0], pos[1]);
                recruited[0] = true;
                endAction();
                subState--;
            } else {
                dialog = Popup.createPrompt(this, getText(84), null, 20);
            }
        }
    }

    /**
     * Calls canvas.quit, then closes every music player.
     */
    public void quitGame() {
        canvas.quit();
        closeAllMusic();
    }

    /**
     * In mode 2, updateCombat gets the whole tick and dialogs are not updated. In mode 1, the
     * script and any pending message run first, then the special phases in order. Only when none
     * of them is active does the AI run for side 1, or player input run for side 0 outside the
     * recruit screen.
     */
    public void update() {
        System.gc();
        if (mode == 2) {
            updateCombat();
            return;
        }
        if (mode == 0) {
            updateIntro();
        } else {
            script.update();
            if (pendingMessage != -1) {
                Popup.createMessage(this, getText(83 + pendingMessage));
                pendingMessage = -1;
            }
            if (phase == 20) {
                updateRecruitScreen();
            } else if (phase == 8) {
                if (dialog == null) {
                    stateTimer = 0;
                    endTurn();
                    phase = 0;
                }
            } else if (phase == 9) {
                if (dialog == null) {
                    phase = 0;
                    endAction();
                }
            } else if (phase == 13) {
                updateFightAnim();
            } else if (phase == 14) {
                updateHeal();
            } else if (phase == 10) {
                // After map 9, the ending message is shown (phase 11). Otherwise the loading
                // message is forced on screen, dialogs are cleared and the next map loads.
                if (dialog == null) {
                    mapId++;
                    if (mapId > 9) {
                        autoEndTurn = false;
                        phase = 11;
                    } else {
                        loading = true;
                        canvas.repaint();
                        canvas.serviceRepaints();
                        map = null;
                        dialogs.removeAllElements();
                        loadMap(mapId);
                        loading = false;
                        phase = 0;
                        stateTimer = 0;
                    }
                }
            } else if (phase == 11) {
                // after the last map: back to the title screen
                if (stateTimer++ > 20) {
                    try {
                        titleImage = Image.createImage("/title.png");
                    } catch (Exception e) {
                    }
                    mode = 0;
                    phase = 0;
                    units.removeAllElements();
                    dialogs.removeAllElements();
                    previousPhase = 0;
                    subState = 0;
                    aiController = null;
                    specialTiles = null;
                    map = null;
                    backgroundImage = null;
                    stateTimer = 0;
                    // With stage set to 1, updateIntro reopens the title menu once this label is
                    // closed.
                    dialog = Popup.createLabel(this, getText(75), null, -1);
                    playMusic(0, 0);
                    stage = 1;
                }
            } else if (phase == 50) {
                if (dialog == null) {
                    phase = 0;
                }
            } else if (currentSide == 1) {
                aiController.runStateMachine();
            } else if (subState == 0) {
                if (phase == 0) {
                    handleMoveInput();
                    // Action 64 in phase 0 shows prompt 78 and enters phase 10, the same steps
                    // finishStage takes.
                    if (canvas.isActionPressed(64)) {
                        dialog = Popup.createPrompt(this, getText(78), null, 20);
                        phase = 10;
                    }
                    // Jumps the cursor and camera to the unit in slot selectedIndex, then advances
                    // selectedIndex to the next ready unit of the current side.
                    if (canvas.isActionPressed(512) && selectedIndex >= 0) {
                        Unit u = (Unit) units.elementAt(selectedIndex);
                        setCursor(u.column, u.row);
                        map.scrollToPoint(new int[] {
                                    u.pixelX, u.pixelY
                                });
                        selectedIndex = findNextUnit(selectedIndex);
                    }
                    // Confirm is ignored while the camera is still scrolling. A side-0 unit in
                    // state 0 gets the pre-move menu, and any other tile gets the general menu.
                    if ((canvas.isActionPressed(16) || canvas.isActionPressed(1024)) && !scrolling) {
                        selectedUnit = getUnitAt(cursorTile[0], cursorTile[1]);
                        if (selectedUnit != null && selectedUnit.side == 0 && selectedUnit.state == 0) {
                            String[] options = buildMenuOptions(cursorTile[0], cursorTile[1], (byte) 1);
                            // When the move entry is the only option, the unit goes straight to
                            // selection without a menu.
                            if (options.length > 1) {
                                popupMenu = new Popup(this, (byte) 0);
                                popupMenu.setLines(options);
                                popupMenu.moveTo((byte) 8, 0, Graphics.TOP | Graphics.RIGHT);
                                playMusic(4, 1);
                                popupMenu.height += 4;
                            } else {
                                selectUnit(selectedUnit);
                            }
                        } else {
                            selectedUnit = null;
                            String[] options = {
                                getText(9), getText(6), getText(10), getText(11), getText(12)
                            };
                            playMusic(4, 1);
                            popupMenu = new Popup(this, (byte) 0);
                            popupMenu.setLines(options);
                            popupMenu.moveTo((byte) 8, 0, Graphics.TOP | Graphics.RIGHT);
                            popupMenu.height += 3;
                        }
                    }
                } else if (phase == 1) {
                    handleMoveInput();
                    // Accepts a reachable empty tile or the unit's own tile, which means staying
                    // put. prevX and prevY keep the start for undoMove.
                    if ((canvas.isActionPressed(16) || canvas.isActionPressed(1024))
                            && (moveGrid[cursorTile[1]][cursorTile[0]] > 0 && getUnitAt(cursorTile[0], cursorTile[1]) == null
                            || getUnitAt(cursorTile[0], cursorTile[1]) == selectedUnit)) {
                        prevX = selectedUnit.pixelX;
                        prevY = selectedUnit.pixelY;
                        selectedUnit.moveTo(cursorTile[0], cursorTile[1]);
                        moveHighlight = null;
                        showingRange = false;
                        abilityPreview = false;
                        phase = 2;
                    }
                    if (showingRange) {
                        // Uses the cursor's current pixel position, so the path follows the cursor
                        // during its slide.
                        byte col = (byte) (cursorPos[0] / map.tileSize[0]);
                        byte row = (byte) (cursorPos[1] / map.tileSize[1]);
                        if (moveGrid[row][col] > 0 && selectedUnit != null) {
                            moveHighlight = selectedUnit.buildPath(selectedUnit.column, selectedUnit.row, col, row);
                        }
                    }
                } else if (phase == 6 || phase == 7) {
                    // Codes 1 and 4 select the previous cell, and 2 and 8 the next, wrapping at
                    // both ends. Phase 6 recomputes the attack targets, while phase 7 takes the
                    // unit on the cell.
                    if (canvas.isActionPressed(1) || canvas.isActionPressed(4)) {
                        targetCellIndex--;
                        if (targetCellIndex < 0) {
                            targetCellIndex = (byte) (targetCells.length - 1);
                        }
                        setCursor(targetCells[targetCellIndex][0], targetCells[targetCellIndex][1]);
                        if (phase == 6) {
                            targets = selectedUnit.attackTargets(targetCells[targetCellIndex][0],
                                    targetCells[targetCellIndex][1], selectedUnit.column, selectedUnit.row);
                        } else {
                            targets = new Unit[] {
                                getUnitAt(targetCells[targetCellIndex][0], targetCells[targetCellIndex][1])
                            };
                        }
                    }
                    if (canvas.isActionPressed(2) || canvas.isActionPressed(8)) {
                        targetCellIndex++;
                        if (targetCellIndex >= targetCells.length) {
                            targetCellIndex = 0;
                        }
                        setCursor(targetCells[targetCellIndex][0], targetCells[targetCellIndex][1]);
                        if (phase == 6) {
                            targets = selectedUnit.attackTargets(targetCells[targetCellIndex][0],
                                    targetCells[targetCellIndex][1], selectedUnit.column, selectedUnit.row);
                        } else {
                            targets = new Unit[] {
                                getUnitAt(targetCells[targetCellIndex][0], targetCells[targetCellIndex][1])
                            };
                        }
                    }
                    if (canvas.isActionPressed(16) || canvas.isActionPressed(1024)) {
                        if (phase == 6) {
                            startAttack(selectedUnit, targets);
                        }
                        if (phase == 7) {
                            startHeal();
                        }
                    }
                }
            }
            if (showingRange) {
                // pulse the highlight colour between the two bounds
                shadeColor += shadeStep;
                // Each channel moves by 0x0f per tick, so going down from 0xff it takes 7 ticks to
                // reach 0x9f or below, where it clamps and turns around.
                if (shadeColor >= 0xffffff) {
                    shadeColor = 0xffffff;
                    shadeStep = -0x0f0f0f;
                } else if (shadeColor <= 0x9f9f9f) {
                    shadeColor = 0x9f9f9f;
                    shadeStep = 0x0f0f0f;
                }
            }
            // The HUD panel is kept up only in phase 0 of the map with the recruit screen closed;
            // in every other state it is dismissed.
            if (mode == 1 && phase == 0 && subState == 0) {
                hudPanel.refresh();
                if (hudPanel.state == 3) {
                    hudPanel.moveTo((byte) 4, 0, 0);
                }
            } else if (subState > 0) {
                hudPanel.setDismissed(true);
            } else if (hudPanel.state != 3) {
                hudPanel.setDismissed(true);
            }
            if (canvas.isActionPressed(2048) && selectionActive) {
                // Cancelling during selection drops the unit, clears the overlay and returns the
                // cursor to the unit's tile.
                if (phase == 1) {
                    phase = 0;
                    fillMoveGrid((byte) 0);
                    moveHighlight = null;
                    setCursor(selectedUnit.column, selectedUnit.row);
                    selectedUnit = null;
                    busy = false;
                    selectionActive = false;
                }
                // Returns to the phase saved by showAttackRange or showHealTargets and re-shows the
                // unit menu.
                if (phase == 6 || phase == 7) {
                    targetCellIndex = 0;
                    targetCells = null;
                    fillMoveGrid((byte) 0);
                    phase = previousPhase;
                    popupMenu.moveTo((byte) 4, 0, Graphics.TOP | Graphics.RIGHT);
                    setCursor(selectedUnit.column, selectedUnit.row);
                    selectionActive = false;
                }
            }
            // Every unit advances each tick, and units at zero health or below are removed.
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.elementAt(i);
                u.advance();
                if (u.health <= 0) {
                    units.removeElement(u);
                }
            }
            // A unit is ready when its state is not 2 and it belongs to the current side. With
            // none ready, phase 8 ends the turn once the prompt closes.
            if (subState <= 0 && autoEndTurn) {
                boolean anyReady = false;
                for (int i = 0; i < units.size(); i++) {
                    Unit u = (Unit) units.elementAt(i);
                    if (u.state != 2 && u.side == currentSide) {
                        anyReady = true;
                    }
                }
                if (!anyReady && units.size() > 0) {
                    phase = 8;
                    if (currentSide == 0) {
                        dialog = Popup.createPrompt(this, getText(77), null, 20);
                    } else {
                        dialog = Popup.createPrompt(this, getText(76), null, 20);
                    }
                }
            }
            // The camera follows the cursor on every map tick.
            scrollCameraToCursor();
        }
        for (int i = 0; i < dialogs.size(); i++) {
            ((Popup) dialogs.elementAt(i)).update();
        }
    }

    /**
     * Clears targeting and ends the acting unit's action. When that unit is on side 1,
     * aiController's state is set to 6.
     */
    public void endFight() {
        targetCellIndex = 0;
        targetCells = null;
        fillMoveGrid((byte) 0);
        targets = null;
        endAction();
        if (selectedUnit.side == 1) {
            aiController.state = 6;
        }
    }

    /**
     * Takes map pixel coordinates. It replaces damagePopups with three hit bursts at fixed offsets
     * inside the tile, each starting at a different age so they stagger.
     */
    public void buildFightPoints(int x, int y) {
        damagePopups = new Vector();
        int[][] positions = {
            {
                10, 10
            },
            {
                28, 14
            },
            {
                20, 30
            }
        };
        int[] offsets = {
            0, -4, -6
        };
        int i = 0;
        while (i < 3) {
            int[] coords = {
                x, y
            };
            coords = map.toLocal(coords);
            HitBurst burst = new HitBurst(coords[0] + positions[i][0],
                    coords[1] + positions[i][1]);
            burst.age = offsets[i];
            damagePopups.addElement(burst);
            i++;
        }
    }

    /**
     * Damage for each target goes into buffer[3], capped at the target's current health, so a
     * target with 15 health taking 20 damage records 15. animFrame -1 starts the burst stage, and
     * the hit sound plays.
     */
    public void prepareFight() {
        animFrame = -1;
        int i = 0;
        while (i < targets.length) {
            targets[i].buffer[3] = (byte) BattleView.damage(selectedUnit,
                    targets[i]);
            if (targets[i].health - targets[i].buffer[3] < 0) {
                targets[i].buffer[3] = targets[i].health;
            }
            // Each call replaces damagePopups, so with several targets only the last target's
            // bursts remain.
            buildFightPoints(targets[i].pixelX, targets[i].pixelY);
            i++;
        }
        playMusic(1, 1);
    }

    /**
     * Within each fightPhase, animFrame -1 runs the hit bursts until all expire and frames 0
     * to 6 shake. Frame 7 subtracts buffer[3], credits it through addDamage and clears it.
     */
    public void updateFightAnim() {
        if (fightPhase == 0) {
            if (animFrame == -1) {
                int i = 0;
                while (i < damagePopups.size()) {
                    HitBurst burst = (HitBurst) damagePopups.elementAt(i);
                    burst.advance();
                    if (burst.expired) {
                        damagePopups.removeElement(burst);
                    }
                    i++;
                }
                if (damagePopups.size() == 0) {
                    animFrame = 0;
                }
            } else if (animFrame == 7) {
                int i = 0;
                while (i < targets.length) {
                    // Frames 0 to 6 move the target by -1, +2, -2, +2, -2, +2, -2, a net of -1,
                    // which this +1 cancels.
                    targets[i].pixelX++;
                    targets[i].health -= targets[i].buffer[3];
                    addDamage(selectedUnit, targets[i].buffer[3]);
                    if (targets[i].health <= 0) {
                        units.removeElement(targets[i]);
                    }
                    targets[i].buffer[3] = 0;
                    i++;
                }
                // melee units that survive strike back
                if (Unit.attackType[selectedUnit.kind] == 1 &&
                        Unit.attackRange[selectedUnit.kind] == 1) {
                    if (targets[0] != null) {
                        if (selectedUnit != null) {
                            if (targets[0].health > 0) {
                                playMusic(1, 1);
                                // Roles swap for the counterattack: the first target strikes the
                                // unit that acted. The damage is computed and capped the same way,
                                // and then the defender's own bursts start.
                                attacker = targets[0];
                                defender = selectedUnit;
                                fightPhase = 1;
                                animFrame = -1;
                                defender.buffer[3] = (byte) BattleView.damage(
                                        attacker, defender);
                                if (defender.health - defender.buffer[3] < 0) {
                                    defender.buffer[3] = defender.health;
                                }
                                buildFightPoints(defender.pixelX,
                                        defender.pixelY);
                                return;
                            }
                        }
                    }
                }
                // Without a counterattack, the fight ends after the first exchange.
                endFight();
            } else {
                int i = 0;
                while (i < targets.length) {
                    if (animFrame == 0) {
                        targets[i].pixelX--;
                    } else if (animFrame % 2 != 0) {
                        targets[i].pixelX += 2;
                    } else {
                        targets[i].pixelX -= 2;
                    }
                    i++;
                }
                animFrame++;
            }
        } else if (fightPhase == 1) {
            if (animFrame == -1) {
                int i = 0;
                while (i < damagePopups.size()) {
                    HitBurst burst = (HitBurst) damagePopups.elementAt(i);
                    burst.advance();
                    if (burst.expired) {
                        damagePopups.removeElement(burst);
                    }
                    i++;
                }
                if (damagePopups.size() == 0) {
                    animFrame = 0;
                }
            } else if (animFrame == 7) {
                // Counterattack damage is applied and credited to the first target, and then the
                // fight ends.
                defender.pixelX++;
                defender.health -= defender.buffer[3];
                addDamage(attacker, defender.buffer[3]);
                if (defender.health <= 0) {
                    units.removeElement(defender);
                }
                defender.buffer[3] = 0;
                attacker = null;
                defender = null;
                endFight();
            } else {
                if (animFrame == 0) {
                    defender.pixelX--;
                } else if (animFrame % 2 != 0) {
                    defender.pixelX += 2;
                } else {
                    defender.pixelX -= 2;
                }
                animFrame++;
            }
        }
    }

    /**
     * Accumulates damage dealt into experience. level becomes the highest index from 4 down to 0
     * whose threshold is reached, and below levelPoints[0] it stays unchanged. Kind 8 never
     * accumulates.
     */
    public void addDamage(Unit unit, int amount) {
        if (unit.kind == 8) {
            return;
        }
        unit.experience += amount;
        int i = 4;
        while (i >= 0) {
            if (unit.experience >= Unit.levelPoints[i]) {
                unit.level = (byte) i;
                return;
            }
            i--;
        }
    }

    /**
     * Copies the Vector's elements in order.
     */
    public Unit[] toUnitArray(Vector vec) {
        Unit[] result = new Unit[vec.size()];
        int i = 0;
        while (i < vec.size()) {
            result[i] = (Unit) vec.elementAt(i);
            i++;
        }
        return result;
    }

    /**
     * Mirrors updateFightAnim: bursts while animFrame is negative, then the damage number above
     * each hit unit, rising one pixel per frame.
     */
    public void paintFight(Graphics g) {
        if (fightPhase == 0) {
            if (animFrame < 0) {
                int i = 0;
                while (i < damagePopups.size()) {
                    ((HitBurst) damagePopups.elementAt(i)).paint(g);
                    i++;
                }
            } else {
                int i = 0;
                while (i < targets.length) {
                    int[] coords = {
                        targets[i].pixelX, targets[i].pixelY
                    };
                    coords = map.toLocal(coords);
                    if (targets[i].pixelX % 28 == 1) {
                        BattleView.drawNumber(targets[i].buffer[3], coords[0] - 1,
                                coords[1] - animFrame, g, 0, paletteSheet);
                    } else {
                        BattleView.drawNumber(targets[i].buffer[3], coords[0] + 1,
                                coords[1] - animFrame, g, 0, paletteSheet);
                    }
                    i++;
                }
            }
        } else if (fightPhase == 1) {
            if (animFrame < 0) {
                int i = 0;
                while (i < damagePopups.size()) {
                    ((HitBurst) damagePopups.elementAt(i)).paint(g);
                    i++;
                }
            } else {
                int[] coords = {
                    defender.pixelX, defender.pixelY
                };
                coords = map.toLocal(coords);
                if (defender.pixelX % 28 == 1) {
                    BattleView.drawNumber(defender.buffer[3], coords[0] - 1,
                            coords[1] - animFrame, g, 0, paletteSheet);
                } else {
                    BattleView.drawNumber(defender.buffer[3], coords[0] + 1,
                            coords[1] - animFrame, g, 0, paletteSheet);
                }
            }
        }
    }

    /**
     * Converts tile to pixels using the tile size, then refreshes the tile index under the cursor
     * and the HUD; hudPanel must already exist. With 28-pixel tiles, tile (3, 2) becomes (84, 56).
     */
    public void setCursor(int col, int row) {
        cursorPos[0] = col * map.tileSize[0];
        cursorPos[1] = row * map.tileSize[1];
        cursorTile[0] = (byte) col;
        cursorTile[1] = (byte) row;
        cursorIndex = map.tileAt(cursorPos[0], cursorPos[1]);
        hudPanel.refresh();
    }

    public void paintFightScreen(Graphics g) {
        combatScreen.paint(g);
    }

    /**
     * Clears the screen to black and draws one line of white text, centred horizontally and
     * vertically by font height.
     */
    public void paintMessage(Graphics g, String text) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        g.drawString(text, GameCanvas.screenWidth / 2,
                (GameCanvas.screenHeight - font.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Drawing order: loading and ending messages replace everything, and mode 2 draws only the
     * combat view. Otherwise it draws the map, bases, special tiles, highlights, units, cursor,
     * fight numbers, script and recruit panel, with dialogs on top.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        if(loading){
               paintMessage(g, "读取中……");
            return;
        }
        if (phase == 11) {
            paintMessage(g, getText(87));
            return;
        }
        if (mode == 2) { //战斗场景
            paintFightScreen(g);
            return;
        }
        if (mode == 0) {
            paintIntro(g);
        } else {
            if (map != null) {
                map.drawBackground(g);
                int i = 0;
                while (i < basePositions.length) {
                    // Bases are cut from the same sheet as special tiles, shifted by (i + 1) * 28
                    // pixels under a 28-pixel clip. Side 0 shows the second frame, side 1 the
                    // third, and special tiles the first.
                    if (basePositions[i][0] >= 0) {
                        int[] pos = {
                            basePositions[i][0] * map.tileSize[0],
                            basePositions[i][1] * map.tileSize[1]
                        };
                        pos = map.toLocal(pos);
                        int xOff = (i + 1) * 28;
                        g.setClip(pos[0], pos[1], 28, 28);
                        g.drawImage(unitSprite, pos[0] - xOff, pos[1],
                                Graphics.TOP | Graphics.LEFT);
                    }
                    i++;
                }
                int idx = 0;
                while (idx < specialTiles.size()) {
                    byte[] entry = (byte[]) specialTiles.elementAt(idx);
                    int[] pos = {
                        entry[0] * map.tileSize[0], entry[1] * map.tileSize[1]
                    };
                    pos = map.toLocal(pos);
                    g.setClip(pos[0], pos[1], 28, 28);
                    g.drawImage(unitSprite, pos[0], pos[1],
                            Graphics.TOP | Graphics.LEFT);
                    // An owned special tile gets a wedge near its upper right, coloured by its
                    // owner.
                    if (entry[2] >= 0) {
                        paintWedgeColor(g, pos[0] + 21, pos[1] - 4, 1,
                                (entry[2] == 0) ? 0xff0000 : 0x8000ff);
                    }
                    idx++;
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            g.setClip(0, 0, canvas.getWidth(),
                    canvas.getHeight());
            // During attack or heal targeting, only the red channel of the pulse is used.
            if (abilityPreview) {
                g.setColor(shadeColor & 0xff0000);
            } else {
                g.setColor(shadeColor);
            }
            g.setClip(0, 0, canvas.getWidth(),
                    canvas.getHeight());
            int i = 0;
            // Each marked cell gets a 24-pixel square outline of 2-pixel lines, inset 2 pixels
            // inside the tile.
            while (i < moveGrid.length) {
                int col = 0;
                while (col < moveGrid[0].length) {
                    if (moveGrid[i][col] > 0 && showingRange) {
                        int[] pos = {
                            col * map.tileSize[0], i * map.tileSize[1]
                        };
                        pos = map.toLocal(pos);
                        paintHighlight(g, -1, pos[0] + 2, pos[1] + 2,
                                24, 24, 2);
                    }
                    col++;
                }
                i++;
            }
            if (moveHighlight != null) {
                byte[][] highlights = new byte[moveHighlight.size()][];
                moveHighlight.copyInto(highlights);
                i = 0;
                while (i < highlights.length) {
                    if (showingRange) {
                        // Path cells use the pulse masked to the red and green bits of 0xffc800.
                        g.setColor(shadeColor & 0xffc800);
                        int[] pos = {
                            highlights[i][0] * map.tileSize[0],
                            highlights[i][1] * map.tileSize[1]
                        };
                        pos = map.toLocal(pos);
                        paintHighlight(g, -1, pos[0] + 2, pos[1] + 2,
                                24, 24, 2);
                    }
                    i++;
                }
            }
            // The current target cell is framed in blue, and in phase 6 each attack target is
            // framed in cyan.
            if (targetCells != null && targetCells.length > 0) {
                g.setColor(0xff);
                int[] pos = {
                    targetCells[targetCellIndex][0] * map.tileSize[0],
                    targetCells[targetCellIndex][1] * map.tileSize[1]
                };
                pos = map.toLocal(pos);
                paintHighlight(g, 0xff, pos[0] + 2, pos[1] + 2,
                        24, 24, 2);
            }
            if (targets != null && targets.length > 0) {
                if (phase == 6) {
                    i = 0;
                    while (i < targets.length) {
                        g.setColor(0xffff);
                        int[] pos = {
                            targets[i].pixelX, targets[i].pixelY
                        };
                        pos = map.toLocal(pos);
                        paintHighlight(g, 0xffff, pos[0] + 2, pos[1] + 2,
                                24, 24, 2);
                        i++;
                    }
                }
            }
            i = 0;
            while (i < units.size()) {
                ((Unit) units.elementAt(i)).paint(g);
                i++;
            }
            // The cursor is hidden during attack targeting.
            if (phase != 6 && map != null) {
                paintCursorIcon(g);
            }
            if (phase == 13) {
                paintFight(g);
            }
            if (phase == 14) {
                paintHealEffect(g);
            }
            script.paint(g);
            if (phase == 20) {
                paintRecruitScreen(g);
            }
        }
        int j = 0;
        while (j < dialogs.size()) {
            ((Popup) dialogs.elementAt(j)).paint(g);
            j++;
        }
    }

    /**
     * Draws the same wedge in black.
     */
    public static void paintWedge(Graphics g, int x, int y, int angle) {
        paintWedgeColor(g, x, y, angle, 0);
    }

    public static void paintWedgeColor(Graphics g, int x, int y, int angle, int color) {
        g.setColor(color);
        // Each case fills the part of a 60-degree wedge of a 50-pixel circle that falls inside a
        // 9-pixel strip near the centre. The result is a small triangle with its point at (x, y).
        // Angle 0 widens to the right, 1 to the left, 2 downward and 3 upward. Any other
        // value draws nothing.
        switch (angle) {
            case 0:
            case 1:
                g.setClip(x - 25 + ((angle == 0) ? 25 : 18), y - 25, 9, 50);
                g.fillArc(x - 25, y - 25, 50, 50,
                        (angle == 0) ? -30 : 150, 60);
                break;
            case 2:
            case 3:
                g.setClip(x - 25, y - 25 + ((angle == 2) ? 25 : 18), 50, 9);
                g.fillArc(x - 25, y - 25, 50, 50,
                        (angle == 2) ? -120 : 60, 60);
                break;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * State 0 turns held directions into a 14-pixel step per axis, with zero at a map edge, and
     * enters state 1 whenever any direction is held. State 1 adds the step each tick and snaps
     * with setCursor after tileSize / 14 ticks, so with 28-pixel tiles, two ticks move one tile. A
     * later direction check overwrites an earlier one on the same axis unless the cursor is on
     * that edge.
     */
    public void handleMoveInput() {
        pointer.advance();
        switch (moveState) {
            case 0:
                moveDelta[0] = moveDelta[1] = 0;
                if (canvas.isActionHeld(1)) {
                    if (cursorPos[1] > 0) {
                        moveDelta[1] = -14;
                    }
                    moveState = 1;
                }
                if (canvas.isActionHeld(2)) {
                    if (cursorPos[1] < (map.cellSize[1] - 1) * map.tileSize[1]) {
                        moveDelta[1] = 14;
                    }
                    moveState = 1;
                }
                if (canvas.isActionHeld(4)) {
                    if (cursorPos[0] > 0) {
                        moveDelta[0] = -14;
                    }
                    moveState = 1;
                }
                if (canvas.isActionHeld(8)) {
                    if (cursorPos[0] < (map.cellSize[0] - 1) * map.tileSize[0]) {
                        moveDelta[0] = 14;
                    }
                    moveState = 1;
                }
                if (moveState != 0) {
                    stateTimer = 0;
                }
                break;
            case 1:
                stateTimer++;
                cursorPos[0] += moveDelta[0];
                cursorPos[1] += moveDelta[1];
                if (stateTimer >= map.tileSize[0] / 14) {
                    setCursor(cursorPos[0] / map.tileSize[0],
                            cursorPos[1] / map.tileSize[1]);
                    cursorIndex = map.tileAt(cursorPos[0], cursorPos[1]);
                    moveState--;
                }
                break;
        }
    }

    /**
     * Takes screen coordinates and allows one tile of margin on each side: with a 240-pixel width
     * and 28-pixel tiles, x from -28 to 267 counts as on screen.
     */
    public boolean isOnScreen(int x, int y) {
        if (x >= -map.tileSize[0] && x < GameCanvas.screenWidth + map.tileSize[0] &&
                y >= -map.tileSize[1] && y < GameCanvas.screenHeight + map.tileSize[1]) {
            return true;
        }
        return false;
    }

    /**
     * Draws a hollow rectangle from four strips of the given border width, after resetting the
     * clip to the full screen. A color of -1 keeps the current colour.
     */
    void paintHighlight(Graphics g, int color, int x, int y, int w, int h, int border) {
        if (color != -1) {
            g.setColor(color);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(x, y, border, h);
        g.fillRect(x, y + (h - border), w, border);
        g.fillRect(x + (w - border), y, border, h);
        g.fillRect(x, y, w, border);
    }

    /**
     * Converts the cursor's map pixels to screen pixels before drawing the pointer.
     */
    void paintCursorIcon(Graphics g) {
        g.setColor(0xff0000);
        int[] pos = map.toLocal(cursorPos);
        pointer.paint(g, pos[0], pos[1]);
    }

    /**
     * Moves the camera target toward cursorPos on each axis, by 14 pixels while more than one tile
     * away and then by 7. With 28-pixel tiles and dx 35, the steps are 14, 7, 7, 7. scrolling
     * stays true until both axes match.
     */
    void scrollCameraToCursor() {
        if (map == null) {
            return;
        }
        int dx = cursorPos[0] - map.target[0];
        int dy = cursorPos[1] - map.target[1];
        if (dx == 0 && dy == 0) {
            scrolling = false;
            return;
        }
        scrolling = true;
        int speedX = Math.abs(dx);
        if (speedX != 0) {
            if (speedX > map.tileSize[0]) {
                speedX = 14;
            } else {
                speedX = 7;
            }
        }
        int speedY = Math.abs(dy);
        if (speedY != 0) {
            if (speedY > map.tileSize[1]) {
                speedY = 14;
            } else {
                speedY = 7;
            }
        }
        speedX = (dx > 0) ? speedX : -speedX;
        speedY = (dy > 0) ? speedY : -speedY;
        map.scrollTo(map.target[0] + speedX, map.target[1] + speedY);
    }

    /**
     * A kind of -1 matches any kind, and the side must match. Results keep the units' order.
     */
    public Unit[] getUnitsByType(byte kind, byte side) {
        Vector result = new Vector();
        int i = 0;
        while (i < units.size()) {
            Unit u = (Unit) units.elementAt(i);
            if ((kind == -1 || u.kind == kind) && u.side == side) {
                result.addElement(u);
            }
            i++;
        }

        return toUnitArray(result);
    }

    /**
     * Returns the first unit found on the tile, or null.
     */
    public Unit getUnitAt(int col, int row) {
        int i = 0;
        while (i < units.size()) {
            Unit u = (Unit) units.elementAt(i);
            if (u.column == col && u.row == row) {
                return u;
            }
            i++;
        }

        return null;
    }

    /**
     * True when a special tile at the cell is unowned or held by a side other than currentSide.
     */
    public boolean isSpecialAvailable(int col, int row) {
        int i = 0;
        while (i < specialTiles.size()) {
            byte[] entry = (byte[]) specialTiles.elementAt(i);
            if (entry[0] == col && entry[1] == row && entry[2] != -2 &&
                    entry[2] != currentSide) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Only when side 1 ends does the round close. turn rises, and each owned special tile pays its
     * owner 30, so two tiles give 60. Units standing on a special tile of their own side get
     * restore(20), every unit's state resets to 0, and both recruit flags clear.
     */
    public void endTurn() {
        if (currentSide == 1) {
            turn++;
            int i = 0;
            while (i < specialTiles.size()) {
                byte[] entry = (byte[]) specialTiles.elementAt(i);
                if (entry[2] >= 0) {
                    funds[entry[2]] += 30;
                }
                i++;
            }
            i = 0;
            while (i < units.size()) {
                Unit u = (Unit) units.elementAt(i);
                if (getSpecialValue(u.column, u.row) == u.side) {
                    u.restore(20);
                }
                u.state = 0;
                i++;
            }
            recruited[0] = false;
            recruited[1] = false;
        }
        // The side then flips, and side 0 starts on the leader. findNextUnit(0) scans from slot 1,
        // so slot 0 is checked last.
        currentSide = (byte) ((currentSide + 1) % 2);
        if (currentSide == 0) {
            setCursor(leaderUnit.column, leaderUnit.row);
            map.scrollToPoint(new int[] {
                        leaderUnit.pixelX, leaderUnit.pixelY
                    });
        }
        moveHighlight = null;
        fillMoveGrid((byte) 0);
        showingRange = false;
        if (currentSide == 0) {
            selectedIndex = findNextUnit(0);
        }
        // aiController's state and subState restart for the new side.
        if (aiController != null) {
            aiController.state = 0;
        }
        subState = 0;
    }

    /**
     * Title music is stopped only when leaving from the title screen.
     */
    public void onLeave() {
        if (mode == 0) {
            stopMusic(0);
        }
    }

    public void resumeMusic() {
        if (mode == 0 && stage >= 1 && soundSettings[0]) {
            playMusic(0, 0);
        }
    }

   /**
    * Static, so playMusic and stopMusic work without an instance. musicLoops is the shared repeat
    * count that playerUpdate reads.
    */
   public static Player[] musicPlayers;
    public static Player currentMusic;
    public static int musicLoops = 0;

    /**
     * A missing or unreadable file leaves that slot null and prints the stack trace. The volume is
     * set to 90 when the player offers a volume control.
     */
    public void loadMusic(int index)   {
        try {
            String path = "/" + musicNames[index] + ".mid";
            InputStream is = getClass().getResourceAsStream(path);
            musicPlayers[index] = Manager.createPlayer(is, "audio/midi");
            musicPlayers[index].realize();
            musicPlayers[index].addPlayerListener(this);
            VolumeControl vc = (VolumeControl) musicPlayers[index].getControl("VolumeControl");
            if (vc != null) vc.setLevel(90);
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }

    public void loadAllMusic() {
        musicPlayers = new Player[musicNames.length];
        for (int i = 0; i < musicNames.length; i++)  {
            loadMusic(i);
        }
    }

    /**
     * The current track is stopped and released before the music flag is checked, so with music
     * off any playing track still ends. A positive loop is how many times the track restarts after
     * its first play.
     */
    public static void playMusic(int index, int loop) {
        try  {
            if (currentMusic != null)  {
                currentMusic.stop();
                currentMusic.deallocate();
                currentMusic = null;
            }
            if(!soundSettings[0]) return;

            currentMusic = musicPlayers[index];
            musicLoops = loop;
            // non-positive loop counts repeat forever
            if (loop <= 0) musicLoops = -1;
            currentMusic.start();
        }catch (Exception e) {
          e.printStackTrace();
      }
    }

    /**
     * Stops and releases this player even when it is not the current one, and clears currentMusic
     * only if it is.
     */
    public static void stopMusic(int index){
      try  {
        musicPlayers[index].stop();
                musicPlayers[index].deallocate();
                if (currentMusic == musicPlayers[index]) currentMusic = null;
            }  catch (Exception e)  {
        e.printStackTrace();
            }
    }

    public static void stopCurrentMusic() {
        try
        {
            if (currentMusic != null)
            {
                currentMusic.stop();
                currentMusic.deallocate();
                currentMusic = null;
            }
        } catch (Exception e) {
        }
    }

    public void closeMusic(int index) {
        try
        {
            if (musicPlayers[index] != null)
            {
                musicPlayers[index].close();
                musicPlayers[index] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes every slot in turn; closeMusic skips slots that are already null.
     */
    public void closeAllMusic() {
        for (int i = 0;i < musicPlayers.length; i++) closeMusic(i);
    }

    /**
     * At end of media, a musicLoops of 0 stops and releases the current track, -1 restarts it
     * indefinitely, and a positive count restarts it and counts down. So playMusic(1, 1) plays the
     * track twice before stopping.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        try
        {
            // The event string is compared by reference with the END_OF_MEDIA constant.
            if (event == PlayerListener.END_OF_MEDIA)
            {
                if (musicLoops == 0) {
                    if (currentMusic != null) {
                        currentMusic.stop();
                        currentMusic.deallocate();
                        currentMusic = null;
                    }
                } else if (musicLoops == -1) {
                    player.start();
                } else if (musicLoops > 0) {
                    musicLoops--;
                    player.start();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
