/*
 * Simulates one racer, either driven by the player's keys or steered toward waypoints, and draws
 * it with its shadow and nitro flame. update is the per-frame entry point. It counts a lap once
 * the racer has gone round the waypoint loop and crossed the lap line, moves the target to the
 * next waypoint, and pushes the racer out of solid tiles. It then turns key input into thrust and
 * turning and calls applyMovement, which also steers non-player racers. Each position is kept both
 * as whole pixels (x, y) and shifted left by 10 (fixedX, fixedY). The travel direction lags behind
 * the heading, and that lag produces drifting. Smoke and explosions come from the shared
 * RaceScreen effect pool, limited by the static activeCount. A Tank can only be built once
 * RaceScreen.instance exists.
 */
import javax.microedition.lcdui.Graphics;

public final class Tank extends Sprite2 {
    /**
     * Indexed by Util.currentLevel, so the level must stay in 0..17. Non-player racers start with this
     * many hit points, and the player always starts with 100.
     */
    public static final int[] healthByLevel = {30, 30, 30, 30, 40, 40, 40, 40, 40, 50, 50, 60, 60, 60, 70, 70, 100, 100};
    /**
     * Set once, when takeDamage brings hit points to zero or below.
     */
    public boolean dying;
    public long[] lapTimes;
    public long bestLapTime;
    public long lapTime;
    public long stunStart;
    public long lapStart;
    public long clock;
    public long finishTime;
    public long nitroStart;
    public long lastDamageTime;
    public int extraDrag;
    public int prevExtraDrag;
    public int prevAngleError;
    /**
     * Gets the same turn steps as heading but is never normalized, so subtracting rawTravelAngle
     * gives the true angle between them even when heading wraps past 0 or 360.
     */
    public int rawHeading;
    public int heading;
    public int turnRate;
    public int turnBoost;
    public int topSpeed;
    public int nitroBoost;
    public int bonusSpeed;
    /**
     * Current speed in fixed point. applyMovement clamps it to 0..topSpeed + bonusSpeed +
     * nitroBoost.
     */
    public int speed2;
    public int angleError;
    public int rank;
    public int prevRank;
    public int baseDrag;
    /**
     * Unwrapped partner of travelAngle, used the same way as rawHeading.
     */
    public int rawTravelAngle;
    public int travelAngle;
    public int thrust;
    public int turnStep;
    public int thrustPower;
    public int brakeForce;
    public int frameCount;
    public int laps;
    public int stepY;
    public int stepX;
    public int targetY;
    public int targetX;
    /**
     * Manhattan distance in fixed point from the position to the current waypoint target.
     */
    public int targetDistance;
    public int prevY;
    public int prevX;
    public int stunDuration;
    public int waypointIndex;
    public int wallFrames;
    public int bounceCount;
    public int hitPoints;
    public int senseRange;
    public int nitros = 10;
    public int model;
    public int carIndex;
    public int place = 3;
    public int pathProgress;
    public int jumpHeight;
    public int jumpSpeed;
    public int pushX;
    public int pushY;
    public int shotDelay = Util.toFixed(40);
    public boolean lapCheckArmed;
    public boolean aggressive;
    public boolean inactive;
    public boolean isPlayer;
    public boolean finished;
    public boolean wasOnWall;
    public boolean onWall;
    public boolean frozen;
    public boolean jumping;
    public boolean forcedMove;
    public int forceX;
    public int forceY;
    public boolean finishing;
    public boolean invulnerable;
    /**
     * Shared by every racer. Effects are spawned only while this is below 100.
     */
    public static int activeCount;
    public int exhaustAngle;
    public int exhaustX;
    public int exhaustY;

