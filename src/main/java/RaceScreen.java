/*
 * Runs one race on a tile map: the constructor loads images from pack "/2", then resetRace reads
 * the track from pack "/3" into a column-major tile map, waypoints, spawn points, items and tree
 * tops, and places the cars at their spawns. Each update handles keys, tests every ordered pair of
 * cars for contact, updates the sprite list, scores the result once the player's car finishes or
 * is destroyed, and moves a look-ahead camera that sets offsetX and offsetY. render then draws
 * tiles, static objects, sprites, effects, trees, HUD and overlays shifted by that offset.
 * raceState moves from 3 (waiting for a key, camera touring the waypoints) to 0 (racing) to 1
 * (finished), and 2 makes the next update reload the track. Car positions are kept in fixed point
 * with 10 fractional bits, and each tile covers 48 by 48 pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static instance points at the live screen while a race exists; loadImages writes through it,
 * and the second endRace call clears it.
 */
public final class RaceScreen extends Entity
{

    /**
     * Fade limits indexed by tile set; fadeTrail clears the trail once the low byte of trailColor
     * rises above the entry for the current level's tile set.
     */
    public static final int[] trailFadeLimits =
    {
        115, 80, 115
    };

    // tree top positions
    public int[] treeX;
    public int[] treeY;
    /**
     * Frames left before the countdown image appears. render resets it to 5 whenever the countdown
     * second changes and decrements it on every frame, so the image first shows on the sixth frame
     * of each second, when the value reaches -1.
     */
    public int countdownTicks;
    /**
     * Decremented once per update. The lap message is drawn while it is above 0, its flags only
     * above 20, and the end prompt only once it is below 0; resetRace sets it to -1.
     */
    public static int messageTimer;
    public static String lapTimeText;
    public Sprite2 playerCar;
    /**
     * One hundred effect slots, all refilled by loadTrack with inactive smoke sprites; render
     * animates every slot on each frame, so no slot may be null.
     */
    public Sprite2[] effects = new Sprite2[100];
    public ObjectList sprites = new ObjectList();
    /**
     * When not null, the whole track is pre-drawn into this image through backGraphics, and
     * drawTiles copies it instead of drawing tile by tile.
     */
    public static Image frameImage;
    public static Graphics backGraphics;
    /**
     * Set by buildResultText in point mode only when the player's car is first in the sorted
     * table.
     */
    public static boolean cupWon;
    public Sprite2[] staticObjects;
    public static RaceScreen instance;
    public int lapCount;
    public int frameCounter;
    public long raceStartTime;
    /**
     * World-to-screen shift added to every world position when drawing; update clamps it between
     * screenWidth - mapWidth and 0 so the view never leaves the map.
     */
    public int offsetX;
    public int offsetY;
    public int mapWidth;
    public int mapHeight;
    public int screenWidth = Util.screenWidth;
    public int screenHeight = Util.screenHeight;
    /**
     * Extra screen shift added to each tile drawn by drawTiles; this code never assigns it, so it
     * stays 0 unless set elsewhere.
     */
    public int clipX;
    public int clipY;
    /**
     * 3 waits for a key while the camera tours the track, 0 is racing, 1 is after the player's car
     * finished or was destroyed, 2 makes the next update call resetRace.
     */
    public int raceState;
    /**
     * Countdown second seen on the previous frame; render compares against it to notice each new
     * second and restart countdownTicks.
     */
    public int lastCountdown = -1;
    /**
     * When 1, results add a points table (view 12) and cup totals (view 17), lap times are left
     * out, and the pause key opens menu 19 instead of 11.
     */
    public static int raceMode;
    public Tank playerTank;
    /**
     * Index 0 is always the player's car; playerTank and playerCar both point at it after
     * placeCars.
     */
    public Tank[] cars;
    public Sprite[] tileImages;
    public Sprite[][] carImages;
    public Sprite[] shadowImages;
    public Sprite[] oilImages;
    public Sprite[] explosionImages;
    public Sprite[] jumpImages;
    public Sprite[] boostImages;
    public Sprite[] mineImages;
    public Sprite[] bombImages;
    public Sprite[] smokeImages;
    public Sprite[] digitImages;
    public Sprite[] countdownImages;
    public Sprite[] flagImages;
    public Sprite[] arrowImages;
    public Sprite[] nitroImages;
    public Sprite speedometerImage;
    public Sprite healthImage;
    public Sprite lapIcon;
    public Sprite treeImage;
    public Sprite finishImage;
    public Sprite destroyedImage;
    public Vector finishers = new Vector();
    public static boolean showHud;
    /**
     * True from reset until the 4000 ms countdown ends; while true, HUD drawing waits for 3300 ms
     * and the pause icon is hidden.
     */
    public boolean raceStarting;
    public boolean quitRequested;
    /**
     * Set by the first endRace call; render then draws nothing and the next update finishes
     * leaving the screen.
     */
    public boolean ended;
    public short[] spawnX;
    public short[] spawnY;
    /**
     * Waypoints held as a single row [0][n]; placeCars aims every car at element 0, and the
     * waiting camera walks them in order, wrapping at the end.
     */
    public short[][] waypointX;
    public short[][] waypointY;
    public int waypointCount;
    /**
     * Turned by 180 degrees and normalised when the track runs in reverse.
     */
    public int trackAngle;
    /**
     * Indexed [column][row] as stored in the track file; mapWidth comes from the first length and
     * mapHeight from the second, both times 48.
     */
    public byte[][] tileMap;
    public Font font;
    /**
     * While true, a menu is shown over a black screen: update forwards each frame to Menu.instance
     * and skips all race logic, and render draws only the menu.
     */
    public boolean transitioning;
    /**
     * Current trail color; fadeTrail steps it toward white and clears the trail when its low byte
     * passes the tile set's limit.
     */
    public int trailColor;
    public int trailLength;
    /**
     * Two parallel lines of up to 40 points each; addTrailPoint writes both ends of a pair before
     * advancing trailLength, and drawTrail joins consecutive points.
     */
    public int[] trailX1 = new int[40];
    public int[] trailY1 = new int[40];
    public int[] trailX2 = new int[40];
    public int[] trailY2 = new int[40];
    /**
     * When true, update calls fadeTrail every frame.
     */
    public boolean trailShown;
    /**
     * Crossing points from the last checkTileCollision call on a tile of type 5 to 8, or null when
     * that edge was not crossed or another tile was hit.
     */
    public static int[] verticalEdgeHit;
    public static int[] horizontalEdgeHit;
    /**
     * Pixel bounds of the 48-pixel tile tested by the last checkTileCollision call.
     */
    public static int tileLeft;
    public static int tileTop;
    public static int tileRight;
    public static int tileBottom;
    /**
     * Set by placeCars so the first camera update jumps straight to the look-ahead offset instead
     * of gliding there 4 pixels at a time.
     */
    public boolean needsCameraSnap;
    /**
     * Current camera lead in pixels relative to the player's car; each update moves it at most 4
     * pixels per axis toward the target lead.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera target while raceState is 3; it starts at the last waypoint and moves 8 pixels per
     * frame toward demoWaypoint.
     */
    public int demoX;
    public int demoWaypoint;
    public int demoY;
    /**
     * Negative while nothing is pending. A key press on the end screen sets it to 6, and when a
     * later update brings it to 0 menu 12 opens; every other update drives it further below 0.
     */
    public static int endCountdown;
    /**
     * The two end points of the lap line read from type-6 track records, with lapLineEnds counting
     * how many were filled.
     */
    public static int[] lapLineX;
    public static int[] lapLineY;
    public static int lapLineEnds;

