/*
 * Paints a map built from child layers. paint walks the children vector from last to first and
 * passes each TileLayer or SpriteList the same screen position and update rectangle; other child
 * types are skipped. draw accepts the usual resource drawing arguments but does nothing.
 */
package res;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import res.mapLayer.AttributeGrid;
import res.mapLayer.SpriteList;
import res.mapLayer.TileLayer;

public final class MapObject extends MapResource {

	// Elements
	public Vector children = new Vector();
	
	public MapResource[] elements;
	public short[] elementIds; 
	public short[] xs;
	
	public short[] ys; 
	public byte[] directions;
	
	// Drawing state of each element
	public byte[] sequences; 
	public byte[] attrs; 
	public byte[] currentFrames;
	public long[] times;
	
	public AttributeGrid attributeGrid;
	public TileLayer tileLayer; 
	public SpriteList objectLayer;
	
	public int width;
	public int height;
	
	protected MapObject() {
		
	}

	public final void paint(Graphics g, int x, int y,int xx,int yy,int width,int height) {
		// Runs backwards, so the child at index 0 is painted last and ends up on top.
		for (int i = children.size() - 1; i >= 0; i--) {
			if (children.elementAt(i) instanceof TileLayer) {
				((TileLayer)children.elementAt(i)).drawTiles(g, x, y, xx, yy, width, height);
			} else if (children.elementAt(i) instanceof SpriteList) {
				((SpriteList)children.elementAt(i)).drawSprites(g, x, y, xx, yy, width, height);
			}
			// Widens the clip after every child so a clip set while drawing one layer does not cut
			// off the next.
			g.setClip(0,0,32767,32767);
		}
	}
	
	public final void draw(Graphics g, int x, int y,int updateX,int updateY,int updateW,int updateH,int rotacao){
	}
}
