/*
 * Draws game text and interface pieces on a J2ME Graphics. It wraps and draws text with inline
 * "&RRGGBB" colour tags, digit strings taken from a MapResource sheet, soft-key labels, bouncing
 * arrows, and 11x11 bitmap glyphs read from a font blob that loadFont must load first. The shared
 * instance from getInstance runs a typewriter dialog: start sets the mode and text, each paint
 * calls advance to reveal one more character until a page is full, and nextPage, on a key event,
 * either completes the page or turns to the next one, clearing busy once the text is exhausted.
 * wrapLines leaves half the wrapped height in textHeight, and drawScrolling then uses that value
 * as a scroll offset that shrinks each frame.
 */
package util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.ui.Input;
import res.MapResource;
import res.ResourceCache;

public final class TextDrawer {

   /**
    * Dialog characters. A '\\' is followed by one colour code character, and advance and paint
    * step over that pair instead of drawing it.
    */
   private char[] text;
   // Nothing sets these, so modes 4, 7 and 10 draw them empty.
   private char[] secondLine = new char[0];
   private char[] thirdLine = new char[0];
   private short[] icons = new short[0];
   /**
    * Incremented by nextPage each time a new page begins.
    */
   private int pageIndex;
   /**
    * Index of the next character to reveal. paint draws the current page from lineStart up to, but
    * not including, this index.
    */
   private int textPos;
   /**
    * Counts revealed characters. A page ends when this reaches a multiple of charsPerTick.
    */
   private int tickCount;
   private int charsPerTick;
   /**
    * Index in text where the current page begins. nextPage moves it to textPos.
    */
   private int lineStart;
   private int charsPerLine;
   /**
    * Selects the layout used by paint. state is 0 while characters are being revealed and 1 while
    * waiting for the key.
    */
   private byte mode = 0;
   private int state = 0;
   /**
    * Cycles 0..10 while waiting. The continue marker shows only for values 6..10, so it blinks.
    */
   private int waitTicks = 0;
   private int marginX;
   private int textColor = 0xFFFFFF;
   /**
    * Colour set by the last escape that was drawn. nextPage copies it into textColor, so a colour
    * carries over to the next page.
    */
   private int currentColor = 0xFFFFFF;
   private int iconColor = 0xFFFFFF;
   private static TextDrawer instance = null;
   public static Image whiteTile = null;
   /**
    * Written by wrapLines as half the wrapped height, then decremented by drawScrolling as the
    * scroll offset.
    */
   public static int textHeight = 0;
   /**
    * Set to true by start and cleared by nextPage when the key is pressed with the whole text
    * revealed.
    */
   public static boolean busy = false;
   /**
    * {x, y, width, height} of the left and right soft keys along the bottom of the 240x320 screen.
    * These bounds are used for both hit tests and drawing.
    */
   public static final int[][] buttonBounds = new int[][] {{0, 269, 57, 51}, {183, 269, 57, 51}};
   public static int viewHeight = 270;
   public static MapResource menuButtonImage;
   public static MapResource arrowImage;
   /**
    * Frame counter running 1..100. The expression phase / 5 % 2 * 3 gives an outward shift of 0 or
    * 3 pixels that flips every 5 frames.
    */
   static int arrowPhase = 0;
   /**
    * Stays null until loadFont runs. drawGlyph reads it at 18 bytes per glyph.
    */
   private static byte[] fontData;
   // One colour per glyph row (11 rows) for each palette
   private static final int[][] colorPalette = new int[][]{
           {16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873},
           {11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474},
           {16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760}
   };

   /**
    * Scratch values shared by drawGlyph, which makes drawGlyph unsuitable for concurrent use.
    */
   private static int pixelY;
   private static int pixelX;
   private static int fontDataPos;

   /**
    * Package-private, so the shared object normally comes from getInstance.
    */
   TextDrawer() {
   }