    static
    {
        int wtilesVertical[][] =
        {
            {
                0, 1, 1, 1, 1, 2, 5, 5, 5, 3, 9, 9, 9, 4, 0, 5,
                6, 16, 15
            }, {
                0, 1, 1, 1, 1, 2, 5, 5, 5, 3, 9, 9, 9, 4, 6, 5,
                15, 15, 15
            }, {
                0, 1, 1, 1, 1, 2, 5, 5, 5, 3, 9, 9, 9, 4, 0, 5,
                6, 16, 15
            }
        };
        boolean wspliteVertical[][] =
        {
            {
                true, true, false, false, false, true, false, false, false, true, false, false, false, true, false, true,
                true, false, false
            }, {
                true, true, false, false, false, true, false, false, false, true, false, false, false, true, true, true,
                false, false, false
            }, {
                true, true, false, false, false, true, false, false, false, true, false, false, false, true, false, true,
                true, false, false
            }
        };
        int wtiles_horisontal[][] =
        {
            {
                0, 0, 270, 8192, 90, 0, 270, 180, 8192, 0, 8192, 180, 16384, 0, 0, 0,
                0, 270, 0
            }, {
                0, 0, 270, 8192, 90, 0, 270, 180, 8192, 0, 8192, 180, 16384, 0, 0, 0,
                0, 270, 8192
            }, {
                0, 0, 270, 8192, 90, 0, 270, 180, 8192, 0, 8192, 180, 16384, 0, 0, 0,
                0, 270, 0
            }
        };
        // The HUD starts shown, and endCountdown starts negative so no end menu is pending.
        showHud = true;
        endCountdown = -1;
    }

