/*
 * Builds the game canvas, shows it on the display, and offers static helpers for the rest of the
 * game. The helpers persist int arrays in a record store, split marked-up text into WrappedText
 * rows, and draw clipped images and outlined strings. They also load packed resource files made of
 * indexed chunks and decode them into short or byte tables, strings and images. Every chunk read
 * goes through readResourceChunk, which keeps one open stream and the file's offset table in
 * static fields. Reading increasing chunk indices of one file moves the same stream forward, and
 * any other request closes the stream and reopens it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class XConnection extends MIDlet {
    GameCanvas canvas;
    Display display;
    static boolean touchEnabled;
    static boolean flagElse;
    static boolean wideScreen;
    static boolean isNokia;
    static boolean flagN;
    static boolean flagJ;
    static boolean flagH;
    static boolean flagTry;
    static boolean traditionalChinese;
    static boolean mmStoreBuild;
    static boolean flagGoto;
    static boolean flagW;
    /**
     * Colour replacement tables indexed by chunk number, read by loadImageFrames when a nonzero
     * mask is passed.
     */
    static byte[][] imageMasks;
    /**
     * loadImageFrames puts entry 0 in front of each frame and entry 5 after it, and a segment's
     * type byte picks the entry that supplies its 4-byte tag.
     */
    static byte[][] pngChunkTypes;
    /**
     * This field and the four after it hold readResourceChunk's cache: the open stream, its file,
     * the last chunk index read, that file's offset table, and the last chunk's bytes.
     */
    static InputStream resourceStream;
    static String currentResourcePath;
    static int currentChunkIndex;
    static int[] chunkOffsets;
    static byte[] chunkData;
    static byte[] scratchBytes;
    /**
     * Running total of byte counts returned by the skip and read calls in readResourceChunk; this
     * class only ever adds to it.
     */
    public static int bytesRead;
    /**
     * Filled by the constructor in a fixed order: the two soft keys, the four arrows, fire, then
     * number keys 0, 2 and 8.
     */
    static int[] keyCodes;
    static final boolean flagByte = true;
    static boolean lowMemory;
    static final boolean flagL = false;
    static boolean gameChannelLink;
    /**
     * Default 240x320; drawImageClipped resets the clip to this full area before narrowing it.
     */
    static int screenWidth;
    static int screenHeight;
    static final boolean flagVoid = true;
    static final int keyUpCode = -1;
    static final int keyDownCode = -2;
    static final int keyLeftCode = -3;
    static final int keyRightCode = -4;
    static final int keyFireCode = -5;
    static final int keyLeftSoftCode = -6;
    static final int keyRightSoftCode = -7;

    static {
        pngChunkTypes = new byte[][]{
                {-119, 80, 78, 71, 13, 10, 26, 10},
                {73, 72, 68, 82},
                {80, 76, 84, 69},
                {116, 82, 78, 83},
                {73, 68, 65, 84},
                {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126}
        };
        resourceStream = null;
        currentResourcePath = "";
        // -1 means no chunk has been read yet, so the first request can never match the cached
        // chunk.
        currentChunkIndex = -1;
        chunkOffsets = null;
        scratchBytes = new byte[4];
        gameChannelLink = true;
        screenWidth = 240;
        screenHeight = 320;
    }

    public XConnection() {
        try {
            // If the property is absent, startsWith throws on null, and the catch then treats the
            // device as non-Nokia.
            isNokia = System.getProperty("microedition.platform").startsWith("Nokia");
        } catch (Exception ex) {
            isNokia = false;
        }
        keyCodes = new int[10];
        keyCodes[0] = keyLeftSoftCode;
        keyCodes[1] = keyRightSoftCode;
        keyCodes[2] = keyUpCode;
        keyCodes[3] = keyDownCode;
        keyCodes[4] = keyLeftCode;
        keyCodes[5] = keyRightCode;
        keyCodes[6] = keyFireCode;
        keyCodes[7] = Canvas.KEY_NUM0;
        keyCodes[8] = Canvas.KEY_NUM2;
        keyCodes[9] = Canvas.KEY_NUM8;
        canvas = new GameCanvas(this);
        // This check runs after GameCanvas is constructed, so it sees whatever screenHeight holds
        // at that moment.
        if (screenHeight == 200) {
            GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        // Pausing only forwards to the canvas's hideNotify; startApp does nothing on resume.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
        try {
            // If destroyApp throws, notifyDestroyed is skipped and the MIDlet keeps running.
            destroyApp(false);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }

    /**
     * Each named store holds at most one record, id 1; returns null when the store is empty or any
     * step fails, and creates the store if it does not exist.
     */
    static byte[] loadRecord(String recordName) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() == 0) {
                data = null;
            } else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Adds record 1 on the first save and overwrites it afterwards; all failures are swallowed, so
     * the caller gets no signal that the write did not happen.
     */
    static void saveRecord(byte[] data, String recordName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
            // Closes the store after a failure; if opening failed, store is null, and the
            // resulting exception is caught as well.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads count big-endian ints. The result always has count entries: with null input it is all
     * zeros, and if the bytes run out, readInt throws and the remaining entries stay zero.
     */
    static int[] bytesToInts(byte[] bytes, int count) {
        int[] result = new int[count];
        if (bytes != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                if (bytes != null) {
                    for (int i = 0; i < result.length; ++i) {
                        result[i] = in.readInt();
                    }
                }
                in.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Inverse of bytesToInts: four big-endian bytes per int, so {1, 256} becomes 00 00 00 01 00 00
     * 01 00.
     */
    static byte[] intsToBytes(int[] ints) {
        byte[] bytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < ints.length; ++i) {
                dos.writeInt(ints[i]);
            }
        } catch (IOException ex) {
        }
        bytes = baos.toByteArray();
        try {
            dos.close();
            baos.close();
        } catch (IOException ex) {
        }
        return bytes;
    }

    /**
     * Counts matches by cutting the string after each hit; "a@b@c" with '@' gives 2, and a string
     * without the character gives 0.
     */
    static int countChar(String s, char ch) {
        int count = 0;
        int pos;
        do {
            pos = s.indexOf(ch);
            if (pos != -1) {
                ++count;
                s = s.substring(pos + 1);
            }
        } while (pos != -1);
        return count;
    }

    /**
     * '@' separates rows and '$' separates segments within a row, so "ab$c@d" yields rows [[ab,
     * c], [d]]. An empty string yields one row holding one empty segment.
     */
    static WrappedText[][] buildTextRows(String s, Font font, int maxWidth, int start) {
        int rows = countChar(s, '@') + 1;
        WrappedText[][] result = new WrappedText[rows][];
        int pos = 0;
        for (int i = 0; i < rows; ++i) {
            int next = s.indexOf('@', pos);
            if (next == -1) {
                result[i] = buildTextSegments(s.substring(pos), font, maxWidth, start);
            } else {
                result[i] = buildTextSegments(s.substring(pos, next), font, maxWidth, start);
            }
            // On the last row next is -1, which sets pos to 0, but the loop ends before it is
            // used.
            pos = next + 1;
        }
        return result;
    }

    static WrappedText[] buildTextSegments(String s, Font font, int maxWidth, int start) {
        int segments = countChar(s, '$') + 1;
        WrappedText[] result = new WrappedText[segments];
        int pos = 0;
        for (int i = 0; i < segments; ++i) {
            int next = s.indexOf('$', pos);
            if (next == -1) {
                // Every segment gets the same font, width limit and start value.
                result[i] = new WrappedText(s.substring(pos), font, maxWidth, start);
            } else {
                result[i] = new WrappedText(s.substring(pos, next), font, maxWidth, start);
            }
            pos = next + 1;
        }
        return result;
    }

    /**
     * Decodes frame 0 of chunk 0 of the resource through loadImageFrames; returns null and logs
     * the name on any failure.
     */
    static Image loadImage(String name) {
        Image image = null;
        name = "/" + name;
        try {
            image = loadImageFrames(name, 0, 0)[0];
        } catch (Exception ex) {
            System.out.println("初始化图片数据<" + name + ">失败");
        }
        return image;
    }

    /**
     * Loads a plain image file directly, without the chunked resource format.
     */
    static Image loadImageRaw(String name) {
        Image image = null;
        name = "/" + name;
        try {
            image = Image.createImage(name);
        } catch (IOException ex) {
            System.out.println("初始化图片原图<" + name + ">失败");
        }
        return image;
    }

    /**
     * Shows the clipW by clipH window of the image that starts at (clipX, clipY), placed with its
     * top-left at (x, y). Anchor 20 is TOP|LEFT. The narrowed clip stays set on g after the call.
     */
    public static void drawImageClipped(Graphics g, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(x, y, clipW, clipH);
        g.drawImage(image, x - clipX, y - clipY, 20);
    }

    /**
     * Style 0 draws a one-pixel shadow down and right, style 1 draws a four-direction outline,
     * style 2 draws a copy one pixel right, and any other style draws only the text. g is left set
     * to textColor.
     */
    public static void drawOutlinedString(Graphics g, String text, int textColor, int outlineColor, int x, int y, int anchor, int style) {
        g.setColor(outlineColor);
        if (style == 0) {
            g.drawString(text, x + 1, y + 1, anchor);
        } else if (style == 1) {
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        } else if (style == 2) {
            g.drawString(text, x + 1, y, anchor);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Little-endian: bytes {0x10, 0x02, 0x00} with length 3 give 0x000210 = 528. The last, most
     * significant byte is not masked, so its sign carries into the result, and a top byte of 0x80
     * or more gives a negative value.
     */
    public static final int readUnsigned(byte[] data, int offset, int length) {
        int result = 0;
        int i = length;
        while (--i >= 0) {
            result = (result << 8) | data[i + offset] & (i == length - 1 ? 0xFFFFFFFF : 255);
        }
        return result;
    }

    // Resource layout: 3-byte entry count, then 3-byte offsets per entry, then the chunk data.
    private static final byte[] readResourceChunk(String resourcePath, int chunkIndex) {
        try {
            int seekOffset = 0;
            int start = 0;
            // Offsets are measured from the end of the index table, so they can be reused when the
            // same file is reopened.
            boolean sameResource = resourcePath.equals(XConnection.currentResourcePath);
            if (XConnection.resourceStream != null) {
                if (sameResource && chunkIndex > XConnection.currentChunkIndex) {
                    // The stream sits at the end of the last chunk read, which is the start of
                    // currentChunkIndex + 1, so it only needs to skip the gap to the requested
                    // chunk.
                    seekOffset = chunkOffsets[chunkIndex] - chunkOffsets[XConnection.currentChunkIndex + 1];
                } else if (sameResource && chunkIndex == XConnection.currentChunkIndex && chunkData != null) {
                    // Returns the same cached array on a repeat request, so a caller that modifies
                    // it changes the data later callers see.
                    return chunkData;
                } else {
                    // Moving backward or switching files closes the stream, because it can only
                    // move forward.
                    XConnection.resourceStream.close();
                    XConnection.resourceStream = null;
                    chunkData = null;
                }
            }
            // A negative index therefore closes any open stream and returns null.
            if (chunkIndex < 0) return null;

            int idxSize = 3;
            byte[] tableBytes = null;
            if (XConnection.resourceStream == null) {
                // A leading "/" makes the path absolute on the classpath.
                XConnection.resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                if (sameResource) {
                    // On reopening the same file, the count field and table (length + 1 entries of
                    // 3 bytes) are skipped, and the cached offset table is reused.
                    bytesRead += XConnection.resourceStream.skip((chunkOffsets.length + 1) * idxSize);
                } else {
                    tableBytes = new byte[idxSize];
                    bytesRead += XConnection.resourceStream.read(tableBytes);
                    int count = readUnsigned(tableBytes, 0, idxSize);
                    tableBytes = new byte[count * idxSize];
                    chunkOffsets = new int[count];
                    bytesRead += XConnection.resourceStream.read(tableBytes);
                    for (int k = 0; k < count; ++k) {
                        chunkOffsets[k] = readUnsigned(tableBytes, k * idxSize, idxSize);
                    }
                    XConnection.currentResourcePath = resourcePath;
                }
                seekOffset = chunkOffsets[chunkIndex];
            }

            // Chunk k spans offsets k to k + 1, so the last usable index is one less than the
            // table length.
            int len = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
            XConnection.currentChunkIndex = chunkIndex;
            XConnection.chunkData = new byte[len];
            bytesRead += XConnection.resourceStream.skip(seekOffset);
            bytesRead += XConnection.resourceStream.read(XConnection.chunkData);
            return XConnection.chunkData;
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Reads a 4-byte big-endian header, then a run-encoded stream of shorts. info[0] is the chunk
     * index on input, and on return info[1..4] hold width, height, element count and the flag bit.
     */
    public static final short[] decodeShortRun(String resourcePath, int[] info) {
        short[] result = null;
        byte[] data;
        if ((data = readResourceChunk(resourcePath, info[0])) != null) {
            int packed = 0;
            int index = 0;
            while (index < 4) {
                packed = packed << 8 | data[index++] & 255;
            }
            // Header bits: the high 16 give width, bit 15 is the flag, and the low 15 give height.
            // With the flag set, the stream holds width + height values, otherwise width * height.
            int width = packed >>> 16;
            int height = packed & 32767;
            boolean compressed = (packed & 0x8000) > 0;
            int total = compressed ? height + width : width * height;
            result = new short[total];
            int pos = 0;
            while (pos < total) {
                byte cmd = data[index++];
                // Any byte other than -128 is one value, sign-extended, so -128 itself can only be
                // stored inside a run.
                if (cmd != -128) {
                    result[pos++] = (short) cmd;
                    continue;
                }
                // -128 starts a run: high nibble 1 = literal shorts, 2 = repeated byte, else repeated short
                int header = data[index++] << 8 | data[index++] & 255;
                // Example: bytes -128, 0x20, 0x05, 0x07 give header 0x2005, which selects type 2
                // with length 5 and writes five 7s.
                int runLength = header & 4095;
                short value;
                // The header's top byte is signed, so a header of 0x8000 or more shifts to a
                // negative type and falls to the default case.
                switch (header >> 12) {
                    case 1: {
                        int n = 0;
                        while (n++ < runLength) {
                            // Each literal short is two bytes, high byte first.
                            result[pos] = (short) (data[index++] << 8);
                            result[pos++] |= data[index++] & 255;
                        }
                        continue;
                    }
                    case 2:
                        value = (short) data[index++];
                        break;
                    default:
                        value = (short) ((short) (data[index++] << 8) | data[index++] & 255);
                        break;
                }
                int n = 0;
                while (n++ < runLength) {
                    result[pos++] = value;
                }
            }
            info[1] = width;
            info[2] = height;
            info[3] = total;
            info[4] = compressed ? 1 : 0;
        }
        return result;
    }

    public static final short[][] loadShortArray2D(String resourcePath, int chunkIndex) {
        short[][] result = null;
        int[] info = new int[]{chunkIndex, 0, 0, 0, 0};
        try {
            short[] data;
            if ((data = decodeShortRun(resourcePath, info)) != null) {
                int rows = info[1];
                int baseSize = info[2];
                int total = info[3];
                int hasSizes = info[4] == 1 ? 1 : 0;
                // with per-row sizes, the first entries hold the row lengths
                int limit = hasSizes != 0 ? rows : 0;
                int size = 0;
                result = new short[rows][];
                // Fills rows backward from the last element. Example with the flag: 3 rows with
                // sizes {2, 0, 1} and data [2, 0, 1, a, b, c] give rows [a, b], [] and [c].
                for (int pos = total; pos > limit; ) {
                    if (size == 0) {
                        rows--;
                        // With the flag, entry rows of data is that row's stored length; without
                        // it, every row has baseSize elements.
                        size = hasSizes != 0 ? data[rows] : baseSize;
                        result[rows] = new short[size];
                    }
                    if (size > 0) {
                        result[rows][--size] = data[--pos];
                    }
                }
                // Rows not reached once the data runs out become empty arrays rather than null.
                while (rows > 0) {
                    rows--;
                    result[rows] = new short[0];
                }
            }
        } catch (Exception ex) {
            System.out.println("加载数据<" + resourcePath + ">失败");
        }
        return result;
    }

    public static final byte[][] loadByteArray2D(String resourcePath, int chunkIndex) {
        byte[][] result = null;
        short[][] data;
        if ((data = loadShortArray2D(resourcePath, chunkIndex)) != null) {
            int i = data.length;
            int width = data[0].length;
            result = new byte[i][];
            while (--i >= 0) {
                int j = data[i].length;
                result[i] = new byte[j];
                while (--j >= 0) {
                    // Each short is narrowed to its low 8 bits.
                    result[i][j] = (byte) data[i][j];
                }
            }
        }
        return result;
    }

    /**
     * Reads a four-level table: record 0 is one row giving the sub-table count of each entry, and
     * the sub-tables follow in order from record 1, one record each, as loadShortArray2D reads
     * them.
     */
    public static final short[][][][] loadShortArray4D(String resourcePath) {
        short[] counts = loadShortArray2D(resourcePath, 0)[0];
        short[][][][] result = new short[counts.length][][][];
        int record = 1;
        for (int i = 0; i < counts.length; i++) {
            result[i] = new short[counts[i]][][];
            for (int j = 0; j < counts[i]; j++) {
                // Records are read in increasing order, so readResourceChunk keeps moving one
                // stream forward instead of reopening the file.
                result[i][j] = loadShortArray2D(resourcePath, record++);
            }
        }
        return result;
    }

    public static final String loadEncodedString(String resourcePath, int chunkIndex) {
        String result = null;
        byte[] data;
        if ((data = readResourceChunk(resourcePath, chunkIndex)) != null) {
            // The first two bytes are skipped, and an odd trailing byte is ignored.
            char[] chars = new char[data.length / 2 - 1];
            for (int i = 1; i < data.length / 2; ++i) {
                // Each following 16-bit little-endian unit, XORed with the constant, becomes one
                // char.
                chars[i - 1] = (char) (readUnsigned(data, i << 1, 2) ^ 43690);
            }
            result = new String(chars);
        }
        return result;
    }

    /**
     * The decoded text is a count, then the items, separated by "|". "2|ab|cd" gives {"ab", "cd"},
     * with the last item running to the end of the text.
     */
    public static final String[] loadStringArray(String resourcePath, int chunkIndex) {
        String data = loadEncodedString(resourcePath, chunkIndex);
        int idx = 0;
        int sep = data.indexOf("|", idx);
        int count = Integer.parseInt(data.substring(idx, sep));
        String[] result = new String[count];
        idx = sep + 1;
        int i = 0;
        while (i < count) {
            // indexOf returns -1 after the final separator, so the item ends at the end of the
            // text.
            int end = (sep = data.indexOf("|", idx)) > 0 ? sep : data.length();
            result[i++] = data.substring(idx, end);
            idx = sep + 1;
        }
        return result;
    }

    /**
     * Each frame is rebuilt from stored segments into a standalone image. The fixed table's entry
     * 0 is placed in front and entry 5 at the end. A nonzero mask selects a colour variant from
     * imageMasks[chunkIndex]. Any failure yields null or a partly filled array.
     */
    public static final Image[] loadImageFrames(String resourcePath, int chunkIndex, int mask) {
        Image[] result = null;
        try {
            byte[] data;
            if ((data = readResourceChunk(resourcePath, chunkIndex)) != null) {
                int idx = 0;
                int paletteSegment = 0;
                // The frame count is unsigned, up to 255; each frame's segment count is a signed
                // byte.
                int count = data[idx++] & 255;
                result = new Image[count];
                for (int i = 0; i < count; ++i) {
                    int segments = data[idx++];
                    byte[][] segmentArrays = new byte[segments + 2][0];
                    segmentArrays[0] = XConnection.pngChunkTypes[0];
                    segmentArrays[segments + 1] = XConnection.pngChunkTypes[5];
                    int k = 1;
                    int segLen = 0;
                    while (k <= segments) {
                        // A segment is a 2-byte big-endian length, a type byte, then length + 4
                        // bytes copied as they are, including the 4 trailing bytes that the mask
                        // step rewrites.
                        segLen = data[idx++] << 8 | data[idx++] & 255;
                        byte segType = data[idx++];
                        if (segType == 2) {
                            paletteSegment = k;
                        }
                        // Layout: 4 length bytes (only the low two are set), 4 tag bytes, the
                        // payload, then the 4 trailing bytes.
                        segmentArrays[k] = new byte[segLen + 4 + 8];
                        segmentArrays[k][2] |= segLen >>> 8;
                        segmentArrays[k][3] |= segLen & 255;
                        System.arraycopy(XConnection.pngChunkTypes[segType], 0, segmentArrays[k], 4, 4);
                        // The data is copied out of the cached chunk, so mask edits never change
                        // what readResourceChunk returns later.
                        System.arraycopy(data, idx, segmentArrays[k], 8, segLen + 4);
                        idx += segLen + 4;
                        ++k;
                    }
                    // CRC-32 register after the palette chunk's type, PLTE
                    int crc32 = 0xB45776AA;
                    if (mask > 0 && imageMasks[chunkIndex].length > 7) {
                        // swap matching palette colours for the chosen variant, recomputing the chunk CRC
                        byte[] maskArr = imageMasks[chunkIndex];
                        k = paletteSegment;
                        int end = segmentArrays[k].length - 4;
                        int pos = 8;
                        while (pos < end) {
                            // maskArr[0] is the number of variants per colour. Each entry is 3
                            // source bytes followed by maskArr[0] three-byte variants, so with 2
                            // variants entries are 9 bytes apart.
                            for (int m = 1; m < maskArr.length; m += maskArr[0] * 3) {
                                boolean match = (segmentArrays[k][pos] == maskArr[m++])
                                        & (segmentArrays[k][pos + 1] == maskArr[m++])
                                        & (segmentArrays[k][pos + 2] == maskArr[m++]);
                                if (match) {
                                    // mask is 1-based: mask 1 copies the three bytes straight
                                    // after the source colour.
                                    System.arraycopy(maskArr, m + (mask - 1) * 3, segmentArrays[k], pos, 3);
                                    break;
                                }
                            }
                            // The CRC covers each triple after any replacement, so it matches the
                            // bytes actually stored.
                            int n = 3;
                            while (n-- > 0) {
                                crc32 = crc32Update(segmentArrays[k][pos++], crc32);
                            }
                        }
                        // Final inversion; the result is written high byte first into the
                        // segment's 4 trailing bytes.
                        crc32 = ~crc32;
                        for (int shift = 24; shift >= 0; shift -= 8) {
                            segmentArrays[k][pos++] = (byte) (crc32 >> shift);
                        }
                    }
                    int totalLen = 0;
                    for (int j = 0; j < segments + 2; ++j) {
                        totalLen += segmentArrays[j].length;
                    }
                    byte[] combined = new byte[totalLen];
                    // paletteSegment is reused here as the write offset into combined.
                    paletteSegment = 0;
                    for (int j = 0; j < segments + 2; ++j) {
                        System.arraycopy(segmentArrays[j], 0, combined, paletteSegment, segmentArrays[j].length);
                        paletteSegment += segmentArrays[j].length;
                    }
                    // Each frame becomes a separate image. Since images are created one at a time,
                    // an exception on a later frame leaves the earlier ones in the returned array.
                    result[i] = Image.createImage(combined, 0, totalLen);
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Bitwise CRC-32 update, one byte at a time.
     */
    static int crc32Update(byte b, int initialCrc) {
        // Reflected CRC-32 with polynomial 0xEDB88320. Callers carry the register across bytes and
        // invert it once at the end.
        int crc = initialCrc;
        int i = 0;
        for (crc ^= b & 255; i < 8; ++i) {
            if ((crc & 1) != 0) {
                crc = crc >>> 1 ^ 0xEDB88320;
            } else {
                crc >>>= 1;
            }
        }
        return crc;
    }
}