   // Only white fills are supported; the first call just loads the tile image.
   public static final void fillTiledRect(Graphics g, int color, int x, int y, int width, int height) {
      // Any colour other than white draws nothing.
      if (color == 0xFFFFFF) {
         if (whiteTile == null) {
            whiteTile = MiscUtils.loadImage("/png/white.png");
         } else {
            // The clip trims the last row and column of 16-pixel tiles to the requested rectangle.
            int[] savedClip = clipAndSave(g, x, y, width, height);
            // Ceiling division. For width 40 this gives 2 + 1 = 3 tiles, and the clip cuts the
            // third tile to 8 pixels.
            int columns = width / 16 + (width % 16 == 0 ? 0 : 1);
            int rows = height / 16 + (height % 16 == 0 ? 0 : 1);

            for(int column = 0; column < columns; ++column) {
               for(int row = 0; row < rows; ++row) {
                  g.drawImage(whiteTile, x + column * 16, y + row * 16, 0);
               }
            }

            restoreClip(g, savedClip);
         }
      }

   }

   public static final void restoreClip(Graphics g, int[] clip) {
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * clipRect intersects with the current clip, so the result is never larger than before. Callers
    * pass the returned array to restoreClip when done.
    */
   public static final int[] clipAndSave(Graphics g, int x, int y, int width, int height) {
      int[] savedClip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
      g.clipRect(x, y, width, height);
      return savedClip;
   }

   // Returns pairs of (line start, line length); "&RRGGBB" colour tags take no width.
   public static final int[] wrapLines(char[] chars, int offset, int length, int maxWidth) {
      // Pairs of ints, with line starts relative to offset. The array grows by 10 ints whenever it
      // is full. count indexes ints and lineCount counts pairs.
      int[] lines = new int[20];
      int lineWidth = 0;
      int lineBegin = 0;
      int count = 0;
      int lineCount = 0;
      // Set when a tag is found at index lineBegin and cleared by any later character. If it is
      // still set at the end, the final line is not emitted.
      boolean endsWithTag = false;

      for(int pos = 0; pos < length; ++pos) {
         if (chars[offset + pos] == '&') {
            boolean isTag = true;

            for(int digit = 0; digit < 6; ++digit) {
               // An '&' within six chars of the text's end is no tag.
               if (pos + 1 + digit >= length || !isHexDigit(chars[offset + pos + 1 + digit])) {
                  isTag = false;
                  break;
               }
            }

            if (isTag) {
               if (offset + pos == lineBegin) {
                  endsWithTag = true;
               }

               // Skips the six hex digits, and the loop increment skips the '&'. A tag adds no
               // width but stays inside the line span so drawLines can find it.
               pos += 6;
               continue;
            }
         }

         endsWithTag = false;
         if (chars[offset + pos] != '\r' && chars[offset + pos] != '\n') {
            int charWidth = Input.font.charWidth(chars[offset + pos]);
            // The character that overflows starts the next line, and the width restarts at its own
            // width. With maxWidth 100 and 12-pixel characters, the ninth character brings the
            // width to 108, so (0, 8) is recorded and the next line begins at 8.
            if ((lineWidth += charWidth) - maxWidth > 0) {
               if (count >= lines.length) {
                  int[] old = lines;
                  lines = new int[lines.length + 10];
                  System.arraycopy(old, 0, lines, 0, old.length);
               }

               lines[count++] = lineBegin;
               lines[count++] = pos - lineBegin;
               ++lineCount;
               lineWidth = charWidth;
               lineBegin = pos;
            }
         } else {
            // A line break ends the line before the break character. The break itself is neither
            // counted nor drawn.
            if (count >= lines.length) {
               int[] old = lines;
               lines = new int[lines.length + 10];
               System.arraycopy(old, 0, lines, 0, old.length);
            }

            lines[count++] = lineBegin;
            lines[count++] = pos - lineBegin;
            ++lineCount;
            lineWidth = 0;
            lineBegin = pos + 1;
            // "\r\n" yields one line: its '\n' is skipped and the next line starts after it. A
            // doubled break leaves an empty line.
            if (pos + 1 < length && chars[offset + pos] == '\r' && chars[offset + pos + 1] == '\n') {
               lineBegin = ++pos + 1;
            }
         }
      }

      // Makes room for the final pair.
      if (count >= lines.length) {
         int[] old = lines;
         lines = new int[lines.length + 10];
         System.arraycopy(old, 0, lines, 0, old.length);
      }

      // The final length can be 0 when the text ends with a break, which yields an empty last
      // line.
      if (!endsWithTag) {
         lines[count++] = lineBegin;
         lines[count] = length - lineBegin;
         ++lineCount;
      }

      int[] result = new int[2 * lineCount];
      System.arraycopy(lines, 0, result, 0, lineCount * 2);
      // Half of the total height. drawScrolling starts its scroll from this offset.
      textHeight = lineCount * Input.fontHeightValue >> 1;
      return result;
   }

   /**
    * Uses the Graphics font height for layout and draws only the lines near the current clip.
    * lines is read from index lineOffset, with lineCount pairs.
    */
   public static final void drawLines(Graphics g, char[] chars, int offset, int[] lines, int lineOffset, int lineCount, int x, int y) {
      int lineHeight = g.getFont().getHeight();
      // Starts one line early so that a line partly above the clip is still drawn. With clipY 100,
      // y 20 and line height 20, this gives (100 - 20 - 20) / 20 = 3.
      int firstLine = (g.getClipY() - y - lineHeight) / lineHeight;
      if (firstLine < 0) {
         firstLine = 0;
      }

      // This bound is exclusive and also includes one line past the bottom of the clip.
      int lastLine = (g.getClipY() + g.getClipHeight() + lineHeight - y) / lineHeight;
      if (lastLine < 0) {
         lastLine = 0;
      }

      // Each line is drawn 4 pixels below the top of its slot.
      y = y + firstLine * lineHeight + 4;
      int color = 0;

      // Find the colour in effect at the first visible line
      for(int line = firstLine - 1; line >= 0 && line < lineCount; --line) {
         int index = lineOffset + line * 2;
         int start = offset + lines[index];
         int remaining = lines[index + 1];
         boolean found = false;
         int tag;

         do {
            tag = indexOfTag(chars, start, remaining);
            if (tag >= 0) {
               color = parseHex(chars, tag + 1, 6);
               found = true;
               // Consumes the text up to the tag plus the 7 tag characters, then restarts the
               // search after them.
               remaining -= tag + 7 - start;
               start = tag + 7;
            }
         } while (tag >= 0);

         if (found) {
            break;
         }
      }

      g.setColor(color);

      for(int line = firstLine; line < lastLine && line < lineCount; ++line) {
         int index = lineOffset + line * 2;
         int start = offset + lines[index];
         int remaining = lines[index + 1];
         int drawX = x;
         int tag;

         do {
            tag = indexOfTag(chars, start, remaining);
            if (tag >= 0) {
               int nextColor = parseHex(chars, tag + 1, 6);
               // Draws the segment before the tag in the current colour, moves x by its width, and
               // switches colour only after that.
               g.drawChars(chars, start, tag - start, drawX, y, 0);
               drawX += g.getFont().charsWidth(chars, start, tag - start);
               remaining -= tag + 7 - start;
               start = tag + 7;
               g.setColor(nextColor);
            } else {
               g.drawChars(chars, start, remaining, drawX, y, 0);
            }
         } while (tag >= 0);

         y += lineHeight;
      }

      // Leaves the Graphics colour set to black.
      g.setColor(0);
   }

   /**
    * Text that fits is drawn in place. Otherwise the clip is set to the box (and left set), and
    * each call moves the text up one pixel. For 10 lines of 20 pixels in a 100-pixel box, the
    * offset runs from 100 down to -201 and then resets to 50.
    */
   public static final void drawScrolling(Graphics g, char[] chars, int offset, int[] lines, int lineOffset, int lineCount, int x, int y, int width, int height) {
      int totalHeight;
      if ((totalHeight = lineCount * Input.fontHeightValue) < height) {
         drawLines(g, chars, offset, lines, lineOffset, lineCount, x, y);
      } else {
         g.setClip(x, y, width, height);
         drawLines(g, chars, offset, lines, lineOffset, lineCount, x, y + textHeight);
         --textHeight;
         if (totalHeight + textHeight < 0) {
            textHeight = height >> 1;
         }
      }

   }

   /**
    * The white background extends 3 pixels past the text on each side.
    */
   public static final void drawWithBackground(Graphics g, char[] chars, int offset, int[] lines, int lineOffset, int lineCount, int x, int y, int width, int height) {
      fillTiledRect(g, 0xFFFFFF, x - 3, y, width + 6, height);
      drawScrolling(g, chars, offset, lines, lineOffset, lineCount, x, y, width, height);
   }

   // Returns the absolute index of the next "&RRGGBB" tag, or -1
   public static final int indexOfTag(char[] chars, int offset, int length) {
      // A tag needs '&' followed by six hex digits, all within length. The returned index is
      // absolute, not relative to offset.
      for(int pos = 0; pos < length; ++pos) {
         boolean isTag = false;
         if (chars[offset + pos] == '&') {
            isTag = true;

            for(int digit = 0; digit < 6; ++digit) {
               if (pos + 1 + digit >= length || !isHexDigit(chars[offset + pos + 1 + digit])) {
                  isTag = false;
                  break;
               }
            }
         }

         if (isTag) {
            return offset + pos;
         }
      }

      return -1;
   }

   /**
    * Returns -1 for characters that are not hex digits. parseHex checks with isHexDigit first, so
    * it never adds -1.
    */
   public static final int hexValue(char c) {
      int value = -1;
      if (c >= 'a' && c <= 'f') {
         value = 10 + (c - 97);
      } else if (c >= 'A' && c <= 'F') {
         value = 10 + (c - 65);
      } else if (c >= '0' && c <= '9') {
         value = 0 + (c - 48);
      }

      return value;
   }

   public static final boolean isHexDigit(char c) {
      // Each (c - low | high - c) is non-negative only when both differences are, so each term
      // tests one range: '0'-'9', 'a'-'f' or 'A'-'F'.
      return (c - 48 | 57 - c) >= 0 || (c - 97 | 102 - c) >= 0 || (c - 65 | 70 - c) >= 0;
   }

   /**
    * Stops at the first non-hex character. Six digits such as "FF8000" give 0xFF8000.
    */
   public static final int parseHex(char[] chars, int offset, int length) {
      int value = 0;

      for(int pos = 0; pos < length; ++pos) {
         if (!isHexDigit(chars[offset + pos])) {
            break;
         }

         value <<= 4;
         value += hexValue(chars[offset + pos]);
      }

      return value;
   }

   /**
    * Caches resource 126. Every other resource id is reloaded on each call.
    */
   public static MapResource sheet;

   /**
    * Each byte from MiscUtils.toDigitBytes is used as a frame index into the sheet, and all frames
    * are spaced by the width of frame 0. Returns the x position just after the drawn text. With
    * 8-pixel digits, three digits, align 1 and x 100, drawing starts at 88 and the method returns
    * 112. Align values other than 0..2 draw nothing, but x still advances.
    */
   public static final int drawBytesString(Graphics g, int resourceId, long value, int x, int y, int flags, byte align, int suffix) {
      MapResource digits;
      if (resourceId == 126) {
         if (sheet == null) {
            sheet = MapResource.loadById(126);
         }

         digits = sheet;
      } else {
         digits = MapResource.loadById(resourceId);
      }

      int digitWidth = MapResource.widthOf(digits, 0);
      byte[] digitBytes = MiscUtils.toDigitBytes(value);
      int count = digitBytes.length;
      switch(align) {
         case 0:
            for(int index = 0; index < count; ++index) {
               MapResource.drawMapResource(g, digits, x + index * digitWidth, y, digitBytes[index], flags, 0, 0, 0);
            }
            break;
         case 1:
            x -= digitWidth * count >> 1;

            for(int index = 0; index < count; ++index) {
               MapResource.drawMapResource(g, digits, x + index * digitWidth, y, digitBytes[index], flags, 0, 0, 0);
            }
            break;
         case 2:
            x -= digitWidth * count;

            for(int index = 0; index < count; ++index) {
               MapResource.drawMapResource(g, digits, x + index * digitWidth, y, digitBytes[index], flags, 0, 0, 0);
            }
      }

      x += count * digitWidth;
      // Suffix 1 appends frame 18, and its width is added to the returned x.
      if (suffix == 1) {
         MapResource.drawMapResource(g, digits, x, y, 18, flags, 0, 0, 0);
         x += MapResource.widthOf(digits, 18);
      }

      return x;
   }

   public static final boolean isLeftPressed() {
      // Because of short-circuit evaluation, a pointer hit leaves the key event unconsumed.
      return Input.isPointerInRect(buttonBounds[0][0], buttonBounds[0][1], buttonBounds[0][2], buttonBounds[0][3]) || Input.consumeKeyEvent(131072);
   }

   public static final boolean isRightPressed() {
      return Input.isPointerInRect(buttonBounds[1][0], buttonBounds[1][1], buttonBounds[1][2], buttonBounds[1][3]) || Input.consumeKeyEvent(262144);
   }

   /**
    * Only six fixed label strings map to an element id. Any other label leaves element at -1, and
    * nothing is drawn. side 0 draws at the left button and any other value at the right.
    */
   public static final void drawMenuLabel(Graphics g, String label, byte side) {
      if (menuButtonImage == null) {
         menuButtonImage = ResourceCache.acquire(57, true);
      }

      int element = -1;
      if (label.equals("菜单")) {
         element = 58;
      } else if (label.equals("返回")) {
         element = 54;
      } else if (label.equals("技能")) {
         element = 52;
      } else if (label.equals("使用")) {
         element = 9;
      } else if (label.equals("确定")) {
         element = 76;
      } else if (label.equals("下一关")) {
         element = 74;
      }

      if (element > 0) {
         if (side == 0) {
            MapResource.drawMapResource(g, menuButtonImage, buttonBounds[0][0], buttonBounds[0][1], 0, 0, 0, 0, 0);
            MapResource.drawElement(g, element, buttonBounds[0][0] + 5, buttonBounds[0][1] + 10, 0, 0, 0, 0, 0);
         } else {
            // The right button frame is drawn at x 240, with transform arguments that differ from
            // the left button.
            MapResource.drawMapResource(g, menuButtonImage, 240, buttonBounds[0][1], 0, 0, 0, 2, 24);
            MapResource.drawElement(g, element, buttonBounds[1][0], buttonBounds[1][1] + 10, 0, 0, 0, 0, 0);
         }
      }

   }

   /**
    * Draws two arrows that mirror each other around x, each placed gap plus one arrow width away
    * and bouncing outward while animate is true. The first call only loads the image. A centred
    * "current/total" counter is drawn above when both values are positive.
    */
   public static final void drawArrows(Graphics g, int x, int y, int gap, int current, int total, boolean animate) {
      if (animate) {
         // Wrapping at 100 keeps the phase in 1..100.
         if (arrowPhase == 100) {
            arrowPhase = 0;
         }

         ++arrowPhase;
      }

      if (arrowImage == null) {
         arrowImage = ResourceCache.acquire(59, true);
      } else {
         int arrowWidth = MapResource.widthOf(arrowImage, 0);
         MapResource.drawMapResource(g, arrowImage, x - arrowWidth - gap - arrowPhase / 5 % 2 * 3, y, -1, 0, 0, 7, 3);
         MapResource.drawMapResource(g, arrowImage, x + gap + arrowWidth + arrowPhase / 5 % 2 * 3, y, -1, 0, 0, 5, 3);
         if (current > 0 && total > 0) {
            g.drawString((new StringBuffer()).append(String.valueOf(current)).append("/").append(total).toString(), x, y - (Input.fontHeightValue >> 1), Graphics.HCENTER | Graphics.TOP);
         }

      }
   }

   /**
    * Always advances the phase. Orientation 1 places the arrows left and right, and any other
    * value places them above and below.
    */
   public static final void drawVerticalArrows(Graphics g, int x, int y, int gap, int orientation) {
      if (arrowPhase == 100) {
         arrowPhase = 0;
      }

      ++arrowPhase;
      if (arrowImage == null) {
         arrowImage = ResourceCache.acquire(59, true);
      } else if (orientation == 1) {
         int arrowWidth = MapResource.widthOf(arrowImage, 0);
         MapResource.drawMapResource(g, arrowImage, x - arrowWidth - gap - arrowPhase / 5 % 2 * 3, y, -1, 0, 0, 7, 3);
         MapResource.drawMapResource(g, arrowImage, x + gap + arrowWidth + arrowPhase / 5 % 2 * 3, y, -1, 0, 0, 5, 3);
      } else {
         int arrowHeight = MapResource.heightOf(arrowImage, 0);
         MapResource.drawMapResource(g, arrowImage, x, y - arrowHeight - gap - arrowPhase / 5 % 2 * 3, -1, 0, 0, 0, 3);
         MapResource.drawMapResource(g, arrowImage, x, y + arrowHeight + gap + arrowPhase / 5 % 2 * 3, -1, 0, 0, 1, 3);
      }

   }

   public static final void fillScreen(Graphics g, int color) {
      g.setColor(color);
      // Covers the 240x320 screen.
      fillRect(g, 0, 0, 240, 320, color);
   }

   public static final void fillRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   /**
    * Reads a big-endian int length and then that many bytes. If readFully throws, fontData keeps
    * the allocated array, so later calls do not reload it.
    */
   public static final void loadFont() {
      if (fontData == null) {
         DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream("/font/font.hy"));

         try {
            fontData = new byte[stream.readInt()];
            stream.readFully(fontData);
            stream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   // Glyphs are 11x11 bitmaps packed into 18 bytes: each pair of rows shares three bytes.
   public static final void drawGlyph(Graphics g, int glyph, int paletteIndex, int x, int y) {
      // Glyph n starts at byte 18 * n. Five row pairs of 3 bytes each plus a final row of 2 bytes
      // means 17 bytes are read.
      fontDataPos = glyph * 18;

      for(int row = 0; row < 11; ++row) {
         if (paletteIndex != -1) {
            // Passing -1 keeps the caller's colour. Otherwise each row takes its own palette
            // colour, which gives a vertical gradient.
            g.setColor(colorPalette[paletteIndex][row]);
         }

         // Even rows take all 8 bits of one byte and then the top 3 bits of the next. The pointer
         // stays on that second byte, so the following odd row reads its low 4 bits for pixels
         // 0..3, then the top 7 bits of the third byte.
         if ((row & 1) == 0) {
            for(int bit = 0; bit < 8; ++bit) {
               if ((fontData[fontDataPos] & 1 << 7 - bit) != 0) {
                  pixelX = x + bit;
                  pixelY = y + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }

            ++fontDataPos;

            for(int bit = 0; bit < 3; ++bit) {
               if ((fontData[fontDataPos] & 1 << 7 - bit) != 0) {
                  pixelX = x + bit + 8;
                  pixelY = y + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }
         } else {
            for(int bit = 0; bit < 4; ++bit) {
               if ((fontData[fontDataPos] & 1 << 3 - bit) != 0) {
                  pixelX = x + bit;
                  pixelY = y + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }

            ++fontDataPos;

            for(int bit = 0; bit < 7; ++bit) {
               if ((fontData[fontDataPos] & 1 << 7 - bit) != 0) {
                  pixelX = x + bit + 4;
                  pixelY = y + row;
                  g.drawLine(pixelX, pixelY, pixelX, pixelY);
               }
            }

            ++fontDataPos;
         }
      }

   }

   /**
    * Glyphs advance 12 pixels each. Align 1 moves up 6 pixels, align 2 also moves left by half the
    * total width, and align 3 moves left and up 12. For 3 glyphs with align 2 at x 120, the glyphs
    * land at 102, 114 and 126.
    */
   public static final void drawIcons(Graphics g, short[] glyphs, int paletteIndex, int x, int y, int align) {
      switch(align) {
         case 1:
            y -= 6;
            break;
         case 2:
            x -= glyphs.length * 6;
            y -= 6;
            break;
         case 3:
            x -= glyphs.length * 6;
            y -= 12;
      }

      for(int index = 0; index < glyphs.length; ++index) {
         // Passes the current x and then advances it by 12 for the next glyph.
         drawGlyph(g, glyphs[index], paletteIndex, (x += 12) - 12, y);
      }

   }

   // Maps the digit after a '\\' escape in dialog text to a colour
   public static final int colorForCode(char code, int defaultColor) {
      switch(code) {
         case '0':
            return 0xFFFFFF;
         case '1':
            return 0xFF0000;
         case '2':
            return 0xFFFF00;
         case '3':
            return 0x10FE6A;
         case '4':
            return 0xB2AFFA;
         case '5':
            return 0xFF00;
         case '6':
            return 0xC87AFF;
         case '7':
            return 0xFFE719;
         case 'd':
            return defaultColor;
         default:
            return defaultColor;
      }
   }

   public final void paint(Graphics g) {
      // advance runs once per frame, so while state is 0 each paint reveals one more character.
      this.advance();
      switch(this.mode) {
         case 1:
            g.setColor(this.textColor);

            for(int index = 0; index < this.text.length; ++index) {
               if (this.text[index] == '\\') {
                  // Reads the code character after '\\'. Skipping 2 leaves index on the character
                  // after the code, which is drawn here. The x position uses the raw index, so the
                  // escape characters still count toward spacing and centring.
                  this.currentColor = colorForCode(this.text[index + 1], this.textColor);
                  g.setColor(this.currentColor);
                  index += 2;
               }

               g.drawChar(this.text[index], 120 - (Input.chineseWidth * this.text.length >> 1) + index * Input.chineseWidth, 162 - Input.halfFontHeight, 20);
            }

            return;
         case 2:
         case 3:
            // Dialog box covering y 246 to 320.
            fillTiledRect(g, 0xFFFFFF, 0, 246, 240, 74);
            // Counts only the characters actually drawn, so escapes take no grid cell.
            int drawn = this.lineStart;
            g.setColor(this.textColor);

            for(int index = this.lineStart; index < this.textPos; ++index) {
               if (this.text[index] == '\\') {
                  this.currentColor = colorForCode(this.text[index + 1], this.textColor);
                  g.setColor(this.currentColor);
                  index += 2;
               }

               // Places characters in a grid: the column is the drawn count modulo charsPerLine,
               // and rows are 25 pixels apart. With chineseWidth 16 there are 13 per row, and the
               // 14th character lands in row 1, column 0, at x 15 + 1.
               g.drawChar(this.text[index], 15 + this.marginX + ((drawn - this.lineStart) % this.charsPerLine) * Input.chineseWidth, 267 - Input.halfFontHeight + ((drawn - this.lineStart) / this.charsPerLine) * 25, 20);
               ++drawn;
            }

            // Blinking green marker shown while waiting for nextPage.
            if (this.state == 1 && this.waitTicks > 5) {
               g.setColor(65280);
               g.fillTriangle(120, 315, 115, 312, 125, 312);
            }
            break;
         case 4:
            g.setColor(this.textColor);
            // Anchor 17 is HCENTER | TOP, centring the line on x 120.
            g.drawChars(this.text, 0, this.text.length, 120, 148 - Input.halfFontHeight, 17);
            g.drawChars(this.secondLine, 0, this.secondLine.length, 120, 172 - Input.halfFontHeight, 17);
            break;
         case 5:
            g.setColor(this.textColor);
            g.drawChars(this.text, 0, this.text.length, 120, 160 - Input.halfFontHeight, 17);
            break;
         case 6:
            g.setColor(this.textColor);

            for(short index = 0; index < this.text.length; ++index) {
               // Mode 6 uses a 160-pixel-wide grid starting at x 40, with rows spaced by
               // Input.fontHeight.
               g.drawChar(this.text[index], 40 + this.marginX + index % this.charsPerLine * Input.chineseWidth, 120 + index / this.charsPerLine * Input.fontHeight, 20);
            }
            break;
         case 7:
            g.setColor(this.textColor);
            g.drawChars(this.text, 0, this.text.length, 120, 148 - Input.halfFontHeight, 17);
            g.setColor(this.iconColor);
            drawIcons(g, this.icons, -1, 120, 172, 2);
            break;
         default:
            break;
         // Draws nothing, although advance has already run.
         case 9:
            return;
         case 10:
            g.setColor(this.textColor);
            g.drawChars(this.text, 0, this.text.length, 120, 148 - Input.halfFontHeight, 17);
            g.setColor(this.iconColor);
            drawIcons(g, this.icons, -1, 120, 172, 2);
            g.setColor(this.textColor);
            g.drawChars(this.thirdLine, 0, this.thirdLine.length, 168, 163, 17);
      }

   }

   /**
    * In state 0, reveals one character. An escape makes textPos jump past the pair and the
    * character after it, while tickCount grows by only one. The state changes to waiting after
    * every charsPerTick characters or at the end of the text.
    */
   public final void advance() {
      switch(this.state) {
         case 0:
            if (this.text[this.textPos] == '\\') {
               this.textPos += 2;
            }

            ++this.textPos;
            ++this.tickCount;
            if (this.tickCount % this.charsPerTick == 0 || this.textPos == this.text.length) {
               this.state = 1;
            }
            break;
         case 1:
            // Wraps after 10 back to 0, then falls through to the return.
            this.waitTicks = ++this.waitTicks > 10 ? 0 : this.waitTicks;
         default:
            return;
      }

   }

   /**
    * Acts only when key event 65536 is consumed. In state 0, the rest of the page is revealed at
    * once. In state 1, the next page starts at textPos and keeps the current colour.
    */
   public final void nextPage() {
      if (Input.consumeKeyEvent(65536)) {
         switch(this.state) {
            case 0:
               do {
                  if (this.text[this.textPos] == '\\') {
                     this.textPos += 2;
                  }

                  ++this.textPos;
                  ++this.tickCount;
               } while(this.tickCount % this.charsPerTick != 0 && this.textPos != this.text.length);

               this.state = 1;
               break;
            case 1:
               if (this.textPos == this.text.length) {
                  // The whole text has been shown, so the dialog is no longer busy.
                  busy = false;
               }

               this.lineStart = this.textPos;
               ++this.pageIndex;
               this.textColor = this.currentColor;
               this.state = 0;
         }
      }

   }

   /**
    * The result depends only on group and option. Group 0 maps options 0, 1 and 2 to 2, 3 and 1,
    * and everything else gives 0.
    */
   public final byte nextState(byte group, byte option, byte param3, byte param4) {
      if (group == 0) {
         switch(option) {
            case 0:
               return 2;
            case 1:
               return 3;
            case 2:
               return 1;
            default:
               return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Creates the shared instance on first call and returns the same object afterwards.
    */
   public static final TextDrawer getInstance() {
      if (instance == null) {
         instance = new TextDrawer();
      }

      return instance;
   }

   /**
    * Sets up a dialog page. Modes 2 and 3 choose red and yellow text, and all others white. Mode 6
    * starts directly in the waiting state, on a 160-pixel grid, and leaves lineStart and
    * currentColor unchanged. Each page holds two grid rows.
    */
   public final void start(int mode, char[] text) {
      this.mode = (byte)mode;
      switch(mode) {
         case 2:
            this.textColor = 16711680;
            break;
         case 3:
            this.textColor = 16776960;
            break;
         case 6:
            this.textColor = 16777215;
            this.text = text;
            this.state = 1;
            this.pageIndex = 0;
            this.textPos = 0;
            this.waitTicks = 0;
            this.tickCount = 0;
            // With chineseWidth 12: 13 characters per line, margin (160 - 156) >> 1 = 2, and 26
            // characters per page.
            this.charsPerLine = 160 / Input.chineseWidth;
            this.marginX = 160 - Input.chineseWidth * this.charsPerLine >> 1;
            this.charsPerTick = this.charsPerLine << 1;
            busy = true;
            return;
         default:
            this.textColor = 16777215;
      }

      this.text = text;
      this.currentColor = this.textColor;
      this.tickCount = 0;
      this.pageIndex = 0;
      this.textPos = 0;
      this.lineStart = 0;
      this.state = 0;
      this.waitTicks = 0;
      // With chineseWidth 16: 13 characters per line, margin (210 - 208) >> 1 = 1, and 26
      // characters per page.
      this.charsPerLine = 210 / Input.chineseWidth;
      this.marginX = 210 - Input.chineseWidth * this.charsPerLine >> 1;
      this.charsPerTick = this.charsPerLine << 1;
      busy = true;
   }

   public final void startText(int mode, char[] text, String title) {
      // Forwards only mode and text to start.
      this.start(mode, text);
   }
}
