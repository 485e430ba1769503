/*
 * Holds the base type for map resources and the static helpers that read, look up, measure,
 * animate and draw them. readElement decodes one element from a stream by its type byte. Sprites
 * and composite sprites load themselves, while a map object is built from tagged blocks that
 * create tile, sprite and attribute layers. Resources referred to by id are fetched through
 * ResourceCache. idTable and attrTable are shared static lookup tables and must be set before any
 * load reaches findIndex. The width, height, offset and frame helpers accept any MapResource and
 * return 0 for types they don't handle.
 */
package res;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import res.mapLayer.AttributeGrid;
import res.mapLayer.SpriteList;
import res.mapLayer.TileLayer;

public abstract class MapResource {
	/**
	 * Resource id; readElement sets it from the leading short of the stream.
	 */
	public short key;
	public boolean enabled;
	
	/**
	 * Each row holds a resource id in column 0, and the row's position is the index used into
	 * attrTable.
	 */
	public static short[][] idTable;
	public static byte[] attrTable;
	
	protected static String[] chunkNames;
	protected static final byte[] pngSignature;
	protected static final byte[] pngTrailer;
	
	public static final int[] transforms;
	
	/**
	 * The layer classes here leave this empty and are drawn through their own drawTiles or
	 * drawSprites.
	 */
	public abstract void draw(Graphics g, int x, int y, int m, int seq, int fr, int dir, int anchor);
	
	/**
	 * Scans linearly and returns the first row whose column 0 equals id, or -1. For rows
	 * {5,..},{9,..} an id of 9 gives 1. It throws NullPointerException if idTable is unset.
	 */
	public static final int findIndex(int id){
		for(int i=0;i<idTable.length;i++){
			if(id==idTable[i][0])return i;
		}
		return -1;
	}
	
	public static final MapResource loadById(int id){
		return ResourceCache.acquire(id, true);
	}
	
	/**
	 * Stream layout is a short id, a type byte, then data for that type. An unknown type closes
	 * the stream and returns null, so the caller can't read further from it.
	 */
	public static final MapResource readElement(DataInputStream dis) throws IOException{
		int id = dis.readShort();
		switch(dis.readByte()){
		case 1:{
			Sprite elem = new Sprite(1);
			elem.load(dis);
			elem.key = (short)id;
			return elem;
		}
		case 3:{
			CompositeSprite elem = new CompositeSprite();
			elem.load(dis);
			elem.key = (short)id;
			return elem;
		}
		case 13:{
			Sprite elem = new Sprite(13);
			elem.readParts(dis);
			elem.key = (short)id;
			return elem;
		}
		// A map object is width, height and a block count, then for each block a tag byte that
		// selects which layer follows.
		case 4:{
			MapObject re = new MapObject();
			re.key = (short)id;
			re.width = dis.readShort();
			re.height = dis.readShort();
			byte composeCount = dis.readByte();
			for(int i=0;i<composeCount;i++){
				byte composeKey = dis.readByte();//composeKey
				if(composeKey == 1){
					TileLayer tl = new TileLayer();
					tl.load(dis);
					re.tileLayer = tl;
					re.children.addElement(tl);
				}else if(composeKey == 2){
					SpriteList sl = new SpriteList();
					sl.load(dis);
					re.objectLayer = sl;
					re.children.addElement(sl);
				}else if(composeKey == 3){
					AttributeGrid ag = new AttributeGrid();
					ag.load(dis);
					re.attributeGrid = ag;
					re.children.addElement(ag);
				}else if(composeKey == 7){
					// Two header shorts are skipped before the entry count, the same header
					// SpriteList.load skips.
					dis.readShort();
					dis.readShort();
					int items = dis.readShort();
					re.elements = new MapResource[items];
					re.elementIds = new short[items];
					re.sequences = new byte[items];
					re.xs = new short[items];
					re.ys = new short[items];
					re.directions = new byte[items];
					// All nine arrays share the entry count, so index i1 describes one placed
					// element across them.
					re.attrs = new byte[re.directions.length];
					re.currentFrames = new byte[re.directions.length];
					re.times = new long[re.directions.length];
					// Per entry the stream order is id, sequence, x, y, direction.
					for (int i1 = 0; i1 < re.elementIds.length; i1++) {
						int resId = dis.readShort();
						System.out.println("map.actsRresId="+resId);
						int idIndex;
						// The attribute comes from the attrTable slot matching the id's idTable
						// row, or is -1 when the id isn't listed.
						if((idIndex = findIndex(resId))!=-1){
							re.attrs[i1] = attrTable[idIndex];
						}else{
							re.attrs[i1] = -1; 
						}
						// Each element is fetched through the cache right away and may be null.
						re.elements[i1] = loadById(resId);
						re.elementIds[i1] = (short)resId;
						re.sequences[i1] = dis.readByte();
						re.xs[i1] = dis.readShort();
						re.ys[i1] = dis.readShort();
						re.directions[i1] = dis.readByte();
					}
				}
			}
			return re;
		}
		default:{
			dis.close();
			return null;
		}
		}
	}
	
	/**
	 * Casts whatever loadById returns, so an id that maps to a non-Sprite resource throws
	 * ClassCastException, while null passes through.
	 */
	public static final Sprite loadTileSet(int id){
		MapResource tres;
		if((tres = loadById(id))!=null)
			return (Sprite)tres;
		else
			return null;
	}
	
