/*
 * Moves one enemy along a path of grid waypoints, applies timed status effects and damage, and
 * draws the enemy with its health bar. create fills speed, level-scaled health and the sprite from
 * ScriptEngine tables by kind, and waypoints must be set before setSegment. Each update either
 * plays the death explosion until it returns to frame 0 and then marks the enemy finished for
 * TileMap to remove, or steps toward the end of the current segment and moves on to the next
 * segment on arrival. Reaching the last waypoint and being killed both call die; they differ in
 * ScriptEngine.tally and the menu face index.
 */
package game.element;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameMain;
import game.ScriptEngine;
import game.draw.Sprite;
import res.MapResource;

public final class Enemy {
    public int speed = 1;
    public Vector waypoints;
    public int waypointIndex;
    public Sprite sprite;
    public Sprite explosion;
    public int posX;
    public int posY;
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;
    public int pauseTicks = 0;
    public boolean finished;
    public boolean dying = false;
    public int health;
    public int maxHealth;
    public int effect = 0;
    public long effectStart = 0L;
    public long effectDuration = 0L;
    public Sprite effectSprite = null;
    public int kind;
    public int frameCounter = 0;

    public static final Enemy create(int kind) {
        Enemy enemy;
        (enemy = new Enemy()).kind = kind;
        enemy.speed = ScriptEngine.enemySpeeds[kind];
        // Example: a base of 20 and 5 per level at level 3 gives 35, which also becomes maxHealth.
        enemy.health =  ScriptEngine.enemyBaseHealth[kind] + ScriptEngine.enemyHealthPerLevel[kind] * ScriptEngine.currentLevel;
        enemy.maxHealth = enemy.health;
        enemy.setSprite(ScriptEngine.enemySpriteIds[kind]);
        return enemy;
    }

    public final void setSprite(short id) {
        sprite = new Sprite(id, 0, -1, 0, 0, 0, false, true);
    }

    /**
     * A node's kind scales to x and its level to y, in steps of 32, so a node with kind 2 and
     * level 3 starts at (64, 96). Sequence 1 is chosen only for a purely leftward segment.
     */
    public final void setSegment(int from, int to) {
        waypointIndex = to;
        TreeNode fromNode = (TreeNode) waypoints.elementAt(from);
        TreeNode toNode = (TreeNode) waypoints.elementAt(to);
        fromX = fromNode.kind * 32;
        fromY = fromNode.level * 32;
        toX = toNode.kind * 32;
        toY = toNode.level * 32;
        moveTo(fromX, fromY);
        if (fromY == toY && fromX > toX) {
            sprite.setSequence(1);
        } else {
            sprite.setSequence(0);
        }
    }

    public final void advanceWaypoint() {
        // The last index is the end of the path: the enemy dies there and ScriptEngine.tally drops
        // by one.
        if (waypointIndex < waypoints.size() - 1) {
            setSegment(waypointIndex, waypointIndex + 1);
        } else {
            die();
            ScriptEngine.tally--;
            GameMain.instance.menuScreen.timer.reset();
            GameMain.instance.menuScreen.faceIndex = 2;
        }
    }

    public final void update() {
        if (dying) {
            if (explosion != null && explosion.advance() == 2) {
                finished = true;
                ScriptEngine.addStat(kind);
                explosion = null;
            }
        } else if (!finished) {
            boolean moving = true;
            int newX;
            int newY;
            // Effect 5 lets the enemy move only on even ticks, and effect 3 stops it. Every
            // effect, 0 included, is reset through applyEffect(0) once effectDuration has passed,
            // which also restarts the timer. Because effectStart begins at 0, the first update
            // makes this reset at once.
            if (effect == 5) {
                frameCounter++;
                moving = (frameCounter % 2 == 0);
                long now = System.currentTimeMillis();
                if (now - effectStart > effectDuration) {
                    applyEffect(0);
                }
            } else if (effect == 3) {
                moving = false;
                long now = System.currentTimeMillis();
                if (now - effectStart > effectDuration) {
                    applyEffect(0);
                }
            } else {
                long now = System.currentTimeMillis();
                if (now - effectStart > effectDuration) {
                    applyEffect(0);
                }
            }
            // A pause returns before movement, sprite animation and the arrival check.
            if (pauseTicks > 0) {
                pauseTicks--;
                return;
            }
            if (dying) moving = false;
            newX = posX;
            newY = posY;
            // Both axes step by speed every tick, and moveTo clamps each one at the target, so an
            // axis already at its target stays put. From (64, 96) to (64, 32) at speed 2, x goes
            // to 66 and is clamped back to 64 while y goes to 94.
            if (moving) {
                if (fromX - toX > 0) {
                    newX = posX - speed;
                } else {
                    newX = posX + speed;
                }
                if (fromY - toY > 0) {
                    newY = posY - speed;
                } else {
                    newY = posY + speed;
                }
            }
            moveTo(newX, newY);
            if (sprite != null)
                sprite.advance();
            if (atTarget())
                advanceWaypoint();
        }
    }

    /**
     * Clamps each axis so it never passes the target in the segment's direction. When from and to
     * are equal on an axis, the else branch pins any value at or past the target to the target.
     */
    public final void moveTo(int newX, int newY) {
        posX = newX;
        posY = newY;
        if (fromX - toX > 0) {
            if (posX <= toX)
                posX = toX;
        } else if (posX >= toX) {
            posX = toX;
        }
        if (fromY - toY > 0) {
            if (posY <= toY)
                posY = toY;
        } else if (posY >= toY) {
            posY = toY;
        }
    }

