package util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 *
 * @description: Miscellaneous Utilities
 */
public final class MiscUtils {

    static {
        new Random();
    }

    /**
     * Check the relation between two rectangles.<br>
     *
     * @param x XLeft of the nested rect
     * @param y YUpper of the nested rect
     * @param w Width of the nested rect
     * @param h Height of the nested rect
     * @param areaX XLeft of the area
     * @param areaY YUpper of the area
     * @param areaWidth Width of the area
     * @param areaHeight Height of the area
     *
     * @return 1 - Exclude | 2 - Contained | 4 - Intersect
     */
    public static final int checkRectRelation(int x, int y, int w, int h, int areaX, int areaY, int areaWidth, int areaHeight) {
        // The tests are strict, so a rect that touches an area edge is never "contained". For
        // example, a rect starting at x == areaX falls through to intersect (4).
        if (x > areaX && y > areaY && x + w < areaX + areaWidth && y + h < areaY + areaHeight) {
            // The rect is in the area
            return 2;
        } else if (x > areaX + areaWidth || y > areaY + areaHeight || x + w < areaX || y + h < areaY) {
            // The rect is not in the area
            return 1;
        } else {
            // The rect intersects with border of the area
            return 4;
        }
    }

    /**
     * Check if a point is near the 4 corners of a rectangle.<br>
     *
     * @param x XLeft of nested point
     * @param y YUpper of nested point
     * @param minDistance 4 corners Distance parameter
     * @param border XLeft | YUpper | Width | Height
     * @return Anyone of the four corners If true otherwise false
     */
    public static final boolean isPointNearRectCorners(final int x, final int y, int minDistance, final int[] border) {
        // Squared once so that each corner test can compare the product of the two axis distances
        // against it.
        int minDistanceSq = minDistance * minDistance;
        int distanceY;
        // Top-left corner: (border[0], border[1]).
        int distanceX = x - border[0];
        distanceX = distanceX < 0 ? -distanceX : distanceX;
        distanceY = y - border[1];
        distanceY = distanceY < 0 ? -distanceY : distanceY;

        // Both axis distances must be below minDistance. When they are, the product check also
        // holds for non-negative values. With minDistance 5 and distances 4 and 4, 16 < 25 gives
        // true.
        if (distanceX < minDistance && distanceY < minDistance && distanceX * distanceY < minDistanceSq) {
            return true;
        }

        // Top-right corner: (border[0] + border[2], border[1]).
        distanceX = x - ((border[0] + border[2]));
        distanceX = distanceX < 0 ? -distanceX : distanceX;
        distanceY = y - (border[1]);
        distanceY = distanceY < 0 ? -distanceY : distanceY;

        if (distanceX < minDistance && distanceY < minDistance && distanceX * distanceY < minDistanceSq) {
            return true;
        }

        // Bottom-left corner: (border[0], border[1] + border[3]).
        distanceX = x - border[0];
        distanceX = distanceX < 0 ? -distanceX : distanceX;
        distanceY = y - (((border[1] + border[3])));
        distanceY = distanceY < 0 ? -distanceY : distanceY;

        if (distanceX < minDistance && distanceY < minDistance && distanceX * distanceY < minDistanceSq) {
            return true;
        }

        // Bottom-right corner: (border[0] + border[2], border[1] + border[3]).
        distanceX = x - ((border[0] + border[2]));
        distanceX = distanceX < 0 ? -distanceX : distanceX;
        distanceY = y - ((border[1] + border[3]));
        distanceY = distanceY < 0 ? -distanceY : distanceY;

        if (distanceX < minDistance && distanceY < minDistance && distanceX * distanceY < minDistanceSq) {
            return true;
        }
        return false;
    }

    /**
     * Integer division rounded up.
     *
     * @param dividend the dividend
     * @param divisor the divisor
     * @return the rounded-up quotient
     */
    public static final int ceilDivide(int dividend, int divisor) {
        // Java division truncates toward zero, so adding 1 rounds up only for positive quotients.
        // 7 / 2 gives 3 + 1 = 4, while -7 / 2 gives -3 + 1 = -2. A zero divisor throws
        // ArithmeticException.
        return dividend / divisor + (dividend % divisor == 0 ? 0 : 1);
    }

    /**
     * Safely close a DataInputStream.
     *
     */
    public static final void closeDataInput(DataInputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Safely close a DataOutputStream.
     *
     */
    public static final void closeDataOutput(DataOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Safely close a ByteArrayOutputStream.
     *
     */
    public static final void closeByteArrayOutput(ByteArrayOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Close the output streams at the same time.
     *
     * @param bos ByteArrayOutputStream need to be closed
     * @param dos DataOutputStream need to be closed
     */
    public static final void closeStreams(ByteArrayOutputStream bos, DataOutputStream dos) {
        // Each close swallows its own exception, so the data stream is still closed when closing
        // the byte stream fails.
        closeByteArrayOutput(bos);
        closeDataOutput(dos);
    }

    /**
     * Sleep the current thread.
     *
     * @param sleepTime Sleep time
     */
    public static final void sleep(long sleepTime) {
        try {
            // An interruption ends the sleep early and is otherwise ignored.
            Thread.sleep(sleepTime);
        } catch (Exception e) {
        }
    }

    /**
     * Load an image from the specified path.
     *
     * @param filename File to be load
     * @return a static image
     */
    public static final Image loadImage(String filename) {
        Image img = null;
        try {
            // On failure the path is printed and null is returned, so callers must check for null.
            img = Image.createImage(filename);
        } catch (Exception e) {
            System.out.println(filename);
        }
        return img;
    }

    /**
     * Convert a number to a byte array where each element is a digit.
     *
     * @param number Number need to be converted
     * @return a byte array representing the number
     */
    public static final byte[] toDigitBytes(long number) {
        // Each character becomes its digit value. For example, 305 gives {3, 0, 5} and -42 gives
        // {19, 4, 2}.
        final char[] digit = String.valueOf(number).toCharArray();
        int length = digit.length;
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) ((digit[i]) - '0');
            // A leading minus sign ('-' - '0' == -3) is stored as 19
            if (b[0] == -3) {
                b[0] = 19;
            }
        }
        return b;
    }
}
