/**
 * Plays one animation sequence of a SpriteSheet at a position held in 8.8 fixed point. setSequence
 * picks the sequence and resets progress only when it changes. advance, called through draw, has
 * the sheet select the current frame and steps on after that frame's hold ticks, wrapping to the
 * start and setting finished. Drawing reads the frame from the static SpriteSheet.currentFrame, so
 * it must directly follow selectFrame, and with oneShot set a completed sequence is no longer
 * drawn.
 */
public final class SpriteAnimator {
    public int posX;
    public SpriteSheet sheet;
    public int sequence;
    public int frameIndex;
    public int flipOverride;
    public boolean oneShot;
    public int frameTick;
    public int posY;
    public int frame;
    public boolean finished;
    public static int holdTicks;

    public SpriteAnimator(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setSequence(int index) {
        // Doubled because sequenceOffsets stores a pair per sequence: its frame count, then its
        // first step in sequenceData.
        if (index * 2 != sequence) {
            finished = false;
            frameTick = frame = 0;
        }
        sequence = index * 2;
        frameIndex = 0;
    }

    public final void advance(boolean animate) {
        sheet.selectFrame(sequence, frame);
        frameIndex = SpriteSheet.currentFrame;
        if (!animate) {
            return;
        }
        // Byte 1 of the 4-byte step is the hold time in ticks; 0 freezes the frame.
        holdTicks = sheet.sequenceData[(sheet.sequenceOffsets[sequence + 1] + frame) * 4 + 1] & 255;
        if (holdTicks != 0 && ++frameTick >= holdTicks) {
            frameTick = 0;
            if (++frame >= sheet.sequenceOffsets[sequence]) {
                frame = 0;
                finished = true;
                sheet.selectFrame(sequence, frame);
                frameIndex = SpriteSheet.currentFrame;
            } else {
                sheet.selectFrame(sequence, frame);
                frameIndex = SpriteSheet.currentFrame;
            }
        }
    }

    public final int getFrameWidth() {
        return sheet.frameTable[4 * frameIndex] & 255;
    }

    public final int getFrameHeight() {
        return sheet.frameTable[4 * frameIndex + 1] & 255;
    }

    public final void draw(int offsetX, int offsetY, int flip, boolean animate) {
        if (animate) {
            advance(animate);
        } else {
            sheet.selectFrame(sequence, frame);
        }
        // With oneShot set, the sprite stops drawing once its sequence has completed.
        if (oneShot && finished) {
            return;
        }
        if (flipOverride != 0) {
            flip = flipOverride;
        }
        sheet.drawFrame(SpriteSheet.currentFrame, (posX >> 8) - offsetX, (posY >> 8) - offsetY, flip, null);
    }

    public final void drawToBuffer(short target[], int offsetX, int offsetY, int stride, int bufferHeight) {
        sheet.selectFrame(sequence, frame);
        if (oneShot && finished) {
            return;
        } else {
            sheet.blitFrame(target, -1, (posX >> 8) - offsetX, (posY >> 8) - offsetY, stride, bufferHeight);
            return;
        }
    }
}
