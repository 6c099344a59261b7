/*
 * Draws a pseudo-3D race road and moves it forward, and keeps the lap state the road needs.
 * loadTracks reads a track resource into Tracks and segDurations. startRoad turns that into run
 * state, a 32x32 track map image and the banner images, so it must run before paint or update.
 * update turns elapsed wall time into distance, eases curve toward the next segment's curvature,
 * steps segments and counts laps. paint then draws horizontal road rows whose x and width come
 * from the data table for the current curve. Most state is static; the class reads and sets
 * MainCanvas flags and takes tilt and collision results from EnemyManager.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadRenderer {

	/**
	 * Four-corner buffer for the asphalt trapezoid of the row being painted, reused on every row.
	 */
	int xPoly[];
	int yPoly[];
	/**
	 * Four-corner buffer for the rail quads, built from the corners in xPoly and yPoly and filled
	 * once per side.
	 */
	int xPoly2[];
	int yPoly2[];
	public static String[] countryNames={ "Australia","Malaysia","Brasil","SanMarino","Spain","Austria","Monaco", "Canada", "Europe", "France", "Britain", "Germany", "Hungary","Italy","USA","Japan"
	};
    
	/**
	 * Distance covered in the last update tick after any collision limit; it is added to
	 * segmentElapsed and slice.
	 */
	static private long tickDistance;    
    public static byte speedCap=87;

    /**
     * Banner slice sizes, indexed by k/3 in paint (1 to 4 for rows 5 to 13). sliceW is the first
     * image column shown, offsets is the slice width and advY is the first image row shown.
     */
    final static byte[] sliceW={20,24,27,31,37};
    final static byte[] offsets={2,3,4,6,8};
    final static byte[] advY={39,38,37,35,33};
    /**
     * Filled by startRoad as the sign image height minus advY, so each banner clip runs from advY
     * down to the bottom of the image.
     */
    static byte[] bannerOffset={0,0,0,0,0};
    static byte line=2;
    /**
     * Edge length of the square bridge tiles; each tile clip is pictoSize by pictoSize.
     */
    static byte pictoSize=10;
    /**
     * Shift that selects the right-hand corner tile of the bridge image, image columns 22 to 31.
     */
    static byte lastPixelOffset=22;
       
    /**
     * Height of the curve banner clip in the image large; left-curve frames sit 29 rows down.
     */
    final int trackWidth=29;
    /**
     * Column bounds of the three curve banner frames in large. Frame m spans bannerOffsets[m] up
     * to bannerOffsets[m+1], so the widths are 19, 28 and 30.
     */
    final byte[] bannerOffsets={0,19,47,77};    
    /**
     * Zero hides the curve banner. Otherwise it holds 1000 plus the frame for a right curve, or
     * minus 1000 minus the frame for a left one; update sets it.
     */
    static int drawBanner=0;
    
    /**
     * Top-left screen point where the curve banner frame is drawn.
     */
    int roadStartX=75;
    int roadStartY=70;
    
	private static byte
	L1=0,
	R1=1,
	L2=2,
	R2=3,
	L3=4,
	R3=5,
	L4=6,
	R4=7,
	LU1=8,
	RU1=9,
	LU2=10,
	RU2=11,
	LU3=12,
	RU3=13,
	LU4=14,
	RU4=15,
	ST=16;
	
    /**
     * Phase 0 to 31 into track2colors. update adds scrollStep modulo 32, which shifts stripe
     * heights and shades so the road seems to move.
     */
    int scroll=0;
     
    /**
     * Left edge and top of the row being drawn in paint.
     */
    int roadX=0;
    int roadY=0;
    
    int step=4;
	/**
	 * Asphalt stripe shades as ARGB, passed straight to fillPolygon; rows alternate between them.
	 */
	final int colorA=0xff404040;
	final int colorB=0xff6b6b6b;
	final int colorCaps=0xffffff;

    final byte lineWidth=32;
	final byte colorCapsHeigh=16;

    public static long lapLength=0;      
    public static int currentSegment=0;
    /**
     * Distance into the current segment; anything past a segment's end carries into the next one.
     */
    public static long segmentElapsed=0;
    /**
     * Distance since the start line. startRoad leaves it at a full lap until the first crossing
     * sets it to the carried overflow.
     */
    public static long totalDistance=0;
    public static byte lapCounter=0;
    /**
     * Distance units per millisecond, applied in update.
     */
    public static int timeScale=0;
    public static int speedStep=6;
    
    private boolean bPause=false;
    
    /**
     * Phases added to scroll per update; larger values move the stripes faster.
     */
    public static byte scrollStep=0;
    /**
     * Screen y of the top road row; paint draws 60 pixels of road below it.
     */
    public static int move_y=0;
    public static byte curveStepTable=10;
    public static byte scrollStepTable=0;
    public static byte column_size=10;   
    
    public static byte speedStepTable=20;
    public static byte lapCounterTable=30;
    
    /**
     * Curvature change per update while easing toward targetCurve.
     */
    public static byte curveStep=0;
    /**
     * Current curvature, held within -16 to 16 by update. Its magnitude picks the data row and its
     * sign picks the side.
     */
    public static int curve=0;
    /**
     * Curvature of the segment being entered, set on each segment change.
     */
    private static int targetCurve=0;
    /**
     * Curvature after the last easing step; easing runs while it differs from targetCurve.
     */
    private static int lastCurve=0;
    /**
     * One row per curvature magnitude 0..16, each a run of (x offset, width) pairs indexed by
     * depth. update keeps curve within -16..16, so Math.abs of it always lands on a row.
     */
    private static short[][] data={{-19, 38, -21, 42, -23, 46, -25, 50, -26, 53, -28, 57, -30, 60, -32, 64, -34, 68,
            -36, 72, -38, 76, -40, 80, -42, 84, -43, 86, -45, 90, -47, 94, -49, 98, -51, 102, -53, 106, -55, 110, -57,
            113, -59, 117, -60, 120, -62, 124, -64, 128, -66, 132, -68, 136, -70, 139, -72, 143, -74, 147, -76, 151,
            -77, 154, -79, 158, -81, 162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -94, 188, -96,
            191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115,
            229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {-13, 35, -16, 40, -18, 43, -21, 47, -23, 51, -26, 56, -28, 59, -31, 64, -33, 68, -36, 73, -37, 75, -39, 79,
            -41, 83, -43, 87, -45, 90, -47, 94, -49, 98, -51, 102, -53, 106, -55, 109, -57, 113, -58, 116, -60, 120,
            -62, 124, -64, 128, -66, 131, -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -79, 158, -81,
            161, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192, -99, 196, -100, 199,
            -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119,
            236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {-7, 34, -10, 38, -13, 42, -16, 46, -19, 51, -22, 55, -25, 59, -28, 63, -30, 67, -33, 71, -35, 75, -37, 78,
            -40, 83, -42, 87, -44, 90, -46, 94, -48, 98, -50, 101, -52, 105, -54, 109, -56, 112, -58, 116, -60, 120,
            -62, 124, -64, 127, -66, 131, -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -80, 158, -82,
            162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192, -99, 196, -100, 199,
            -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119,
            236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {0, 34, -5, 39, -9, 43, -13, 48, -17, 52, -21, 57, -23, 60, -26, 64, -29, 68, -32, 73, -35, 77, -37, 80,
            -39, 84, -41, 87, -43, 91, -45, 94, -47, 98, -49, 101, -52, 106, -54, 110, -56, 113, -58, 117, -60, 120,
            -62, 124, -64, 127, -67, 132, -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -80, 158, -82,
            162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192, -99, 196, -100, 199,
            -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119,
            236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {8, 32, 1, 39, -3, 42, -8, 47, -12, 52, -16, 56, -19, 60, -22, 64, -25, 68, -29, 73, -32, 77, -34, 80, -36,
            83, -38, 86, -41, 90, -43, 94, -45, 97, -47, 100, -50, 105, -52, 108, -54, 112, -57, 116, -59, 120, -61,
            123, -63, 127, -66, 131, -68, 135, -70, 139, -71, 142, -73, 146, -75, 149, -77, 153, -79, 157, -81, 161,
            -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 184, -95, 188, -97, 192, -98, 195, -100, 199, -102,
            203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236,
            -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {10, 36, 4, 41, -1, 46, -6, 51, -10, 55, -13, 59, -17, 63, -20, 66, -23, 70, -26, 73, -29, 77, -31, 80, -34,
            84, -37, 88, -39, 90, -42, 94, -44, 98, -46, 101, -49, 106, -51, 109, -53, 112, -56, 117, -58, 120, -60,
            123, -62, 127, -64, 130, -66, 134, -68, 137, -70, 141, -72, 145, -74, 149, -76, 152, -78, 156, -80, 160,
            -82, 164, -84, 168, -86, 172, -88, 176, -90, 180, -92, 183, -94, 187, -96, 191, -98, 195, -100, 199, -102,
            203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236,
            -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {22, 31, 13, 39, 8, 44, 3, 48, -2, 53, -7, 57, -11, 61, -16, 66, -20, 71, -22, 73, -25, 77, -28, 80, -30,
            83, -33, 86, -36, 90, -39, 94, -41, 97, -44, 101, -47, 105, -49, 108, -52, 112, -55, 117, -57, 120, -59,
            123, -61, 127, -63, 130, -65, 133, -67, 137, -69, 140, -71, 144, -73, 148, -75, 151, -78, 156, -80, 160,
            -82, 164, -84, 168, -86, 172, -88, 176, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195, -100, 199, -102,
            203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236,
            -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {27, 31, 16, 41, 12, 44, 7, 48, 2, 53, -3, 58, -8, 63, -13, 68, -17, 72, -20, 75, -24, 79, -27, 82, -30, 86,
            -33, 89, -36, 92, -38, 95, -41, 99, -43, 102, -46, 105, -48, 108, -51, 112, -54, 116, -56, 119, -58, 122,
            -60, 126, -62, 129, -64, 132, -67, 137, -69, 140, -71, 144, -73, 147, -75, 151, -77, 155, -79, 159, -81,
            163, -83, 167, -85, 171, -87, 175, -90, 179, -92, 183, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203,
            -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121,
            240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {34, 31, 25, 39, 19, 44, 14, 49, 8, 54, 3, 59, -2, 64, -8, 69, -12, 73, -15, 76, -18, 79, -21, 82, -24, 85,
            -27, 88, -30, 91, -33, 95, -36, 98, -39, 102, -42, 105, -46, 110, -49, 114, -52, 117, -54, 120, -57, 124,
            -59, 127, -61, 131, -64, 135, -66, 138, -68, 141, -71, 146, -73, 149, -75, 152, -78, 156, -80, 160, -82,
            164, -84, 168, -86, 172, -88, 175, -90, 179, -92, 183, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203,
            -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121,
            240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250},
            {39, 31, 29, 41, 24, 45, 18, 50, 12, 56, 6, 61, 1, 66, -5, 71, -9, 75, -12, 78, -16, 81, -19, 84, -22, 87,
            -25, 90, -28, 93, -31, 97, -35, 101, -38, 104, -41, 108, -44, 111, -47, 115, -51, 119, -54, 123, -56, 126,
            -58, 129, -61, 133, -63, 136, -65, 139, -68, 143, -70, 146, -73, 151, -75, 154, -77, 157, -80, 161, -82,
            165, -84, 169, -86, 172, -88, 176, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {48, 30, 37, 40, 30, 46, 22, 53, 16, 58, 11, 62, 6, 67, 0, 72, -4, 76, -8, 79, -12, 83, -16, 87, -20, 90,
            -24, 94, -28, 98, -31, 101, -34, 104, -37, 107, -40, 110, -43, 114, -46, 117, -49, 120, -52, 124, -54, 126,
            -57, 130, -59, 132, -62, 136, -64, 139, -67, 143, -69, 146, -72, 150, -74, 153, -77, 157, -79, 161, -81,
            164, -83, 168, -85, 172, -87, 175, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {54, 31, 43, 40, 35, 47, 27, 53, 20, 59, 15, 63, 9, 68, 4, 72, -1, 77, -5, 80, -9, 84, -13, 88, -18, 93,
            -22, 96, -26, 100, -29, 103, -32, 106, -35, 109, -38, 113, -41, 116, -45, 120, -48, 124, -51, 127, -53, 129,
            -56, 133, -59, 136, -61, 139, -64, 143, -66, 146, -69, 150, -71, 153, -74, 157, -77, 161, -79, 164, -81,
            167, -83, 171, -85, 174, -87, 178, -89, 181, -91, 185, -94, 189, -96, 193, -98, 197, -100, 200, -102, 204,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {59, 31, 47, 42, 39, 48, 31, 55, 24, 61, 18, 66, 13, 70, 7, 75, 2, 80, -3, 84, -7, 87, -11, 91, -16, 96,
            -20, 99, -24, 103, -27, 106, -30, 109, -34, 113, -37, 116, -40, 119, -44, 124, -47, 127, -50, 130, -53, 134,
            -55, 136, -58, 139, -61, 143, -63, 146, -66, 150, -68, 152, -71, 156, -74, 160, -76, 163, -79, 167, -81,
            170, -83, 173, -85, 176, -87, 180, -89, 183, -91, 186, -93, 190, -96, 194, -98, 197, -100, 201, -102, 204,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {66, 30, 53, 41, 45, 47, 36, 54, 29, 60, 23, 65, 17, 70, 11, 75, 5, 81, 1, 84, -4, 89, -8, 92, -13, 97, -17,
            101, -22, 105, -25, 108, -28, 111, -32, 115, -35, 118, -39, 123, -42, 126, -46, 130, -49, 133, -52, 137,
            -54, 139, -57, 142, -60, 146, -62, 148, -65, 152, -68, 155, -71, 159, -73, 161, -76, 165, -78, 168, -80,
            171, -83, 175, -85, 178, -87, 181, -89, 184, -91, 187, -93, 190, -95, 193, -98, 197, -100, 200, -102, 203,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {71, 31, 59, 41, 49, 49, 40, 56, 33, 62, 27, 67, 20, 73, 14, 78, 8, 83, 3, 87, -1, 91, -6, 95, -11, 100,
            -15, 103, -20, 108, -23, 111, -27, 115, -30, 117, -34, 121, -37, 124, -41, 128, -45, 133, -48, 136, -51,
            139, -54, 142, -56, 144, -59, 148, -62, 151, -65, 154, -67, 157, -70, 160, -73, 164, -76, 167, -78, 170,
            -80, 172, -82, 175, -85, 179, -87, 182, -89, 185, -91, 188, -93, 191, -95, 194, -98, 198, -100, 201, -102,
            205, -104, 208, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235,
            -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {80, 28, 67, 39, 57, 47, 48, 54, 40, 61, 34, 66, 27, 71, 21, 76, 15, 81, 10, 85, 5, 90, 0, 94, -5, 99, -10,
            103, -15, 108, -18, 110, -22, 114, -26, 118, -30, 122, -33, 125, -37, 129, -41, 132, -44, 135, -48, 139,
            -51, 142, -53, 145, -56, 148, -59, 151, -62, 154, -65, 157, -68, 161, -71, 164, -74, 167, -77, 171, -79,
            173, -81, 176, -83, 178, -86, 182, -88, 184, -90, 187, -93, 191, -95, 194, -97, 197, -99, 200, -102, 204,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250},
            {87, 27, 73, 38, 64, 45, 54, 53, 45, 61, 39, 65, 32, 71, 25, 77, 19, 82, 13, 87, 8, 91, 3, 95, -2, 100, -7,
            104, -12, 109, -16, 112, -20, 116, -24, 119, -28, 123, -32, 127, -35, 129, -39, 133, -43, 137, -46, 140,
            -49, 143, -52, 146, -55, 149, -58, 152, -61, 155, -64, 158, -67, 162, -70, 165, -73, 168, -76, 171, -79,
            174, -81, 177, -83, 179, -85, 182, -88, 185, -90, 188, -92, 190, -95, 194, -97, 197, -99, 200, -102, 204,
            -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120,
            239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250}};
    
 
    public static byte[] speedTables={2,4,6,8,8,10,10,12,14,16,
		1,1,2,2,2,3,3,3,3,3, 6,
		3,2,2,1,1,1,1,1,1,1,
		8,12,12,10,10,8,8,6,4};
    
    
    /**
     * One byte array per segment: curvature at index 0, map point count at index 1, then that many
     * x, y pairs.
     */
    public static byte[][] Tracks= null;             // array de array-uri
    /**
     * Length of each segment in distance units, the file value times 100.
     */
    public static int[] segDurations= null;
    /**
     * Number of the track resource; loadTracks reads "/" + dataIndex + ".dat".
     */
    public static byte dataIndex=0;
    		
    /**
     * 32 stripe patterns. Entry 0 is the first stripe shade and the rest are stripe heights from
     * the far top downward; every pattern totals 60 pixels. Rows 16 to 31 repeat rows 0 to 15 with
     * the other shade first, so a full scroll cycle swaps the shades back.
     */
    private int[][] track2colors={{colorA,   1,1,1,1,  2,4,4,5,6,  9,    12,13,   1},
    		                      {colorA, 	  1,1,1,1,  2,4,4,5,6,  9,    13,13},
    		                      {colorA,    1,1,1,1,  2,4,4,5,6,  10,   13,12},
    		                      {colorA,    1,1,1,1,  2,4,5,5,6,  10,   13,11},
    		                      {colorA,    1,1,1,1,  3,4,4,5,6,  10,   13,11},
    		                      {colorA,	  1,1,1,1,  3,4,4,5,6,  11,   13,10},
    		                      {colorA,    1,1,1,1,  3,4,5,5,6,  11,   13,9},
    		                      {colorA,    1,1,1,1,  3,4,5,5,7,  11,   13,8},
    		                      {colorA,    1,1,1,2,  3,4,5,5,7,  11,   13,7},
    		                      {colorA,    1,1,1,2,  3,4,5,5,7,  11,   13,7},
    		                      {colorA,    1,1,1,2,  3,4,5,5,8,  11,   13,6},
    		                      {colorA,    1,1,1,2,  3,4,5,5,8,  12,   13,5},
    		                      {colorA,    1,1,1,2,  4,4,5,5,8,  12,   13,4},
    		                      {colorA,    1,1,1,2,  4,4,5,5,8,  12,   13,4},
    		                      {colorA,    1,1,1,2,  4,4,5,6,8,  12,   13,3},
    		                      {colorA,    1,1,1,2,  4,4,5,6,9,  12,   13,2},
    		                      {colorB,    1,1,1,1,  2,4,4,5,6,  9,    12,13,   1},
    		                      {colorB,    1,1,1,1,  2,4,4,5,6,  9,    13,13},
    		                      {colorB,    1,1,1,1,  2,4,4,5,6,  10,   13,12},
    		                      {colorB,    1,1,1,1,  2,4,5,5,6,  10,   13,11},
    		                      {colorB,    1,1,1,1,  3,4,4,5,6,  10,   13,11},
    		                      {colorB,	  1,1,1,1,  3,4,4,5,6,  11,   13,10},
    		                      {colorB,    1,1,1,1,  3,4,5,5,6,  11,   13,9},
    		                      {colorB,    1,1,1,1,  3,4,5,5,7,  11,   13,8},
    		                      {colorB,    1,1,1,2,  3,4,5,5,7,  11,   13,7},
    		                      {colorB,    1,1,1,2,  3,4,5,5,7,  11,   13,7},
    		                      {colorB,    1,1,1,2,  3,4,5,5,8,  11,   13,6},
    		                      {colorB,    1,1,1,2,  3,4,5,5,8,  12,   13,5},
    		                      {colorB,    1,1,1,2,  4,4,5,5,8,  12,   13,4},
    		                      {colorB,    1,1,1,2,  4,4,5,5,8,  12,   13,4},
    		                      {colorB,    1,1,1,2,  4,4,5,6,8,  12,   13,3},
    		                      {colorB,    1,1,1,2,  4,4,5,6,9,  12,   13,2}};
    
    /**
     * Number of map points passed in the current segment, at most the point count minus 1; it
     * resets on each segment change.
     */
    public static byte offsetSum=0;
    /**
     * Distance into the current segment as an int, compared with offsetSum times sliceLength.
     */
    static int slice=0;
    /**
     * Segment length divided by its map point count, the distance per map point.
     */
    static int sliceLength=0;
    public static byte lapsDone=0;
    /**
     * Wall time when the current lap began; lap time is measured from here.
     */
    static long startOfLap=0;
    /**
     * Best lap in milliseconds. The value 999999 from resetTimers means the first timed lap under
     * that becomes the best.
     */
    public static long bestLapTime=0;
    long delay=0;
    static long currentTime=0;
    static long gameStarted=0;
    static long lastTimeCheck=0;
    
    /**
     * Offset into the sky image shown behind the track points when buildRoadImage draws the race
     * map.
     */
    public static int mapX=110;
	public static int mapY=10;

    
    /**
     * 32x32 track map made by buildRoadImage.
     */
    static Image roadImage=null;       
    /**
     * Index of the last segment. A race starts here, so the first start-line crossing is the entry
     * to segment 0.
     */
    static int lastSegment=0;
    static Image signImage=null;
    
    final static byte[] iOffset={0,15,28,38};// icon vertical offset
    /**
     * Clip heights of the four warning sign frames; iOffset gives each frame's top row and
     * labelWidth its width.
     */
    final static byte[] segOffs={15,13,10,10};
    final static byte[] labelWidth={45,37,27,19}; // icon widths
    
    /**
     * totalDistance at which the next warning sign is due. Once it is passed, paint moves it
     * 300000 ahead, wrapped to the lap.
     */
    static long warnDistance;
    
    /**
     * Distance into a lap after which a pit stop can be offered, 250000 short of the lap's end.
     */
    static long pitstopDistance=0;
	
    /**
     * Rail color toggle for paint: white rails when true, red when false, flipped after each row.
     */
    static boolean even=false;

    /**
     * Allocates the polygon buffers and resets dataIndex, so track 0 loads unless dataIndex is set
     * after construction and before startRoad.
     */
    public RoadRenderer() {

        xPoly=new int[4];
        yPoly=new int[4];	
		xPoly2=new int[4];
		yPoly2=new int[4];
		dataIndex=0;
		
		System.out.println("Roads");		
    }
    
    
	
	/**
	 * Renders the track map as a 32x32 image. The background is cut from the menu image on the
	 * title screen or from the sky image in a race. Each map point of every segment becomes one
	 * pixel, white on the title and black in a race. Tracks must be loaded and the MainCanvas
	 * images present.
	 */
	public static void buildRoadImage(){
		
    	roadImage = Image.createImage(32,32);
    	
		Graphics g = roadImage.getGraphics();
		int oldColor=g.getColor();
    	
    	// On the title the menu image is shifted up 60 in cup mode and 50 otherwise, so a
    	// different part of it shows behind the map.
    	if(MainCanvas.onTitle){    		
    		if(MainCanvas.cupMode){
    			g.setColor(255,255,255);
        		g.drawImage(MainCanvas.menuImage, -70, -60, Graphics.TOP | Graphics.LEFT);
    		}else{
    			g.setColor(255,255,255);
        		g.drawImage(MainCanvas.menuImage, -70, -50, Graphics.TOP | Graphics.LEFT);
    		}
    	}else{
	    	g.setColor(0,0,0);
	    	g.drawImage(MainCanvas.skyImage,-mapX,-mapY , Graphics.TOP | Graphics.LEFT);
    	}
    	
    	final int cambre=2;
    	
    	// Points are signed bytes, so only points with both coordinates 0 to 31 fall inside the
    	// image.
    	for(int i=0;i<Tracks.length;i++){
    		byte px=0;
    		byte py=0;
    		
    		for(int j=0; j < Tracks[i][1] ; j++)
    		{
    			// Point j sits at bytes 2+2j and 3+2j; for j=1 that is bytes 4 and 5.
    			px=Tracks[i][cambre + (j << 1) ];
    			py=Tracks[i][cambre + (j << 1) + 1];
    			
    			g.fillRect(px , py, 1, 1);
    		}	
    		
    		// last point of the last segment marks the finish
    		if(i== Tracks.length-1){
    			// If the last segment has no points, px and py stay 0 and the finish pixel lands
    			// in the image's top-left corner.
    			g.setColor(0x333333);
    			g.fillRect(px, py, 1, 1);
    		}
    	}
    	
    	g.setColor(oldColor);
    	System.gc();
    }

	
	/**
	 * Prepares a race. It reloads the current track, starts in the last segment with that
	 * segment's curvature already reached, and computes the lap length and pit stop threshold. It
	 * then rebuilds the map and loads the banner and sign images. An exception skips the rest of
	 * the setup, but resetTimers still runs.
	 */
	public static void startRoad(){

		
		try{
			Tracks=null;
        	System.gc();
        	loadTracks(dataIndex);
        	lastSegment=Tracks.length-1;

        	segmentElapsed = 0;
        	currentSegment=lastSegment;
        	totalDistance = 0;
        	
        	// Compared in paint against totalDistance, which stays at the full lap length until
        	// the start line is crossed.
        	warnDistance=300000;
        	
        	for(int i=0; i < Tracks.length;i++)
        		totalDistance+=segDurations[i];
        	
        	// lapLength holds one lap's total length in distance units.
        	lapLength=totalDistance;

           	// Curvature is set directly and lastCurve and targetCurve match it, so no easing runs
           	// at the start.
           	curve=Tracks[currentSegment][0];
           	
        	lastCurve=curve;
        	targetCurve=curve;
        	
        	// Example: a lap of 1000000 gives a threshold of 750000.
        	pitstopDistance=lapLength - 250000;

		    offsetSum=0;        	
		    // Integer division by the segment's point count; a segment with no points throws here,
		    // and the catch below skips the rest of the setup.
		    sliceLength=segDurations[currentSegment]/Tracks[currentSegment][1];
		    slice=0;
		    drawBanner=0;
		    
		    buildRoadImage();
		    
			large=MainCanvas.loadImage("c.png");
		    tickDistance=0;
        	signImage=MainCanvas.loadImage("reklama.png");
        	
        	byte h=0;
        	while(h<5){
        		// Each entry is how far the sign image extends below advY[h], which is the banner
        		// clip height for that size.
        		bannerOffset[h]=(byte)(signImage.getHeight()-advY[h]);
        		h++;
        	}
        	
		}catch(Exception e){
			System.out.println("roads exception");
		}
		
		// Runs even when setup failed, so the clocks always restart.
		resetTimers();
		
	}

	/**
	 * Sets every clock to now, so the first update measures no elapsed time, and clears the lap
	 * count and timeScale.
	 */
	public static void resetTimers(){
		
		gameStarted=System.currentTimeMillis();
    	lastTimeCheck=gameStarted;
    	startOfLap=gameStarted;
    	bestLapTime=999999;
    	currentTime=gameStarted;
    	
    	lapsDone=0;
    	timeScale=0;
	}

        
	
	/**
	 * Draws one frame: road rows for the current scroll pattern and curvature, with rails and
	 * roadside banners. It then draws a warning sign, the finish bridge near the end of the last
	 * segment, and the curve banner. Depth here means pixels below move_y, and the data table
	 * gives x and width for each depth.
	 */
	public void paint(Graphics g){

		int depth=0;
		roadY=move_y;
		int roadWidth=getRoadWidth(curve,depth);
		roadX=getXOffset(curve,depth);
		// The pattern's first entry picks the top stripe's shade and, through even, the first rail
		// color.
		int colorIndex=track2colors[this.scroll][0];
		
		if(colorIndex==colorA)
			even=true;
		else
			even=false;
		// Every pattern totals 60, so this limit never ends the loop early.
		final int pyLimit=60;
		
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);		
		for (int k=1; (k< track2colors[this.scroll].length && depth <= pyLimit);k++){
			
			int rowHeight=track2colors[this.scroll][k];
    		roadY+=rowHeight;
    		int nextDepth=depth+rowHeight;
    		// Reset on every row because the banner drawing below leaves a narrow clip.
    		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    		int nextWidth=getRoadWidth(curve,nextDepth);
    		int nextX=getXOffset(curve,nextDepth);
    		// The net change to roadY is zero; rows are placed from roadY and rowHeight below.
    		roadY-=rowHeight;
    		int prevDepth=nextDepth-rowHeight;
    		
    		// asphalt trapezoid between this row and the next
    		xPoly[0]=roadX;
    		yPoly[0]=roadY;
    		xPoly[1]=roadX+roadWidth;
    		yPoly[1]=roadY;
    		xPoly[2]=nextX+nextWidth;
    		yPoly[2]=roadY+rowHeight;
    		xPoly[3]=nextX;
    		yPoly[3]=roadY+rowHeight;
    		dg.fillPolygon(xPoly, 0, yPoly, 0, 4, colorIndex);
			
			// roadX minus 32, the base for the left banner column.
			int iniFrontRoadEnd= roadX - 34 + 2;
			final int endFrontRoadEnd= roadX + roadWidth - 2;
    		
    		int railBar;
			
	        // Rails alternate white and red per row; the starting color follows the top stripe's
	        // shade.
	        if (even){
	        	railBar=0xffffffff;
	        	even=false;
	        }
	        else{
	        	railBar=0xffff0000;
	        	even=true;
	        }
			
			// Addition binds tighter than the shift, so xA is (roadY - 135) >> 2. That gives 0 at
			// y 135, 5 at y 155 and negative values above 135.
			int xA= 5 + (roadY-80-60) >> 2;
			int xB= 5 + (roadY-80+rowHeight-60) >> 2;	
			
			// Left rail: the road's left edge from this row to the next, widened left by xA at the
			// top and xB at the bottom.
			xPoly2[0]=xPoly[0];
			yPoly2[0]=yPoly[0];
			xPoly2[1]=xPoly[3];
			yPoly2[1]=yPoly[3];	
			xPoly2[2]=xPoly[3]-xB;
			yPoly2[2]=yPoly[3];
			xPoly2[3]=xPoly[0]-xA;
			yPoly2[3]=yPoly[0];
			
			dg.fillPolygon(xPoly2, 0, yPoly2, 0, 4, railBar);
			
			// Right rail: the mirror of the left one on the road's right edge, widened right by xA
			// and xB.
			xPoly2[0]=xPoly[1];
			yPoly2[0]=yPoly[1];
			xPoly2[1]=xPoly[2];
			yPoly2[1]=yPoly[2];	
			xPoly2[2]=xPoly[2]+xB;
			yPoly2[2]=yPoly[2];
			xPoly2[3]=xPoly[1]+xA;
			yPoly2[3]=yPoly[1];
			
			dg.fillPolygon(xPoly2, 0, yPoly2, 0, 4, railBar);
			
			// roadside banners on both sides for the nearer rows
			if(k > 4){
				// Rows 5 to 13 give ind 1 to 4; nearer rows use wider slices of the sign image.
				int ind=k/3;
				int bannerY=roadY-10;

				// The left banner clip sits at roadX - 5 - offsets[ind] - k; for k 6 and ind 2
				// that is roadX - 15, 4 pixels wide.
				g.setClip( iniFrontRoadEnd-offsets[ind]+27-k, bannerY + (9-bannerOffset[ind]), offsets[ind], bannerOffset[ind]);
				g.drawImage(signImage, iniFrontRoadEnd -offsets[ind] -sliceW[ind]+27-k, bannerY - advY[ind] + (9-bannerOffset[ind]), Graphics.TOP | Graphics.LEFT);
				
				// The right banner moves outward as k grows; for k 6 and ind 2 the clip begins at
				// roadX + roadWidth + 14.
				int rightX=endFrontRoadEnd+27-(15-ind)+k;
				g.setClip( rightX-offsets[ind], bannerY + (9-bannerOffset[ind]), offsets[ind], bannerOffset[ind]);
				g.drawImage(signImage, rightX -offsets[ind] -sliceW[ind], bannerY - advY[ind] + (9-bannerOffset[ind]), Graphics.TOP | Graphics.LEFT);
			}
			
			roadY+=rowHeight;
			depth=prevDepth+rowHeight;

			// Past the end of the table row the previous x and width are kept; both getters also
			// cap depth at 58.
			if(((depth<<1)+1)<=data[Math.abs(curve)].length){
				roadWidth=getRoadWidth(curve,depth);
				roadX=getXOffset(curve,depth);
			}
			// Stripes alternate shades row by row.
			colorIndex=colorIndex==colorA ? colorB : colorA;
			}
		roadY=move_y;
	
		
    	// How far ahead the next warning is; a sign shows once it is within 100000.
    	long distanceDiff=warnDistance-totalDistance;

    	if (distanceDiff < 100000){
        	// Once passed, the next warning is set 300000 ahead, minus a lap when that runs past
        	// the lap end.
        	if(distanceDiff < 0){
        		warnDistance=totalDistance+300000;
        		if(warnDistance> lapLength) warnDistance-=lapLength;
        		}
    		else{
    			// Frames 3 down to 0 grow as the point nears. For example, 80000 left picks frame
    			// 2 (27 wide) and 40000 left picks frame 0 (45 wide).
    			byte imgID=3;
    			if (distanceDiff > 90000)
    				imgID=3;
    			else if (distanceDiff > 75000)
    				imgID=2;
    			else if (distanceDiff > 60000)
    				imgID=1;
    			else 
    				imgID=0;
    			
    			// Depth runs from 11 to 60 as the distance left drops from 99999 to 0; 80000 left
    			// gives 20.
    			short dist2= (short)(60 - distanceDiff / 2000);
    			// The sign ends 2*dist2 - 15 pixels left of the road's left edge; at depth 20 that
    			// is 25 pixels.
    			short offsetX=(short)(getXOffset(curve,dist2) - (dist2 * 2 - 15));
    			short offsetY=(short)(dist2+(move_y-15));

    			g.setClip(offsetX - labelWidth[imgID], offsetY, labelWidth[imgID], segOffs[imgID]);
    			g.drawImage(signImage, offsetX - labelWidth[imgID],offsetY-(iOffset[imgID]) , Graphics.TOP | Graphics.LEFT);
    		}
    	}
    	
    	// The bridge shows in the last 50000 of the final segment, while approaching the start
    	// line.
    	if(currentSegment == lastSegment && segmentElapsed+50000 > segDurations[currentSegment]){
    		
    		// Depth is 10 when 50000 remain and 60 at the line; 20000 left gives 40.
    		roadY= 60 - (int)(segDurations[currentSegment] - segmentElapsed) / 1000;
    		
    		int finishWidth = getRoadWidth(curve,roadY);
	        roadX = getXOffset(curve,roadY);
	        
	        // Integer division: depth 40 gives a stripe 8 pixels tall and depth 35 gives 6.
	        int southCap=roadY/10*2;
	        
	        roadY+=move_y;
	        
	        //BRIDGE SEAM 1
            g.setColor(0xffffff);
            g.setClip(0, 0, MainCanvas.screenWidth,MainCanvas.screenHeight);
            g.fillRect(roadX, roadY, finishWidth, southCap);

            //BRIDGE PICTO BUILD
            	int wViaducts1=roadX-20;
            	// Pillars rise three times the stripe height plus 40; depth 40 gives 64, which is
            	// 6 pillar tiles.
            	int bridgeHeight=southCap*3+40;
            	int hViaducts1=roadY-bridgeHeight;
            	
            	int wViaducts2=finishWidth+40;
            	
            	int wViaducts3=roadX+finishWidth+10;

            	g.setClip( wViaducts1, hViaducts1, pictoSize, pictoSize);
            	// The left corner uses image columns 0 to 9; the right corner, drawn 22 further
            	// left, uses columns 22 to 31.
            	g.drawImage(MainCanvas.bridgeImage, wViaducts1, hViaducts1, Graphics.TOP | Graphics.LEFT);
            	g.setClip( wViaducts3, hViaducts1, pictoSize, pictoSize);
            	g.drawImage(MainCanvas.bridgeImage, wViaducts3-lastPixelOffset, hViaducts1, Graphics.TOP | Graphics.LEFT);
            	
            	// Whole tiles only; any remainder under 10 pixels of pillar height is not drawn.
            	byte value=(byte)(bridgeHeight/pictoSize);
            	int b2=hViaducts1+10;

            	// bridge pillars
            	for(byte a4=0; a4 < value ;a4++){
            		int b=a4 *pictoSize;
            		g.setClip(wViaducts1,  b2 + b, pictoSize, pictoSize);
            		// Pillar tiles use image rows 7 to 16 under their corner columns.
            		g.drawImage(MainCanvas.bridgeImage,  wViaducts1, b2 + b - 7, Graphics.TOP | Graphics.LEFT);
            		g.setClip(wViaducts3,  b2 + b, pictoSize, pictoSize);
            		g.drawImage(MainCanvas.bridgeImage,  wViaducts3 - 22, b2 + b - 7, Graphics.TOP | Graphics.LEFT);
            		}
            	
            	// bridge top
            	byte count=(byte)(wViaducts2/pictoSize-2);
            	int topX=wViaducts1+10;
            	for(byte a4=0; a4< count;a4++){
            		int b=a4 *pictoSize;
            		g.setClip(topX + b,  hViaducts1, pictoSize, pictoSize);
            		// Top tiles use image columns 11 to 20.
            		g.drawImage(MainCanvas.bridgeImage,  topX + b - 11, hViaducts1, Graphics.TOP | Graphics.LEFT);
            		}
            	
            	// The partial tile is clipped to end at wViaducts3, so an a5 of 0 draws nothing.
            	byte a5=(byte)(wViaducts2%pictoSize);
            	g.setClip(wViaducts3-a5,  hViaducts1, a5, pictoSize);
            	g.drawImage(MainCanvas.bridgeImage,  wViaducts3-a5-11, hViaducts1, Graphics.TOP | Graphics.LEFT);
        	}

            
            if(drawBanner!=0){
            	int mY=0;
            	int mX;
               	
            	// Decodes drawBanner. Left curves use the frame row 29 pixels down and
            	// -(drawBanner+1000) as the frame; right curves use drawBanner-1000.
            	if(drawBanner<0){
            		mY=29;
            		mX=-(drawBanner+1000);
            	}else
            		mX=drawBanner-1000;
        	 
            	// For example, frame 1 clips 28 pixels wide and shifts the image 19 left, so only
            	// that frame shows.
            	g.setClip(roadStartX, roadStartY, bannerOffsets[mX+1]-bannerOffsets[mX], trackWidth);
            	g.drawImage(large, roadStartX - bannerOffsets[mX], roadStartY - mY, Graphics.TOP | Graphics.LEFT);
        	}
        }
    
    
    /**
     * Left x of the road at a depth for curvature n, shifted by EnemyManager.tilt, with depth
     * capped at 58. For n >= 0 it adds the stored offset. For n < 0 it mirrors the road about
     * tilt, so the right edge lands where the left edge would be. Curvature 3 at depth 0 gives
     * tilt, and curvature -3 gives tilt - 34.
     */
    public static int getXOffset(int n,int offset){  
    	int h=EnemyManager.tilt;
    	
    	int f=offset>58? 58 : offset;
    	
    	if(n< 0)
    	    f= h-data[Math.abs(n)][f << 1] - getRoadWidth(n,f);
    	else
    		f= h+data[Math.abs(n)][f << 1];
    	
    	return f;
    }


    /**
     * Returns the road width at a depth, the second value of the pair in row |n|. The depth is
     * capped at 58 as in getXOffset.
     */
    public static int getRoadWidth(int n,int offset){
    	int f=offset>58? 58 : offset;
    	// Width ignores the sign of n, so left and right curves of equal magnitude are equally
    	// wide.
    	f=data[Math.abs(n)][(f << 1) + 1]; 
    	return f;
    }	
   
   /**
    * Advances one tick and does nothing during the countdown. It scrolls the stripes, eases
    * curvature and turns elapsed time into distance limited by collisions. It then updates the pit
    * stop and curve banner flags, steps map points and segments, and records lap times at the
    * start line.
    */
   protected void update () {
     
	   if(MainCanvas.countingDown)
		   return;
	   
       currentTime=System.currentTimeMillis();
       
       this.scroll = (this.scroll + scrollStep) % 32;     
       
       // move the curvature towards the target by curveStep per tick
       if(targetCurve!=lastCurve){
        	// Easing left: with lastCurve 0, target -8 and curveStep 3, curve goes -3, -6, then
        	// -8, where lastCurve equals the target and easing stops.
        	if(targetCurve< lastCurve){
    			int eased=curve-curveStep;
        		if(eased <= -16)
        			curve=-16;
        		else if(eased <= targetCurve){
        			curve=targetCurve;
        		}	
        		else
        			curve=eased;
        	}
        	
        	else if(targetCurve> lastCurve){
        		int eased=curve+curveStep;
        		if(eased>= 16)
        			curve=16;
        		else if (eased  >= targetCurve)
        			curve=targetCurve;
        		else
        			curve=eased;
        	}
        	
        	// Once curve reaches targetCurve, lastCurve equals it and the easing stops until
        	// the next segment sets a new target.
        	lastCurve=curve;

       }
        
        // timeScale turns wall time into distance units. resetTimers sets it to 0, so distance
        // stays frozen until it is raised.
        tickDistance = timeScale * (currentTime - lastTimeCheck);
        
        // A nonzero result limits the advance: hitGap 4000 allows 3000, and 1000 or less allows
        // none. segmentElapsed and slice get the same limited amount.
        long hitGap=EnemyManager.checkCollision(tickDistance);
        
        if(hitGap==0){
        	totalDistance+=tickDistance;
        }else{
           long diff=0;
           if(hitGap>1000){
            diff=hitGap-1000;
            totalDistance+=diff;
           }
           tickDistance=diff;	
        } 
        
        // Updated even when nothing moved, so the next tick measures only the new interval.
        lastTimeCheck = currentTime;
        segmentElapsed+=tickDistance;
        slice+=(int)tickDistance;

        // The pit stop flag rises in the last 250000 of a lap, but not before any lap has been
        // counted and not when lapsDone equals lapTarget-1.
        if((pitstopDistance < totalDistance) && lapsDone!=0 && lapsDone!=MainCanvas.lapTarget-1)
        	MainCanvas.canPitStop=true;
        
		// In the last 50000 of a segment the next segment's curve banner is shown. Outside that
		// window both the banner and the pit stop flag are cleared, so canPitStop only holds
		// inside it.
		if(segDurations[currentSegment] - segmentElapsed < 50000){

        	int nextCurve=Tracks[(currentSegment+1) % Tracks.length][0];
        	if(nextCurve!=0){
        		// The frame is |curvature| / 6: 1 to 5 gives frame 0, 6 to 11 frame 1 and 12 to 16
        		// frame 2. For example, -8 becomes -1 and then -1001.
        		drawBanner=(nextCurve/6);    
        	
				if(Tracks[(currentSegment+1) % Tracks.length][0]<0)
					drawBanner-=1000; 
				else
					drawBanner+=1000;
        	}else
        		drawBanner=0;  
        }else{
            drawBanner=0;
        	MainCanvas.canPitStop=false;
        }
        
        // Moves at most one map point per tick. With sliceLength 2000, slice 4500 and offsetSum 1,
        // |4500 - 2000| >= 2000, so offsetSum becomes 2.
        if (Math.abs(slice-offsetSum*sliceLength)>=sliceLength && offsetSum+1<Tracks[currentSegment][1]){
        	offsetSum++;
        }

        // Only one segment is entered per tick. The overflow carries into segmentElapsed even if
        // it exceeds the new segment's length, and the next tick moves on again.
        if(segmentElapsed > segDurations[currentSegment]){
        	segmentElapsed=segmentElapsed-segDurations[currentSegment];
        	lastCurve=Tracks[currentSegment][0];
        	
    		++currentSegment;
    		currentSegment=currentSegment%Tracks.length;
    		
    		targetCurve=Tracks[currentSegment][0];
        	
    		offsetSum=0;
    		slice=0;
    		// Divides by the new segment's point count; a segment with no points throws here.
    		sliceLength=segDurations[currentSegment]/Tracks[currentSegment][1];
    			// Wrapping to segment 0 is the start line. The race begins in the last segment, so
    			// the first crossing only starts lap counting and the lap clock, and records no time.
    			if(currentSegment == 0){
    				if(lapsDone>0){
    					MainCanvas.showLapCounter=true;
    				
    					long lastLapTime= currentTime - startOfLap;
    					
    					if(bestLapTime> lastLapTime){
    						bestLapTime=lastLapTime;
    						MainCanvas.showMessage=true;
    					}
    				}
    				startOfLap=currentTime;
    				// Carrying the overflow makes totalDistance count from the start line, which
    				// is what warnDistance and pitstopDistance are measured against.
    				totalDistance=segmentElapsed;
    				lapsDone++;
    			}
    	}
    }
   
    /**
     * Reads track resource mapIndex. The format is a short count, then per segment a curvature
     * byte, a length short scaled by 100, a skipped short, a value count short, and that many
     * shorts stored as bytes. Any read error is swallowed, leaving Tracks null if nothing was
     * allocated or holding null entries for unread segments.
     */
    public static void loadTracks(byte mapIndex){
    	
    	try{
    		Tracks=null;
    		segDurations=null;
    		System.gc();
 
			// The leading slash makes the name absolute, for example "/2.dat" for index 2.
			InputStream pathAsStream = (new Object()).getClass().getResourceAsStream("/"+Integer.toString(mapIndex)+".dat");
	        DataInputStream dataIS = new DataInputStream(pathAsStream);
	        byte dirIdx=0;

	        short entries=dataIS.readShort();
	        Tracks=new byte[entries][]; 
	        int[] durations=new int[entries];
	        segDurations=durations;
				
	        for(int i=0; i < entries;i++){
					dirIdx=dataIS.readByte();

				// Stored lengths are in hundreds of distance units; 500 becomes 50000.
				durations[i]=dataIS.readShort()*100;
				short xx=dataIS.readShort();

				xx=dataIS.readShort();
				
				// Two header bytes come before the values; an odd count leaves the last value
				// outside every point pair.
				Tracks[i]=new byte[xx+2];
				Tracks[i][0]=dirIdx;

				Tracks[i][1]=(byte)(xx/2); //nr puncte de desenat pe x
				
				for(int j=0; j < xx ;j++){
				// Each value keeps only its low 8 bits, read back as a signed byte.
				Tracks[i][j+2]= (byte)(dataIS.readShort());

				}

			}
			dataIS.close();
			dataIS = null;
	        pathAsStream= null;
			System.gc();
		
    	}catch(Exception ex){
    	}    	
    }
   

/**
 * Drops the map, curve banner and sign images for collection; startRoad loads them again, and
 * paint needs them loaded.
 */
public static void releaseImages(){
	
	roadImage = null;		
	large=null;
	signImage=null;
	System.gc();
}

/**
 * Curve banner frames, loaded from "c.png" by startRoad and drawn by paint.
 */
static Image large=null;

}
