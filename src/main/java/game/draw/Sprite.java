/*
 * Wraps one cached map resource with a screen position, an animation sequence and a current frame.
 * The resource is acquired from ResourceCache in the constructor, and getResource acquires it
 * again after release clears it. advance steps the frame on a 100 ms timer through MapResource and
 * reports whether the frame moved or came back to 0. draw and drawAt pass the current state to
 * MapResource.drawMapResource.
 */
package game.draw;

import javax.microedition.lcdui.Graphics;

import res.CompositeSprite;
import res.MapResource;
import res.ResourceCache;

public final class Sprite {
    MapResource resource;
    public int id;
    public int regionWidth;
    public int regionHeight;
    public short posX;
    public short posY;
    private int sequence;
    public boolean active;
    public boolean cached = true;
    private int frame;
    /**
     * Time of the last frame step; advance measures its 100 ms delay from this stamp.
     */
    public long lastUpdateTime = System.currentTimeMillis();

    public Sprite(int id, int sequence, int regionHeight, int x, int y, int regionWidth, boolean active, boolean cached) {
        activate(x, y);
        this.id = id;
        this.cached = cached;
        resource = ResourceCache.acquire(id, cached);
        this.regionHeight = regionHeight;
        this.regionWidth = regionWidth;
        this.sequence = sequence;
    }

    private void activate(int x, int y) {
        active = true;
        setPosition(x, y);
    }

    public final void draw(Graphics g) {
        MapResource.drawMapResource(g, getResource(), posX, posY, sequence, regionHeight, frame, regionWidth, 0);
    }

    public final void drawAt(Graphics g, int x, int y) {
        if (getResource() == null || !active) {
            return;
        }
        setPosition(x, y);
        MapResource.drawMapResource(g, resource, posX, posY, sequence, regionHeight, frame, regionWidth, 0);
    }

    /**
     * Returns 0 when MapResource.nextFrameWithDelay gives a negative result, leaving frame and
     * stamp untouched. It returns 2 when the new frame is 0 and 1 otherwise; Enemy.update waits
     * for 2 to end an explosion.
     */
    public final int advance() {
        long currentTime = System.currentTimeMillis();
        int nextFrame;
        if ((nextFrame = MapResource.nextFrameWithDelay(getResource(), sequence, frame, lastUpdateTime, currentTime, 100L)) >= 0) {
            if (frame != nextFrame) {
                frame = (byte) nextFrame;
            }
            lastUpdateTime = currentTime;
            if (nextFrame == 0)
                return 2;
            return 1;
        }
        return 0;
    }

    public final int getSequence() {
        return sequence;
    }

    /**
     * The frame is stored narrowed to byte, so only values from -128 to 127 survive unchanged;
     * setSequence narrows the same way.
     */
    public final void setFrame(int frame) {
        this.frame = (byte) frame;
    }

    public final void setSequence(int sequence) {
        this.sequence = (byte) sequence;
    }

    public final int getFrameCount(int sequence) {
        CompositeSprite tileSet;
        if ((tileSet = getTileSet()) == null)
            return -1;
        return tileSet.getLayerSize(sequence);
    }

    /**
     * Acquires again from ResourceCache when release has cleared the field, so drawing after
     * release loads the resource anew.
     */
    public final MapResource getResource() {
        if (resource == null)
            resource = ResourceCache.acquire(id, cached);
        return resource;
    }

    public final CompositeSprite getTileSet() {
        MapResource resource;
        if ((resource = getResource()) == null)
            return null;
        if (resource instanceof CompositeSprite)
            return (CompositeSprite) resource;
        return null;
    }

    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Evicts the cache entry by the held resource's key; the next getResource call acquires a
     * fresh resource.
     */
    public final void release() {
        ResourceCache.evict(resource.key);
        resource = null;
    }
}
