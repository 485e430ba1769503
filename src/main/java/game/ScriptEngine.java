/*
 * Interprets chapter scripts stored as rows of bytes, where byte 0 of each row is the opcode. It
 * also holds the game's shared static state: save data, level node graphs, and price and stat
 * tables. Each frame, run() executes commands back to back while stepping is set, then advances
 * queued parallel commands with flushQueue(), then ticks the single command in progress with
 * executeCurrent(). A command that finishes at once calls next(), which moves the program counter
 * and keeps the loop going; a multi-frame command calls enterWait(), which ends the loop and
 * leaves its countdown in registers. loadChapter() must run before run(), and loadLevel() before
 * the random node pickers.
 */
package game;

import game.element.Building;
import game.element.TileMap;
import game.element.TreeNode;
import game.ui.Input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import res.MapObject;
import res.ResourceCache;
import util.MiscUtils;
import util.RmsStore;
import util.TextDrawer;

public final class ScriptEngine
{
	/**
	 * Scratch state of the command in progress: register 0 is usually a remaining frame count,
	 * register 1 a sub-mode, registers 2-3 a camera target and registers 5-6 a per-frame camera
	 * step. During flushQueue this reference is swapped to a queued copy.
	 */
	private int[] registers;

	/**
	 * Index of the current row in commands; jumps set it to a marker row and then call next(), so
	 * execution resumes just after the marker.
	 */
	private int programCounter;

	/**
	 * True while a multi-frame command is active; executeCurrent does nothing unless it is set.
	 */
	private boolean executing;

	/**
	 * Set when a parallel block has been closed and its queued commands still need ticking by
	 * flushQueue.
	 */
	private boolean waiting;

	/**
	 * Keeps the loop in run() going; next() sets it, while enterWait() and stop() clear it.
	 */
	private boolean stepping;

	/**
	 * Set only inside flushQueue, so that next(), stop() and enterWait() called by queued commands
	 * change no engine state.
	 */
	private boolean locked;

	/**
	 * 0 when the script pauses until a parallel block drains, 1 when it keeps going beside it;
	 * taken from the closing marker's sub-code minus one.
	 */
	private byte mode;

	private byte[][] commands;

	/**
	 * Strings loaded by loadLabels; text and slot commands index it by a two-byte value.
	 */
	private String[] labels;

	/**
	 * Two slots, indexed 0 or 1 by a command byte, filled by opcode 37 and emptied by opcode 38.
	 */
	private boolean[] slotUsed;

	private String[] slotText;

	private byte[] slotValue;

	/**
	 * Set when a closing marker is reached and cleared when flushQueue finds the queue drained.
	 * While it is set, an opening marker runs none of its block's commands and just steps to the
	 * next row.
	 */
	boolean halted;

	/**
	 * Nine layer arrays; all are dropped when a fade (opcode 2) counts down to zero.
	 */
	private int[][] layers;

	/**
	 * Per-slot copies of registers for commands started inside a parallel block; a slot counts as
	 * free when its register 0 is zero.
	 */
	private int[][] queuedFrames;

	/**
	 * Opcode of the command owning each queued slot, written into the current row while that slot
	 * is ticked.
	 */
	private byte[] queuedOwners;

	/**
	 * One past the highest slot whose register 0 was non-zero after the block was scanned;
	 * flushQueue loops only that far.
	 */
	private int queuedCount;

	/**
	 * Six unlock flags with only the first set at start; saved and restored with the rest of the
	 * state, followed by the six completion flags below.
	 */
	public static boolean[] unlockedFlags = { true, false, false, false, false, false };

	public static boolean[] completedFlags = { false, false, false, false, false, false };

	/**
	 * Creates the single engine lazily on the first call and returns the same instance afterwards.
	 */
	public static final ScriptEngine getInstance()
	{
		if (instance == null)
		{
			instance = new ScriptEngine();
		}

		return instance;

	}

	private ScriptEngine()
	{
		// Eleven registers, the same width as a queued frame, so a slot copy holds every register.
		this.registers = new int[11];

		this.executing = false;

		this.waiting = false;

		// Stepping starts true so the first run() after loading begins executing at once.
		this.stepping = true;

		this.locked = false;

		this.mode = 0;

		this.slotUsed = new boolean[2];

		this.slotText = new String[2];

		this.slotValue = new byte[2];

		this.layers = new int[9][];

	}

	/**
	 * Finishes the current command: clears executing, resumes stepping and moves to the following
	 * row. It does nothing while locked, so queued commands finishing inside flushQueue cannot
	 * move the program counter.
	 */
	public final void next()
	{  
		if (this.locked)
		{
			return;

		} 
		this.executing = false;

		this.stepping = true;

		++ this.programCounter;

	}

	/**
	 * Clears stepping and executing, so the run loop and executeCurrent do nothing until a later
	 * call sets them again; ignored while locked.
	 */
	public final void stop()
	{  
		if (this.locked)
		{
			return;

		}

		this.stepping = false;

		this.executing = false;

	} 
	/**
	 * Marks the current command as multi-frame: run() leaves its loop, and executeCurrent ticks
	 * this command each frame until it calls next().
	 */
	private void enterWait()
	{
		if (this.locked)
		{
			return;

		} 
		this.executing = true;

		this.stepping = false;

	} 
	/**
	 * Called at a closing marker: flags the queue for ticking and moves past the marker. In mode 0
	 * the script stops stepping until flushQueue sees every queued slot done; in mode 1 it carries
	 * on with the following rows at once.
	 */
	private void suspend()
	{  
		this.waiting = true;   

		++ this.programCounter;  
		switch (this.mode)
		{
		case 0:
			this.stepping = false;

			break;

		case 1:
			this.stepping = true; 
			break;

		}

	} 
	public final void run()
	{  
		// Commands that call next() keep stepping true, so several instant commands can run in one
		// frame; the loop ends at the first command that waits or stops.
		while (this.stepping)
		{
			executeCommand();

		}

		// Queued commands tick before the main command, so both advance once per frame.
		flushQueue();

		executeCurrent();

	}

