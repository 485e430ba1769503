/*
 * Holds shared input state and data helpers for the UI. Platform callbacks post a UiEvent with
 * setPendingEvent. Once per frame, dispatchPendingEvent promotes it to the active event, which
 * scene code then tests and clears with the consume methods, so each event is taken by at most one
 * consumer. Type 1 events carry a key bitmask and type 8 events carry pointer coordinates. The
 * read methods decode length-prefixed arrays from a DataInputStream, and the static fields cache
 * default font metrics at class load.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class Input {
   public static String portalUrl = "http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID";
   /**
    * Face 0, style 0, size 8 are the lcdui constants for system face, plain style, small size; the
    * metrics below are read from this font once.
    */
   public static final Font defaultFont = Font.getFont(0, 0, 8);
   /**
    * Cast to byte, so a height above 127 pixels would wrap.
    */
   public static final byte fontHeight = (byte)defaultFont.getHeight();
   public static final byte chineseCharWidth = (byte)defaultFont.charWidth('我');
   /**
    * Right shift halves with truncation: a height of 13 gives 6.
    */
   public static final byte halfFontHeight = (byte)(fontHeight >> 1);
   /**
    * Written by input callbacks and read and cleared by dispatchPendingEvent; both sides
    * synchronize on the class.
    */
   private static UiEvent pendingEvent;
   /**
    * A single reused event holding the latest held keys or pointer position, not a queue.
    */
   private static UiEvent lastInput;
   /**
    * The event scene code sees this frame; null once consumed or before any dispatch.
    */
   private static UiEvent activeEvent;
   public static Font font;
   public static final int fontHeightValue;
   public static final int chineseWidth;

   public static final synchronized void setPendingEvent(UiEvent event) {
      pendingEvent = event;
   }

   public static final void clearEvents() {
      lastInput = null;
      pendingEvent = null;
      activeEvent = null;
   }

   /**
    * After the first call this mutates the one lastInput object in place, so any holder of that
    * reference sees later updates.
    */
   public static final void setInput(int type, int keys, int x, int y) {
      if (lastInput == null) {
         lastInput = new UiEvent(type, keys, x, y);
      } else {
         lastInput.type = type;
         lastInput.keys = keys;
         lastInput.x = x;
         lastInput.y = y;
      }
   }

   public static final void setActiveEvent(UiEvent event) {
      activeEvent = event;
   }

   /**
    * Moves at most one event per call; a second post before the next call overwrites the first, so
    * only the newest survives.
    */
   public static final synchronized void dispatchPendingEvent() {
      if (pendingEvent != null) {
         setActiveEvent(pendingEvent);
         setPendingEvent(null);
      }

   }

   /**
    * Matches if the active key event shares any bit with keys, then clears it so later checks
    * fail. For example, active keys 65536 tested with 65536|1 returns true once, then false.
    */
   public static final boolean consumeKeyEvent(int keys) {
      if (activeEvent == null) {
         return false;
      } else if (activeEvent.type == 1 && (activeEvent.keys & keys) > 0) {
         activeEvent = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Bounds are inclusive on all sides, unlike isInsideRect: a press at x=240 hits a rect at x=0
    * of width 240.
    */
   public static final boolean consumePointerInRect(int x, int y, int width, int height) {
      if (activeEvent != null && activeEvent.type == 8) {
         if (activeEvent.x >= x && activeEvent.y >= y && activeEvent.x <= x + width && activeEvent.y <= y + height) {
            activeEvent = null;
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Uses the same inclusive test as consumePointerInRect but leaves the event in place for other
    * checks.
    */
   public static final boolean isPointerInRect(int x, int y, int width, int height) {
      if (activeEvent != null && activeEvent.type == 8) {
         if (activeEvent.x >= x && activeEvent.y >= y && activeEvent.x <= x + width && activeEvent.y <= y + height) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Strict bounds: a point on any edge, such as x equal to rectX, counts as outside.
    */
   public static final boolean isInsideRect(int x, int y, int rectX, int rectY, int width, int height) {
      if (x > rectX && x < rectX + width && y > rectY && y < rectY + height) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns 0 when there is no active pointer event, which cannot be told apart from a real press
    * at x=0.
    */
   public static final int getPointerX() {
      return activeEvent != null && activeEvent.type == 8 ? activeEvent.x : 0;
   }

   public static final int getPointerY() {
      return activeEvent != null && activeEvent.type == 8 ? activeEvent.y : 0;
   }

   /**
    * The layout is a signed short row count, then for each row an unsigned byte length (0 to 255)
    * and that many bytes. A negative count raises NegativeArraySizeException, and a stream that
    * ends early raises EOFException.
    */
   public static final byte[][] readByteArrays(DataInputStream in, byte[][] fallback) throws IOException {
      byte[][] b = new byte[in.readShort()][];

      for(int i = 0; i < b.length; ++i) {
         b[i] = new byte[in.readUnsignedByte()];
         in.readFully(b[i]);
      }

      return b;
   }

   /**
    * Reads a signed short count, then that many modified-UTF-8 strings in the form
    * DataOutputStream.writeUTF writes.
    */
   public static final String[] readStrings(DataInputStream in, String[] fallback) throws IOException {
      String[] str = new String[in.readShort()];

      for(int i = 0; i < str.length; ++i) {
         str[i] = in.readUTF();
      }

      return str;
   }

   /**
    * Same layout as readByteArrays, but each row holds up to 255 big-endian shorts.
    */
   public static final short[][] readShortArrays(DataInputStream in, short[][] fallback) throws IOException {
      short[][] s = new short[in.readShort()][];

      for(int i = 0; i < s.length; ++i) {
         s[i] = new short[in.readUnsignedByte()];

         for(short j = 0; j < s[i].length; ++j) {
            s[i][j] = in.readShort();
         }
      }

      return s;
   }

   /**
    * Here both the row count and each row length are full ints, followed by big-endian int values.
    */
   public static final int[][] readIntArrays(DataInputStream in, int[][] fallback) throws IOException {
      int[][] arrays = new int[in.readInt()][];

      for(int i = 0; i < arrays.length; ++i) {
         arrays[i] = new int[in.readInt()];

         for(int j = 0; j < arrays[i].length; ++j) {
            arrays[i][j] = in.readInt();
         }
      }

      return arrays;
   }

   /**
    * Joins two bytes as an unsigned big-endian 16-bit value: high (byte)0x81 and low (byte)0xFF
    * give 129<<8|255 = 33279.
    */
   public static final int combineBytes(byte high, byte low) {
      return toUnsignedByte(high) << 8 | toUnsignedByte(low);
   }

   /**
    * Masking drops sign extension, so -1 becomes 255.
    */
   public static final short toUnsignedByte(byte value) {
      return (short)(value & 255);
   }

   static {
      int[] playerColors = new int[]{0, 16777215, 16711680, 65280, 255, 65535};
      String[] playerNames = new String[]{"黑色", "橙色", "湖蓝", "白色", "红色", "绿色", "蓝色", "黄色", "世色", "商色", "密色", "系色", "恢复"};
      int[] petColors = new int[]{0, 16747008, 2472909, 16777215, 16711680, 65280, 255, 65535, 8061149, 16731112, 2280222, 16737596};
      String[] petNames = new String[]{"羊肉", "蔬菜", "萝卜", "香菇", "香肠", "鸡翅", "玉米", "龙虾", "墨鱼", "螃蟹", "比目", "金币"};
      // Same font as defaultFont; fontHeightValue and chineseWidth keep full int precision, unlike
      // the byte fields above.
      font = Font.getFont(0, 0, 8);
      fontHeightValue = font.getHeight();
      chineseWidth = font.stringWidth("我");
      font.stringWidth("s");
      int[][] playerSlots = new int[][]{{0, 5, 1, 15}, {0, 7, 1, 17}, {0, 7, 1, 15}, {0, 7, 1, 13}, {0, 7, 1, 19}, {0, 9}, {0, 5}};
      int[] playerSlotIndices = new int[]{5, 55, 140};
   }
}