	public static final MapResource loadElement(int id){
		MapResource tres;
		if((tres = loadById(id))!=null)
			return tres;
		else
			return null;
	}
	
	/**
	 * tranKey indexes transforms, so it must be 0 to 7.
	 */
	public static final void drawRegion(Graphics g, Image img, int stX, int stY, int wid, int high, int tranKey, int x, int y, int anc){
		g.drawRegion(img, stX, stY, wid, high, transforms[tranKey], x, y, anc);
	}

	/**
	 * Returns -1 for a null resource or when under 100 ms have passed since lastUpdatedTime, 0 for
	 * non-composite resources, and otherwise the next frame of sequence seq wrapped to 0. With 4
	 * frames, frame 3 and 120 ms elapsed, the next frame is 4, which wraps to 0.
	 */
	public static final int nextFrame(MapResource tres, int seq, int currentFrame, long lastUpdatedTime, long currentTimeMills){
		if(tres==null)
			return -1;
		if(tres instanceof CompositeSprite){
			CompositeSprite csprite = (CompositeSprite)tres;
			int total = csprite.getLayerSize(seq);
			int fr = currentFrame;
			long	time = currentTimeMills - lastUpdatedTime;
			if ( time  >= 100 )
		 	  {
				fr = currentFrame + 1;
				if( fr >= total )
				{
					fr = 0;
				}
			  }
			else
			{
				return -1;
			}
			return fr;
		}
		else
			return 0;
	}
	
	/**
	 * Works like nextFrame with the caller's delay in place of 100 ms.
	 */
	public static final int nextFrameWithDelay(MapResource tres, int seq, int currentFrame, long lastUpdatedTime, long currentTimeMills, long delay){
		if(tres==null)
			return -1;
		if(tres instanceof CompositeSprite){
			CompositeSprite csprite = (CompositeSprite)tres;
			int total = csprite.getLayerSize(seq);
			int fr = currentFrame;
			long	time = currentTimeMills - lastUpdatedTime;
			if ( time  >= delay )
		 	  {
				fr = currentFrame + 1;
				if( fr >= total )
				{
					fr = 0;
				}
			  }
			else
			{
				return -1;
			}
			return fr;
		}
		else
			return 0;
	}
	
	/**
	 * Only composite sprites report a per-sequence offset; every other type gets 0.
	 */
	public static final int getOffsetX(MapResource tres, int seq){
		if(tres instanceof CompositeSprite){
			CompositeSprite csprite = (CompositeSprite)tres;
			return csprite.getX(seq);
		}else
			return 0;
	}
	
	public static final int getOffsetY(MapResource tres, int seq){
		if(tres instanceof CompositeSprite){
			CompositeSprite csprite = (CompositeSprite)tres;
			return csprite.getY(seq);
		}else
			return 0;
	}
	
	public static final int getWidth(int id, int seq){
		MapResource tres;
		tres = loadById(id);
		return widthOf(tres, seq);
	}
	
	/**
	 * For a Sprite, seq -1 gives the whole sprite width and any other seq reads element 2 of that
	 * frame's record. Composites answer per sequence, and null or any other type yields 0.
	 */
	public static final int widthOf(MapResource tres, int seq){
		if(tres!=null){
			if(tres instanceof Sprite){
				if(seq ==-1)
					return ((Sprite)tres).getWidth();
				else
					return ((Sprite)tres).getFrame(seq)[2];
			}else if(tres instanceof CompositeSprite){
				return ((CompositeSprite)tres).getWidth(seq);
			}
		}
		return 0;
	}
	
	public static final int getHeight(int id, int seq){
		MapResource tres;
		tres = loadById(id);
		return heightOf(tres, seq);
	}
	
	/**
	 * Mirrors widthOf, reading element 3 of the frame record for a Sprite.
	 */
	public static final int heightOf(MapResource tres, int seq){
		if(tres!=null){
			if(tres instanceof Sprite){
				if(seq ==-1)
					return ((Sprite)tres).getHeight();
				else
				 return ((Sprite)tres).getFrame(seq)[3]; 
			}else if(tres instanceof CompositeSprite){
				return ((CompositeSprite)tres).getHeight(seq);
			}
		}
		return 0;
	}
	
	/**
	 * area is passed as draw's seq argument and seq as its fr argument.
	 */
	public static final void drawElement(Graphics g, int id, int x, int y, int area, int m, int seq, int dir, int anchor){
		MapResource tres;
		if((tres = loadById(id))!=null){
			tres.draw(g, x, y, m, area, seq, dir, anchor);
		}
	}
	
	public static final void drawMapResource(Graphics g,MapResource tres, int x, int y, int area, int m, int seq, int dir, int anchor){
		if(tres!=null){
			tres.draw(g, x, y, m, area, seq, dir, anchor);
		}
	}
	
	public MapResource(){}
	
	static {
		// These tables are filled once at class load, so transforms exists before drawRegion can
		// run.
		String[] _chunkNames = {"tEXt", "IHDR", "PLTE", "tRNS", "IDAT"}; 
		chunkNames = _chunkNames;
		byte[] signature = { (byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10 };
		pngSignature = signature;
		byte[] trailer   = { (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130 };
		pngTrailer = trailer;
		// maps a transform key to the value passed to Graphics.drawRegion
		int[] _transforms = {0, 1, 2, 3, 2, 7, 1, 4};
        
        transforms = _transforms;
	}

}