    public Tank(Sprite[] frames, int startX, int startY, boolean player, int carIndex) {
        super(frames);
        // Moves the draw origin so the sprite is centred on x, y.
        offsetX = -width / 2;
        offsetY = -width / 2;
        // One slot per lap. laps indexes it and stops growing once it reaches lapCount, because
        // the racer is then finished and inactive.
        lapTimes = new long[RaceScreen.instance.lapCount];
        this.x = startX;
        this.y = startY;
        // positions are kept in 10-bit fixed point
        fixedX = startX << 10;
        fixedY = startY << 10;
        hitPoints = 100;
        if (!player) {
            // Non-player health comes from the level table, so Util.currentLevel must be a valid
            // index.
            hitPoints = healthByLevel[Util.currentLevel];
        }

        isPlayer = player;
        prevX = startX;
        prevY = startY;
        this.carIndex = carIndex;
        model = Util.carModelByCar[carIndex];
        // Non-player racers turn 5 degrees per step faster than the player would with the same
        // model.
        turnRate = player ? Util.turnRates[model] : Util.turnRates[model] + 5;
        // Non-player racers get extra thrust of 10 per level, with the level clamped to 3..9.
        // Level 0 adds 30, level 5 adds 50 and level 12 adds 90.
        thrustPower = Util.toFixed(Util.thrustBase[model] + (player ? 0 : Math.max(Math.min(Util.currentLevel, 9), 3) * 10));
        brakeForce = Util.toFixed(Util.thrustBase[model]);
        // A smaller drag makes the travel direction catch up with the heading faster in
        // applyMovement, so non-player racers from level 3 on drift less.
        baseDrag = !player && Util.currentLevel >= 3 ? Util.dragTable[model] / 2 : Util.dragTable[model];
        // Non-player top speed gets 15 per clamped level, for example 45 at level 1 and 135 at
        // level 15.
        topSpeed = Util.toFixed(Util.topSpeedTable[model] + (player ? 0 : Math.max(Math.min(Util.currentLevel, 9), 3) * 15));
        this.active = true;
        inset = Util.toFixed(3);
        isPlayer = player;
        // A coin flip that decides whether this racer fires nitro whenever it is ranked behind the
        // player.
        aggressive = Math.abs(Util.nextRandom()) % 2 == 0;
        this.updateBounds();
    }

    public final boolean crossesLapLine() {
        // Tests whether the segment moved this frame crosses the lap line.
        // Any intersection counts, whatever the direction of travel.
        int[] crossing = Util.lineIntersect(prevX >> 10, prevY >> 10, x, y, RaceScreen.lapLineX[0], RaceScreen.lapLineY[0], RaceScreen.lapLineX[1], RaceScreen.lapLineY[1]);
        // Any non-null result from lineIntersect counts as a crossing.
        return crossing != null;
    }

    public final void startJump(int amount) {
        // A jump only starts above this speed. A jump already running keeps its first jumpSpeed.
        if (speed2 > Util.toFixed(4048)) {
            // The lift is capped at toFixed(2200), whatever amount is passed in.
            int lift = Math.min(amount, Util.toFixed(2200));
            if (!jumping) {
                jumping = true;
                jumpSpeed = lift;
            }

        }
    }

    public final void fireNitro() {
        // Firing needs a nitro left, no boost already running and an active racer. nitroBoost then
        // raises the speed cap in applyMovement and steer until it is cleared 3000 ms later in
        // update.
        if ((nitros > 0 & nitroBoost == 0) && !inactive) {
            if (isPlayer) {
                // Only the player's nitro plays a sound.
                Sprite.playTrack(16, false);
            }

            --nitros;
            nitroBoost = Util.toFixed(2000);
            nitroStart = Util.timeMillis;
        }
    }

