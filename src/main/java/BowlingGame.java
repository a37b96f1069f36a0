import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One player's lane: ball, pins, scoring and drawing. Positions and speeds are 16.16 fixed point.
 */
public final class BowlingGame {

    /**
     * pinPos and pinSpeed already exist from their field initializers when this body runs, so only
     * the other per-pin arrays are allocated here.
     */
    public BowlingGame(BowlingCanvas game) {
        pinVel = new int[10];
        pinRot = new int[10];
        // pinSlots and pinDeltas hold eight (x, y) pairs each, one pair per rotation frame of a
        // fallen pin.
        pinSlots = new int[16];
        pinDeltas = new int[16];
        pinDown = new boolean[10];
        pinActive = new boolean[10];
        pinsTotal = 10;
        // Two slots per frame for ten frames plus slot 20 for the extra ball of frame ten; strike
        // and spare bonuses are later added into a frame's second slot.
        frameScores = new int[21];
        attract = false;
        targetSway = 0;
        messageIdx = 0;
        message = "";
        powerDir = 1;
        tieBreak = false;
        bobPhase = 0;
        bobDir = 1;
        compact = true;
        fadeLevel = 0;
        timer = 0;
        targetY = 0;
        this.game = game;
        // resetState reads game.pendingMode, game.bonusRound and game.roundPhase, so it must come
        // after game is assigned; it does not touch profile, which setProfile supplies later.
        resetState(true, true);
    }

