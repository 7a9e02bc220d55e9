import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemyManager {

	short tiltMax = 67 + 76;
	short tiltMin = -43;
	static short offsetMax = 2000;
	static short offsetMin = -2000;
	public static byte difficulty = 25;
	// parameters of a player car
	public static int carX = 0;
	public static int baseY = 0;

	public static int drawX = 0;
	// per-enemy state: 0 segment, 1 segment step, 2 speed, 3 lateral offset, 4 distance,
	// 5 segment progress, 6 lap, 7 distance behind the player, 8 spark frame, 9 behaviour,
	// 10 screen x, 11 target speed, 12 visible in the last frame, 13 visible, 14 skin offset,
	// 15 explosion frame, 16 base behaviour
	public static int[][] enemies = null;
	static boolean sparking = false;
	static int laneMin = 0;
	static int laneMax = 0;
	public static boolean finished = false;
	
	Image speedIcon = null;
	byte flashOffset = 7;
	byte flashPhase = 0;
	int steerStep = 6;
	static byte crashCount = 0;
	static final byte[] yOffsets = {43, 33, 19, 0};
	static final byte[] clipHeights = { 7, 10, 14, 19};
	static Image playerImage = null;
	public static int playerWidth = 0;
	public static int halfWidth = 0;
	public static int enemyWidth = 0;
	static final byte[] iconX = {15, 35, 10, 34, 6, 32, 5, 31, 3, 30,	4,29,5,30,3,25,2,21};
					
	static final byte[] iconY ={	11, 9,11, 10, 10,9,9,9,7,7,9,9,9,10,10,11,9,11 };
	static final byte[] iconSize = {3,2,4, 2, 3,2,5,4,
			6,6,4,5,2,3,2,4,2,3};
	public static byte tiltState = 4;
	public Image carImage = null;
	private Image explosionImage = null;
	private byte explosionSize = 20;
	public static byte explosionFrame = 0;
	public static byte rank = 8;
	int groundOffset;
	public Image sparkImage = null; // sparks
	byte sparkSize = 10;
	static byte liftOffset = 30;
	public static Random random = null;
	int[][] pairs = null; // used for swapping car positions
	static boolean dirty = false; // allows one lateral update after a reset even while paused
    byte cycleIndex = 0;
    int offset = 0;
    static byte sparkFrame = 0;
    static boolean crashed = false;
    int bobPhase = 0;
    static boolean outOfControl = false;
    static byte tiltTimer = 0;
    static int slideOffset = 0; // acceleration, because of the road slant
    static byte idleCounter = 0;

    static String[] names = {"MARIO", "FRANZ", "HIRO ", "SWEN ","HASAN", "JARI ", "JOSE ", "BORIS"};

    public EnemyManager() {

        random = new Random();
        groundOffset = RoadScene.baselineY - 6;
        carImage = RacingGameCanvas.loadImage("e.png");
        playerImage = RacingGameCanvas.loadImage("pl.png");// player
        sparkImage = RacingGameCanvas.loadImage("iskre2.png");// sparks
        speedIcon = RacingGameCanvas.loadImage("hitrost.png");// speed
        explosionImage = RacingGameCanvas.loadImage("exp.png");
        playerWidth = playerImage.getWidth();
        halfWidth = playerWidth >> 1;
        enemyWidth = carImage.getWidth() / 3;
        laneMin = -3;
        laneMax = 65;
        drawX = RacingGameCanvas.centerX - halfWidth;
        resetRace();
        pairs = new int[12][2];
        System.out.println("EnemiesAndMe");
    }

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
            enemies[i][14] = k * enemyWidth;
            k = (byte) ((k + 1) % 3);
        }
        dirty = true;
    }

//swap the positions of the two
    void swapPair(int swep) {
        int i = pairs[swep][0];
        int j = pairs[swep][1];
        for (byte k = 0; k < 17; k++) {
            int temp = enemies[i][k];
            enemies[i][k] = enemies[j][k];
            enemies[j][k] = temp;
        }
    }
