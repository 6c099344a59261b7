/*
 * Runs the rival cars and the player's car of a racing game. Each tick, step reads the input bits
 * and changes speed, lean and pose, then tests for hits; while rivals are active it calls update
 * to move the eight rows of the enemies table along RoadRenderer's track segments. Each frame,
 * drawAll turns each rival's distance from the player into a screen row, lets updateEnemy choose
 * its offset across the road and drawEnemy draw it, then draws the player's car, its speed icons
 * and any explosion. Most state is static and shared with RoadRenderer and MainCanvas. The
 * constructor must load playerImage before reset reads it; startStage lays out the grid, and
 * levelForTime fills MainCanvas's best-time table around a finished time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemyManager {
    
    /**
     * Set by reset and cleared at the end of the first drawAll; while the game is paused,
     * updateEnemy repositions rivals only while this is still set.
     */
    static boolean ready = false;
    Image speedImage=null;
    /**
     * phase alternates 0 and 1 while the car moves, so the speed icons are drawn from speedImage
     * shifted left by 0 or phaseStep (7) pixels.
     */
    byte phaseStep=7,phase=0;
    /**
     * tilt is the player's sideways position, kept within minLean..maxLean by step; baseX and
     * baseY are where the player's car is drawn.
     */
    public static int tilt=0,baseY=0,baseX=0;
    /**
     * Bounds for tilt: step counts reaching either one as a hit, and coming within 20 of either
     * sets off the buzzer.
     */
    short maxLean=210,minLean=-40;
    /**
     * Bounds for offset, the extra target speed shared by all rivals; reset picks them by mass.
     */
    static short maxOffset=2000,minOffset=-2000;
    /**
     * When set, rivals are neither moved, hit-tested nor drawn, and startStage places the player
     * alone.
     */
    public static boolean inactive;
    /**
     * One row of 17 ints per rival: 0 segment, 1 step within it, 2 speed, 3 offset across the
     * road, 4 distance from the lap start, 5 distance into the segment, 6 laps, 7 negative
     * distance when behind the player, 8 spark frame, 9 behaviour state, 10 screen x, 11 base
     * target speed, 12 and 13 visible last and this frame, 14 sprite column, 15 explosion frame,
     * 16 behaviour to return to after states 4 and 5.
     */
    private static int[][] enemies;
    /**
     * bouncing shakes the car and draws sparks; overLimit blocks acceleration near the lean
     * bounds; dying marks the time-out wreck, so the finish then skips the stage intro.
     */
    static boolean bouncing=false,overLimit,dying;
    /**
     * Screen x window (20 to 114 after construction) in which a rival's column 10 counts as in the
     * player's path, both for hits and for blocking.
     */
    static int rangeMin=0,rangeMax=0;
    /**
     * Largest step per frame that a visible rival moves toward a larger target offset.
     */
    int maxDelta=6;
    /**
     * Frame of the player's explosion strip, at explosionSize (20) pixels per frame.
     */
    public static byte explodeFrame;
    /**
     * wreckCount caps random rival wrecks at two per reset; sparkFrame cycles 0 to 3 for the
     * sparks beside the player's car.
     */
    static byte wreckCount=0,sparkFrame=0;
    /**
     * Row pairs to swap after update's loop; at most seven are filled, since row 7 is never
     * paired.
     */
    int[][] pairs;    
    //enemies start values
    byte nextBehaviour=0;
    /**
     * Added to every rival's target speed; update raises it while row 0 is far behind the player
     * and lowers it while row 0 is far ahead.
     */
    int offset=0;
    /**
     * Both tables are indexed by sprite size, 0 (far) to 3 (near): the row of enemyImage to show
     * and the clip height for it.
     */
    static final byte offsetY[] = {57, 43,24, 0};
    static final byte clipHeights[] = {9,14,19, 24};
    static Image playerImage=null;
    public static int playerWidth = 0;
    public static int halfWidth = 0;

    public static int enemyFrameWidth = 0;
    /**
     * Added to the base row of both the rivals and the player in drawAll; startStage sets it to
     * -10, and each accelerating tick raises it by 1 back to 0.
     */
    static byte drop=20;
    /**
     * For player sprite row p, entries 2p and 2p+1 of these three tables give x, y and size of the
     * two speed icons drawn on the car.
     */
    static final byte iconX[] = {17,43,10,42,7,41,5,38,3,38};
    static final byte iconY[] = {14,12,13,10,12,12,12,11,12,12};
    static final byte iconSize[] = {3,2,4,2,3,2,5,4,6,6};
    /**
     * Player pose 0 to 8, with 4 straight ahead; poses above 4 reuse rows 3 down to 0, mirrored.
     */
    public static byte pose=4;

    public Image enemyImage = null;
    private Image explosionImage = null;
    private byte explosionSize = 20;
    /**
     * Race position; before the finish update recounts it from 1 on each tick, and 11 marks a
     * time-out wreck.
     */
    public static byte position=8;
    /**
     * drawAll subtracts this to get a road row for updateEnemy and adds it back to get a screen y.
     */
    static int groundOffset;
    public Image sparkImage = null;
    byte spacing = 10;
    /**
     * Sideways push from the current curve, added to tilt on each moving tick.
     */
    static int tiltDelta = 0;
    /**
     * Counts idle ticks so that coasting slows gradually.
     */
    static byte idleCount=0;

    public static Random random;
    /**
     * Rival names for levelForTime; each is used at most once per table.
     */
    static String[] names = {
            "MARIO", "FRANZ", "HIRO ", "SWEN ",
            "HASAN", "JARI ", "JOSE ", "BORIS"
    };
    /**
     * Fallback top time per track, indexed by RoadRenderer.dataIndex, used when MainCanvas holds
     * no stored best.
     */
    private static int[] bestTimes = {
            68000, 90531, 72239, 67499, 78849,
            58423, 55607, 55572, 57834, 62472,
            64981, 63880, 54418,75715,66828,73749,
    };
    
    public EnemyManager()
    {
        // Shared by rival behaviour, wrecks and the best-time table.
        random = new Random();
        groundOffset=RoadRenderer.move_y-6;
        enemyImage = MainCanvas.loadImage("e.png");
        playerImage = MainCanvas.loadImage("pl.png");
        sparkImage=MainCanvas.loadImage("iskre2.png");
        speedImage=MainCanvas.loadImage("hitrost.png");
        explosionImage = MainCanvas.loadImage("exp.png");

        playerWidth = playerImage.getWidth();
        halfWidth = playerWidth / 2;
        // enemyImage holds three car columns side by side; each rival's column 14 shifts the image
        // to pick one.
        enemyFrameWidth = enemyImage.getWidth() / 3;
        rangeMin = 20;
        baseX = MainCanvas.centerX - halfWidth;
        rangeMax = 114;
        pairs = new int[12][2];
        // reset reads playerImage, so it must run after the images are loaded.
        reset();
        System.out.println("EnemiesAndMe");
    }

    /**
     * Ticks a steering key has been held since the pose last changed; a pose moving away from 4
     * changes only after three such ticks.
     */
    static byte holdCount=0;
    /**
     * Chooses the offset bounds and start speeds in reset and scales the curve push in step.
     */
    public static byte mass=25;

    static void reset()
    {
        // Base target speeds fall by 500 per row: with mass 25 the rows get 8000, 7500 and so on
        // down to 4500; otherwise 9000 down to 5500.
        int pos = 8000;
        if(mass==25)
        {
            maxOffset=2000;minOffset=-500;
        }
        else
        {
            maxOffset=3000;minOffset=-100;pos=9000;
        }
        wreckCount=0;
        // Centres the player's car on the screen.
        tilt= (MainCanvas.centerX - (playerImage.getWidth() >> 1));
        baseY=MainCanvas.screenHeight -24;
        enemies = new int[8][17];
        byte cnt=0;
        for(int i=0;i<8;i++) {
            for(int l=0;l<17;l++)
                enemies[i][l]=0;
            enemies[i][11]=pos;pos-=500;
            // Sprite columns cycle 0, 44, 88, so neighbouring rows show different car images.
            enemies[i][14]= cnt*44;
             cnt= (byte)((cnt+1)%3);
        }
        ready = true;
    }
    /**
     * Swaps every column of the two rows named by pairs[which], so a rival keeps all its state
     * under its new row index.
     */
    void swapRows(int which)
    {
        int e1=pairs[which][0]; int e2=pairs[which][1];
        for(byte i=0;i<17;i++) {
            int tmp=enemies[e1][i]; enemies[e1][i]=enemies[e2][i]; enemies[e2][i]=tmp;
        }
    }
    
    /**
     * Moves the rivals for one tick: eases speed toward target, advances distance, holds them
     * behind a blocking player, steps segments and laps, recounts the player's position, starts
     * overtakes, reorders rows and adjusts offset.
     */
    private void update() {
        long virtTime = RoadRenderer.totalDistance;

        // Once the player's time has run out, the rivals stay where they are.
        if (MainCanvas.timeLeft < 0)
            return;
            
        // position restarts at 1 and gains one for each rival found ahead in the loop.
        if (!MainCanvas.finished) {
            position = 1;
        }
        byte changes = 0;
        
        // A wrecked rival (state 11) only loses 1500 speed per tick, down to 0; all movement, lap
        // and position work sits in the else branch and skips it. Other rivals move their speed by
        // 300 toward column 11 plus offset: from rest with target 8000 they reach 7800 after 26
        // ticks, then swing between 7800 and 8100.
        for(int i = 0; i<8; i++){
            //Progres enemies
            if(enemies[i][9]==11){
                //Explode
                if(enemies[i][2]>1500) enemies[i][2] -=1500;
                else enemies[i][2]=0;
            }else{
                //Target speed
                if (enemies[i][2] < (enemies[i][11] +offset))enemies[i][2] += 300;
                else if (enemies[i][2] > (enemies[i][11]+offset))enemies[i][2] -= 300;
            //Collision test
            boolean goPassed=true;int ted=(int)RoadRenderer.totalDistance-9000;
            // goPassed is false when the rival was more than 9000 behind the player before this
            // move, so it must not drive through the car.
            if (enemies[i][4]<ted)
                goPassed=false;
            // During the pit animation, rivals are not blocked.
            if(MainCanvas.pitAnimActive)
                goPassed=true;
            // prev keeps the old distance so that the in-segment distance can follow a clamp.
            int prev=enemies[i][4];
            enemies[i][4]+=enemies[i][2];
             //Collision avoid
           if(!goPassed)
           {
               // A blocked rival that would come within 9000 behind while inside the player's x
               // window is put back to 10000 behind. Its segment distance moves by the real
               // change, which can be negative. It goes idle (6) unless it is in state 11, 3, 4 or
               // 5.
               if ((enemies[i][4]>ted)&&(enemies[i][10]>rangeMin && enemies[i][10]< rangeMax)) {
                   enemies[i][4] = (int) (ted - 1000);
                   enemies[i][5] += enemies[i][4]-prev;
                   if((enemies[i][9]!=11)&&(enemies[i][9]!=3)&&(enemies[i][9]!=4)&&(enemies[i][9]!=5))
                        enemies[i][9]=6;//idle
               }else
               {
                   enemies[i][5] += enemies[i][2] ;
               }
           }else
                enemies[i][5] += enemies[i][2] ;

                // Segment the rival is on before this tick's move.
                int d = enemies[i][0];

                // Passing the segment's length carries the overflow into the next segment. Past
                // lastSegment the lap wraps to segment 0, column 4 restarts at the carried
                // distance and the lap count rises.
                if (enemies[i][5] >= RoadRenderer.segDurations[d]) {
                    //time to increase segment
                    enemies[i][5] -= RoadRenderer.segDurations[d];
                    enemies[i][0]++;

                    if (enemies[i][0] > RoadRenderer.lastSegment) {
                        //LAP
                        enemies[i][0] = 0;
                        enemies[i][4] = enemies[i][5];
                        enemies[i][6]++;
                        // Grid rivals (12, 13) receive their race behaviour at the first lap line;
                        // it is saved in column 16 so that states 4 and 5 can return to it.
                        if(enemies[i][9]==13||enemies[i][9]==12) {
                            //demo ai enemy behavior
                            enemies[i][9] = nextBehaviour;
                            nextBehaviour=(byte)((nextBehaviour+1)%5);
                            enemies[i][16]=enemies[i][9];
                        }
                    }
                    //reset curentStep in segment
                    enemies[i][1] = 0;
                } else {
                    //get current Step in segment
                    int seg = RoadRenderer.segDurations[d] / RoadRenderer.Tracks[d][1];
                    // Within a segment the step is distance over step length: a length of 20000
                    // with 10 steps gives 2000 per step, so 4500 in is step 2.
                    enemies[i][1] = enemies[i][5] / seg;
                }
                // position ends as 1 plus the rivals ahead, either by lap or further along on the
                // same lap.
                if (!MainCanvas.finished) {
                    if (enemies[i][6] > RoadRenderer.lapsDone) {
                        position++;
                    }
                    else if (enemies[i][6] == RoadRenderer.lapsDone) {
                        if (enemies[i][4] > virtTime) {
                            position++;
                        }
                    }
                }

                // Each row is compared only with the next one. Row 7 is skipped because pal wraps
                // to 0, and the next rival must have been visible last frame and not be wrecked.
                int pal = (i + 1) % 8;
                if ((pal != 0) && (enemies[pal][9] != 11) && (enemies[pal][12] != 0)) {
                    //is faster overtake
                    long av = enemies[i][4];
                    long bv = enemies[pal][4];
                    av = wrapDistance((av), bv, enemies[i][6], enemies[pal][6]);
                    // Being up to 4000 ahead of the next row makes this rival overtake (5) and the
                    // other switch aside (4). Trailing it records a swap, so the lower row index
                    // ends up ahead.
                    if ((av < 4000) && (av > 0)) {
                        enemies[i][9] = 5;
                        enemies[pal][9] = 4;
                    } else if (av < 0) {
                        pairs[changes][0] = i;
                        pairs[changes][1] = pal;
                        changes++;
                    }
                }
               }

        }//eof for
        // Swaps run only after the loop, so the stored indices still name the rows as they were
        // during it.
        for(byte i=0;i< changes;i++)
            swapRows(i);
        
       // d is positive when row 0 is behind the player.
       long d=-distanceTo(0,virtTime);
        // Catch-up rule: more than 200000 behind adds 100 per tick up to maxOffset, and more than
        // 200000 ahead takes 20 per tick down to minOffset. In between, offset hovers near 0 (0,
        // 100, 80 … 0, 100), and a wrecked row 0 resets it to 0.
        if(enemies[0][9]!=11) {
            if(d>200000)
            {
                if(offset<maxOffset) offset += 100;
            } else if(d<-200000)
            {
                if(offset>minOffset)  offset -= 20;
            } else if(offset>0) offset -= 20;
            else offset+= 100;
        }else offset=0;
    }
    /**
     * Finds the first rival, by row, within virt units ahead of the player whose screen x is in
     * the player's window. That rival sparks, the player loses 5 speed (not below 0) and the
     * positive distance ahead is returned. Otherwise the result is 0, so any nonzero result means
     * a hit.
     */
    public static long checkCollision(long virt) {
        if (inactive) return 0;
        long time = RoadRenderer.totalDistance;
        int myX = baseX;
        for (int i = 0; i < 8; i++) {
            //compare enemy with me
            if ((enemies[i][4] > time) &&
                    (enemies[i][4] < (time + virt))) {
                if ((enemies[i][10] > rangeMin) && (enemies[i][10] < rangeMax)) {
                    //show sparks on the hit enemy
                    enemies[i][8] = 1;
                    RoadRenderer.timeScale -=5;
                    if(RoadRenderer.timeScale<0)RoadRenderer.timeScale=0;
                    return(enemies[i][4]-RoadRenderer.totalDistance);
                }
            }
        }
        return 0;
    }
    
    /**
     * Draws the minimap: a yellow dot for each rival at the point for its segment and step, then a
     * red 3x3 square for the player; track rows hold x, y pairs from index 2.
     */
    public void drawEnemyMarkers(Graphics g, int ofx, int offY)
    {
        g.setColor(0x00FFFF00);
        int cx=0,tor=0;
        if(!inactive)
        for(int i=0;i<8;i++)
        {
             cx=enemies[i][0];tor=enemies[i][1]*2;
            g.drawRect(ofx+RoadRenderer.Tracks[cx][tor+2],offY+RoadRenderer.Tracks[cx][tor+2+1],1,1);
        }

        g.setColor(0x00FF0000);
        g.fillRect(ofx+RoadRenderer.Tracks[RoadRenderer.currentSegment][(RoadRenderer.offsetSum*2)+2]-1, offY+RoadRenderer.Tracks[RoadRenderer.currentSegment][(RoadRenderer.offsetSum*2)+2+1]-1,3,3);
    }
    
    /**
     * Draws one rival at (x, y), with size choosing the sprite row and clip height, then overlays
     * its sparks and explosion.
     */
    private void drawEnemy(Graphics g, int x, int y, int size, int enemy) {
        if (inactive) return;

        byte offY = offsetY[size];
        byte clip = clipHeights[size];
        y -= size;
        // Since y was lowered by size, this tests whether the given y lies below the screen. In
        // that case only an 8 by 4 marker from bridgeImage is drawn on the bottom edge, with x
        // moved to the car centre and kept inside the screen.
        if (y + size > MainCanvas.screenHeight) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            x +=halfWidth;
            if (x < 1) x = 1;
            else if (x > (MainCanvas.screenWidth - 5))
                x = MainCanvas.screenWidth - 5;
            g.setClip(x, MainCanvas.screenHeight-4, 8, 4);
            g.drawImage(MainCanvas.bridgeImage, x - 11, MainCanvas.screenHeight - 13, 0x14);
            return;
        }
        // Clipping to one frame shows only the column picked by column 14 and the row picked by
        // size.
        g.setClip(x, y, enemyFrameWidth, clip);
        g.drawImage(enemyImage, (x - enemies[enemy][14]),
                (y - offY), 0x14);

        if (enemies[enemy][8] > 0) {
            // (4 - size) * 2 + size * 2 is 8 for every size, so px is x + 10.
            int px = x + (4 - size) * 2 + 2 + size * 2;
            int py = y + size * 2;

            //offset to middle of enemy
            g.setClip(px, py, 20, 10);
            // Spark frames 1 to 4 are 10-pixel rows of sparkImage; the counter clears after frame
            // 4.
            g.drawImage(sparkImage, px, py - ((enemies[enemy][8] - 1) * 10)
                    , 0x14);
            enemies[enemy][8]++;
            if (enemies[enemy][8] >= 5) enemies[enemy][8] = 0;
        }
        //check if we are/were detroyyed

        if ((enemies[enemy][9] == 11)) {
            // Explosion frames are 20 pixels wide; the counter runs 0 to 5 and then repeats frames
            // 4 and 5.
            int frame = enemies[enemy][15] * explosionSize;
            int xx = x + 10, yy = y - size;
            g.setClip(xx, yy, explosionSize, explosionSize);
            g.drawImage(explosionImage, x + 10 - frame, y - size, 0x14);
            enemies[enemy][15]++;
            if (enemies[enemy][15] > 5)
                enemies[enemy][15] = 4;
        }

    }
    
    /**
     * row is a screen row and curve the road's curvature, as drawAll passes them. Column 3 gets an
     * offset across the road, and column 10 adds getXOffset for that row.
     */
    private void updateEnemy(int which, int row, int curve) {
        long enemyScaleWidth = 0;
        long virtuTime = 0;
        boolean passed = true;

        // While the game is paused, rows are repositioned only right after reset.
        if (MainCanvas.paused) {
            if (!ready)
                return;
        }
        //what is scene width+1 prev segment
        long sw = RoadRenderer.getRoadWidth(curve, row);

        // Each behaviour state picks a target offset across a road of width sw at this row.
        switch (enemies[which][9]) {
            case 0://react to player
                enemyScaleWidth = sw >> 1;
                break;

            //racer demo
            case 2://do nothing
                // State 2 leaves the target at 0.
                break;
                case 3://avoid player
                    // State 3 picks a random offset whose size is below sw minus the car width
                    // minus 5; the divisor is kept from being zero and negative remainders are
                    // flipped.
                    int tmp=(int)(sw-playerWidth-5);
                int newx = 0;
                if(tmp==0)tmp=1;

                newx = random.nextInt() % tmp;
                if (newx < 0) newx = -newx;
                enemyScaleWidth = newx;
                break;
            case 4://switch
                // State 4 heads for offset 8 and returns to the saved behaviour once the rival is
                // closer to the edge than 10.
                if(enemies[which][3]<10) {
                    enemies[which][9] =  enemies[which][16];
                }
                enemyScaleWidth = 8;
                break;
            case 5://brutal overtake player
               newx=(int)(sw - playerWidth - 5);
                // State 5 heads for the far side and returns to the saved behaviour once within 5
                // of it.
                if(enemies[which][3]+5>newx) {
                    enemies[which][9] =  enemies[which][16];
                }
                enemyScaleWidth = newx;
                break;
            case 6://if is close switch
                newx=(int)(sw - playerWidth - 5);
                // An idle rival (6) keeps its offset, without smoothing, and becomes state 4 when
                // past half of newx, otherwise state 5: 60 of 100 gives 4, 40 of 100 gives 5.
                if(((enemies[which][3]*100)/newx)>50)
                    enemies[which][9]=4;
                else enemies[which][9]=5;
                enemyScaleWidth=enemies[which][3];passed=false;
                break;
            case 11://boom
                // A wreck that is still rolling uses the row's x offset minus the row. Once
                // stopped, it parks at -15 if it was not visible last frame; otherwise it stays
                // put.
                if(enemies[which][2]>0){
                    enemyScaleWidth = RoadRenderer.getXOffset(curve, row) - row;
                    }
                else if(enemies[which][12]==0) enemyScaleWidth = -15;
                else enemyScaleWidth=enemies[which][3];

                break;
            case 12://select right
                // Grid states 12 and 13 hold 22% and 63% of the width, without smoothing.
                enemyScaleWidth = (sw * 22) / 100;passed=false;
                break;
            case 13://select left
                enemyScaleWidth = (int) (sw * 63) / 100;passed=false;
                break;
            default:
                // Other states follow the curve: 80% of the width minus the car on positive
                // curves, 10% on negative curves, and the middle on straights.
                if (curve > 0) {
                    enemyScaleWidth = (sw * 8) / 10;
                    enemyScaleWidth -= playerWidth;
                }else  if (curve < 0) {
                    enemyScaleWidth = sw / 10;
                }
                else
                    enemyScaleWidth = sw >> 1;
        }
            // For a rival visible last frame, a move toward a larger target is capped at maxDelta,
            // while a smaller target moves it by exactly maxDelta: from 40, target 100 gives 46
            // and target 38 gives 34.
            if((enemies[which][12]==1)&&(passed==true)) {
                if (enemyScaleWidth > (enemies[which][3])) {
                    if (enemyScaleWidth - (enemies[which][3]) > maxDelta)
                    enemyScaleWidth = (enemies[which][3]) + maxDelta;
                } else if (enemyScaleWidth < (enemies[which][3])) {
                    enemyScaleWidth = (enemies[which][3]) - maxDelta;
                }
            }
        enemies[which][3] = (int)enemyScaleWidth;
        // Screen x is the offset plus the road's x offset at this row.
        enemies[which][10] = (enemies[which][3] + RoadRenderer.getXOffset(curve, row));
    }
    
    /**
     * Signed distance of a rival ahead of time, corrected across the lap line. With lapLength
     * 1000000, time 990000 and a rival on segment 0 at 5000, it is 15000 ahead.
     */
    private long distanceTo(int enemyIdx, long time)
    {
        long ret=0;
        if ((enemies[enemyIdx][0] ==0)&&(RoadRenderer.currentSegment == RoadRenderer.lastSegment)) {
            ret= RoadRenderer.lapLength - time + enemies[enemyIdx][4];
        }
        else if ((enemies[enemyIdx][0] == RoadRenderer.lastSegment) && (RoadRenderer.currentSegment == 0)) {
            // A rival still on the last segment while the player is on segment 0 is behind: with
            // lapLength 1000000, the rival at 995000 and time 3000, the result is -8000.
            ret= -(RoadRenderer.lapLength - enemies[enemyIdx][4] + time);
        }
        else {
            ret=  enemies[enemyIdx][4] - time;
        }
        return ret;
    }

    /**
     * Only during the start lights, at most two per reset, each call with a 5 in 10000 chance of
     * sending the rival to state 11, the wreck.
     */
    public void tryWreck(int which) {
        if (MainCanvas.paused) return;
        if (!MainCanvas.countingDown) return;
        int r = 0;
        if (wreckCount < 2) {
            // The remainder's absolute value lies in 0..9999.
            r = (random.nextInt() % 10000);
            if (r < 0) r = -r;
            if (r < 5) {
                wreckCount++;
                enemies[which][9] = 11;
            }
        }
    }
    
    /**
     * How far val is ahead of other, adding lapLength when val trails in raw distance but has
     * more laps. With total 1000000, val 2000 on lap 2 and other 998000 on lap 1, the result is
     * 4000.
     */
    private long wrapDistance(long val, long other, int round, int roundOf) {
        long ret = val;
        if ((val < other) && (round > roundOf)) {
            ret += RoadRenderer.lapLength;
        }
        return (ret - other);
    }
    
     /**
      * Draws the rivals ahead, then the player's car with its sparks, speed icons and explosion,
      * then the rivals just behind. Finally it stores each rival's visibility in column 12 for
      * update and updateEnemy.
      */
     public void drawAll(Graphics g, long time, int curve) {
        try {
            int localPlayer=0;
            int shiftY = 0,sx=4;
            // The base row rises as speed grows, by one pixel per 10 speed units.
            shiftY = baseY - (RoadRenderer.timeScale / 10);
            shiftY -=groundOffset;
            shiftY +=drop;
            for (int i = 0; i < 8; i++) {
                long y = 0;
                enemies[i][13]=0;
                long d = distanceTo(i, time);

                // Column 7 keeps the distance of a rival behind, for the second pass.
                if (d < 0) {
                    enemies[i][7] = (int) d;
                }else enemies[i][7]=0;
                // Rivals between 0 and 100000 ahead are drawn here, and only here can a wreck
                // start.
                if((d>0)&&(d<100000)) {
                    tryWreck(i);

                    // 2000 units per pixel up the screen: a rival 40000 ahead sits 20 pixels above
                    // the base row.
                    y = shiftY - (d / 2000);

                    // Lower rows are nearer: y over 30 uses size 3, over 17 size 2, over 10 size
                    // 1, else size 0.
                    if (y > 30) sx=3;
                    else if (y > 17) sx=2;
                    else if (y > 10) sx=1;
                    else sx= 0;

                    if (y < 0) y = 0;
                    // updateEnemy takes the road row, so groundOffset is added back only after it.
                    updateEnemy(i, (int) y, curve);
                    y += groundOffset;
                    enemies[i][13] = 1;
                        drawEnemy(g, enemies[i][10], (int) y, sx, i);
                }
            }
            ready=false;
            int py = shiftY+groundOffset;
            if(!MainCanvas.paused){
               // While bouncing, bobStep cycles 0, 1, -1, so over three frames the car moves one
               // pixel down and back up and shifts sideways by bobStep.
               if(bouncing) {
                   if(bobStep==0)
                   {  py +=1;
                       bobStep=1;
                   }
                   else if(bobStep==1)bobStep=-1;
                   else if(bobStep==-1) {
                       py-=1;
                       bobStep = 0;
                   }
               }else bobStep=0;
            }
            //player car

            int p=pose;
             boolean flip=false;
           // Each pose row of playerImage is 24 pixels high.
           g.setClip(baseX + bobStep, py, playerImage.getWidth(), 24);
           // Poses up to 4 draw their own row. Poses 5 to 8 draw rows 3 to 0 flipped through the
           // Nokia DirectGraphics API, so pose 6 draws row 2 mirrored.
           if(p<=4)
                g.drawImage(playerImage, baseX+bobStep, py - (p*24), 0x14);
           else
           {
               flip=true;
               DirectGraphics dg=DirectUtils.getDirectGraphics(g);
               p=4-(p-4);
               dg.drawImage(playerImage, baseX+bobStep, py - (p*24), 20, DirectGraphics.FLIP_HORIZONTAL);
           }
            //draw spark
           if(bouncing)
           {
              sparkFrame=(byte)((sparkFrame+1)%4);
               // The spark shifts 3 pixels per pose step against the lean: pose 6 moves it 6
               // pixels left, pose 2 moves it 6 pixels right.
               byte dip=(byte)(-((pose-4)*3));
               g.setClip(baseX + bobStep+15+dip, py+15, 20, 10);
               g.drawImage(sparkImage, baseX + bobStep+15+dip, py+15 - (sparkFrame*10), 0x14);
           }
           // Each sprite row has two icon entries, 2p and 2p+1; mirrored poses mirror each icon's
           // x across the car width.
           int aa=p*2;int x,y;
           if(flip)
                x = baseX+(playerImage.getWidth()-iconX[aa]-iconSize[aa]);
           else x=baseX + iconX[aa];

           y=py+iconY[aa];
            g.setClip(x, y, iconSize[aa], iconSize[aa]);
            g.drawImage(speedImage, x - (phaseStep*phase), y, 0x14);

           aa++; 
           if(flip)
                x = baseX+(playerImage.getWidth()-iconX[aa]-iconSize[aa]);
           else x=baseX + iconX[aa];

           y=py+iconY[aa];
            g.setClip(x, y, iconSize[aa], iconSize[aa]);
            g.drawImage(speedImage, x - (phaseStep*phase), y, 0x14);
           // The icons animate only while the car moves and the game is not paused.
           if(RoadRenderer.timeScale>0&&!MainCanvas.paused) {
                phase++;
               phase %= 2;
           }
            // The player's explosion strip is drawn whenever timeLeft is below 700.
            if (MainCanvas.timeLeft < 700) {
                // The first negative timeLeft starts the wreck. position 11 keeps it out of the
                // top-three check in step.
                if ((MainCanvas.timeLeft < 0) && (!dying)) {
                    explodeFrame=0;
                    dying = true;
                    overLimit=true;
                    position = 11;
                    MainCanvas.playSound((byte) 3);
                }
                //now Explode
                int frame = explodeFrame*explosionSize;
                g.setClip(baseX + bobStep +13, py, explosionSize, explosionSize);
                g.drawImage(explosionImage, baseX + bobStep - frame + 13, py, 0x14);
                // After frame 5 the strip repeats frames 4 and 5; during a time-out wreck this
                // point ends the race.
                if (explodeFrame >= 5) {
                    explodeFrame = 4;
                    if (dying) MainCanvas.finished = true;
                }
                else explodeFrame++;

            }
            //fly enemies
            for (int i = 0; i < 8; i++) {
                // Rivals up to 70000 behind are drawn at the near size below the car, at 1000
                // units per pixel: -30000 puts one 30 pixels below py. Past the screen bottom,
                // drawEnemy shows only the edge marker.
                if ((enemies[i][7] < 0) && (enemies[i][7] > -70000)) {
                    long y0 = py - (enemies[i][7] / 1000);

                    updateEnemy(i, (int) (y0 - groundOffset), curve);
                    drawEnemy(g, enemies[i][10], (int) y0, 3, i);
                    enemies[i][13] = 1;
                }
            }
            // This frame's visibility becomes the last-frame flag used by update's overtakes and
            // updateEnemy's smoothing.
            for (int i = 0; i < 8; i++) {
                enemies[i][12] = enemies[i][13];
            }

        }catch(Exception e){
            // An exception ends the frame's drawing early and also skips the visibility copy.
            System.out.println("drawEnemies");
        }
    }
     
    //move update
    int bobStep = 0;
    /**
     * Runs one tick of input and physics. In the bits of in, 2 accelerates, 4 brakes, and 8 and 16
     * steer; nothing happens during the start countdown.
     */
    public void step(int in) {
        // Update enemies
        if (!MainCanvas.countingDown) {
            if (!inactive) {
                update();
            }
            // After the finish the car slows by 3 per tick. Once stopped, a top-three finish that
            // was not a time-out loads the stage intro, and then the menu opens.
            if (MainCanvas.finished) {
                //stop sounds and slowly
                RoadRenderer.timeScale -= 3;
                if (RoadRenderer.timeScale <= 0) {
                    RoadRenderer.timeScale = 0;
                    if((position<4)&&!inactive&&!dying) {
                        MainCanvas.unloadRaceImages();
                        MainCanvas.introImage = MainCanvas.loadImageSized("Stage.jpg",5640);
                        MainCanvas.maxIntroFrames=120;
                        MainCanvas.introFrame=31;
                        MainCanvas.onTitle=true;
                        MainCanvas.showIntro = true;
                    }
                    MainCanvas.openMenu();
                }
                return;
            }
            // At the cap, timeScale is set to speedCap. Otherwise it gains speedStep unless
            // overLimit while still moving. drop climbs back to 0 from startStage's -10.
            if ((in & 2) > 0) {
                if (RoadRenderer.timeScale + RoadRenderer.speedStep >= RoadRenderer.speedCap) {
                    RoadRenderer.timeScale = RoadRenderer.speedCap;
                } else if (!overLimit || (RoadRenderer.timeScale <= 0)) {
                    RoadRenderer.timeScale += RoadRenderer.speedStep;
                }
                if(drop<0)drop++;
            } else if ((in & 4) > 0) {
                // Braking takes 7 speed, not going below 0.
                if ((RoadRenderer.timeScale - 7) < 0) {
                    RoadRenderer.timeScale = 0;
                } else {

                    RoadRenderer.timeScale -= 7;
                }
            } else {
                // Gradual slowdown if no movement
                if ((RoadRenderer.timeScale > 0)&&(idleCount>2)) {
                    // As idleCount climbs 0 to 3, coasting loses 1 speed on every fourth idle
                    // tick.
                    RoadRenderer.timeScale--;
                    idleCount=0;
                }
                else idleCount++;
            }
            // bouncing is set again below when needed. The curve push grows with speed squared and
            // mass: speed 50, mass 25, segment length 20000 and curve 4 give 62500 / 5000 = 12.
            bouncing = false;
            //gravity
            if (RoadRenderer.curve != 0)
                tiltDelta = (RoadRenderer.timeScale*RoadRenderer.timeScale * mass) /
                    (RoadRenderer.segDurations[RoadRenderer.currentSegment] / RoadRenderer.curve);
            else tiltDelta = 0;

                        //correct delta by mass
            if (RoadRenderer.timeScale > 0) {
                // The allowed poses narrow with speed: above 75 only 3 to 5, at 30 or less the
                // full 0 to 8.
                int min,max;
                if(RoadRenderer.timeScale>75){
                    min=3;max=5;
                }else if(RoadRenderer.timeScale>50)
                {
                    min=2;max=6;
                }else if(RoadRenderer.timeScale>30)
                {
                    min=1;max=7;
                }
                else {
                    min=0;max=8;
                }
                // From straight ahead, holdCount 3 lets the first steering tick change the pose at
                // once.
                if(pose==4) {
                    holdCount=3;
                }
                //keys
                if ((in & 8) > 0) {
                    //steering...
                    int sss = ((87 - RoadRenderer.timeScale) / 30);
                    // Key 8 raises tilt by a lean term plus (87 - speed) / 30, which is 2 at speed
                    // 0 and 1 at speed 57. The lean term is 4 - pose, plus 3 when below 3: pose 4
                    // gives 3, pose 2 gives 5 and pose 6 gives 1.
                    int pp = 4-pose;
                    if(pp<3) pp+=3;
                    tilt += pp+sss;
                    holdCount++;
                    // The pose moves toward min on every third held tick, but at once while it
                    // still leans the other way.
                    if ((pose > min)&&(holdCount>2||pose>4)) {
                        pose--;
                        holdCount=0;
                    }
                } else if ((in & 16) > 0) {
                    // Key 16 mirrors key 8, lowering tilt with one extra unit.
                    int sss = ((87 - RoadRenderer.timeScale) / 30);
                    int pp = pose-4;
                    if(pp<3) pp+=3;
                    tilt-= pp+(sss+1);
                    holdCount++;
                    if ((pose < max)&&(holdCount>2||pose<4)) {
                        pose++;
                        holdCount=0;
                    }
                    }
                else {
                    // With no steering key, the pose returns one step per tick toward 4.
                    if(pose>4) pose--;
                    else if(pose<4)pose++;
                    holdCount=0;
                }
                // Reads row timeScale/10 of four tables in speedTables, at offsets scrollStepTable,
                // curveStepTable, speedStepTable and lapCounterTable. timeScale 57 reads entry 5.
                byte level =(byte) (RoadRenderer.timeScale/10);
                RoadRenderer.scrollStep = RoadRenderer.speedTables[RoadRenderer.scrollStepTable+level];
                RoadRenderer.curveStep = RoadRenderer.speedTables[RoadRenderer.curveStepTable+level];
                RoadRenderer.speedStep = RoadRenderer.speedTables[RoadRenderer.speedStepTable+level];
                RoadRenderer.lapCounter = RoadRenderer.speedTables[RoadRenderer.lapCounterTable+level];
                tilt += tiltDelta;

                //bouncing
                boolean hit=checkCollision(5000)!=0;
                if(hit)
                {

                    MainCanvas.playSound((byte) 2);

                }
                    ///reset side
              if(tilt>maxLean){
                    // Reaching either lean bound clamps tilt and counts as a hit.
                    tilt=maxLean; hit=true;
                } else if(tilt<minLean){
                    tilt=minLean;hit=true;
                } else{
                    overLimit=false;
                    }
                //buzzer
                if ((tilt > maxLean-20)||(tilt < minLean+20)) {
                    // Within 20 of either bound, for example tilt above 190, the buzzer sounds,
                    // acceleration is blocked, and each moving tick costs one unit of timeLeft.
                    overLimit=true;
                    bouncing = true;

                    MainCanvas.playSound((byte) 5);

                    if (RoadRenderer.timeScale > 0)MainCanvas.timeLeft--;
                } else {
                    overLimit=false;
                    bouncing = false;
                }
                //damage

                if (hit) {
                    // A hit costs as much timeLeft as the current speed, plus 10 speed; a result
                    // below 5 becomes 2, so speed 12 drops to 2 and speed 30 to 20.
                    MainCanvas.timeLeft -= RoadRenderer.timeScale;
                    bouncing = true;
                    RoadRenderer.timeScale -= 10;
                    if (RoadRenderer.timeScale < 5)
                        RoadRenderer.timeScale = 2;
                }
                
                // Low time lowers the speed cap to 57 below 700 and 67 below 1200; otherwise
                // speedCap is left as it is.
                if(MainCanvas.timeLeft<700)RoadRenderer.speedCap=57;

                    else if(MainCanvas.timeLeft<1200)RoadRenderer.speedCap=67;

            } else {
                // A stopped car stops the road from scrolling.
                RoadRenderer.scrollStep = 0;
                RoadRenderer.curveStep = 0;
            }
        }
        //explicitly collect garbage
        System.gc();
    }
    
    /**
     * Places the player in grid slot st (1 to 8) and the rivals in the other slots on the last
     * segment, 9005 units apart, with grid states 12 and 13 alternating slot by slot.
     */
    public static void startStage(int st){
        long totalLen = 0; byte add=1;
        int last = RoadRenderer.Tracks.length-1;
        int step=0;
        drop=-10;
        int left=50,right=130;
        reset();
        position = (byte)st;
        // Distance to the start of the last segment.
        for (int i = 0; i < last; i++) {
            totalLen += RoadRenderer.segDurations[i];
        }
        // The front slot is 15000 before the end of the last segment.
        long len = RoadRenderer.segDurations[last]-15000;
        if (!inactive) {
            wreckCount = 0;
            RoadRenderer.offsetSum =(byte)( RoadRenderer.Tracks[last][1] - 1);
            for (int i = 0; i < 8; i++) {
                // At the player's slot, st becomes 100 so the test fails afterwards, and i-- lets
                // the same row take the next slot, so the loop runs nine times. With st 3, rows 0
                // and 1 take slots 1 and 2, the player is at len minus 18010 with tilt 130, and
                // row 2 takes slot 4.
                if ((st - 1) == i) {
                    st = 100; i--;
                    RoadRenderer.segmentElapsed = len;
                    RoadRenderer.currentSegment = last;
                    RoadRenderer.totalDistance = totalLen + len;
                    if (add == 1)
                        tilt = right;

                    else
                        tilt = left;

                } else {
                    enemies[i][4] =  (int)( totalLen + len);
                    enemies[i][5] =  (int)(len);
                    enemies[i][0]  =  last;
                    enemies[i][1] =  RoadRenderer.offsetSum;
                    if (add == 1)
                        enemies[i][9] = 12;
                    else
                        enemies[i][9] = 13;
                    enemies[i][2] = 0;
                }
                // add alternates sides for each slot, the player's slot included.
                add = (byte)(add==0?1:0);
                len -= 9005;
            }
        }


        // When no slot matched, because st was outside 1..8 or there are no rivals, the player
        // starts at the current len: behind the last rival, or at the front slot when alone, with
        // tilt 50.
        if (st != 100) {

            RoadRenderer.segmentElapsed = len;
            RoadRenderer.currentSegment = last;
            RoadRenderer.totalDistance = totalLen + len;


            if(inactive)
                tilt = 50;                                                  
            else if (add == 1)
                tilt = right;

                else
                    tilt = left;
        }
        overLimit=false;
        bouncing =false;
    }
    
    /**
     * Builds a nine-entry best-time table around score and returns the player's 1-based rank in
     * it; lower times rank higher.
     */
    public static byte levelForTime(long score)
    {
        // A copy, so that each name can be taken once by setting its entry to null.
        String []names2 = new String[names.length];
        for (byte i = 0; i < names.length; i++) {
            names2[i] = names[i];
        }

        byte tries=9;
        long idx = 0;
        // A zero score ranks last without touching the table.
        if(score==0)return (byte)tries;
        //just rebuild highscore from current
        boolean done=true;
         MainCanvas.syncScores(false, RoadRenderer.dataIndex+1);
        // The first entry of the saved table seeds the times unless it holds 999999; in that case
        // the built-in time for this track is used.
        if(MainCanvas.bestTimes[0]!=999999)
            idx = MainCanvas.bestTimes[0];
        else idx=bestTimes[RoadRenderer.dataIndex];
        MainCanvas.bestTimes=new long[tries];
        MainCanvas.bestNames=new String[tries];
        int gap=500,s=0;
        // The seed jitter is -499..499; the later gaps are 0..499.
        idx += random.nextInt()%gap;
            for(int i=0;i<9;i++)
            {
                // The first time a rival time would exceed score, the player takes that slot: seed
                // 68200 with score 67000 gives rank 1.
                if((idx>score)&&done)
                 {
                    tries=(byte)(i+1);
                    MainCanvas.bestTimes[i] = (int) score;
                    done=false;
                    MainCanvas.bestNames[i] = MainCanvas.playerName;
                 }else{
                        MainCanvas.bestTimes[i] = idx;
                        s=random.nextInt()%gap;
                        if(s<0) s=-s;
                        idx+= s;
                        int cc=0;
                        // Up to four random picks for an unused name, then the first unused name
                        // in order.
                        do
                        {
                            s = random.nextInt()%names2.length;
                            if(s<0)s=-s;
                            if(names2[s]!=null)
                            {
                                MainCanvas.bestNames[i]= names2[s];
                                names2[s]=null; cc=100;break;
                            }
                            cc++;
                        }while(cc<4);
                        if(cc!=100)
                            for(cc=0;cc<names2.length;cc++)
                            {
                             if(names2[cc]!=null)
                             {
                                MainCanvas.bestNames[i]= names2[cc];
                                names2[cc]=null; cc=100;break;
                            }
                            }
                 }
            }
        // If score beat no rival time, the player goes in slot 8, after eight named rivals; a
        // score of 999999 is stored as -1.
        if(done)
        {
            if(score==999999)score=-1;

            MainCanvas.bestTimes[names2.length] = (int) score;
            MainCanvas.bestNames[names2.length] = MainCanvas.playerName;                        
        }
        return tries;
    }
}