    /**
     * Order matters: instance is set before loadImages because loadImages writes through it, cars
     * is sized before loadImages because carImages takes its length, and pack "/2" is closed
     * before resetRace opens "/3". Any exception is printed and the screen is left partly built.
     */
    public RaceScreen()
    {
        try
        {
            font = GameView.fontLarge;
            instance = this;
            lapCount = Util.lapsByLevel[Util.currentLevel];
            Util.closePack();
            Util.openPack("/2");
            // The array length is the car count for the level; the Tank objects themselves are
            // created in loadTrack.
            cars = new Tank[Util.carCountByLevel[Util.currentLevel]];
            loadImages();
            Util.closePack();
            resetRace();
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Loads every race image from the open pack. Tiles are named by tile set and 1-based index, so
     * tile set 1 and i = 4 give "1tiles__5.png". The countdown, finish and destroyed images are
     * loaded only when string 113 is "EN"; otherwise they stay null and render falls back to drawn
     * text.
     */
    public final void loadImages()
        throws Exception
    {
        arrowImages = new Sprite[4];
        instance.tileImages = new Sprite[19];
        int level = 0;
        for (int i = 0; i < instance.tileImages.length; i++)
        {
            level = Util.tileSetByLevel[Util.currentLevel];
            // Tile set 2 takes tile 0 and tiles 14 to 18 from tile set 0 instead of its own files.
            if (level == 2 && (i == 0 || i >= 14 && i <= 18))
            {
                level = 0;
            }
            instance.tileImages[i] = new Sprite((new StringBuffer()).append(level).append("tiles__").append(i + 1).append(".png").toString());
        }

        instance.carImages = new Sprite[instance.cars.length][];
        for (int i = 0; i < instance.cars.length; i++)
        {
            instance.carImages[i] = new Sprite[20];
            level = Util.carSkinByCar[i];
            // The player's car uses the selected skin and model rather than the per-car tables;
            // carModelByCar[0] is overwritten with the chosen model before the file name is built.
            if (i == 0)
            {
                level = Util.carSkin;
            }
            Util.carModelByCar[0] = Util.carModel;
            for (int c = 0; c < 20; c++)
            {
                // Twenty frames per car, named "01_<model>_<frame>.png" and loaded with the skin
                // number for that car.
                instance.carImages[i][c] = new Sprite((new StringBuffer()).append("01_").append(Util.carModelByCar[i]).append("_").append(c).append(".png").toString(), level, false);
            }

        }

        instance.shadowImages = new Sprite[20];
        for (int i = 0; i < 20; i++)
        {
            instance.shadowImages[i] = new Sprite((new StringBuffer()).append("02_").append(i).append(".png").toString());
        }

        Sprite mineImage = new Sprite("06b.png");
        instance.mineImages = new Sprite[1];
        for (int i = 0; i < instance.mineImages.length; i++)
        {
            instance.mineImages[i] = new Sprite(mineImage, 0, 0, mineImage.width, mineImage.height, true);
        }

        Sprite bombImage = new Sprite("06c.png");
        instance.bombImages = new Sprite[1];
        for (int i = 0; i < instance.bombImages.length; i++)
        {
            instance.bombImages[i] = new Sprite(bombImage, 0, 0, bombImage.height, bombImage.height, true);
        }

        Sprite boostImage = new Sprite("07.png");
        instance.boostImages = new Sprite[4];
        instance.boostImages = new Sprite[4];
        for (int i = 0; i < instance.boostImages.length; i++)
        {
            // Frames are cut from one horizontal strip as squares whose side is the strip height,
            // so frame i starts at i times that height.
            instance.boostImages[i] = new Sprite(boostImage, i * boostImage.height, 0, boostImage.height, boostImage.height, true);
        }

        for (int i = 0; i < arrowImages.length; i++)
        {
            arrowImages[i] = new Sprite((new StringBuffer()).append("arrow_").append(i).append(".png").toString());
        }

        instance.explosionImages = new Sprite[5];
        for (int i = 0; i < instance.explosionImages.length; i++)
        {
            instance.explosionImages[i] = new Sprite((new StringBuffer()).append("explosions_").append(i).append(".png").toString());
        }

        Sprite flagImage = new Sprite("flag.png");
        flagImages = new Sprite[2];
        flagImages[0] = new Sprite(flagImage, 0, 0, flagImage.width / 2, flagImage.height, true);
        flagImages[1] = new Sprite(flagImage, flagImage.width / 2, 0, flagImage.width / 2, flagImage.height, true);

        healthImage = new Sprite("health.png");

        instance.jumpImages = new Sprite[1];
        instance.jumpImages[0] = new Sprite((new StringBuffer()).append("jump_").append(Util.tileSetByLevel[Util.currentLevel] % 2).append(".png").toString());

        instance.lapIcon = new Sprite("lap_icon.png");

        Sprite ballImage = new Sprite("nitroballs.png");
        instance.nitroImages = new Sprite[2];
        instance.nitroImages[0] = new Sprite(ballImage, 0, 0, ballImage.height, ballImage.height, true);
        instance.nitroImages[1] = new Sprite(ballImage, ballImage.height, 0, ballImage.height, ballImage.height, true);

        instance.digitImages = new Sprite[12];
        for (int i = 0; i < instance.digitImages.length; i++)
        {
            instance.digitImages[i] = new Sprite((new StringBuffer()).append("numbers_").append(i).append(".png").toString());
        }

        instance.oilImages = new Sprite[1];
        instance.oilImages[0] = new Sprite("oil.png");

        Sprite smokeImage = new Sprite("smoke.png");
        instance.smokeImages = new Sprite[3];
        for (int i = 0; i < instance.smokeImages.length; i++)
        {
            // Smoke frames are fixed 7-pixel-wide slices of one strip, so frame 2 starts at x =
            // 14.
            instance.smokeImages[i] = new Sprite(smokeImage, i * 7, 0, 7, smokeImage.height, true);
        }

        speedometerImage = new Sprite("speedometer.png");
        treeImage = new Sprite("treetop.png");

        // countdownImages has four slots: three slices of "w_321.png" and then the separate go
        // image.
        if (GameMidlet.getString(113).equals("EN"))
        {
            countdownImages = new Sprite[4];
            Sprite countdownStrip = new Sprite("w_321.png");
            int frameWidth = countdownStrip.width / 3;
            for (int i = 0; i < 3; i++)
            {
                countdownImages[i] = new Sprite(countdownStrip, frameWidth * i, 0, frameWidth, countdownStrip.height, true);
            }

            destroyedImage = new Sprite("w_car_destroyed.png");
            finishImage = new Sprite("w_racefinished.png");
            countdownImages[3] = new Sprite("w_go.png");
        }
    }

    /**
     * Rebuilds a race from the track file. loadTrack must run before mapWidth and mapHeight read
     * tileMap, and before placeCars uses the cars and waypoints it creates. The race then waits in
     * state 3 until a key is pressed.
     */
    public final void resetRace()
    {
        messageTimer = -1;
        sprites.clear();
        finishers = null;
        finishers = new Vector();
        util.refresh();
        tileMap = null;
        // tileMap is cleared first, so a failed load leaves it null and the size lines below
        // throw.
        loadTrack();
        mapWidth = tileMap.length * 48;
        mapHeight = tileMap[0].length * 48;
        raceStartTime = Util.timeMillis;
        placeCars();
        raceState = 3;
        raceStarting = true;
    }

    /**
     * Puts each car at its spawn point and aims it at the first waypoint. Because loadTrack
     * creates new Tank objects on every reset, the extra 500 top speed for cars not driven by the
     * player is applied once per race. The 3300 ms stun matches the delay before the HUD appears
     * during the countdown.
     */
    public final void placeCars()
    {
        // The waiting camera starts at the last waypoint and heads for it first.
        demoWaypoint = (waypointX[0].length - 1) + 0;
        demoX = waypointX[0][demoWaypoint];
        demoY = waypointY[0][demoWaypoint];
        Sprite2.oilCount = 0;
        needsCameraSnap = true;
        lastCountdown = -1;
        for (int i = 0; i < cars.length; i++)
        {
            cars[i].x = spawnX[i];
            cars[i].y = spawnY[i];
            // Pixel positions become fixed point by shifting 10 bits, so spawn x = 100 becomes
            // 102400.
            cars[i].fixedX = cars[i].x << 10;
            cars[i].fixedY = cars[i].y << 10;
            cars[i].targetX = instance.waypointX[0][0] << 10;
            cars[i].targetY = instance.waypointY[0][0] << 10;
            if (!cars[i].isPlayer)
            {
                cars[i].topSpeed += 500;
            }
            cars[i].stun(3300);
            cars[i].aimAtTarget();
            // snap the starting heading to the nearest right angle
            int heading = cars[i].heading;
            // Headings 45 and below or 315 and above become 0; the rest go to the nearest of 90,
            // 180 and 270, with ties such as 225 going to the larger angle. For example 300
            // becomes 270 and 30 becomes 0.
            if (heading < 315 && heading > 45)
            {
                if (heading >= 225 && heading <= 315)
                {
                    heading = 270;
                } else
                if (heading >= 135 && heading <= 225)
                {
                    heading = 180;
                } else
                if (heading >= 45 && heading <= 135)
                {
                    heading = 90;
                }
            } else
            {
                heading = 0;
            }
            cars[i].heading = heading;
            cars[i].rawHeading = cars[i].heading;
            cars[i].travelAngle = cars[i].heading;
            cars[i].rawTravelAngle = cars[i].heading;
        }

        // The player always gets 10 nitros; the HUD bar reads this count against a maximum of 10.
        playerTank = cars[0];
        playerTank.nitros = 10;
        playerCar = cars[0];
    }

    /**
     * Draws only the tiles that can be on screen. With screenWidth 176, 176 / 48 = 3 plus one
     * extra column for the remainder gives columns startCol to startCol + 4. With offsetX = -100,
     * startCol is 2 and drawX is -100 % 48 = -4, so column 2 (world x 96) appears at screen x -4.
     */
    private final void drawTiles(Graphics g)
    {
        // A pre-drawn track image replaces all tile drawing.
        if (frameImage != null)
        {
            g.drawImage(frameImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int extraCol = 0;
        int extraRow = 0;
        if (screenWidth % 48 != 0)
        {
            extraCol = 1;
        }
        if (screenHeight % 48 != 0)
        {
            extraRow = 1;
        }
        // A positive offset never happens after update's clamp, but Math.max keeps the start index
        // at 0 if one did.
        int startCol = Math.max(0, -offsetX / 48);
        int startRow = Math.max(0, -offsetY / 48);
        int endCol = Math.min(tileMap.length - 1, startCol + screenWidth / 48 + extraCol);
        int endRow = Math.min(tileMap[0].length - 1, startRow + screenHeight / 48 + extraRow);
        // Java's remainder keeps the sign of offsetX, so the first tile starts up to 47 pixels
        // left of or above the screen edge.
        int drawX = offsetX % 48 + clipX;
        int drawY = offsetY % 48 + clipY;
        for (int row = startRow; row <= endRow; row++)
        {
            int x = drawX;
            for (int col = startCol; col <= endCol; col++)
            {
                // Tile values not below the number of tile images are skipped and leave that cell
                // undrawn.
                byte tile = tileMap[col][row];
                if (tile < tileImages.length)
                {
                    tileImages[tile].draw(g, x, drawY);
                }
                x += 48;
            }

            drawY += 48;
        }

    }

    /**
     * Draws one frame. Any exception is swallowed, so a frame with missing state just stops
     * part-way. Layers go tiles, static objects, sprites (last in the list first), effects, tree
     * tops, HUD, lap message, pause icon, then the pause, end or countdown overlays; the
     * waiting-state prompts are drawn last, outside the raceState check.
     */
    public final void render(Graphics g)
    {
        try
        {
            // After the first endRace call nothing is drawn until the screen is replaced.
            if (ended)
            {
                return;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            // The menu owns the whole screen while transitioning.
            if (transitioning)
            {
                GameView.setDrawColor(g, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Menu.instance.render(g);
                return;
            }
            // State 2 draws nothing; the next update resets the race.
            if (raceState != 2)
            {
                drawTiles(g);
                for (int j = 0; j < staticObjects.length; j++)
                {
                    staticObjects[j].paint(g, offsetX, offsetY);
                }

                for (int idx = sprites.count - 1; idx >= 0; idx--)
                {
                    Sprite2 sprite = sprites.getItem(idx);
                    if (sprite.active)
                    {
                        sprite.paint(g, offsetX, offsetY);
                    }
                }

                // Effects advance their animation here, so they move once per rendered frame
                // rather than once per update.
                for (int k1 = 0; k1 < effects.length; k1++)
                {
                    effects[k1].animate();
                    if (effects[k1].active)
                    {
                        effects[k1].paint(g, offsetX, offsetY);
                    }
                }

                for (int i2 = 0; i2 < treeX.length; i2++)
                {
                    treeImage.draw(g, treeX[i2] + offsetX, treeY[i2] + offsetY);
                }
                // The HUD is hidden after the race result is in.
                if (showHud && raceState != 1)
                {
                    drawHud(g);
                }
                // Lap message: the lap icon sits above lapTimeText, centred vertically around the
                // screen middle. Flags blink on even frames once messageTimer is above 20: flag 1
                // after the finish, flag 0 on the last lap, when laps equals lapCount - 1.
                if (messageTimer > 0)
                {
                    int hudY = Util.centerY - digitImages[0].height / 2 - 2 - lapIcon.height;
                    lapIcon.draw(g, Util.centerX - lapIcon.width / 2, hudY);
                    int position = hudY + (lapIcon.height + 2);
                    Util.drawDigits(g, digitImages, lapTimeText, Util.centerX, position, Graphics.HCENTER | Graphics.TOP);
                    if (messageTimer > 20 && flagImages != null)
                    {
                        position = position + (digitImages[0].height + 2);
                        if (raceState == 1 && frameCounter % 2 == 0)
                        {
                            flagImages[1].draw(g, Util.centerX - flagImages[0].width / 2, position);
                        }
                        if (playerTank.laps == instance.lapCount - 1 && frameCounter % 2 == 0)
                        {
                            flagImages[0].draw(g, Util.centerX - flagImages[0].width / 2, position);
                        }
                    }
                }
                // The pause icon shows only while racing after the countdown.
                if (raceState != 1 && raceState != 3 && !raceStarting)
                {
                    Menu.pauseIcon.draw(g, 2, Util.screenHeight - 2 - Menu.pauseIcon.height);
                }
                // While paused, the whole view is blacked out and only string 19 is shown.
                if (Util.paused)
                {
                    GameView.setDrawColor(g, 0);
                    g.fillRect(0, 0, Util.screenWidth, Util.screenHeight);
                    GameView.setDrawColor(g, 0xffffff);
                    g.drawString(GameMidlet.getString(19), Util.centerX, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                } else
                if ((playerTank.dying || raceState == 1) && messageTimer < 0)
                {
                    // Image messages exist only when loadImages loaded them; otherwise strings 81
                    // or 55 are drawn with a one-pixel black shadow under white text.
                    if (finishImage != null)
                    {
                        if (playerTank.dying)
                        {
                            destroyedImage.draw(g, Util.centerX - destroyedImage.width / 2, Util.centerY - destroyedImage.height / 2);
                        } else
                        {
                            finishImage.draw(g, Util.centerX - finishImage.width / 2, Util.centerY - finishImage.height / 2);
                        }
                    } else
                    {
                        String label = GameMidlet.getString(81);
                        if (playerTank.dying)
                        {
                            label = GameMidlet.getString(55);
                        }
                        GameView.setDrawColor(g, 0);
                        g.drawString(label, Util.centerX + 1, (screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
                        GameView.setDrawColor(g, 0xffffff);
                        g.drawString(label, Util.centerX, (screenHeight >> 1) - 11, Graphics.HCENTER | Graphics.TOP);
                    }
                    GameView.setDrawColor(g, 0);
                    g.drawString(GameMidlet.getString(54), Util.centerX + 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                    GameView.setDrawColor(g, 0xffffff);
                    g.drawString(GameMidlet.getString(54), Util.centerX, screenHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // Countdown: tick is whole seconds since raceStartTime, 0 to 3, giving "3", "2",
                // "1" and string 35. After 4000 ms raceStartTime is reset so it marks the moment
                // the race starts.
                if (raceStarting && !Util.paused && !transitioning && raceState != 3)
                {
                    if (Util.timeMillis - raceStartTime >= 4000L)
                    {
                        raceStartTime = Util.timeMillis;
                        raceStarting = false;
                    } else
                    {
                        String label = "";
                        int tick = (int) ((Util.timeMillis - raceStartTime) / 1000L);
                        if (tick != lastCountdown)
                        {
                            countdownTicks = 5;
                        }
                        lastCountdown = tick;
                        countdownTicks--;
                        switch (tick)
                        {
                            case 0: // '\0'
                                label = "3";
                                break;

                            case 1: // '\001'
                                label = "2";
                                break;

                            case 2: // '\002'
                                label = "1";
                                break;

                            case 3: // '\003'
                                label = GameMidlet.getString(35);
                                break;
                        }
                        if (GameMidlet.getString(113).equals("EN"))
                        {
                            if (countdownTicks < 0)
                            {
                                // Digits 3, 2 and 1 are steady, but the go image (tick 3) blinks
                                // on even frames.
                                if (tick < 3 || frameCounter % 2 == 0)
                                {
                                    countdownImages[tick].draw(g, Util.centerX - countdownImages[tick].width / 2, Util.centerY - countdownImages[tick].height / 2);
                                }
                            }
                        } else
                        {
                            // Text fallback: a black band with white edge lines behind the label,
                            // which is drawn black and then white one pixel up and left.
                            GameView.setDrawColor(g, 0);
                            g.fillRect(0, Util.centerY - 8, Util.screenWidth, font.getHeight() + 8 + 4);
                            GameView.setDrawColor(g, 0xffffff);
                            g.drawLine(0, Util.centerY - 8, Util.screenWidth, Util.centerY - 8);
                            g.drawLine(0, Util.centerY + font.getHeight() + 4, Util.screenWidth, Util.centerY + font.getHeight() + 4);
                            GameView.setDrawColor(g, 0);
                            g.drawString(label, Util.centerX, Util.centerY, Graphics.HCENTER | Graphics.TOP);
                            GameView.setDrawColor(g, 0xffffff);
                            g.drawString(label, Util.centerX - 1, Util.centerY - 1, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
            }
            // While waiting for a key, string 108 is drawn at the top and string 54 at the bottom,
            // both shadowed.
            if (raceState == 3 && !Util.paused)
            {
                for (int i = 0; i < 2; i++)
                {
                    String label = GameMidlet.getString(108);
                    int labelX = Util.centerX;
                    int labelY = 2;
                    int anchor = Graphics.TOP;
                    if (i == 1)
                    {
                        label = GameMidlet.getString(54);
                        labelX = Util.centerX;
                        labelY = Util.screenHeight - 3;
                        anchor = Graphics.BOTTOM;
                    }
                    GameView.setDrawColor(g, 0);
                    g.drawString(label, labelX, labelY, anchor | Graphics.HCENTER);
                    GameView.setDrawColor(g, 0xffffff);
                    g.drawString(label, labelX - 1, labelY - 1, anchor | Graphics.HCENTER);
                }
            }
        }
        catch (Exception exception1)
        {
        }
    }

    /**
     * Draws the lap, rank, time, nitro, health and speed readouts, but only 3300 ms into the
     * countdown or later.
     */
    public final void drawHud(Graphics g)
    {
        if (Util.timeMillis - raceStartTime >= 3300L || !raceStarting)
        {
            lapIcon.draw(g, 3, 3);
            // Lap counter is 1-based: laps = 0 with lapCount 3 shows "1/3".
            Util.drawDigits(g, digitImages, (new StringBuffer()).append(playerTank.laps + 1).append("/").append(lapCount).toString(), 3 + lapIcon.width + 3, 3, Graphics.TOP | Graphics.LEFT);
            int statusY = 3;
            statusY += digitImages[0].height + 2;
            Util.drawDigits(g, digitImages, (new StringBuffer()).append(getRank(0) + 1).append("/").append(cars.length).toString(), 3 + lapIcon.width + 3, statusY, Graphics.TOP | Graphics.LEFT);
            Util.drawDigits(g, digitImages, Util.formatTime(playerTank.clock), Util.screenWidth - 2, 3, Graphics.TOP | Graphics.RIGHT);
            // The speedometer's right and bottom edges sit 3 pixels in from the screen corner; the
            // bars and needle are placed relative to it.
            int speedometerX = Util.screenWidth - speedometerImage.width - 3;
            int speedometerY = Util.screenHeight - speedometerImage.height - 3;
            GameView.setDrawColor(g, 0x1ce1ff);
            // Scales the nitros left to a bar of up to 40 px: 40960 is 40 in fixed point, and nitros
            // are capped at 10. For example 5 nitros give 40*5/10 = 20 px.
            int nitroWidth = Util.mulFixed(40960, Util.fraction(playerTank.nitros << 10, 10240)) >> 10;
            g.fillRect(speedometerX + 3 + (40 - nitroWidth), speedometerY + speedometerImage.height - 7, nitroWidth, 3);
            // Health bar of up to 34 pixels, with hitPoints taken out of 100 (102400 is 100 in
            // fixed point); 50 hit points give 17 pixels.
            int barWidth = Util.mulFixed(34816, Util.fraction(playerTank.hitPoints << 10, 102400)) >> 10;
            int healthX = speedometerX + 6;
            int healthY = speedometerY + speedometerImage.height - 17;
            // The clip shows only the right barWidth pixels of the health image, so the bar
            // shrinks from the left.
            g.setClip(healthX + (34 - barWidth), healthY, barWidth, healthImage.height);
            healthImage.draw(g, healthX, healthY);
            g.setClip(0, 0, Util.screenWidth, Util.screenHeight);
            speedometerImage.draw(g, speedometerX, speedometerY);
            int needleX = speedometerX + 62;
            int needleY = speedometerY + (speedometerImage.height >> 1) + 0;
            // Needle angle runs from 225 degrees at rest down by up to 270 degrees (0x43800 is 270
            // in fixed point) as speed2 nears the sum of top speed, bonus speed and toFixed(2000).
            // Half that speed gives 225 - 135 = 90, pointing straight up.
            int angle = Util.normalizeAngle(225 - (Util.mulFixed(0x43800, Util.fraction(playerTank.speed2, playerTank.topSpeed + playerTank.bonusSpeed + Util.toFixed(2000))) >> 10));
            int length = Util.toFixed(5120);
            // The y term is negated because screen y grows downward while the angle is measured
            // counterclockwise.
            int endX = needleX + (Util.mulFixed(length, Util.cos(angle)) >> 10);
            int endY = needleY + (Util.mulFixed(length, -Util.sin(angle)) >> 10);
            GameView.setDrawColor(g, 0xff6c21);
            g.drawLine(needleX, needleY, endX, endY);
        }
    }

    public final void clearTrail()
    {
        trailShown = false;
        trailLength = 0;
        trailColor = 0;
    }

    public final void fadeTrail()
    {
        // Util.stepColor moves trailColor toward white with step 2 on each call.
        trailColor = Util.stepColor(0xffffff, trailColor, 2);
        // Clears the trail once the low byte of its color passes the tile set's fade limit.
        if ((trailColor & 0xff) > trailFadeLimits[Util.tileSetByLevel[Util.currentLevel]])
        {
            clearTrail();
        }
    }

    /**
     * Joins consecutive trail points in both lines. It stops early at the first following point
     * whose first-line x is 0, so a point exactly at x = 0 ends the drawing there.
     */
    public final void drawTrail(Graphics g, int offX, int offY)
    {
        int count = Math.min(trailLength, 40);
        for (int i = 0; i < count - 1; i++)
        {
            if (trailX1[i + 1] == 0)
            {
                return;
            }
            GameView.setDrawColor(g, trailColor);
            g.drawLine(trailX1[i] + offX, trailY1[i] + offY, trailX1[i + 1] + offX, trailY1[i + 1] + offY);
            g.drawLine(trailX2[i] + offX, trailY2[i] + offY, trailX2[i + 1] + offX, trailY2[i + 1] + offY);
        }

    }

    /**
     * Points come in pairs: a call with isNew true sets the first-line point in the current slot,
     * and the next call with isNew false sets the second-line point and advances. Once 40 pairs
     * are stored, further points are dropped.
     */
    public final void addTrailPoint(int x, int y, boolean isNew)
    {
        if (trailLength < 40)
        {
            if (isNew)
            {
                trailX1[trailLength] = x;
                trailY1[trailLength] = y;
            } else
            {
                trailX2[trailLength] = x;
                trailY2[trailLength] = y;
                trailLength++;
            }
        }
    }

    /**
     * Handles contact for one ordered pair. Since update passes every pair both ways, each contact
     * runs twice a frame with the roles swapped. Car A is pushed away from B with B's speed capped
     * at toFixed(5000), and B is pushed away from A with A's speed capped at toFixed(3000).
     */
    public final void handleCollision(Tank carA, Tank carB)
    {
        int absForce;
        // Inactive or dying cars never collide.
        if (carA.inactive || carB.inactive || carA.dying || carB.dying)
        {
            return;
        }
        if (!carA.collidesWith(carB))
        {
            return;
        }
        // Roughly 4% of contacts drop oil, with no more than 10 oil sprites counted in
        // Sprite2.oilCount; about 9% drop a boost item.
        if (Math.abs(Util.nextRandom()) % 100 > 95)
        {
            if (Sprite2.oilCount < 10)
            {
                Sprite2.oilCount++;
                new Sprite2(oilImages, 1, carA.x, carA.y, carA.carIndex);
            }
        }
        if (Math.abs(Util.nextRandom()) % 100 > 90)
        {
            spawnItem(2, carA.x, carA.y, false);
        }
        // Direction from A to B in the 360-minus convention used with the cos and negated sin
        // below; A's push points the opposite way and B's push points along it.
        int angleToB = 360 - Util.angleBetween(carA.fixedX, carA.fixedY, carB.fixedX, carB.fixedY);
        int angleA = Util.normalizeAngle(angleToB - 180);
        int angleB = Util.normalizeAngle(angleToB);
        // Sparks appear only when A is fast and neither car has finished.
        if (carA.speed2 > Util.toFixed(3500) && !carA.finished && !carB.finished)
        {
            Tank.spawnEffect(carA, 1, true, true, carB.velocityX, carB.velocityY, false);
        }
        absForce = Math.min(carA.speed2 + carB.speed2, Util.toFixed(7000));
        absForce = Math.min(carB.speed2, Util.toFixed(5000));
        // The force passed to mulFixed here is B's speed capped at toFixed(5000).
        carA.pushX = Util.mulFixed(absForce, Util.cos(angleA));
        carA.pushY = Util.mulFixed(absForce, -Util.sin(angleA));
        // A random turn of -14 to 14 degrees, because the remainder keeps the sign of nextRandom;
        // finished cars keep their heading.
        if (!carA.finished)
        {
            carA.setHeading(Util.normalizeAngle(carA.heading + Util.nextRandom() % 15));
        }
        if (!carB.finished)
        {
            carB.setHeading(Util.normalizeAngle(carB.heading + Util.nextRandom() % 15));
        }
        // Each car takes half of the other's speed as extra drag.
        carA.extraDrag = carB.speed2 / 2;
        carB.extraDrag = carA.speed2 / 2;
        // The force is recomputed from A's own speed for the push on B.
        absForce = Math.min(carA.speed2, Util.toFixed(3000));
        carB.pushX = Util.mulFixed(absForce, Util.cos(angleB));
        carB.pushY = Util.mulFixed(absForce, -Util.sin(angleB));
        // Damage of 3 applies only when the player's car is involved and the result is not yet in,
        // and each car takes it at most once every 400 ms unless invulnerable.
        if ((carA.isPlayer || carB.isPlayer) && raceState != 1)
        {
            absForce = 3;
            if (Util.timeMillis - carA.lastDamageTime > 400L && !carA.invulnerable)
            {
                if (carA.isPlayer)
                {
                    Sprite.playTrack(10, false);
                }
                carA.lastDamageTime = Util.timeMillis;
                carA.takeDamage(absForce);
            }
            if (Util.timeMillis - carB.lastDamageTime > 400L && !carB.invulnerable)
            {
                if (carB.isPlayer)
                {
                    Sprite.playTrack(10, false);
                }
                carB.lastDamageTime = Util.timeMillis;
                carB.takeDamage(absForce);
            }
        }
        // Every contact counts one bounce on each car, whether or not damage was dealt.
        carA.bounceCount++;
        carB.bounceCount++;
    }

    /**
     * Looks up the tile under posX/posY and returns a code for it: 0, 5, 6, 2 or 1 for tiles 0 to
     * 4, -1 to -4 for tiles 9 to 12, and 0 for any other tile. For tiles 5 to 8 it also tests the
     * move from prevX/prevY to posX/posY against one vertical and one horizontal tile edge and
     * picks between two codes by whether the vertical edge was crossed.
     */
    public final int checkTileCollision(int stepX, int stepY, int posX, int posY, int heading, int prevX, int prevY)
    {
        // Reset first so a call that tests no edges leaves no stale crossing points for the
        // caller.
        verticalEdgeHit = null;
        horizontalEdgeHit = null;
        int ax = posX >> 10;
        int ay = posY >> 10;
        int bx = prevX >> 10;
        int by = prevY >> 10;
        // Positions outside the map are clamped to the nearest edge tile.
        int col = Math.max(0, Math.min(ax / 48, tileMap.length - 1));
        int row = Math.max(0, Math.min(ay / 48, tileMap[0].length - 1));
        tileLeft = col * 48;
        tileTop = row * 48;
        tileRight = tileLeft + 48;
        tileBottom = tileTop + 48;
        // Masking with 255 reads the byte as unsigned, 0 to 255.
        int tile = 255 & tileMap[col][row];
        switch (tile)
        {
            case 0: // '\0'
                return 0;

            case 1: // '\001'
                return 5;

            case 2: // '\002'
                return 6;

            case 3: // '\003'
                return 2;

            case 4: // '\004'
                return 1;

            case 5: // '\005'
                // Tile 5 tests the right and top edges; a crossed right edge returns 5, otherwise
                // 1, even if the top edge was not crossed.
                verticalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileRight, tileTop, tileRight, tileBottom);
                horizontalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileLeft, tileTop, tileRight, tileTop);
                return verticalEdgeHit != null ? 5 : 1;

            case 6: // '\006'
                verticalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileRight, tileTop, tileRight, tileBottom);
                horizontalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileLeft, tileBottom, tileRight, tileBottom);
                return verticalEdgeHit != null ? 5 : 6;

            case 7: // '\007'
                verticalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileLeft, tileTop, tileLeft, tileBottom);
                horizontalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileLeft, tileBottom, tileRight, tileBottom);
                return verticalEdgeHit != null ? 2 : 6;

            case 8: // '\b'
                verticalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileLeft, tileTop, tileLeft, tileBottom);
                horizontalEdgeHit = Util.lineIntersect(bx, by, ax, ay, tileLeft, tileTop, tileRight, tileTop);
                return verticalEdgeHit != null ? 2 : 1;

            case 9: // '\t'
                return -1;

            case 10: // '\n'
                return -2;

            case 11: // '\013'
                return -3;

            case 12: // '\f'
                return -4;
        }
        return 0;
    }

    /**
     * Counts the running cars ahead of this one: finished cars, cars further along the path, and
     * cars tied on progress with a smaller targetDistance. Finished or dying cars return their
     * stored place as their rank.
     */
    public final int getRank(int carIndex)
    {
        int rank = 0;
        if (cars[carIndex].finished || cars[carIndex].dying)
        {
            return cars[carIndex].place;
        }
        for (int i = 0; i < cars.length; i++)
        {
            if (carIndex == i || cars[i].dying)
            {
                continue;
            }
            if (cars[i].finished)
            {
                rank++;
                continue;
            }
            if (cars[carIndex].pathProgress < cars[i].pathProgress)
            {
                rank++;
                continue;
            }
            // While the car is finishing, ties on pathProgress are not counted against it.
            if (cars[carIndex].pathProgress == cars[i].pathProgress && cars[i].targetDistance < cars[carIndex].targetDistance && !cars[carIndex].finishing)
            {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Leaves the race in two steps: the first call stops music, sets ended and remembers quit;
     * render then draws nothing and the next update calls this again, which clears the key state
     * and instance and queues Menu(12) as the next screen.
     */
    public final void endRace(boolean quit)
    {
        Sprite.unloadTrack(0, true);
        if (!ended)
        {
            ended = true;
            quitRequested = quit;
            return;
        }
        try
        {
            Util.keyState = 0;
            instance = null;
            util.refresh();
            util.pendingScreen = new Menu(12);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Runs one game tick. In order: trail fade, timers, the waiting state, the end countdown, menu
     * forwarding, the end step, reset, keys, then (unless paused) collisions, sprite updates,
     * result scoring and camera placement. Each handled key clears Util.keyState, so at most one
     * key action fires per frame.
     */
    public final void update()
    {
        if (trailShown)
        {
            fadeTrail();
        }
        messageTimer--;
        // While waiting, any key starts the race. Cars are stunned every frame so they stay held,
        // and raceStartTime stays at now so the countdown begins when the wait ends.
        if (raceState == 3 && !Util.paused)
        {
            if (Util.keyState != 0)
            {
                Util.keyState = 0;
                raceState = 0;
            }
            for (int idx = 0; idx < cars.length; idx++)
            {
                cars[idx].stun(3300);
            }
            short targetX = waypointX[0][demoWaypoint];
            short targetY = waypointY[0][demoWaypoint];
            // The camera moves on to the next waypoint once it is within 35 pixels on both axes,
            // wrapping to 0 after the last.
            if (Math.abs(demoX - targetX) < 35 && Math.abs(demoY - targetY) < 35)
            {
                demoWaypoint++;
                demoWaypoint %= waypointX[0].length;
                targetX = waypointX[0][demoWaypoint];
                targetY = waypointY[0][demoWaypoint];
            }
            int heading = 360 - Util.angleBetween(demoX << 10, demoY << 10, targetX << 10, targetY << 10);
            heading = Util.normalizeAngle(heading);
            // 8192 is 8 in fixed point, so the waiting camera moves 8 pixels per frame along its
            // heading.
            int deltaX = Util.mulFixed(8192, Util.cos(heading)) >> 10;
            int deltaY = Util.mulFixed(8192, -Util.sin(heading)) >> 10;
            demoX += deltaX;
            demoY += deltaY;
            raceStartTime = Util.timeMillis;
        }
        // Runs every frame, so with the value 6 the menu opens six updates after the key press.
        endCountdown--;
        if (endCountdown == 0)
        {
            openRaceMenu(12);
        }
        // Nothing else runs while a menu is open, so cars and timers freeze.
        if (transitioning)
        {
            Menu.instance.update();
            util.refresh();
            return;
        }
        if (ended)
        {
            endRace(quitRequested);
            return;
        }
        frameCounter++;
        // resetRace puts the race back in state 3 and the update ends here.
        if (raceState == 2)
        {
            resetRace();
            return;
        }
        // Bit 0x1000 toggles pause, except after the result is in, where it can only unpause.
        // Pausing stops music; unpausing plays track 1 + level % 6.
        if ((Util.keyState & 0x1000) != 0 && (raceState != 1 || Util.paused))
        {
            Util.keyState = 0;
            Util.paused = !Util.paused;
            if (Util.paused)
            {
                Sprite.unloadTrack(0, true);
            } else
            {
                Sprite.playTrack(1 + (Util.currentLevel % 6), true);
            }
        } else
        if (Util.keyState != 0 && endCountdown < 0 && (playerTank.dying || raceState == 1) && messageTimer < 0)
        {
            // Any key on the end screen, once the lap message has timed out, starts the countdown
            // to the result menu.
            Util.keyState = 0;
            endCountdown = 6;
        }
        // Bit 0x80 toggles the HUD.
        if ((Util.keyState & 0x80) != 0)
        {
            Util.keyState = 0;
            showHud = !showHud;
        }
        // Bit 0x40 opens the in-race menu, which is not allowed after the result or while paused.
        if ((Util.keyState & 0x40) != 0 && raceState != 1 && !Util.paused)
        {
            Util.keyState = 0;
            if (raceMode == 1)
            {
                openRaceMenu(19);
            } else
            {
                openRaceMenu(11);
            }
        }
        int carIdx;
        int otherIdx;

        if (!Util.paused)
        {
            // Every ordered pair of different cars is passed to handleCollision, so each contact
            // runs in both directions.
            for (carIdx = 0; carIdx < cars.length; carIdx++)
            {
                for (otherIdx = 0; otherIdx < cars.length; otherIdx++)
                {
                    if (otherIdx == carIdx)
                    {
                        continue;
                    }
                    handleCollision(cars[carIdx], cars[otherIdx]);
                }

            }

            for (carIdx = 0; carIdx < sprites.count; carIdx++)
            {
                sprites.getItem(carIdx).update();
            }

            // Scores the race once, on the first frame the player's car is finished or dying while
            // racing, then moves to state 1. A destroyed car gets place 3, a fixed finish time and
            // 0 points.
            if ((playerTank.finished || playerTank.dying) && raceState == 0)
            {
                if (playerTank.dying)
                {
                    playerTank.place = 3;
                }
                if (playerTank.place < 3)
                {
                    Sprite.playTrack(17, false);
                }
                raceState = 1;
                Util.keyState = 0;
                // Four point slots, so at most four cars; spawnX and spawnY also hold only four.
                Menu.racePoints = new int[4];
                if (playerTank.dying)
                {
                    playerTank.finishTime = 0x36ee7fL;
                }
                Menu.cupTime += (int) playerTank.finishTime;
                for (carIdx = 0; carIdx < cars.length; carIdx++)
                {
                    if (cars[carIdx].dying)
                    {
                        Menu.racePoints[carIdx] = 0;
                    } else
                    {
                        // Points come from Menu.rankPoints indexed by the car's rank, and are
                        // added to the running cup totals.
                        Menu.racePoints[carIdx] = Menu.rankPoints[getRank(carIdx)];
                    }
                    Menu.cupPoints[carIdx] += Menu.racePoints[carIdx];
                }

                buildResultText(playerTank.dying, 12);
                if (raceMode == 1)
                {
                    buildResultText(playerTank.dying, 17);
                }
            }
            // camera looks ahead of the player's car in its driving direction
            int orbitScale = 0;
            // The camera leads the car by a quarter of the screen width in its travel direction
            // and closes in by 4 px per axis each frame, except on the snap frame after placement.
            int baseRadius = (Util.screenWidth >> 2) + orbitScale;
            // Lead direction turned from the car's travel angle. With screenWidth 176 the lead is
            // 44 pixels; travelAngle 0 gives angle 90, so cameraMaxX = 44 and cameraMaxY = 0 and
            // the view leads 44 pixels to the right.
            int angle = Util.normalizeAngle(360 - playerTank.travelAngle + 90);
            int cameraMaxX = Util.mulFixed(baseRadius << 10, Util.sin(angle)) >> 10;
            int cameraMaxY = Util.mulFixed(baseRadius << 10, -Util.cos(angle)) >> 10;
            if (needsCameraSnap)
            {
                needsCameraSnap = false;
                cameraX = cameraMaxX;
                cameraY = cameraMaxY;
            }
            int speed = 4;
            if (cameraX < cameraMaxX)
            {
                cameraX += speed;
                cameraX = Math.min(cameraX, cameraMaxX);
            } else
            if (cameraX > cameraMaxX)
            {
                cameraX -= speed;
                cameraX = Math.max(cameraX, cameraMaxX);
            }
            if (cameraY < cameraMaxY)
            {
                cameraY += speed;
                cameraY = Math.min(cameraY, cameraMaxY);
            } else
            if (cameraY > cameraMaxY)
            {
                cameraY -= speed;
                cameraY = Math.max(cameraY, cameraMaxY);
            }
            int targetX = playerCar.x + cameraX;
            int targetY = playerCar.y + cameraY;
            // While waiting, the camera follows the touring point instead of the car.
            if (raceState == 3)
            {
                targetX = demoX;
                targetY = demoY;
            }
            // The Sprite2 view window is always placed around the player's car, even while the
            // camera tours.
            Sprite2.viewLeft = RaceScreen.instance.playerCar.x - Sprite2.viewMarginX;
            Sprite2.viewRight = Sprite2.viewLeft + Sprite2.viewWidth;
            Sprite2.viewTop = RaceScreen.instance.playerCar.y - Sprite2.viewMarginY;
            Sprite2.viewBottom = Sprite2.viewTop + Sprite2.viewHeight;
            // Centres the target, then clamps to the map. With screen 176, map 960 and target x
            // 50, 88 - 50 = 38 is clamped to 0; with target x 900, -812 is clamped to 176 - 960 =
            // -784.
            offsetX = Math.max(screenWidth - mapWidth, Math.min(0, (screenWidth >> 1) - targetX));
            offsetY = Math.max(screenHeight - mapHeight, Math.min(0, (screenHeight >> 1) - targetY));
        }
        util.refresh();
    }

    /**
     * Clears the menu pointer and flags so update and render return to the race.
     */
    public final void closeRaceMenu()
    {
        Menu.pointerX = 0;
        Menu.pointerY = 0;
        Menu.menuActive = false;
        transitioning = false;
    }

    /**
     * Builds the result text for menu 12 (one race) or 17 (cup totals). The first argument tells
     * whether the player's car was destroyed.
     */
    public final void buildResultText(boolean destroyed, int viewId)
    {
        // For view 12, the lines are a destroyed notice, the place (string 28 + place), the finish
        // time if alive, and the time beyond par; both views then add lap times, or the points
        // table in point mode.
        String text = "";
        if (viewId == 12)
        {
            if (destroyed)
            {
                text = (new StringBuffer()).append(text).append(GameMidlet.getString(84)).append("\n").toString();
            }
            text = (new StringBuffer()).append(text).append(GameMidlet.formatString(76, new String[]
            {
                GameMidlet.getString(28 + playerTank.place)
            })).append("\n").toString();
            if (!destroyed)
            {
                text = (new StringBuffer()).append(text).append(GameMidlet.formatString(78, new String[]
                {
                    Util.formatTime(playerTank.finishTime)
                })).append("\n").toString();
            }
            // Adds the time beyond the level's par time (parTimeByLevel), shown only if the player's
            // car finished alive.
            if (!RaceScreen.instance.playerTank.dying && RaceScreen.instance.playerTank.finishTime >= Util.parTimeByLevel[Util.currentLevel])
            {
                text = (new StringBuffer()).append(text).append(GameMidlet.formatString(123, new String[]
                {
                    Util.formatTime(playerTank.finishTime - Util.parTimeByLevel[Util.currentLevel])
                })).append("\n").toString();
            }
        }
        // Outside point mode, a surviving player gets one line per lap time, numbered from 1.
        if (raceMode != 1)
        {
            if (!destroyed)
            {
                for (int i = 0; i < playerTank.lapTimes.length; i++)
                {
                    text = (new StringBuffer()).append(text).append(GameMidlet.formatString(77, new String[]
                    {
                        (new StringBuffer()).append("").append(i + 1).toString(), Util.formatTime(playerTank.lapTimes[i])
                    })).append("\n").toString();
                }

            }
        } else
        {

            // View 12 lists this race's points, and view 17 lists cup totals with race number out
            // of 3 and the summed time.
            int scores[] = null;
            if (viewId == 12)
            {
                scores = Menu.racePoints;
                text = (new StringBuffer()).append(text).append("\n").append(GameMidlet.getString(104)).append("\n").toString();
            } else
            {
                scores = Menu.cupPoints;
                text = (new StringBuffer()).append(text).append(GameMidlet.formatString(103, new String[]
                {
                    (new StringBuffer()).append("(").append(Menu.cupRace + 1).append("/").append(3).toString()
                })).append(")\n").append(GameMidlet.formatString(110, new String[]
                {
                    Util.formatTime(Menu.cupTime)
                })).append("\n\n").toString();
            }
            cupWon = false;
            // order players by score, highest first
            Vector order = new Vector();
            // Insertion sort, highest score first. Each racer goes before the first entry it
            // equals or beats, so on a tie the later racer ranks higher: scores {5, 5} give order
            // [1, 0], and player 0 then misses cupWon.
            for (int i = 0; i < Menu.racerNames.length; i++)
            {
                if (order.size() != 0)
                {
                    boolean inserted = false;
                    for (int j = 0; j < order.size(); j++)
                    {
                        int prevIndex = ((Integer) order.elementAt(j)).intValue();
                        if (scores[i] >= scores[prevIndex])
                        {
                            inserted = true;
                            order.insertElementAt(new Integer(i), j);
                            break;
                        }
                    }

                    if (!inserted)
                    {
                        order.addElement(new Integer(i));
                    }
                    continue;
                }
                order.addElement(new Integer(i));
            }

            // The player's line is prefixed with "~" and each line reads "rank. name: score".
            for (int i = 0; i < Menu.racerNames.length; i++)
            {
                int idx = ((Integer) order.elementAt(i)).intValue();
                // cupWon is set only when player 0 lands at the top of the order.
                if (idx == 0 && i == 0)
                {
                    cupWon = true;
                }
                if (idx == 0)
                {
                    text = (new StringBuffer()).append(text).append("~").toString();
                }
                text = (new StringBuffer()).append(text).append(i + 1).append(". ").append(Menu.racerNames[idx]).append(": ").append(scores[idx]).append("\n").toString();
            }

        }
        // The text is wrapped to the menu width and stored as the item for that view.
        Menu.menuItems[viewId] = Util.wrapText(text, Menu.wrapWidth, Menu.font);
    }

    /**
     * Opens a menu over the race; update and render hand control to it until closeRaceMenu clears
     * transitioning.
     */
    public final void openRaceMenu(int viewId)
    {
        Menu.menuActive = true;
        Menu.instance.openMenu(viewId, false);
        transitioning = true;
    }

    /**
     * Draws the whole tile map into frameImage, 48 pixels per cell; frameImage and backGraphics
     * must already exist and be large enough for the map.
     */
    public final void drawTrackToBuffer()
    {
        int yPos = 0;
        int columns = tileMap.length;
        int rows = tileMap[0].length;
        backGraphics.setClip(0, 0, frameImage.getWidth(), frameImage.getHeight());
        for (int j = 0; j < rows; j++)
        {
            int xPos = 0;
            for (int i = 0; i < columns; i++)
            {
                byte tile = tileMap[i][j];
                if (tile < tileImages.length)
                {
                    tileImages[tile].draw(backGraphics, xPos, yPos);
                }
                xPos += 48;
            }

            yPos += 48;
        }

    }

    /**
     * Reads the track file: two ints for columns and rows, then the tile bytes column by column,
     * an int count and that many ints, then an int record count and records of a byte type and two
     * shorts x and y. Types 4 and 16 carry one more short. Any exception is printed, and the
     * reversal step after it still runs.
     */
    private final void loadTrack()
    {
        Vector treePoints = new Vector();
        int recordX = 0;
        int recordY = 0;
        for (int i = 0; i < effects.length; i++)
        {
            // Fills all 100 effect slots with inactive play-once smoke sprites parked off map, so
            // render can animate them without null checks.
            effects[i] = new Sprite2(instance.smokeImages, 8, -100, -100, 0);
            effects[i].active = false;
            effects[i].playOnce = true;
        }

        // Starts the lap line fill from slot 0 for this track.
        lapLineEnds = 0;
        try
        {
            Util.openPack("/3");
            ByteArrayInputStream stream = new ByteArrayInputStream(Util.readBytes((new StringBuffer()).append("").append(Util.trackFileByLevel[Util.currentLevel]).toString()));
            Util.closePack();
            DataInputStream dataStream = new DataInputStream(stream);
            // These two ints set the map size in tiles, so mapWidth = columns * 48.
            int columns = dataStream.readInt();
            int rows = dataStream.readInt();
            tileMap = null;
            tileMap = new byte[columns][rows];
            for (int i = 0; i < columns; i++)
            {
                // The map is stored column by column: each readFully fills one column of rows
                // bytes, so tileMap is indexed [column][row].
                dataStream.readFully(tileMap[i]);

            }
            // The pre-drawn track needs the tile map, so it is drawn right after the tiles are
            // read.
            if (frameImage != null)
            {
                drawTrackToBuffer();
            }
            // New Tank objects are made on every load from the images loadImages prepared; car 0
            // is the player's.
            for (int i = 0; i < cars.length; i++)
            {
                cars[i] = new Tank(carImages[i], 0, 0, i == 0, i);
            }

            int recordCount = 0;
            // This list of ints is read to move past it in the stream; its values are kept only in
            // a local array.
            int count = dataStream.readInt();
            int availableSpawns[] = new int[count];
            for (int i = 0; i < availableSpawns.length; i++)
            {
                availableSpawns[i] = dataStream.readInt();
            }

            recordCount = dataStream.readInt();
            // Four spawn slots, so a fifth type-5 record throws and stops the load.
            spawnX = new short[4];
            spawnY = new short[4];
            Vector waypointListX = new Vector();
            Vector waypointListY = new Vector();
            int spawnIndex = 0;
            lapLineX = new int[2];
            lapLineY = new int[2];
            Vector jumpSprites = new Vector();
            for (int i = 0; i < recordCount; i++)
            {
                // readByte is signed, so type values above 127 arrive negative and fall to the
                // default case.
                int type = dataStream.readByte();
                recordX = dataStream.readShort();
                recordY = dataStream.readShort();
                int fixedX = Util.toFixed(recordX);
                int fixedY = Util.toFixed(recordY);
                Sprite2 item = null;
                switch (type)
                {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                        // Items placed by the track are created with launch true, so bombs and
                        // boosts start moving in a random direction; a mine gets speed 0 and only
                        // a random angle.
                        item = spawnItem(type, fixedX, fixedY, true);
                        break;

                    // Type 3 records are read and ignored.
                    case 3: // '\003'
                        break;

                    // Jump records become inactive sprites kept in staticObjects, which render
                    // draws every frame with the tiles.
                    case 4: // '\004'
                        item = new Sprite2(jumpImages, 6, fixedX, fixedY, 0);
                        item.active = false;
                        jumpSprites.addElement(item);
                        dataStream.readShort();
                        break;

                    case 5: // '\005'
                        // Spawn points are shifted 8 pixels right and down from the record
                        // position and kept in pixels, not fixed point.
                        spawnX[spawnIndex] = (short) (recordX + 8);
                        spawnY[spawnIndex] = (short) (recordY + 8);
                        spawnIndex++;
                        break;

                    case 6: // '\006'
                        // Only two lap line slots exist, so a third type-6 record throws and
                        // aborts the rest of the load.
                        lapLineX[lapLineEnds] = fixedX;
                        lapLineY[lapLineEnds] = fixedY;
                        lapLineEnds++;
                        break;

                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                    case 12: // '\f'
                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                        // Arrows 12 to 15 appear only on reversed tracks (track type 1) and arrows
                        // 8 to 11 only on others; the arrow frame is (type - 8) % 4, so types 9
                        // and 13 both use frame 1.
                        if (type >= 12 && Util.trackTypeByLevel[Util.currentLevel] == 1 || type <= 11 && Util.trackTypeByLevel[Util.currentLevel] != 1)
                        {
                            item = new Sprite2(arrowImages, 5, fixedX, fixedY, 0);
                            item.frameIndex = (type - 8) % 4;
                        }
                        break;

                    case 16: // '\020'
                        // The extra short of a tree record is read and discarded.
                        dataStream.readShort();
                        // x in the low 16 bits, y in the high 16 bits
                        treePoints.addElement(new Integer(fixedX | fixedY << 16));
                        break;

                    // Waypoints keep the converted coordinates cast to short, in file order.
                    case 7: // '\007'
                        waypointListX.addElement(new Integer(fixedX));
                        waypointListY.addElement(new Integer(fixedY));
                        break;

                    // Any other type becomes a jump-image sprite with frame type - 1.
                    default:
                        item = new Sprite2(jumpImages, 5, fixedX, fixedY, 0);
                        item.frameIndex = type - 1;
                        break;
                }
            }

            // Waypoints are copied from the lists into a one-row array of exactly the number read.
            waypointX = new short[1][waypointListX.size()];
            waypointY = new short[1][waypointListY.size()];
            for (int i = 0; i < waypointListX.size(); i++)
            {
                waypointX[0][i] = (short) ((Integer) waypointListX.elementAt(i)).intValue();
                waypointY[0][i] = (short) ((Integer) waypointListY.elementAt(i)).intValue();
            }
            waypointCount = waypointX[0].length;
            stream.close();
            // Only jump sprites go into staticObjects, which render draws with the tiles.
            staticObjects = new Sprite2[jumpSprites.size()];
            for (int i = 0; i < jumpSprites.size(); i++)
            {
                staticObjects[i] = (Sprite2) jumpSprites.elementAt(i);
            }
            treeX = new int[treePoints.size()];
            treeY = new int[treePoints.size()];
            for (int i = 0; i < treeX.length; i++)
            {
                int packedPos = ((Integer) treePoints.elementAt(i)).intValue();
                // Unpacking takes the low 16 bits as x and the rest as y, so x must lie between 0
                // and 65535 or its high bits land in y.
                treeX[i] = packedPos & 0xffff;
                treeY[i] = packedPos >> 16;
            }

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // reversed tracks run the waypoints backwards
        if (Util.trackTypeByLevel[Util.currentLevel] == 1)
        {
            trackAngle -= 180;
            trackAngle = Util.normalizeAngle(trackAngle);
            // The reversal copies into new arrays first so the reads are not overwritten mid-copy;
            // [A, B, C] becomes [C, B, A], making the old last waypoint the first target.
            short reversedX[][] = new short[waypointX.length][waypointX[0].length];
            short reversedY[][] = new short[waypointX.length][waypointX[0].length];
            for (int i = 0; i < waypointX.length; i++)
            {
                for (int j = 0; j < waypointX[i].length; j++)
                {
                    reversedX[i][j] = waypointX[i][(waypointX[i].length - j) - 1];
                    reversedY[i][j] = waypointY[i][(waypointX[i].length - j) - 1];
                }

            }

            for (int i = 0; i < waypointX.length; i++)
            {
                for (int j = 0; j < waypointX[i].length; j++)
                {
                    waypointX[i][j] = reversedX[i][j];
                    waypointY[i][j] = reversedY[i][j];
                }

            }

        }
    }

    /**
     * Creates a mine (0), bomb (1) or boost (2). Any other type returns null, and if launch is
     * true that null throws on the speed line. When launch is true the item gets a launch speed
     * and a random direction.
     */
    public final Sprite2 spawnItem(int type, int x, int y, boolean launch)
    {
        Sprite2 item = null;
        int speed = 0;
        switch (type)
        {
            default:
                break;
            case 0: // '\0'
                // Kind and hit counts are stored on the sprite for its own logic; a mine sets no
                // launch speed, so speed stays 0.
                item = new Sprite2(mineImages, 7, x, y, Util.toFixed(5));
                item.kind = 1333;
                item.hitsLeft = 20;
                break;
            case 1: // '\001'
                item = new Sprite2(bombImages, 7, x, y, 2);
                item.kind = 1000;
                item.hitsLeft = 10;
                speed = Util.toFixed(5460);
                break;
            case 2: // '\002'
                item = new Sprite2(boostImages, 7, x, y, 0);
                speed = Util.toFixed(1363);
                item.frameIndex = Math.abs(Util.nextRandom()) % boostImages.length;
                break;
        }
        // Launch speed and angle are applied only when asked; the angle is 0 to 359 degrees.
        if (launch)
        {
            item.speed = speed;
            item.angle = Math.abs(Util.nextRandom()) % 360;
        }
        return item;
    }

    /**
     * Reports whether the tile under a fixed-point position is solid: tiles 0 and 14 to 19 are
     * open, and every other value, including 1 to 13 and anything above 19, is solid.
     */
    public final boolean isSolid(int px, int py)
    {
        // Points off the map are clamped to the nearest edge tile, so they take that tile's
        // result.
        int col = Math.max(0, Math.min((px >> 10) / 48, tileMap.length - 1));
        int row = Math.max(0, Math.min((py >> 10) / 48, tileMap[0].length - 1));
        int tile = 255 & tileMap[col][row];
        switch (tile)
        {
            case 14: // '\016'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 0: // '\0'
                return false;
        }
        return true;
    }
}
