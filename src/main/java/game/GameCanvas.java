/*
 * Runs the game screen as a state machine: subState chooses which branch of update reads input and
 * which branch of paint draws. setSubState clears pending input on every switch, so the key that
 * caused a switch is not read again by the new state. Level select moves among open levels, and
 * startLevel resets the shared ScriptEngine and TileMap state for a level, then enters the
 * tutorial or play. updatePlay ticks the world, lets queued enemies in one a second, and moves a
 * finished level to the result screen. Painting the world draws the units queued through queueUnit
 * in ascending sortY and empties that queue each frame.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.element.Building;
import game.element.Enemy;
import game.element.ParticleSystem;
import game.element.TileMap;
import game.element.TreeNode;
import game.ui.Input;
import game.ui.Screen;
import solreZo.main.AppController;
import solreZo.main.MainMIDlet;
import util.StopWatch;
import util.TextDrawer;

/**
 * The game screen: level select, the tutorial, play on the tile map, the build and building
 * menus, the result and the exit screen. The sub-state selects both update and paint.
 */
public final class GameCanvas extends Screen {
    public static final byte STATE_PLAY = 0;
    public static final byte STATE_SELECT = 1;
    public static final byte STATE_TUTORIAL = 2;
    public static final byte STATE_BUILD = 3;
    public static final byte STATE_BUILDING = 4;
    public static final byte STATE_RESULT = 5;
    public static final byte STATE_EXIT = 6;
    /**
     * Set to the newest screen by the constructor; world is replaced by each startLevel.
     */
    public static GameCanvas instance;
    public static TileMap world;
    public static boolean showMoves;
    /**
     * Counts down from 10 in play, one step per waveTimer expiry, while above zero; the count is
     * drawn while showMoves is set.
     */
    public static int movesLeft;
    /**
     * Units queued for this frame as {id, sortY}, kept in ascending sortY order.
     */
    private static Vector units = new Vector();
    /**
     * Indexed by faceIndex; updatePlay sets it back to 0 once timer has expired.
     */
    private static final String[] faces = {"-_-", "^_^", "T_T"};
    /**
     * Non-null while queued enemies are still to enter; each expiry moves one from world.queue to
     * world.enemies.
     */
    public StopWatch pending;
    public StopWatch timer;
    public int faceIndex;
    public byte subState;
    public int level;
    // The menu choice: a building kind in the build menu, 0 upgrade or 1 sell in the building menu.
    public int choice;
    public ParticleSystem weather;
    /**
     * False until the first update, which then picks the starting level from the saved flags.
     */
    private boolean stateRead;

    public GameCanvas() {
        instance = this;
        // One second; a face other than 0 falls back to 0 after it.
        timer = StopWatch.create(1000L);
        subState = STATE_SELECT;
        level = 1;
    }

    public final void setSubState(byte state) {
        subState = state;
        Input.clearEvents();
    }

    /**
     * Level 1 is always open; level n opens with flag n-2, the flag updatePlay sets on finishing
     * level n-1, so level 3 opens once level 2 has been won.
     */
    public static final boolean isOpen(int n) {
        return n == 1 || ScriptEngine.isFlagSet(n - 2);
    }

    /**
     * Level n counts from 1. Level 1 runs the tutorial of chapter 1 before play.
     */
    public final void startLevel(int n) {
        level = n;
        // The map id comes from tileIds by zero-based index, and the world is replaced by what
        // loadElement returns.
        world = ScriptEngine.loadElement(ScriptEngine.tileIds[n - 1]);
        ScriptEngine.currentLevel = n;
        // Cleared before loadLevel, so the wave lists hold only this level's entries.
        ScriptEngine.pickupList.removeAllElements();
        ScriptEngine.usedList.removeAllElements();
        ScriptEngine.loadLevel(n - 1);
        // Starting money equals the price of building kind 0, so buying that kind first spends all
        // of it (1200 in the tests).
        ScriptEngine.money = ScriptEngine.buildingPrices[0];
        // moneyInt and tally feed the result screen, which shows moneyInt as earned and -tally as
        // lost.
        ScriptEngine.moneyInt = 0;
        ScriptEngine.tally = 0;
        // The weather kind cycles with the level: levels 1, 4, 7 and 10 get kind 0, and levels 2,
        // 5 and 8 get kind 1.
        weather = ParticleSystem.create((n - 1) % 3, 240, 320);
        // No enemy still queued from the last level may enter this one.
        pending = null;
        faceIndex = 0;
        // Armed as TileMap arms it after a wave: ten one-second steps, then the wave.
        world.spawnTimer = StopWatch.create(10000L);
        world.waveTimer = StopWatch.create(1000L);
        // Matches the ten one-second steps before the first wave.
        movesLeft = 10;
        world.refreshCursor();
        if (n == 1) {
            // A finished script has stopped stepping; next() lets the new chapter step from its
            // first command, which loadChapter sets.
            ScriptEngine.getInstance().next();
            ScriptEngine.getInstance().loadChapter(1);
            setSubState(STATE_TUTORIAL);
        } else {
            setSubState(STATE_PLAY);
        }
    }

