/*
 * Runs the opponent cars and the player's car in a pseudo-3D race. Each tick, updateGame reads the
 * key bits and moves the player's speed, lean, drift and lateral position. It also calls
 * updateEnemies, which advances the rows of the shared enemies table along RoadScene's segments,
 * recounts rank and swaps neighbouring rows when one car has passed the car before it. drawCars
 * then projects cars ahead of and behind the player onto screen rows, picks each car's lane
 * through updateEnemyLane and draws it with drawEnemy, along with the player's sprite, sparks,
 * lamps and explosion. Most state is static and shared with RacingGameCanvas and RoadScene, and
 * startRace builds the table and the starting grid.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemyManager {

	/**
	 * Right limit for carX; updateGame clamps to it and treats anything within 20 of it as the
	 * road edge.
	 */
	short carXMax = 67 + 76;
	/**
	 * Left limit for carX, used the same way as carXMax.
	 */
	short carXMin = -43;
	/**
	 * Bounds for offset, the speed change added to every enemy's target speed; resetRace sets them
	 * from difficulty.
	 */
	static short offsetMax = 2000;
	static short offsetMin = -2000;
	/**
	 * Scales the drift in updateGame; in resetRace only the value 25 selects the lower target
	 * speeds and the narrower offset range.
	 */
	public static byte difficulty = 25;
	// parameters of a player car
	public static int carX = 0;
	/**
	 * Screen y set by resetRace to one 19-pixel sprite row above the bottom of the screen;
	 * drawCars starts the player's row from it.
	 */
	public static int baseY = 0;

	/**
	 * The player sprite is always drawn at this x, centred on the screen; steering changes carX
	 * instead.
	 */
	public static int drawX = 0;
	// per-enemy state: 0 segment, 1 segment step, 2 speed, 3 lateral offset, 4 distance,
	// 5 segment progress, 6 lap, 7 distance behind the player, 8 spark frame, 9 behaviour,
	// 10 screen x, 11 target speed, 12 visible in the last frame, 13 visible, 14 skin offset,
	// 15 explosion frame, 16 base behaviour
	public static int[][] enemies = null;
	/**
	 * Set while the player scrapes the edge or hits something; it drives the player's sparks and
	 * shaking in drawCars.
	 */
	static boolean sparking = false;
	/**
	 * Exclusive screen-x range in which an enemy counts as being in the player's path; the
	 * constructor sets it to -3 and 65.
	 */
	static int laneMin = 0;
	static int laneMax = 0;
	public static boolean noOpponents = false;
	
	Image speedIcon = null;
	/**
	 * The lamp sheet shows frame flashPhase, with frames flashOffset pixels apart.
	 */
	byte flashOffset = 7;
	byte flashPhase = 0;
	/**
	 * Largest change of an enemy's lateral offset per lane update when that car was visible the
	 * frame before.
	 */
	int steerStep = 6;
	/**
	 * Explosions started this race; maybeExplode stops starting them at two.
	 */
	static byte crashCount = 0;
	/**
	 * Sprite-sheet y of an enemy for each distance level lev 0..3; clipHeights gives the height of
	 * that row.
	 */
	static final byte[] yOffsets = {43, 33, 19, 0};
	static final byte[] clipHeights = { 7, 10, 14, 19};
	/**
	 * Player sheet of 19-pixel rows, one per tiltState from 0 to 8.
	 */
	static Image playerImage = null;
	public static int playerWidth = 0;
	public static int halfWidth = 0;
	/**
	 * Width of one enemy skin; the enemy sheet holds three skins side by side.
	 */
	public static int enemyWidth = 0;
	/**
	 * Lamp positions and sizes on the player sprite, two entries per tilt row: row r uses indices
	 * 2r and 2r+1, so the 18 entries cover rows 0..8.
	 */
	static final byte[] iconX = {15, 35, 10, 34, 6, 32, 5, 31, 3, 30,	4,29,5,30,3,25,2,21};
					
	static final byte[] iconY ={	11, 9,11, 10, 10,9,9,9,7,7,9,9,9,10,10,11,9,11 };
	static final byte[] iconSize = {3,2,4, 2, 3,2,5,4,
			6,6,4,5,2,3,2,4,2,3};
	/**
	 * Lean of the player: 4 is upright, lower values lean one way and higher values the other,
	 * limited by speed in updateGame.
	 */
	public static byte tiltState = 4;
	public Image enemyImage = null;
	private Image explosionImage = null;
	/**
	 * Side length of one square explosion frame; the frames lie side by side in the sheet.
	 */
	private byte explosionSize = 20;
	/**
	 * Player explosion frame; drawCars counts it up to 6 and then cycles it through 4, 5 and 6.
	 */
	public static byte explosionFrame = 0;
	/**
	 * Race position of the player, where 1 is first; updateEnemies recounts it each tick until the
	 * finish, and a wreck sets it to 11.
	 */
	public static byte rank = 8;
	/**
	 * Enemy depths are computed relative to this row, and it is added back before drawing.
	 */
	int groundOffset;
	public Image sparkImage = null; // sparks
	byte sparkSize = 10;
	/**
	 * Extra y shift of the player; startRace sets it to -5, and each accelerating tick raises it
	 * by one until it reaches 0.
	 */
	static byte liftOffset = 30;
	public static Random random = null;
	/**
	 * Holds up to 12 index pairs; updateEnemies queues at most seven per tick.
	 */
	int[][] pairs = null; // used for swapping car positions
	static boolean dirty = false; // allows one lateral update after a reset even while paused
    /**
     * Next behaviour, cycling 0..4, handed to a car that leaves its grid lane behaviour.
     */
    byte cycleIndex = 0;
    /**
     * Shared change to every enemy's target speed, steered by the gap between the leader and the
     * player.
     */
    int offset = 0;
    /**
     * Player spark frame, cycling 0..3.
     */
    static byte sparkFrame = 0;
    /**
     * Set once the player's health falls below zero; it blocks the trophy screen and lets the
     * explosion end the race.
     */
    static boolean crashed = false;
    /**
     * Cycles 0, 1, -1 while sparking and shifts the player's sprite by a pixel.
     */
    int bobPhase = 0;
    /**
     * While set, accelerating adds no speed unless the car is stopped.
     */
    static boolean outOfControl = false;
    /**
     * Counts held steering ticks to pace the lean.
     */
    static byte tiltTimer = 0;
    static int slideOffset = 0; // acceleration, because of the road slant
    /**
     * Ticks without throttle or brake; speed drops by one on every fourth such tick.
     */
    static byte idleCounter = 0;

    /**
     * Opponent names used to fill the best-times table; insertHighScore uses each at most once.
     */
    static String[] names = {"MARIO", "FRANZ", "HIRO ", "SWEN ","HASAN", "JARI ", "JOSE ", "BORIS"};

    public EnemyManager() {

        random = new Random();
        groundOffset = RoadScene.baselineY - 6;
        enemyImage = RacingGameCanvas.loadImage("e.png");
        playerImage = RacingGameCanvas.loadImage("pl.png");// player
        sparkImage = RacingGameCanvas.loadImage("iskre2.png");// sparks
        speedIcon = RacingGameCanvas.loadImage("hitrost.png");// speed
        explosionImage = RacingGameCanvas.loadImage("exp.png");
        playerWidth = playerImage.getWidth();
        halfWidth = playerWidth >> 1;
        enemyWidth = enemyImage.getWidth() / 3;
        laneMin = -3;
        laneMax = 65;
        drawX = RacingGameCanvas.centerX - halfWidth;
        // resetRace reads playerImage and enemyWidth, so the images must be loaded before this
        // call.
        resetRace();
        pairs = new int[12][2];
        System.out.println("EnemiesAndMe");
    }

    /**
     * Rebuilds the enemies table with every field zeroed. Each row gets a target speed 700 lower
     * than the row before and a skin that cycles through the three in the sheet, and the offset
     * range is set from difficulty. With difficulty 25 the targets run 12500, 11800, down to 7600;
     * otherwise they run from 14500 down to 9600.
     */
    static void resetRace() {
        // reset additional traffic parameters
        int distance = 12500;
        if (difficulty == 25) {
            offsetMax = 2000;
            offsetMin = -500;
        } else {
            distance = 14500;
            offsetMax = 3000;
            offsetMin = -100;
        }

        crashCount = 0;
        carX = RacingGameCanvas.centerX - (playerImage.getWidth() >> 1);
        baseY = RacingGameCanvas.screenHeight - 19;
        enemies = new int[8][17];
        byte k = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 17; j++) // reset the additional traffic parameters
            {
                enemies[i][j] = 0;
            }
            enemies[i][11] = distance;  // target speed
            distance -= 700;
            // Skin offsets go 0, w, 2w, 0, w and so on down the rows, where w is enemyWidth.
            enemies[i][14] = k * enemyWidth;
            k = (byte) ((k + 1) % 3);
        }
        dirty = true;
    }

