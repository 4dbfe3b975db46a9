import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the ten resources the game reads from its jar: /d, /t, /l, /spl, /mn, /gm, /g, /cs, /b1
 * and /b2. Texts, levels and tables come from the readable files in the data folder; art is a blank
 * placeholder (every frame one plain colour, in the sizes and counts the code needs) and the sounds
 * are empty. The layouts are the ones SpriteSheet.loadFrom, textOffset, charIndex, loadLevelIndex,
 * loadLevelData and screens 10 to 13 of BlockBreakerCanvas read.
 * Run: java MakeResources.java DATA_FOLDER OUTPUT_FOLDER
 */
public class MakeResources {
    // charTable: text byte n is the character at n, drawn with font frame n; 0 is the space
    static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+*/$%&()<>=#_";
    static final int LINE_BREAK = 59;
    static final int VERSION_LINE = 61;
    static final int RLE = 9985;
    static final int BYTE_PER_PIXEL = 22018;
    static final int HOLD_TICKS = 2;

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        write(out, "d", d(Files.readAllLines(data.resolve("tables.txt"))), 0);
        write(out, "t", t(Files.readAllLines(data.resolve("texts.txt"), StandardCharsets.UTF_8)), 0);
        write(out, "l", l(Files.readAllLines(data.resolve("levels.txt"))), 0);
        // the menu background: six strips of 128 x 22 px
        write(out, "spl", sheet(RLE, new int[][] {{0xF126, 0xF237, 0xF348, 0xF459, 0xF56A, 0xF67B}},
                frames(6, 128, 22, 0, 0, true), null), 16726);
        write(out, "mn", sheet(RLE, new int[][] {{0xF59D, 0xF59D, 0xF348}},
                new int[][] {{64, 38, 0, 0, 0}, {64, 38, 0, 0, 1}, {3, 10, 0, 0, 2}}, null), 1746);
        write(out, "gm", gm(paddleWidths(Files.readAllLines(data.resolve("tables.txt")))), 5545);
        // gifts: one frame for each of levels 0 to 3 (giftFrame)
        write(out, "g", sheet(RLE, new int[][] {{0xFFD0, 0xFCCF, 0xFF44, 0xFFA0}}, frames(4, 8, 8, 0, 0, true), null), 1716);
        write(out, "cs", pack(155, new int[] {0, 105},
                // the field's border in world colours: side, top and corner pieces
                sheet(RLE, palettes(worldColours(0x8)), new int[][] {{3, 5, 0, 0, 0}, {5, 3, 0, 0, 0}, {3, 3, 0, 0, 0}}, null),
                // the HUD strip along the top
                sheet(RLE, new int[][] {{0xF222}}, new int[][] {{124, 8, 0, 0, 0}}, null)), 0);
        // portraits of 42 x 52 px: worlds 0 to 2 in /b1, 3 and 4 in /b2
        write(out, "b1", pack(3852, new int[] {0, 1236, 2542}, portrait(0xFC96), portrait(0xFB85), portrait(0xF69C)), 0);
        write(out, "b2", pack(2612, new int[] {0, 1308}, portrait(0xF8B7), portrait(0xFAAE)), 0);
    }

    static byte[] d(List<String> tables) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        int[][] white = {{0xFFFF}};
        byte[] sheets = pack(11653, new int[] {0, 2802, 9197, 10344, 11613},
                // the intro image
                sheet(RLE, new int[][] {{0xF48F}}, new int[][] {{64, 40, 0, 0, 0}}, null),
                // the header: five frames of 22 px, a palette for each world
                sheet(RLE, palettes(worldColours(0xC)), frames(5, 22, 8, 0, 0, false), null),
                // fonts: frame 0 is the space (its height the line height, its x anchor the gap
                // between glyphs); palettes 0 to 2 are white, dark blue and yellow
                font(2, 7, 3, 5), font(3, 9, 4, 7),
                // the arrow
                sheet(RLE, white, new int[][] {{5, 5, 0, 0, 0}}, null));
        s.write(sheets, 0, sheets.length);
        // 14 sounds, each a 2-byte length and no data
        for (int i = 0; i < 14; i++) {
            short16(s, 0);
        }
        for (int i = 0; i < 256; i++) {
            short16(s, (int) Math.round(16 * Math.sqrt(i)));
        }
        s.write(new byte[16], 0, 16);
        for (int w : paddleWidths(tables)) {
            s.write(w);
        }
        s.write(new byte[50], 0, 50);
        s.write(new byte[10], 0, 10);
        int[] world = numbers(find(tables, "world"));
        for (int w : world) {
            s.write(w);
        }
        s.write(new byte[65], 0, 65);
        return s.toByteArray();
    }

    static byte[] gm(int[] paddleWidths) {
        int[] tileColours = new int[23];
        int[][] tiles = new int[23][];
        int[][] tileSequences = new int[23][];
        for (int i = 0; i < 23; i++) {
            tileColours[i] = 0xF000 | (0x3 + i * 5 % 13) << 8 | (0x4 + i * 7 % 12) << 4 | (0x5 + i * 3 % 11);
            tiles[i] = new int[] {10, 5, 0, 0, i};
            // sequence n is the tile sprite n + 1 that tileSpriteIndex gives; 6 and 22 also flash
            tileSequences[i] = new int[] {i};
        }
        int[][] spark = {{0}, {1}};
        int[] items = new int[14];
        for (int i = 0; i < 14; i++) {
            items[i] = 0xF000 | (0x6 + i * 5 % 10) << 8 | (0x6 + i * 3 % 10) << 4 | (0x6 + i * 7 % 10);
        }
        // the paddle: 20 half frames, frame f of width paddleWidths[f % 5] / 2 and anchored at its
        // right edge; f / 5 is plain, laser, sticky, sticky with laser
        int[][] paddle = new int[20][];
        for (int f = 0; f < 20; f++) {
            paddle[f] = new int[] {paddleWidths[f % 5] / 2, 4, paddleWidths[f % 5] / 2, 0, f / 5};
        }
        return pack(5545, new int[] {0, 1688, 2028, 2296, 3594, 3856},
                sheet(BYTE_PER_PIXEL, new int[][] {tileColours}, tiles, tileSequences),
                sheet(RLE, new int[][] {{0xFFF4, 0xFFA2}}, frames(2, 4, 4, 2, 2, true), new int[][] {{0, 1}}),
                sheet(RLE, new int[][] {{0xFFFF, 0xFFC4}}, frames(2, 4, 4, 2, 2, true), new int[][] {{0, 1}}),
                // items: one frame and sequence for each of the 14 kinds
                sheet(RLE, new int[][] {items}, frames(14, 8, 4, 0, 0, true), sequences(14)),
                // balls, centred: normal, magnet, big, magnet held, fireball, split
                sheet(RLE, new int[][] {{0xFFFF, 0xF8FF, 0xFFFF, 0xFFA4, 0xFF42, 0xF8F8}},
                        new int[][] {{6, 6, 3, 3, 0}, {6, 6, 3, 3, 1}, {10, 10, 5, 5, 2}, {6, 6, 3, 3, 3}, {10, 10, 5, 5, 4}, {6, 6, 3, 3, 5}},
                        sequences(6)),
                sheet(RLE, new int[][] {{0xF6CF, 0xFF66, 0xF6F6, 0xFFF6}}, paddle, null));
    }

    static byte[] font(int spaceWidth, int lineHeight, int width, int height) {
        int[][] frames = frames(CHARS.length(), width, height, 0, 0, false);
        frames[0] = new int[] {spaceWidth, lineHeight, 1, 0, 0};
        return sheet(RLE, new int[][] {{0xFFFF}, {0xF226}, {0xFFF0}}, frames, null);
    }

    static byte[] portrait(int colour) {
        return sheet(RLE, new int[][] {{colour}}, new int[][] {{42, 52, 0, 0, 0}}, null);
    }

    // a palette of one colour for each world, at the given red level
    static int[] worldColours(int red) {
        return new int[] {0xF000 | red << 8 | 0x4A, 0xF000 | red << 8 | 0xA4, 0xF000 | red << 8 | 0x48, 0xF000 | red << 8 | 0x8A, 0xF000 | red << 8 | 0xAA};
    }

    static int[][] palettes(int[] colours) {
        int[][] palettes = new int[colours.length][];
        for (int i = 0; i < colours.length; i++) {
            palettes[i] = new int[] {colours[i]};
        }
        return palettes;
    }

    // count frames of one size; each frame takes its own colour, or colour 0
    static int[][] frames(int count, int width, int height, int anchorX, int anchorY, boolean ownColour) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = new int[] {width, height, anchorX, anchorY, ownColour ? i : 0};
        }
        return frames;
    }

    // sequence n shows frame n
    static int[][] sequences(int count) {
        int[][] sequences = new int[count][];
        for (int i = 0; i < count; i++) {
            sequences[i] = new int[] {i};
        }
        return sequences;
    }

    /**
     * A sheet as SpriteSheet.loadFrom reads it. Frames are {width, height, x anchor, y anchor,
     * colour index}; each frame is all that colour. A sequence lists its frames, each held
     * HOLD_TICKS ticks.
     */
    static byte[] sheet(int format, int[][] palettes, int[][] frames, int[][] sequences) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        short16(s, format);
        short16(s, 0);
        s.write(palettes.length);
        s.write(palettes[0].length);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                short16(s, colour);
            }
        }
        short16(s, frames.length);
        for (int[] f : frames) {
            for (int i = 0; i < 4; i++) {
                s.write(f[i]);
            }
        }
        for (int[] f : frames) {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            int count = f[0] * f[1];
            if (format == BYTE_PER_PIXEL) {
                for (int i = 0; i < count; i++) {
                    pixels.write(f[4]);
                }
            } else {
                // runs of at most 127 pixels, none past the frame's end
                for (int left = count; left > 0; left -= 127) {
                    pixels.write(128 + Math.min(left, 127));
                    pixels.write(f[4]);
                }
            }
            short16(s, pixels.size());
            s.write(pixels.toByteArray(), 0, pixels.size());
        }
        int entries = 0;
        if (sequences != null) {
            for (int[] q : sequences) {
                entries += q.length;
            }
        }
        short16(s, entries);
        for (int i = 0; sequences != null && i < sequences.length; i++) {
            for (int frame : sequences[i]) {
                s.write(frame);
                s.write(HOLD_TICKS);
                short16(s, 0);
            }
        }
        short16(s, sequences == null ? 0 : sequences.length);
        for (int i = 0, first = 0; sequences != null && i < sequences.length; first += sequences[i].length, i++) {
            short16(s, sequences[i].length);
            short16(s, first);
        }
        return s.toByteArray();
    }

    // the parts at their offsets in a file of the given size; a part may not reach the next one
    static byte[] pack(int size, int[] offsets, byte[]... parts) {
        byte[] file = new byte[size];
        for (int i = 0; i < parts.length; i++) {
            int end = i + 1 < offsets.length ? offsets[i + 1] : size;
            if (offsets[i] + parts[i].length > end) {
                throw new IllegalStateException("part " + i + " of " + parts[i].length + " bytes passes offset " + end);
            }
            System.arraycopy(parts[i], 0, file, offsets[i], parts[i].length);
        }
        return file;
    }

    // 279 little-endian offsets counted from byte 558, the texts, zeros up to 8001 bytes, then
    // the charTable
    static byte[] t(List<String> lines) {
        String[] texts = new String[278];
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] file = new byte[8001 + CHARS.length()];
        for (int id = 0; id <= texts.length; id++) {
            file[2 * id] = (byte) body.size();
            file[2 * id + 1] = (byte) (body.size() >> 8);
            for (int i = 0; id < texts.length && texts[id] != null && i < texts[id].length(); i++) {
                char c = Character.toUpperCase(texts[id].charAt(i));
                int code = c == '|' ? LINE_BREAK : c == '@' ? VERSION_LINE : CHARS.indexOf(c);
                if (code < 0) {
                    throw new IllegalArgumentException("text " + id + ": no glyph for '" + c + "'");
                }
                body.write(code);
            }
        }
        System.arraycopy(body.toByteArray(), 0, file, 558, body.size());
        System.arraycopy(CHARS.getBytes(StandardCharsets.US_ASCII), 0, file, 8001, CHARS.length());
        return file;
    }

    // a 2-byte level count, a 4-byte offset for each level counted from the end of that table,
    // then each level: column, row, width, height, an unused byte, the tile and the item layer
    static byte[] l(List<String> lines) {
        List<int[]> rows = new ArrayList<>();
        for (String line : lines) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(numbers(line.replace("level", "")));
            }
        }
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        for (int r = 0; r < rows.size();) {
            int[] header = rows.get(r++);
            if (header[0] != offsets.size()) {
                throw new IllegalArgumentException("level " + header[0] + " out of order");
            }
            offsets.add(levels.size());
            for (int i = 1; i <= 4; i++) {
                levels.write(header[i]);
            }
            levels.write(0);
            for (int i = 0; i < 2 * header[4]; i++) {
                int[] row = rows.get(r++);
                if (row.length != header[3]) {
                    throw new IllegalArgumentException("level " + header[0] + ": a row of " + row.length + " cells");
                }
                for (int cell : row) {
                    levels.write(cell);
                }
            }
        }
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        short16(s, offsets.size());
        for (int offset : offsets) {
            short16(s, offset);
            short16(s, 0);
        }
        s.write(levels.toByteArray(), 0, levels.size());
        return s.toByteArray();
    }

    static int[] paddleWidths(List<String> tables) {
        return numbers(find(tables, "paddle"));
    }

    static String find(List<String> lines, String name) {
        for (String line : lines) {
            if (line.startsWith(name + " ")) {
                return line.substring(name.length());
            }
        }
        throw new IllegalArgumentException("no line " + name);
    }

    static int[] numbers(String line) {
        String[] words = line.trim().split("\\s+");
        int[] numbers = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            numbers[i] = Integer.parseInt(words[i]);
        }
        return numbers;
    }

    static void short16(ByteArrayOutputStream s, int value) {
        s.write(value & 0xff);
        s.write(value >> 8 & 0xff);
    }

    static void write(Path out, String name, byte[] content, int size) throws IOException {
        Files.write(out.resolve(name), size == 0 ? content : pack(size, new int[] {0}, content));
    }
}