    /**
     * Moves the run of one kind at the front of the pickup list into the world's queue; pending
     * lets one of them in each second.
     */
    public final void spawnWave() {
        // With no kinds left, pending is left as it is.
        if (ScriptEngine.pickupList.size() == 0) {
            return;
        }
        // Kinds are kept as digit strings; Integer.parseInt below throws NumberFormatException on
        // anything else.
        Object kind = ScriptEngine.pickupList.elementAt(0);
        // Takes the whole front run of one kind: with "0", "0", "1" two kind 0 enemies are queued
        // and "1" stays first for the next wave.
        while (ScriptEngine.pickupList.size() > 0 && kind.equals(ScriptEngine.pickupList.elementAt(0))) {
            ScriptEngine.pickupList.removeElementAt(0);
            // Moved kinds are kept in usedList, which startLevel clears.
            ScriptEngine.usedList.addElement(kind);
            Enemy enemy = Enemy.create(Integer.parseInt((String) kind));
            enemy.waypoints = new Vector();
            // The path starts at a random node from the pool and follows random children until
            // pickRandomChild returns null at a leaf.
            for (TreeNode node = ScriptEngine.randomFromPool(); node != null; node = ScriptEngine.pickRandomChild(node)) {
                enemy.waypoints.addElement(node);
            }
            enemy.setSegment(0, 1);
            world.queue.addElement(enemy);
        }
        // Set anew even while enemies are still queued, so the next one enters a second after this
        // call.
        pending = StopWatch.create(1000L);
    }

    public static final void queueUnit(short id, int sortY, int x, int y, int w, int h) {
        // Scans back from the end past every entry with a larger sortY; an equal sortY stops the
        // scan, so ties keep their queue order. Inserting 20 into 10, 20, 30 stops at index 2 and
        // gives 10, 20, 20 (new), 30.
        int i = units.size();
        while (i > 0 && ((int[]) units.elementAt(i - 1))[1] > sortY) {
            i--;
        }
        // paintWorld reads an id of 4000 or more as an enemy index plus 4000, and any other id as
        // a building index plus 3000.
        units.insertElementAt(new int[] {id, sortY}, i);
    }

    public final void update() {
        if (!stateRead) {
            // GameMain reads the saved state just after creating this screen.
            stateRead = true;
            // Counts down from the last level to the highest open one; the loop always ends,
            // because level 1 is open.
            for (level = ScriptEngine.levelCount; !isOpen(level); level--) {
            }
        }
        switch (subState) {
            case STATE_SELECT:
                if (Input.consumeKeyEvent(4)) {
                    // Moves to the nearest lower open level, skipping closed ones; with none,
                    // level stays.
                    for (int n = level - 1; n >= 1; n--) {
                        if (isOpen(n)) {
                            level = n;
                            break;
                        }
                    }
                } else if (Input.consumeKeyEvent(8)) {
                    // Going up steps one level only, and only onto an open level.
                    if (level < ScriptEngine.levelCount && isOpen(level + 1)) {
                        level++;
                    }
                } else if (isLeftPressed()) {
                    startLevel(level);
                } else if (TextDrawer.isRightPressed()) {
                    setSubState(STATE_EXIT);
                }
                break;

            case STATE_TUTORIAL:
                // The script steps once a frame while the tutorial is shown.
                ScriptEngine.getInstance().run();
                if (TextDrawer.busy) {
                    TextDrawer.getInstance().nextPage();
                }
                break;

            case STATE_PLAY:
                updatePlay();
                break;

            case STATE_BUILD:
                if (Input.consumeKeyEvent(4)) {
                    // Steps back through the six kinds with wrap: (0 + 5) % 6 = 5, so kind 0 goes
                    // to kind 5.
                    choice = (choice + 5) % 6;
                } else if (Input.consumeKeyEvent(8)) {
                    choice = (choice + 1) % 6;
                } else if (isLeftPressed()) {
                    // With too little money the menu stays open and nothing changes.
                    if (ScriptEngine.money >= ScriptEngine.buildingPrices[choice]) {
                        ScriptEngine.subtractMoney(ScriptEngine.buildingPrices[choice]);
                        world.buildings.addElement(Building.create((byte) choice, ScriptEngine.buildingSpriteIds[choice], TileMap.selectX, TileMap.selectY, ScriptEngine.buildingRanges[choice]));
                        world.refreshCursor();
                        setSubState(STATE_PLAY);
                    }
                } else if (TextDrawer.isRightPressed()) {
                    setSubState(STATE_PLAY);
                }
                break;

            case STATE_BUILDING:
                // This state is entered only after findBuilding found a building at the cursor;
                // the code below uses building with no null check.
                Building building = world.findBuilding(TileMap.selectX, TileMap.selectY);
                if (Input.consumeKeyEvent(1) || Input.consumeKeyEvent(2)) {
                    // Either event toggles between upgrade (0) and sell (1).
                    choice = 1 - choice;
                } else if (isLeftPressed()) {
                    if (choice == 1) {
                        // Selling pays getRefund and marks the building sold before returning to
                        // play.
                        ScriptEngine.addMoney(ScriptEngine.getRefund(building));
                        building.markSold();
                        setSubState(STATE_PLAY);
                    } else if (building.level < 7 && ScriptEngine.money >= ScriptEngine.getPrice(building)) {
                        ScriptEngine.subtractMoney(ScriptEngine.getPrice(building));
                        building.upgrade();
                        setSubState(STATE_PLAY);
                    }
                } else if (TextDrawer.isRightPressed()) {
                    setSubState(STATE_PLAY);
                }
                break;

            case STATE_RESULT:
                if (isLeftPressed()) {
                    // A win goes straight to the next level; after the last level it returns to
                    // select, with level still on the last one.
                    if (level < ScriptEngine.levelCount) {
                        startLevel(level + 1);
                    } else {
                        setSubState(STATE_SELECT);
                    }
                }
                break;

            case STATE_EXIT:
                if (TextDrawer.isLeftPressed()) {
                    // setSubState is not called here, so input is cleared directly, and the exit
                    // screen stays after the request.
                    Input.clearEvents();
                    GameMain.openUrl(Input.portalUrl);
                } else if (TextDrawer.isRightPressed()) {
                    Input.clearEvents();
                    MainMIDlet.getInstance().notifyDestroyed();
                }
                break;
        }
    }