//swap the positions of the two
    void swapPair(int pair) {
        int i = pairs[pair][0];
        int j = pairs[pair][1];
        for (byte k = 0; k < 17; k++) {
            int temp = enemies[i][k];
            enemies[i][k] = enemies[j][k];
            enemies[j][k] = temp;
        }
    }
// update additional traffic

    private void updateEnemies() {

        // Each car is advanced once: exploding cars lose speed, and the others move speed toward
        // target plus offset, add it to distance and segment progress, and step through segments
        // and laps. Each car is then counted toward rank and checked against the next row for
        // closeness or overtaking. Queued swaps and the speed offset are applied last.
        long trackPosition = RoadScene.totalDistance;

        // Once the player is wrecked, the whole field stops moving.
        if (RacingGameCanvas.carHealth < 0)
        {
            return;
        }
        // rank restarts at 1 and gains one for each car found ahead below; after the finish it
        // keeps its last value.
        if (false==RacingGameCanvas.raceFinished){
        	rank=1;
        }

        byte swapCount = 0;
        for (int i = 0; i < 8; i++) {
            // An exploding car loses 1500 speed per tick and stops at 0, for example 4000, 2500,
            // 1000, 0.
            if (enemies[i][9] == 11) {
                if (enemies[i][2] > 1500) {
                    enemies[i][2] -= 1500;
                } else {
                    enemies[i][2] = 0;
                }
            } else {

                // Speed moves toward target plus offset in steps of 300, so it ends up swinging
                // within 300 of that value.
                if (enemies[i][2] < enemies[i][11] + offset) {
                    enemies[i][2] += 300;
                } else if (enemies[i][2] > enemies[i][11] + offset) {
                    enemies[i][2] -= 300;
                }

                int unblocked = 1;
                // threshold lies 9000 distance units behind the player; a car further back is
                // blocked from passing the player's position, except during a pit stop.
                int threshold = (int) RoadScene.totalDistance - 9000;
                if (enemies[i][4] < threshold) {
                    unblocked = 0;
                }
                if (RacingGameCanvas.pitStopActive) {
                    unblocked = 1;
                }

                int previousDistance = enemies[i][4];
                enemies[i][4] += enemies[i][2]; // displacement

                if (unblocked == 0) {
                    // A blocked car that would cross the threshold while in the player's path is
                    // put 1000 behind the threshold. Segment progress moves by the same amount,
                    // which may be negative, so both stay in step. The car switches to braking
                    // behind the player unless it is exploding, passing or moving sideways.
                    if (enemies[i][4] > threshold) {
                        if (enemies[i][10] > laneMin && enemies[i][10] < laneMax) { // trapped or overlapped
                            enemies[i][4] = threshold - 1000;
                            enemies[i][5] += enemies[i][4] - previousDistance;

                            if (enemies[i][9] != 11 && enemies[i][9] != 3 && enemies[i][9] != 4 && enemies[i][9] != 5)// BRAKE BEHIND PLAYER
                            {
                                enemies[i][9] = 6;// BRAKE BEHIND PLAYER
                            }

                        } else {
                            enemies[i][5] += enemies[i][2]; //displacement
                        }
                    } else {
                        enemies[i][5] += enemies[i][2]; //displacement
                    }
                } else {
                    enemies[i][5] += enemies[i][2]; //displacement
                }

                int curSeg = enemies[i][0];
                // Progress beyond a segment's duration carries into the next segment; for example,
                // a duration of 40000 and progress of 41500 leaves 1500. Past the last segment the
                // car starts a new lap, and its distance becomes the carried progress, because
                // distance counts from the start of the lap.
                if (enemies[i][5] >= RoadScene.segmentDurations[curSeg]) {
                    enemies[i][5] -= RoadScene.segmentDurations[curSeg];
                    enemies[i][0]++;
                    if (enemies[i][0] > RoadScene.lastSegmentIndex) {
                        enemies[i][0] = 0;
                        enemies[i][4] = enemies[i][5];
                        enemies[i][6]++;
                        // Cars still on grid lane behaviour 12 or 13 take the next behaviour from
                        // cycleIndex; it also becomes their base behaviour in field 16, which they
                        // return to after moving sideways.
                        if (enemies[i][9] == 13 || enemies[i][9] == 12) {
                            enemies[i][9] = cycleIndex;
                            cycleIndex++;
                            cycleIndex %= 5;
                            enemies[i][16] = enemies[i][9];
                        }
                    }
                    enemies[i][1] = 0;
                } else {
                    // segments[seg][1] is the segment's step count, so with a duration of 40000
                    // and 8 steps each step spans 5000, and progress 12000 gives step 2.
                    int segmentDist = RoadScene.segmentDurations[curSeg] / RoadScene.segments[curSeg][1];
                    enemies[i][1] = enemies[i][5] / segmentDist;
                }

//update
                if (false == RacingGameCanvas.raceFinished) {
                    // A car on more laps than RoadScene.lapCount, or on that lap and further along
                    // than the player, counts as ahead.
                    if (enemies[i][6] > RoadScene.lapCount) {
                        rank++;
                    }else if (enemies[i][6] == RoadScene.lapCount) {
                        if (enemies[i][4] > trackPosition) {// ahead of the player
                            rank++;
                        }
                    }
                }


        // overlapping
                int next = (i + 1) % 8;
                // The last row is never compared with row 0; the next car must not be exploding
                // and must have been visible in the last frame.
                if (next != 0 && enemies[next][9] != 11 && enemies[next][12] != 0) {
                    long realPos = wrapDistance(enemies[i][4], enemies[next][4], enemies[i][6], enemies[next][6]);

                    // When this car is less than 4000 ahead of the next one, it takes behaviour 5
                    // and the next car takes 4, which steer them toward opposite sides in
                    // updateEnemyLane.
                    if (realPos < 4000 && realPos > 0) {
                        enemies[i][9] = 5;
                        enemies[next][9] = 4;
                    } else {

                        if (realPos < 0) {// overtaken: swap the order
                            pairs[swapCount][0] = i;
                            pairs[swapCount][1] = next;
                            swapCount++;
                        }
                    }
                }
            }
        }
//swap
        for (byte j = 0; j < swapCount; j++) {
            // Swaps are done after the loop, so the loop always reads neighbours at stable
            // indices.
            swapPair(j);
        }


//AI
        long playerPos = -relativeDistance(0, trackPosition);

        if (enemies[0][9] != 11 // leader not exploding
         ) {
            // More than 200000 ahead raises offset by 100 per tick up to offsetMax, and more than
            // 200000 behind lowers it by 20 down to offsetMin. In between it drifts back, falling
            // by 20 while positive and rising by 100 otherwise, so it stays within about 100 of
            // zero.
            if (playerPos > 200000) {
                if (offset < offsetMax) {
                    offset += 100;
                }
            } else if (playerPos < -200000) {
                if (offset > offsetMin) {
                    offset -= 20;
                }
            } else {
                if (offset > 0) {
                    offset -= 20;
                } else {
                    offset += 100;
                }

            }

        }
        else
        {
            // While the leader is exploding, the offset is dropped.
            offset =0;
        }


    }
