/*
 * Calls input and text helpers by reflection on a frozen level 0. It covers key codes to bit masks
 * and the per-frame latch built from keyPressed, keyReleased, updateKeys and clearReleased. It
 * also covers the square root table, text offsets and appends, word wrapping in textBuf, and
 * decoding of a SpriteSheet from a byte stream assembled here. The latch test zeroes prevKeys and
 * heldKeys first so that earlier input cannot leak in.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key masks and press latching, the square root table, text offsets, word wrapping and sheet decoding. */
public class KeysAndTextTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.frozenLevel(0);
    }

    @Test
    public void keysMapToMasksAndTheDigitsShareThem() throws Exception {
        assertEquals(1, Game.call("keyMask", Game.UP));
        assertEquals(2, Game.call("keyMask", Game.DOWN));
        assertEquals(0x800, Game.call("keyMask", Game.SELECT));
        // Digit 5 shares SELECT's mask 0x800, digit 2 maps to 0x100, and an unmapped code such as
        // 99 gives 0.
        assertEquals(0x800, Game.call("keyMask", (int) '5'));
        assertEquals(0x100000, Game.call("keyMask", Game.LEFT_SOFT));
        assertEquals(0x80000, Game.call("keyMask", Game.RIGHT_SOFT));
        assertEquals(0x100, Game.call("keyMask", (int) '2'));
        assertEquals(0, Game.call("keyMask", 99));
    }

    @Test
    public void aTapShorterThanAFrameStillCountsOnce() throws Exception {
        Game.set("prevKeys", 0);
        Game.set("heldKeys", 0);
        // Press and release both come before updateKeys, yet the tap still shows once in
        // pressedKeys. clearReleased then drops it from heldKeys, so the next update reports
        // nothing.
        Game.call("keyPressed", Game.SELECT);
        Game.call("keyReleased", Game.SELECT);
        Game.call("updateKeys");
        assertEquals(0x800, Game.i("pressedKeys"));
        Game.call("clearReleased");
        assertEquals(0, Game.i("heldKeys"));
        Game.call("updateKeys");
        assertEquals(0, Game.i("pressedKeys"));

        // a held key counts as pressed in its first frame only, and is let go at once once latched
        Game.call("keyPressed", Game.RIGHT);
        // RIGHT (mask 8) counts as pressed only in its first update. The second update keeps it in
        // heldKeys alone, and releasing it then clears heldKeys without setting releasedKeys.
        Game.call("updateKeys");
        assertEquals(8, Game.i("pressedKeys"));
        Game.call("updateKeys");
        assertEquals(0, Game.i("pressedKeys"));
        assertEquals(8, Game.i("heldKeys"));
        Game.call("keyReleased", Game.RIGHT);
        assertEquals(0, Game.i("heldKeys"));
        assertEquals(0, Game.i("releasedKeys"));
    }

    @Test
    public void squareRootsComeFromTheTableAtEveryScale() throws Exception {
        // Results are floor roots: 1000 gives 31, since 31 * 31 = 961 and 32 * 32 = 1024. An input
        // as large as 1 << 30 still gives 32768, and a negative input gives 0.
        assertEquals(10, Game.call("sqrt", 100));
        assertEquals(31, Game.call("sqrt", 1000));
        assertEquals(1024, Game.call("sqrt", 1 << 20));
        assertEquals(32768, Game.call("sqrt", 1 << 30));
        assertEquals(0, Game.call("sqrt", -5));
    }

    @Test
    public void textsStartAfterTheOffsetTable() throws Exception {
        // Text data starts at byte 558, and textOffset(2) lies 8 bytes past it, the length of NEW
        // GAME. Entry 271 is empty and entry 0 is not.
        assertEquals(558, Game.call("textOffset", 0));
        assertEquals("NEW GAME".length(), (Integer) Game.call("textOffset", 2) - 558);
        assertEquals(true, Game.call("isEmptyText", 271));
        assertEquals(false, Game.call("isEmptyText", 0));
        Game.set("textLen", 0);
        // Each appendText adds its length to textLen: entry 0 then entry 213 give 8 + 2 = 10.
        Game.call("appendText", 0);
        Game.call("appendText", 213);
        assertEquals("NEW GAME".length() + "ON".length(), Game.i("textLen"));
    }

    @Test
    public void wrappingBreaksBeforeTheWordThatOverflows() throws Exception {
        byte[] text = (byte[]) Game.get("textBuf");
        Game.set("textLen", 0);
        Game.call("appendText", "AAAA AAAA AAAA AAAAAAAAAAAA");
        int length = Game.i("textLen");
        Object font = ((Object[]) Game.get("fonts"))[0];
        // Measuring the first 9 bytes, AAAA AAAA, makes the line width exactly two words.
        Game.callOn(font, "measureText", text, 0, 9);
        int twoWords = (Integer) Game.get(font, "textWidth");
        // Wrapping turns the spaces at 4, 9 and 14 into byte 59, giving four lines, with the
        // 12-letter word on its own line.
        Game.call("wrapText", text, 0, length, 0, twoWords);
        assertEquals(4, Game.call("countLines", text, 0, length));
        assertEquals(59, text[4]);
        assertEquals(59, text[9]);
        assertEquals(59, text[14]);

        // a single word wider than the line stays whole
        Game.set("textLen", 0);
        Game.call("appendText", "AAAAAAAAAAAA");
        // A 12-letter word in a width of 10 has no space to break at, so it remains one line.
        Game.call("wrapText", text, 0, 12, 0, 10);
        assertEquals(1, Game.call("countLines", text, 0, 12));
    }

    /** A sheet as loadFrom reads it: one palette of black and white, and frames all of one size and bytes. */
    static Object sheet(int format, int frames, int width, int height, byte[] pixels) throws Exception {
        // Each of the six header values is written low byte first, so 1 | 2 << 8 becomes the bytes
        // 1, 2. A 4-byte record follows for each frame, then each frame's pixels after a 16-bit
        // length. The length's high byte is written as 0, so pixel arrays must stay under 256
        // bytes. Four zero bytes end the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : new int[] {format, 0, 1 | 2 << 8, 0xF000, 0xFFFF, frames}) {
            out.write(value);
            out.write(value >> 8);
        }
        for (int f = 0; f < frames; f++) {
            out.write(new byte[] {(byte) width, (byte) height, 0, 0});
        }
        for (int f = 0; f < frames; f++) {
            out.write(pixels.length);
            out.write(0);
            out.write(pixels);
        }
        out.write(new byte[4]);
        // loadFrom reads the assembled stream from offset 0 into a sheet built with false.
        Object sheet = Game.type("SpriteSheet").getConstructor(boolean.class).newInstance(false);
        Game.callOn(sheet, "loadFrom", out.toByteArray(), 0);
        return sheet;
    }

    @Test
    public void oneBitFramesCacheWholeAndGlyphsPast127Draw() throws Exception {
        // 3 x 3 pixels take two bytes, and the second is decoded whole
        Object packed = sheet(512, 1, 3, 3, new byte[] {-1, -1});
        Game.callOn(packed, "cacheFrames", 0);
        assertEquals((short) 0xFFFF, ((short[][]) Game.get(packed, "cachedFrames"))[0][8]);

        // With 130 one-pixel glyphs, byte 129 is a valid glyph, although as a Java byte it is
        // -127. Pixel (0, 0) of the black 4 x 4 image turns white only if that glyph is drawn.
        Object font = sheet(22018, 130, 1, 1, new byte[] {1});
        Image image = Image.createImage(4, 4);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 4, 4);
        // drawText draws through the static graphics field, so it is pointed at this image first.
        Game.set(Game.type("SpriteSheet"), "graphics", graphics);
        Game.callOn(font, "drawText", new byte[] {(byte) 129}, 0, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
