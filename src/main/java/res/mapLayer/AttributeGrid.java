package res.mapLayer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import res.MapResource;

/**
 * Holds a grid of small per-cell values read from the map stream; draw does nothing.
 */
public final class AttributeGrid extends MapResource {
	int width = 8;
	int height = 8;
	public byte[][] cells;
	public final void draw(Graphics g, int x, int y, int m, int seq, int fr, int dir, int anchor){
	}
	
	public final void load(DataInputStream dis) throws IOException{
		width = dis.readShort();
		height = dis.readShort();
		int num = 0;
		short mapx = (short)dis.readShort();
		short mapy = (short)dis.readShort();
		// The first dimension comes from the first size read after width and height, and cells are
		// filled with that index outermost.
		cells = new byte[mapx][mapy];
		byte[] raw = new byte[mapx*mapy];
		// each byte packs four 2-bit cell values
		for (int j = 0; j < (raw.length/4); j++) {
			byte temp = (byte)dis.readByte();
			raw[j*4+0] = (byte)(temp >> 6&0x03);
			raw[j*4+1] = (byte)(temp >> 4&0x03);
			raw[j*4+2] = (byte)(temp >> 2&0x03);
			raw[j*4+3] = (byte)(temp &0x03);
		}
		
		// Cells left over when the count is not a multiple of four are stored one whole byte each,
		// e.g. 10 cells take 2 packed bytes plus 2 plain bytes.
		for(int j=0;j<(mapx*mapy % 4);j++){
			raw[raw.length -(mapx * mapy % 4) + j] = (byte)dis.readByte();
		}
		int k=0;
		for(int i=0;i<mapx;i++){
			System.out.println("");
			for(int j=0;j<mapy;j++){
				cells[i][j] = (byte)raw[k];
				k++;
			}
		}
		System.out.println("");
	}
	public final int getWidth(){
		return width;
	}
	public final int getHeight(){
		return height;
	}
}
