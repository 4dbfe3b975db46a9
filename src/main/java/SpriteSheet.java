/*
 * Loads a packed sprite sheet (palettes, a size and anchor table per frame, packed pixels and
 * sequences) and draws its frames to the static Graphics through DirectGraphics as 4444 ARGB
 * pixels. loadFrom must run first. selectFrame turns a sequence step into a frame number kept in
 * the static currentFrame, which drawFrame's callers, blitFrame and SpriteAnimator read. drawFrame
 * decodes a frame into a shared buffer on each call unless cacheFrames has already decoded every
 * frame. The same table also serves as a bitmap font, with character codes used as frame numbers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    /**
     * Decoded frames from cacheFrames, null until then; drawFrame uses an entry when it is
     * present.
     */
    public short[] cachedFrames[];
    public int paletteCount;
    /**
     * Running sum of frame widths, as if the frames lay side by side.
     */
    public int frameOffsets[];
    public short format;
    /**
     * Four bytes per frame: width, height, and signed x and y anchor offsets.
     */
    public byte frameTable[];
    /**
     * Four bytes per sequence step: byte 0 is a frame number and byte 1 a hold time in ticks.
     */
    public byte sequenceData[];
    /**
     * Pairs per sequence: frame count, then index of the first step in sequenceData.
     */
    public short sequenceOffsets[];
    public boolean singleFrame;
    public short palettes[][];
    public static DirectGraphics directGraphics;
    /**
     * Target of every draw; it must be set before drawFrame, which reads its clip.
     */
    public static Graphics graphics;
    public static int currentFrame;
    public static int sequenceIndex;
    public static int sequenceCursor;
    public int transform;
    public byte pixelData[][];
    public static int textWidth;
    public static int textHeight;
    public int paletteIndex;
    public static int frameWidth;
    public static int frameHeight;
    public static short buffer[];

    public SpriteSheet(boolean singleFrame) {
        cachedFrames = null;
        currentFrame = sequenceIndex = sequenceCursor = 0;
        this.singleFrame = singleFrame;
    }

    /**
     * A single-frame sheet always reports frame 0.
     */
    public final int getFrameWidth() {
        return singleFrame ? frameTable[0] & 255 : frameTable[4 * currentFrame] & 255;
    }

    public final int getFrameHeight() {
        return singleFrame ? frameTable[1] & 255 : frameTable[4 * currentFrame + 1] & 255;
    }

    /**
     * Expects an already doubled sequence number, as SpriteAnimator passes. It stores the step's
     * byte offset in sequenceCursor and its frame number in currentFrame, both static and so
     * shared by every sheet.
     */
    public final void selectFrame(int sequence, int frame) {
        if (!singleFrame) {
            sequenceCursor = 4 * (sequenceOffsets[sequence + 1] + frame);
            currentFrame = sequenceData[sequenceCursor] & 255;
        } else {
            sequenceCursor = currentFrame = 0;
        }
    }

    // Copies the current frame into a pixel buffer, skipping fully transparent pixels.
    public final void blitFrame(short target[], int frame, int x, int y, int stride, int bufferHeight) {
        // A frame of -1 keeps the frame already selected; any other value is looked up in the
        // static sequenceIndex. Palette 0 is always used and nothing is clipped, so the caller
        // must keep the frame inside the buffer; a pixel is copied only when its 4-bit alpha is
        // non-zero.
        if (frame >= 0) {
            selectFrame(sequenceIndex, frame);
        }
        frameWidth = frameTable[currentFrame * 4] & 255;
        frameHeight = frameTable[currentFrame * 4 + 1] & 255;
        x -= frameTable[currentFrame * 4 + 2];
        y -= frameTable[currentFrame * 4 + 3];
        byte pixels[] = pixelData[currentFrame];
        int src = 0;
        for (int row = 0; row < frameHeight; row++) {
            int dst = (row + y) * stride + x;
            for (int col = 0; col < frameWidth; col++) {
                short color;
                if (((color = palettes[0][pixels[src++] & 255]) & 0xf000) > 0) {
                    target[dst] = color;
                }
                dst++;
            }

        }

    }

    /**
     * Reads little-endian 16-bit numbers: format, two skipped bytes, palette count and size as
     * single bytes, the palettes, the frame count and frame table, then per frame a length and its
     * pixel bytes, then the sequence steps and sequence pairs, each after its count.
     */
    public final void loadFrom(byte data[], int offset) {
        System.gc();
        format = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        offset++;
        offset++;
        paletteCount = data[offset++] & 255;
        int paletteSize = data[offset++] & 255;
        // Room for eight palettes, so paletteCount must not exceed eight.
        palettes = new short[8][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = new short[paletteSize];
            for (int c = 0; c < paletteSize; c++) {
                palettes[p][c] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }

        }

        int frameCount = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        frameOffsets = new int[frameCount];
        frameTable = new byte[frameCount * 4];
        System.arraycopy(data, offset, frameTable, 0, frameTable.length);
        offset += frameTable.length;
        pixelData = new byte[frameCount][];
        int position = 0;
        for (int f = 0; f < frameCount; f++) {
            int size = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            pixelData[f] = new byte[size];
            System.arraycopy(data, offset, pixelData[f], 0, size);
            offset += size;
            frameOffsets[f] = position;
            // Example: widths 8, 12 and 6 give offsets 0, 8 and 20.
            position += frameTable[f * 4] & 255;
        }

        short count;
        // A count of 0 leaves the previous sequence arrays in place.
        if ((count = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
            sequenceData = new byte[count * 4];
            System.arraycopy(data, offset, sequenceData, 0, count * 4);
            offset += count * 4;
        }
        if ((count = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8))) > 0) {
            sequenceOffsets = new short[count * 2];
            for (int s = 0; s < count; s++) {
                sequenceOffsets[s * 2 + 0] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                sequenceOffsets[s * 2 + 1] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }

        }
        System.gc();
    }

    /**
     * Draws a frame number, not a sequence step, shifted by the frame's anchor offsets; with flip
     * bit 1 the x offset is measured from the right edge, so width 16 and offset 4 shift x by 12.
     * Out-of-range frames, empty frames and frames wholly outside the clip draw nothing. The
     * transform field is passed on to drawPixels.
     */
    public final void drawFrame(int frame, int x, int y, int flip, short target[]) {
        if (frameTable == null) {
            return;
        }
        if (frame >= 0 && frame < frameTable.length / 4) {
            int base = frame * 4;
            int width = frameTable[base + 0] & 255;
            int height = frameTable[base + 1] & 255;
            if (width <= 0 || height <= 0) {
                return;
            }
            x -= (flip & 1) != 0 ? width - frameTable[base + 2] : frameTable[base + 2];
            y -= frameTable[base + 3];
            if (x + width < graphics.getClipX() || y + height < graphics.getClipY() || x >= graphics.getClipX() + graphics.getClipWidth() || y >= graphics.getClipY() + graphics.getClipHeight()) {
                return;
            }

            if (cachedFrames != null && cachedFrames[frame] != null) {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                directGraphics.drawPixels(cachedFrames[frame], true, 0, width, x, y, width, height, transform, 4444);
                return;
            }
            short palette[];
            if ((palette = palettes[paletteIndex]) == null) {
                return;
            }
            // Decoding goes into target when one is given, else into the shared buffer. Whole
            // bytes are decoded, so a 1-bit frame can run up to 7 entries past width * height, and
            // the array needs that room.
            short pixelsOut[] = target != null ? target : buffer;
            int dst = 0;
            if (format == 512) {
                // 1 bit per pixel
                byte pixels[] = pixelData[frame];
                for (int src = 0; dst < width * height;) {
                    pixelsOut[dst++] = palette[pixels[src] >> 7 & 1];
                    pixelsOut[dst++] = palette[pixels[src] >> 6 & 1];
                    pixelsOut[dst++] = palette[pixels[src] >> 5 & 1];
                    pixelsOut[dst++] = palette[pixels[src] >> 4 & 1];
                    pixelsOut[dst++] = palette[pixels[src] >> 3 & 1];
                    pixelsOut[dst++] = palette[pixels[src] >> 2 & 1];
                    pixelsOut[dst++] = palette[pixels[src] >> 1 & 1];
                    pixelsOut[dst++] = palette[pixels[src] & 1];
                    src++;
                }

            } else if (format == 1024) {
                // 2 bits per pixel
                byte pixels[] = pixelData[frame];
                for (int src = 0; dst < width * height;) {
                    pixelsOut[dst++] = palette[pixels[src] >> 6 & 3];
                    pixelsOut[dst++] = palette[pixels[src] >> 4 & 3];
                    pixelsOut[dst++] = palette[pixels[src] >> 2 & 3];
                    pixelsOut[dst++] = palette[pixels[src] & 3];
                    src++;
                }

            } else if (format == 5632) {
                // 4 bits per pixel
                byte pixels[] = pixelData[frame];
                for (int src = 0; dst < width * height;) {
                    pixelsOut[dst++] = palette[pixels[src] >> 4 & 15];
                    pixelsOut[dst++] = palette[pixels[src] & 15];
                    src++;
                }

            } else if (format == 22018) {
                // 8 bits per pixel
                byte pixels[] = pixelData[frame];
                while (dst < width * height) {
                    pixelsOut[dst] = palette[pixels[dst++] & 255];
                }

            } else if (format == 9985) {
                // run-length encoded: a byte above 127 repeats the next color (byte - 128) times
                byte pixels[] = pixelData[frame];
                for (int src = 0; dst < width * height;) {
                    int code;
                    if ((code = pixels[src++] & 255) > 127) {
                        short color;
                        // Example: bytes 131 and 5 write palette colour 5 three times, while a
                        // lone byte 5 writes it once.
                        for (color = palette[pixels[src++] & 255], code -= 128; code-- > 0;) {
                            pixelsOut[dst++] = color;
                        }

                    } else {
                        pixelsOut[dst++] = palette[code];
                    }
                }

            }

            // 4444 is the DirectGraphics 16-bit ARGB type that the palette entries use, and true
            // makes drawPixels honour their alpha.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawPixels(pixelsOut, true, 0, width, x, y, width, height, transform, 4444);
            return;
        } else {
            return;
        }
    }

    /**
     * Frame 0's width is the space width and its x offset the letter spacing. Each glyph advances
     * its width minus its x offset plus the spacing, and one trailing spacing is removed. Example:
     * spacing 1 and glyphs 6 and 5 wide with offset 0 give 7 + 6 = 13, minus 1 = 12. The height is
     * frame 0's height.
     */
    public final void measureText(byte text[], int start, int end) {
        textWidth = 0;
        textHeight = frameTable[1];
        int total = 0;
        for (int n = start; n < end; n++) {
            int ch;
            if ((ch = text[n] & 255) == 0) {
                total += frameTable[0] + frameTable[2];
            } else {
                int base = ch << 2;
                total += (frameTable[base] & 255) - frameTable[base + 2] + frameTable[2];
            }
        }

        if (total > textWidth) {
            textWidth = total;
        }
        if (textWidth > 0) {
            textWidth -= frameTable[2];
        }
    }

    /**
     * Anchors use the MIDP Graphics bits: 0x2b covers HCENTER, VCENTER, RIGHT and BOTTOM, the only
     * ones that need a measurement, so LEFT and TOP leave x and y as given. Each glyph advances
     * exactly as measureText counts it.
     */
    public final void drawText(byte text[], int start, int end, int x, int y, int anchor) {
        y -= frameTable[3];
        int ch;
        if ((anchor & 0x2b) != 0) {
            measureText(text, start, end);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth / 2;
            }
            if ((anchor & 0x20) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight / 2;
            }
        }
        for (int n = start; n < end; n++) {
            if ((ch = text[n] & 255) == 0) {
                x += frameTable[0] + frameTable[2];
            } else {
                drawFrame(ch, x, y, 0, null);
                int base = ch << 2;
                x += (frameTable[base] & 255) - frameTable[base + 2] + frameTable[2];
            }
        }

    }

    // Decodes every frame once with the given palette and releases the packed pixel data.
    public final void cacheFrames(int paletteNumber) {
        // Runs only once per sheet: the array is created before the palette check, so a missing
        // palette leaves a cache of nulls, which makes later calls return here and keeps drawFrame
        // decoding.
        if (cachedFrames != null) {
            return;
        }
        System.gc();
        cachedFrames = new short[pixelData.length][];
        short palette[];
        if ((palette = palettes[paletteNumber]) == null) {
            return;
        }
        for (int f = 0; f < pixelData.length; f++) {
            int width = frameTable[(f << 2) + 0] & 255;
            int height = frameTable[(f << 2) + 1] & 255;
            // Decoding writes whole bytes, so 7 spare entries take the tail of a 1-bit frame.
            cachedFrames[f] = new short[width * height + 7];
            int dst = 0;
            if (format == 512) {
                byte pixels[] = pixelData[f];
                for (int src = 0; dst < width * height;) {
                    cachedFrames[f][dst++] = palette[pixels[src] >> 7 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 6 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 5 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 4 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 3 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 2 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 1 & 1];
                    cachedFrames[f][dst++] = palette[pixels[src] & 1];
                    src++;
                }

            } else if (format == 1024) {
                byte pixels[] = pixelData[f];
                for (int src = 0; dst < width * height;) {
                    cachedFrames[f][dst++] = palette[pixels[src] >> 6 & 3];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 4 & 3];
                    cachedFrames[f][dst++] = palette[pixels[src] >> 2 & 3];
                    cachedFrames[f][dst++] = palette[pixels[src] & 3];
                    src++;
                }

            } else if (format == 5632) {
                byte pixels[] = pixelData[f];
                for (int src = 0; dst < width * height;) {
                    cachedFrames[f][dst++] = palette[pixels[src] >> 4 & 15];
                    cachedFrames[f][dst++] = palette[pixels[src] & 15];
                    src++;
                }

            } else if (format == 22018) {
                byte pixels[] = pixelData[f];
                while (dst < width * height) {
                    cachedFrames[f][dst] = palette[pixels[dst++] & 255];
                }

            } else if (format == 9985) {
                byte pixels[] = pixelData[f];
                for (int src = 0; dst < width * height;) {
                    int code;
                    if ((code = pixels[src++] & 255) > 127) {
                        short color;
                        for (color = palette[pixels[src++] & 255], code -= 128; code-- > 0;) {
                            cachedFrames[f][dst++] = color;
                        }

                    } else {
                        cachedFrames[f][dst++] = palette[code];
                    }
                }

            }
            // Packed pixels are dropped, so cached frames must be drawn through drawFrame, since
            // blitFrame reads pixelData.
            pixelData[f] = null;
        }

        System.gc();
    }

    static {
        // Shared decode target for every sheet; any frame decoded without a target or cache must
        // fit in its 6144 entries, overshoot included.
        buffer = new short[6144];
    }
}
