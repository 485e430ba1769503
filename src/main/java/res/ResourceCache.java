/*
 * Loads map resources by id from bundled .dat files and keeps them in a cache bounded by sprite
 * area. init should run first: it fills MapResource.idTable, which maps a resource id to the id of
 * the file holding it, and attrTable. acquire and lookup translate an id through that table,
 * return a cached entry or read the file and store it through put. put drops the oldest entries
 * when the total area passes maxCacheSize, while evict and trimCache reset images and drop entries
 * on request. run polls pending ids and loads them.
 */
package res;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import util.MiscUtils;

public final class ResourceCache implements Runnable {
	private static boolean running = true;
	/**
	 * Keys are Integer file ids; lruKeys holds the same keys ordered from least to most recently
	 * used.
	 */
	public static Hashtable cache = new Hashtable();
	public static Vector lruKeys = new Vector();
	/**
	 * Sum of width times height of the cached Sprites only; a 100x50 sprite adds 5000.
	 */
	public static int cacheSize = 0;
	public static int maxCacheSize = 250000;
	private static Vector pending = new Vector();
	private static Object lock = new Object();
	
	public static final void init(String serverUrl, int maxCacheSize) {
		DataInputStream dis;
		ResourceCache.maxCacheSize = maxCacheSize;
		dis = new DataInputStream((new Object()).getClass().getResourceAsStream("/resbig/index.dat"));
		try {
			try {
					// Le o indice do mapa de arquivos
					int size;	
					// The index is a short count followed, per entry, by a short id, a short file
					// id and a byte attribute. If the stream is missing or a read fails, the
					// exception is swallowed and toFileId falls back to treating ids as file ids.
					MapResource.idTable = new short[size = dis.readShort()][2];
					MapResource.attrTable = new byte[size];
					
					for (int i = 0; i < size; i++) {	
						MapResource.idTable[i][0] = dis.readShort();
						MapResource.idTable[i][1] = dis.readShort();
						MapResource.attrTable[i]  = dis.readByte();
					}
					dis.close();
					
			} catch (Exception e) {
			}
		} finally {
			MiscUtils.closeDataInput(dis);
		}
	}
	
	public static final MapResource acquire(int id, boolean forceLoad) {
		if (id < 0)	return null;	
		MapResource res;
		// The cache key is the file id, not the id that was asked for.
		int fileId = toFileId(id);
		
		if ((res = getCached(fileId)) != null) return res;
		// With forceLoad false only the cache is consulted, so a miss returns null.
		if (forceLoad) res = loadFromResource(fileId);  		
		if (res != null) return res;			
		return null;
	}
	
