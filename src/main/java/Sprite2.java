/*
 * Holds one sprite: its animation frames, a position in 10-bit fixed point, and a hit box inset
 * from the drawn image. The constructor registers most sprites in RaceScreen.instance.sprites.
 * animate steps frames and drifts by velocity. update runs per-type logic against
 * RaceScreen.instance.cars through findCollidingIndex and collidesWith. Type 1 adds drag to cars,
 * type 6 makes cars jump, and type 7 is knocked about by cars and solid tiles until hitsLeft runs
 * out and it removes itself. paint draws the current frame relative to a caller-supplied origin.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 {

    /**
     * Whole-pixel position, rebuilt from fixedX/fixedY by shifting out the 10 fractional bits
     * after each move.
     */
    public int x;

    public int y;

    public int type;

    public int width;

    public int height;

    /**
     * Added to x and y both when drawing and when building the hit box; the default constructor
     * path centres the sprite on x,y.
     */
    public int offsetX;

    public int offsetY;

    /**
     * Per-step displacement in fixed-point units, added to fixedX/fixedY.
     */
    public int velocityX;

    public int velocityY;

    public int frameIndex;

    /**
     * For type 7 it caps the random speed loss per update and is compared with 1333 and 1000 to
     * pick hit and destruction behaviour; for type 1 it is compared with a car index.
     */
    public int kind;

    /**
     * Hit-box edges relative to x,y; they stay zero until updateBounds runs.
     */
    public int left;

    public int top;

    public int right;

    public int bottom;

    public boolean active;

    public int speed;

    public int fixedX;

    public int fixedY;

    /**
     * Pixels trimmed from every side of the hit box by updateBounds.
     */
    public int inset;

    /**
     * Heading fed to Util.cos/Util.sin for type 7; type 1 uses it as a counter instead.
     */
    public int angle;

    public int frameDelay;

    public Sprite[] frames;

    /**
     * Type 7 loses one per update spent overlapping a car and one per update inside a solid tile,
     * and is destroyed at zero or below.
     */
    public int hitsLeft;

    public long lastFrameTime;

    public boolean playOnce;

    /**
     * Bounds for isInside; all start at 0, so no point counts as inside until they are set.
     */
    public static int viewLeft;

    public static int viewRight;

    public static int viewTop;

    public static int viewBottom;

    public static int viewMarginX, viewMarginY, viewWidth, viewHeight;

    public static int oilCount = 0;
    public static int counterB;

    public static int counterC;
    public static int param2;
    public static int counterE;
    public static Util util;

    /**
     * Always registers the sprite and sizes it from frames[0], so frames must be non-empty; it
     * never calls updateBounds, so the hit box stays zero-sized.
     */
    public Sprite2(Sprite[] frames) {
        this.active = true;
        this.frames = frames;
        RaceScreen.instance.sprites.add(this);
        this.width = frames[0].width;
        this.height = frames[0].height;
    }

    public Sprite2(Sprite[] frames, final int type, final int x, final int y, final int inset) {
        this.active = true;
        this.frames = frames;
        // Type 8 sprites are built but never added to the shared sprite list.
        if (type != 8) {
            RaceScreen.instance.sprites.add(this);
        }
        this.width = frames[0].width;
        this.height = frames[0].height;
        this.type = type;
        this.x = x;
        this.y = y;
        switch (type) {
            // Type 6 falls through to 5, so both skip the centring offsets and are drawn from
            // their top-left corner.
            case 6: {}
            case 5: {
                break;
            }
            case 7: {
                // Type 7 starts with 8 hits and takes its inset from the caller.
                this.hitsLeft = 8;
                this.inset = inset;
                this.kind = Util.random(500);
                break;
            }
            default: {
                this.velocityX = 0;
                this.velocityY = 0;
                // Centres the sprite: width 20 gives offsetX -10.
                this.offsetX = -(this.width / 2);
                this.offsetY = -(this.height / 2);
                this.frameIndex = 0;
                if (type == 13) {
                    this.inset = Util.random(3);
                    break;
                }
                break;
            }
        }
        this.lastFrameTime = Util.timeMillis;
        // positions are kept in fixed point with 10 fractional bits
        this.fixedX = this.x << 10;
        this.fixedY = this.y << 10;
        // Bounds depend on offsets and inset, so this call has to come after the switch sets them.
        this.updateBounds();
    }

    public final void removeFromWorld() {
        RaceScreen.instance.sprites.remove(this);
    }

    /**
     * Steps the frame at most once every 100 time units of Util.timeMillis. A sprite that does not
     * play once wraps its frame index; one that plays once runs past the last frame and then turns
     * inactive.
     */
    public final void animate() {
        this.frameDelay = 100;
        if (Util.timeMillis - this.lastFrameTime >= this.frameDelay) {
            if (!this.playOnce) {
                // With 4 frames, index 3 wraps to 0.
                this.frameIndex = ++this.frameIndex % this.frames.length;
            } else {
                ++this.frameIndex;
            }
            this.lastFrameTime = Util.timeMillis;
            // For a play-once sprite the index reaches frames.length here, and the sprite also
            // lowers Tank.activeCount when it deactivates.
            if (this.playOnce && this.frameIndex == this.frames.length) {
                --Tank.activeCount;
                this.active = false;
            }
        }
        // Movement is applied on every call, even when no frame step is due.
        this.fixedX += this.velocityX;
        this.fixedY += this.velocityY;
        this.x = this.fixedX >> 10;
        this.y = this.fixedY >> 10;
    }

    public void update() {
        switch (this.type) {
            case 6: {
                int carIndex;
                // Type 6 starts the first overlapping car jumping at that car's current speed2,
                // and only while the sprite lies inside the static bounds.
                if (isInside(this.x, this.y) && (carIndex = this.findCollidingIndex()) != -1) {
                    RaceScreen.instance.cars[carIndex].startJump(RaceScreen.instance.cars[carIndex].speed2);
                    break;
                }
                break;
            }
            case 1: {
                if (isInside(this.x, this.y)) {
                    ++this.angle;
                    int carIndex;
                    // A car is slowed only if it is not jumping and its speed2 is over 2000. The
                    // car whose index equals kind is also spared until angle reaches 10, which
                    // takes 10 in-view updates.
                    if ((carIndex = this.findCollidingIndex()) != -1 && !RaceScreen.instance.cars[carIndex].jumping && (carIndex != this.kind || this.angle >= 10) && RaceScreen.instance.cars[carIndex].speed2 > 2000) {
                        RaceScreen.instance.cars[carIndex].extraDrag = 20000;
                    }
                    break;
                }
                break;
            }
            case 7: {
                int carIndex = this.findCollidingIndex();
                int puff = 0;
                // Jumping cars pass over type 7 without touching it.
                if (carIndex != -1 && !RaceScreen.instance.cars[carIndex].jumping) {
                    if (RaceScreen.instance.cars[carIndex].isPlayer) {
                        Sprite.playTrack(10, false);
                    }
                    // The first hit from a car that has not finished switches on playOnce, so
                    // animate() plays the frames once and then deactivates the sprite.
                    if (!this.playOnce && !RaceScreen.instance.cars[carIndex].finished) {
                        this.playOnce = true;
                    }
                    // puff is set when the car's speed2 beats a Util.random(3500) draw.
                    if (RaceScreen.instance.cars[carIndex].speed2 > Util.random(3500)) {
                        puff = 1;
                    }
                    if (this.kind == 1333) {
                        // Speed2 2000 adds 3000 to this sprite, halves the car to 1000, and puts
                        // the car back at its previous position.
                        this.speed += RaceScreen.instance.cars[carIndex].speed2 + RaceScreen.instance.cars[carIndex].speed2 / 2;
                        RaceScreen.instance.cars[carIndex].speed2 /= 2;
                        RaceScreen.instance.cars[carIndex].fixedX = RaceScreen.instance.cars[carIndex].prevX;
                        RaceScreen.instance.cars[carIndex].fixedY = RaceScreen.instance.cars[carIndex].prevY;
                    } else if (this.kind == 1000) {
                        this.speed += RaceScreen.instance.cars[carIndex].speed2 + RaceScreen.instance.cars[carIndex].speed2 / 2;
                        RaceScreen.instance.cars[carIndex].speed2 -= Util.random(200);
                    } else {
                        // Other kinds take twice the car's speed2 (2000 becomes 4000), and the car
                        // keeps its speed.
                        this.speed += RaceScreen.instance.cars[carIndex].speed2 << 1;
                    }
                    --this.hitsLeft;
                    this.angle = RaceScreen.instance.cars[carIndex].travelAngle + Util.nextRandom() % 20;
                    // Caps the new heading at 360 and folds a negative remainder positive:
                    // travelAngle 350 plus 15 gives 360.
                    this.angle = Math.abs(Math.min(this.angle, 360));
                }
                // A solid tile costs a hit, snaps the sprite to the reported edge point (a
                // vertical edge takes priority), and then bounces it.
                if (RaceScreen.instance.isSolid(this.fixedX, this.fixedY)) {
                    --this.hitsLeft;
                    final int side = RaceScreen.instance.checkTileCollision(this.velocityX, this.velocityY, this.fixedX, this.fixedY, this.angle, this.fixedX - this.velocityX, this.fixedY - this.velocityY);
                    if (RaceScreen.verticalEdgeHit != null) {
                        this.fixedX = RaceScreen.verticalEdgeHit[0] << 10;
                        this.fixedY = RaceScreen.verticalEdgeHit[1] << 10;
                    } else if (RaceScreen.horizontalEdgeHit != null) {
                        this.fixedX = RaceScreen.horizontalEdgeHit[0] << 10;
                        this.fixedY = RaceScreen.horizontalEdgeHit[1] << 10;
                    }
                    // Keeps the larger half, so 7 becomes 4.
                    this.speed -= this.speed / 2;
                    switch (side) {
                        case -4:
                        case -3:
                        case -2:
                        case -1: {
                            // Negative sides reverse the heading; the other listed sides set fixed
                            // diagonal headings depending on the incoming angle.
                            this.angle -= 180;
                            break;
                        }
                        case 1: {
                            if (this.angle > 270) {
                                this.angle = 45;
                                break;
                            }
                            this.angle = 135;
                            break;
                        }
                        case 2: {
                            if (this.angle < 180) {
                                this.angle = 135;
                                break;
                            }
                            this.angle = 225;
                            break;
                        }
                        case 5: {
                            if (this.angle > 180) {
                                this.angle = 315;
                                break;
                            }
                            this.angle = 45;
                            break;
                        }
                        case 6: {
                            if (this.angle > 90) {
                                this.angle = 225;
                                break;
                            }
                            this.angle = 315;
                            break;
                        }
                    }
                    // Needed because subtracting 180 can leave a negative angle.
                    this.angle = Util.normalizeAngle(this.angle);
                }
                if (this.speed != 0) {
                    // Friction applies only while moving; the clamp below stops it going negative.
                    this.speed -= Util.random(this.kind);
                }
                if (this.speed <= 0) {
                    this.speed = 0;
                }
                // Speed is also capped by a fresh Util.random(9000) draw each update.
                this.speed = Math.min(this.speed, Util.random(9000));
                this.velocityX = Util.mulFixed(this.speed, Util.cos(this.angle));
                // Sine is negated because screen y grows downward.
                this.velocityY = Util.mulFixed(this.speed, -Util.sin(this.angle));
                this.fixedX += this.velocityX;
                this.fixedY += this.velocityY;
                this.x = this.fixedX >> 10;
                this.y = this.fixedY >> 10;
                if (puff != 0) {
                    Tank.spawnEffect(this, 1, true, true, this.velocityX, this.velocityY, false);
                }
                if (this.hitsLeft <= 0) {
                    if (this.kind == 1333) {
                        Tank.spawnEffect(this, 10, false, false, this.velocityX, this.velocityY, false);
                        RaceScreen.instance.spawnItem(1, this.x, this.y, true);
                        RaceScreen.instance.spawnItem(1, this.x + 10, this.y + 10, true);
                    }
                    // This is a separate if, so kind 1333 also reaches the else branch and spawns
                    // effect 2 as well.
                    if (this.kind == 1000) {
                        Tank.spawnEffect(this, 5, false, false, this.velocityX, this.velocityY, false);
                        RaceScreen.instance.spawnItem(2, this.x, this.y, true);
                        RaceScreen.instance.spawnItem(2, this.x + 5, this.y + 5, true);
                    } else {
                        Tank.spawnEffect(this, 2, true, true, this.velocityX, this.velocityY, false);
                    }
                    // Removal only drops the sprite from the list; active is not cleared.
                    this.removeFromWorld();
                    break;
                }
                break;
            }
            case 8: {}
            case 5: {
                break;
            }
        }
    }

    public void paint(final Graphics graphics, final int originX, final int originY) {
        // A negative frameIndex hides the sprite.
        if (this.frameIndex < 0) {
            return;
        }
        // x 100, offsetX -10 and originX -40 draw at 50.
        this.frames[this.frameIndex].draw(graphics, this.x + this.offsetX + originX, this.y + this.offsetY + originY);
    }

    public final int findCollidingIndex() {
        // Returns the first overlapping car in array order, so a car with a lower index wins ties.
        for (int i = 0; i < RaceScreen.instance.cars.length; ++i) {
            if (this.collidesWith(RaceScreen.instance.cars[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * inset shrinks the hit box evenly on every side: width 20 with inset 3 gives a span of 14.
     */
    public final void updateBounds() {
        this.left = this.offsetX + this.inset;
        this.top = this.offsetY + this.inset;
        // Centred width 20 with inset 3 gives left -7 and right 7.
        this.right = this.width + this.offsetX - this.inset;
        this.bottom = this.height + this.offsetY - this.inset;
    }

    public static final boolean isInside(final int px, final int py) {
        // Comparisons are strict, so a point on a bound counts as outside.
        return px > Sprite2.viewLeft && px < Sprite2.viewRight && py > Sprite2.viewTop && py < Sprite2.viewBottom;
    }

    public final boolean collidesWith(final Sprite2 sprite2) {
        // Boxes that only touch edges do not collide: right edge 10 against left edge 10 fails.
        return this.x + this.left < sprite2.x + sprite2.right && this.x + this.right > sprite2.x + sprite2.left && this.y + this.top < sprite2.y + sprite2.bottom && this.y + this.bottom > sprite2.y + sprite2.top;
    }
}
