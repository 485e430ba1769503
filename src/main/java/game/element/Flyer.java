/*
 * A projectile that moves in fixed-size steps along the line from its start point towards a target
 * point. When it has an Enemy, the target point is refreshed each tick, so the shot follows the
 * enemy. On reaching it, the shot passes its kind and power to hitWithEffect. In mode 1 it then
 * switches to phase 1 and shows an effect sprite at the target for duration ms, after which
 * hasArrived() becomes true. Building reads mode, phase, visible and the target fields to apply
 * area damage and to remove finished flyers.
 */
package game.element;

import javax.microedition.lcdui.Graphics;

public final class Flyer
{
  public int startX = 0;
  public int startY = 0;
  
  public int targetX = 0;
  public int targetY = 0;
  
  public int currentX = 0;
  public int currentY = 0;
  
  /**
   * 0 is a plain shot; 1 is an area effect that enters phase 1 at the target.
   */
  public int mode = 0;
  
  private int speed;
  
  /**
   * The start-to-target line used to work out y from x. It is recomputed whenever a followed
   * target moves.
   */
  private int deltaX;
  
  private int deltaY;
  
  private long interval = 0L;
  
  private game.draw.Sprite sprite;
  private res.Sprite image;
  private long lastTick = 0L;
  
  /**
   * Stays 0 in mode 0. In mode 1 it holds the effect time in ms until phase 1 has lasted that
   * long.
   */
  public long duration = 0L;
  

  public short effectId = 0;
  
  /**
   * 0 while moving, 1 while the effect sprite is shown.
   */
  public int phase = 0;
  public Enemy target;
  private int fireKind;
  private int firePower;
  public boolean visible = true;
  
  /**
   * Without an Enemy, no hit is sent and the target point stays fixed.
   */
  public Flyer(game.draw.Sprite sprite, int startX, int startY, int targetX, int targetY)
  {
    this.sprite = sprite;
    this.startX = startX;
    this.startY = startY;
    this.targetX = targetX;
    this.targetY = targetY;
    
    moveTo(this.startX, this.startY);
  }
  
  /**
   * This constructor aims at the enemy's point plus 16 on x and keeps following it; power is passed
   * on at impact.
   */
  public Flyer(res.Sprite image, int startX, int startY, Enemy target, int kind, int power)
  {
    fireKind = kind;
    firePower = power;
    this.image = image;
    this.startX = startX;
    this.startY = startY;
    this.target = target;
    this.targetX = (target.posX + 16);
    this.targetY = target.posY;
    moveTo(this.startX, this.startY);
  }
  
  public final boolean hasArrived()
  {
    // A mode 1 flyer is not finished at the target point, only once its duration has been cleared.
    return (currentX == targetX) && (currentY == targetY) && (duration == 0L);
  }
  
  // moves to the given point without overshooting the target
  public final void moveTo(int x, int y)
  {
    currentX = x;
    currentY = y;
    
    // The side to clamp on follows the start-to-target direction. When the start equals the
    // target, the point is capped from above.
    if (startX - targetX > 0)
    {
      if (currentX < targetX)
        currentX = targetX;
    } else if (currentX > targetX)
      currentX = targetX;
    
    if (startY - targetY > 0)
    {
      if (currentY < targetY)
        currentY = targetY;
    } else if (currentY > targetY) {
      currentY = targetY;
    }
    if (sprite != null) {
      sprite.setPosition(currentX - TileMap.cameraX, currentY - TileMap.cameraY);
    }
  }
  
  public final void startMove(long interval, int speed)
  {
    mode = 0;
    this.interval = interval;
    deltaX = (targetX - startX);
    deltaY = (targetY - startY);
    this.speed = speed;
  }
  
  public final void startEffect(long interval, int speed, long duration, short effectId)
  {
    mode = 1;
    this.interval = interval;
    deltaX = (targetX - startX);
    deltaY = (targetY - startY);
    this.speed = speed;
    this.duration = duration;
    this.effectId = effectId;
  }
  
  public final void update()
  {
    long currentTime = System.currentTimeMillis();
    if (phase == 0)
    {
      // The first update only records the time. Steps begin on later updates once more than
      // interval ms have passed, so with interval 0 the clock must move on by at least 1 ms.
      if (lastTick == 0L) {
        lastTick = currentTime;
      } else if (currentTime - lastTick > interval) {
        lastTick = currentTime;
        
        int nextX = 0;
        int nextY = 0;
        
        // step along the straight line from the start point to the target
        if (deltaX != 0)
        {
          if (startX - targetX > 0) {
            nextX = currentX - speed;
          } else {
            nextX = currentX + speed;
          }
          // Example: start (0,0), target (12,6), speed 6. The first step gives x 6 and y 0+6*6/12
          // = 3. The next gives x 12, which equals the target x, so y is set to 6.
          nextY = startY + deltaY * (nextX - startX) / deltaX;
          
          if (nextX == targetX)
            nextY = targetY;
        } else {
          // A purely vertical path moves only in y.
          nextX = targetX;
          
          if (startY - targetY > 0) {
            nextY = currentY - speed;
          } else {
            nextY = currentY + speed;
          }
        }
        moveTo(nextX, nextY);
      }
      if ((currentX == targetX) && (currentY == targetY))
      {
        if (target != null) {
          // The kind and power are cleared after the hit, so any later call from this flyer passes
          // kind -1 and power 0.
          target.hitWithEffect(fireKind, firePower);
          fireKind = -1;
          firePower = 0;
        }
      } else if (target != null) {
        // follow the moving target
        targetY = target.posY;
        targetX = (target.posX + 16);
        deltaX = (targetX - startX);
        deltaY = (targetY - startY);
      }
      if ((currentX == targetX) && (currentY == targetY) && (mode == 1))
      {
        // A new Sprite replaces any old one, so render() shows the effect instead of the
        // projectile image.
        phase = 1;
        sprite = new game.draw.Sprite(effectId, 0, -1, 0, 0, 0, false, true);
        sprite.setPosition(targetX - TileMap.cameraX, targetY - TileMap.cameraY);
        lastTick = System.currentTimeMillis();
      }
    }
    else if (currentTime - lastTick > duration)
    {
      // Clearing duration lets hasArrived() return true.
      duration = 0L;
    }
    if (sprite != null) {
      sprite.advance();
    }
  }
  
  public final void render(Graphics g)
  {
    // The sprite wins over the image, so the effect sprite hides the projectile once phase 1
    // starts.
    if (sprite != null) {
      sprite.draw(g);
    } else if (image != null) {
      res.MapResource.drawMapResource(g, image, currentX - TileMap.cameraX, currentY - TileMap.cameraY, -1, 0, 0, 0, 3);
    }
  }
}