	private static synchronized void put(MapResource res) {
		try {
			cache.put(new Integer(res.key), res);
			lruKeys.addElement(new Integer(res.key));
			if(res instanceof Sprite){
				Sprite spt = (Sprite)res;
				cacheSize += spt.getWidth() * spt.getHeight();
				// Removes keys from the front of lruKeys, oldest first, until the total fits; the
				// new entry is last, so it goes only after every older one.
				while(cacheSize > maxCacheSize) {
					Integer oldestKey = ((Integer)lruKeys.elementAt(0));
					MapResource resource = (MapResource) cache.get(oldestKey);
					if( resource instanceof Sprite) {
						Sprite sptm = (Sprite)resource;
						cacheSize -=  (sptm.getWidth() * sptm.getHeight());
					}
					cache.remove(oldestKey);
					lruKeys.removeElement(oldestKey);
				}
			}
			if(lruKeys.size() <= 0)
				cacheSize = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public static final Sprite getSprite(int id,boolean forceLoad) {
		MapResource res;
		// The cast throws if the id resolves to something other than a Sprite.
		if ((res=acquire(id, forceLoad)) != null) 
			return (Sprite)res; 
		return null;
	}
	
	// Procura no índice o elemento cujo id seja o passado como parâmetro. 
	// Retorna -1 se não existir esse elemento no índice.
	private static int indexOf(int id) {
		// Linear scan; with duplicate ids the first entry wins.
		if (MapResource.idTable == null) return -1;			
		for (int i = 0; i < MapResource.idTable.length; i++) { 
			if (id == MapResource.idTable[i][0]) return i;	
		}
		return -1;		
	}
	
	public static final void evict(int id) {
		try {
			// Removes the entry only if it is enabled; a CompositeSprite also evicts every id its
			// layers use, though its own area was never counted.
			Integer key = new Integer(toFileId(id));
			if (lruKeys.contains(key)) {
				MapResource resource = null;
				if (cache.containsKey(key)) {
					resource = ((MapResource)(cache.get(key)));
					if (resource != null) {
						if(resource instanceof Sprite) {
							Sprite spt = (Sprite)resource;
							spt.reset();	
							cacheSize -=  (spt.getWidth() * spt.getHeight());
						}else if (resource instanceof CompositeSprite) {
							CompositeSprite composite = (CompositeSprite)resource;
							for (int i = 0; i < composite.ids.size(); i++) {
								evict(((Integer)composite.ids.elementAt(i)).intValue());
							}
						}
					}	
				}
				if (resource != null && resource.enabled) {
					lruKeys.removeElement(key);
					cache.remove(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final void trimCache() {
		MapObject mapObject = null;
		MapResource resource = null;
	    Integer key = null;
	    try {
			// Each removal steps the index back, so the entry that moves into its slot is trimmed too.
			for (int i =  0; i < lruKeys.size(); i++) {
				try {
					key = ((Integer)lruKeys.elementAt(i));
				} catch (Exception e) {
					e.printStackTrace();
					continue;					
				} 
				if (cache.containsKey(key)) {
					resource = ((MapResource)(cache.get(key)));
					if (resource != null) {
						if(resource instanceof Sprite) {
							Sprite spt = (Sprite)resource;
							cacheSize -=  (spt.getWidth() * spt.getHeight());
							spt.reset();
						}else if (resource instanceof CompositeSprite) {
							CompositeSprite composite = (CompositeSprite)resource;
							for (int j = 0; j < composite.ids.size(); j++) {
								evict(((Integer)composite.ids.elementAt(j)).intValue());
							}
						} else if (resource instanceof MapObject) {
							// For a map, the tile set is reset and each Sprite in the object layer
							// has its area subtracted and its image dropped.
							mapObject = (MapObject)cache.get(key);
							mapObject.tileLayer.tileSet.reset();
							
							if (mapObject.objectLayer != null && mapObject.objectLayer.elements != null) {
								int size = mapObject.objectLayer.elements.length;
								for (int j = 0; j < size; j++) {
									if (mapObject.objectLayer.elements[j] instanceof Sprite) {
										Sprite spt = (Sprite)mapObject.objectLayer.elements[j];							
										cacheSize -=  (spt.getWidth() * spt.getHeight());					    			
										((Sprite)mapObject.objectLayer.elements[j]).reset();
									}
								}	
							}
						}
					}
				}
				// Only enabled resources leave the cache; others stay with their images reset.
				if (resource != null && resource.enabled) {
					cache.remove(key);	
					lruKeys.removeElement(key);
					i--;
				}
			}
	    } catch (Exception e) { 
	    	e.printStackTrace();
	    }
	}
	
	private static MapResource lookup(int id, boolean forceLoad) {
		int fileId;
		MapResource res;
		
		fileId = toFileId(id);
		
		if ((res = getCached(fileId)) != null) return res;
		// Unlike acquire, a cache miss always reads the file.
		res = (MapResource)loadFromResource(fileId);  
		
		if (res != null) return res;
		return null;
	}
	
	
	public final void run() {
		// Checks pending every 50 ms, loading each id; an entry is removed only when the loaded
		// resource's file id matches a pending value.
		while (running) {
			if (pending.size() > 0) {
				int id;
				MapResource res;
				for (int i = 0; i < pending.size(); i++) {
					id = -1;
					try {
						id = ((Integer)pending.elementAt(i)).intValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (id >= 0) {
						if ((res = lookup(id, false)) != null) {
							Integer key = new Integer(res.key);
							if (pending.contains(key)) {
								try {
									pending.removeElement(key);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			MiscUtils.sleep(50);
		}
	}
	
	private static final int toFileId(int id) {
		// Obtem o id do arquivo .dat que possui o id passado.
		int index = indexOf(id);
		int fileId;
		
		if (index >= 0)  {
			// For example, an entry {12, 4} makes id 12 load from /resbig/4.dat; an id not in the
			// table is used as its own file id.
			fileId = MapResource.idTable[index][1];
		} else { 
			fileId = id;
		}
		return fileId;
	}

	private static MapResource getCached(int fileId) {
		// Obtem do cache um elemento correspondente ao id.
		Integer key = new Integer(fileId);
		if (cache.containsKey(key)) {
			// Moving the key to the end marks it as most recently used, so put evicts it last.
			ResourceCache.lruKeys.removeElement(key);
			ResourceCache.lruKeys.addElement(key);
			return (MapResource)cache.get(new Integer(fileId));
		}
		return null;
	}

	private static MapResource loadFromResource(int fileId) {
		//Carrega o elemento do arquivo de recurso
		MapResource res;
		DataInputStream dataInput = null;
		
		InputStream resourceAsStream; 
		synchronized (lock) {
			// Only opening the stream is done under the lock; parsing happens outside it.
			if((resourceAsStream = ResourceCache.lock.getClass().getResourceAsStream("/resbig/"+fileId+".dat")) != null){
				dataInput = new DataInputStream(resourceAsStream);
			}
		}
		try {
			if (dataInput != null && (res = MapResource.readElement(dataInput)) != null) {
				// Marking it enabled lets evict and trimCache remove it later.
				res.enabled = true;
				put(res);	
				dataInput.close();
				return res;
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			MiscUtils.closeDataInput(dataInput);
		}
		return null;
	}
}
