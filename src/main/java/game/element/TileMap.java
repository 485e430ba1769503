/*
 * Owns a level's tile map, the selection cursor and the live enemies and buildings, and draws the
 * map through a scrolling buffer. Camera, selection and buffer are static, so every instance
 * shares them, and the constructor resets camera and selection to 0. update runs input, then
 * buildings (which attack the current enemies), then enemies, then the wave-spawn check. This
 * order means removals and the end of a wave happen before spawning is considered. Selection moves
 * on a 32-pixel grid and the camera in 64-pixel steps, and refreshCursor recomputes the blocked
 * flag after each move.
 */
package game.element;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;
import game.ScriptEngine;
import game.draw.Sprite;
import game.ui.Input;
import res.CompositeSprite;
import res.MapObject;
import res.MapResource;
import res.ResourceCache;
import util.MiscUtils;
import util.StopWatch;

public final class TileMap {
    public static int mapWidth;
    public static int mapHeight;
    int tileWidth;
    int tileHeight;
    int columnCount;
    int rowCount;
    /**
     * Holds one byte per attribute-grid cell, the absolute value of that cell. getTileAt reads it
     * for the selected cell, and refreshCursor treats 1 as unblocked.
     */
    byte[][] blockFlags;
    public static int cameraX;
    public static int cameraY;
    public static int selectX;
    public static int selectY;
    public Sprite cursor = null;
    public MapResource marker = null;
    public Vector enemies = null;
    public Vector queue = null;
    public Vector buildings = null;
    public StopWatch spawnTimer = null;
    public StopWatch waveTimer = null;
    public boolean blocked = false;
    public boolean cursorVisible = true;
    public static boolean bufferDirty = true;
    public static Image buffer = null;
    public static Graphics bufferGraphics = null;
    /**
     * The buffer chunk column and row that currently sit at the camera's top-left; a change in
     * either triggers a one-strip repaint.
     */
    int cacheCol = 0;
    int cacheRow = 0;
    /**
     * The camera position the buffer was anchored to at the last full repaint. It is shifted back
     * by one buffer size when the camera moves left of it or above it.
     */
    int cacheOriginX = 0;
    int cacheOriginY = 0;
    static int chunkWidth = 32;
    static int chunkHeight = 32;
    /**
     * The camera position modulo the chunk size at the last full repaint, which keeps strip
     * boundaries aligned to that anchor.
     */
    int phaseX = 0;
    int phaseY = 0;
    /**
     * The camera of the previous drawCachedMap call, used to detect jumps of more than one chunk.
     */
    int lastViewX = 0;
    int lastViewY = 0;
    public MapObject mapData;