    public final void update() {
        forcedMove = false;
        // Waypoint capture radius: 80 for the player. Non-player racers use 15, or 40 while
        // extraDrag is non-zero.
        senseRange = isPlayer ? Util.toFixed(80) : (extraDrag == 0 ? Util.toFixed(15) : Util.toFixed(40));
        ++frameCount;
        prevRank = rank;
        rank = RaceScreen.instance.getRank(carIndex);
        // A larger rank value than the player's earns a catch-up speed bonus.
        if (!isPlayer && rank > RaceScreen.instance.playerTank.rank) {
            // The bonus is 15 per level, using at least level 3. It widens the speed cap in
            // applyMovement and steer.
            bonusSpeed = Util.toFixed(Math.max(Util.currentLevel, 3) * 15);
        }

        // lapCheckArmed is set only when the waypoint index wraps. A lap counts once the racer
        // has done the whole waypoint loop and also crosses the line.
        if (lapCheckArmed && crossesLapLine()) {
            lapCheckArmed = false;
            if (laps != 0) {
                // bestLapTime keeps the shortest lap time seen. The first lap has no earlier
                // value to compare, so it is taken as is.
                bestLapTime = Math.min(lapTime, bestLapTime);
            } else {
                bestLapTime = lapTime;
            }

            // laps is the zero-based index of the lap that just ended.
            lapTimes[laps] = lapTime;
            if (this.isPlayer) {
                RaceScreen.messageTimer = 40;
                RaceScreen.lapTimeText = Util.formatTime(lapTime);
            }

            ++laps;
            lapStart = clock;
            // After the last lap the racer records its rank in place, joins the finishers
            // once and stops, with finishTime marking when.
            if (laps == RaceScreen.instance.lapCount) {
                finishing = true;
                // finishing is true only while getRank runs for the final place.
                place = RaceScreen.instance.getRank(carIndex);
                finishing = false;
                finished = true;
                RaceScreen.instance.finishers.addElement(this);
                this.inactive = true;
                finishTime = clock;
            }
        }

        // A waypoint counts as reached when both the x and y distances are within senseRange,
        // shifted into the same 10-bit scale as the positions.
        if (Math.abs(fixedX - targetX) < senseRange << 10 && Math.abs(fixedY - targetY) < senseRange << 10) {
            ++waypointIndex;
            ++pathProgress;
            // Going past the last waypoint wraps to 0 and arms the lap check, so that crossing the
            // lap line alone never counts a lap.
            if (waypointIndex > RaceScreen.instance.waypointCount - 1) {
                lapCheckArmed = true;
                waypointIndex = 0;
            }

            // Targets always come from waypoint row 0.
            targetX = RaceScreen.instance.waypointX[0][waypointIndex] << 10;
            targetY = RaceScreen.instance.waypointY[0][waypointIndex] << 10;
        }

        wasOnWall = onWall;
        onWall = RaceScreen.instance.isSolid(fixedX, fixedY);
        thrust = 0;
        turnStep = 0;
        forceX = 0;
        forceY = 0;
        if (onWall) {
            Sprite.playTrack(10, false);
            this.takeDamage(1);
            extraDrag = 0;
            RaceScreen.verticalEdgeHit = null;
            RaceScreen.horizontalEdgeHit = null;
            // The collision call may fill verticalEdgeHit or horizontalEdgeHit. They are cleared
            // first so that a stale point from an earlier call is never used.
            int side = RaceScreen.instance.checkTileCollision(stepX, stepY, fixedX, fixedY, heading, prevX, prevY);
            if (RaceScreen.verticalEdgeHit != null) {
                // A hit point found on a vertical edge takes priority over one on a horizontal
                // edge.
                fixedX = RaceScreen.verticalEdgeHit[0] << 10;
                fixedY = RaceScreen.verticalEdgeHit[1] << 10;
            } else if (RaceScreen.horizontalEdgeHit != null) {
                fixedX = RaceScreen.horizontalEdgeHit[0] << 10;
                fixedY = RaceScreen.horizontalEdgeHit[1] << 10;
            }

            forcedMove = true;
            int force = Util.toFixed(2048);
            int offset = Util.toFixed(2048);
            // The tile bounds are static and are shifted in place here, so they match the position
            // scale only after these lines.
            RaceScreen.tileLeft <<= 10;
            RaceScreen.tileTop <<= 10;
            RaceScreen.tileRight <<= 10;
            RaceScreen.tileBottom <<= 10;
            // negative sides are tile corners, positive ones are tile edges
            switch (side) {
                // Edge cases nudge the racer back by offset, then turn it and push it along the
                // edge, with the direction chosen by heading. For example, side 2 with heading 300
                // gives turnStep -20 and forceY = +force.
                case 2:
                    fixedX -= offset;
                    if (heading > 270) {
                        turnStep = -20;
                        forceY = force;
                    } else {
                        turnStep = 20;
                        forceY = -force;
                    }
                    break;
                case 5:
                    fixedX += offset;
                    if (heading < 180) {
                        turnStep = -20;
                        forceY = -force;
                    } else {
                        turnStep = 20;
                        forceY = force;
                    }
                    break;
                case 6:
                    fixedY += offset;
                    if (heading > 90) {
                        turnStep = 20;
                        forceX = -force;
                    } else {
                        turnStep = -20;
                        forceX = force;
                    }
                    break;
                case 1:
                    fixedY -= offset;
                    if (heading > 270) {
                        turnStep = 20;
                        forceX = force;
                    } else {
                        turnStep = -15;
                        forceX = -force;
                    }
                    break;
                default:
                    break;
                // Corner cases put the racer two offsets outside that corner diagonally, instead
                // of nudging it.
                case -1:
                    fixedX = RaceScreen.tileLeft - offset * 2;
                    fixedY = RaceScreen.tileTop - offset * 2;
                    break;
                case -2:
                    fixedX = RaceScreen.tileRight + offset * 2;
                    fixedY = RaceScreen.tileTop - offset * 2;
                    break;
                case -3:
                    fixedX = RaceScreen.tileRight + offset * 2;
                    fixedY = RaceScreen.tileBottom + offset * 2;
                    break;
                case -4:
                    fixedX = RaceScreen.tileLeft - offset * 2;
                    fixedY = RaceScreen.tileBottom + offset * 2;
            }

            pushX = 0;
            pushY = 0;
            // Contact with a wall kills all speed and any leftover push.
            speed2 = 0;
            // A bounce is counted and an effect spawned only on the first frame of contact. Frames
            // spent staying on the solid area raise wallFrames instead.
            if (!wasOnWall) {
                // Sparks need a step whose |x| + |y| is above toFixed(1365), so a slow scrape
                // gives none.
                if (!finished && Math.abs(stepX) + Math.abs(stepY) > Util.toFixed(1365)) {
                    spawnEffect(this, 2, true, true, stepX, stepY, false);
                }

                ++bounceCount;
                wallFrames = 0;
            } else {
                ++wallFrames;
            }
        }

        // The race clock does not run during the first 3300 ms of a starting race, and it stops
        // for good once the racer finishes.
        if (!finished && (!RaceScreen.instance.raceStarting || Util.timeMillis - RaceScreen.instance.raceStartTime >= 3300L)) {
            clock += Util.frameStep;
            lapTime = clock - lapStart;
        }

        if (isPlayer && !this.inactive) {
            // Bits 8 and 16 turn in opposite directions, bit 4 brakes and bits 32 or 2 fire. While
            // jumping, no turning, braking or thrust applies.
            if ((Util.inputKeys & 8) != 0 && !jumping) {
                turnStep = turnRate + turnBoost;
            } else if ((Util.inputKeys & 16) != 0 && !jumping) {
                turnStep = -(turnRate + turnBoost);
            }

            if ((Util.inputKeys & 4) != 0 && !jumping) {
                thrust += -brakeForce;
            }

            if (!jumping) {
                thrust += thrustPower;
            }

            // Nitro can be fired while jumping, because fireNitro does not check jumping.
            if ((Util.inputKeys & 32) != 0 | (Util.inputKeys & 2) != 0) {
                fireNitro();
            }
        }

        applyMovement();
        // Rounds heading down to a multiple of 18, the same step as the 20 sprite frames, then
        // adds 4. Heading 100 gives 90, then 94.
        exhaustAngle = heading / 18 * 18;
        exhaustAngle = Util.normalizeAngle(exhaustAngle + 4);
        // The exhaust point sits behind the car, opposite the exhaust angle.
        exhaustX = Util.mulFixed(-Util.toFixed(10) << 10, Util.cos(exhaustAngle)) >> 10;
        exhaustY = Util.mulFixed(-Util.toFixed(10) << 10, -Util.sin(exhaustAngle)) >> 10;
        // Keeps the racer inside the map before the pixel position is taken from it.
        fixedX = Math.max(0, Math.min(fixedX, RaceScreen.instance.mapWidth << 10));
        fixedY = Math.max(0, Math.min(fixedY, RaceScreen.instance.mapHeight << 10));
        this.x = fixedX >> 10;
        this.y = fixedY >> 10;
        // Exhaust puffs appear only for the player, once every 30 race frames, above speed
        // toFixed(660).
        if (RaceScreen.instance.frameCounter % 30 == 0 && speed2 > Util.toFixed(660) && isPlayer) {
            spawnEffect(this, -1, true, false, x + exhaustX, y + exhaustY - (jumpHeight >> 10), true);
        }

        int smokeThreshold = 50;
        if (!isPlayer) {
            // The player smokes below 50 hit points. For non-player racers the threshold is scaled
            // from their starting health for the level.
            smokeThreshold = Util.mulFixed(51200, Util.fixedDiv(healthByLevel[Util.currentLevel] << 10, 102400)) >> 10;
        }

        // Smoke interval is hitPoints / 3 clamped to 5..18 frames. With 30 hit points a puff comes
        // every 10 frames, and at zero or below every 5, with three puffs.
        if (hitPoints < smokeThreshold && !finished && frameCount % Math.min(18, Math.max(5, hitPoints / 3)) == 0) {
            int puffs = 1;
            if (hitPoints <= 0) {
                puffs = 3;
            }

            spawnEffect(this, puffs, true, false, stepX, stepY, false);
        }

        // Turns heading into one of 20 frames of 18 degrees. The check below folds a result of 20
        // back to 0 in case normalizing gives 360.
        frameIndex = Util.normalizeAngle(360 - heading + 280) / 18;
        if (frameIndex == 20) {
            frameIndex = 0;
        }

        // frozen stays in force only from when it is set until this line, so it must be set again
        // before each applyMovement in which turning should stop.
        frozen = false;
        if (nitroBoost != 0) {
            // The boost from fireNitro lasts 3000 ms from nitroStart. The return skips the smoke
            // trail on the frame it ends.
            if (Util.timeMillis - nitroStart >= 3000L) {
                nitroBoost = 0;
                return;
            }

            // Nitro smoke appears every other frame at speed toFixed(2000) or more, and only while
            // the racer's position passes isInside.
            if (activeCount < 100 && frameCount % 2 == 0 && speed2 >= Util.toFixed(2000) && isInside(this.x, this.y)) {
                ++activeCount;
                Sprite2 smoke;
                (smoke = findFreeEffect()).frames = RaceScreen.instance.smokeImages;
                smoke.x = x + exhaustX;
                smoke.y = y + exhaustY - (jumpHeight >> 10);
                smoke.fixedX = smoke.x << 10;
                smoke.fixedY = smoke.y << 10;
                smoke.active = true;
                smoke.velocityX = 0;
                smoke.velocityY = 0;
                smoke.playOnce = true;
                smoke.frameIndex = 0;
                return;
            }
        }

    }

