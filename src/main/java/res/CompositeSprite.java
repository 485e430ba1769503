package res;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A set of layers, each a list of frames; each frame draws several sprite elements at offsets
 * relative to the layer's position.
 */
public final class CompositeSprite extends MapResource{

	//Armazena, para cada layer do composite, a sequencia de frames existente
	public Vector layers = new Vector();
	
	//Armazena a lista de ids que compoem o layer
	public Vector ids = new Vector();
	
	//Armazena o x de cada layer referente ao comp original
	public short xs[];
	
	//Armazena o y de cada layer referente ao comp original
	public short ys[];
	
	short widths[];
	short heights[];
	public short sequenceId;
	
	protected CompositeSprite() {
	}
	
	final void load(DataInputStream dataInput) throws IOException {
		layers.removeAllElements();
		sequenceId = dataInput.readShort();
		
		byte numLayers = dataInput.readByte();
	    xs = new short[numLayers];
	    ys = new short[numLayers];
	    
	    widths = new short[numLayers];
	    heights= new short[numLayers];
	    
	    // Per layer the stream holds the element count, then width, height, x and y, then that
	    // many Layer records.
	    for(int l=0; l< numLayers; l++) {
	    	// lê um layer
	    	Vector layer = new Vector();
	    	
	    	// número de elems no frame atual
	    	byte n = dataInput.readByte();

	    	widths[l]  = dataInput.readShort();
	    	heights[l] = dataInput.readShort();
	    	xs[l]      = dataInput.readShort();
	    	ys[l]      = dataInput.readShort();
	    	
	    	for(int e=0; e<n; e++) {
	    		Layer element;
	    		element = new Layer();
	    		element.load(dataInput);
	    		layer.addElement(element);
	    	}
	    	layers.addElement(layer);
	    }
	}
	
	public final void draw(Graphics g, int x, int y, int modulo ,int layer, int frame, int transformation, int opacity) {
		int l = layer;
		int f = frame;
		
	    if(l < 0 || l >= layers.size())
	    	return;
	    
	    Vector layerV = (Vector)(layers.elementAt(l));
	    
	    // Frames past the end draw nothing, while negative frames fall back to frame 0.
	    if (f >= layerV.size())
			return;
	    
	    if(f < 0) f= 0;
	    
	    ((Layer)layerV.elementAt(f)).draw(g,x-getX(l),y-getY(l), getWidth(l),getHeight(l), modulo, transformation, opacity);
	}
	
	// Obtem o x correspondente a certa linha
	public final short getX(int index) {
		if(index < 0)
			index = 0;
		if(index > xs.length - 1)
			index = xs.length - 1;
		return xs[index];
	}
	
	// Obtem o y correspondente a certa linha
	public final short getY(int index) {
		if(index < 0)
			index = 0;
		if(index > ys.length - 1)
			index = ys.length - 1;
			return ys[index];
	}
	
	// Obtem o tamanho de certa linha
	public final int getLayerSize(int layer) {
		if(layer < 0 || layer >= layers.size())
			return -1;
		return ((Vector)(layers.elementAt(layer))).size();
	}
	
	// Obtem a largura de certa linha
	public final int getWidth(int index) {
		if(index < 0)
			index = 0;
		if(index > widths.length - 1)
			index = widths.length - 1;
		return widths[index];
	}
	
	// Obtem a altura de certa linha
	public final int getHeight(int index) {
		if(index < 0)
			index = 0;
		if(index > heights.length - 1)
			index = heights.length - 1;
		return heights[index];
	}
	
	/**
	 * One frame of a layer. Id, transform, offset, attribute and frame index are packed into three
	 * shorts per element.
	 */
	private final class Layer {
		//Armazena o ID das resources que compoem este layer
		MapResource[] elements;
	
		/*
		 * bits 0-12 indicam qual o recurso de animação que será desenhado
		 * bits 13-15 indicam a transformação aplicada ao elemento
		 * */
		short[] packedIds;
	
		/* 0-8 indicam o offset x do elemento
		 	9-15 indicam a qual attributo o layer está associado(63 indica nenhum) 
		*/
		short[] packedXs;
	
