/*
 * Draws full-screen weather inside a width by height area in one of three modes: 0 rain, 1 sparks
 * and 2 falling leaves. tick() moves particles for modes 1 and 2, and paint() draws the current
 * mode. Particles are int arrays in one Vector. frame counts ticks for leaves and paints for rain.
 */
package game.element;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
  /**
   * Static, so the mode given to the most recently created instance applies to every instance.
   */
  public static byte mode = 0;
  public int width = 0;
  public int height = 0;
  public java.util.Random random = null;
  public Vector particles = new Vector();
  public long frame = 0L;
  private ParticleSystem(int mode, int width, int height)
  {
    this.mode = ((byte)mode);
    this.width = width;
    this.height = height;
  }
  public static final ParticleSystem create(int mode, int width, int height) {
    return new ParticleSystem(mode, width, height);
  }
  
  public final void tick()
  {
    switch (mode) {
    case 0: 
      break;
    case 1: 
      updateSparks();
      break;
    case 2: 
      updateLeaves();
    }
    
  }
  
  public final void paint(Graphics g) {
    switch (mode) {
    case 0: 
      paintRain(g);
      break;
    case 1: 
      paintSparks(g);
      break;
    case 2: 
      paintLeaves(g);
    }
    
  }
  
  public final int nextRandom(int max)
  {
    // Random is created on first use and seeded from the clock.
    if (random == null) {
      random = new java.util.Random();
      random.setSeed(System.currentTimeMillis());
    }
    // The sign bit is shifted out, so the result runs from 0 to max-1.
    return (random.nextInt() >>> 1) % max;
  }
  
  public final void paintRain(Graphics g)
  {
    g.setColor(16777215);
    
    // Rain points are made on paint 1 and reused on paints 2 and 3. frame is then set back to 0,
    // so the points are made again every third paint.
    frame += 1L;
    if (frame == 1L) {
      particles.removeAllElements();
    }
    for (int i = 0; i < 150; i++) {
      int[] particle;
      int x;
      int y;
      if (frame == 1L)
      {
        x = nextRandom(width);
        y = nextRandom(height);
        particles.addElement(new int[] { x, y });
      } else {
        particle = (int[])particles.elementAt(i);
        x = particle[0];
        y = particle[1];
      }
      
      g.drawLine(x, y, x - 1, y + 8);
    }
    if (frame > 2L) {
      frame = 0L;
    }
  }
  
  public final void updateLeaves()
  {
    int count = 0;
    // frame is tested before it is incremented, so 0 or 1 leaf is spawned on every fourth tick.
    if ((frame++ & 3L) == 0L)
    {
      count = nextRandom(2);
    }
    
    for (int i = 0; i < count; i++) {
      nextRandom(4);
      
      int x = nextRandom(width);
      particles.addElement(new int[] { x, 0 });
    }
    
    for (int i = 0; i < particles.size(); i++) {
      int[] particle = (int[])particles.elementAt(i);
      particle[0] += 1;
      particle[1] += 2;
      // Leaves drift 1 right and 2 down each tick, with a 1 in 2 chance of 2 more to the right.
      if (nextRandom(2) == 0) {
        particle[0] += 2;
      }
      // Particles more than 20 pixels below the area are removed.
      if (particle[1] > height + 20) {
        particles.removeElementAt(i);
      }
    }
  }
  
  public final void paintLeaves(Graphics g)
  {
    for (int i = 0; i < particles.size(); i++) {
      int[] particle = (int[])particles.elementAt(i);
      
      res.MapResource.drawElement(g, 290, particle[0], particle[1], 0, 0, 0, 0, 20);
    }
  }
  
  public final void updateSparks()
  {
    // 0 to 4 new sparks appear at the top on each tick.
    int count = nextRandom(5);
    for (int i = 0; i < count; i++)
    {
      int speed = nextRandom(4);
      
      int x = nextRandom(width);
      // The third entry runs from 1 to 4 and sets the drawn size.
      particles.addElement(new int[] { x, 0, speed + 1 });
    }
    for (int i = 0; i < particles.size(); i++)
    {
      int[] particle = (int[])particles.elementAt(i);
      particle[0] += nextRandom(3);
      // Sparks fall 1 pixel per tick and drift 0 to 2 pixels right.
      particle[1] += 1;
      if (particle[1] > height + 20) {
        particles.removeElementAt(i);
      }
    }
  }
  
  public final void paintSparks(Graphics g) {
    g.setColor(16777215);
    for (int i = 0; i < particles.size(); i++) {
      int[] particle;
      int s;
      // larger particles are drawn as a star, small ones as a filled square
      if ((s = (particle = (int[])particles.elementAt(i))[2]) > 3) {
        int hs = s >> 1;
        g.drawLine(particle[0], particle[1] + hs, particle[0] + s, particle[1] + hs);
        g.drawLine(particle[0] + hs, particle[1], particle[0] + hs, particle[1] + s);
        g.drawLine(particle[0], particle[1], particle[0] + s, particle[1] + s);
        g.drawLine(particle[0] + s, particle[1], particle[0], particle[1] + s);
      } else {
        g.fillRect(particle[0], particle[1], s, s);
      }
    }
  }
}