    /**
     * Returns the first inactive effect slot. When all are in use, slot 0 is reused, so an effect
     * there is restarted.
     */
    public static final Sprite2 findFreeEffect() {
        int index = 0;

        while (true) {
            while (index < RaceScreen.instance.effects.length) {
                // Only an inactive slot is returned from this scan. The outer loop never goes
                // round a second time, because the line below returns.
                if (!RaceScreen.instance.effects[index].active) {
                    return RaceScreen.instance.effects[index];
                }

                ++index;
            }

            return RaceScreen.instance.effects[0];
        }
    }

    public static final void spawnEffect(Sprite2 source, int count, boolean mixExplosions, boolean scatter, int valueX, int valueY, boolean atPoint) {
        // a count of -1 spawns a single smoke puff
        boolean smokeOnly = false;
        if (count == -1) {
            smokeOnly = true;
        }

        // Negative counts use their magnitude. -1 gives one particle, with smokeOnly set.
        int total = Math.abs(count);
        if (isInside(source.x, source.y) && activeCount < 100) {
            int n = 0;

            while (n < total) {
                if (activeCount >= 100) {
                    return;
                }

                ++activeCount;
                // Java's % keeps the sign of nextRandom, so each offset lies strictly between
                // -2*total and 2*total. With total 4 that is -7..7 pixels.
                int jitterX = Util.nextRandom() % (total << 1);
                int jitterY = Util.nextRandom() % (total << 1);
                Sprite2 actor = findFreeEffect();
                // Odd-numbered particles use explosion frames, and so does every particle when
                // mixExplosions is set, except in the smoke-only case.
                if (n % 2 == 1 || mixExplosions) {
                    if (smokeOnly) {
                        actor.frames = RaceScreen.instance.smokeImages;
                    } else {
                        actor.frames = RaceScreen.instance.explosionImages;
                    }
                } else {
                    actor.frames = RaceScreen.instance.smokeImages;
                }

                actor.velocityX = 0;
                actor.velocityY = 0;
                actor.x = source.x + jitterX;
                actor.y = source.y + jitterY;
                // With atPoint, valueX and valueY are a pixel position. Otherwise, when scatter is
                // set, they are a base velocity.
                if (atPoint) {
                    actor.x = valueX;
                    actor.y = valueY;
                }

                actor.fixedX = actor.x << 10;
                actor.fixedY = actor.y << 10;
                actor.active = true;
                // Start frames step back by one per particle, 0, -1, -2 and so on, so a burst does
                // not animate in lockstep.
                actor.frameIndex = -n;
                actor.playOnce = true;
                if (scatter) {
                    // Scale factor in 512..1023, applied to half the given velocity, plus a random
                    // spread on each axis.
                    int factor = Math.abs(Util.nextRandom()) % 512 + 512;
                    int spreadX = Util.nextRandom() % Util.toFixed(2063);
                    int spreadY = Util.nextRandom() % Util.toFixed(2063);
                    actor.velocityX = Util.mulFixed(valueX >> 1, factor) + spreadX;
                    actor.velocityY = Util.mulFixed(valueY >> 1, factor) + spreadY;
                }

                ++n;
            }
        }

    }