    public final void drawFlag(Graphics graphics, int cameraX, int cameraY) {
        if (pauseTicks > 0 || kind == 4 || kind == 6 || dying || finished)
            return;
        MapResource.drawElement(graphics, 272, posX - cameraX + 16, posY - cameraY + 24, 0, 0, 0, 0, 3);
    }

    /**
     * Offsets of 16 centre the sprite on the enemy's 32-pixel cell. The health bar is drawn only
     * while the enemy is neither dying nor finished.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        if (pauseTicks > 0) return;
        if (dying) {
            explosion.drawAt(graphics, posX - cameraX + 16, posY - cameraY + 16);
            return;
        }
        if (finished) return;
        if (sprite != null) {
            // Effect 1 keeps an existing effect sprite, effects 2 to 5 build a new one on every
            // draw, and effect 0 drops it.
            if (effect == 1) {
                if (effectSprite == null)
                    effectSprite = new Sprite(214, 0, -1, 0, 0, 0, false, true);
            } else if (effect == 2) {
                effectSprite = new Sprite(218, 0, -1, 0, 0, 0, false, true);
            } else if (effect == 3) {
                effectSprite = new Sprite(216, 0, -1, 0, 0, 0, false, true);
            } else if (effect == 4) {
                effectSprite = new Sprite(212, 0, -1, 0, 0, 0, false, true);
            } else if (effect == 5) {
                effectSprite = new Sprite(253, 0, -1, 0, 0, 0, false, true);
            } else if (effect == 0 && effectSprite != null) {
                effectSprite = null;
            }
            if (effectSprite != null) {
                MapResource.drawElement(graphics, 203, posX - cameraX + 16, posY - cameraY - 45, 0, 0, 0, 0, 17);
                if (effect == 1) {
                    effectSprite.drawAt(graphics, posX - cameraX + 3 + 16, posY - cameraY - 30);
                } else if (effect == 2) {
                    effectSprite.drawAt(graphics, posX - cameraX + 3 + 16, posY - cameraY - 30);
                } else if (effect == 3) {
                    effectSprite.drawAt(graphics, posX - cameraX + 1 + 16, posY - cameraY - 30);
                } else if (effect == 4) {
                    effectSprite.drawAt(graphics, posX - cameraX + 3 + 16, posY - cameraY - 30);
                } else if (effect == 5) {
                    effectSprite.drawAt(graphics, posX - cameraX - 7 + 16, posY - cameraY - 39);
                }
            }
            sprite.drawAt(graphics, posX - cameraX + 16, posY - cameraY + 16);
        }
        graphics.setColor(0);
        graphics.drawRect(posX - cameraX, posY - cameraY - 12, 32, 5);
        graphics.setColor(0xff0000);
        // The bar's inner width is 31 pixels: health 50 of 100 gives 15, and the result is clamped
        // to the range 0 to 31.
        int barWidth = health * 31 / maxHealth;
        if (barWidth > 31) {
            barWidth = 31;
        } else if (barWidth < 0) {
            barWidth = 0;
        }
        graphics.fillRect(posX - cameraX + 1, posY - cameraY - 11, barWidth, 4);
        // At or below 30% health an icon is drawn below the effect badge. It reuses any existing
        // effectSprite, so an active effect's icon appears a second time here.
        if (health * 100 / maxHealth <= 30) {
            if (effectSprite == null)
                effectSprite = new Sprite(214, 0, -1, 0, 0, 0, false, true);
            effectSprite.drawAt(graphics, posX - cameraX + 3 + 16, posY - cameraY - 19);
        }
    }

    public final boolean atTarget() {
        if (posX == toX && posY == toY)
            return true;
        return false;
    }

    /**
     * Example: posX 64 and posY 64 give {43, 38, 10, 20}, which is 21 left of and 26 above the
     * position, with the fixed values 10 and 20.
     */
    public final int[] getBounds() {
        int left = posX - 16;
        int top = posY - 16;
        return new int[]{left - 5, top - 10, 10, 20};
    }

    public final void hitWithEffect(int kind, int damage) {
        // A negative kind ignores the hit entirely and deals no damage; kind 3 also starts effect
        // 5 for 5 seconds.
        if (kind < 0) return;
        if (kind == 3)
            applyEffect(5);
        health -= damage;
        // Health reaching exactly zero does not kill; only a negative value does, once.
        if (health < 0 && !dying) {
            health = 0;
            die();
            GameMain.instance.menuScreen.timer.reset();
            GameMain.instance.menuScreen.faceIndex = 1;
        }
    }

    public final void takeDamage(int damage) {
        health -= damage;
        if (health < 0 && !dying) {
            health = 0;
            die();
            GameMain.instance.menuScreen.timer.reset();
            GameMain.instance.menuScreen.faceIndex = 1;
        }
    }

    /**
     * The explosion starts at sequence 0, frame 0. update advances it until it returns 2 and only
     * then sets finished.
     */
    public final void die() {
        dying = true;
        explosion = new Sprite(234, 0, -1, 0, 0, 0, false, true);
        explosion.setSequence(0);
        explosion.setFrame(0);
    }

    /**
     * Every effect lasts 5000 ms, and reapplying one restarts the timer.
     */
    public final void applyEffect(int effect) {
        this.effect = effect;
        effectStart = System.currentTimeMillis();
        effectDuration = 5000L;
    }
}