// see if hit another enemy
// return the distance to the enemy ahead or 0 if no collision

    public static long collideAhead(long distance) {
        // Rows are checked in index order, and the first car between the player and distance ahead
        // whose screen x is in the player's path is used. It starts that car's sparks and cuts
        // speedLevel by 5, not below 0, and the returned gap is positive. A car exactly at the
        // player's distance is not counted.
        if (noOpponents) {
            return 0;
        }

        long playerDistance = RoadScene.totalDistance;
        for (int i = 0; i < 8; i++) {
            if (enemies[i][4] > playerDistance) {
                if (enemies[i][4] < playerDistance + distance) {
                    if (enemies[i][10] > laneMin && enemies[i][10] < laneMax) {
                        enemies[i][8] = 1;
                        RoadScene.speedLevel -= 5;
                        if (RoadScene.speedLevel < 0) {
                            RoadScene.speedLevel = 0;
                        }
                        return enemies[i][4] - RoadScene.totalDistance;
                    }
                }
            }
        }
        return 0;
    }

// GPS

    public int drawRadar(Graphics g, int startX, int startY) {
        // Each car is drawn as a small yellow mark at the map point of its segment step;
        // segments[s] holds coordinate pairs from index 2, so step k uses indices 2+2k and 3+2k.
        g.setColor(0xFFFF00);
        int x = 0, y = 0;
        if (!noOpponents) {
            for (int i = 0; i < 8; i++) {
                int segment = enemies[i][0];
                int off = enemies[i][1] << 1;
                x = startX + RoadScene.segments[segment][off + 2 + 0];
                y = startY + RoadScene.segments[segment][off + 2 + 1];
                g.drawRect(x, y, 1, 1);
            }
        }
// draw our position
        g.setColor(0xFF0000);

        // The player's point comes from RoadScene's current segment and step in the same way and
        // is drawn as a red 3x3 square centred on it.
        x = startX + RoadScene.segments[RoadScene.currentSegment][(RoadScene.segmentStep << 1) + 2 + 0];
        y = startY + RoadScene.segments[RoadScene.currentSegment][(RoadScene.segmentStep << 1) + 2 + 1];

        g.fillRect(x - 1, y - 1, 3, 3);
        // Returns the player's map y.
        return y;

    }

    /**
     * Draws one enemy with its top-left at posX and posY - lev, clipped to a single sprite of its
     * skin and distance row, then draws its sparks and explosion if active. A car whose posY is
     * below the screen is shown only as a marker at the bottom edge.
     */
    private void drawEnemy(Graphics g, int posX, int posY, int lev, int i) {
        if (noOpponents) {
            return;

        }
// sprite row and clip height by distance level

        byte spriteY = yOffsets[lev];
        byte clipHeight = clipHeights[lev];
        int carY = posY - lev;
// below the screen: draw only a marker at the bottom edge
        if (posY > RacingGameCanvas.screenHeight) {
            g.setClip(0, 0, RacingGameCanvas.screenWidth, RacingGameCanvas.screenHeight);
            // The marker's x is clamped to 1..screenWidth-5 so it stays on screen, and only an 8x4
            // window of cursorImage is shown.
            int markerX = posX + halfWidth;

            if (markerX < 1) {
                markerX = 1;
            } else if (markerX > RacingGameCanvas.screenWidth - 5) {
                markerX = RacingGameCanvas.screenWidth - 5;
            }
            g.setClip(markerX, RacingGameCanvas.screenHeight - 4, 8, 4);
            g.drawImage(RacingGameCanvas.cursorImage, markerX - 11, RacingGameCanvas.screenHeight - 13, Graphics.TOP | Graphics.LEFT);
            return;
        }
// clip at the left screen border
        int clipWidth = enemyWidth;

        int clipX = posX;
        // Past the left edge, the clip is narrowed and moved to x 0 while the image keeps its
        // position; for example, posX -10 leaves a clip 10 pixels narrower.
        if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
//cut from the left, the car

        }
        g.setClip(clipX, carY, clipWidth, clipHeight);

        // Shifting the sheet left by the skin offset and up by the row's y puts the chosen sprite
        // under the clip.
        g.drawImage(enemyImage, posX - enemies[i][14], carY - spriteY, Graphics.TOP | Graphics.LEFT);


