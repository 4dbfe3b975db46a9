/*
 * Moves, draws and arms the player's paddle, with positions and speeds in 8.8 fixed point (256
 * units per pixel) inside walls at x 9 and 119 pixels. Input calls move and fire, and each update
 * applies the velocity, keeps the paddle between the walls, carries a held ball and then runs
 * updateTargets, which steers balls after a fire and advances shots. Shots live in static slot
 * arrays shared by every Player: fire fills a slot, checkCell moves it up and tests tiles through
 * the controller, and drawShots paints it. addFlags enables abilities and picks the frame that
 * draw renders as two mirrored halves.
 */
import javax.microedition.lcdui.Graphics;

public final class Player {
    /**
     * Paddle centre in 8.8 units; draw overwrites posY on most screens.
     */
    public int posX;
    public int posY;
    /**
     * Signed change of posX per update in 8.8 units; positive moves right.
     */
    public int velocity;
    /**
     * Full paddle width in 8.8 units, recomputed from paddleWidths[sizeLevel] before it is used.
     */
    public int width;
    /**
     * Ability bits, only ever set by addFlags: 2 lifts a held ball 3 pixels, 8 enables shots, 16
     * enables ball steering and 1024 makes draw blink.
     */
    public int flags;
    public int frameCounter;
    public int animState;
    public static SpriteSheet sheet;
    /**
     * Index of the ball riding on the paddle, or -1 for none; while a ball is held, its ballVelX
     * holds its offset from posX instead of a speed.
     */
    public int heldBall;
    public static boolean powerActive;
    public static boolean firePressed;
    public boolean recoilStarted;
    /**
     * Vertical sprite offset in whole pixels, advanced by jumpSpeed on every draw.
     */
    public int jumpOffset;
    /**
     * Four shot slots per side; a y above 0 marks a live shot and -1 a free slot. The arrays start
     * at 0, which fire does not treat as free until checkCell has rewritten the slot as -1.
     */
    public static int leftXs[] = new int[4];
    public static int leftYs[] = new int[4];
    public static int rightXs[] = new int[4];
    public static int rightYs[] = new int[4];
    /**
     * Set to 10 by fire; updateTargets steers balls while it equals 10 and then counts it down to
     * 0.
     */
    public static int cooldown;
    public int sizeLevel;
    /**
     * Cycles from 0 to 5 so that move accelerates on three of every five calls.
     */
    public int stepCounter;
    /**
     * Time in milliseconds of the last shot; fire needs more than 200 ms between shots.
     */
    public static long lastFireTime = 0L;
    public static boolean toggleSide = false;
    public int jumpSpeed;

    /**
     * Starts at size level 2, centred at x 64 and y 116 pixels, holding no ball.
     */
    public Player() {
        sizeLevel = 2;
        posX = 64 << 8;
        posY = 116 << 8;
        animState = 2;
        width = cMIDlet.controller.paddleWidths[sizeLevel] << 8;
        frameCounter = 0;
        heldBall = -1;
    }

    /**
     * Accelerates toward the pressed side by 640 per accepted call, capped at 9 pixels minus ten
     * times the pixel width (width 24 gives 2304 - 240 = 2064). Calls made while stepCounter is 3
     * or 4 only count, so two of every five calls leave the speed alone.
     */
    public final void move(boolean right) {
        if (stepCounter >= 3 && stepCounter < 5) {
            ++stepCounter;
            return;
        }
        if (stepCounter == 5) {
            stepCounter = 0;
        }
        int maxSpeed = 9 * 256 - cMIDlet.controller.paddleWidths[sizeLevel] * 10;
        int direction = right ? 1 : -1;
        // Pressing against the current motion flips the sign but keeps the magnitude, so the
        // paddle reverses at full speed instead of slowing first.
        if (velocity * direction < 0) {
            velocity = -velocity;
        }
        if (right) {
            velocity = velocity == 0 ? 640 : velocity + 640;
            if (velocity > maxSpeed) {
                velocity = maxSpeed;
            }
        } else {
            velocity = velocity == 0 ? -640 : velocity - 640;
            if (velocity < -maxSpeed) {
                velocity = -maxSpeed;
            }
        }
        ++stepCounter;
    }