    public final void takeDamage(int amount) {
        // Damage is ignored at zero hit points or after finishing, so the death effects below run
        // only once.
        if (hitPoints > 0 && !finished) {
            hitPoints -= amount;
            if (hitPoints <= 0) {
                dying = true;
                removeFromWorld();
                // Drops item 0 at the sprite's top-left corner.
                RaceScreen.instance.spawnItem(0, x - width / 2, y - width / 2, false);
                int burst = Util.toFixed(8000);

                // Ten bursts 36 degrees apart cover the full circle, with four particles each, up
                // to the limit of 100 active effects.
                for (int i = 0; i < 10; ++i) {
                    int angle = 36 * i;
                    int vx = Util.mulFixed(burst, Util.sin(angle));
                    int vy = Util.mulFixed(burst, -Util.cos(angle));
                    spawnEffect(this, 4, true, true, vx, vy, false);
                }

                if (isPlayer) {
                    Sprite.playTrack(12, false);
                }
            }
        }

    }

    /**
     * The racer stays inactive until applyMovement sees that duration ms have passed since
     * stunStart. Any running nitro is cancelled.
     */
    public final void stun(int duration) {
        this.stunStart = Util.timeMillis;
        this.inactive = true;
        nitroBoost = 0;
        stunDuration = duration;
    }

