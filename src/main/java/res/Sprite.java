package res;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.MiscUtils;

/**
 * Holds a packed image plus a table of frame rectangles. Kind 1 keeps one image in data; other
 * kinds keep PNG chunk parts and build one Image per animation on demand.
 */
public final class Sprite extends MapResource {
	
	// --- CLASS FIELDS ---
	byte kind;
	short[][] frames; 		// For each Frame (x offset,y offset, width, height)
	short width;
	short height;
	byte [] data; 			// The Image data in a byte array
	Image image; 			// The Image corresponding to the above data
	
	public byte imageCount;
	public Image[] images;
	byte[][] headerParts;
	byte[][] frameParts;
	
	// Returns the rectangle corresponding to the frame. 
	// Used normally by layered sprites.
	public final short[] getFrame(int frame) {
		// Out-of-range frame numbers are clamped to the first or last frame instead of throwing;
		// an empty frames table still fails on the lookup.
		if (frame > frames.length - 1)
			frame = frames.length - 1;
		if (frame < 0)
			frame = 0;
		return frames[frame];
	}
	
	protected Sprite(int kind) {
		this.kind = (byte)kind;
	}
	
	// Sets the passed Image to be the image of this Sprite.
	public final void setImage(Image image) {
		this.image = image;
	}
	
