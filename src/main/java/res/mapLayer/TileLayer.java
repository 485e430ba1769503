/*
 * Loads a grid of tile indices and draws the visible part of it from one tile-set image. load
 * resolves the tile set and attribute from the tile id, then reads grid size, tile size and mode.
 * drawTiles maps the view rectangle to a cell range. It draws each cell by clipping to one tile
 * and offsetting the whole image so the wanted tile lands inside the clip.
 */
package res.mapLayer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import res.MapResource;
import res.ResourceCache;
import res.Sprite;
import util.MiscUtils;

public final class TileLayer extends MapResource {
	public byte mode = 0;
	public Sprite tileSet;
	public short tileId;
	public int attr;
	int tileWidth = 16;
	int tileHeight = 16;
	public byte[][] cells;
	
	public final void load(DataInputStream dis) throws IOException{
		
		tileId = (short)dis.readShort();
		int idIndex;
		if((idIndex = findIndex(tileId))!=-1){
			attr = attrTable[idIndex];
		}else{
			attr = -1; 
		}
		// A negative id leaves tileSet null, and drawTiles then tries the cache on each call.
		if(tileId >= 0)
			tileSet = loadTileSet(tileId);
		else
			tileSet = null;
		int xCount = dis.readShort();
		int yCount = dis.readShort();
		tileWidth = (short)dis.readShort();
		tileHeight = (short)dis.readShort();
		mode =  dis.readByte();
		// Mode 1 layers carry no cell bytes, and cells stays null.
		if(mode ==1)
			return;
		cells = new byte[xCount][yCount];
		for(int i=0;i<xCount;i++){
			for(int j=0;(j<yCount);j++){
				// read() returns 0 to 255, or -1 at end of stream, and the cast stores the result
				// as a signed byte.
				cells[i][j] = (byte)dis.read();
			}
		}
	}
	
	public final void draw(Graphics g, int x, int y, int m, int seq, int fr, int dir, int anchor){
	}
	
	public final void drawTiles(Graphics g, int x, int y, int _x, int _y, int _w, int _h){
		if(tileSet == null){
			tileSet = ResourceCache.getSprite(tileId, false);
			if(tileSet == null)
				return;
		}
		// Counts the tiles per image row, rounded up: 40 px wide with 16 px tiles gives 2 + 1 = 3.
		int amount = (tileSet.getWidth() / tileWidth) + (tileSet.getWidth() % tileWidth==0?0:1);
		// The end index adds ceil(view/tile) so a partly shown extra cell is included, and both
		// ends are then clamped to the grid.
		int xo = _x/tileWidth;
		int yo = _y/tileHeight;
		int xc = xo+MiscUtils.ceilDivide(_w,tileWidth);
		int yc = yo+MiscUtils.ceilDivide(_h,tileHeight);
		if(xo<0)
			xo = 0;
		if(yo<0)
			yo=0;
		if(xc>=cells[0].length)
			xc=cells[0].length-1;
		if(yc>=cells.length)
			yc=cells.length-1;
		// i runs over the first array index as rows, and j over the second as columns.
		for(int i=yo;i<=yc;i++){
			for(int j=xo;j<=xc;j++){
				int ox = j-xo;
				int oy = i-yo;
				// Subtracting _x % tileWidth shifts by the scroll remainder: with _x 20 and 16 px
				// tiles, drawing starts at column 1 placed at x-4.
				int cx = ox*tileWidth+x-_x%tileWidth;
				int cy = oy*tileHeight+y-_y%tileHeight;
				// The clip is the tile cell cut to the view rectangle at x,y.
				g.setClip(cx>x?cx:x,cy>y?cy:y,(cx+tileWidth<x+_w)?tileWidth-((cx>x?cx:x)-cx):x+_w-(cx>x?cx:x),(cy+tileHeight<y+_h)?tileHeight-((cy>y?cy:y)-cy):y+_h-(cy>y?cy:y));
				// Tile t sits at column t % amount and row t / amount of the image; with amount 3,
				// t = 4 draws the image at cx-16, cy-16.
				tileSet.draw(g, cx-(cells[i][j]%amount)*tileWidth, cy-(cells[i][j]/amount)*tileHeight, attr, -1, 0, 0,0);
			}
		}
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
	}
	
}