// Sparks in case of hitting an enemy
        if (enemies[i][8] > 0) {
            // The sparks sit 2*(4-lev)+2 pixels right of and 2*lev pixels below the car top,
            // showing frame (field 8)-1; the counter runs 1..4 and then stops at 0.
            int sparkX = (posX + ((4 - lev) << 1)) + 2;
            int sparkY = lev << 1;
            g.setClip(sparkX, carY + sparkY, 20, sparkSize);
            g.drawImage(sparkImage, sparkX, carY + sparkY - (enemies[i][8] - 1) * sparkSize, Graphics.TOP | Graphics.LEFT);
            enemies[i][8]++;
            if (enemies[i][8] >= 5) {
                enemies[i][8] = 0;
            }
        }



// explosion
        if (enemies[i][9] == 11) {
            // Explosion frames advance once per draw; after frame 5 the counter is set back to 4,
            // so frames 4 and 5 then alternate.
            int frameX = enemies[i][15] * explosionSize;
            int expY = carY - lev;
            int explosionClipX = posX;
            int explosionClipWidth = explosionSize;
            if (explosionClipX < 0) {
                explosionClipWidth += explosionClipX;
                explosionClipX = 0;
            }
            g.setClip(explosionClipX, expY, explosionClipWidth, explosionSize);

            g.drawImage(explosionImage, posX - frameX, expY, Graphics.TOP | Graphics.LEFT);
            enemies[i][15]++;
            if (enemies[i][15] > 5) {
                enemies[i][15] = 4;
            }

        }


    }

    /**
     * Picks enemy ienemy's lateral offset from the road's left edge for its behaviour at screen
     * depth posY and road tilt. When the car was visible last frame and the behaviour allows it,
     * the change is limited to steerStep. The offset and the resulting screen x are then stored.
     * Some behaviours end here by switching to the base behaviour, or to 4 or 5.
     */
    private void updateEnemyLane(int ienemy, int posY, int tilt) {
        long laneOffset = 0L;
        int limitSteering = 1;
        // While paused, lanes stay as they are, apart from the one call after resetRace sets
        // dirty.
        if (RacingGameCanvas.paused && false==dirty)
        {
          return;  
        }
         dirty=false;

        long roadWidth = RoadScene.computeWidth(tilt, posY);

        switch (enemies[ienemy][9]) {
            case 0:// go into the middle of the road
                laneOffset = roadWidth >> 1;
                break;
            case 2: // go outside the track
                break;
            case 3:// pass to the left of the player or to the right side and away from the road
                // passRoom is the road width left beside a player-sized car; it is raised from 0
                // to 1 so the modulo cannot divide by zero, and the sign of the remainder is
                // removed.
                int passRoom = (int) (roadWidth - playerWidth - 5);
                if (passRoom == 0) {
                    passRoom = 1;
                }
                laneOffset = random.nextInt() % passRoom;
                if (laneOffset < 0) {
                    laneOffset = -laneOffset;
                }
                break;
            case 4://sideways breaking into the enemy
                // Steering in ends once the offset is below 10, and the car returns to the base
                // behaviour in field 16.
                if (enemies[ienemy][3] < 10) {
                    enemies[ienemy][9] = enemies[ienemy][16];
                }
                laneOffset = 8;
                break;
            case 5://sideways braking away from the enemy(side matters!)
                int sideRoom = (int) (roadWidth - playerWidth - 5);
                // Moving to the far side ends once the car is within 5 of it.
                if (enemies[ienemy][3] + 5 > sideRoom) {
                    enemies[ienemy][9] = enemies[ienemy][16];
                }
                laneOffset = sideRoom;

                break;
            case 6://braking behind the player
                sideRoom = (int) (roadWidth - playerWidth - 5);
                // A car past the middle of the free width goes to behaviour 4, otherwise to 5; for
                // example, offset 30 with sideRoom 50 is 60 percent and gives 4. For this tick the
                // car holds its offset with no steering limit.
                if (enemies[ienemy][3] * 100 / sideRoom > 50) {
                    enemies[ienemy][9] = 4;
                } else {
                    enemies[ienemy][9] = 5;
                }
                laneOffset = enemies[ienemy][3];
                limitSteering = 0;
                break;

            case 11://exploding
                // A moving exploding car's offset follows the road x minus posY; once stopped, it
                // is put at -15 if it was not visible last frame, and otherwise stays where it is.
                if (enemies[ienemy][2] > 0) {
                    laneOffset = RoadScene.computeX(tilt, posY) - posY;
                } else if (enemies[ienemy][12] == 0) {
                    laneOffset = -15;

                } else {
                    laneOffset = enemies[ienemy][3];
                }
                break;
            case 12://drive to the left on a straight line

                // 22 percent of the width, for example 22 on a road 100 wide; behaviour 13 uses 63
                // percent. Neither is steering-limited, so grid cars move straight to their lane.
                laneOffset = roadWidth * 22L / 100L;

                limitSteering = 0;
                break;
            case 13://drive to the right on a straight line
                laneOffset = roadWidth * 63L / 100;
                limitSteering = 0;
                break;
            default:
                // Base behaviours follow the curve; for example, on a right-slanted road 100 wide
                // with playerWidth 30, the offset is 80-30 = 50.
                if (tilt > 0) // slanted to the right
                {
                    laneOffset = roadWidth * 8L / 10L - playerWidth;
                } else if (tilt < 0) // slanted to the left
                {
                    laneOffset = roadWidth / 10L; // near the left edge
                } else {
                    laneOffset = roadWidth >> 1; // in the middle
                }

        }

        // For example, with steerStep 6, an offset of 20 and a target of 50 gives 26 on this call.
        if (enemies[ienemy][12] == 1 && limitSteering == 1) {
            if (laneOffset > enemies[ienemy][3]) {
                if (laneOffset - enemies[ienemy][3] > steerStep) {
                    laneOffset = enemies[ienemy][3] + steerStep;
                }
            } else if (laneOffset < enemies[ienemy][3]) {
                if (enemies[ienemy][3] - laneOffset > steerStep) {
                    laneOffset = enemies[ienemy][3] - steerStep;
                }
            }
        }

        enemies[ienemy][3] = (int) laneOffset;
        // Screen x is the offset plus the road's left x at this depth; collideAhead and the
        // blocking test in updateEnemies compare it with laneMin and laneMax.
        enemies[ienemy][10] = enemies[ienemy][3] + RoadScene.computeX(tilt, posY);
    }

    /**
     * Returns how far car A is ahead of car B, adding a full track length when A has the smaller
     * distance but more laps. With a length of 100000, A at 2000 on lap 2 and B at 98000 on lap 1
     * give 102000-98000 = 4000; a negative result means A is behind.
     */
    private long wrapDistance(long distA, long distB, int goneA, int goneB) {
        long realPos = distA;
        if (distA < distB) {
            if (goneA > goneB) {// one lap ahead
                realPos = distA + RoadScene.totalLength;
            }
        }
        realPos -= distB;
        return realPos;
    }