// update additional traffic

    private void updateEnemies() {

        long track_position = RoadScene.totalDistance;

        if (RacingGameCanvas.timeLimit < 0)
        {
            return;
        }
        if (false==RacingGameCanvas.raceFinished){
        	rank=1;
        }

        byte rz = 0;
        for (int i = 0; i < 8; i++) {
            if (enemies[i][9] == 11) {
                if (enemies[i][2] > 1500) {
                    enemies[i][2] -= 1500;
                } else {
                    enemies[i][2] = 0;
                }
            } else {

                if (enemies[i][2] < enemies[i][11] + offset) {
                    enemies[i][2] += 300;
                } else if (enemies[i][2] > enemies[i][11] + offset) {
                    enemies[i][2] -= 300;
                }

                int idea = 1;
                int treshould = (int) RoadScene.totalDistance - 9000;
                if (enemies[i][4] < treshould) {
                    idea = 0;
                }
                if (RacingGameCanvas.pitStopActive) {
                    idea = 1;
                }

                int prevKef = enemies[i][4];
                enemies[i][4] += enemies[i][2]; // displacement

                if (idea == 0) {
                    if (enemies[i][4] > treshould) {
                        if (enemies[i][10] > laneMin && enemies[i][10] < laneMax) { // trapped or overlapped
                            enemies[i][4] = treshould - 1000;
                            enemies[i][5] += enemies[i][4] - prevKef;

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
                if (enemies[i][5] >= RoadScene.segmentDurations[curSeg]) {
                    enemies[i][5] -= RoadScene.segmentDurations[curSeg];
                    enemies[i][0]++;
                    if (enemies[i][0] > RoadScene.lastSegmentIndex) {
                        enemies[i][0] = 0;
                        enemies[i][4] = enemies[i][5];
                        enemies[i][6]++;
                        if (enemies[i][9] == 13 || enemies[i][9] == 12) {
                            enemies[i][9] = cycleIndex;
                            cycleIndex++;
                            cycleIndex %= 5;
                            enemies[i][16] = enemies[i][9];
                        }
                    }
                    enemies[i][1] = 0;
                } else {
                    int segmentDist = RoadScene.segmentDurations[curSeg] / RoadScene.segments[curSeg][1];
                    enemies[i][1] = enemies[i][5] / segmentDist;
                }

//update
                if (false == RacingGameCanvas.raceFinished) {
                    if (enemies[i][6] > RoadScene.lapCount) {
                        rank++;
                    }else if (enemies[i][6] == RoadScene.lapCount) {
                        if (enemies[i][4] > track_position) {// ahead of the player
                            rank++;
                        }
                    }
                }


        // overlapping
                int st = (i + 1) % 8;
                if (st != 0 && enemies[st][9] != 11 && enemies[st][12] != 0) {
                    long realPos = wrapDistance(enemies[i][4], enemies[st][4], enemies[i][6], enemies[st][6]);

                    if (realPos < 4000 && realPos > 0) {
                        enemies[i][9] = 5;
                        enemies[st][9] = 4;
                    } else {

                        if (realPos < 0) {// overtaken: swap the order
                            pairs[rz][0] = i;
                            pairs[rz][1] = st;
                            rz++;
                        }
                    }
                }
            }
        }
//swap
        for (byte j = 0; j < rz; j++) {
            swapPair(j);
        }


//AI
        long playerPos = -relativeDistance(0, track_position);

        if (enemies[0][9] != 11 // leader not exploding
         ) {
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
            offset =0;
        }


    }
// see if hit another enemy
// return the distance to the enemy ahead or 0 if no collision

    public static long collideAhead(long samples) {
        if (finished) {
            return 0;
        }

        long pom = RoadScene.totalDistance;
        int posX = drawX;
        for (int i = 0; i < 8; i++) {
            if (enemies[i][4] > pom) {
                if (enemies[i][4] < pom + samples) {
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
        g.setColor(0xFFFF00);
        int x = 0, y = 0;
        if (!finished) {
            for (int i = 0; i < 8; i++) {
                int tmpSeg = enemies[i][0];
                int off = enemies[i][1] << 1;
                x = startX + RoadScene.segments[tmpSeg][off + 2 + 0];
                y = startY + RoadScene.segments[tmpSeg][off + 2 + 1];
                g.drawRect(x, y, 1, 1);
            }
        }
// draw our position
        g.setColor(0xFF0000);

        x = startX + RoadScene.segments[RoadScene.currentSegment][(RoadScene.segmentStep << 1) + 2 + 0];
        y = startY + RoadScene.segments[RoadScene.currentSegment][(RoadScene.segmentStep << 1) + 2 + 1];

        g.fillRect(x - 1, y - 1, 3, 3);
        return y;

    }

    private void drawEnemy(Graphics g, int posX, int posY, int lev, int i) {
        if (finished) {
            return;

        }
// sprite row and clip height by distance level

        byte iy = yOffsets[lev];
        byte hc = clipHeights[lev];
        int ky = posY - lev;
// below the screen: draw only a marker at the bottom edge
        if (posY > RacingGameCanvas.screenHeight) {
            g.setClip(0, 0, RacingGameCanvas.screenWidth, RacingGameCanvas.screenHeight);
            int expP = posX + halfWidth;

            if (expP < 1) {
                expP = 1;
            } else if (expP > RacingGameCanvas.screenWidth - 5) {
                expP = RacingGameCanvas.screenWidth - 5;
            }
            g.setClip(expP, RacingGameCanvas.screenHeight - 4, 8, 4);
            g.drawImage(RacingGameCanvas.cursorImage, expP - 11, RacingGameCanvas.screenHeight - 13, 20);
            return;
        }
// clip at the left screen border
        int wi = enemyWidth;

        int __x = posX;
        if (__x < 0) {
            wi += __x;
            __x = 0;
//cut from the left, the car

        }
        g.setClip(__x, ky, wi, hc);

        g.drawImage(carImage, posX - enemies[i][14], ky - iy, 20);


// Sparks in case of hitting an enemy
        if (enemies[i][8] > 0) {
            int sp_start_x = (posX + ((4 - lev) << 1)) + 2;
            int sjp_start_y = lev << 1;
            g.setClip(sp_start_x, ky + sjp_start_y, 20, 10);
            g.drawImage(sparkImage, sp_start_x, ky + sjp_start_y - (enemies[i][8] - 1) * 10, 20);
            enemies[i][8]++;
            if (enemies[i][8] >= 5) {
                enemies[i][8] = 0;
            }
        }



// eksplozija
        if (enemies[i][9] == 11) {
            int expP = enemies[i][15] * explosionSize;
            int expY = ky - lev;
            int ty = posX;
            int wi2 = explosionSize;
            if (ty < 0) {
                wi2 += ty;
                ty = 0;
            }
            g.setClip(ty, expY, wi2, explosionSize);

            g.drawImage(explosionImage, posX - expP, expY, 20);
            enemies[i][15]++;
            if (enemies[i][15] > 5) {
                enemies[i][15] = 4;
            }

        }


    }

    private void updateEnemySpeed(int ienemy, int posY, int segmentPos) {
        long segWidth = 0L;
        int jj = 0;
        int end = 1;
        if (RacingGameCanvas.paused && false==dirty)
        {
          return;  
        }
         dirty=false;

        long roadWidth = RoadScene.computeWidth(segmentPos, posY);

        switch (enemies[ienemy][9]) {
            case 0:// go into the middle of the road
                segWidth = roadWidth >> 1;
                break;
            case 2: // go outside the track
                break;
            case 3:// pass to the left of the player or to the right side and away from the road
                int pom3 = (int) (roadWidth - playerWidth - 5);
                if (pom3 == 0) {
                    pom3 = 1;
                }
                segWidth = random.nextInt() % pom3;
                if (segWidth < 0) {
                    segWidth = -segWidth;
                }
                break;
            case 4://bocno breaking into the enemy
                if (enemies[ienemy][3] < 10) {
                    enemies[ienemy][9] = enemies[ienemy][16];
                }
                segWidth = 8;
                break;
            case 5://bocno braking away from the enemy(side matters!)
                int pom = (int) (roadWidth - playerWidth - 5);
                if (enemies[ienemy][3] + 5 > pom) {
                    enemies[ienemy][9] = enemies[ienemy][16];
                }
                segWidth = pom;

                break;
            case 6://brzenje za igralcem
                pom = (int) (roadWidth - playerWidth - 5);
                if (enemies[ienemy][3] * 100 / pom > 50) {
                    enemies[ienemy][9] = 4;
                } else {
                    enemies[ienemy][9] = 5;
                }
                segWidth = enemies[ienemy][3];
                end = 0;
                break;

            case 11://exploding
                if (enemies[ienemy][2] > 0) {
                    segWidth = RoadScene.computeX(segmentPos, posY) - posY;
                } else if (enemies[ienemy][12] == 0) {
                    segWidth = -15;

                } else {
                    segWidth = enemies[ienemy][3];
                }
                break;
            case 12://drive to the left on a straight line

                segWidth = roadWidth * 22L / 100L;

                end = 0;
                break;
            case 13://drive to the right on a straight line
                segWidth = (int) (roadWidth * 63L) / 100;
                end = 0;
                break;
            default:
                if (segmentPos > 0) // slanted to the right
                {
                    long rightLimit = roadWidth - 10L - playerWidth;
                    segWidth = roadWidth * 8L / 10L - playerWidth;
                } else if (segmentPos < 0) // slanted to the left
                {
                    segWidth = roadWidth / 10L; // near the left edge
                } else {
                    segWidth = roadWidth >> 1; // in the middle
                }

        }

        if (enemies[ienemy][12] == 1 && end == 1) {
            if (segWidth > enemies[ienemy][3]) {
                if (segWidth - enemies[ienemy][3] > steerStep) {
                    segWidth = enemies[ienemy][3] + steerStep;
                }
            } else if (segWidth < enemies[ienemy][3]) {
                if (enemies[ienemy][3] - segWidth > steerStep) {
                    segWidth = enemies[ienemy][3] - steerStep;
                }
            }
        }

        enemies[ienemy][3] = (int) segWidth;
        enemies[ienemy][10] = enemies[ienemy][3] + RoadScene.computeX(segmentPos, posY);
    }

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
    private long relativeDistance(int ienemy, long pom) {
        long dist = 0;

        if (enemies[ienemy][0] == 0 && RoadScene.currentSegment == RoadScene.lastSegmentIndex) {//switch a segment
           dist = RoadScene.totalLength - pom + enemies[ienemy][4]; // these enemies are in front of us
        } else if (enemies[ienemy][0] == RoadScene.lastSegmentIndex && RoadScene.currentSegment == 0) {
           // these enemies are behind us
        dist = -(RoadScene.totalLength -enemies[ienemy][4]+pom );
        } else {
            dist = enemies[ienemy][4] - pom;
        }
        return dist;
    }

    public void maybeExplode(int ienemy) {

        if (RacingGameCanvas.paused) {
            return;
        }
        if (RacingGameCanvas.introRunning) {
            return;
        }
		// no more than two enemies explode
        if (crashCount < 2) {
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

    public void drawTrack(Graphics g, long track_position, int segCoef) {
        int lev = 4;// front
int i;
        try {
            long depth;
            int hc;
            int eny;
            int z_vondol = baseY - (RoadScene.speedLevel / 25) - groundOffset + liftOffset;
            for (i = 0; i < 8; i++) {
                long xx = 0;

                enemies[i][13] = 0; // zero visibility

                xx = relativeDistance(i, track_position);

                if (xx < 0) {
                    enemies[i][7] = (int) xx;
                } else {
                    enemies[i][7] = 0;
                }
                if (xx > 0 && xx < 100000) {

                    maybeExplode(i);
                    depth = z_vondol - xx / 4000;

                    if (depth > 7) {
                        lev = 3;
                    } else if (depth > 2) {
                        lev = 2;
                    } else if (depth > 0) {
                        lev = 1;
                    } else {
                        lev = 0;
                    }

                    if (depth < 0) {
                        depth = 0;
                    }

                    updateEnemySpeed(i,
                            (int) depth,// position
                            segCoef); // slant

                    depth += groundOffset;

enemies[i][13]  =1; // visible

                    drawEnemy(g, enemies[i][10], (int) depth, lev, i);

                }
            }

            int max_forward = z_vondol + groundOffset;

            if (!RacingGameCanvas.paused)// when paused
            {

                if (sparking) {
                    if (bobPhase == 0) {
                        max_forward++;
                        bobPhase = 1;
                    } else if (bobPhase == 1) {
                        bobPhase = -1;

                    } else if (bobPhase == -1) {
                        max_forward--;
                        bobPhase = 0;
                    }

                } else {
                    bobPhase = 0;
                }
            }

            eny = tiltState; // sprite row by tilt
            int mirrored = 0;

			g.setClip(drawX + bobPhase,
                    max_forward,
                    playerImage.getWidth(),
                    19);

            g.drawImage(playerImage, drawX + bobPhase, max_forward - (eny * 19), 20);

            if (sparking) {
                sparkFrame++;
                sparkFrame %= 4;
                byte shib = (byte) -((tiltState - 4) * 3);
                g.setClip(drawX + bobPhase + 15 + shib, max_forward + 10, 20, 10);
                g.drawImage(sparkImage, shib + drawX + bobPhase + 15, max_forward + 10 - (sparkFrame * 10), 20);
            }

            hc = eny * 2;

            int tmpPos = max_forward + iconY[hc];
            int fO;
            if (mirrored != 0) {
                fO = drawX + (playerImage.getWidth() - iconX[hc] - iconSize[hc]);
            } else {
                fO = drawX + iconX[hc];
            }

			g.setClip(fO,
                    tmpPos,
                    iconSize[hc],
                    iconSize[hc]);

            g.drawImage(speedIcon,
                    fO - (flashOffset * flashPhase),
                    tmpPos, 20);

            hc++;
            tmpPos = max_forward + iconY[hc];
            if (mirrored != 0) {
                fO = drawX + (playerImage.getWidth() - iconX[hc] - iconSize[hc]);
            } else {
                fO = drawX + iconX[hc];
            }


            g.setClip(fO,
                    tmpPos,
                    iconSize[hc],
                    iconSize[hc]);

                                g.drawImage(speedIcon,
                    fO - (flashOffset * flashPhase),
                    tmpPos, 20);

// indicator light
            if (RoadScene.speedLevel > 0 && !RacingGameCanvas.paused) {
                flashPhase++;
                flashPhase %= 2;
            }



			//eksplozija2
			if (RacingGameCanvas.timeLimit < 300) //time is running out
            {
                if (RacingGameCanvas.timeLimit < 0 && !crashed)//time is up
                {
                    explosionFrame = 0;
                    crashed = true;
                    outOfControl = true;
                    rank = 11;
                    RacingGameCanvas.playSound((byte) 3);
                }

                int expP = explosionFrame * explosionSize;
                g.setClip(
                        drawX + bobPhase + 13,
                        max_forward,
                        explosionSize,
                        explosionSize);
                g.drawImage(explosionImage, drawX + bobPhase - expP + 13, max_forward, 20);
                if (explosionFrame > 5) {
                    explosionFrame = 4;
                    if (crashed) {
                        RacingGameCanvas.raceFinished = true; // konc igre

                    }
                } else {
                    explosionFrame++;
                }
            }
//back
            for (i = 0; i < 8; i++) {
                if (enemies[i][7] < 0 && enemies[i][7] > -70000) {// back and not too far away
                    eny = (int) (max_forward - enemies[i][7] / 1000);
                    updateEnemySpeed(i, eny - groundOffset, segCoef);
                    drawEnemy(g, enemies[i][10], eny, 3, i);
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

    public void updateGame(int keyState) {
        if (RacingGameCanvas.introRunning) {
            return;
        }
        if (!finished)
        {
            updateEnemies();
        }

        if (RacingGameCanvas.raceFinished) {
            RoadScene.speedLevel -= 3;
            if (RoadScene.speedLevel <= 0) {
                RoadScene.speedLevel = 0;
                if (rank < 4) {// first three get the tropies
                    if (!finished && !crashed) {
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
            if (RoadScene.speedLevel + RoadScene.maxLevel >= RoadScene.colorSeed) {
                RoadScene.speedLevel = RoadScene.colorSeed;
            } else if (!outOfControl || RoadScene.speedLevel <= 0) {
                RoadScene.speedLevel += RoadScene.maxLevel;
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
        sparking = false;
        // drift on curved segments
        if (RoadScene.currentTilt != 0) {
            slideOffset = RoadScene.speedLevel * RoadScene.speedLevel * difficulty / (RoadScene.segmentDurations[RoadScene.currentSegment] / RoadScene.currentTilt);
        } else {
            slideOffset = 0;
        }
        if (RoadScene.speedLevel > 0) {

            int extremt;
            int koncn;
            // tilt limits depend on the speed
            if (RoadScene.speedLevel > 75) {
                extremt = 3;

                koncn = 5;
            } else if (RoadScene.speedLevel > 50) {
                extremt = 2;
                koncn = 6;
            } else if (RoadScene.speedLevel > 30) {
                extremt = 1;
                koncn = 7;
            } else {
                extremt = 0;
                koncn = 8;
            }
            if (tiltState == 4) {
                tiltTimer = 3;
            }

            if ((keyState & 8) > 0) {
                //levo
                int kt = (87 - RoadScene.speedLevel) / 30;

                int fa = 4 - tiltState;
                if (fa < 3) {
                    fa += 3;
                }
                carX += ((fa + kt) * 2);

                tiltTimer++;
                if (tiltState > extremt && (tiltTimer > 2 || tiltState > 4)) {
                    tiltState--;
                    tiltTimer = 0;
                }

            } else if ((keyState & 0x10) > 0) { //right
                //desno
                int kt = (87 - RoadScene.speedLevel) / 30;
                int fa = tiltState - 4;
                if (fa < 3) {
                    fa += 3;
                }
                carX -= ((fa + (kt + 1)) * 2);

                tiltTimer++;
                if (tiltState < koncn && (tiltTimer > 0 || tiltState < 4)) {
                    tiltState++;
                    tiltTimer = 0;
                }

            } else { //recenter
                if (tiltState > 4) {
                    tiltState--;
                } else if (tiltState < 4) {
                    tiltState++;
                }

                tiltTimer = 0;

            }
            byte speedIndex = (byte) (RoadScene.speedLevel / 10);
            RoadScene.speedStep = RoadScene.speedTable[RoadScene.stageFlag + speedIndex];
            RoadScene.tiltStep = RoadScene.speedTable[RoadScene.stepSize + speedIndex];
            RoadScene.maxLevel = RoadScene.speedTable[RoadScene.highlightOffset + speedIndex];
            RoadScene.markerPhase = RoadScene.speedTable[RoadScene.maxRise + speedIndex];
            carX += (slideOffset);
            int sthfromfront = (int) (collideAhead(5000) == 0 ? 0 : 1);

            if (sthfromfront != 0) {
                RacingGameCanvas.playSound((byte) 2);
            }

            if (carX > tiltMax) {
                carX = tiltMax;
                sthfromfront = 1;
            } else if (carX < tiltMin) {
                carX = tiltMin;
                sthfromfront = 1;
            } else {
                outOfControl = false;
            }


            if (carX > tiltMax - 20 || carX < tiltMin + 20) {// near the road edge
                outOfControl = true;
                sparking = true;
                RacingGameCanvas.playSound((byte) 4);
                if (RoadScene.speedLevel > 0) {
                    RacingGameCanvas.timeLimit--;
                }

            } else {
                outOfControl = false;
                sparking = false;

            }

            if (sthfromfront == 1) {
                RacingGameCanvas.timeLimit -= RoadScene.speedLevel;
                sparking = true;
                RoadScene.speedLevel -= 10;
                if (RoadScene.speedLevel < 5) {
                    RoadScene.speedLevel = 2;
                }
            }

            if (RacingGameCanvas.timeLimit < 150) {
                RoadScene.colorSeed = 57;
            } else {
                if (RacingGameCanvas.timeLimit < 300) {
                    RoadScene.colorSeed = 67;
                }
            }

        } // hitrost>0

        else {// brake and turning stop when stationary
            RoadScene.speedStep = 0;
            RoadScene.tiltStep = 0;
        }

    }

    public static void startRace(int position) {
        long segmentstartx = 0;
        int caseXSide = 1;
        long segmentEndX = 0;
        int seg_to_look = RoadScene.segments.length - 1;
        int cardIndex = 0;
        resetRace();
        rank = (byte) position;

        for (int kil = 0; kil < seg_to_look; kil++) {
            segmentEndX = segmentEndX + (long) RoadScene.segmentDurations[kil];
        }


        segmentstartx = RoadScene.segmentDurations[seg_to_look] - 15000;

        liftOffset = -5;

        if (!finished) {
            crashCount = 0;

            RoadScene.segmentStep = (byte) (RoadScene.segments[seg_to_look][1] - 1);
//enemies
            for (int kil = 0; kil < 8; kil++) {
                // traffic behind the player


                if (position - 1 == kil) {
                    //put player here

                    position = 100;
                    RoadScene.segmentProgress = segmentstartx;
                    RoadScene.currentSegment = seg_to_look;
                    RoadScene.totalDistance = (segmentEndX + segmentstartx);//distance + sth


                    if (caseXSide == 1) {
                        carX = 50 + 20;
                    } else {
                        carX = 20; //right side
                    }
                    kil--;// to the previous enemy again
                } else {

                    enemies[kil][4] = (int) (segmentEndX + segmentstartx);//distance + sth
                    enemies[kil][5] = (int) segmentstartx;
                    enemies[kil][0] = seg_to_look;
                    enemies[kil][1] = RoadScene.segmentStep;

                    if (caseXSide == 1) {
                        enemies[kil][9] = 12;// left side
                    } else {
                        enemies[kil][9] = 13; //right
                    }
                    enemies[kil][2] = 0;
                }


                caseXSide = (caseXSide == 0) ? 1 : 0;
                segmentstartx -= 10000;
            }

        }
//player
        if (position != 100) {
            RoadScene.segmentProgress = segmentstartx;
            RoadScene.currentSegment = seg_to_look;
            RoadScene.totalDistance = (segmentEndX + segmentstartx);

            if (finished) {
                carX = 50 + 0;

            } else {
                if (caseXSide == 1) {
                    carX = 50 + 20;
                } else {
                    carX = 20;
                }
            }
        } //player

        outOfControl = false;
        sparking = false;

    }

    public static byte insertHighScore(long score) {

        String[] tmpNames = new String[names.length];
        for (byte i = 0; i < names.length; i++) {
            tmpNames[i] = names[i];
        }
        int[] defcuri = {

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
        long kf = 0;

        byte placing = 8 + 1;

        if (score == 0) {
            return placing;
        }

        boolean userScoreBetterThanDefaultScores = true;
        RacingGameCanvas.loadOrSaveTimes(false, RoadScene.roadIndex + 1);
        if (RacingGameCanvas.bestTimes[0] == 999999) {
            kf = defcuri[RoadScene.roadIndex];
        } else {
            kf = RacingGameCanvas.bestTimes[0]; // the best time on top of the menu
        }
        RacingGameCanvas.bestTimes = new long[placing];
        RacingGameCanvas.bestNames = new String[placing];
        //finding the highscore bit
        kf = kf + (random.nextInt() % 500);
        for (int i = 0; i < 8 + 1; i++) {
            if (kf > score && userScoreBetterThanDefaultScores) {
                placing = (byte) (i + 1);
                RacingGameCanvas.bestTimes[i] = (int) (score); //time in seconds (hundreths)
                userScoreBetterThanDefaultScores = false;

                RacingGameCanvas.bestNames[i] = RacingGameCanvas.playerName;
            } else {
                RacingGameCanvas.bestTimes[i] = kf; //time  seconds (hundredths)
                int step = random.nextInt() % 500;
                if (step < 0) {
                    step = -step;
                }
                kf += (long) step;
                byte RandomIndex = 0;
                do {
                    int fv = random.nextInt() % 8;
                    if (fv < 0) {
                        fv = -fv;
                    }
                    if (tmpNames[fv] != null) {
                        RacingGameCanvas.bestNames[i] = tmpNames[fv];
                        tmpNames[fv] = null;

                        RandomIndex = 100;

                    } else {
                        RandomIndex++;

                    }
                } while (RandomIndex < 4);


                if (RandomIndex < 100) {
                    for (byte jkl = 0; jkl < 8; jkl++) {
                        if (tmpNames[jkl] != null) {
                            RacingGameCanvas.bestNames[i] = tmpNames[jkl];//if we somehow havent added anyone 4 times
                            tmpNames[jkl] = null;
                            jkl = 100;
                        }
                    }
                }


            }
        }
        if (userScoreBetterThanDefaultScores) {
            if (score == 999999) {

                score = -1;
            }

            RacingGameCanvas.bestTimes[8] = (int) (score);

            RacingGameCanvas.bestNames[8] = RacingGameCanvas.playerName;
        }
        return placing;
    }
}