    public final void aimAtTarget() {
        // Uses the same 360 - angleBetween convention as steer, so the heading points straight at
        // the current target.
        this.setHeading(360 - Util.angleBetween(fixedX, fixedY, targetX, targetY));
    }

    /**
     * Setting all four angles to the same value makes angleError zero, so the racer moves straight
     * along the new heading with no drift.
     */
    public final void setHeading(int degrees) {
        heading = degrees;
        rawHeading = degrees;
        travelAngle = degrees;
        rawTravelAngle = degrees;
    }

    public final void applyMovement() {
        // The extra drag drains by 2000 each frame and never goes below zero.
        extraDrag = Math.max(0, extraDrag - 2000);
        if (frozen) {
            turnStep = 0;
        }

        targetDistance = Math.abs(targetY - fixedY) + Math.abs(fixedX - targetX);
        // A finished racer is never released from inactive.
        if (!this.finished && this.inactive && Util.timeMillis - this.stunStart > stunDuration) {
            this.inactive = false;
            this.active = true;
        }

        // Only non-player racers that are not stunned are steered.
        if (!isPlayer && !this.inactive) {
            this.steer();
        }

        if (!this.inactive && !this.finished) {
            speed2 += thrust;
        }

        // Rolling friction of toFixed(180) per frame above toFixed(200). While jumping, no
        // friction applies.
        if (speed2 > Util.toFixed(200) && !jumping) {
            speed2 -= Util.toFixed(180);
        }

        speed2 = Math.max(0, Math.min(speed2, topSpeed + bonusSpeed + nitroBoost));
        heading += turnStep;
        rawHeading += turnStep;
        heading = Util.normalizeAngle(heading);
        prevAngleError = angleError;
        // Drift angle between where the racer points and where it moves. Above 25 it costs
        // toFixed(250) of speed each frame.
        angleError = Math.abs(rawHeading - rawTravelAngle);
        if (angleError > 25) {
            speed2 -= Util.toFixed(250);
        }

        if (angleError > 30 && isPlayer && !onWall) {
            // Starts a fresh skid trail when a drift begins, when extraDrag has just become
            // non-zero, or after leaving a wall while a trail is shown. Otherwise points are added
            // to the current trail.
            if (prevExtraDrag == 0 && extraDrag != 0 || prevAngleError < 30 || wasOnWall && RaceScreen.instance.trailShown) {
                RaceScreen.instance.clearTrail();
                RaceScreen.instance.trailShown = true;
            }

            RaceScreen.instance.addTrailPoint(x, y, true);
            // The second trail point lies 90 degrees to the side of the travel direction.
            int sideAngle = Util.normalizeAngle(travelAngle + 90);
            int trailX = Util.mulFixed(6144, Util.sin(sideAngle)) >> 10;
            int trailY = Util.mulFixed(6144, -Util.cos(sideAngle)) >> 10;
            RaceScreen.instance.addTrailPoint(x + trailX, y + trailY, false);
        }

        prevExtraDrag = extraDrag;
        if (angleError != 0) {
            // The travel direction follows the heading by angleError / (speed * (drag + extraDrag)).
            // Faster or draggier racers therefore swing round more slowly. The floor of 100 keeps
            // the divisor non-zero, and the min stops the correction from overshooting.
            int correction = Util.fixedDiv(angleError << 10, Math.max(100, Util.mulFixed(speed2, baseDrag + extraDrag))) >> 10;
            correction = Math.min(correction, angleError);
            // Moves the travel angle toward the heading, in whichever direction closes the gap.
            if (rawHeading < rawTravelAngle) {
                correction = -correction;
            }

            travelAngle += correction;
            rawTravelAngle += correction;
        } else {
            travelAngle = heading;
            rawTravelAngle = rawHeading;
        }

        angleError = Math.abs(rawHeading - rawTravelAngle);
        travelAngle = Util.normalizeAngle(travelAngle);
        // Movement follows travelAngle, not heading. The gap between them is what produces the
        // slide.
        stepX = Util.mulFixed(speed2, Util.cos(travelAngle));
        stepY = Util.mulFixed(speed2, -Util.sin(travelAngle));
        // A finished racer below toFixed(300) stops moving completely.
        if (this.finished && speed2 < Util.toFixed(300)) {
            stepX = 0;
            stepY = 0;
        }

        // A collision push replaces the normal travel for this frame.
        if (forcedMove) {
            stepX = forceX;
            stepY = forceY;
        }

        prevX = fixedX;
        prevY = fixedY;
        if (jumping) {
            // The jump speed drops by 256 each frame, so the height rises and then falls. The jump
            // ends once the height is back at zero.
            jumpSpeed -= 256;
            jumpHeight += jumpSpeed;
            if (jumpHeight <= 0) {
                jumpHeight = 0;
                jumping = false;
            }
        }

        // The previous position is saved before moving, so crossesLapLine tests exactly this
        // frame's step.
        fixedX += stepX;
        fixedY += stepY;
        fixedX += pushX;
        fixedY += pushY;
        // push decays toward zero each frame
        int decay = Util.toFixed(512);
        if (pushX < 0) {
            pushX = Math.min(0, pushX + decay);
        } else if (pushX > 0) {
            pushX = Math.max(0, pushX - decay);
        }

        if (pushY < 0) {
            pushY = Math.min(0, pushY + decay);
        } else if (pushY > 0) {
            pushY = Math.max(0, pushY - decay);
        }

        // Cleared so that next frame's thrust is built up again from keys or steer.
        thrust = 0;
    }