// how far ahead of the player this enemy is
    private long relativeDistance(int ienemy, long playerDistance) {
        // Distances count from the start of the lap, so near the finish line the plain difference
        // would be wrong. With a track length of 100000, the player at 99000 in the last segment
        // and the car at 500 in segment 0, the car is 100000-99000+500 = 1500 ahead.
        long dist = 0;

        if (enemies[ienemy][0] == 0 && RoadScene.currentSegment == RoadScene.lastSegmentIndex) {//switch a segment
           dist = RoadScene.totalLength - playerDistance + enemies[ienemy][4]; // these enemies are in front of us
        } else if (enemies[ienemy][0] == RoadScene.lastSegmentIndex && RoadScene.currentSegment == 0) {
           // these enemies are behind us
        dist = -(RoadScene.totalLength -enemies[ienemy][4]+playerDistance );
        } else {
            dist = enemies[ienemy][4] - playerDistance;
        }
        return dist;
    }

    /**
     * Gives a car a 5 in 10000 chance per call to start exploding as behaviour 11. It does nothing
     * while paused, during the intro, or once two cars have exploded this race. drawCars calls it
     * once per frame for each car ahead within range.
     */
    public void maybeExplode(int ienemy) {

        if (RacingGameCanvas.paused) {
            return;
        }
        if (RacingGameCanvas.introRunning) {
            return;
        }
		// no more than two enemies explode
        if (crashCount < 2) {
            // The remainder lies in -9999..9999, so its absolute value lies in 0..9999.
            int k = random.nextInt() % 10000;
            if (k < 0) {
                k = -k;
            }
            if (k < 5) {
                crashCount++;
                enemies[ienemy][9] = 11;
            }
        }
    }

    /**
     * Draws one frame of cars: enemies up to 100000 ahead, then the player with sparks, lamps and
     * explosion, then enemies up to 70000 behind, which appear below the player. For each drawn
     * car it updates the lane and marks the car visible; field 7 records how far behind each car
     * is. At the end, visibility is copied to field 12 for the next frame, which the steering
     * limit and the overlap test read. Any exception ends the frame with a log line.
     */
    public void drawCars(Graphics g, long trackPosition, int tilt) {
        int lev = 4;// front
int i;
        try {
            long depth;
            int lampIndex;
            int row;
            // The player's row relative to groundOffset moves up one row for each 25 of speed and
            // is shifted by liftOffset.
            int playerDepth = baseY - (RoadScene.speedLevel / 25) - groundOffset + liftOffset;
            for (i = 0; i < 8; i++) {
                long distance = 0;

                enemies[i][13] = 0; // zero visibility

                distance = relativeDistance(i, trackPosition);

                if (distance < 0) {
                    enemies[i][7] = (int) distance;
                } else {
                    enemies[i][7] = 0;
                }
                if (distance > 0 && distance < 100000) {

                    maybeExplode(i);
                    // Each 4000 of distance is one row up; with playerDepth 60, a car 40000 ahead
                    // sits at depth 50, which gives level 3, the nearest sprite, while depth 5
                    // gives level 2.
                    depth = playerDepth - distance / 4000;

                    if (depth > 7) {
                        lev = 3;
                    } else if (depth > 2) {
                        lev = 2;
                    } else if (depth > 0) {
                        lev = 1;
                    } else {
                        lev = 0;
                    }

                    // The depth is clamped only after the level is chosen, so cars past the
                    // horizon get level 0 and are drawn on row 0.
                    if (depth < 0) {
                        depth = 0;
                    }

                    updateEnemyLane(i,
                            (int) depth,// position
                            tilt); // slant

                    // The lane is computed with the depth relative to groundOffset, and adding
                    // groundOffset turns it into a screen y.
                    depth += groundOffset;

enemies[i][13]  =1; // visible

                    drawEnemy(g, enemies[i][10], (int) depth, lev, i);

                }
            }

            int playerY = playerDepth + groundOffset;

            if (!RacingGameCanvas.paused)// when paused
            {

                // While sparking, the player shakes: bobPhase runs 0, 1, -1, 0, shifting the
                // sprite by a pixel.
                if (sparking) {
                    if (bobPhase == 0) {
                        playerY++;
                        bobPhase = 1;
                    } else if (bobPhase == 1) {
                        bobPhase = -1;

                    } else if (bobPhase == -1) {
                        playerY--;
                        bobPhase = 0;
                    }

                } else {
                    bobPhase = 0;
                }
            }

            // tiltState picks a 19-pixel row of the player sheet, and the clip shows exactly that
            // row.
            row = tiltState; // sprite row by tilt
            int mirrored = 0;

			g.setClip(drawX + bobPhase,
                    playerY,
                    playerImage.getWidth(),
                    19);

            g.drawImage(playerImage, drawX + bobPhase, playerY - (row * 19), Graphics.TOP | Graphics.LEFT);

            if (sparking) {
                sparkFrame++;
                sparkFrame %= 4;
                // The sparks move with the lean: tiltState 6 shifts them by -6 and tiltState 2 by
                // +6.
                byte sparkShift = (byte) -((tiltState - 4) * 3);
                g.setClip(drawX + bobPhase + 15 + sparkShift, playerY + 10, 20, sparkSize);
                g.drawImage(sparkImage, sparkShift + drawX + bobPhase + 15, playerY + 10 - (sparkFrame * sparkSize), Graphics.TOP | Graphics.LEFT);
            }

            // Each tilt row has two lamps, at entries 2*row and 2*row+1 of iconX, iconY and
            // iconSize; each lamp is a square clip over speedIcon.
            lampIndex = row * 2;

            int lampY = playerY + iconY[lampIndex];
            int lampX;
            if (mirrored != 0) {
                lampX = drawX + (playerImage.getWidth() - iconX[lampIndex] - iconSize[lampIndex]);
            } else {
                lampX = drawX + iconX[lampIndex];
            }

			g.setClip(lampX,
                    lampY,
                    iconSize[lampIndex],
                    iconSize[lampIndex]);

            g.drawImage(speedIcon,
                    lampX - (flashOffset * flashPhase),
                    lampY, Graphics.TOP | Graphics.LEFT);

            lampIndex++;
            lampY = playerY + iconY[lampIndex];
            if (mirrored != 0) {
                lampX = drawX + (playerImage.getWidth() - iconX[lampIndex] - iconSize[lampIndex]);
            } else {
                lampX = drawX + iconX[lampIndex];
            }


            g.setClip(lampX,
                    lampY,
                    iconSize[lampIndex],
                    iconSize[lampIndex]);

                                g.drawImage(speedIcon,
                    lampX - (flashOffset * flashPhase),
                    lampY, Graphics.TOP | Graphics.LEFT);

// indicator light
            if (RoadScene.speedLevel > 0 && !RacingGameCanvas.paused) {
                // flashPhase toggles between 0 and 1 each frame while the car moves and the game
                // is not paused.
                flashPhase++;
                flashPhase %= 2;
            }



			//explosion of the player's car
			if (RacingGameCanvas.carHealth < 300) //the car is nearly wrecked
            {
                // The first frame with health below zero starts the wreck: the frame counter
                // restarts, control is lost and rank becomes 11.
                if (RacingGameCanvas.carHealth < 0 && !crashed)//the car is wrecked
                {
                    explosionFrame = 0;
                    crashed = true;
                    outOfControl = true;
                    rank = 11;
                    RacingGameCanvas.playSound((byte) 3);
                }

                int frameX = explosionFrame * explosionSize;
                g.setClip(
                        drawX + bobPhase + 13,
                        playerY,
                        explosionSize,
                        explosionSize);
                g.drawImage(explosionImage, drawX + bobPhase - frameX + 13, playerY, Graphics.TOP | Graphics.LEFT);
                // Frames run 0 to 6 and then cycle through 4, 5 and 6; after a wreck, the race is
                // marked finished once the frame passes 5, and updateGame handles that.
                if (explosionFrame > 5) {
                    explosionFrame = 4;
                    if (crashed) {
                        RacingGameCanvas.raceFinished = true; // game over

                    }
                } else {
                    explosionFrame++;
                }
            }
//back
            for (i = 0; i < 8; i++) {
                // Field 7 holds the negative distance behind; each 1000 is one row down, so a car
                // 30000 behind is drawn 30 rows below the player at the nearest level, or as a
                // bottom marker when that is off screen.
                if (enemies[i][7] < 0 && enemies[i][7] > -70000) {// back and not too far away
                    row = playerY - enemies[i][7] / 1000;
                    // The lane is updated with the row relative to groundOffset, as for cars
                    // ahead.
                    updateEnemyLane(i, row - groundOffset, tilt);
                    drawEnemy(g, enemies[i][10], row, 3, i);
                    enemies[i][13] = 1;
                }
            }

            for (i = 0; i < 8; i++) {
                enemies[i][12] = enemies[i][13]; // remember visibility for the next frame
            }


        } catch (Exception ex)
        {
            System.out.println("drawEnemies");
        }

    }

    /**
     * Runs one game tick for the keys in keyState: bit 2 accelerates, 4 brakes, 8 steers left and
     * 16 steers right. It moves the enemies and handles the end of the race. It also updates
     * speed, lean, drift, carX, collisions, damage and top speed, and loads RoadScene's per-speed
     * steps from speedTable.
     */
    public void updateGame(int keyState) {
        if (RacingGameCanvas.introRunning) {
            return;
        }
        if (!noOpponents)
        {
            updateEnemies();
        }

        // After the finish the car slows by 3 per tick; once it stops, a finish in the first three
        // with opponents and no wreck sets up the trophy splash, and the main menu is shown in
        // every case.
        if (RacingGameCanvas.raceFinished) {
            RoadScene.speedLevel -= 3;
            if (RoadScene.speedLevel <= 0) {
                RoadScene.speedLevel = 0;
                if (rank < 4) {// first three get the tropies
                    if (!noOpponents && !crashed) {
                        RacingGameCanvas.releaseRaceImages();
                        RacingGameCanvas.splashImage = RacingGameCanvas.loadImage("Stage.png");
                        RacingGameCanvas.splashFrameLimit = 120;
                        RacingGameCanvas.splashTimer = 31;
                        RacingGameCanvas.inMenu= true;
                        RacingGameCanvas.showingSplash = true;
                    }
                }

                RacingGameCanvas.showMainMenu();

            }
            return;
        }



        if ((keyState & 2) > 0) {
            // speeding up
            if (RoadScene.speedLevel + RoadScene.acceleration >= RoadScene.topSpeed) {
                RoadScene.speedLevel = RoadScene.topSpeed;
            } else if (!outOfControl || RoadScene.speedLevel <= 0) {
                RoadScene.speedLevel += RoadScene.acceleration;
            }
            if (liftOffset < 0) {
                liftOffset++;
            }
        } else if ((keyState & 4) > 0) {
            // slow down....
            if (RoadScene.speedLevel - 7 < 0) {
                RoadScene.speedLevel = 0;
            } else {
                RoadScene.speedLevel -= 7;
            }
        } else if (RoadScene.speedLevel > 0 && idleCounter > 2) {
            RoadScene.speedLevel--;
            idleCounter = 0;
        } else {
            idleCounter++;
        }
        // Cleared each tick and set again below if the car is at the edge or is hit.
        sparking = false;
        // drift on curved segments
        if (RoadScene.currentTilt != 0) {
            // Drift grows with speed squared and shrinks with longer segments, and its sign
            // follows currentTilt. For example, speed 50, difficulty 25, a segment of 40000 and
            // tilt 2 give 62500/20000 = 3 added to carX, using integer division.
            slideOffset = RoadScene.speedLevel * RoadScene.speedLevel * difficulty / (RoadScene.segmentDurations[RoadScene.currentSegment] / RoadScene.currentTilt);
        } else {
            slideOffset = 0;
        }
        if (RoadScene.speedLevel > 0) {

            int minTilt;
            int maxTilt;
            // tilt limits depend on the speed
            if (RoadScene.speedLevel > 75) {
                minTilt = 3;

                maxTilt = 5;
            } else if (RoadScene.speedLevel > 50) {
                minTilt = 2;
                maxTilt = 6;
            } else if (RoadScene.speedLevel > 30) {
                minTilt = 1;
                maxTilt = 7;
            } else {
                minTilt = 0;
                maxTilt = 8;
            }
            // Upright sets tiltTimer to 3, so the first left press leans at once; each further
            // left lean needs three ticks of held left.
            if (tiltState == 4) {
                tiltTimer = 3;
            }

            if ((keyState & 8) > 0) {
                //left
                int slowBonus = (87 - RoadScene.speedLevel) / 30;

                int steer = 4 - tiltState;
                if (steer < 3) {
                    steer += 3;
                }
                carX += ((steer + slowBonus) * 2);

                tiltTimer++;
                if (tiltState > minTilt && (tiltTimer > 2 || tiltState > 4)) {
                    tiltState--;
                    tiltTimer = 0;
                }

            } else if ((keyState & 0x10) > 0) { //right
                //right
                int slowBonus = (87 - RoadScene.speedLevel) / 30;
                // Right steering mirrors left with one more added to the bonus, so at tilt 4 and
                // speed 30 carX drops by (3+2)*2 = 10.
                int steer = tiltState - 4;
                if (steer < 3) {
                    steer += 3;
                }
                carX -= ((steer + (slowBonus + 1)) * 2);

                tiltTimer++;
                if (tiltState < maxTilt && (tiltTimer > 0 || tiltState < 4)) {
                    tiltState++;
                    tiltTimer = 0;
                }

            } else { //recenter
                // Without steering, the lean returns one step per tick toward 4.
                if (tiltState > 4) {
                    tiltState--;
                } else if (tiltState < 4) {
                    tiltState++;
                }

                tiltTimer = 0;

            }
            // Each band of 10 speed selects a column in the four speedTable rows; for example,
            // speed 57 uses column 5.
            byte speedIndex = (byte) (RoadScene.speedLevel / 10);
            RoadScene.speedStep = RoadScene.speedTable[RoadScene.speedStepRow + speedIndex];
            RoadScene.tiltStep = RoadScene.speedTable[RoadScene.tiltStepRow + speedIndex];
            RoadScene.acceleration = RoadScene.speedTable[RoadScene.accelerationRow + speedIndex];
            RoadScene.markerPhase = RoadScene.speedTable[RoadScene.markerPhaseRow + speedIndex];
            carX += (slideOffset);
            // Looks 5000 ahead for a car in the player's path.
            int hit = collideAhead(5000) == 0 ? 0 : 1;

            if (hit != 0) {
                RacingGameCanvas.playSound((byte) 2);
            }

            // carX stays within carXMin..carXMax, and touching either bound counts as a hit.
            if (carX > carXMax) {
                carX = carXMax;
                hit = 1;
            } else if (carX < carXMin) {
                carX = carXMin;
                hit = 1;
            } else {
                outOfControl = false;
            }


            // Within 20 of either bound, for example carX above 123, the car scrapes: control is
            // lost, sparks and a sound start, and health drops by one per tick.
            if (carX > carXMax - 20 || carX < carXMin + 20) {// near the road edge
                outOfControl = true;
                sparking = true;
                RacingGameCanvas.playSound((byte) 4);
                if (RoadScene.speedLevel > 0) {
                    RacingGameCanvas.carHealth--;
                }

            } else {
                outOfControl = false;
                sparking = false;

            }

            // A hit costs health equal to the current speed and takes 10 off the speed; a result
            // below 5 is set to 2, so the car keeps moving.
            if (hit == 1) {
                RacingGameCanvas.carHealth -= RoadScene.speedLevel;
                sparking = true;
                RoadScene.speedLevel -= 10;
                if (RoadScene.speedLevel < 5) {
                    RoadScene.speedLevel = 2;
                }
            }

            // Damage caps the top speed at 67 below 300 health and at 57 below 150.
            if (RacingGameCanvas.carHealth < 150) {
                RoadScene.topSpeed = 57;
            } else {
                if (RacingGameCanvas.carHealth < 300) {
                    RoadScene.topSpeed = 67;
                }
            }

        } // speed > 0

        else {// brake and turning stop when stationary
            RoadScene.speedStep = 0;
            RoadScene.tiltStep = 0;
        }

    }

    /**
     * Builds the starting grid before the end of the last segment, with the player at 1-based grid
     * position. After resetRace, enemies take slots 10000 apart, starting 15000 before the line,
     * with lane behaviours alternating between 12 and 13. The player takes slot position-1, and
     * the enemies after it move back one slot; for position 3 the order is enemy 0, enemy 1,
     * player, enemy 2 and so on.
     */
    public static void startRace(int position) {
        long gridProgress = 0;
        int leftSide = 1;
        long lastSegmentStart = 0;
        int lastSegment = RoadScene.segments.length - 1;
        resetRace();
        rank = (byte) position;

        // Sums every segment duration but the last, giving the distance at which the last segment
        // starts.
        for (int segment = 0; segment < lastSegment; segment++) {
            lastSegmentStart = lastSegmentStart + RoadScene.segmentDurations[segment];
        }


        // The front slot lies 15000 before the end of the lap.
        gridProgress = RoadScene.segmentDurations[lastSegment] - 15000;

        liftOffset = -5;

        if (!noOpponents) {
            crashCount = 0;

            // Every car starts on the last step of the last segment for the radar.
            RoadScene.segmentStep = (byte) (RoadScene.segments[lastSegment][1] - 1);
//enemies
            for (int car = 0; car < 8; car++) {
                // traffic behind the player


                if (position - 1 == car) {
                    //put player here

                    position = 100;
                    // position was set to 100, so this branch runs once and the player block after
                    // the loop is skipped; car-- makes the next pass place the same enemy index in
                    // the following slot.
                    RoadScene.segmentProgress = gridProgress;
                    RoadScene.currentSegment = lastSegment;
                    RoadScene.totalDistance = (lastSegmentStart + gridProgress);//distance + sth


                    // The player's carX follows the same left and right alternation as the enemy
                    // slots.
                    if (leftSide == 1) {
                        carX = 50 + 20;
                    } else {
                        carX = 20; //right side
                    }
                    car--;// to the previous enemy again
                } else {

                    enemies[car][4] = (int) (lastSegmentStart + gridProgress);//distance + sth
                    enemies[car][5] = (int) gridProgress;
                    enemies[car][0] = lastSegment;
                    enemies[car][1] = RoadScene.segmentStep;

                    if (leftSide == 1) {
                        enemies[car][9] = 12;// left side
                    } else {
                        enemies[car][9] = 13; //right
                    }
                    enemies[car][2] = 0;
                }


                leftSide = (leftSide == 0) ? 1 : 0;
                gridProgress -= 10000;
            }

        }
//player
        if (position != 100) {
            RoadScene.segmentProgress = gridProgress;
            RoadScene.currentSegment = lastSegment;
            RoadScene.totalDistance = (lastSegmentStart + gridProgress);

            if (noOpponents) {
                carX = 50 + 0;

            } else {
                if (leftSide == 1) {
                    carX = 50 + 20;
                } else {
                    carX = 20;
                }
            }
        } //player

        outOfControl = false;
        sparking = false;

    }

    /**
     * Builds a 9-row best-times table for the current road in RacingGameCanvas.bestTimes and
     * bestNames and returns the player's place 1..9, or 9 at once for a score of 0. Opponent times
     * start from the stored best time, or the road's default when that is 999999, shifted by up to
     * 499 either way. They then grow by random steps below 500, and the player takes the first row
     * whose opponent time is larger than score.
     */
    public static byte insertHighScore(long score) {

        // Working copy of names; each drawn name is set to null so it appears only once.
        String[] tmpNames = new String[names.length];
        for (byte i = 0; i < names.length; i++) {
            tmpNames[i] = names[i];
        }
        // Default best time for each road, indexed by roadIndex.
        int[] defaultTimes = {

            68000,
            90531,
            72239,//3
            67499,
            78849,
            58423,//6
            55607,
            55572,
            57834,//9
            62472,
            64981,
            63880,//12
            54418,
            75715,
            66828,//15
            73749,
        };
        long time = 0;

        byte placing = 8 + 1;

        if (score == 0) {
            return placing;
        }

        boolean userScoreBetterThanDefaultScores = true;
        RacingGameCanvas.loadOrSaveTimes(false, RoadScene.roadIndex + 1);
        if (RacingGameCanvas.bestTimes[0] == 999999) {
            time = defaultTimes[RoadScene.roadIndex];
        } else {
            time = RacingGameCanvas.bestTimes[0]; // the best time on top of the menu
        }
        // The table is rebuilt with 9 rows.
        RacingGameCanvas.bestTimes = new long[placing];
        RacingGameCanvas.bestNames = new String[placing];
        //finding the highscore bit
        time = time + (random.nextInt() % 500);
        for (int i = 0; i < 8 + 1; i++) {
            if (time > score && userScoreBetterThanDefaultScores) {
                placing = (byte) (i + 1);
                RacingGameCanvas.bestTimes[i] = score; //time in seconds (hundreths)
                userScoreBetterThanDefaultScores = false;

                RacingGameCanvas.bestNames[i] = RacingGameCanvas.playerName;
            } else {
                RacingGameCanvas.bestTimes[i] = time; //time  seconds (hundredths)
                int step = random.nextInt() % 500;
                if (step < 0) {
                    step = -step;
                }
                time += step;
                byte tries = 0;
                // Makes up to four random picks of an unused name; a hit sets tries to 100 to end
                // the loop, and after four misses the first unused name in order is taken.
                do {
                    int nameIndex = random.nextInt() % names.length;
                    if (nameIndex < 0) {
                        nameIndex = -nameIndex;
                    }
                    if (tmpNames[nameIndex] != null) {
                        RacingGameCanvas.bestNames[i] = tmpNames[nameIndex];
                        tmpNames[nameIndex] = null;

                        tries = 100;

                    } else {
                        tries++;

                    }
                } while (tries < 4);


                if (tries < 100) {
                    for (byte j = 0; j < names.length; j++) {
                        if (tmpNames[j] != null) {
                            RacingGameCanvas.bestNames[i] = tmpNames[j];//if we somehow havent added anyone 4 times
                            tmpNames[j] = null;
                            j = 100;
                        }
                    }
                }


            }
        }
        // A player slower than every row takes the last row, and a score of 999999 is stored there
        // as -1.
        if (userScoreBetterThanDefaultScores) {
            if (score == 999999) {

                score = -1;
            }

            RacingGameCanvas.bestTimes[8] = score;

            RacingGameCanvas.bestNames[8] = RacingGameCanvas.playerName;
        }
        return placing;
    }
}
