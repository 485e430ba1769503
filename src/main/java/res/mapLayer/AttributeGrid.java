/*
 * Decodes a grid of small per-cell attribute values from the stream into cells, indexed row then
 * column; its draw does nothing.
 */
package res.mapLayer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import res.MapResource;

public final class AttributeGrid extends MapResource {
	int width = 8;
	int height = 8;
	public byte[][] cells;
	public final void draw(Graphics g, int x, int y, int m, int seq, int fr, int dir, int anchor){
	}
	
	/**
	 * Reads width and height, then rows and columns, then the cell values.
	 */
	public final void load(DataInputStream dis) throws IOException{
		width = dis.readShort();
		height = dis.readShort();
		short rows = dis.readShort();
		short columns = dis.readShort();
		cells = new byte[rows][columns];
		byte[] raw = new byte[rows*columns];
		// each byte packs four 2-bit cell values
		for (int j = 0; j < (raw.length/4); j++) {
			byte packed = dis.readByte();
			raw[j*4+0] = (byte)(packed >> 6&0x03);
			raw[j*4+1] = (byte)(packed >> 4&0x03);
			raw[j*4+2] = (byte)(packed >> 2&0x03);
			raw[j*4+3] = (byte)(packed &0x03);
		}
		
		// The n % 4 leftover cells follow as whole unpacked bytes, so for 9 cells one more byte
		// fills the last cell.
		for(int j=0;j<(rows*columns % 4);j++){
			raw[raw.length -(rows * columns % 4) + j] = dis.readByte();
		}
		int k=0;
		// Copies the values in row-major order.
		for(int i=0;i<rows;i++){
			System.out.println("");
			for(int j=0;j<columns;j++){
				cells[i][j] = raw[k];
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