    /**
     * Sets the held ball's vertical velocity to its speed, then passes bounceOffPaddle a
     * horizontal value proportional to the ball's offset from the centre: at the right edge,
     * offset width/2 gives (width/2) * 2 * speed / width = speed, and at the centre 0. It also
     * passes a quarter of the paddle velocity. Must only be called while heldBall is 0 or more.
     */
    public final void release() {
        cMIDlet.controller.ballVelY[heldBall] = cMIDlet.controller.ballSpeed[heldBall];
        cMIDlet.controller.bounceOffPaddle(heldBall, (cMIDlet.controller.ballX[heldBall] - posX) * 2 * cMIDlet.controller.ballSpeed[heldBall] / width, velocity >> 2, true);
        heldBall = -1;
        cMIDlet.controller.playSound(10, 1);
    }

    public final void update() {
        if (heldBall >= 0) {
            // The held ball's stored offset is cut so its right edge stays a pixel inside 119; at
            // the left the offset puts its edge exactly at 9.
            if (posX + cMIDlet.controller.ballVelX[heldBall] + cMIDlet.controller.ballHalf[heldBall] >= 119 * 256) {
                cMIDlet.controller.ballVelX[heldBall] = 119 * 256 - posX - cMIDlet.controller.ballHalf[heldBall] - 256;
            }
            if (posX + cMIDlet.controller.ballVelX[heldBall] - cMIDlet.controller.ballHalf[heldBall] < 9 * 256) {
                cMIDlet.controller.ballVelX[heldBall] = 9 * 256 - posX + cMIDlet.controller.ballHalf[heldBall];
            }
            cMIDlet.controller.ballX[heldBall] = posX + cMIDlet.controller.ballVelX[heldBall];
            // The ball's bottom edge sits 2 pixels below posY, or 3 pixels higher when flag 2 is
            // set.
            cMIDlet.controller.ballY[heldBall] = posY - cMIDlet.controller.ballHalf[heldBall] + 512;
            if ((flags & 2) != 0) {
                cMIDlet.controller.ballY[heldBall] -= 3 << 8;
            }
        }
        // Refreshed here so a sizeLevel change takes effect before clamping.
        width = cMIDlet.controller.paddleWidths[sizeLevel] << 8;
        posX += velocity;
        clampPosition();
        // With no key held the paddle stops at once; there is no glide.
        if (cMIDlet.controller.heldKeys == 0 && velocity != 0) {
            velocity = 0;
        }
        updateTargets();
    }

    /**
     * Keeps both paddle edges a pixel inside the walls and zeroes velocity on contact. Example: a
     * width of 24 pixels resets the centre to 12 + 9 + 1 = 22 pixels at the left wall.
     */
    public final void clampPosition() {
        if (posX - width / 2 <= 9 << 8) {
            posX = width / 2 + (9 << 8) + 256;
            velocity = 0;
        }
        if (posX + width / 2 >= 119 * 256) {
            posX = 119 * 256 - width / 2 - 256;
            velocity = 0;
        }
    }

