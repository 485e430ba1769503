/*
 * A tower on the map that finds enemies in range, fires Flyer projectiles at them and shows a
 * short hit display. attack() scans the enemy list and calls shoot(), which creates a Flyer for
 * the building's kind, pays money and usually starts busyTimer. update() advances the sprites,
 * clears active when busyTimer expires, applies area damage for effect flyers and drops arrived
 * flyers. render() and renderEffects() draw the result. upgrade() rescales power, cooldown and
 * range by level, and boost() doubles the effective power for a limited time.
 */
package game.element;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Building
{
  /**
   * Chooses the branch in shoot(): kinds 0, 2 and 5 share one path, and 1, 3 and 4 each have their
   * own. It also indexes the ScriptEngine tables.
   */
  public byte kind;
  public game.draw.Sprite sprite;
  public int x;
  public int y;
  /**
   * Runs from 0 to 7 and is drawn as the number on the badge in render().
   */
  public byte level;
  public boolean sold = false;
  
  /**
   * Radius that attack() tests around the point (x+16, y-16). upgrade() replaces it.
   */
  public int range = 0;
  
  private boolean active = false;
  
  private long baseCooldown = 0L;
  
  private long cooldown = 0L;
  
  private int basePower = 0;
  
  public int power = 0;
  
  // 0 = idle, 1 = hit animation playing, 2 = damage value shown
  public byte state = 0;
  /**
   * Created on the first shot that needs a cooldown and reset on later shots.
   */
  public util.StopWatch busyTimer;
  
  public boolean isActive()
  {
    return active;
  }
  
  private Building(byte kind, short spriteId, int x, int y, int range)
  {
    this.kind = kind;
    
    this.x = x;
    // y is stored 32 below the given value, and every drawing offset and the attack centre work
    // from this shifted y.
    this.y = (y + 32);
    this.level = 0;
    sprite = new game.draw.Sprite(spriteId, 0, -1, 0, 0, 0, false, true);
    this.sold = false;
    this.range = range;
    

    // Cooldown and power for levels above 0 are percentages of these level-0 values, so the base
    // copies are kept apart from the current ones.
    this.baseCooldown = (this.cooldown = game.ScriptEngine.buildingCooldowns[kind]);
    this.basePower = (this.power = game.ScriptEngine.buildingPowers[kind]);
    
    hitSprite = new game.draw.Sprite(91, 0, -1, 0, 0, 0, false, true);
    hitSprite.setPosition(this.x, this.y);
  }
  
  public game.draw.Sprite effectSprite = null;
  /**
   * Flyers in flight from this building. update() removes each one once it has arrived.
   */
  public Vector projectiles = new Vector();
  
  private game.draw.Sprite hitSprite = null;
  
  /**
   * Non-null only while a boost is running.
   */
  public util.StopWatch boostTimer;
  
  public final void update()
  {
    if (sprite != null)
    {
      int state = sprite.advance();
      if (state == 2) {
        // advance() returning 2 ends the firing sequence 1 set by shoot(), so the sprite goes back
        // to sequence 0.
        sprite.setSequence(0);
      }
    }
    if (effectSprite != null)
    {
      int state = effectSprite.advance();
      if (state == 2) {
        // The upgrade effect plays once and is then dropped.
        effectSprite = null;
      }
    }
    // active blocks attack() from scanning; it clears only once busyTimer, created from the
    // cooldown, runs out.
    if ((busyTimer != null) && (busyTimer.isExpired())) {
      active = false;
    }
    if ((boostTimer != null) && (boostTimer.isExpired())) {
      boostTimer = null;
      boosted = false;
    }
    Flyer flyer = null;
    for (int i = 0; i < projectiles.size(); i++)
    {
      flyer = (Flyer)projectiles.elementAt(i);
      flyer.update();
      // area effect lands once: damage every enemy near the impact point
      if ((flyer.mode == 1) && (flyer.phase == 1) && (flyer.visible))
      {
        Vector enemies = game.GameCanvas.world.enemies;
        for (int j = 0; j < enemies.size(); j++)
        {
          Enemy enemy = (Enemy)enemies.elementAt(j);
          // 25 is the pixel radius around the effect's landing point.
          if (util.MiscUtils.isPointNearRectCorners(flyer.targetX, flyer.targetY, 25, enemy.getBounds()))
          {
            enemy.takeDamage(getEffectivePower());
            // Each enemy hit pays out the effective power, so three enemies in the radius pay
            // three times.
            game.ScriptEngine.addMoney(getEffectivePower());
          }
        }
        // Cleared so the damage is not applied again, while the flyer stays until its effect
        // duration ends and hasArrived() turns true.
        flyer.visible = false;
      }
      if (flyer.hasArrived())
      {
        projectiles.removeElementAt(i);
        
        // Each arrival restarts the hit display: state 1 plays hitSprite, then state 2 shows the
        // power number until the sprite finishes again.
        state = 1;
        hitSprite.setFrame(0);
      }
    }
    // Each step waits until advance() returns 2: state 1 runs the hit animation and state 2 keeps
    // the number on screen for one more run.
    if (state == 1)
    {
      int k = hitSprite.advance();
      if (k == 2)
      {
        state = 2;
        hitSprite.setFrame(0);
      }
    }
    else if (state == 2)
    {
      int k = hitSprite.advance();
      if (k == 2) {
        state = 0;
      }
    }
  }
  
  public final void renderEffects(Graphics g, int cameraX, int cameraY)
  {
    Flyer flyer = null;
    for (int i = 0; i < projectiles.size(); i++)
    {
      flyer = (Flyer)projectiles.elementAt(i);
      flyer.render(g);
    }
  }
  
  public final void render(Graphics g, int cameraX, int cameraY)
  {
    
    if (sprite != null)
    {
      sprite.drawAt(g, x - cameraX, y - cameraY);
     
      // Level badge drawn 10 right of and 22 above the building, with the level number inside it.
      res.MapResource.drawElement(g, 238, x - cameraX + 10, y - cameraY + -22, 0, 0, 0, 0, 0);
      util.TextDrawer.drawBytesString(g, 237, level, x - cameraX + 10 + 5, y - cameraY + -22 + 3, 0, (byte) 0, 0);
    }
    if (state == 1) {
      hitSprite.drawAt(g, x - cameraX + 16, y - cameraY + -32 + -15);
    } else if (state == 2) {
      // A boosted building draws its damage number with resource 190 instead of 82.
      util.TextDrawer.drawBytesString(g, boosted ? 190 : 82, getEffectivePower(), x - cameraX + 16, y - cameraY + -32 + -15, 0, (byte) 1, 0);
    }
    if (effectSprite != null) {
      effectSprite.drawAt(g, x - cameraX + 16, y - cameraY + -32);
    }
  }
  
  /**
   * Both the construction sprite and hitSprite are created here; no other setup is needed.
   */
  public static final Building create(byte buildingType, short spriteId, int x, int y, int range)
  {
    return new Building(buildingType, spriteId, x, y, range);
  }
  
  /**
   * Level stops at 7: the check allows the step only while level is 0 to 6, so powerPercents,
   * cooldownPercents and rangeBonuses are read at index 0 to 6.
   */
  public final boolean upgrade()
  {
    if (level > 6)
      return false;
    level = ((byte)(level + 1));
    // Example: basePower 20 and powerPercents[0] = 150 give power 30 at level 1. The value is
    // always taken from the base, so percentages do not compound.
    power = (basePower * game.ScriptEngine.powerPercents[(level - 1)] / 100);
    
    cooldown = (baseCooldown * game.ScriptEngine.cooldownPercents[(level - 1)] / 100L);
    

    // The range comes from the kind's base plus a per-level offset.
    range = (game.ScriptEngine.buildingRanges[kind] + game.ScriptEngine.rangeBonuses[(level - 1)]);
    System.out.println("建筑升级了");
    // Shown over the building by update() and render() until its sequence ends.
    effectSprite = new game.draw.Sprite(46, 0, -1, 0, 0, 0, false, true);
    return true;
  }
  
  public final void markSold()
  {
    System.out.println("建筑被卖掉了");
    // Only the flag is set; projectiles and timers keep running.
    sold = true;
  }
  
  public final void attack(Vector enemies)
  {
    boolean shotFired = false;
    

    // Kinds other than 1 set active inside shoot(), so for them the loop ends after the first
    // eligible enemy. Kind 1 leaves active alone there and fires at every eligible enemy in the
    // pass.
    for (int i = 0; (i < enemies.size()) && (!isActive()); i++)
    {
      Enemy enemy = (Enemy)enemies.elementAt(i);
      // Finished, dying or paused enemies (pauseTicks not 0) are passed over.
      if ((enemy.finished) || (enemy.dying) || (enemy.pauseTicks != 0)) {}
      else if (util.MiscUtils.isPointNearRectCorners(x + 16, y - 16, range, enemy.getBounds()))
      {
        if (!shotFired) {
          shotFired = true;
        }
        shoot(enemy);
      }
    }
    // Kind 1 starts its cooldown here, once the whole pass is done, so all of its shots in one
    // pass share one cooldown.
    if ((shotFired) && (kind == 1))
    {
      active = true;
      if (busyTimer == null)
      {

        busyTimer = util.StopWatch.create(cooldown);
      }
      else {
        busyTimer.reset();
      }
    }
  }
  
  public final void shoot(Enemy enemy)
  {

    // Each shot pays out the effective power as money, so a boost doubles it.
    if ((kind == 0) || (kind == 2) || (kind == 5))
    {
      res.Sprite sprite = (res.Sprite)res.ResourceCache.acquire(game.ScriptEngine.projectileSpriteIds[kind], true);
      Flyer arrow = new Flyer(sprite, x + 16, y - 16, enemy, kind, power);
      arrow.startMove(0L, 6);
      projectiles.addElement(arrow);
      
      active = true;
      if (busyTimer == null)
      {
        busyTimer = util.StopWatch.create(cooldown);
      }
      else {
        busyTimer.reset();
      }
      game.ScriptEngine.addMoney(getEffectivePower());
      this.sprite.setSequence(1);
    }
    else if (kind == 1)
    {
      // Unlike the other kinds, this branch does not set active or touch busyTimer.
      res.Sprite sprite = (res.Sprite)res.ResourceCache.acquire(game.ScriptEngine.projectileSpriteIds[kind], true);
      Flyer arrow = new Flyer(sprite, x + 16, y - 16, enemy, kind, power);
      arrow.startMove(0L, 6);
      projectiles.addElement(arrow);
      game.ScriptEngine.addMoney(getEffectivePower());
      this.sprite.setSequence(1);


    }
    else if (kind == 3)
    {
      res.Sprite sprite = (res.Sprite)res.ResourceCache.acquire(game.ScriptEngine.projectileSpriteIds[kind], true);
      Flyer arrow = new Flyer(sprite, x + 16, y - 16, enemy, kind, power);
      arrow.startMove(0L, 6);
      projectiles.addElement(arrow);
      
      active = true;
      if (busyTimer == null) {
        busyTimer = util.StopWatch.create(cooldown);
      } else {
        busyTimer.reset();
      }
      this.sprite.setSequence(1);
      game.ScriptEngine.addMoney(getEffectivePower());


    }
    else if (kind == 4)
    {
      res.Sprite sprite = (res.Sprite)res.ResourceCache.acquire(game.ScriptEngine.projectileSpriteIds[kind], true);
      

      Flyer arrow = new Flyer(sprite, x + 16, y - 16, enemy, kind, power);
      // Kind 4 fires an area effect: the flyer moves in mode 1, then shows effect sprite 255 for
      // 1000 ms, and update() applies the damage around it.
      arrow.startEffect(0L, 6, 1000L, (short)255);
      projectiles.addElement(arrow);
      
      active = true;
      if (busyTimer == null) {
        busyTimer = util.StopWatch.create(cooldown);
      } else {
        busyTimer.reset();
      }
      this.sprite.setSequence(1);
      game.ScriptEngine.addMoney(getEffectivePower());
    }
  }
  
  /**
   * Example: power 30 gives 60 while boosted and 30 otherwise.
   */
  public int getEffectivePower()
  {
    if (boosted) {
      return power * 2;
    }
    return power;
  }
  
  public boolean boosted;
  public void boost()
  {
    boosted = true;
    // 60000 ms is 60 seconds. Calling boost() again replaces the timer, so the 60 seconds start
    // over.
    boostTimer = util.StopWatch.create(60000L);
  }
}