    /**
     * The first switch runs before the attract check. In state 5 any key ends the wait at once,
     * and in result states 20 and 23 an accepted key zeroes delay. That happens only after delay
     * has dropped below 376832: it starts at 0x60000 (393216), so the first 16384 of the countdown
     * cannot be skipped.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case 5:
                state = 6;
                break;
            case 20:
            case 23:
                if ((keyCode == -5 || keyCode == -6 || keyCode == Canvas.KEY_NUM5) && 376832 > delay) {
                    delay = 0;
                }
                break;
        }
        // In attract mode nothing below is reached. Key -6 during the lane view (mode 16) jumps
        // straight to the pin view and invents a result, so the demo can be cut short.
        if (attract) {
            if (keyCode == -6 && mode == 16) {
                phase = 48;
                mode = 32;
                state = 20;
                delay = 0x60000;
                int gutterCount = 0;
                // Each pin not yet down falls with a chance of 33 + 7 × opponent percent; for
                // example, opponent 3 gives a roll below 54 out of 100. The counter ends up
                // holding the pins still standing.
                for (int placedPins = 33 + game.lanes[0].profile.opponent * 7, pinIndex = 0; pinIndex < 10; pinIndex++) {
                    if (!pinDown[pinIndex] && Math.abs(game.random.nextInt()) % 100 < placedPins) {
                        pinDown[pinIndex] = true;
                        // nextInt() % 239600 can be negative; paint wraps the rotation frame back
                        // into 0..7.
                        pinRot[pinIndex] = game.random.nextInt() % 239600;
                    }
                    if (!pinDown[pinIndex]) {
                        gutterCount++;
                    }
                }
                // recordRoll takes the number of pins left standing, not the number knocked down.
                recordRoll(gutterCount);
            }
            return;
        }
        switch (state) {
            case 3:
            case 25:
                // Only keys -5, -6 and KEY_NUM5 act in this state; any other key breaks out
                // without effect.
                if (keyCode != -5 && keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                if (!attract) {
                    if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                        // tempScroll is negative when the text (lineLayout[0] lines of 16 px) is
                        // taller than clipHeight. Each press scrolls 16 px and returns, until the
                        // next step would pass tempScroll; that press clamps to it and goes on to
                        // advance. Example: clipHeight 100 and 8 lines give -28, so presses go 0 →
                        // -16 → -32? No: -16 is still above -28, so it becomes -32 is refused; the
                        // third press sets -28 and advances.
                        int tempScroll = game.clipHeight - game.lineLayout[0] * 16;
                        if (tempScroll < 0) {
                            if (game.scrollOffset > tempScroll) {
                                game.scrollOffset -= 16;
                                return;
                            }
                            game.scrollOffset = tempScroll;
                        }
                    }
                    // stepState 48 is the message being held on screen. Switching to 32 with
                    // progress 1.0 starts the slide-out, and update ends it by moving to state 5
                    // (or 8 in a bonus round from state 3).
                    if (stepState == 48) {
                        stepState = 32;
                        stepProgress = 0x10000;
                    }
                }
                return;
            case 7:
                if (keyCode != -5 && keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                state = 3;
                return;
            case 8:
                if (keyCode != -5 && keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                // In beginner mode this key steps through tutorial pages held in game.menuState
                // and game.stageIndex instead of starting the meter. The same scroll-then-advance
                // rule as above applies first.
                if (game.beginnerMode) {
                    if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                        int tempScroll = game.clipHeight - game.lineLayout[0] * 16;
                        if (tempScroll < 0) {
                            if (game.scrollOffset > tempScroll) {
                                game.scrollOffset -= 16;
                                return;
                            }
                            game.scrollOffset = tempScroll;
                        }
                    }
                    // menuState 16 counts pages up to stageIndex 3, then switches to 80; any other
                    // menuState starts the power meter (state 16) on menuState 32 page 0.
                    if (game.menuState == 16) {
                        game.stageIndex++;
                        if (game.stageIndex == 3) {
                            game.menuState = 80;
                        }
                    } else {
                        state = 16;
                        game.menuState = 32;
                        game.stageIndex = 0;
                    }
                    game.scrollOffset = 0;
                    return;
                }
                // The meter starts full (0x10000 = 1.0), and update case 16 swings it between 0
                // and 1.0 from here.
                state = 16;
                powerMeter = 0x10000;
                meterState = 16;
                return;
            case 9:
                if (keyCode != -5 && keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                // State 9 is the direction sweep. In beginner mode, menuState 49 is the last
                // tutorial page: accepting it starts the roll, ends beginner mode and saves.
                if (game.beginnerMode) {
                    if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                        int tempScroll = game.clipHeight - game.lineLayout[0] * 16;
                        if (tempScroll < 0) {
                            if (game.scrollOffset > tempScroll) {
                                game.scrollOffset -= 16;
                                return;
                            }
                            game.scrollOffset = tempScroll;
                        }
                    }
                    // Order matters here: after the menuState 49 branch sets menuState to 0, none
                    // of the branches below match, so only scrollOffset is cleared.
                    if (game.menuState == 49) {
                        state = 18;
                        game.menuState = 0;
                        game.beginnerMode = false;
                        game.saveGame();
                    }
                    if (game.menuState == 80) {
                        game.stageIndex = 0;
                        game.menuState = 49;
                    } else if (game.menuState == 48) {
                        game.stageIndex++;
                        if (game.stageIndex == 2) {
                            game.menuState = 80;
                        }
                    } else {
                        game.scrollOffset = 0;
                    }
                } else {
                    // Outside beginner mode, accepting freezes ballX at its current sweep position
                    // and starts the roll (state 18).
                    state = 18;
                }
                return;
            case 16:
                if (keyCode != -5 && keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                // In beginner mode the meter is accepted but the tutorial pages advance. A reading
                // below 0x4000 then forces page 17 and keeps the player in state 16 to try again.
                if (game.beginnerMode) {
                    if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                        int tempScroll = game.clipHeight - game.lineLayout[0] * 16;
                        if (tempScroll < 0) {
                            if (game.scrollOffset > tempScroll) {
                                game.scrollOffset -= 16;
                                return;
                            }
                            game.scrollOffset = tempScroll;
                        }
                    }
                    if (game.menuState == 80) {
                        state = 9;
                        game.menuState = 48;
                        game.stageIndex = 0;
                    } else if (game.menuState == 32) {
                        game.stageIndex++;
                        if (game.stageIndex == 2) {
                            game.menuState = 80;
                            bounceCount = 0;
                        }
                    } else if (game.menuState == 17) {
                        game.menuState = 80;
                        bounceCount = 0;
                    }
                    game.scrollOffset = 0;
                    if (powerMeter < 0x4000) {
                        game.menuState = 17;
                        game.stageIndex = 0;
                        state = 16;
                    }
                } else {
                    // The reading picks meterState. 0x4000..0x6000 inclusive (0.25–0.375) gives
                    // 32, lower gives 64 and higher gives 48. For example, 0x5000 gives 32, and
                    // drawPowerMeter then shows imgRackBg instead of the bar.
                    state = 9;
                    if (powerMeter >= 0x4000 && powerMeter <= 0x6000) {
                        meterState = 32;
                    } else {
                        meterState = powerMeter < 0x4000 ? 64 : 48;
                    }
                    // A reading below 0x4000 skips the direction sweep. It starts the roll at once
                    // with a random sideways speed of ±250.0, begins the overlay slide-out and
                    // sets recoil to 1.0, which update case 19 turns into a camera shake. While
                    // meterState is 64, update also zeroes spin every tick.
                    if (meterState == 64) {
                        state = 18;
                        gravity = 0xfffc0000;
                        ballX = (Math.abs(game.random.nextInt()) % 2 > 0) ? 16384000 : -16384000;
                        overlayState = 32;
                        overlayProgress = 0x10000;
                        recoil = 0x10000;
                    }
                }
                // Runs for every accepted key in this state, beginner mode included. It gives
                // gravity a negative value (at most -90000), which drawArrows divides by in state
                // 9.
                computeDrop();
                return;
            case 19:
                // Steering works only while the ball is still in the lane view (phase 32), not in
                // the gutter, and before ballDepth reaches 196500 + 21857 × spin stat. For
                // example, a spin stat of 5 keeps steering open until 305785.
                if (phase == 32 && !gutter) {
                    int ballLimit = 196500;
                    if (!attract && ballDepth < ballLimit + 21857 * profile.spin) {
                        // A key adds curve only in its own direction or from zero, so an existing
                        // curve cannot be reversed. The step is 51200 + ((9 − spin stat) << 13),
                        // since the subtraction binds before the shift; a stat of 5 gives 51200 +
                        // 32768 = 83968.
                        if ((keyCode == -3 || keyCode == Canvas.KEY_NUM4) && spin <= 0) {
                            spin -= 51200 + (9 - profile.spin << 13);
                        }
                        if ((keyCode == -4 || keyCode == Canvas.KEY_NUM6) && spin >= 0) {
                            spin += 51200 + (9 - profile.spin << 13);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Advances the pin view by i (the frame's deltaTime): it moves the ball, integrates and damps
     * each active pin, then resolves ball-to-pin and pin-to-pin contacts. It sets pinDown for
     * anything touched. In this view ballX and gravity are the ball's x and y speeds, and
     * cursorX/cursorY its 16.16 position.
     */
    private void updatePhysics(int i) {
        // spin keeps bending the path in the pin view too, unless update has zeroed it for a
        // gutter ball or meterState 64.
        ballX += spin;
        cursorX += FixedMath.multiply(ballX, i);
        cursorY += FixedMath.multiply(gravity, i);
        // Once the ball is more than 9.0 above the top edge, its speeds are zeroed so it stays put
        // while update waits for the pins to settle.
        if (cursorY < -0x90000) {
            ballX = 0;
            gravity = 0;
        }
        for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
            if (pinActive[pinIndex]) {
                pinPos[pinIndex * 2] += FixedMath.multiply(pinSpeed[pinIndex * 2], i);
                pinPos[pinIndex * 2 + 1] += FixedMath.multiply(pinSpeed[pinIndex * 2 + 1], i);
                // Sideways pin speed halves every tick, and forward speed keeps 70 % when negative
                // (moving up) or halves otherwise. Integer division drives both to exactly 0,
                // which update needs before it scores.
                pinSpeed[pinIndex * 2] /= 2;
                pinSpeed[pinIndex * 2 + 1] = pinSpeed[pinIndex * 2 + 1] < 0 ? pinSpeed[pinIndex * 2 + 1] * 7 / 10 : pinSpeed[pinIndex * 2 + 1] / 2;
                pinRot[pinIndex] += FixedMath.multiply(pinVel[pinIndex], i);
                // Rotation speed falls to a sixteenth each tick, so a knocked pin turns only
                // briefly.
                pinVel[pinIndex] /= 16;
            }
        }
        // Ball against pins
        for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
            if (pinActive[pinIndex]) {
                int deltaX = pinPos[pinIndex * 2] - cursorX;
                int deltaY = pinPos[pinIndex * 2 + 1] - cursorY;
                // A cheap 40.0 box test rejects far pins before the squared distance is computed;
                // contact needs a distance of 14.5 (0xe8000) or less.
                if (Math.abs(deltaX) <= 0x280000 && Math.abs(deltaY) <= 0x280000) {
                    int dist2 = FixedMath.multiply(deltaX, deltaX) + FixedMath.multiply(deltaY, deltaY);
                    if (dist2 <= FixedMath.multiply(0xe8000, 0xe8000)) {
                        // landed is set in every state 18 tick, so startX records the ball's
                        // sideways speed at its first contact of the throw; later deflection is
                        // limited to ±20.0 (1310720) around it.
                        if (landed) {
                            landed = false;
                            startX = ballX;
                        }
                        int dist = FixedMath.sqrt(dist2);
                        // oldx and oldz form the unit vector from ball to pin; scaling it by the
                        // ball's speed (capped at 10000000) gives the push passed to the pin.
                        int oldx = FixedMath.divide(deltaX, dist);
                        int oldz = FixedMath.divide(deltaY, dist);
                        int speed = FixedMath.sqrt(FixedMath.multiply(ballX, ballX) + FixedMath.multiply(gravity, gravity));
                        if (speed > 10000000) {
                            speed = 10000000;
                        }
                        int targetX = FixedMath.multiply(oldx, speed);
                        int targetY = FixedMath.multiply(oldz, speed);
                        // gravity is negative while the ball moves up. A ball slower than -9100000
                        // passes a quarter of the x push and half of the y push, and a faster one
                        // passes double both.
                        if (gravity > -9100000) {
                            pinSpeed[pinIndex * 2] += targetX >> 2;
                            pinSpeed[pinIndex * 2 + 1] += targetY >> 1;
                        } else {
                            pinSpeed[pinIndex * 2] += targetX << 1;
                            pinSpeed[pinIndex * 2 + 1] += targetY << 1;
                        }
                        // The pin starts turning one way or the other depending on which side the
                        // ball hit it from; a dead-centre hit adds no rotation.
                        if (cursorX < pinPos[pinIndex * 2]) {
                            pinVel[pinIndex] += speed >> 3;
                        }
                        if (cursorX > pinPos[pinIndex * 2]) {
                            pinVel[pinIndex] -= speed >> 3;
                        }
                        // The ball is deflected by the push scaled down as speed rises toward the
                        // cap, plus a fixed (9 − ballWeight) units, all shifted right by 3.
                        ballX += (targetX * (10000000 - speed) / 5 + (9 - profile.ballWeight << 16)) >> 3;
                        if (ballX < startX - 1310720) {
                            ballX = startX - 1310720;
                        }
                        if (ballX > startX + 1310720) {
                            ballX = startX + 1310720;
                        }
                        // Pin speeds are clamped to ±30.0 sideways and -200.0..50.0 forward after
                        // a ball hit.
                        if (pinSpeed[pinIndex * 2] < -1966080) {
                            pinSpeed[pinIndex * 2] = -1966080;
                        }
                        if (pinSpeed[pinIndex * 2] > 1966080) {
                            pinSpeed[pinIndex * 2] = 1966080;
                        }
                        if (pinSpeed[pinIndex * 2 + 1] < -13107200) {
                            pinSpeed[pinIndex * 2 + 1] = -13107200;
                        }
                        if (pinSpeed[pinIndex * 2 + 1] > 3276800) {
                            pinSpeed[pinIndex * 2 + 1] = 3276800;
                        }
                        pinDown[pinIndex] = true;
                    }
                }
            }
        }
        // Pins against pins
        for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
            if (pinActive[pinIndex]) {
                int pinXOffset = 0;
                int pinYOffset = 0;
                if (pinDown[pinIndex]) {
                    // A fallen pin collides at one end rather than its centre. Its rotation's
                    // integer part picks one of eight frames (negatives wrapped, e.g. -3 → 5), and
                    // pinDeltas gives the ±10.0 offset for that frame.
                    int spinPos = (pinRot[pinIndex] >> 16) % 8;
                    if (spinPos < 0) {
                        spinPos += 8;
                    }
                    pinXOffset = pinDeltas[spinPos * 2];
                    pinYOffset = pinDeltas[spinPos * 2 + 1];
                }
                // Every ordered pair is visited, so a touching pair (a, b) is handled once as (a,
                // b) and again as (b, a) in the same tick.
                for (int targetPin = 0; targetPin < 10; targetPin++) {
                    if (pinActive[targetPin] && pinIndex != targetPin) {
                        int targetX = 0;
                        int targetY = 0;
                        if (pinDown[targetPin]) {
                            int spinPos = (pinRot[targetPin] >> 16) % 8;
                            if (spinPos < 0) {
                                spinPos += 8;
                            }
                            targetX = pinDeltas[spinPos * 2];
                            targetY = pinDeltas[spinPos * 2 + 1];
                        }
                        int deltaX = pinPos[pinIndex * 2] + pinXOffset - (pinPos[targetPin * 2] + targetX);
                        int deltaY = pinPos[pinIndex * 2 + 1] + pinYOffset - (pinPos[targetPin * 2 + 1] + targetY);
                        if (Math.abs(deltaX) <= 0x280000 && Math.abs(deltaY) <= 0x280000) {
                            int dist2 = FixedMath.multiply(deltaX, deltaX) + FixedMath.multiply(deltaY, deltaY);
                            // Pins touch within 11.0 (0xb0000). The other pin's speed is projected
                            // onto the contact normal, added to this pin and taken from the other.
                            if (dist2 <= FixedMath.multiply(0xb0000, 0xb0000)) {
                                int dist = FixedMath.sqrt(dist2);
                                int normX = FixedMath.divide(deltaX, dist);
                                int normY = FixedMath.divide(deltaY, dist);
                                int speed = FixedMath.sqrt(FixedMath.multiply(pinSpeed[targetPin * 2], pinSpeed[targetPin * 2])
                                        + FixedMath.multiply(pinSpeed[targetPin * 2 + 1], pinSpeed[targetPin * 2 + 1]));
                                int targetXVelocity = FixedMath.multiply(normX, speed);
                                int targetYVelocity = FixedMath.multiply(normY, speed);
                                pinSpeed[pinIndex * 2] += targetXVelocity >> 0;
                                pinSpeed[pinIndex * 2 + 1] += targetYVelocity << 0;
                                pinSpeed[targetPin * 2] -= targetXVelocity >> 0;
                                pinSpeed[targetPin * 2 + 1] -= targetYVelocity << 0;
                                // The rotation direction comes from which side the other pin sits
                                // on, as for the ball.
                                if (pinPos[targetPin * 2] < pinPos[pinIndex * 2]) {
                                    pinVel[pinIndex] += speed >> 3;
                                }
                                if (pinPos[targetPin * 2] > pinPos[pinIndex * 2]) {
                                    pinVel[pinIndex] -= speed >> 3;
                                }
                                // After pin-to-pin contact, the forward limit is -100.0 rather
                                // than the ball's -200.0; the other limits match the ball case.
                                if (pinSpeed[pinIndex * 2] < -1966080) {
                                    pinSpeed[pinIndex * 2] = -1966080;
                                }
                                if (pinSpeed[pinIndex * 2] > 1966080) {
                                    pinSpeed[pinIndex * 2] = 1966080;
                                }
                                if (pinSpeed[pinIndex * 2 + 1] < -6553600) {
                                    pinSpeed[pinIndex * 2 + 1] = -6553600;
                                }
                                if (pinSpeed[pinIndex * 2 + 1] > 3276800) {
                                    pinSpeed[pinIndex * 2 + 1] = 3276800;
                                }
                                if (pinSpeed[targetPin * 2] < -1966080) {
                                    pinSpeed[targetPin * 2] = -1966080;
                                }
                                if (pinSpeed[targetPin * 2] > 1966080) {
                                    pinSpeed[targetPin * 2] = 1966080;
                                }
                                if (pinSpeed[targetPin * 2 + 1] < -6553600) {
                                    pinSpeed[targetPin * 2 + 1] = -6553600;
                                }
                                if (pinSpeed[targetPin * 2 + 1] > 3276800) {
                                    pinSpeed[targetPin * 2 + 1] = 3276800;
                                }
                                pinDown[pinIndex] = true;
                                pinDown[targetPin] = true;
                            }
                        }
                    }
                }
                // Pins are held between x 21.0 and 155.0, the same edges update uses for the ball
                // in this view, and lose their sideways speed there.
                if (pinPos[pinIndex * 2] < 0x150000) {
                    pinPos[pinIndex * 2] = 0x150000;
                    pinSpeed[pinIndex * 2] = 0;
                }
                if (pinPos[pinIndex * 2] > 0x9b0000) {
                    pinPos[pinIndex * 2] = 0x9b0000;
                    pinSpeed[pinIndex * 2] = 0;
                }
            }
        }
    }

    /**
     * Attract-mode throw. On odd rolls it aims at the first pin still standing, on even rolls at
     * pin rollIndex % 10. It sets a random meter value and forward speed, then starts the roll
     * (state 18).
     */
    private void launchBall() {
        int pinIndex = 0;
        if (rollIndex % 2 != 0) {
            for (int i = 0; i < 10; i++) {
                if (!pinDown[i]) {
                    pinIndex = i;
                    break;
                }
            }
        } else {
            pinIndex = rollIndex % 10;
        }
        // abs(r % 50000) + 10000 gives a meter value from 10000 to 59999.
        powerMeter = Math.abs(game.random.nextInt() % 0xc350) + 0x2710;
        // In the lane view cursorY is a plain pixel row, which paint shifts left by 16 before
        // projecting.
        cursorY = 170;
        ballDepth = 0x1e848;
        // Forward speed from -170000 to -289999.
        gravity = -(Math.abs(game.random.nextInt() % 0x1d4c0) + 0x29810);
        // 5767168 (88.0) is the offset update adds to cursorX when entering the pin view, so
        // subtracting it puts the pin's x into lane-view terms before the aim is scaled by the
        // forward speed.
        ballX = FixedMath.multiply((pinPos[pinIndex * 2] - cursorX - 5767168) / 6, Math.abs(gravity));
        // Random scatter grows as profile.character falls below 9 and vanishes at 9.
        ballX += (game.random.nextInt() % 0x30000) * (9 - profile.character);
        state = 18;
    }

    /**
     * mode 16 draws the perspective lane, pins and ball plus the HUD for the current state; mode
     * 32 draws the top-down pin view. The pin overlay and the result screens for states 20 and 23
     * are drawn on top in both modes. Anchors are the standard Graphics flags, e.g. 33 =
     * HCENTER|BOTTOM and 17 = HCENTER|TOP.
     */
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 16: {
                int maxRows = 64;
                projectPoint(0, 170 << 16, 0x80000);
                graphics.drawImage(game.imgLaneBg, screenX + 1, screenY + 0, 33);
                // Draws 64 three-pixel strips of lane. projectScale gives each row a depth of 170
                // × scale / (1.5 × row + 18), so rows crowd together toward the horizon.
                for (int row = 0; row < maxRows; row++) {
                    projectScale((row * 3) / 2, -18, 170);
                    projectPoint(0, 170 << 16, depthScale);
                    // A strip that crosses row 208 is clipped to what is left on screen; a strip
                    // starting at or below 208 leaves the clip as it was.
                    if (screenY + 0 + 3 > 208) {
                        if (screenY + 0 < 208) {
                            graphics.setClip(0, screenY + 0, 176, 208 - screenY - 0);
                        }
                    } else {
                        graphics.setClip(0, screenY + 0, 176, 3);
                    }
                    graphics.drawImage(game.imgLaneLine, screenX, (screenY - (row * 2)) + 0, 17);
                }
                projectPoint(0, 170 << 16, 0x80000);
                // Only pins that are active and still standing are drawn. Each is a 3-px window
                // into imgEffect, shifted by pinIndex × 3 so that pin's own column shows.
                for (int pinIndex = 9; pinIndex >= 0; pinIndex--) {
                    if (!pinDown[pinIndex] && pinActive[pinIndex]) {
                        graphics.setClip(screenX + 1 + game.pinOffsets[pinIndex], screenY + 0 - 10, 3, 20);
                        graphics.drawImage(game.imgEffect, screenX + 1 + game.pinOffsets[pinIndex] - pinIndex * 3, (0 + screenY) - 0, 6);
                    }
                }
                projectPoint(cursorX, cursorY << 16, ballDepth);
                int frame = 0;
                // selectedPin is a tenth of the depth range from targetY to the pin-view switch at
                // 0x60000, and the ball frame counts how many tenths it has covered. Example:
                // targetY 120000 gives a step of 27321, so ballDepth 200000 passes 2 steps
                // (174642) but not 3 (201963), and frame 2 is used.
                int selectedPin = (0x60000 - targetY) / 10;
                for (int depth = 10; depth >= 1; depth--) {
                    if (ballDepth > targetY + selectedPin * depth) {
                        frame = depth;
                        break;
                    }
                }
                // While aiming, the ball sprite jitters: each offset takes a random step of -1, 0
                // or 1 whenever timeAccum / 100 is a multiple of 3, held to x in -3..3 and y in
                // 0..8.
                if (state == 8 && !attract) {
                    if (game.timeAccum / 100L % 3L == 0L) {
                        shakeXAmp += game.random.nextInt() % 2;
                        shakeYAmp += game.random.nextInt() % 2;
                        if (shakeXAmp > 3) {
                            shakeXAmp = 3;
                        }
                        if (shakeYAmp > 8) {
                            shakeYAmp = 8;
                        }
                        if (shakeXAmp < -3) {
                            shakeXAmp = -3;
                        }
                        if (shakeYAmp < 0) {
                            shakeYAmp = 0;
                        }
                    }
                } else if (state == 16 && !attract) {
                    if (shakeXAmp > 0) {
                        shakeXAmp--;
                    }
                    if (shakeXAmp < 0) {
                        shakeXAmp++;
                    }
                    if (shakeYAmp > 5) {
                        shakeYAmp--;
                    }
                    if (shakeYAmp < 5) {
                        shakeYAmp++;
                    }
                }
                game.spriteStrike.drawFrame(graphics, frame, screenX + shakeXAmp, (screenY + 0) - (game.spriteStrike.getFrameHeight(0) >> 1) + shakeYAmp);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(game.imgHighlight, 0, 0, 0);
                // The scoreboard is skipped only on screen 41 when attract is set or the state is
                // 9. States 3 and 25 show the message footer instead, and compact mode slides the
                // panel down by fadeLevel.
                if (game.currentScreen != 41 || !attract && state != 9) {
                    if (state == 3 || state == 25) {
                        game.paintFooter(graphics, message, game.getString(220), "");
                    } else {
                        drawScoreboard(graphics, compact ? fadeLevel : 0, true);
                    }
                }
                if (attract && blink) {
                    graphics.setClip(0, 0, 176, 208);
                    game.drawText(graphics, game.getString(263), 2, 208 - game.imgPanel.getHeight() - game.imgArrow.getHeight() - 4, 0);
                }
                switch (state) {
                    case 3:
                    case 25: {
                        graphics.setClip(0, 0, 176, 208);
                        int slideX = 0;
                        switch (stepState) {
                            // stepState 16 slides the portrait in from the right edge as
                            // stepProgress falls from 1.0 to 0, and 32 slides it back out; e.g.
                            // progress 0x8000 puts it 88 px right of centre.
                            case 16:
                                slideX = 176 * stepProgress >> 16;
                                break;
                            case 32:
                                slideX = 176 * (65536 - stepProgress) >> 16;
                                break;
                        }
                        int character = profile.opponent;
                        if (game.imgBalls[character] != null) {
                            graphics.drawImage(game.imgBalls[character], slideX + 88 - (game.imgBalls[character].getWidth() >> 1),
                                    192 - game.imgPanel.getHeight(), 36);
                        }
                        break;
                    }
                    case 4: {
                        int slideX = 176 * swingAngle >> 16;
                        int character = profile.character;
                        // Outside screen mode 30 and attract, portrait 0 is shown whatever the
                        // profile's character.
                        if (game.screenMode != 30 && !attract) {
                            character = 0;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        if (game.imgBalls[character] != null) {
                            graphics.drawImage(game.imgBalls[character], slideX + 88 - (game.imgBalls[character].getWidth() >> 1),
                                    208 - game.imgBalls[character].getHeight() - game.imgPanel.getHeight(), 0);
                        }
                        break;
                    }
                    case 7: {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(game.imgPanel, 0, 208 - game.imgPanel.getHeight(), 0);
                        graphics.drawImage(game.imgPanel, 0, 189 - game.imgPanel.getHeight(), 20);
                        graphics.setClip(9, 153, 158, 32);
                        game.paintText(graphics,
                                game.getString(266) + " " + game.lanes[0].profile.opponent + "^" + game.getString(265),
                                0, 17, false, true);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(game.imgFrameIcons[0], 15, 154, 20);
                        graphics.setColor(15133420);
                        graphics.drawRect(15, 154, 30, 30);
                        int character = profile.opponent;
                        graphics.drawImage(game.imgFrameIcons[character], 130, 154, 20);
                        graphics.setColor(15133420);
                        graphics.drawRect(130, 154, 30, 30);
                        game.drawText(graphics, game.getString(220), 11, 192, 20);
                        break;
                    }
                    case 8:
                        // The arrow image is split in halves by clipping: the left half sits at
                        // the screen's left edge and the right half at its right edge, raised
                        // above the panel when it is not compact.
                        if (!attract && blink) {
                            int panelOffset = 0;
                            if (!compact) {
                                panelOffset = game.imgPanel.getHeight();
                            }
                            graphics.setClip(0, 208 - panelOffset - game.imgArrow.getHeight(), game.imgArrow.getWidth() >> 1,
                                    game.imgArrow.getHeight());
                            graphics.drawImage(game.imgArrow, 0, 208 - panelOffset - game.imgArrow.getHeight(), 0);
                            graphics.setClip(176 - (game.imgArrow.getWidth() >> 1), 208 - panelOffset - game.imgArrow.getHeight(),
                                    game.imgArrow.getWidth() >> 1, game.imgArrow.getHeight());
                            graphics.drawImage(game.imgArrow, 176 - game.imgArrow.getWidth(),
                                    208 - panelOffset - game.imgArrow.getHeight(), 0);
                        }
                        break;
                    case 9:
                        drawPowerMeter(graphics);
                        drawArrows(graphics);
                        break;
                    case 16:
                        drawPowerMeter(graphics);
                        break;
                    case 18:
                        drawPowerMeter(graphics);
                        break;
                    case 19: {
                        int panelOffset = 0;
                        if (!compact) {
                            panelOffset = game.imgPanel.getHeight();
                        }
                        if (!attract) {
                            if (meterState == 64) {
                                drawPowerMeter(graphics);
                            }
                            if (!attract && ballDepth < 196500 + 21857 * profile.spin) {
                                // Bob the steering arrows faster the more spin is applied
                                if (Math.abs(spin >> 16) * 2 + 3 >= bobPhase) {
                                    bobDir = -1;
                                }
                                if (bobPhase <= 0) {
                                    bobDir = 1;
                                }
                                bobPhase += bobDir;
                                // Only the arrow for a direction the player may still add shows:
                                // left when spin ≤ 0, right when spin ≥ 0, so both appear while
                                // spin is 0. Each is placed 10 px beside the centred label from
                                // string 257.
                                if (spin <= 0) {
                                    graphics.setClip(88 - (game.measureText(game.getString(257)) >> 1) - 10
                                            - (game.imgArrow.getWidth() >> 1),
                                            208 - panelOffset - game.imgArrow.getHeight() * 3 / 2, game.imgArrow.getWidth() >> 1,
                                            game.imgArrow.getHeight());
                                    graphics.drawImage(game.imgArrow,
                                            88 - (game.measureText(game.getString(257)) >> 1) - 10
                                            - (game.imgArrow.getWidth() >> 1), 208 - panelOffset - game.imgArrow.getHeight(), 6);
                                }
                                if (spin >= 0) {
                                    graphics.setClip(88 + (game.measureText(game.getString(257)) >> 1) + 10,
                                            208 - panelOffset - game.imgArrow.getHeight() * 3 / 2, game.imgArrow.getWidth() >> 1,
                                            game.imgArrow.getHeight());
                                    graphics.drawImage(game.imgArrow,
                                            88 + (game.measureText(game.getString(257)) >> 1) + 10
                                            - (game.imgArrow.getWidth() >> 1), 208 - panelOffset - game.imgArrow.getHeight(), 6);
                                }
                                if (blink) {
                                    graphics.setClip(0, 0, 176, 208);
                                    game.drawText(graphics, game.getString(257), 88, 208 - panelOffset - game.imgArrow.getHeight(), 3);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 32:
                graphics.setClip(0, 0, 176, 208);
                // Tiles the floor image down the screen, with one extra row to cover a partial
                // tile at the bottom.
                for (int rowCount = 0; rowCount < 208 / game.imgLaneFloor.getHeight() + 1; rowCount++) {
                    graphics.drawImage(game.imgLaneFloor, 0, rowCount * game.imgLaneFloor.getHeight(), 0);
                }
                // Fallen pins are drawn first, using their wrapped rotation frame, so that
                // standing pins and the ball draw over them.
                for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
                    if (pinActive[pinIndex] && pinDown[pinIndex]) {
                        int targetFrame = (pinRot[pinIndex] >> 16) % 8;
                        if (targetFrame < 0) {
                            targetFrame += 8;
                        }
                        game.spritePoints.drawFrame(graphics, targetFrame, pinPos[pinIndex * 2 + 0] >> 16, pinPos[pinIndex * 2 + 1] >> 16);
                    }
                }
                for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
                    if (pinActive[pinIndex] && !pinDown[pinIndex]) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(game.imgPinIdle, pinPos[pinIndex * 2 + 0] >> 16, pinPos[pinIndex * 2 + 1] >> 16, 33);
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(game.imgBallTrack, cursorX >> 16, cursorY >> 16, 3);
                break;
        }
        // overlayState 48 hides the pin overlay. 16 slides it in from the left as overlayProgress
        // falls, 32 slides it out, and 64 leaves it in place.
        if (overlayState != 48 && !attract) {
            graphics.setClip(0, 0, 176, 208);
            int overlayXOffset = 0;
            if (overlayState == 16) {
                overlayXOffset = ((game.imgLane.getWidth() + 1) * overlayProgress) >> 16;
            }
            if (overlayState == 32) {
                overlayXOffset = ((game.imgLane.getWidth() + 1) * (0x10000 - overlayProgress)) >> 16;
            }
            graphics.drawImage(game.imgLane, -overlayXOffset, game.imgHighlight.getHeight() + 1 + scrollY, 0);
            // Lights pin positions from game.frameBases (x, y pairs) for each pin marked down.
            for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
                if (pinDown[pinIndex]) {
                    graphics.setColor(12533504);
                    graphics.drawImage(game.imgLightStrip, -overlayXOffset + game.frameBases[pinIndex * 2],
                            game.imgHighlight.getHeight() + 1 + game.frameBases[pinIndex * 2 + 1] + scrollY, 20);
                }
            }
        }
        switch (state) {
            case 20:
                graphics.setClip(0, 0, 176, 208);
                // On screen mode 38 the bubbles for kinds 2 and 4 are replaced by the plain
                // "+score" banner.
                if (game.screenMode == 38 && (bubbleKind == 2 || bubbleKind == 4)) {
                    bubbleKind = 5;
                }
                switch (bubbleKind) {
                    case 1:
                        // When string 258 equals "cz" or "es", these results are shown as a text
                        // footer instead of an image. The method returns there, without the soft
                        // keys drawn below.
                        if (game.getString(258).equals("cz") || game.getString(258).equals("es")) {
                            game.paintFooter(graphics, game.getString(250), game.getString(220), "");
                            return;
                        } else {
                            graphics.drawImage(game.imgSpareB, 88, 104, 3);
                            break;
                        }
                    case 2:
                        if (game.getString(258).equals("cz") || game.getString(258).equals("es")) {
                            game.paintFooter(graphics, game.getString(251), game.getString(220), "");
                            return;
                        } else {
                            graphics.drawImage(game.imgStrike, 88, 104, 3);
                            break;
                        }
                    case 3:
                        graphics.setColor(268435454);
                        graphics.fillRect(0, 87, 176, 34);
                        graphics.setColor(1);
                        graphics.fillRect(0, 88, 176, 32);
                        game.drawText(graphics, game.getString(249), 88, 104, 3);
                        break;
                    case 4:
                        if (game.getString(258).equals("cz") || game.getString(258).equals("es")) {
                            game.paintFooter(graphics, game.getString(252), game.getString(220), "");
                            return;
                        } else {
                            graphics.drawImage(game.imgSpareA, 88, 104, 3);
                            break;
                        }
                    case 5:
                        graphics.setColor(268435454);
                        graphics.fillRect(0, 87, 176, 34);
                        graphics.setColor(1);
                        graphics.fillRect(0, 88, 176, 32);
                        game.drawText(graphics, "+" + lastScore, 88, 104, 3);
                        break;
                    // bubbleKind values other than 1–5 draw nothing, including no soft keys.
                    default:
                        return;
                }
                game.paintSoftKeys(graphics, game.getString(220), "");
                return;
            case 23:
                drawPinCount(graphics);
                game.paintSoftKeys(graphics, game.getString(220), "");
                return;
            default:
                break;
        }
    }

    /**
     * Draws three arrows at depths 7.5, 5.5 and 4.0 along the path the current sweep would give.
     * Sideways speed per unit of depth (ballX / −gravity) is scaled to each depth and shortened to
     * 100 %, 90 % and 80 %, then truncated to a multiple of 100. gravity must be negative;
     * handleKey case 16 sets it through computeDrop before entering state 9.
     */
    private void drawArrows(Graphics graphics) {
        if (attract) {
            return;
        }
        int factor = FixedMath.divide(0x60000, -gravity);
        int speedAdjust = FixedMath.divide(FixedMath.multiply(ballX, factor), 0x60000);
        int factorAdjust3 = cursorX + FixedMath.multiply(speedAdjust, 0x78000) / 100 * 100;
        int factorAdjust2 = cursorX + FixedMath.multiply(speedAdjust, 0x58000) / 100 * 90;
        int factorAdjust1 = cursorX + FixedMath.multiply(speedAdjust, 0x40000) / 100 * 80;
        Image arrowSource = game.imgSteeringArrows;
        // imgSteeringArrows holds three equal frames side by side; the padding is half a frame, so
        // each frame is centred on its projected point.
        int arrowWidth = game.imgSteeringArrows.getWidth() / 3;
        int arrowHorizontalPadding = game.imgSteeringArrows.getWidth() / 6;
        // animPhase runs from 0 to 3.0 in state 9. The near arrow lights for [0, 1), the middle
        // for [1, 2) and the far one for [2, 3), giving a running-light effect.
        if (animPhase >= 0x20000 && animPhase < 0x30000) {
            arrowSource = game.imgSteeringArrowsLit;
        }
        projectPoint(factorAdjust3, 0xaa0000, 0x78000);
        graphics.setClip(screenX - arrowHorizontalPadding, screenY, arrowWidth, game.imgSteeringArrows.getHeight());
        graphics.drawImage(arrowSource, screenX - arrowHorizontalPadding, screenY, 0);
        arrowSource = game.imgSteeringArrows;
        if (animPhase >= 0x10000 && animPhase < 0x20000) {
            arrowSource = game.imgSteeringArrowsLit;
        }
        projectPoint(factorAdjust2, 0xaa0000, 0x58000);
        graphics.setClip(screenX - arrowHorizontalPadding, screenY, arrowWidth, game.imgSteeringArrows.getHeight());
        // The image is shifted left by one frame so the middle frame shows through the clip, and
        // by two frames for the near arrow below.
        graphics.drawImage(arrowSource, (screenX - arrowWidth) - arrowHorizontalPadding, screenY, 0);
        arrowSource = game.imgSteeringArrows;
        if (animPhase < 0x10000) {
            arrowSource = game.imgSteeringArrowsLit;
        }
        projectPoint(factorAdjust1, 0xaa0000, 0x40000);
        graphics.setClip(screenX - arrowHorizontalPadding, screenY, arrowWidth, game.imgSteeringArrows.getHeight());
        graphics.drawImage(arrowSource, (screenX - (arrowWidth << 1)) - arrowHorizontalPadding, screenY, 0);
    }

    /**
     * interval is a 16.16 fraction of the panel height by which the panel is pushed down off
     * screen, e.g. 0x8000 lowers it by half its height. with_ui adds the player portrait. Nothing
     * is drawn in a bonus round.
     */
    public final void drawScoreboard(Graphics graphics, int interval, boolean with_ui) {
        if (game.bonusRound) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        int offsetY = (game.imgPanel.getHeight() * interval) >> 16;
        int scoreLineY = (208 - game.imgPanel.getHeight() + offsetY) + 14;
        graphics.drawImage(game.imgPanel, 0, 208 - game.imgPanel.getHeight() + offsetY, 0);
        graphics.setClip(0, 0, 176, 208);
        if (with_ui) {
            // In the mode where game.pendingMode is 48, the portrait depends on whether this
            // lane's profile is the same object as playerOne or playerTwo; otherwise it comes from
            // the profile's character.
            if (game.pendingMode == 48) {
                if (game.imgFrameIcons[game.selectedIndex] != null && game.playerOne == profile) {
                    graphics.drawImage(game.imgFrameIcons[game.selectedIndex], 10, 208 - game.imgPanel.getHeight() + offsetY + 14, 0);
                } else if (game.imgFrameIcons[game.secondIndex] != null && game.playerTwo == profile) {
                    graphics.drawImage(game.imgFrameIcons[game.secondIndex], 10, 208 - game.imgPanel.getHeight() + offsetY + 14, 0);
                }
            } else if (game.imgFrameIcons[profile.character] != null) {
                graphics.drawImage(game.imgFrameIcons[profile.character], 10, 208 - game.imgPanel.getHeight() + offsetY + 14, 0);
            }
            graphics.setColor(15133420);
            graphics.drawRect(10, 208 - game.imgPanel.getHeight() + offsetY + 14, 30, 30);
        }
        int sectionY = 230 - game.imgPanel.getHeight() + offsetY;
        int runningTotal = 0;
        graphics.setColor(15133420);
        // Five frame boxes are shown at a time: frames 1–5 while rollIndex < 10, then 6–10. In the
        // second half the last box gets three sub-cells for frame ten's balls instead of the
        // two-ball corner.
        for (int cellCount = 0; cellCount < 5; cellCount++) {
            graphics.drawRect(43 + 25 * cellCount, sectionY, 22, 22);
            if (rollIndex < 10 || cellCount < 4) {
                graphics.drawLine(54 + 25 * cellCount, sectionY, 54 + 25 * cellCount, sectionY + 11);
                graphics.drawLine(54 + 25 * cellCount, sectionY + 11, 65 + 25 * cellCount, sectionY + 11);
            } else {
                graphics.drawLine(50 + 25 * cellCount, sectionY, 50 + 25 * cellCount, sectionY + 11);
                graphics.drawLine(57 + 25 * cellCount, sectionY, 57 + 25 * cellCount, sectionY + 11);
                graphics.drawLine(43 + 25 * cellCount, sectionY + 11, 65 + 25 * cellCount, sectionY + 11);
            }
        }
        if (rollIndex < 10) {
            game.spriteNumbers.drawFrame(graphics, 1, 54, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 2, 79, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 3, 104, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 4, 129, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 5, 154, scoreLineY);
        } else {
            game.spriteNumbers.drawFrame(graphics, 6, 54, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 7, 79, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 8, 104, scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 9, 129, scoreLineY);
            // The tenth frame's label is built from two digit sprites (1 and 0) placed either side
            // of x 154.
            game.spriteNumbers.drawFrame(graphics, 1, 153 - (game.spriteNumbers.getFrameWidth(1) >> 1), scoreLineY);
            game.spriteNumbers.drawFrame(graphics, 0, 155 + (game.spriteNumbers.getFrameWidth(0) >> 1), scoreLineY);
        }
        int extraRoll = 0;
        if (bonusRoll) {
            extraRoll = 1;
        }
        // The loop walks every roll slot played, plus slot 20 when bonusRoll is set. It adds each
        // slot into runningTotal, so bonuses stored in earlier slots are counted, but only slots
        // of the displayed half are drawn. Each frame is 25 px wide with its second ball 12 px
        // right.
        for (int frameIndex = 0; frameIndex < rollIndex + extraRoll; frameIndex++) {
            runningTotal += frameScores[frameIndex];
            if (rollIndex < 10 || frameIndex >= 10) {
                int labelX = rollIndex < 10 ? 43 + frameIndex % 2 * 12 + frameIndex / 2 * 25 : 43 + (frameIndex - 10) % 2 * 12 + (frameIndex - 10) / 2 * 25;
                String labelText = "";
                // Marks: "X" for 10 on a first ball; "/" when a second ball completes 10 after a
                // first ball under 10; "-" for a zero unless it is the empty slot after a strike.
                // Otherwise the pin count is shown, but slots after strikes stay blank before
                // frame ten.
                if (frameScores[frameIndex] == 10 && frameIndex % 2 == 0) {
                    labelText = "X";
                } else if (frameIndex % 2 == 1 && frameScores[frameIndex] + frameScores[frameIndex - 1] >= 10 && frameScores[frameIndex - 1] < 10) {
                    labelText = "/";
                } else if (frameIndex == 0 & frameScores[frameIndex] == 0
                        || frameIndex > 0 && frameScores[frameIndex] == 0 && (frameScores[frameIndex - 1] != 10 || (frameIndex - 1) % 2 != 0)) {
                    labelText = "-";
                } else if (frameIndex > 0 && frameIndex < 18) {
                    if (frameScores[frameIndex - 1] != 10 || (frameIndex - 1) % 2 != 0) {
                        labelText = labelText + frameScores[frameIndex];
                    }
                } else {
                    labelText = labelText + frameScores[frameIndex];
                }
                graphics.setClip(0, 0, 176, 208);
                // For frame ten's total, slot 20 is added as soon as rollIndex reaches 20, so the
                // total under frame ten already includes the third ball.
                if (frameIndex == 19 && rollIndex == 20) {
                    runningTotal += frameScores[20];
                }
                // The running total is written under each frame's second slot, i.e. once per
                // frame.
                if (frameIndex % 2 == 1) {
                    game.fontSmall.drawString(graphics, "" + runningTotal, labelX, sectionY + 16, 3, 1, (byte) 0);
                }
                // Frame ten's three balls sit in fixed cells 8 px apart from x 146; a 10 there is
                // always "X", and a zero third ball is left blank.
                if (frameIndex >= 18) {
                    if (frameScores[frameIndex] == 10) {
                        labelText = "X";
                    }
                    if (frameIndex == 20 && frameScores[20] == 0) {
                        labelText = "";
                    }
                    game.fontSmall.drawString(graphics, labelText, 146 + (frameIndex - 18) * 8, sectionY + 5, 3, 1, (byte) 0);
                } else {
                    game.fontSmall.drawString(graphics, labelText, labelX + 5, sectionY + 5, 3, 1, (byte) 0);
                }
            }
        }
    }

    /**
     * In compact mode the meter is drawn half a panel lower. meterState 32 (a reading in the
     * target band) shows imgRackBg instead of the bar.
     */
    private void drawPowerMeter(Graphics graphics) {
        if (attract) {
            return;
        }
        int yOffset = 0;
        if (compact) {
            yOffset = game.imgPanel.getHeight() >> 1;
        }
        if (meterState == 32) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(game.imgRackBg, 130, 40 + yOffset, 0);
        } else {
            // This assigns the field itself, not only the drawing value, capping powerMeter at
            // 0x3999 whenever meterState is 64.
            if (meterState == 64 && powerMeter > 0x3999) {
                powerMeter = 0x3999;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(game.imgBallShadowA, 130, 40 + yOffset, 0);
            // The full bar shows only below visableY, so a higher powerMeter shows less of it. For
            // example, with a 100-px image, 0x4000 puts visableY at 65 + yOffset and shows the
            // bottom 75 px.
            int visableY = 40 + ((powerMeter * game.imgBallShadowB.getHeight()) >> 16) + yOffset;
            graphics.setClip(0, visableY, 176, 40 + game.imgBallShadowB.getHeight() - visableY + yOffset);
            graphics.drawImage(game.imgBallShadowB, 130, 40 + yOffset, 0);
        }
    }

    /**
     * Lays out 21 values in rows of 1 to 6. Row r starts in column 5 − r and steps 2 columns of 9
     * px, so every row is centred on x 88. Knocked pins are marked; the pin just hit (game.hitPin)
     * gets its mark only once delay has dropped below 0x54000.
     */
    private void drawPinCount(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(game.imgPinBlueA, 88, 45, 17);
        int pinRow = 1;
        int pinColumn = 0;
        int drawY = 0;
        int drawX = 0;
        int pinIndex = 0;
        for (int rowIdx = 0; rowIdx < 6; rowIdx++) {
            pinColumn = 6 - pinRow;
            pinRow++;
            drawY = 50 + 15 * rowIdx;
            for (int columnIdx = 0; columnIdx < pinRow - 1; columnIdx++) {
                drawX = 43 + 9 * pinColumn;
                game.drawText(graphics, "" + game.pinValues[pinIndex], drawX, drawY, 17);
                if (game.hitPin == pinIndex) {
                    if (0x54000 > delay) {
                        graphics.drawImage(game.imgPinBlueB, drawX, drawY + 7, 3);
                    }
                } else if (game.pinsKnocked[pinIndex]) {
                    graphics.drawImage(game.imgPinBlueB, drawX, drawY + 7, 3);
                }
                pinColumn += 2;
                pinIndex++;
            }
        }
    }

    /**
     * recordRoll keeps strike and spare bonuses inside frameScores, so summing all 21 slots gives
     * the game total. It is added onto frameScore, which reset() sets to 0. The best score and
     * game count are updated in the profile.
     */
    public final void endGame() {
        for (int totalIndex = 0; totalIndex < 21; totalIndex++) {
            frameScore += frameScores[totalIndex];
        }
        state = 21;
        if (frameScore > profile.bestScore) {
            profile.bestScore = frameScore;
        }
        profile.games++;
    }

    /**
     * When gameOver is set, the lane is reset and the canvas changes screen. With bonusRoll set,
     * it parks in state 22. Otherwise it replays the prepareRoll call stored during the result
     * display.
     */
    public final void nextTurn() {
        if (gameOver) {
            resetState(false, false);
            game.enterScreen((byte) 39);
            game.setScreen((byte) 0);
            return;
        }
        if (bonusRoll) {
            state = 22;
            return;
        }
        // prepareRoll only acts in state 19, so the state has to be set before the call.
        state = 19;
        prepareRoll(pendingNewFrame, pendingRemainingPins);
    }

    /**
     * Sets up a round on the pins currently active: inactive pins count as already down, and
     * pinsTotal becomes the number of active pins. gameOver is set, which changes how recordRoll
     * moves on and makes nextTurn reset the lane.
     */
    public final void startRound() {
        gameOver = true;
        rollIndex = 0;
        gutter = false;
        pinsTotal = 0;
        for (int i = 0; i < 10; i++) {
            if (pinActive[i]) {
                pinsTotal++;
            }
            pinDown[i] = !pinActive[i];
        }
    }

    /**
     * Clears scores, counters and flags for a new game and hides the overlay (48). In a player's
     * first game (not attract, and not the mode where pendingMode is 48) it starts the beginner
     * pages at stage 0, menuState 16.
     */
    public final void reset() {
        for (int index = 0; index < 21; index++) {
            frameScores[index] = 0;
        }
        pinsTotal = 10;
        rollIndex = 0;
        bonusRoll = false;
        gutter = false;
        gameOver = false;
        ballsLeft = 0;
        frameScore = 0;
        throwPower = 0x10000;
        strikeCount = 0;
        spareCount = 0;
        splitCount = 0;
        overlayState = 48;
        if (game.pendingMode != 48 && !attract && profile.games == 0) {
            game.stageIndex = 0;
            game.menuState = 16;
        }
        resetState(true, true);
    }

    /**
     * While a result is showing (states 20 and 23), the arguments are only stored; recordRoll sets
     * state 20 just before calling, so its calls always take that path. In state 19 it advances
     * rollIndex and resets the lane, and in other states it does nothing.
     */
    private void prepareRoll(boolean newFrame, int remainingPins) {
        if (state == 20 || state == 23) {
            // Remember the request until the result display is over
            pendingNewFrame = newFrame;
            pendingRemainingPins = remainingPins;
            return;
        }
        if (state == 19) {
            rollIndex++;
            if (!newFrame) {
                // For a second ball, only the pins left standing stay active. resetState is then
                // told not to restore pinDown or pinActive, so knocked pins stay down and out of
                // play.
                for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
                    pinActive[pinIndex] = !pinDown[pinIndex];
                }
            } else {
                // A new frame always starts with a full rack, whatever the caller passed.
                remainingPins = 10;
            }
            resetState(true, newFrame);
            pinsTotal = remainingPins;
            // targetSway lies roughly between -10.0 and 10.0; attract mode aims at it in update
            // case 8.
            targetSway = (Math.abs(game.random.nextInt() % 0x20000) - 0x10000) * 10;
        }
    }

    // Perspective projection of a lane position onto the screen
    private void projectPoint(int x, int y, int z) {
        // sway, lift and the shake offsets shift the camera before the perspective divide. projX
        // and projY are long because the value times scale (1.0 = 0x10000) can exceed int range.
        // Example: x = 10.0, z = 8.0, scale 1.0 and no offsets gives 1.25, floored to 1, so
        // screenX is 89.
        projX = x + sway + shakeX;
        projY = y + lift + shakeY;
        projX *= scale;
        projY *= scale;
        // z = 0 skips the divide and leaves the point unscaled by depth.
        if (z != 0) {
            projX /= z;
            projY /= z;
        }
        screenX = (int) (projX >> 16) + originX;
        screenY = (int) (projY >> 16) + originY;
    }

    /**
     * depthScale = targetZPos × scale / (rowOffset − horizon); e.g. row 0 with horizon -18 gives
     * 170 × 65536 / 18 = 618951. A zero difference skips the divide.
     */
    private void projectScale(int rowOffset, int horizon, int targetZPos) {
        projX = targetZPos;
        projX *= scale;
        if (rowOffset - horizon != 0) {
            projX /= rowOffset - horizon;
        }
        depthScale = (int) projX;
    }

    /**
     * Puts camera, ball and pins back to the rack for a new roll and picks the starting state. Pin
     * speeds and rotations are always cleared. restorePinsDown decides whether pinDown is cleared
     * and pinActive set to restorePinsActive; when it is false, both arrays keep their values.
     */
    public final void resetState(boolean restorePinsActive, boolean restorePinsDown) {
        tieBreak = game.pendingMode == 32 && !attract;
        // timer is the state 5 wait (5.0); attract uses 15000 instead, set below.
        timer = attract ? 0 : 0x50000;
        fadeLevel = 0;
        sway = 0;
        // Compact mode keeps the camera raised by a fixed 35.0; otherwise lift follows throwPower
        // and update eases it toward -45.0.
        lift = compact ? 0x230000 : -45 * throwPower;
        gravity = 0;
        ballX = 0;
        spin = 0;
        cursorX = 0;
        shakeY = 0;
        shakeX = 0;
        scale = 0x10000;
        originX = 88;
        originY = 105;
        if (attract) {
            overlayProgress = 0x10000;
            overlayState = 16;
            // targetY is both the ball's starting depth and the base paint and update measure
            // depth from.
            targetY = 125000;
        } else {
            targetY = 120000;
        }
        cursorY = 170;
        ballDepth = targetY;
        direction = 1;
        gutter = false;
        shakeXAmp = 0;
        shakeYAmp = 0;
        mode = 16;
        phase = 16;
        // The first roll of a fresh game (not attract, not gameOver, roundPhase not 30) starts
        // with the intro pan in state 1, with the camera swayed by 60.0. Bonus rounds go straight
        // to aiming (8), and everything else waits in state 5.
        if (rollIndex == 0 && !attract && !gameOver && game.roundPhase != 30) {
            state = 1;
            throwPower = 0x10000;
            sway = game.bonusRound ? 0 : 60 * throwPower;
        } else if (game.bonusRound) {
            state = 8;
        } else {
            state = 5;
            if (attract) {
                timer = 15000;
            }
        }
        scrollY = 0;
        meterState = 0;
        powerMeter = 0x10000;
        bounceCount = 0;
        // Rack positions as (x, y) pairs in pixels: pin 0 at (88, 110) in front, then rows of 2, 3
        // and 4 pins 18 px further up each, spaced 24 px apart.
        pinPos[0] = 0x580000;
        pinPos[1] = 0x6e0000;
        pinPos[2] = 0x4c0000;
        pinPos[3] = 0x5c0000;
        pinPos[4] = 0x640000;
        pinPos[5] = 0x5c0000;
        pinPos[6] = 0x400000;
        pinPos[7] = 0x4a0000;
        pinPos[8] = 0x580000;
        pinPos[9] = 0x4a0000;
        pinPos[10] = 0x700000;
        pinPos[11] = 0x4a0000;
        pinPos[12] = 0x340000;
        pinPos[13] = 0x380000;
        pinPos[14] = 0x4c0000;
        pinPos[15] = 0x380000;
        pinPos[16] = 0x640000;
        pinPos[17] = 0x380000;
        pinPos[18] = 0x7c0000;
        pinPos[19] = 0x380000;
        for (int i = 0; i < 10; i++) {
            pinVel[i] = pinSpeed[i * 2 + 1] = pinSpeed[i * 2] = pinRot[i] = 0;
            if (restorePinsDown) {
                pinDown[i] = false;
                pinActive[i] = restorePinsActive;
            }
        }
        pinSlots[0] = 19;
        pinSlots[1] = 38;
        pinSlots[2] = 0;
        pinSlots[3] = 38;
        pinSlots[4] = 0;
        pinSlots[5] = 19;
        pinSlots[6] = 0;
        pinSlots[7] = 0;
        pinSlots[8] = 19;
        pinSlots[9] = 0;
        pinSlots[10] = 38;
        pinSlots[11] = 0;
        pinSlots[12] = 38;
        pinSlots[13] = 19;
        pinSlots[14] = 38;
        pinSlots[15] = 38;
        // Eight contact offsets of ±10.0, going clockwise from straight up for rotation frame 0:
        // (0,-10), (10,-10), (10,0), (10,10), (0,10), (-10,10), (-10,0), (-10,-10).
        pinDeltas[0] = 0;
        pinDeltas[1] = -655360;
        pinDeltas[2] = 655360;
        pinDeltas[3] = -655360;
        pinDeltas[4] = 655360;
        pinDeltas[5] = 0;
        pinDeltas[6] = 655360;
        pinDeltas[7] = 655360;
        pinDeltas[8] = 0;
        pinDeltas[9] = 655360;
        pinDeltas[10] = -655360;
        pinDeltas[11] = 655360;
        pinDeltas[12] = -655360;
        pinDeltas[13] = 0;
        pinDeltas[14] = -655360;
        pinDeltas[15] = -655360;
    }

    /**
     * Turns the meter reading and profile stats into the ball's forward speed and adds sideways
     * scatter. A smaller powerMeter gives a faster ball.
     */
    private void computeDrop() {
        // The local sway hides the camera field of the same name. Scatter is up to (9 − accuracy)
        // × 16383, five times larger unless meterState is 64, and is applied as -1, 0 or +1 times
        // that amount.
        int sway = (9 - profile.accuracy) * (Math.abs(game.random.nextInt()) % 16384);
        if (meterState != 64) {
            sway *= 5;
        }
        ballX += (Math.abs(game.random.nextInt()) % 3 - 1) * sway;
        // Worked case: powerMeter 0x5000 gives 45056, then (45056 + 30000) × 4 = 300224. Power 6
        // multiplies by 13 (3902912) and weight 8 divides by 12 (325242). Negated it lies inside
        // the clamp, and × 0.6 gives -195145. The stat factors use integer division.
        gravity = 65536 - powerMeter;
        gravity = (gravity + 30000) * 4;
        gravity *= (profile.power + 20) / 2;
        gravity /= (profile.ballWeight + 40) / 4;
        gravity *= -1;
        // Speed is clamped to -150000..-380000 before the 60 % scale, so the final value always
        // lies between -90000 and -228000.
        if (gravity > -150000) {
            gravity = -150000;
        }
        if (gravity < -380000) {
            gravity = -380000;
        }
        gravity = gravity * 60 / 100;
    }

    /**
     * Must be called before reset, computeDrop, the scoring methods or painting, since they read
     * profile and the constructor leaves it null.
     */
    public final void setProfile(GameSettings profile) {
        this.profile = profile;
    }

    /**
     * Scoring used on screen mode 38: it counts strikes, spares and ballsLeft and reports knocked
     * pins to game.checkPinHit, but writes nothing to frameScores.
     */
    private void recordPins(int remainingPins) {
        lastScore = 0;
        bubbleKind = 5;
        if (remainingPins == 0) {
            if (rollIndex % 2 == 0) {
                strikeCount++;
                profile.strikes++;
                ballsLeft = 3;
            } else {
                spareCount++;
                profile.spares++;
                ballsLeft = 2;
            }
        } else if (remainingPins == pinsTotal || pinDown[0] && remainingPins > 1) {
            ballsLeft--;
        }
        if (ballsLeft < 0) {
            ballsLeft = 0;
        }
        delay = 0x60000;
        if (overlayState == 48 && !attract) {
            overlayState = 16;
            overlayProgress = 65536;
            if (208 - scrollY < game.imgLane.getHeight()) {
                scrollY = 208 - game.imgLane.getHeight();
            }
        }
        fadeLevel = 0x10000;
        timer = 0x50000;
        state = 20;
        // Knocked pins are pinsTotal − remainingPins (e.g. 7 set up and 3 left gives 4). When
        // nothing fell, lastScore stays 0 and 0 is reported.
        game.checkPinHit(remainingPins != pinsTotal ? (lastScore = 10 - remainingPins - (10 - pinsTotal)) : 0);
        boolean newFrame = lastScore == 10 || rollIndex % 2 == 1;
        if (lastScore == 10 && rollIndex % 2 == 0) {
            rollIndex++;
        }
        prepareRoll(newFrame, remainingPins);
    }

    /**
     * Scores one standing-pin count: it updates strike, spare and split statistics, picks the
     * result bubble, stores the knocked count in frameScores[rollIndex], adds it as a bonus to
     * earlier strike or spare frames, and decides the next roll. Entering state 20 first makes its
     * prepareRoll calls wait until nextTurn.
     */
    private void recordRoll(int remainingPins) {
        lastScore = 0;
        bubbleKind = 5;
        if (remainingPins == 0) {
            // A clean rack counts as a strike on any first ball, on the extra ball (slot 20), or
            // on slot 19 after a strike in slot 18; otherwise it is a spare.
            if (rollIndex % 2 == 0 || rollIndex == 20 || frameScores[rollIndex - 1] == 10 && rollIndex == 19) {
                strikeCount++;
                profile.strikes++;
                if (!gameOver) {
                    bubbleKind = 1;
                }
                ballsLeft = 3;
            } else {
                spareCount++;
                profile.spares++;
                if (!gameOver) {
                    bubbleKind = 2;
                }
                ballsLeft = 2;
            }
        } else if (remainingPins == pinsTotal) {
            if (!gameOver) {
                bubbleKind = 3;
            }
            ballsLeft--;
        } else if (pinDown[0] && remainingPins > 1) {
            boolean split = false;
            if (pinDown[4] && !pinDown[3] && !pinDown[5] || pinDown[7] && !pinDown[6] && !pinDown[8] || pinDown[7] && !pinDown[6] && !pinDown[9]
                    || pinDown[8] && !pinDown[6] && !pinDown[9] || pinDown[8] && !pinDown[7] && !pinDown[9]) {
                split = true;
            }
            if (split && rollIndex % 2 == 0) {
                splitCount++;
                profile.splits++;
                if (!gameOver) {
                    bubbleKind = 4;
                }
            }
            ballsLeft--;
        }
        if (ballsLeft < 0) {
            ballsLeft = 0;
        }
        delay = 0x60000;
        if (overlayState == 48 && !attract) {
            overlayState = 16;
            overlayProgress = 65536;
            if (208 - scrollY < game.imgLane.getHeight()) {
                scrollY = 208 - game.imgLane.getHeight();
            }
        }
        fadeLevel = 0x10000;
        timer = 0x50000;
        state = 20;
        if (remainingPins != pinsTotal) {
            lastScore = 10 - remainingPins - (10 - pinsTotal);
            frameScores[rollIndex] = lastScore;
            game.checkPinHit(lastScore);
        } else {
            game.checkPinHit(0);
        }
        // Add strike and spare bonuses to the previous frames
        int resolvedFrame = rollIndex / 2;
        // Bonuses go into the earlier frame's second slot. A second ball pays the previous frame
        // if it was a strike. A first ball pays the previous frame if it totalled 10 or more, and
        // also the frame before that after two strikes in a row. Example: X, X, 7 adds 7 to both
        // earlier strikes, so frame one becomes 27. Slot 20 adds no bonus.
        if (rollIndex != 20) {
            if (rollIndex % 2 == 1) {
                if (resolvedFrame > 0 && frameScores[(resolvedFrame - 1) * 2] == 10) {
                    frameScores[(resolvedFrame - 1) * 2 + 1] += lastScore;
                }
            } else if (resolvedFrame > 0 && frameScores[(resolvedFrame - 1) * 2] + frameScores[(resolvedFrame - 1) * 2 + 1] >= 10) {
                frameScores[(resolvedFrame - 1) * 2 + 1] += lastScore;
                if (resolvedFrame > 1 && frameScores[(resolvedFrame - 2) * 2] == 10 && frameScores[(resolvedFrame - 1) * 2] == 10) {
                    frameScores[(resolvedFrame - 2) * 2 + 1] += lastScore;
                }
            }
        }
        if (lastScore == 10 || rollIndex % 2 == 1) {
            if (!gameOver) {
                // Frame ten: a strike racks fresh pins. After slot 19, a total of exactly 10
                // (spare) racks fresh pins, more than 10 (strike then some pins) keeps the
                // standing pins, and below 10 sets bonusRoll. Example: 10 then 4 gives 14, so the
                // 6 remaining pins stay for slot 20.
                if (rollIndex == 18 || rollIndex == 19) {
                    if (lastScore == 10) {
                        prepareRoll(true, remainingPins);
                    } else if (rollIndex == 19) {
                        if (lastScore + frameScores[rollIndex - 1] >= 10) {
                            prepareRoll(lastScore + frameScores[rollIndex - 1] == 10, remainingPins);
                        } else {
                            bonusRoll = true;
                        }
                    } else {
                        prepareRoll(false, remainingPins);
                    }
                } else if (rollIndex == 20) {
                    bonusRoll = true;
                } else {
                    // A strike on a first ball skips the frame's second slot, which stays empty
                    // for later bonuses.
                    if (lastScore == 10 && rollIndex % 2 == 0) {
                        rollIndex++;
                    }
                    prepareRoll(true, remainingPins);
                }
            } else if (rollIndex == 20) {
                bonusRoll = true;
            } else {
                prepareRoll(false, remainingPins);
            }
        } else if (rollIndex == 20) {
            bonusRoll = true;
        } else {
            prepareRoll(false, remainingPins);
        }
    }

    /**
     * Called each frame with deltaTime in 16.16 units. It advances the current state, then the
     * overlay slide, then ball movement by phase: 32 is the lane roll and 48 the pin view plus
     * result timers.
     */
    public final void update(int deltaTime) {
        if (meterState == 64) {
            spin = 0;
        }
        switch (state) {
            case 1:
                // Intro pan: throwPower counts down from 1.0 while the camera sway (and lift, when
                // not compact) follows it to zero; then a second countdown runs in state 2 at
                // double speed.
                throwPower -= deltaTime;
                sway = game.bonusRound ? 0 : 60 * throwPower;
                if (!compact) {
                    lift = -45 * throwPower;
                }
                if (throwPower < 0) {
                    sway = 0;
                    if (!compact) {
                        lift = 0;
                    }
                    state = 2;
                    throwPower = 0x10000;
                    if (overlayState == 48 && !attract) {
                        overlayState = 16;
                        overlayProgress = 65536;
                    }
                }
                break;
            case 2:
                throwPower -= deltaTime << 1;
                if (throwPower < 0) {
                    // Later rolls and one pendingMode skip the message and go straight to aiming
                    // (8 in a bonus round, else 5), bypassing the stepState setup below.
                    if (rollIndex != 0 || game.pendingMode == 64) {
                        state = game.bonusRound ? 8 : 5;
                        break;
                    }
                    if (attract || game.pendingMode == 48) {
                        state = game.bonusRound ? 8 : 5;
                    } else {
                        if (rollIndex == 0) {
                            // On the first roll, a random message is chosen: either one of strings
                            // 191–198, or one of three strings starting at 101 + 10 × (opponent −
                            // 1).
                            messageIdx = Math.abs(game.random.nextInt()) % 2;
                            if (messageIdx == 0) {
                                messageIdx = Math.abs(game.random.nextInt()) % 8;
                                messageIdx = messageIdx + 191;
                            } else {
                                messageIdx = Math.abs(game.random.nextInt()) % 3;
                                messageIdx = messageIdx + 101 + (game.lanes[0].profile.opponent - 1) * 10;
                            }
                            message = game.getString(messageIdx);
                        }
                        state = attract || game.screenMode != 29 ? 3 : 7;
                    }
                    // Single-player games skip the message slide and go straight to aiming.
                    if (!game.singlePlayer) {
                        stepState = 16;
                        stepProgress = 0x10000;
                    } else {
                        stepState = 64;
                        stepProgress = 0;
                        state = game.bonusRound ? 8 : 5;
                    }
                }
                break;
            case 3:
                // Message slide: stepState 16 (sliding in) becomes the held 48 when stepProgress
                // runs out, and 32 (sliding out) ends at 64 and moves on. Without attract, only a
                // key press turns 48 into 32.
                stepProgress -= deltaTime;
                if (stepProgress < 0) {
                    if (stepState == 16) {
                        stepState = 48;
                        stepProgress = 0x10000;
                    }
                    if (stepState == 32) {
                        stepState = 64;
                        state = game.bonusRound ? 8 : 5;
                    }
                }
                if (attract) {
                    if (stepProgress < 0 && stepState == 48) {
                        stepProgress = 0x10000;
                        stepState = 32;
                    }
                }
                break;
            case 4:
                // swingState 1 runs swingAngle down to 0 and 2 runs it back up to 1.0; paint uses
                // it to slide the portrait.
                if (swingState == 1) {
                    swingAngle -= deltaTime;
                    if (swingAngle < 0) {
                        swingState = 2;
                        swingAngle = 0;
                    }
                } else if (swingState == 2) {
                    swingAngle += deltaTime;
                    if (swingAngle > 65536) {
                        swingState = 0;
                        swingAngle = 65536;
                        state = game.bonusRound ? 8 : 5;
                        if (!attract) {
                            overlayState = 16;
                            overlayProgress = 65536;
                        }
                    }
                }
                break;
            case 5:
                // The tie-break message is shown once, when rollIndex reaches 10: it depends on
                // whether lane 0's score is below lane 1's, then runs the state 25 slide.
                if (rollIndex == 10 && tieBreak) {
                    if (rollIndex == 10) {
                        messageIdx = game.lanes[0].frameScore < game.lanes[1].frameScore ? 104 + (game.lanes[0].profile.opponent - 1) * 10 : 105 + (game.lanes[0].profile.opponent - 1) * 10;
                        message = game.getString(messageIdx);
                    } else if (rollIndex == 20) {
                        messageIdx = game.lanes[0].frameScore < game.lanes[1].frameScore ? 106 + (game.lanes[0].profile.opponent - 1) * 10 : 107 + (game.lanes[0].profile.opponent - 1) * 10;
                        message = game.getString(messageIdx);
                    }
                    tieBreak = false;
                    state = 25;
                    stepState = 16;
                    stepProgress = 0x10000;
                    break;
                }
                // timer runs down from 5.0 (15000 in attract) before the fade-in.
                timer -= deltaTime;
                if (timer <= 0) {
                    state = 6;
                }
                break;
            case 6:
                if (fadeLevel < 0x10000) {
                    // fadeLevel rises at double speed to 1.0; paint uses it to slide the
                    // scoreboard in compact mode.
                    fadeLevel += deltaTime << 1;
                    if (fadeLevel > 0x10000) {
                        fadeLevel = 0x10000;
                    }
                    break;
                }
                state = 8;
                break;
            case 8:
                // Blink is on for the first half of each 50000 of timeAccum.
                blink = (int) game.timeAccum % 50000 < 25000;
                if (game.beginnerMode && game.stageIndex == 0) {
                    blink = false;
                }
                if (overlayState == 48 && !attract) {
                    overlayState = 16;
                    overlayProgress = 65536;
                }
                // lift eases toward -45.0 by a fraction of the gap that grows with deltaTime, so
                // the camera approaches it smoothly.
                if (!compact && lift > -2949120) {
                    lift += FixedMath.multiply(-2949120 - lift, deltaTime * 4);
                }
                if (attract) {
                    // Attract aiming moves sway about 23 % (15000 / 65536) of the way to
                    // targetSway per tick, with the ball placed opposite it; within 1000 of the
                    // target it launches.
                    sway += FixedMath.multiply(targetSway - sway, 15000);
                    cursorX = -sway;
                    if (Math.abs(targetSway - sway) < 1000) {
                        launchBall();
                    }
                    break;
                }
                // Each held direction moves the camera 8.8 and the ball 14.67 the other way, while
                // sway stays within ±50.0.
                if (game.leftHeld && sway < 3276800) {
                    sway += 576716;
                    cursorX -= 961194;
                }
                if (game.rightHeld && sway > -3276800) {
                    sway -= 576716;
                    cursorX += 961194;
                }
                break;
            case 9:
                // On fire, the sweep speed is re-rolled between 7 and 21 every second tick;
                // otherwise it is 16 or 12, depending on whether trainedPower exceeds
                // game.minPowerThreshold.
                if (profile.onFire) {
                    blinkTimer--;
                    if (blinkTimer <= 0) {
                        blinkTimer = 2;
                        ballSpeed = Math.abs(game.random.nextInt() % 15) + 7;
                    }
                } else {
                    ballSpeed = profile.trainedPower > game.minPowerThreshold ? 16 : 12;
                }
                if (!compact && lift > -2949120) {
                    lift += FixedMath.multiply(-2949120 - lift, deltaTime * 4);
                }
                animPhase += deltaTime << 1;
                if (animPhase > 0x30000) {
                    animPhase = 0;
                }
                int targetSpin = profile.onFire ? 32768 : (profile.trainedPower > game.minPowerThreshold ? 0 : -32768);
                // ballX sweeps between ±130.0, reversing at each end. The rate is 10.0 plus 2 ×
                // |targetSpin| × ballSpeed, times 12 × deltaTime; e.g. targetSpin -0.5 with speed
                // 12 gives 22.0.
                ballX += FixedMath.multiply(direction * ((targetSpin >= 0 ? targetSpin : -targetSpin) * 2 * ballSpeed + 655360), deltaTime * 12);
                if (ballX < -8519680) {
                    ballX = -8519680;
                    direction *= -1;
                }
                if (ballX > 8519680) {
                    ballX = 8519680;
                    direction *= -1;
                }
                break;
            case 16:
                // On fire, the meter speed is re-rolled between 15 and 23 every second tick;
                // otherwise it is 9 or 12.
                if (profile.onFire) {
                    blinkTimer--;
                    if (blinkTimer <= 0) {
                        blinkTimer = 2;
                        ballSpeed = Math.abs(game.random.nextInt() % 9) + 15;
                    }
                } else {
                    ballSpeed = profile.trainedPower > game.minPowerThreshold ? 9 : 12;
                }
                int speedModifier = 0;
                // Beginner meter: it moves only until it has hit the top twice (top hits on
                // menuState 80 are not counted). The divisor is 12 at 20480 and grows to 24 at
                // both ends, so the meter moves twice as fast near the middle of the target band
                // as at 0 or 1.0.
                if (game.beginnerMode) {
                    if (bounceCount < 2) {
                        if (powerMeter > 20480) {
                            speedModifier = (powerMeter - 20480) / 3754 + 12;
                            powerMeter += powerDir * deltaTime * ballSpeed / speedModifier;
                        }
                        if (powerMeter <= 20480) {
                            speedModifier = (20480 - powerMeter) / 1706 + 12;
                            powerMeter += powerDir * deltaTime * ballSpeed / speedModifier;
                        }
                        if (powerMeter >= 65536) {
                            powerDir *= -1;
                            powerMeter = 65536;
                            if (game.menuState != 80) {
                                bounceCount++;
                            }
                        }
                        if (powerMeter <= 0) {
                            powerMeter = 0;
                            powerDir *= -1;
                        }
                    }
                    break;
                }
                // Normal meter: a linear swing between 0 and 1.0, reversing at each end.
                powerMeter += powerDir * deltaTime * ballSpeed / 20;
                if (powerMeter >= 65536) {
                    powerMeter = 65536;
                    powerDir *= -1;
                }
                if (powerMeter <= 0) {
                    powerMeter = 0;
                    powerDir *= -1;
                }
                break;
            case 18:
                // landed is set on every tick, so updatePhysics can note the ball's sideways speed
                // at its first pin contact.
                landed = true;
                // ballDepth first falls to 20000 below targetY, then the roll starts and phase 32
                // makes it rise toward 0x60000.
                ballDepth -= deltaTime >> 1;
                if (ballDepth < targetY - 20000) {
                    state = 19;
                    phase = 32;
                    if (!attract) {
                        overlayState = 32;
                        overlayProgress = 65536;
                        // Outside attract, the forward speed comes from computeDrop here; in
                        // attract, launchBall has already set it.
                        computeDrop();
                    }
                }
                break;
            case 19:
                blink = (int) game.timeAccum % 32000 < 22000;
                if (!compact && lift > -2949120) {
                    lift += FixedMath.multiply(-2949120 - lift, deltaTime * 4);
                }
                shakeX = 0;
                shakeY = 0;
                // recoil (1.0 after a too-low meter) falls by 4 × deltaTime per tick, and shakes
                // the camera by recoil × 32 while it lasts.
                if (recoil > 0) {
                    recoil -= 4 * deltaTime;
                    shakeX = recoil << 5;
                    shakeY = recoil << 5;
                }
                break;
            case 25:
                stepProgress -= deltaTime;
                if (stepProgress < 0) {
                    if (stepState == 16) {
                        stepState = 48;
                        stepProgress = 65536;
                        game.scrollOffset = 0;
                    }
                    if (stepState == 32) {
                        stepState = 64;
                        state = 5;
                    }
                }
                break;
        }
        switch (overlayState) {
            case 16:
                // Slide-in (16) ends as 64, fully shown; slide-out (32) ends as 48, hidden.
                overlayProgress -= deltaTime * 2;
                if (overlayProgress < 0) {
                    overlayState = 64;
                }
                break;
            case 32:
                overlayProgress -= deltaTime * 2;
                if (overlayProgress < 0) {
                    overlayState = 48;
                }
                break;
        }
        switch (phase) {
            case 32:
                // Curve is added only once ballDepth passes 0x56666, so steering entered early in
                // the roll bends the ball late, just before the pins.
                if (ballDepth > 0x56666) {
                    ballX += spin;
                }
                cursorX += FixedMath.multiply(ballX, deltaTime);
                // gravity is negative, so ballDepth grows.
                ballDepth -= FixedMath.multiply(gravity, deltaTime);
                // Past ±140.0 the curve is dropped; past ±160.0 the ball is held at the edge as a
                // gutter ball with no sideways speed.
                if (cursorX < -9175040 && !gutter) {
                    if (cursorX < -10485760) {
                        gutter = true;
                        cursorX = -10485760;
                        ballX = 0;
                    }
                    spin = 0;
                }
                if (cursorX > 9175040 && !gutter) {
                    if (cursorX > 10485760) {
                        gutter = true;
                        cursorX = 10485760;
                        ballX = 0;
                    }
                    spin = 0;
                }
                if (ballDepth > 0x60000) {
                    // Ball reached the pins: switch to the top-down pin view
                    mode = 32;
                    // Lane x is scaled to 40 % and shifted by 88.0 into pin-view pixels, with the
                    // ball starting at row 208 (the bottom edge); e.g. lane x -50.0 becomes 68.0.
                    // Forward speed is multiplied by 40 for the pin view's units.
                    phase = 48;
                    cursorX = cursorX * 40 / 100;
                    if (gutter) {
                    }
                    cursorX += 5767168;
                    cursorY = 13631488;
                    ballX = ballX * 80 / 100;
                    gravity *= 40;
                }
                break;
            case 48:
                switch (state) {
                    case 19:
                        // In the pin view, the ball is stopped at the same x edges (21.0 and
                        // 155.0) that hold the pins, and marked as a gutter ball.
                        if (cursorX < 0x150000) {
                            cursorX = 0x150000;
                            ballX = 0;
                            gutter = true;
                            spin = 0;
                        }
                        if (cursorX > 0x9b0000) {
                            cursorX = 0x9b0000;
                            ballX = 0;
                            gutter = true;
                            spin = 0;
                        }
                        updatePhysics(deltaTime);
                        // Scoring waits until the ball is past the top and every pin's x and y
                        // speed is exactly 0; while anything moves, update returns.
                        if (cursorY < -0x90000) {
                            boolean physicsStable = true;
                            int frontMost = 0;
                            for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
                                if (pinSpeed[pinIndex * 2] != 0 || pinSpeed[pinIndex * 2 + 1] != 0) {
                                    physicsStable = false;
                                }
                                if (!pinDown[pinIndex]) {
                                    frontMost++;
                                }
                            }
                            if (!physicsStable) {
                                return;
                            }
                            // Inactive pins keep pinDown set, so the count of pins not down is the
                            // number left standing in this roll.
                            if (game.screenMode != 38) {
                                recordRoll(frontMost);
                            } else {
                                recordPins(frontMost);
                            }
                        }
                        break;
                    case 20:
                        // When the result delay expires: one pendingMode goes to the pin-count
                        // screen (23) with a new delay. Even rolls other than 20, and roll 19
                        // without bonusRoll, carry on through nextTurn. Other cases park in state
                        // 22, which has no case in update, so the lane stays there until nextTurn
                        // or resetState changes it.
                        delay -= deltaTime;
                        if (delay < 0) {
                            if (game.pendingMode == 64) {
                                delay = 0x60000;
                                state = 23;
                            } else if (rollIndex != 19 || bonusRoll) {
                                if (rollIndex != 20 && rollIndex % 2 == 0) {
                                    nextTurn();
                                } else {
                                    state = 22;
                                }
                            } else {
                                nextTurn();
                            }
                        }
                        // The scoreboard slides back from 1.0 but stops at half way (0x8000).
                        if (fadeLevel > 0) {
                            fadeLevel -= deltaTime;
                            if (fadeLevel < 0x8000) {
                                fadeLevel = 0x8000;
                            }
                        }
                        break;
                    case 23:
                        delay -= deltaTime;
                        if (delay < 0) {
                            // Once the pin-count delay ends, the canvas takes over when every pin
                            // has been knocked; otherwise the stored roll is replayed.
                            if (game.allPinsKnocked()) {
                                game.setScreen((byte) 18);
                            } else {
                                state = 19;
                                prepareRoll(pendingNewFrame, pendingRemainingPins);
                            }
                        }
                        break;
                }
                break;
        }
    }
    /**
     * When true, lift stays fixed and the power meter and scoreboard sit half a panel lower.
     */
    boolean compact;
    boolean tieBreak;
    boolean attract;
    boolean bonusRoll;
    /**
     * Forward speed, negative for forward motion; in the lane view it drives ballDepth, and in the
     * pin view it is the ball's y speed.
     */
    int gravity;
    int bobDir;
    /**
     * Sideways speed at the ball's first pin contact, used to bound later deflection.
     */
    int startX;
    boolean blink;
    int swingAngle;
    /**
     * Arguments of a prepareRoll call made during a result display, replayed by nextTurn or the
     * state 23 timer.
     */
    boolean pendingNewFrame;
    int pendingRemainingPins;
    int frameScore;
    /**
     * Intermediate results of projectPoint and projectScale, kept as long for the multiply by
     * scale.
     */
    long projX;
    long projY;
    int animPhase;
    int overlayProgress;
    int bobPhase;
    int swingState;
    GameSettings profile;
    BowlingCanvas game;
    int fadeLevel;
    boolean gutter;
    /**
     * Result banner for state 20: 1 strike, 2 spare, 3 no pins, 4 split, 5 "+score".
     */
    int bubbleKind;
    /**
     * Camera x offset added before projection; in state 8 it moves opposite to cursorX.
     */
    int sway;
    int spin;
    int shakeX;
    int scale;
    /**
     * Sideways speed of the ball; during the direction sweep (state 9) it is the sweeping value
     * itself.
     */
    int ballX;
    int lift;
    boolean gameOver;
    int direction;
    int throwPower;
    /**
     * Current step of the lane's flow; update, handleKey and paint each switch on it.
     */
    int state;
    int scrollY;
    /**
     * Ball distance down the lane, from targetY − 20000 up to 0x60000 where the pin view begins.
     */
    int ballDepth;
    /**
     * Ball x, 16.16; lane-relative in mode 16, screen-pixel based in mode 32.
     */
    int cursorX;
    /**
     * Ball y: plain pixels in mode 16 (shifted before projecting), 16.16 screen position in mode
     * 32.
     */
    int cursorY;
    int screenX;
    int screenY;
    /**
     * Judgement of the meter reading: 0 none yet, 32 in the target band, 48 above it, 64 below it.
     */
    int meterState;
    int ballSpeed;
    int depthScale;
    /**
     * Countdown for result screens 20 and 23, starting at 0x60000.
     */
    int delay;
    int shakeY;
    int originX;
    int originY;
    int frameScores[];
    int lastScore;
    int recoil;
    /**
     * Pin overlay slide: 16 sliding in, 64 shown, 32 sliding out, 48 hidden.
     */
    int overlayState;
    /**
     * 16 draws the perspective lane, 32 the top-down pin view.
     */
    int mode;
    int pinsTotal;
    /**
     * Meter reading from 0 to 1.0 (0x10000); lower readings give a faster ball.
     */
    int powerMeter;
    /**
     * Index of the current roll slot in frameScores, 0..20; a strike on a first ball skips the odd
     * slot.
     */
    int rollIndex;
    int blinkTimer;
    /**
     * Ball movement stage for update: 16 none, 32 rolling down the lane, 48 pin view.
     */
    int phase;
    int splitCount;
    /**
     * Set to 3 after a strike and 2 after a spare, and lowered by one on a miss or with the front
     * pin down and more than one pin left; never below 0.
     */
    int ballsLeft;
    int strikeCount;
    int spareCount;
    int bounceCount;
    int shakeXAmp;
    int shakeYAmp;
    /**
     * Slide of the message portrait: 16 in, 48 held, 32 out, 64 done.
     */
    int stepState;
    int stepProgress;
    int pinDeltas[];
    boolean landed;
    /**
     * True for pins knocked over or out of play; inactive pins stay true.
     */
    boolean pinDown[];
    /**
     * Ten (x, y) pin positions in 16.16, reset to the rack by resetState.
     */
    int pinPos[] = new int[20];
    int pinSlots[];
    int pinRot[];
    int pinVel[];
    /**
     * Ten (x, y) pin speeds, damped each tick until they reach exactly 0.
     */
    int pinSpeed[] = new int[20];
    String message;
    int messageIdx;
    /**
     * Pins taking part in the current roll; pins knocked by a first ball are made inactive for the
     * second.
     */
    boolean pinActive[];
    /**
     * Starting depth of the roll (120000, or 125000 in attract) and the base for the ball sprite
     * frame.
     */
    int targetY;
    int timer;
    int targetSway;
    /**
     * Direction of the power meter's swing, +1 or -1, flipped at each end.
     */
    int powerDir;


}
