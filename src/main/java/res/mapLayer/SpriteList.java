/*
 * Holds placed elements read from the stream and draws the ones that fall inside a viewport. load
 * reads each entry's id, sequence, position and direction, resolves its attribute and resource,
 * and gives composite sprites a random starting frame. drawSprites fetches any element that is
 * still missing, tests its bounds against the viewport and draws it shifted into screen space.
 */
package res.mapLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import res.CompositeSprite;
import res.MapResource;
import res.ResourceCache;
import util.MiscUtils;

public final class SpriteList extends MapResource {
	public MapResource[] elements;
	/**
	 * Columns per entry: 0 id, 1 sequence, 2 x, 3 y, 4 direction, 5 current frame.
	 */
	public short[][] entries;
	public byte[] attrs;
	public long[] times;
	public final void draw(Graphics g, int x, int y, int m, int seq, int fr, int dir, int anchor){

	}
	public final void load(DataInputStream dis) throws IOException{
		dis.readShort();
		dis.readShort();
		short no = (short)dis.readShort();
		elements = new MapResource[no];
		entries = new short[no][6];
		attrs = new byte[no];
		times = new long[no];
		for(int i=0;i<entries.length;i++){
			entries[i][0] = (short)dis.readShort();
			int idIndex;
			if((idIndex = findIndex(entries[i][0]))!=-1){
				attrs[i] = attrTable[idIndex];
			}else{
				attrs[i] = -1; 
			}
			elements[i] = (MapResource)loadElement(entries[i][0]);
			entries[i][1] = (byte)dis.readByte();
			entries[i][2] = (short)dis.readShort();
			entries[i][3] = (short)dis.readShort();
			entries[i][4] = (short)dis.readByte();
			if(elements[i] instanceof CompositeSprite){
				// start each animated element at a random frame
				Random r = new Random();
				int layerSize = ((CompositeSprite)elements[i]).getLayerSize(entries[i][1]);
				// >>>1 clears the sign bit so the remainder is non-negative; a sequence with 0
				// layers throws ArithmeticException here.
				entries[i][5] = (short)((r.nextInt()>>>1)%layerSize);
			}
			times[i] = 0;
		}
	}
	
	/**
	 * x,y is the screen origin and _x,_y,_w,_h is the visible map rectangle; drawing is clipped to
	 * _w by _h at x,y.
	 */
	public final void drawSprites(Graphics g, int x, int y, int _x,int _y, int _w, int _h){
		g.setClip(x, y, _w, _h);
		for(int i=0;i<entries.length;i++){
			if(elements[i] == null){
				// A missing element is retried on each draw and skipped while still absent.
				elements[i] = ResourceCache.acquire(entries[i][0],false);
				if(elements[i]==null)
					continue;
			}
			int rec = 0;
			// Bounds start at the position minus the sequence offset; only relation codes 2 and 4
			// lead to a draw.
			if((rec = MiscUtils.checkRectRelation(entries[i][2]-getOffsetX(elements[i], entries[i][1]),entries[i][3]-getOffsetY(elements[i], entries[i][1]),widthOf(elements[i], entries[i][1]),heightOf(elements[i], entries[i][1]), _x,_y,_w,_h))==2 || rec==4){
				// With times[i] at 0 and a current time of 0, the elapsed time is 0, so nextFrame
				// returns -1 and the stored frame is kept.
				int tmpFrame = 0;
				if(elements[i] instanceof CompositeSprite)
					if((tmpFrame = nextFrame(elements[i], entries[i][1], entries[i][5], times[i], 0))>=0)
						entries[i][5] = (short)tmpFrame;
				// Adding x - _x converts map position to screen position: entry x 100, _x 80 and x
				// 0 draw at 20.
				elements[i].draw(g, entries[i][2]+x-_x, entries[i][3]+y-_y, attrs[i], entries[i][1], entries[i][5],entries[i][4],0);
			}
		}
		// Resets the clip to a large rectangle so later drawing is not confined to this view.
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
	}
}