    public final void steer() {
        // A larger rank value means further behind. Aggressive racers fire nitro whenever they are
        // behind the player, and every racer fires when its rank value has just risen.
        if (aggressive && rank > RaceScreen.instance.playerTank.rank) {
            fireNitro();
        }

        if (rank > prevRank) {
            fireNitro();
        }

        int targetAngle = 360 - Util.angleBetween(fixedX, fixedY, targetX, targetY);
        int difference = Math.abs(heading - targetAngle);
        if (!frozen && !jumping) {
            if (difference > turnRate + turnBoost) {
                // A difference above 250 means the short way round crosses 0/360. For heading 350
                // and target 20, target < 160 makes the heading increase past 360 rather than turn
                // back through 180.
                if (difference > 250) {
                    if (targetAngle > 200) {
                        heading -= turnRate + turnBoost;
                        rawHeading -= turnRate + turnBoost;
                    }

                    if (targetAngle < 160) {
                        heading += turnRate + turnBoost;
                        rawHeading += turnRate + turnBoost;
                    }
                } else if (heading < targetAngle) {
                    heading += turnRate + turnBoost;
                    rawHeading += turnRate + turnBoost;
                } else {
                    heading -= turnRate + turnBoost;
                    rawHeading -= turnRate + turnBoost;
                }
            } else {
                // Within one step the heading snaps to the target, and rawHeading moves by the
                // same amount so the two stay the same distance apart.
                rawHeading -= heading - targetAngle;
                heading = targetAngle;
            }
        }

        // Non-player racers accelerate only when nearly aligned with their travel direction
        // (angleError < 10) and below their speed cap.
        if (!jumping && !this.inactive && angleError < 10 && speed2 < topSpeed + bonusSpeed + nitroBoost) {
            thrust = thrustPower;
        }

    }

    public final void paint(Graphics canvas, int offsetX, int offsetY) {
        // The shadow is drawn first, 3 pixels down and to the right, and stays on the ground while
        // jumping.
        RaceScreen.instance.shadowImages[frameIndex].draw(canvas, x + this.offsetX + offsetX + 3, y + this.offsetY + offsetY + 3);
        // The skid trail is drawn only by the racer with carIndex 3.
        if (carIndex == 3 && RaceScreen.instance.trailShown) {
            RaceScreen.instance.drawTrail(canvas, offsetX, offsetY);
        }

        int lift = 0;
        if (jumping) {
            lift = -(jumpHeight >> 10);
        }

        if (nitroBoost != 0) {
            int half = RaceScreen.instance.nitroImages[0].width >> 1;
            // The flame switches between two images whenever bit 2 of clock changes.
            RaceScreen.instance.nitroImages[(int) (clock >> 2 & 1L)].draw(canvas, x + offsetX + exhaustX - half, y + offsetY + lift + exhaustY - half);
        }

        // lift raises the car image by the jump height, while the shadow above stays in place.
        this.frames[frameIndex].draw(canvas, x + this.offsetX + offsetX, y + this.offsetY + offsetY + lift);
    }

}