    /**
     * The soft keys are read before the map, which would take a tap on them as a cursor move.
     */
    private void updatePlay() {
        if (TextDrawer.isLeftPressed()) {
            // Returns before world.update, so the world does not tick on the frame that leaves
            // play.
            setSubState(STATE_SELECT);
            return;
        }
        if (TextDrawer.isRightPressed()) {
            Input.clearEvents();
            // The skill acts on the building under the cursor or, with none there, on every
            // walking enemy; enemies still in world.queue are not touched.
            Building building = world.findBuilding(TileMap.selectX, TileMap.selectY);
            if (building != null) {
                building.boost();
            } else {
                for (int i = 0; i < world.enemies.size(); i++) {
                    ((Enemy) world.enemies.elementAt(i)).applyEffect(3);
                }
            }
        } else if (Input.consumeKeyEvent(65536 | 256)) {
            // Both menus open on their first choice: kind 0, or upgrade.
            choice = 0;
            if (world.findBuilding(TileMap.selectX, TileMap.selectY) != null) {
                setSubState(STATE_BUILDING);
            } else if (!world.blocked) {
                setSubState(STATE_BUILD);
            }
        } else if (Input.consumeKeyEvent(32768)) {
            AppController.paused = true;
        }
        world.update();
        // pending is set only by spawnWave after it queued at least one enemy, and is renewed only
        // while the queue is not empty, so the queue has an entry whenever it expires.
        if (pending != null && pending.isExpired()) {
            world.enemies.addElement(world.queue.elementAt(0));
            world.queue.removeElementAt(0);
            pending = world.queue.size() > 0 ? StopWatch.create(1000L) : null;
        }
        // Resetting waveTimer starts the next one-second step; at zero the count and its overlay
        // stop.
        if (movesLeft > 0 && world.waveTimer != null && world.waveTimer.isExpired()) {
            movesLeft--;
            world.waveTimer.reset();
        }
        if (faceIndex != 0 && timer.isExpired()) {
            faceIndex = 0;
        }
        weather.tick();
        // The level is won when the script is idle and no enemy walks. Setting flag level-1 opens
        // the next level through isOpen, and writeState saves the flags.
        if (ScriptEngine.isIdle() && world.enemies.size() == 0) {
            ScriptEngine.setFlag(level - 1);
            ScriptEngine.writeState();
            setSubState(STATE_RESULT);
        }
    }