		/*
		0-8 indica o offset y do elemento
		9-15 indica o índice do frame do layer correspondente ao attr indicado em attr
		*/
		short[] packedYs;
	
		
		public final void load(DataInputStream dataInput) throws IOException {
			// This leading short is read and thrown away.
			dataInput.readShort();
			
			//para prevenir o caso onde o byte seja transformado em um int negativo
			int num = dataInput.readByte();
			
			// The element count is read as unsigned, so 0xFF gives 255 elements and not -1.
			if(num < 0){
				num = num & 0xFF;
			}
				
			elements = new MapResource[num];
			packedIds = new short[num];
			packedXs = new short[num];
			packedYs = new short[num];
			
			short[] ids = new short[num];
			short[] xs = new short[num];
			short[] ys = new short[num];
			byte[] attrs = new byte[num];
			byte[] frames = new byte[num];
			byte[] flip = new byte[num];
			
			for(int i=0; i<num; i++) {
				ids[i]		= dataInput.readShort();
				int index  	= MapResource.findIndex(ids[i]);    
				if (index != -1) {
					attrs[i] = (byte)MapResource.attrTable[index];
				} else {
					// 63 is the "no attribute" marker; getAttr turns it into -1.
					attrs[i] = 63;
				}
				elements[i]         = MapResource.loadById(ids[i]);	    		
				frames[i]           = dataInput.readByte();
				xs[i]               = dataInput.readShort();
				ys[i]               = dataInput.readShort();				
				flip[i]				= dataInput.readByte();
	    		
				// The packing only works when ids fit in 13 bits, offsets in 9 bits, and flip,
				// attribute and frame values in their top bits; larger or negative values bleed
				// into the other fields.
				packedIds[i] = (short)(((flip[i] << 13) + ids[i]));
				packedXs[i] = (short)((attrs[i] << 9) + xs[i]);
				packedYs[i] = (short)((frames[i] << 9) + ys[i]);
	    		
				Integer intId = new Integer(ids[i]);
				// Collects each distinct element id so evicting the composite can also evict its
				// parts.
				if (!CompositeSprite.this.ids.contains(intId)) CompositeSprite.this.ids.addElement(intId); 
			}
		}		
	
		public final int getId(int index) {
			return ((short)(packedIds[index] & 0x1FFF));
		}
	
		public final int getFrameIndex(int index) {
			return ((packedYs[index] >>> 9) & 0x7F); 
		}
	
		public final int getTypeBits(int index) {
			// An arithmetic shift, so a flip value of 4 or more reads back negative.
			return packedIds[index] >> 13;
		}
	
		public final int getX(int index) {
			return ((short)(packedXs[index] & 0x1FF));
	    }
	
		public final int getY(int index) {
			return (packedYs[index] & 0x1FF); 
		}
	
		public final int getAttr(int index) {
			short attr = (short) (packedXs[index] >>> 9);
			if (attr == 63) 
				attr = -1;
	        return attr;
		}
	
		public final void draw(Graphics g, int x, int y,int width, int height, int modulo, int transformation, int opacity) {
			for (int i = 0; i < elements.length; i++) {
				if (elements[i] == null) 
					elements[i] = MapResource.loadById(getId(i));
				if (elements[i] == null || !(elements[i] instanceof Sprite))
	    			continue;
	    		int animIndex = getAttr(i);
				// For kind 13 a modulo from 0 to imageCount replaces the attribute as the
				// animation index.
				if (((Sprite) elements[i]).kind == 13 && modulo != -1
						&& modulo <= ((Sprite) elements[i]).imageCount) 
					animIndex = modulo;
	    		int[] result = transform(((Sprite) elements[i]).getFrame(getFrameIndex(i)), getX(i), getY(i), width, height, getTypeBits(i), transformation);
	    		int transformedX = result[0];
	    		int transformedY = result[1];
	    		int transformedTransformation = result[2];
	    		elements[i].draw(g, x + transformedX, y + transformedY, animIndex, getFrameIndex(i), 0, transformedTransformation, opacity);
	    	}
	    }
	
		// transformation 2 mirrors x, 1 mirrors y, 3 mirrors both
		public final int[] transform (short[] frame, int x, int y, int width, int height, int rotate, int transformation) {
			int[] ret = new int[3];
	    	int xFrame = frame[2];
	    	int yFrame = frame[3];
	    	// Mirroring swaps the rotate code along the mirrored axis and reflects the offset
	    	// inside the layer box. For width 50, x 10 and a frame 20 wide, x becomes 50 - 10 - 20
	    	// = 20.
	    	if (transformation == 2) {
	    		if (rotate == 0) rotate = 2;
	    		else if (rotate == 2) rotate = 0;
	    		else if (rotate == 1) rotate = 3;
	    		else if (rotate == 3) rotate = 1;
	    		x = width - x - xFrame;
	    	} else if (transformation == 1) {
				if (rotate == 0) rotate = 1;
				else if (rotate == 1) rotate = 0;
				else if (rotate == 2) rotate = 3;
				else if (rotate == 3) rotate = 2;
				y = height - y - yFrame;
	    	} else if (transformation == 3) {
	    		if (rotate == 0) rotate = 3;
	    		else if (rotate == 1) rotate = 2;
	    		else if (rotate == 2) rotate = 1;
	    		else if (rotate == 3) rotate = 0;
	    		x = width - x - xFrame;
	    		y = height - y - yFrame;
	    	}
	    	ret[0] = x;
	    	ret[1] = y;
	    	ret[2] = rotate;
	    	
	    	return ret;
		}
	}		
	}