	// Gets the image associated with this sprite.
	public final Image getImage() {
		// Decoding is lazy and cached; if decoding fails the error is printed and null is
		// returned, so callers must handle null.
		if (this.image == null) {
			try {
				setImage(Image.createImage(new ByteArrayInputStream(data)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.image;
	}
	
	// Returns the width of the image.
	public final int getWidth() {
		return width;
	}
	
	// Returns the height of the image.
	public final int getHeight() {
		return height;
	}
	
	// Resets the image, so that it will be loaded again.
	public final void reset() {
		this.image = null;
		// Keeps the slot count but drops every decoded image, so getFrameImage rebuilds them on
		// next use.
		if (images != null)
			images = new Image[images.length];
	}
	
	// Loads a single resource, which corresponds to a single image, and keeps its PNG bytes
	// for later decoding in getImage().
	public final void load(DataInputStream in) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			this.width = in.readShort();
			this.height = in.readShort();
			readFrames(in);
			
			// Skips the resource type byte that this loader does not use.
			in.readByte(); // soma o tipo do recurso (IMAGE)
			
			int len;
			byte[] chunkData = new byte[len = in.readInt()];
			in.readFully(chunkData);
			
			// The stored chunk bytes get the PNG signature in front and the trailer after, so data
			// becomes a full PNG that Image.createImage can decode later.
			baos.write(pngSignature);
			baos.write(chunkData);
			baos.write(pngTrailer);
			this.data = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.closeByteArrayOutput(baos);
		}
	}
	
	public final void readParts(DataInputStream in) {
		try {
			this.width = in.readShort();
			this.height = in.readShort();
			readFrames(in);
			
			in.readByte(); // soma o tipo do recurso (IMAGE)

			byte headerParts = in.readByte();
			this.headerParts = new byte[headerParts][];
			
			for (int i=0; i < headerParts; i++) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				this.headerParts[i] = bytes;
			}
			
			byte frameParts = in.readByte();
			// Frame parts come in pairs, two chunks per animation image, so the image count is
			// half the part count; an odd trailing part is never used.
			this.imageCount = (byte)(frameParts / 2);
			
			this.images = new Image[frameParts / 2];
			this.frameParts = new byte[frameParts][];
			
			for (int i=0; i < frameParts; i++) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				this.frameParts[i] = bytes;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final Image getFrameImage(int imageIndex) {
		if(imageIndex < 0)
			imageIndex = 0;
		if(imageIndex > images.length - 1)
			imageIndex = images.length - 1;
		ByteArrayOutputStream baos = null;
		try {
			if (images[imageIndex] == null) {
				baos = new ByteArrayOutputStream();
				baos.write(pngSignature); 

				// The layout is header parts 0 and 1, then the two parts for this image, then the
				// remaining header parts; at least two header parts must exist.
				byte[][] finalChunks = new byte[headerParts.length + 2][];
				
				finalChunks[0] = headerParts[0];
				finalChunks[1] = headerParts[1];
				
				finalChunks[2] = frameParts[imageIndex*2];
				finalChunks[3] = frameParts[imageIndex*2+1];
				
				for (int i=4; i < finalChunks.length; i++)
					finalChunks[i] = headerParts[2+i-4];
				
				// Slot 0 is skipped, and null or short parts of 4 bytes or fewer are left out.
				// Slots past 4 reuse the chunk name at index 4.
				for (int i=1; i < finalChunks.length; i++) {
					if(finalChunks[i] != null && finalChunks[i].length > 4) {
						baos.write(wrapChunk((chunkNames[i > 4 ? 4 : i]), finalChunks[i]));
					}
				}
				
				baos.write(pngTrailer);
                byte[] bytearray = baos.toByteArray();
                this.images[imageIndex] = Image.createImage(new ByteArrayInputStream(bytearray));
                baos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.closeByteArrayOutput(baos);
		}
		return this.images[imageIndex];
	}
	
	/**
	 * The last 4 bytes of data are taken to be the chunk CRC, so the stored length is data.length
	 * - 4. For 17 bytes of data the header says 13 and the result is 25 bytes.
	 */
	public static final byte[] wrapChunk(String type, byte [] data) {
		byte[] ret = new byte[data.length + 8];
		int length = data.length - 4;
		ret[0]  = (byte)(length >>> 24);
        ret[1]  = (byte)(length >>> 16);
        ret[2]  = (byte)(length >>>  8);
        ret[3]  = (byte)(length >>>  0);
        
        // The type string must give at least 4 bytes, and only the first 4 are written.
        System.arraycopy(type.getBytes(), 0, ret, 4, 4);
        System.arraycopy(data, 0, ret, 8, data.length); 
        
        return ret;
	}
	
	public final void readFrames(DataInputStream in) throws IOException {
		// The frame count is one unsigned byte, 0 to 255; -1 at end of stream throws when the
		// array is created.
		int numberOfFrames = in.read();
		this.frames = new short[numberOfFrames][4];
		for (int i=0; i < numberOfFrames; i++) {
			this.frames[i][0] = in.readShort();
			this.frames[i][1] = in.readShort();
			this.frames[i][2] = in.readShort();
			this.frames[i][3] = in.readShort();
			
			// cut frame fix
			if (this.frames[i][0] < 0) {
				this.frames[i][2] += this.frames[i][0];
				this.frames[i][0] = 0;
			}
			if (this.frames[i][1] < 0) {
				this.frames[i][3] += this.frames[i][1];
				this.frames[i][1] = 0;
			}
			if (this.frames[i][0] + this.frames[i][2] > width) {
				this.frames[i][2] = (short)(width - this.frames[i][0]);
			}
			if (this.frames[i][1] + this.frames[i][3] > height) {
				this.frames[i][3] = (short)(height - this.frames[i][1]);
			}
		}
	}
	
	public final void draw(Graphics g, int x, int y, int animIndex, int frameIndex, int colorize, int mirroring, int opacity) {
		int x_offset_r = 0, y_offset_r = 0, 
		region_width = this.width ,
		region_height = this.height;
		
		// resolve o frame 
		if (frameIndex != -1) {
			if (frameIndex > frames.length - 1)
				frameIndex = frames.length - 1;
			if (frameIndex < 0) 
				frameIndex = 0;
			x_offset_r = frames[frameIndex][0];
			y_offset_r = frames[frameIndex][1];
			region_width    = frames[frameIndex][2];
			region_height   = frames[frameIndex][3];
		}
		
		// kind 1 holds a single image; other kinds build one image per animation
		Image animImg;
		if(this.kind == 1)
			 animImg = getImage();
		else
			 animImg = getFrameImage(animIndex);
		if(animImg == null) 
			return; 
		
		MapResource.drawRegion(g, animImg, x_offset_r, y_offset_r, region_width, region_height, 
				mirroring, x, y, opacity);
	}
}