    /**
     * In menus FIRE and 5 count as the left soft key.
     */
    private static boolean isLeftPressed() {
        if (TextDrawer.isLeftPressed() || Input.consumeKeyEvent(65536 | 256)) {
            // Clears the press so the state it leads to does not read it again.
            Input.clearEvents();
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        // Full-screen clip, since world painting may leave a narrower one from the last frame.
        g.setClip(0, 0, 240, 320);
        switch (subState) {
            case STATE_SELECT:
                g.setColor(0xFFFFFF);
                TextDrawer.drawArrows(g, 120, 60, 30, level, ScriptEngine.levelCount, true);
                char[] text = ScriptEngine.stringTable[level - 1].toCharArray();
                int[] lines = TextDrawer.wrapLines(text, 0, text.length, 200);
                TextDrawer.drawWithBackground(g, text, 0, lines, 0, lines.length / 2, 20, 100, 200, 120);
                TextDrawer.drawMenuLabel(g, "确定", (byte) 0);
                TextDrawer.drawMenuLabel(g, "返回", (byte) 1);
                break;

            case STATE_EXIT:
                IntroScreen.drawLastScreen(g);
                break;

            case STATE_RESULT:
                g.setColor(0xFFFFFF);
                g.drawString("赚得金钱: " + ScriptEngine.moneyInt, 120, 120, Graphics.HCENTER | Graphics.TOP);
                // tally is shown negated: a tally of -3 shows 3 lost.
                g.drawString("失去人数: " + (-ScriptEngine.tally), 120, 150, Graphics.HCENTER | Graphics.TOP);
                TextDrawer.drawMenuLabel(g, "下一关", (byte) 0);
                break;

            default:
                paintWorld(g);
                break;
        }
    }

    private void paintWorld(Graphics g) {
        world.render(g);
        world.drawEnemies(g);
        world.queueBuildingIcons();
        for (int i = 0; i < units.size(); i++) {
            int id = ((int[]) units.elementAt(i))[0];
            // Units draw in ascending sortY, so one with a larger sortY covers those drawn before
            // it.
            if (id >= 4000) {
                ((Enemy) world.enemies.elementAt(id - 4000)).draw(g, TileMap.cameraX, TileMap.cameraY);
            } else {
                ((Building) world.buildings.elementAt(id - 3000)).render(g, TileMap.cameraX, TileMap.cameraY);
            }
        }
        // Emptied after drawing, so units do not carry over into the next frame.
        units.removeAllElements();
        world.drawBuildings(g);
        world.drawCursor(g);
        weather.paint(g);
        // Reset before the top bar, because the world and weather painters may have narrowed the
        // clip.
        g.setClip(0, 0, 240, 320);
        // A 20 pixel black bar holds money, level and face.
        TextDrawer.fillRect(g, 0, 0, 240, 20, 0);
        g.setColor(0xFFFF00);
        g.drawString("金钱: " + ScriptEngine.money, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("第" + level + "关", 238, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString(faces[faceIndex], 150, 2, Graphics.HCENTER | Graphics.TOP);
        switch (subState) {
            case STATE_TUTORIAL:
                if (TextDrawer.busy) {
                    TextDrawer.getInstance().paint(g);
                }
                // The tutorial shows only its text, with no soft key labels or move count.
                return;

            case STATE_BUILD:
                TextDrawer.fillRect(g, 20, 200, 200, 60, 0);
                g.setColor(0xFFFFFF);
                // choice + 1 shows the kind as 1 to 6.
                TextDrawer.drawArrows(g, 120, 230, 40, choice + 1, 6, true);
                g.drawString("价格: " + ScriptEngine.buildingPrices[choice], 120, 240, Graphics.HCENTER | Graphics.TOP);
                TextDrawer.drawMenuLabel(g, "确定", (byte) 0);
                TextDrawer.drawMenuLabel(g, "返回", (byte) 1);
                return;

            case STATE_BUILDING:
                Building building = world.findBuilding(TileMap.selectX, TileMap.selectY);
                TextDrawer.fillRect(g, 20, 180, 200, 80, 0);
                TextDrawer.drawVerticalArrows(g, 120, 220, 16, 0);
                g.setColor(0xFFFFFF);
                // getPrice has no entry past level 6, the last level an upgrade starts from.
                String line = building.level < 7 ? "升级: " + ScriptEngine.getPrice(building) : "升级";
                // Choice 0 shows the upgrade line, choice 1 the sell price from getRefund.
                g.drawString(choice == 0 ? line : "出售: " + ScriptEngine.getRefund(building), 120, 212, Graphics.HCENTER | Graphics.TOP);
                TextDrawer.drawMenuLabel(g, "确定", (byte) 0);
                TextDrawer.drawMenuLabel(g, "返回", (byte) 1);
                return;
        }
        // The next-wave count shows only in play, since the tutorial and menu states return above.
        if (showMoves && movesLeft > 0) {
            TextDrawer.fillRect(g, 34, 43, 187, 45, 0);
            g.setColor(0xFFFFFF);
            g.drawString("下一波: " + movesLeft, 127, 55, Graphics.HCENTER | Graphics.TOP);
        }
        TextDrawer.drawMenuLabel(g, "菜单", (byte) 0);
        TextDrawer.drawMenuLabel(g, "技能", (byte) 1);
    }
}