	// Runs one frame of every queued parallel command, then clears the queue once all have finished
	private void flushQueue()
	{  
		// No closed parallel block is pending, so there is nothing to tick.
		if (!(this.waiting))
		{
			return;

		}  
		// Locking makes next() inert, so a queued command that reaches zero does not advance the
		// real program counter; its slot simply reaches zero and is skipped from then on.
		this.locked = true; 
		boolean localFlag = true;

		boolean previousState = this.executing;  
		// executeCurrent dispatches on the opcode at the current row, so that byte and the
		// registers reference are saved here and restored after the loop.
		byte prevOp = this.commands[this.programCounter][0];

		int[] prevSnapshot = this.registers; 

		for (int slotIndex = 0; slotIndex < this.queuedCount; slotIndex++)
		{  
			// Only slots with frames left are ticked. Because registers now points at the slot
			// array itself, the countdown decrement in executeCurrent is stored back into the
			// slot.
			if (this.queuedFrames[slotIndex][0] > 0)
			{  
				this.commands[this.programCounter][0] = this.queuedOwners[slotIndex]; 
				this.registers = this.queuedFrames[slotIndex]; 
				this.executing = true; 
				executeCurrent();

				localFlag = false;

			}

		} 
		this.commands[this.programCounter][0] = prevOp;

		this.registers = prevSnapshot;

		this.executing = false;

		this.locked = false; 

		// localFlag stays true only when no slot had frames left; then the queue is discarded and
		// mode 0 resumes stepping.
		if (localFlag)
		{
			this.queuedFrames = null;

			this.queuedOwners = null;

			this.waiting = false;

			this.halted = false; 
			switch (this.mode)
			{
			case 0:
				this.stepping = true;
			} 
		}

		// In mode 1 the main script's own multi-frame command may be in progress, so its executing
		// flag is restored after the loop forced it false.
		if (this.mode == 1)
		{
			this.executing = previousState;

		}

	}  
	/**
	 * Ticks the multi-frame command at the current row once, dispatching on its opcode, and calls
	 * next() when it is over.
	 */
	private void executeCurrent()
	{
		if (!(this.executing))
		{
			return;

		}  
		switch (this.commands[this.programCounter][0])
		{
		case 1:
			switch (this.registers[1])
			{
			case 0:
			case 2:
				// Camera modes 0 and 2 spread the remaining distance over the remaining frames, e.g.
				// target 300, camera 100, 4 frames left gives a step of 50; recomputing each frame
				// absorbs clamping and rounding.
				this.registers[5] = (this.registers[2] - TileMap.cameraX) / this.registers[0];  
				this.registers[6] = (this.registers[3] - TileMap.cameraY) / this.registers[0];  
				break;

			}

			// Mode 1 keeps the fixed step that moveCamera stored in registers 5 and 6.
			TileMap.cameraX += this.registers[5];

			TileMap.cameraY += this.registers[6]; 

			// Clamps the camera so a 240 by 320 view stays inside the map; for example, a 400-wide
			// map allows x from 0 to 160, and a map narrower than the view pins x to 0.
			TileMap.cameraX = TileMap.cameraX < 0 ? 0 : TileMap.cameraX > TileMap.mapWidth - 240 ? TileMap.mapWidth - 240 > 0 ? TileMap.mapWidth - 240 : 0 : TileMap.cameraX; 
			TileMap.cameraY = TileMap.cameraY < 0 ? 0 : TileMap.cameraY > TileMap.mapHeight - 320 ? TileMap.mapHeight - 320 > 0 ? TileMap.mapHeight - 320 : 0 : TileMap.cameraY;

			// Register 0 counts the frames left; reaching zero ends the move.
			-- this.registers[0]; 
			if (this.registers[0] <= 0)
			{
				next();
				return;
			} 
			return;

		// Plain timed wait set up by opcode 11.
		case 11:
			-- this.registers[0]; 
			if (this.registers[0] <= 0)
			{
				next();
				return;
			} 
			return;

		case 2:
			-- this.registers[0]; 
			// At the end of a fade every layer array is released.
			if (this.registers[0] <= 0)
			{
				for (int i = 0; i < this.layers.length; i++)
				{
					this.layers[i] = null;

				}
				next();
				return;
			} 
			return;

		case 3:
			-- this.registers[0]; 
			if (this.registers[0] <= 0)
			{
				next();
				return;
			} 
			return;

		case 5:
			// Sub-mode 0 waits for the text drawer to finish. Any other sub-mode leaves the
			// command waiting, because the default branch drops into the case 6 return.
			switch (this.registers[1])
			{
			case 0:
				if (!(TextDrawer.busy))
				{
					next();
					return;
				} 
				return;

				default:

			}

		// Opcodes 6, 8, 16 and 50 have no per-frame work; nothing here ends them, so they stay
		// active until next() or stop() is called.
		case 6:
			return;

		case 8:
			return;

		case 16:
			return;

		case 50:
			return;

		// Text shown by opcode 20 holds the script until the drawer is no longer busy.
		case 20:
			if (!(TextDrawer.busy))
			{
				next();
				return;
			} 
			return;

		}

	} 
	/**
	 * Fills one of the two slots; index must be 0 or 1.
	 */
	private void setSlot(byte index, String content, byte mode)
	{
		this.slotUsed[index] = true;

		this.slotText[index] = content;

		this.slotValue[index] = mode;

	} 
	private void clearSlot(byte index)
	{
		this.slotUsed[index] = false;

		this.slotText[index] = null;

	} 
	/**
	 * Loads the chapter's strings from d<n>.hy and its commands from e<n>.hy, both under /script;
	 * for example, chapter 3 reads d3.hy and then e3.hy.
	 */
	public final void loadChapter(int chapter)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("d").append(chapter);
		loadLabels(sb.toString()); 
		sb = new StringBuffer();
		sb.append("e").append(chapter);
		loadCommands(sb.toString());

	} 
	/**
	 * Reads the string table for a chapter; if reading throws IOException, the exception is
	 * dropped and labels keeps its earlier value.
	 */
	private void loadLabels(String fileId)
	{
		try
		{ 
			StringBuffer sb = new StringBuffer();
			sb.append("/script/").append(fileId).append(".hy");
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
			this.labels = Input.readStrings(stream, this.labels);
			stream.close();

		}
		catch (IOException ex)
		{ 
		}

	} 
	/**
	 * Resets the program counter to the first row before reading, so a new chapter starts from its
	 * top; an IOException leaves commands unchanged.
	 */
	private void loadCommands(String fileId)
	{
		this.programCounter = 0;

		try
		{ 
			StringBuffer sb = new StringBuffer();
			sb.append("/script/").append(fileId).append(".hy");
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
			this.commands = Input.readByteArrays(stream, this.commands);
			stream.close();

		}
		catch (IOException ex)
		{ 
		}

	}


	/**
	 * Executes the command at programCounter once. Instant commands call next(); multi-frame ones
	 * set registers and call enterWait(); jumps move programCounter onto a marker row and then
	 * call next() to land just past it.
	 */
	private void executeCommand()
	{
		System.out.println(new StringBuffer().append(" ").append(this.programCounter).toString());
		switch (this.commands[this.programCounter][0])
		{
		case 2:
			// Like the wait, the fade holds its two-byte frame count in register 0.
			setResult(Input.combineBytes(this.commands[this.programCounter][1], this.commands[this.programCounter][2]));
			return;

		case 11:
			setResult(Input.combineBytes(this.commands[this.programCounter][1], this.commands[this.programCounter][2])); 
			return;

		// Opcodes 33 and 36 are the case and default markers of an opcode 32 switch; reached in
		// sequence they are just passed, so execution flows on through any following markers.
		case 33:
			next();
			return;

		case 36:
			next();
			return;

		case 12:
			finish(); 
			return;

		case 7:
			next();
			return;

		case 8:
			// Stores the sub-code and waits; executeCurrent has no work for opcode 8.
			this.registers[1] = this.commands[this.programCounter][1];
			enterWait();
			return;

		case 9:
			switch (this.commands[this.programCounter][1])
			{
			// Opening marker of a parallel block.
			case 0:
				if (this.queuedFrames == null)
				{
					this.queuedFrames = new int[20][11];
					this.queuedOwners = new byte[20];
				}
				// Collect the commands up to the closing marker and queue those that keep running
				int scan;
				for (scan = this.programCounter + 1; !this.halted && (this.commands[scan][0] != 9 || this.commands[scan][1] != 1 && this.commands[scan][1] != 2); scan++)
				{
					// Each body command runs with programCounter on its own row, so its argument
					// reads and its next() apply to that row; the loop then resets programCounter
					// itself.
					this.programCounter = scan;
					executeCommand();
					// A command that entered a wait is copied, with its opcode and all eleven
					// registers, into the first free slot; if all 20 slots are busy, it is not
					// queued.
					if (this.executing)
					{
						for (byte slot = 0; slot < this.queuedFrames.length; slot++)
						{
							if (this.queuedFrames[slot][0] == 0)
							{
								this.queuedOwners[slot] = this.commands[this.programCounter][0];
								for (byte reg = 0; reg < 11; reg++)
								{
									this.queuedFrames[slot][reg] = this.registers[reg];
								}
								break;
							}
						}
					}
				}
				// Finds the last busy slot; for example, busy slots 0 and 2 give queuedCount 3. If
				// no slot is busy, queuedCount keeps its earlier value.
				for (byte slot = (byte) (this.queuedFrames.length - 1); slot >= 0; slot--)
				{
					if (this.queuedFrames[slot][0] != 0)
					{
						this.queuedCount = slot + 1;
						break;
					}
				}
				// Lands on the closing marker so the run loop executes it next.
				this.programCounter = scan - 1;
				next();
				break;

			case 1:
			case 2:
				// Sub-code 1 gives mode 0, which waits for the block; sub-code 2 gives mode 1,
				// which continues alongside it.
				this.mode = (byte) (this.commands[this.programCounter][1] - 1);
				this.halted = true;
				suspend();
				break;

			case 3:
				// Drops any queue without ticking it further.
				this.queuedFrames = null;
				this.queuedOwners = null;
				this.waiting = false;
				next();
				break;

			}

			return;

		case 15:
			next();
			return;

		case 22:
			next();
			return;

		case 23:
			next();
			return;

		case 17:     
			stop();

			break;

		case 20:
			// Bytes 1-4 go to the text drawer, and bytes 5-6 form the label index of the text.
			showText(this.commands[this.programCounter][1], this.commands[this.programCounter][2], this.commands[this.programCounter][3], this.commands[this.programCounter][4], this.labels[Input.combineBytes(this.commands[this.programCounter][5], this.commands[this.programCounter][6])]);

			return;

		case 1:
			// Byte 1 is the camera mode; bytes 2-3, 4-5 and 6-7 are the two-byte x, y and
			// duration.
			moveCamera(this.commands[this.programCounter][1], Input.combineBytes(this.commands[this.programCounter][2], this.commands[this.programCounter][3]), Input.combineBytes(this.commands[this.programCounter][4], this.commands[this.programCounter][5]), Input.combineBytes(this.commands[this.programCounter][6], this.commands[this.programCounter][7]));  

			return;

		case 4:
			switch (this.commands[this.programCounter][1])
			{
			case 2:
				// Bytes 2-4 form a 24-bit value; for example, 0x12, 0x34 and 0x56 give 0x123456.
				// next() runs after setTransition, so the wait it starts is cleared at once and
				// the script moves on.
				setTransition((this.commands[this.programCounter][2] & 0xFF) << 16 | (this.commands[this.programCounter][3] & 0xFF) << 8 | this.commands[this.programCounter][4] & 0xFF);     
				break;

			}

			next();
			return;

		case 5:
			switch (this.commands[this.programCounter][1])
			{
			case 0:
				// Waits in executeCurrent until the text is closed.
				this.registers[1] = 0;
				enterWait();
				break;

			case 1:
				next();

				break;

			case 2:
				next();

				break;

			}

			return;

		// Opcodes 44, 47, 48, 49 and 3 pass their bytes to handlers that only call next(), so they
		// take no frames.
		case 44:
			showSprite(this.commands[this.programCounter][1], this.commands[this.programCounter][2], this.commands[this.programCounter][3]); 

			return;

		case 46:
			next();
			return;

		case 47:
			showImage(this.commands[this.programCounter][1], this.commands[this.programCounter][2]); 

			return;

		case 48:
			playMusic(this.commands[this.programCounter][1]); 

			return;

		case 45:
			next();
			return;

		case 49:
			playEffect(this.commands[this.programCounter][1], this.commands[this.programCounter][2], this.commands[this.programCounter][3], this.commands[this.programCounter][4]); 
			return;

		case 3:
			showMovie(this.commands[this.programCounter][1], this.commands[this.programCounter][2], this.commands[this.programCounter][3], this.commands[this.programCounter][4]);

			return;

		// Opcodes 13 and 14 both jump to the opcode 24 label whose id is byte 1.
		case 13:
			jumpToLabel(this.commands[this.programCounter][1]); 
			return;

		case 14:
			jumpToLabel(this.commands[this.programCounter][1]); 
			return;



		// Else marker: reached when the true branch of an opcode 29 ends, it skips forward to the
		// opcode 31 end marker with the same id in byte 1, and next() resumes after it. If no such
		// marker exists, programCounter is unchanged and next() moves one row on.
		case 30:
			int jmp30 = this.programCounter;
			while (jmp30 < this.commands.length)
			{
				if (this.commands[jmp30][0] == 31 && this.commands[jmp30][1] == this.commands[this.programCounter][1])
				{
					this.programCounter = jmp30;
					break;
				}
				jmp30++;
			}
			next();
			return;

		case 31:
			next();
			return;

		case 29:
			// Condition: byte 1 is the block id, byte 2 the number of tests, and each test takes
			// three bytes from byte 3 on: a two-byte variable index and the required value. All
			// tests must match; for example, tests (7,2) and (9,0) with variables[7] = 2 and
			// variables[9] = 1 fail on the second.
			boolean condMet = true;
			int condCount = this.commands[this.programCounter][2];
			int condIdx = 0;
			while (condIdx < condCount)
			{
				int varIdx = Input.combineBytes(this.commands[this.programCounter][3 + condIdx * 3], this.commands[this.programCounter][4 + condIdx * 3]);
				int requiredVal = this.commands[this.programCounter][5 + condIdx * 3];
				if (variables[varIdx] != requiredVal)
				{
					condMet = false;
					break;
					}
				condIdx++;
			}
			// On failure, execution skips to the first opcode 30 or 31 with the same id, searching
			// from this row, so it resumes in the else branch or after the end marker.
			if (!condMet)
			{
				int jmp29 = this.programCounter;
				while (jmp29 < this.commands.length)
				{
					if ((this.commands[jmp29][0] == 30 || this.commands[jmp29][0] == 31) && this.commands[jmp29][1] == this.commands[this.programCounter][1])
					{
						this.programCounter = jmp29;
						break;
					}
					jmp29++;
				}
			}
			next();
			return;

		case 53:
			next();
			return;

		case 55:
			next();
			return;

		case 25:
			// Goto to the opcode 24 label with id byte 1. Byte 2 picks the search: 0 searches
			// forward from the next row, 1 backward from the previous row, 2 from the first row.
			// When no label matches, programCounter stays put and next() moves one row on.
			int jmp25;
			switch (this.commands[this.programCounter][2])
			{
			case 0:
				jmp25 = this.programCounter + 1;
				while (jmp25 < this.commands.length)
				{
					if (this.commands[jmp25][0] == 24 && this.commands[jmp25][1] == this.commands[this.programCounter][1])
					{
						this.programCounter = jmp25;
						break;
					}
						jmp25++;
					}
				break;
			case 1:
				if (this.programCounter > 0)
				{
					jmp25 = this.programCounter - 1;
					while (jmp25 >= 0)
					{
						if (this.commands[jmp25][0] == 24 && this.commands[jmp25][1] == this.commands[this.programCounter][1])
						{
							this.programCounter = jmp25;
							break;
						}
						jmp25--;
					}
				}
				break;
			case 2:
				jmp25 = 0;
				while (jmp25 < this.commands.length)
				{
					if (this.commands[jmp25][0] == 24 && this.commands[jmp25][1] == this.commands[this.programCounter][1])
					{
						this.programCounter = jmp25;
						break;
					}
					jmp25++;
				}
				break;
				}
			next();
			return;

		case 24:
			next();
			return;

		case 37:
			// Byte 3 is the slot, bytes 1-2 the label index of its text, and byte 4 its stored
			// value.
			setSlot(this.commands[this.programCounter][3], this.labels[Input.combineBytes(this.commands[this.programCounter][1], this.commands[this.programCounter][2])], this.commands[this.programCounter][4]);

			next();
			return;

		case 38:
			clearSlot(this.commands[this.programCounter][1]);

			next();
			return;

		case 34:
			// Skips forward to the opcode 35 row with the same id in byte 1 and resumes after it.
			int jmp34 = this.programCounter + 1;
			while (jmp34 < this.commands.length)
			{
				if (this.commands[jmp34][0] == 35 && this.commands[jmp34][1] == this.commands[this.programCounter][1])
				{
					this.programCounter = jmp34;
					next();
					return;
				}
				jmp34++;
			}
			return;

		case 35:
			next();
			return;

		case 32:
			// Switch on a variable: bytes 2-3 give its index, kept in register 1, and byte 1 the
			// switch id. The first later opcode 33 row with the same id whose byte 2 equals the
			// variable is chosen, with register 0 recording the hit; otherwise the opcode 36
			// default with that id is chosen. For example, variables[4] = 2 selects the row (33,
			// id, 2).
			this.registers[0] = 0;
			this.registers[1] = Input.combineBytes(this.commands[this.programCounter][2], this.commands[this.programCounter][3]);
			int jmp32 = this.programCounter + 1;
			while (jmp32 < this.commands.length)
			{
				if (this.commands[jmp32][0] == 33 && this.commands[jmp32][1] == this.commands[this.programCounter][1])
				{
					if (this.commands[jmp32][2] == variables[this.registers[1]])
					{
						this.registers[0] = 1;
						this.programCounter = jmp32;
						break;
					}
				}
				jmp32++;
			}
			if (this.registers[0] == 0)
			{
				int seekDef = this.programCounter + 1;
				while (seekDef < this.commands.length)
				{
					if (this.commands[seekDef][0] == 36 && this.commands[seekDef][1] == this.commands[this.programCounter][1])
					{
						this.programCounter = seekDef;
						break;
					}
					seekDef++;
				}
			}
			next();
			return;

		case 52:
			next();
			return;

		case 28:

			next();

			return;

		case 54:

			next();
			return;

		case 6:
			// Sub-codes 0 and 1 wait with no per-frame work; 3 and 4 keep a 24-bit value from
			// bytes 2-4 in register 1 and continue; 2, -3 and -4 continue at once.
			switch (this.commands[this.programCounter][1])
			{
			case 0:
					this.registers[1] = 0;
					enterWait();
					
					return;
				case 1:
					enterWait();
					
					return;
				case 2:
					next();

					return;
				case 3:
					this.registers[1] = ((this.commands[this.programCounter][2] & 0xFF) << 16 | (this.commands[this.programCounter][3] & 0xFF) << 8 | this.commands[this.programCounter][4] & 0xFF);       

					next();

					return;
				case 4:
					this.registers[1] = ((this.commands[this.programCounter][2] & 0xFF) << 16 | (this.commands[this.programCounter][3] & 0xFF) << 8 | this.commands[this.programCounter][4] & 0xFF);

					next();

					return;
				case -3:
					next();

					return;
				case -4:
					next();

					return;
				}

			return;

		case 50:
			next();
			return;

		case 41:
			next();
			return;

		}

	} 
	/**
	 * Searches from the first row for the opcode 24 label with this id and resumes after it;
	 * without a match, programCounter just moves one row on.
	 */
	public final void jumpToLabel(int index)
	{
		for (int k = 0; k < this.commands.length; k++)
		{
			if (this.commands[k][0] == 24 && this.commands[k][1] == index)
			{
				this.programCounter = k;
				break;

			}
		}

		next();

	}

	/**
	 * Used for timed commands: the frame count goes to register 0, which executeCurrent
	 * decrements.
	 */
	private void setResult(int value)
	{
		this.registers[0] = value;
		enterWait();

	} 
	/**
	 * The drawer turns the four bytes into a state before the text starts; the script then waits
	 * until the drawer is no longer busy.
	 */
	private void showText(byte first, byte second, byte third, byte flags, String text)
	{
		byte status = TextDrawer.getInstance().nextState(first, second, third, flags);
		TextDrawer.getInstance().startText(status, text.toCharArray(), "");
		enterWait();

	}

	/**
	 * Ends the script and sets the canvas sub-state to 0.
	 */
	private void finish()
	{
		stop();

		GameCanvas.instance.setSubState((byte)0);

	}  
	private void showSprite(int id, int arg2, int arg3)
	{

		next();

	} 
	private void playMusic(int id)
	{

		next();

	}  
	private void showImage(int id, int arg2)
	{

		next();

	}  
	private void playEffect(int id, int arg2, int arg3, int arg4)
	{

		next();

	} 
	private void showMovie(int index, int arg2, int arg3, int arg4)
	{

		next();
	} 
	/**
	 * Modes 0 and 2 aim the view so the target sits at its centre, since 120 and 160 are half of
	 * 240 by 320; with duration 0 the camera jumps there at once. Mode 1 instead stores targetX
	 * and targetY as a fixed per-frame step; for example, 4 and 0 over 10 frames move the view 40
	 * pixels right before clamping.
	 */
	private void moveCamera(int mode, int targetX, int targetY, int duration)
	{
		switch (mode)
		{
		case 0:
		case 2:
			if (duration == 0)
			{
				TileMap.cameraX = targetX - 120;

				TileMap.cameraY = targetY - 160; 

				TileMap.cameraX = TileMap.cameraX < 0 ? 0 : TileMap.cameraX > TileMap.mapWidth - 240 ? TileMap.mapWidth - 240 >= 0 ? TileMap.mapWidth - 240 : 0 : TileMap.cameraX; 

				TileMap.cameraY = TileMap.cameraY < 0 ? 0 : TileMap.cameraY > TileMap.mapHeight - 320 ? TileMap.mapHeight - 320 >= 0 ? TileMap.mapHeight - 320 : 0 : TileMap.cameraY;

				next();
				return;
			} 
			// Registers 2-3 hold the top-left corner the view should reach; executeCurrent derives
			// each frame's step from them.
			this.registers[1] = mode;

			this.registers[2] = targetX - 120;

			this.registers[3] = targetY - 160;

			this.registers[0] = duration;
			enterWait();
			return;

		case 1:
			this.registers[1] = mode;

			this.registers[5] = targetX;

			this.registers[6] = targetY;

			this.registers[0] = duration;
			enterWait();
			return;

		}

	}  
	/**
	 * Only enters a wait; opcode 4 then calls next(), which clears it.
	 */
	private void setTransition(int value)
	{
		enterWait();

	} 
	/**
	 * Finds the first opcode 10 checkpoint whose tests all match the variables and resumes just
	 * after it; with no match, the script is finished. The layout differs from opcode 29: byte 1
	 * is the test count and tests start at byte 2, so a count of 2 reads index bytes 2-3 and value
	 * 4, then 5-6 and 7.
	 */
	public final void resumeFromCheckpoint()
	{  
		int k = 0;
		while (k < this.commands.length)
		{  
			switch (this.commands[k][0])
			{
			case 10:
				int count = this.commands[k][1];
				boolean shouldLoad = true;
				for (int c = 0; c < count; c++)
				{
					int vIdx;
					int vVal;
					byte indexHigh = this.commands[k][c * 3 + 2];
					byte indexLow = this.commands[k][c * 3 + 3];
					vIdx = Input.combineBytes(indexHigh, indexLow);
					vVal = this.commands[k][c * 3 + 4];
					if (variables[vIdx] != vVal)
					{
						shouldLoad = false;
						break;
					}
				}
				if (shouldLoad)
				{
					this.programCounter = k;
					this.executing = false;
					this.stepping = true;
					++ this.programCounter;
					return;
				}
				break;

			}

			k++;
		}

		finish();
	} 
	/**
	 * Indexes 0-3 increment a counter and 4-6 set a flag; any other index is ignored.
	 */
	public static final void addStat(int statIndex)
	{
		if (statIndex == 0)
		{
			finishedOfKind0++;
			return;
		}
		else if (statIndex == 1)
		{
			ScriptEngine.finishedOfKind1++;
			return;
		}
		else if (statIndex == 2)
		{
			finishedOfKind2++;
			return;
		}
		else if (statIndex == 3)
		{
			finishedOfKind3++;
			return;
		}
		else if (statIndex == 4)
		{
			finishedKind4 = true;
			return;
		}
		else if (statIndex == 5)
		{
			finishedKind5 = true;
			return;
		}
		else if (statIndex == 6)
		{
			finishedKind6 = true;
			return;
		}
		return;

	} 
	/**
	 * Indexes at or beyond the 50-entry table read as false.
	 */
	public static final boolean isFlagSet(int flagIndex)
	{
		boolean result;
		if (flagIndex < flagTable.length)
		{
			result = flagTable[flagIndex]; 
		}
		else
		{
			result = false; 
		}

		return result;

	}
	public static final void setFlag(int flagIndex)
	{
		if (flagIndex < flagTable.length)
		{
			flagTable[flagIndex] = true; 
		}
	}
	/**
	 * Records the index as a string in pendingList only the first time the flag is set.
	 */
	public static final void unlockFlag(int flagIndex)
	{
		boolean isSet = isFlagSet(flagIndex); 
		if (!(isSet))
		{
			setFlag(flagIndex);

			pendingList.addElement(String.valueOf(flagIndex)); 
		}

	}

	/**
	 * moneyInt is updated here but not by subtractMoney.
	 */
	public static final void addMoney(long amount)
	{
		money += amount;
		moneyInt += (int)amount;
	}

	public static final void subtractMoney(long amount)
	{
		money -= amount;

	}

	/**
	 * True only when no pickups remain, the world queue is empty and the menu has nothing pending.
	 */
	public static final boolean isIdle()
	{
		return ((pickupList.size() <= 0 && GameCanvas.world.queue.size() <= 0 && GameMain.instance.menuScreen.pending == null && GameMain.instance.menuScreen.pending == null));

	}  
	/**
	 * Needs loadLevel() to have filled randomPool and mapNodes. Pool entries are node indexes, so
	 * a node listed several times in the pool is picked more often.
	 */
	public static final TreeNode randomFromPool()
	{  
		int rawIndex = random.nextInt();
		int position = Math.abs(rawIndex) % randomPool.length; 
		return mapNodes[randomPool[position]];

	}  
	/**
	 * Returns null for a node with no children.
	 */
	public static final TreeNode pickRandomChild(TreeNode parent)
	{
		TreeNode result; 
		if (!((parent.children == null)) && !((parent.children.length == 0)))
		{  
			int index = random.nextInt();
			index = Math.abs(index) % parent.children.length;

			result = parent.children[index]; 
		}
		else
		{
			result = null; 
		}

		return result;

	}
	/**
	 * Price of the next upgrade at the building's current level: kinds 0-3 share upgradePrices,
	 * kinds 4 and 5 have their own tables, and other kinds cost 0. Levels run 0-6; for example,
	 * kind 4 at level 2 costs 1597.
	 */
	public static final int getPrice(Building building)
	{ 
		if (building.kind < 4)
		{
			return upgradePrices[building.level]; 
		}
		if (building.kind == 4)
		{
			return upgradePricesKind4[building.level]; 
		}

		if (building.kind == 5)
		{
			return upgradePricesKind5[building.level]; 
		}

		return 0;

	}

	/**
	 * The refund is half the build price plus all upgrade prices paid so far, e.g. kind 0 at level
	 * 2: (1200+600+660)>>1 = 1230.
	 */
	public static final int getRefund(Building building)
	{
		int refund = 0; 
		if (building.kind < 4)
		{
			refund = buildingPrices[building.kind];
			for (int i = 0; i < building.level; i++)
			{
				refund += upgradePrices[i];
			}
			return refund >> 1; 
		}
		if (building.kind == 4)
		{
			refund = buildingPrices[building.kind];
			for (int i = 0; i < building.level; i++)
			{
				refund += upgradePricesKind4[i];
			}
			return refund >> 1; 
		}
		// Kind 5 at level 1 returns (5000+2400)>>1 = 3700.
		if (building.kind == 5)
		{
			refund = buildingPrices[building.kind];
			for (int i = 0; i < building.level; i++)
			{
				refund += upgradePricesKind5[i];
			}
			return refund >> 1; 
		}
		return 0;

	}  
	/**
	 * On first use, when the store is empty, the current in-memory state is written as record 1;
	 * record 1 is then read back into the static fields either way.
	 */
	public static final void save()
	{
		if (!store.hasRecords())
		{
			store.open();
			writeState();
		}
		else
		{
			store.open();
		}
		loadState();
	}

	/**
	 * Serialises in a fixed order that loadState must mirror exactly: 50 flag booleans, four ints,
	 * three booleans, 12 stockB bytes, 12 stockA bytes, 12 longs, loaded, then 6 and 6 booleans,
	 * 202 bytes in all. Exceptions are printed, and the record is not written.
	 */
	public static final void writeState()
	{
		byte[] data;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); 
		DataOutputStream dataStream = new DataOutputStream(byteStream); 

		try
		{
			for (int k = 0; k < flagTable.length; k++)
			{
				dataStream.writeBoolean(flagTable[k]); 
			}

			dataStream.writeInt(finishedOfKind0);

			dataStream.writeInt(ScriptEngine.finishedOfKind1);

			dataStream.writeInt(finishedOfKind2);

			dataStream.writeInt(finishedOfKind3);

			dataStream.writeBoolean(finishedKind4);

			dataStream.writeBoolean(finishedKind5);

			dataStream.writeBoolean(finishedKind6);

			for (int k = 0; k < stockB.length; k++)
			{
				dataStream.writeByte((byte)stockB[k]); 
			}
			for (int k = 0; k < stockA.length; k++)
			{
				dataStream.writeByte((byte)stockA[k]); 
			}
			for (int k = 0; k < stockTimes.length; k++)
			{
				dataStream.writeLong(stockTimes[k]); 
			}

			dataStream.writeBoolean(loaded);
			for (int k = 0; k < unlockedFlags.length; k++)
			{
				dataStream.writeBoolean(unlockedFlags[k]); 
			}
			for (int k = 0; k < completedFlags.length; k++)
			{
				dataStream.writeBoolean(completedFlags[k]); 
			}

			data = byteStream.toByteArray();

			store.writeRecord(1, data);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();

		}
		finally
		{
			MiscUtils.closeStreams(byteStream, dataStream);

		}
	}

	/**
	 * Reads record 1 in writeState's order. With no record nothing changes, and an IOException
	 * partway through leaves the fields read so far updated.
	 */
	public static final void loadState()
	{
		byte[] data;
		ByteArrayInputStream byteStream; 
		DataInputStream dataStream; 
		if ((data = store.readRecord(1)) != null)
		{

			byteStream = new ByteArrayInputStream(data);

			dataStream = new DataInputStream(byteStream);

			try
			{
				for (int k = 0; k < flagTable.length; k++)
				{
					flagTable[k] = dataStream.readBoolean(); 
				}

				finishedOfKind0 = dataStream.readInt();

				ScriptEngine.finishedOfKind1 = dataStream.readInt();

				finishedOfKind2 = dataStream.readInt();

				finishedOfKind3 = dataStream.readInt();

				finishedKind4 = dataStream.readBoolean();

				finishedKind5 = dataStream.readBoolean();

				finishedKind6 = dataStream.readBoolean();

				for (int k = 0; k < stockB.length; k++)
				{
					stockB[k] = dataStream.readByte(); 
				}
				for (int k = 0; k < stockA.length; k++)
				{
					stockA[k] = dataStream.readByte(); 
				}
				for (int k = 0; k < stockTimes.length; k++)
				{
					stockTimes[k] = dataStream.readLong(); 
				}

				loaded = dataStream.readBoolean();
				for (int k = 0; k < unlockedFlags.length; k++)
				{
					unlockedFlags[k] = dataStream.readBoolean(); 
				}
				for (int k = 0; k < completedFlags.length; k++)
				{
					completedFlags[k] = dataStream.readBoolean(); 
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace(); 
			}
		}
	}



	/**
	 * Returns null when the resource cache yields nothing or any exception is thrown.
	 */
	public static final TileMap loadElement(short id)
	{  
		try
		{  
			MapObject obj; 
			if ((obj = (MapObject)ResourceCache.acquire(id, true)) != null)
			{  
				TileMap el; 
				return el = new TileMap(obj);
			}

		}
		catch (Exception ex)
		{
		}

		return null;

	} 
	/**
	 * Reads level index+1 from /script/lv<n>.bin; for example, index 0 reads lv1.bin. Layout: a
	 * node count byte, then per node its kind, level, child count and child indices; then the
	 * random pool; then pickup counts, the seed and one more long that is skipped.
	 */
	public static final void loadLevel(int index)
	{  
		DataInputStream dataStream = null; 

		InputStream is;
		index++;
		if ((is = "".getClass().getResourceAsStream(new StringBuffer().append("/script/lv").append(index).append(".bin").toString())) != null)
		{

			dataStream = new DataInputStream(is);
		} 
		try
		{
			int nodeCount; 
			mapNodes = new TreeNode[nodeCount = dataStream.readByte()]; 

			byte[][] childIds = new byte[nodeCount][];
			TreeNode node = null;

			byte emptyNodeCount = 0;

			for (int k = 0; k < nodeCount; k++)
			{
				node = new TreeNode();

				byte nodeType = dataStream.readByte();

				byte nodeValue = dataStream.readByte();
				node.kind = nodeType;
				node.level = nodeValue;
				mapNodes[k] = node;

				byte childCount = dataStream.readByte();
				childIds[k] = new byte[childCount];

				for (int j = 0; j < childCount; j++)
				{
					childIds[k][j] = dataStream.readByte();
				}

				if (childCount == 0)
				{
					emptyNodeCount++; 
				}
			}
			emptyNodes = new byte[emptyNodeCount];
			emptyNodeCount = 0;

			byte poolCount;
			randomPool = new byte[poolCount = dataStream.readByte()];

			for (int k = 0; k < randomPool.length; k++)
			{
				randomPool[k] = dataStream.readByte();
			}

			// Children are linked in a second pass because a node may name a node that comes later
			// in the file; leaves are recorded in emptyNodes.
			for (int k = 0; k < mapNodes.length; k++)
			{
				node = mapNodes[k];

				node.children = new TreeNode[childIds[k].length];

				for (int j = 0; j < node.children.length; j++)
				{
					node.children[j] = mapNodes[childIds[k][j]];
				}

				if (node.children.length == 0)
				{
					emptyNodes[emptyNodeCount++] = (byte) k; 
				}
			}
			// Each following 4-bit group holds how many pickups of that kind to queue
			long stateBits = dataStream.readLong(); 
			for (int k = 0; k < 7; k++)
			{
				// The shift comes first, so the lowest four bits are skipped and groups 1 to 7 map
				// to kinds 0 to 6; for example, 0x320 queues two "0" entries then three "1".
				// Entries are appended to whatever pickupList already holds.
				stateBits >>= 4;
				for (byte r = (byte) (stateBits & 0xF); r > 0; r--)
				{
					pickupList.addElement(String.valueOf(k)); 
				}
			}

			seed = dataStream.readLong();

			dataStream.readLong();

			// listTotal counts the pickups queued plus those already in usedList.
			listTotal = 0;
			listTotal += pickupList.size();
			listTotal += usedList.size();

			return;
		}
		catch (IOException ex)
		{ 
			ex.printStackTrace(); 
		}
		finally
		{
			MiscUtils.closeDataInput(dataStream);
		}
	}


	public static boolean loaded = false;

	public static int finishedOfKind0 = 0;

	public static int finishedOfKind1 = 0;

	public static int finishedOfKind2 = 0;

	public static int finishedOfKind3 = 0;

	public static boolean finishedKind4 = false;

	public static boolean finishedKind5 = false;

	public static boolean finishedKind6 = false;

	/**
	 * Script variables tested by opcodes 10, 29 and 32; indexes come from two-byte command fields.
	 */
	public static byte[] variables = new byte[100];

	public static Vector pendingList = new Vector();

	/**
	 * Fifty persistent flags, saved first in the record.
	 */
	public static boolean flagTable[] = new boolean[50];

	/**
	 * Twelve holiday descriptions, from New Year's Day to Christmas.
	 */
	public static final String[] stringTable = new String[]{

		"元旦便是一年开始的第一天，也被称为“新历年”“阳历年”。",

		"情侣们在这一天互相馈赠礼物，用以表达爱意或友好。",

		"全称是“联合国妇女权益和国际和平日”，在中国又称“国际妇女节”、“三八妇女节”。",

		"清明节是我国传统节日，也是最重要的祭祀节日，是祭祖和扫墓的日子。",

		"每年的五月一日是五一国际劳动节，全世界无产阶级劳动人民共同的节日。",

		"每年六月一日是国际儿童节，又称儿童节、六一儿童节。六一儿童节是全世界少年儿童的节日。",

		"端午节是中国汉族人民纪念屈原的传统节日，更有吃粽子，赛龙舟，喝雄黄酒的习俗。",

		"每年农历七月初七这一天是我国汉族的传统节日七夕节。又称“乞巧节”或“少女节”、“女儿节”",

		"重阳节农历九月九日，为传统的重阳节，又称“老人节”。",

		"国家建立的纪念日为国庆。在我国，国庆节特指中华人民共和国正式宣告成立的10月1日。",

		"11月的第四个星期四是感恩节。感恩节是合家欢聚的节日，人们提起感恩节总是备感亲切。",

		"圣诞节是一个宗教节。因为把它当作耶稣的诞辰来庆祝，因而又名耶诞节。"};

		public static String[] textTable;

		public static String[] messageTable;

		static
		{
			String[] tutorialTexts = {

				"让我们一起快乐的赚钱吧！",

				"(2)按键向上移动光标！",

				"(4)按键向左移动光标！",

				"(8)按键向下移动光标！",

				"(6)按键向右移动光标！",

				"按(5)键建造建筑物！",

				"(#)按键暂停游戏，再次按（#）键恢复游戏",

				"好啦，看来您已经掌握了我们的操作方式，那么让我们开始吧！"};

			byte[] keyOrder = { 0, 1, 2, 3, 4, 5 };
		}

			public static int tally = 0;

			public static long money = 0L;

			public static int moneyInt = 0;

			public static int currentLevel = 1;

			public static int levelCount = 12;

			/**
			 * Per-enemy-kind tables: titles, sprite ids, speeds, base health and health gained per
			 * level share one index across seven kinds.
			 */
			public static final String[] titles =

			{  
				"少年", "女士", "男士", "石油大亨", "滑板冠军",   
				"凹凸曼", "奔驰车"};   

			public static final short enemySpriteIds[] =    
				{  
					337, 335, 338, 340, 339,   
					5, 334 }; 

			public static final byte enemySpeeds[] =    
			{  1, 2, 1, 1, 1,   
			1, 1 }; 

			public static final short enemyBaseHealth[] =    
			{  100, 100, 300, 200, 1000,   
			3000, 3000 }; 

			public static final short enemyHealthPerLevel[] =    
			{  20, 10, 30, 40, 100,   
			80, 500 };  

			/**
			 * Parallel tables of six item codes and their values.
			 */
			public static final short itemCodes[]  =    
			{  154, 229, 155, 230, 228,   
			231};   

			public static final int itemValues[]  =    
			{  750, 1250, 5000, 2500, 1250,   
			10000};    

			public static String nameTableD[] = null;

			public static String nameTableE[] = null;

			/**
			 * tileIds, stockA, stockB and stockTimes each have twelve entries sharing an index;
			 * the three stock arrays are saved.
			 */
			public static final short tileIds[] =

			{ 51, 97, 99, 116,

				119, 120, 121, 128,

				129, 135, 136, 141};

			public static final byte stockA[] =

			{ 0, 0, 0, 0,

				0, 0, 0, 0,

				0, 0, 0, 0};

			public static byte stockB[] = new byte[]

			                                       {

				0, 0, 0, 0,

				0, 0, 0, 0,

				0, 0, 0, 0};

			public static long stockTimes[] = new long[]

			                                           {

				0, 0, 0, 0,

				0, 0, 0, 0,

				0, 0, 0, 0};

			public static Vector bonusList = new Vector();

			public static TreeNode mapNodes[] = null;

			public static byte randomPool[] = null;

			public static byte emptyNodes[] = null;

			public static Vector pickupList = new Vector();

			public static Vector usedList = new Vector();

			public static int listTotal = 0;

			public static long seed;

			/**
			 * Seeded from the clock when the class loads, so picks differ between runs.
			 */
			public static Random random = new Random(System.currentTimeMillis());

			public static final byte[] keyCodes =

			{ 0, 1, 2, 3, 4, 5 };

			public static final short tileRefs[][] =

			{

				{ 135, 136, 137, 138 },

				{ 139, 136, 140, 138 },

				{ 141, 136, 105, 138 },

				{ 139, 142, 143, 138 },

				{ 144, 39, 145, 138 },

				{ 89, 146, 147 },

				{ 148, 146, 147 },

				{ 149, 140 },

				{ 150, 151, 139, 142 } };

				/**
				 * Six-entry tables indexed like Building.kind.
				 */
				public static final short[] buildingSpriteIds = new short[]{206, 210, 207, 205, 209, 208};

				public static final short[] itemIdsB = new short[]{40, 42, 37, 38, 39,  41}; public static final short[] itemIdsC =new short[]{262, 264, 259, 260, 261, 263}; public static final short[] itemIdsD = new short[]{35, 32, 31, 33, 34, 36}; 
				public static final short[] itemIdsE = new short[]{21, 8, 18, 19, 20, 22}; 
				public static final short[] projectileSpriteIds = new short[]{247, 241, 244, 245, 246, 248};

				/**
				 * Base cooldown, range and power for each of the six building kinds.
				 */
				public static final int buildingCooldowns[] = new int[]{400, 600, 1800, 800, 1000, 2000}; 
				public static final int buildingRanges[] = new int[]{96, 80, 128, 96, 80, 128};  
				public static final int buildingPowers[] = new int[]{10, 3, 50, 10, 10, 120}; 

				/**
				 * buildingPrices holds the build cost per kind; the three upgrade tables are
				 * indexed by level 0-6 and feed getPrice and getRefund.
				 */
				public static final int buildingPrices[] = new int[]{1200, 1300, 1400, 1500, 1750, 5000};  
				public static final int upgradePrices[] = new int[]{600, 660, 799, 1063, 1556, 2506, 4440};  
				public static final int upgradePricesKind4[] = new int[]{1200, 1320, 1597, 2126, 3112, 5013, 8880};  
				public static final int upgradePricesKind5[] = new int[]{2400, 2640, 3194, 4250, 6225, 10025, 17761};  

				/**
				 * Seven per-level modifier tables whose index matches the upgrade level.
				 */
				public static final int powerPercents[] = new int[]{110, 121, 133, 146, 161, 177, 195};  
				public static final int cooldownPercents[] = new int[]{95, 95, 90, 90, 85, 85, 80};
				public static final int rangeBonuses[] = new int[]{0, 16, 16, 32, 32, 48, 64};
				public static final int offsetB[] = new int[]{100, 110, 110, 120, 120, 130, 140}; 

				private static ScriptEngine instance;

				public static final int adjacency[][] =

				{

					new int[0], { 1, 3 },

					{ 3 }, { 0, 2, 3 },

					{ 0, 2, 3 }, { 0, 3 },

					{ 0, 3 }, { 0, 3 },

					{ 0, 2, 3 }, { 0, 2, 3 },

					{ 0, 2, 3 }, { 1, 3 },

					{ 1, 3 } };

			public static final int pairTable[][] = { { 5, 2 }, { 3, 1 },

				{ 2, 3 }, { 3, 2 }, { 3, 2 }, { 1, 5 } };



			/**
			 * Record store holding the save in record 1.
			 */
			private static RmsStore store = new RmsStore("bstreet");

}