    public final void updateTargets() {
        // steer every active ball towards the player
        if (cooldown == 10) {
            // Runs only on the first update after fire, because the decrement below turns 10 into
            // 9 in the same call. Each ball keeps its speed and changes only its direction: with
            // dx 768, dy 1024, distance 1280 and speed 512, the new velocity is (307, 409).
            for (int i = 0; i < 6; i++) {
                if (cMIDlet.controller.ballActive[i]) {
                    int dx = cMIDlet.controller.paddle.posX - cMIDlet.controller.ballX[i];
                    int dy = cMIDlet.controller.paddle.posY - cMIDlet.controller.ballY[i];
                    int distance = cMIDlet.controller.sqrt(dx * dx + dy * dy);
                    int speed = cMIDlet.controller.sqrt(cMIDlet.controller.ballVelX[i] * cMIDlet.controller.ballVelX[i] + cMIDlet.controller.ballVelY[i] * cMIDlet.controller.ballVelY[i]);
                    if (distance != 0) {
                        dx = dx * speed / distance;
                        dy = dy * speed / distance;
                        cMIDlet.controller.ballVelX[i] = dx;
                        cMIDlet.controller.ballVelY[i] = dy;
                    } else {
                        // A ball exactly on the paddle point ends the whole call, so in that
                        // update cooldown is not decremented and shots do not move.
                        return;
                    }
                }
            }

        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Shots advance once per update, and slots that are not live are reset to -1 here.
        for (int i = 0; i < 4; i++) {
            checkCell(leftXs, leftYs, i);
            checkCell(rightXs, rightYs, i);
        }
    }

    /**
     * Each live shot below the 12-pixel line is drawn as a 6-pixel vertical bar, yellow in its own
     * column with a red column on either side.
     */
    public final void drawShots(Graphics g) {
        if ((flags & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                if (leftYs[i] > 0) {
                    if (leftYs[i] >> 8 > 12) {
                        g.setColor(255, 255, 0);
                        g.drawLine(leftXs[i] >> 8, leftYs[i] >> 8, leftXs[i] >> 8, (leftYs[i] >> 8) + 5);
                        g.setColor(255, 0, 0);
                        g.drawLine(1 + (leftXs[i] >> 8), leftYs[i] >> 8, 1 + (leftXs[i] >> 8), (leftYs[i] >> 8) + 5);
                        g.drawLine(-1 + (leftXs[i] >> 8), leftYs[i] >> 8, -1 + (leftXs[i] >> 8), (leftYs[i] >> 8) + 5);
                    }
                }
                if (rightYs[i] > 0) {
                    if (rightYs[i] >> 8 > 12) {
                        g.setColor(255, 255, 0);
                        g.drawLine(rightXs[i] >> 8, rightYs[i] >> 8, rightXs[i] >> 8, (rightYs[i] >> 8) + 5);
                        g.setColor(255, 0, 0);
                        g.drawLine(1 + (rightXs[i] >> 8), rightYs[i] >> 8, 1 + (rightXs[i] >> 8), (rightYs[i] >> 8) + 5);
                        g.drawLine(-1 + (rightXs[i] >> 8), rightYs[i] >> 8, -1 + (rightXs[i] >> 8), (rightYs[i] >> 8) + 5);
                    }
                }
            }
        }
    }

    /**
     * Moves a live shot up 5 pixels and maps it onto a grid of 10 by 5 pixel cells that starts at
     * x 9 and y 12. Example: x 40 and y 30 pixels after the move give column 31 * 256 / 2560 = 3
     * and row (4608 - 6) / 1280 = 3. Any non-empty cell stops the shot; cell 4 is hit with the
     * third argument false, every other cell with true.
     */
    public static final void checkCell(int xs[], int ys[], int i) {
        if (ys[i] > 0) {
            ys[i] -= 5 << 8;
            int col = (xs[i] - (9 << 8)) / (10 * 256);
            int row = (ys[i] - (12 << 8) - 6) / (5 * 256);
            byte cell;
            if ((cell = cMIDlet.controller.tileAt(col, row)) > 0 && cell != 4) {
                cMIDlet.controller.hitTile(col, row, true, 0, false);
                ys[i] = -1;
            } else if (cell > 0 && cell == 4) {
                cMIDlet.controller.hitTile(col, row, false, 0, false);
                ys[i] = -1;
            }
        } else {
            // Anything at 0 or below, including a shot that has climbed past the top, becomes the
            // free marker -1.
            ys[i] = -1;
        }
    }

    /**
     * With flag 8, takes the first slot that is free on both sides and, at most once per 200 ms,
     * starts one shot from alternating paddle sides: 5 pixels in from the left edge or 7 in from
     * the right, and 6 pixels above posY. A fired shot returns at once, so the flag 16 branch runs
     * only when no shot was fired.
     */
    public final void fire() {
        if ((flags & 8) != 0) {
            for (int i = 0; i < 4; i++) {
                if (leftYs[i] == -1 && rightYs[i] == -1) {
                    if (System.currentTimeMillis() - lastFireTime > 200) {
                        cMIDlet.controller.playSound(5, 1);
                        lastFireTime = System.currentTimeMillis();
                        int left = (posX >> 8) - cMIDlet.controller.paddleWidths[sizeLevel] / 2;
                        int right = (posX >> 8) + cMIDlet.controller.paddleWidths[sizeLevel] / 2;
                        leftXs[i] = (left + 5) << 8;
                        rightXs[i] = (right - 2 - 5) << 8;
                        toggleSide = !toggleSide;
                        leftYs[i] = -1;
                        rightYs[i] = -1;
                        if (toggleSide) {
                            leftYs[i] = posY - (6 << 8);
                        } else {
                            rightYs[i] = posY - (6 << 8);
                        }
                        // Starts the recoil that draw plays out through jumpOffset.
                        recoilStarted = true;
                        jumpOffset = -3;
                        return;
                    }
                }
            }

        }
        // Arms steering for the next update unless a ball is held while flag 2 is set; the
        // cooldown of 10 also blocks re-arming until it has counted back to 0.
        if ((flags & 16) != 0 && cooldown == 0) {
            if ((flags & 2) != 0 && heldBall >= 0) {
                return;
            }
            cooldown = 10;
        }
    }

    /**
     * Adding 512 also frees every shot slot. Flags accumulate, and animState is rebuilt from all
     * of them on each call.
     */
    public final void addFlags(int i) {
        if (i == 512) {
            for (int j = 0; j < 4; j++) {
                leftYs[j] = -1;
                rightYs[j] = -1;
            }
        }
        width = cMIDlet.controller.paddleWidths[sizeLevel] << 8;
        flags |= i;
        animState = 2;
        if ((flags & 2) != 0) {
            animState = 12;
        }
        if ((flags & 8) != 0) {
            animState += 5;
        }
        // Example: sizeLevel 3 with flags 2 and 8 gives 12 + 5 + 1 = 18.
        animState += sizeLevel - 2;
    }

    public final void draw(Graphics graphics, boolean atTop) {
        // blink while the 0x400 flag is set
        if (cMIDlet.controller.screen == 5 && (flags & 1024) != 0) {
            // Over a 104-frame cycle, frames 0-11 flicker (hidden 3 of every 6), 12-51 are hidden,
            // 52-63 flicker and 64-103 are shown.
            frameCounter++;
            if (frameCounter % 104 < 12) {
                if (frameCounter % 6 < 3) {
                    return;
                }
            } else {
                if (frameCounter % 104 < 52) {
                    return;
                }
                if (frameCounter % 104 < 64 && frameCounter % 6 < 3) {
                    return;
                }
            }
        }
        // Lift is jumpOffset in 8.8 units and is subtracted from the resting y, so a negative
        // offset draws the paddle lower.
        int lift = 0;
        if (recoilStarted) {
            recoilStarted = false;
            jumpOffset += jumpSpeed;
            lift = jumpOffset << 8;
        } else if (jumpOffset != 0) {
            jumpOffset += jumpSpeed;
            lift = jumpOffset << 8;
        }
        // At the top the paddle sits at y 14 pixels (224 * 16) and is flipped with DirectGraphics
        // FLIP_VERTICAL; screens 52 and 53 keep posY as it is.
        if (atTop) {
            posY = 224 * 16 - lift;
            sheet.transform = 0x4000;
        } else {
            sheet.transform = 0;
            if (cMIDlet.controller.screen != 53 && cMIDlet.controller.screen != 52) {
                posY = 116 * 256 - lift;
            }
        }
        // The frame covers half the paddle: it is drawn at posX, then mirrored with
        // FLIP_HORIZONTAL at posX plus half the width in pixels (width >> 9).
        sheet.drawFrame(animState, posX >> 8, posY >> 8, 0, null);
        sheet.transform |= 0x2000;
        sheet.drawFrame(animState, (posX >> 8) + (width >> 9), posY >> 8, 0, null);
        sheet.transform = 0;
        if (cMIDlet.controller.screen == 5) {
            drawShots(graphics);
        }
    }

    /**
     * Edges are in 8.8 units; posX 64 and a width of 24 pixels give 52 and 76 pixels.
     */
    public final int getLeft() {
        return posX - width / 2;
    }

    public final int getRight() {
        return posX + width / 2;
    }

    public final int getBottom() {
        // The bottom is 10 pixels below posY.
        return posY + (10 << 8);
    }
}