    public TileMap(MapObject mapData) {
        System.currentTimeMillis();
        enemies = new Vector();
        queue = new Vector();
        buildings = new Vector();
        this.mapData = mapData;
        TileMap.mapWidth = mapData.width;
        TileMap.mapHeight = mapData.height;
        TileMap.selectY = TileMap.selectX = TileMap.cameraY = TileMap.cameraX = 0;
        if (this.mapData.attributeGrid != null) {
            tileWidth = this.mapData.attributeGrid.getWidth();
            tileHeight = this.mapData.attributeGrid.getHeight();
            // Rounded-up division: a 250-pixel map with a width of 32 gives 7 plus 1, so 8
            // columns.
            columnCount = TileMap.mapWidth / tileWidth + ((TileMap.mapWidth % tileWidth != 0) ? 1 : 0);
            rowCount = TileMap.mapHeight / tileHeight + ((TileMap.mapHeight % tileHeight != 0) ? 1 : 0);
            blockFlags = new byte[rowCount][columnCount];
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    blockFlags[row][column] = (byte) Math.abs(this.mapData.attributeGrid.cells[row][column]);
                }
            }
        }
        resetCache();
        cursor = new Sprite(192, 0, -1, 0, 0, 0, false, true);
        marker = ResourceCache.acquire(29, true);
    }

    public final void update() {
        handleInput();
        updateBuildings();
        updateEnemies();
        spawnWave();
    }

    public final void render(Graphics graphics) {
        // The viewport is fixed at 240 by 320 pixels.
        drawCachedMap(graphics, 0, 0, TileMap.cameraX, TileMap.cameraY, 240, 320);
    }

    /**
     * blocked is set unless the cell's flag is 1 or findBuilding finds a building there. Move
     * hints are hidden while the selection, in screen coordinates, falls inside the rectangle
     * passed to Input.isInsideRect.
     */
    public final void refreshCursor() {
        byte terrainType = getTileAt();
        Building selectedBuilding = findBuilding(TileMap.selectX, TileMap.selectY);
        if (terrainType != 1 && selectedBuilding == null)
            blocked = true;
        else
            blocked = false;
        GameCanvas.showMoves = !Input.isInsideRect(TileMap.selectX - TileMap.cameraX, TileMap.selectY - TileMap.cameraY, 34, 43, 187, 45);
    }

    public final void drawCursor(Graphics graphics) {
        if (cursorVisible && cursor != null) {
            cursor.advance();
            cursor.drawAt(graphics, TileMap.selectX - TileMap.cameraX, TileMap.selectY - TileMap.cameraY);
        }
        // The marker is drawn over the cursor cell only while refreshCursor has flagged that cell
        // as blocked.
        if (blocked) {
            MapResource.drawMapResource(graphics, marker, TileMap.selectX - TileMap.cameraX, TileMap.selectY - TileMap.cameraY, 0, 0, 0, 0, 0);
        }
    }

    public final void handleInput() {
        // Key codes 1, 2, 4 and 8 are checked in that order, and only the first one consumed acts
        // this tick. The pointer is used only when no key fires.
        if (Input.consumeKeyEvent(1)) {
            TileMap.selectY -= 32;
            if (TileMap.selectY < 0)
                TileMap.selectY = 0;
            // Scrolling up starts only once the selection leaves the top edge of the view.
            if (TileMap.selectY < TileMap.cameraY) {
                TileMap.cameraY -= 64;
                if (TileMap.cameraY < 0)
                    TileMap.cameraY = 0;
            }
            refreshCursor();
        } else if (Input.consumeKeyEvent(2)) {
            TileMap.selectY += 32;
            if (TileMap.selectY >= TileMap.mapHeight)
                TileMap.selectY = TileMap.mapHeight - 32;
            // Scrolls down when the bottom of the selected cell reaches the bottom of the
            // 320-pixel view, then clamps so the camera never shows past the end of the map.
            if (TileMap.selectY + 32 >= TileMap.cameraY + 320) {
                TileMap.cameraY += 64;
                if (TileMap.cameraY + 320 > TileMap.mapHeight)
                    TileMap.cameraY = TileMap.mapHeight - 320;
            }
            refreshCursor();
        } else if (Input.consumeKeyEvent(4)) {
            TileMap.selectX -= 32;
            if (TileMap.selectX < 0)
                TileMap.selectX = 0;
            // Scrolling left starts while the selection is within 64 pixels of the left edge, a
            // wider margin than the one used for scrolling up.
            if (TileMap.selectX < TileMap.cameraX + 64) {
                TileMap.cameraX -= 64;
                if (TileMap.cameraX < 0)
                    TileMap.cameraX = 0;
            }
            refreshCursor();
        } else if (Input.consumeKeyEvent(8)) {
            TileMap.selectX += 32;
            if (TileMap.selectX >= TileMap.mapWidth)
                TileMap.selectX = TileMap.mapWidth - 32;
            // Scrolling right starts within the last 96 pixels: with cameraX 0, selectX 160 gives
            // 256 >= 240, so the camera moves to 64 unless the map is narrower than 304.
            if (TileMap.selectX + 96 >= TileMap.cameraX + 240) {
                TileMap.cameraX += 64;
                if (TileMap.cameraX + 240 > TileMap.mapWidth)
                    TileMap.cameraX = TileMap.mapWidth - 240;
            }
            refreshCursor();
        } else if (Input.isPointerInRect(0, 0, 240, 320)) {
            // Adding the camera to the screen pointer position gives map pixels: pointer 100 with
            // cameraX 64 lands at 164, which snaps to column 5, so selectX becomes 160. Taps below
            // the map's height are ignored, and the camera moves at most one 64-pixel step per
            // axis per tap.
            int touchX = Input.getPointerX() + TileMap.cameraX;
            int touchY = Input.getPointerY() + TileMap.cameraY;

            if (touchY >= TileMap.mapHeight)
                return;
            int newX = touchX / 32;
            int newY = touchY / 32;
            if (TileMap.selectX != newX * 32 || TileMap.selectY != newY * 32) {
                TileMap.selectX = newX * 32;
                TileMap.selectY = newY * 32;
                if (TileMap.selectY < TileMap.cameraY) {
                    TileMap.cameraY -= 64;
                    if (TileMap.cameraY < 0)
                        TileMap.cameraY = 0;
                }
                if (TileMap.selectX < TileMap.cameraX) {
                    TileMap.cameraX -= 64;
                    if (TileMap.cameraX < 0)
                        TileMap.cameraX = 0;
                }
                if (TileMap.selectX + 32 >= TileMap.cameraX + 240) {
                    TileMap.cameraX += 64;
                    if (TileMap.cameraX + 240 > TileMap.mapWidth)
                        TileMap.cameraX = TileMap.mapWidth - 240;
                }
                if (TileMap.selectY + 32 >= TileMap.cameraY + 320) {
                    TileMap.cameraY += 64;
                    if (TileMap.cameraY + 320 > TileMap.mapHeight)
                        TileMap.cameraY = TileMap.mapHeight - 320;
                }
            }
            refreshCursor();
        }
    }

    public final void drawEnemies(Graphics graphics) {
        if (enemies.size() > 0) {
            for (int i = 0; i < enemies.size(); i++) {
                Enemy enemy;
                (enemy = (Enemy) enemies.elementAt(i)).drawFlag(graphics, TileMap.cameraX, TileMap.cameraY);
                // Queue ids are 4000 plus the list index, so they shift when an earlier enemy is
                // removed.
                GameCanvas.queueUnit((short) (4000 + i), enemy.posY + 16, enemy.posX + 16, enemy.posY + 16, 32, 32);
            }
        }
    }

    public final void updateEnemies() {
        if (enemies.size() > 0) {
            for (int i = 0; i < enemies.size(); i++) {
                Enemy enemy;
                (enemy = (Enemy) enemies.elementAt(i)).update();
                if (enemy.finished) {
                    // Removing shifts later elements down, so the index steps back to update the
                    // enemy that moves into this slot.
                    enemies.removeElement(enemy);
                    i--;
                    // The last enemy leaving ends the wave. Hints return, waveTimer starts for 1 s
                    // and movesLeft resets to 10; spawnTimer is started only if
                    // ScriptEngine.pickupList is not empty.
                    if (enemies.size() == 0) {
                        GameCanvas.showMoves = true;
                        waveTimer = StopWatch.create(1000L);
                        GameCanvas.movesLeft = 10;
                        if (ScriptEngine.pickupList.size() > 0) {
                            spawnTimer = StopWatch.create(10000L);
                        }
                    }
                }
            }
        }
    }

    public final void drawBuildings(Graphics graphics) {
        if (buildings.size() > 0) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building;
                (building = (Building) buildings.elementAt(i)).renderEffects(graphics, TileMap.cameraX, TileMap.cameraY);
            }
        }
    }

    public final void spawnWave() {
        // A wave is spawned only when ScriptEngine is not idle, a spawnTimer exists and movesLeft
        // has reached 0. The timer's elapsed time is not read here, and clearing the timer limits
        // each timer to one wave.
        if (ScriptEngine.isIdle() || spawnTimer == null || GameCanvas.movesLeft != 0)
            return;
        System.out.println("产生敌人");
        spawnTimer = null;
        GameCanvas.instance.spawnWave();
        GameCanvas.showMoves = false;
    }

    /**
     * A building's y is stored one cell below the cell it stands on, so it is matched against y +
     * 32; queueBuildingIcons subtracts the same 32.
     */
    public final Building findBuilding(int x, int y) {
        if (buildings.size() > 0) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building;
                if ((building = (Building) buildings.elementAt(i)).x == x && building.y == y + 32)
                    return building;
            }
        }
        return null;
    }

    public final void updateBuildings() {
        if (buildings.size() > 0) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building;
                (building = (Building) buildings.elementAt(i)).update();
                // A building sold this tick leaves the list without attacking, and the index steps
                // back to the building that moves into its slot.
                if (building.sold) {
                    buildings.removeElement(building);
                    i--;
                    continue;
                }
                // Buildings attack the full enemies vector, which still holds dying enemies,
                // before updateEnemies runs this tick.
                building.attack(enemies);
            }
        }
    }

    public final void queueBuildingIcons() {
        if (buildings.size() > 0) {
            for (int i = 0; i < buildings.size(); i++) {
                Building building = (Building) buildings.elementAt(i);
                GameCanvas.queueUnit((short) (3000 + i), building.y, building.x, building.y - 32, 32, 32);
            }
        }
    }

    /**
     * Returns 0 when the map has no attribute grid and -1 when the selection lies beyond it. For
     * example, selectX 96 and selectY 64 read row 2, column 3.
     */
    public final byte getTileAt() {
        int tileCol = TileMap.selectX / 32;
        int tileRow = TileMap.selectY / 32;

        if (blockFlags == null) {
            return 0;
        }

        if (tileRow < blockFlags.length && tileCol < blockFlags[tileRow].length) {
            return blockFlags[tileRow][tileCol];
        }

        return -1;
    }

    /**
     * Forces the next drawCachedMap call to clear the whole buffer and repaint it from the current
     * camera.
     */
    public final void resetCache() {
        TileMap.bufferDirty = true;
        cacheCol = cacheRow = cacheOriginX = cacheOriginY = phaseX = phaseY = 0;
    }

    // Draws the map through a wrap-around buffer, repainting only the strips that scrolled into view.
    public final void drawCachedMap(Graphics graphics, int x, int y, int camX, int camY, int viewWidth, int viewHeight) {
        // Strip repainting only handles moves of up to one chunk, so larger jumps repaint
        // everything. With 32-pixel chunks, the 64-pixel camera steps from handleInput always take
        // this path.
        if (Math.abs(camX - lastViewX) > chunkWidth ||
                Math.abs(camY - lastViewY) > chunkHeight) {
            resetCache();
        }
        lastViewX = camX;
        lastViewY = camY;

        // The buffer is a whole number of chunks with one spare chunk on each axis, so the partly
        // shown chunk at each edge fits. It is created once at the first size and then reused.
        int bufW = MiscUtils.ceilDivide(viewWidth, chunkWidth) * chunkWidth + chunkWidth;
        int bufH = MiscUtils.ceilDivide(viewHeight, chunkHeight) * chunkHeight + chunkHeight;

        // A full repaint clears the buffer to black, anchors origin and phase at the camera, and
        // paints the whole buffer starting from the camera position.
        if (TileMap.bufferDirty) {
            TileMap.bufferDirty = false;
            if (TileMap.buffer == null)
                TileMap.buffer = Image.createImage(bufW, bufH);
            TileMap.bufferGraphics = TileMap.buffer.getGraphics();
            TileMap.bufferGraphics.setColor(0);
            TileMap.bufferGraphics.fillRect(0, 0, TileMap.buffer.getWidth(), TileMap.buffer.getHeight());
            cacheOriginX = camX;
            cacheOriginY = camY;
            phaseX = camX % chunkWidth;
            phaseY = camY % chunkHeight;
            cacheCol = cacheRow = 0;
            mapData.paint(TileMap.bufferGraphics, 0, 0, camX, camY, bufW, bufH);
        }

        // Map coordinate of the phase-aligned chunk that contains the camera. Division truncates
        // toward zero, so a camera left of the phase steps back one chunk: phase 10 and camX 5
        // give 10, corrected to -22.
        int col1 = (camX - phaseX) / chunkWidth * chunkWidth + phaseX;
        int row1 = (camY - phaseY) / chunkHeight * chunkHeight + phaseY;
        if (camX < phaseX)
            col1 -= chunkWidth;
        if (camY < phaseY)
            row1 -= chunkHeight;
        // Moving the origin back keeps the camera at or right of it, so the modulo below is
        // non-negative in the usual case; c1 and r1 are still wrapped if it is not.
        if (camX < cacheOriginX)
            cacheOriginX -= bufW;
        if (camY < cacheOriginY)
            cacheOriginY -= bufH;
        // Buffer chunk index under the camera: with origin 0 and camX 64, c1 is 2.
        int c1 = (camX - cacheOriginX) % bufW / chunkWidth;
        int r1 = (camY - cacheOriginY) % bufH / chunkHeight;
        if (c1 < 0)
            c1 += bufW / chunkWidth;
        if (r1 < 0)
            r1 += bufH / chunkHeight;
        if (TileMap.buffer != null) {
            // A new column has come into view. By default, the strip at the far right of the view
            // (col1 plus all but one buffer column) is painted into the old slot, which has just
            // scrolled out on the left.
            if (c1 != cacheCol) {
                int oldCol = cacheCol;
                int wholeX = (bufW / chunkWidth - 1) * chunkWidth + col1;
                // Scrolling left by one, or wrapping from slot 0 by more than one, instead paints
                // the new left strip col1 into slot c1.
                if ((oldCol == 0 && Math.abs(c1 - oldCol) != 1) ||
                        (c1 < oldCol && Math.abs(c1 - oldCol) == 1)) {
                    cacheCol = c1;
                    wholeX = col1;
                }
                int cx = cacheCol * chunkWidth;
                int cy = r1 * chunkHeight;
                // The strip is painted in two parts because buffer rows wrap at r1. The part from
                // cy down to the bottom gets map rows starting at row1, and the top part up to cy
                // gets the rows that follow them.
                int h1 = TileMap.buffer.getHeight() - cy;
                mapData.paint(TileMap.bufferGraphics, cx, cy, wholeX, row1, chunkWidth, h1);
                mapData.paint(TileMap.bufferGraphics, cx, 0, wholeX, row1 + h1, chunkWidth, cy);
                cacheCol = c1;
            }
            // Rows are handled the same way, using strips across the buffer's width that are split
            // at c1.
            if (r1 != cacheRow) {
                int oldRow = cacheRow;
                int wholeY = (bufH / chunkHeight - 1) * chunkHeight + row1;
                if ((oldRow == 0 && Math.abs(r1 - oldRow) != 1) ||
                        (r1 < oldRow && Math.abs(r1 - oldRow) == 1)) {
                    cacheRow = r1;
                    wholeY = row1;
                }
                int cy = cacheRow * chunkHeight;
                int cx = c1 * chunkWidth;
                int w1 = TileMap.buffer.getWidth() - cx;
                mapData.paint(TileMap.bufferGraphics, cx, cy, col1, wholeY, w1, chunkHeight);
                mapData.paint(TileMap.bufferGraphics, 0, cy, col1 + w1, wholeY, cx, chunkHeight);
                cacheRow = r1;
            }
            // The four drawRegion calls unwrap the buffer. The part from (c1, r1) to the far
            // corner goes at the top-left, the pieces before c1 and r1 are placed after it, and
            // all are shifted by the camera's offset within a chunk.
            int offsetX = camX - cacheOriginX;
            int offsetY = camY - cacheOriginY;
            // Clipped to the viewport because the buffer, with its spare chunk, is larger than the
            // view.
            graphics.setClip(x, y, viewWidth, viewHeight);
            graphics.drawRegion(TileMap.buffer, c1 * chunkWidth, r1 * chunkHeight,
                    bufW - c1 * chunkWidth, bufH - r1 * chunkHeight,
                    0, x - offsetX % chunkWidth, y - offsetY % chunkHeight, 0);
            graphics.drawRegion(TileMap.buffer, c1 * chunkWidth, 0,
                    bufW - c1 * chunkWidth, r1 * chunkHeight,
                    0, x - offsetX % chunkWidth,
                    y - offsetY % chunkHeight + (bufH - r1 * chunkHeight), 0);
            graphics.drawRegion(TileMap.buffer, 0, r1 * chunkHeight,
                    c1 * chunkWidth, bufH - r1 * chunkHeight,
                    0, x - offsetX % chunkWidth + (bufW - c1 * chunkWidth),
                    y - offsetY % chunkHeight, 0);
            graphics.drawRegion(TileMap.buffer, 0, 0, c1 * chunkWidth, r1 * chunkHeight,
                    0, x - offsetX % chunkWidth + (bufW - c1 * chunkWidth),
                    y - offsetY % chunkHeight + (bufH - r1 * chunkHeight), 0);
        }
    }

    /**
     * Draws the map element whose id is 2000 plus an index into mapData's parallel arrays. Nothing
     * is drawn without elementIds, for an out-of-range index, or when the resource cannot be
     * acquired. The resource is acquired lazily and kept in mapData.elements, composite sprites
     * advance their stored frame through MapResource.nextFrame, and the element is drawn at its
     * map coordinates minus the camera.
     */
    public final void drawElement(Graphics graphics, int elementId, int param2, int param3) {
        if (mapData.elementIds == null)
            return;
        long currentTime = System.currentTimeMillis();
        int index = elementId - 2000;
        if (index < 0 || index > mapData.elements.length - 1)
            return;
        MapResource mapResource = null;
        if (mapData.elements[index] == null) {
            mapData.elements[index] = ResourceCache.acquire(mapData.elementIds[index], true);
        }
        if ((mapResource = mapData.elements[index]) == null) {
            return;
        }
        if (mapResource instanceof CompositeSprite) {
            int nextFrame;
            if ((nextFrame = MapResource.nextFrame(mapResource, mapData.sequences[index], mapData.currentFrames[index], mapData.times[index], currentTime)) >= 0) {
                mapData.currentFrames[index] = (byte) nextFrame;
                mapData.times[index] = currentTime;
            }
        }
        mapResource.draw(graphics, mapData.xs[index] - TileMap.cameraX, mapData.ys[index] - TileMap.cameraY, mapData.attrs[index], mapData.sequences[index], mapData.currentFrames[index], mapData.directions[index], 0);
    }
}
