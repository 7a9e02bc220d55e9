/*
 * Renders a pseudo-3D road with scrolling stripes, curve-warning arrows and a finish banner, and
 * tracks the car's progress around a track of curved segments loaded from a resource. startRoad
 * must run first. It calls loadSegments to fill the static segments and segmentDurations arrays,
 * places the car in the final segment just before the lap line, draws a 32x32 minimap into
 * trackImage and resets the timers. On each update, updateState advances the distance by
 * speedLevel, eases currentTilt toward the curve of the segment being driven, sets the curve
 * indicator and pit flag, and counts laps. drawRoad then reads the same static state to paint up
 * to 31 road rows through computeX and computeWidth.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most track, timing and tilt state is static, so it outlives any one instance. The instance holds
 * only drawing constants, the stripe scroll phase and the two tilt easing endpoints.
 */
public class RoadScene {
	public static String[] countries = {
      "Australia",
      "Malaysia",
      "Brasil",
      "SanMarino",
      "Spain",
      "Austria",
      "Monaco",
      "Canada",
      "Europe",
      "France",
      "Britain",
      "Germany",
      "Hungary",
      "Italy",
      "USA",
      "Japan" };
	/**
	 * Distance added by the latest updateState: speedLevel times 191, then reduced or zeroed by
	 * the collision check.
	 */
	private static long frameDelta;
	public static byte topSpeed = 87;
	/**
	 * Side of the square clip used to cut 10x10 tiles from cursorImage when building the finish
	 * banner.
	 */
	static byte tileSize = 10;
	/**
	 * Horizontal shift applied when drawing the right-hand banner tiles, so a different part of
	 * cursorImage falls inside the clip than on the left.
	 */
	static byte markerOffset = 22;
	/**
	 * Sprite sheet of curve arrows. startRoad loads it and releaseImages drops it.
	 */
	static Image indicatorImage = null;
	/**
	 * Height of one arrow row in indicatorImage. Left-hand curves use the second row, one box
	 * height down.
	 */
	final byte indicatorBoxHeight;
	/**
	 * Left edges of the three arrow frames in indicatorImage. Frame k spans offsets k to k+1,
	 * which gives widths 16, 22 and 24.
	 */
	final byte[] indicatorOffsets;
	/**
	 * Zero hides the arrow. Otherwise the value is 1000 plus the frame index, negated for a left
	 * curve (negative tilt). For example, an upcoming tilt of -14 gives -14/6 = -2 and then -1002,
	 * which drawRoad decodes to frame 2 on the second row.
	 */
	static int indicatorState = 0;
	int indicatorX;
	int indicatorY;
	/**
	 * Current row of bandColors, kept in 0..31 by updateState so the stripe pattern scrolls.
	 */
	int scrollPhase;
	int finishX;
	/**
	 * Scratch value reused by drawRoad: first a stripe count, then the finish-banner row, and
	 * finally the banner's screen y.
	 */
	int drawOffset;
	int spacing;
	/**
	 * Distance since the lap line. startRoad sets it to the full lap length because the car starts
	 * in the last segment; crossing into segment 0 resets it to the leftover segment progress.
	 */
	public static long totalDistance = 0L;
	public static int currentSegment = 0;
	/**
	 * Distance covered inside currentSegment. When the car moves to the next segment, the
	 * overshoot is carried over rather than dropped.
	 */
	public static long segmentProgress = 0L;
	/**
	 * Sum of all segment durations, which is one lap.
	 */
	public static long totalLength = 0L;
	public static byte markerPhase = 0;
	/**
	 * Scales distance per update. frameDelta is speedLevel * 191, so level 10 covers 1910 units,
	 * about 27 updates for a 50000-unit segment.
	 */
	public static int speedLevel = 0;
	public static int acceleration = 6;
	private boolean finished;
	private final int darkColor;
	private final int lightColor;
	private final int whiteColor;
	/**
	 * Added to scrollPhase on each update; larger values make the stripes move faster.
	 */
	public static byte speedStep = 0;
	private final byte bandHeight;
	/**
	 * Screen y of the farthest road row. The other rows are drawn one pixel apart below it.
	 */
	public static int baselineY = 0;
	public static byte speedStepRow = 0;
	public static byte tiltStepRow = 10;
	public static byte accelerationRow = 20;
	public static byte markerPhaseRow = 30;
	private final byte padding;
	/**
	 * Amount currentTilt moves per update toward targetTilt.
	 */
	public static byte tiltStep = 0;
	/**
	 * Curve of the road as drawn, in -16..16. Its absolute value picks a tiltCurves row and its
	 * sign mirrors the curve left or right.
	 */
	public static int currentTilt = 0;
	/**
	 * Easing endpoints: updateState moves currentTilt from previousTilt toward targetTilt, and
	 * both are set from segment tilts when a segment ends.
	 */
	private int previousTilt;
	private int targetTilt;
	/**
	 * One table per tilt magnitude 0..16. Each holds (x offset from carX, width) pairs, one per
	 * road row from far to near. Row 0 of the straight table is -19, 38, a road 38 wide centred on
	 * carX; later rows widen to 250.
	 */
	private static short[][] tiltCurves = 
   { 
      { -19, 38, -21, 42, -23, 46, -25, 50, -26, 53, -28, 57, -30, 60, -32, 64, -34, 68, -36, 72, -38, 76, -40, 80, -42, 84, -43, 86, -45, 90, -47, 94, -49, 98, -51, 102, -53, 106, -55, 110, -57, 113, -59, 117, -60, 120, -62, 124, -64, 128, -66, 132, -68, 136, -70, 139, -72, 143, -74, 147, -76, 151, -77, 154, -79, 158, -81, 162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -94, 188, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { -13, 35, -16, 40, -18, 43, -21, 47, -23, 51, -26, 56, -28, 59, -31, 64, -33, 68, -36, 73, -37, 75, -39, 79, -41, 83, -43, 87, -45, 90, -47, 94, -49, 98, -51, 102, -53, 106, -55, 109, -57, 113, -58, 116, -60, 120, -62, 124, -64, 128, -66, 131, -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -79, 158, -81, 161, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192, -99, 196, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { -7, 34, -10, 38, -13, 42, -16, 46, -19, 51, -22, 55, -25, 59, -28, 63, -30, 67, -33, 71, -35, 75, -37, 78, -40, 83, -42, 87, -44, 90, -46, 94, -48, 98, -50, 101, -52, 105, -54, 109, -56, 112, -58, 116, -60, 120, -62, 124, -64, 127, -66, 131, -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -80, 158, -82, 162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192, -99, 196, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 0, 34, -5, 39, -9, 43, -13, 48, -17, 52, -21, 57, -23, 60, -26, 64, -29, 68, -32, 73, -35, 77, -37, 80, -39, 84, -41, 87, -43, 91, -45, 94, -47, 98, -49, 101, -52, 106, -54, 110, -56, 113, -58, 117, -60, 120, -62, 124, -64, 127, -67, 132, -68, 135, -70, 139, -72, 143, -74, 147, -76, 151, -78, 155, -80, 158, -82, 162, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 185, -95, 188, -97, 192, -99, 196, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 8, 32, 1, 39, -3, 42, -8, 47, -12, 52, -16, 56, -19, 60, -22, 64, -25, 68, -29, 73, -32, 77, -34, 80, -36, 83, -38, 86, -41, 90, -43, 94, -45, 97, -47, 100, -50, 105, -52, 108, -54, 112, -57, 116, -59, 120, -61, 123, -63, 127, -66, 131, -68, 135, -70, 139, -71, 142, -73, 146, -75, 149, -77, 153, -79, 157, -81, 161, -83, 165, -85, 169, -87, 173, -89, 177, -91, 181, -93, 184, -95, 188, -97, 192, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 10, 36, 4, 41, -1, 46, -6, 51, -10, 55, -13, 59, -17, 63, -20, 66, -23, 70, -26, 73, -29, 77, -31, 80, -34, 84, -37, 88, -39, 90, -42, 94, -44, 98, -46, 101, -49, 106, -51, 109, -53, 112, -56, 117, -58, 120, -60, 123, -62, 127, -64, 130, -66, 134, -68, 137, -70, 141, -72, 145, -74, 149, -76, 152, -78, 156, -80, 160, -82, 164, -84, 168, -86, 172, -88, 176, -90, 180, -92, 183, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 22, 31, 13, 39, 8, 44, 3, 48, -2, 53, -7, 57, -11, 61, -16, 66, -20, 71, -22, 73, -25, 77, -28, 80, -30, 83, -33, 86, -36, 90, -39, 94, -41, 97, -44, 101, -47, 105, -49, 108, -52, 112, -55, 117, -57, 120, -59, 123, -61, 127, -63, 130, -65, 133, -67, 137, -69, 140, -71, 144, -73, 148, -75, 151, -78, 156, -80, 160, -82, 164, -84, 168, -86, 172, -88, 176, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 27, 31, 16, 41, 12, 44, 7, 48, 2, 53, -3, 58, -8, 63, -13, 68, -17, 72, -20, 75, -24, 79, -27, 82, -30, 86, -33, 89, -36, 92, -38, 95, -41, 99, -43, 102, -46, 105, -48, 108, -51, 112, -54, 116, -56, 119, -58, 122, -60, 126, -62, 129, -64, 132, -67, 137, -69, 140, -71, 144, -73, 147, -75, 151, -77, 155, -79, 159, -81, 163, -83, 167, -85, 171, -87, 175, -90, 179, -92, 183, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 34, 31, 25, 39, 19, 44, 14, 49, 8, 54, 3, 59, -2, 64, -8, 69, -12, 73, -15, 76, -18, 79, -21, 82, -24, 85, -27, 88, -30, 91, -33, 95, -36, 98, -39, 102, -42, 105, -46, 110, -49, 114, -52, 117, -54, 120, -57, 124, -59, 127, -61, 131, -64, 135, -66, 138, -68, 141, -71, 146, -73, 149, -75, 152, -78, 156, -80, 160, -82, 164, -84, 168, -86, 172, -88, 175, -90, 179, -92, 183, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -110, 218, -112, 222, -113, 225, -115, 229, -117, 232, -119, 236, -121, 240, -123, 244, -125, 248, -125, 250, -125, 250, -125, 250 },
      { 39, 31, 29, 41, 24, 45, 18, 50, 12, 56, 6, 61, 1, 66, -5, 71, -9, 75, -12, 78, -16, 81, -19, 84, -22, 87, -25, 90, -28, 93, -31, 97, -35, 101, -38, 104, -41, 108, -44, 111, -47, 115, -51, 119, -54, 123, -56, 126, -58, 129, -61, 133, -63, 136, -65, 139, -68, 143, -70, 146, -73, 151, -75, 154, -77, 157, -80, 161, -82, 165, -84, 169, -86, 172, -88, 176, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 48, 30, 37, 40, 30, 46, 22, 53, 16, 58, 11, 62, 6, 67, 0, 72, -4, 76, -8, 79, -12, 83, -16, 87, -20, 90, -24, 94, -28, 98, -31, 101, -34, 104, -37, 107, -40, 110, -43, 114, -46, 117, -49, 120, -52, 124, -54, 126, -57, 130, -59, 132, -62, 136, -64, 139, -67, 143, -69, 146, -72, 150, -74, 153, -77, 157, -79, 161, -81, 164, -83, 168, -85, 172, -87, 175, -90, 180, -92, 184, -94, 187, -96, 191, -98, 195, -100, 199, -102, 203, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 54, 31, 43, 40, 35, 47, 27, 53, 20, 59, 15, 63, 9, 68, 4, 72, -1, 77, -5, 80, -9, 84, -13, 88, -18, 93, -22, 96, -26, 100, -29, 103, -32, 106, -35, 109, -38, 113, -41, 116, -45, 120, -48, 124, -51, 127, -53, 129, -56, 133, -59, 136, -61, 139, -64, 143, -66, 146, -69, 150, -71, 153, -74, 157, -77, 161, -79, 164, -81, 167, -83, 171, -85, 174, -87, 178, -89, 181, -91, 185, -94, 189, -96, 193, -98, 197, -100, 200, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 59, 31, 47, 42, 39, 48, 31, 55, 24, 61, 18, 66, 13, 70, 7, 75, 2, 80, -3, 84, -7, 87, -11, 91, -16, 96, -20, 99, -24, 103, -27, 106, -30, 109, -34, 113, -37, 116, -40, 119, -44, 124, -47, 127, -50, 130, -53, 134, -55, 136, -58, 139, -61, 143, -63, 146, -66, 150, -68, 152, -71, 156, -74, 160, -76, 163, -79, 167, -81, 170, -83, 173, -85, 176, -87, 180, -89, 183, -91, 186, -93, 190, -96, 194, -98, 197, -100, 201, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 66, 30, 53, 41, 45, 47, 36, 54, 29, 60, 23, 65, 17, 70, 11, 75, 5, 81, 1, 84, -4, 89, -8, 92, -13, 97, -17, 101, -22, 105, -25, 108, -28, 111, -32, 115, -35, 118, -39, 123, -42, 126, -46, 130, -49, 133, -52, 137, -54, 139, -57, 142, -60, 146, -62, 148, -65, 152, -68, 155, -71, 159, -73, 161, -76, 165, -78, 168, -80, 171, -83, 175, -85, 178, -87, 181, -89, 184, -91, 187, -93, 190, -95, 193, -98, 197, -100, 200, -102, 203, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 71, 31, 59, 41, 49, 49, 40, 56, 33, 62, 27, 67, 20, 73, 14, 78, 8, 83, 3, 87, -1, 91, -6, 95, -11, 100, -15, 103, -20, 108, -23, 111, -27, 115, -30, 117, -34, 121, -37, 124, -41, 128, -45, 133, -48, 136, -51, 139, -54, 142, -56, 144, -59, 148, -62, 151, -65, 154, -67, 157, -70, 160, -73, 164, -76, 167, -78, 170, -80, 172, -82, 175, -85, 179, -87, 182, -89, 185, -91, 188, -93, 191, -95, 194, -98, 198, -100, 201, -102, 205, -104, 208, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 80, 28, 67, 39, 57, 47, 48, 54, 40, 61, 34, 66, 27, 71, 21, 76, 15, 81, 10, 85, 5, 90, 0, 94, -5, 99, -10, 103, -15, 108, -18, 110, -22, 114, -26, 118, -30, 122, -33, 125, -37, 129, -41, 132, -44, 135, -48, 139, -51, 142, -53, 145, -56, 148, -59, 151, -62, 154, -65, 157, -68, 161, -71, 164, -74, 167, -77, 171, -79, 173, -81, 176, -83, 178, -86, 182, -88, 184, -90, 187, -93, 191, -95, 194, -97, 197, -99, 200, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 },
      { 87, 27, 73, 38, 64, 45, 54, 53, 45, 61, 39, 65, 32, 71, 25, 77, 19, 82, 13, 87, 8, 91, 3, 95, -2, 100, -7, 104, -12, 109, -16, 112, -20, 116, -24, 119, -28, 123, -32, 127, -35, 129, -39, 133, -43, 137, -46, 140, -49, 143, -52, 146, -55, 149, -58, 152, -61, 155, -64, 158, -67, 162, -70, 165, -73, 168, -76, 171, -79, 174, -81, 177, -83, 179, -85, 182, -88, 185, -90, 188, -92, 190, -95, 194, -97, 197, -99, 200, -102, 204, -104, 207, -106, 211, -108, 214, -109, 217, -111, 221, -113, 225, -115, 229, -116, 231, -118, 235, -120, 239, -121, 242, -123, 246, -125, 250, -125, 250, -125, 250 } 
   };
	public static byte[] speedTable = 
   { 2, 4, 6, 8, 8, 10, 10, 12, 14, 16, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 6, 3, 2, 2, 1, 1, 1, 1, 1, 1, 1, 8, 12, 12, 10, 10, 8, 8, 6, 4 };
	/**
	 * Per segment: [0] is the signed tilt, [1] the point count, then x,y byte pairs of minimap
	 * points. loadSegments fills it.
	 */
	public static byte[][] segments = null;
	/**
	 * Length of each segment in distance units, equal to the file value times 100.
	 */
	public static int[] segmentDurations = null;
	/**
	 * Selects the resource /<roadIndex>.dat. The constructor resets it to 0.
	 */
	public static byte roadIndex;
	/**
	 * 32 stripe patterns, one per scrollPhase. Element 0 is the colour of the farthest stripe; the
	 * rest are stripe lengths in rows, far to near. The first 16 start dark and the last 16 start
	 * light, so the colours alternate as the phase wraps.
	 */
	private int[][] bandColors;
	/**
	 * Index of the minimap point reached within the current segment, advanced by updateState.
	 */
	public static byte segmentStep = 0;
	/**
	 * Distance into the current segment, used only to time segmentStep.
	 */
	static int elapsedInSegment = 0;
	/**
	 * Distance per minimap point: the segment duration divided by its point count.
	 */
	static int stepDuration = 0;
	/**
	 * Starts at 0 and becomes 1 on the first crossing into segment 0, so the approach from the
	 * last segment is not timed as a lap.
	 */
	public static byte lapCount = 0;
	static long lastLapTime = 0;
	static long lapStartTime = 0;
	/**
	 * 999999 ms means no lap yet, so any first lap shorter than that becomes the best.
	 */
	public static long bestLapTime = 0L;
	long lastUpdate;
	static long currentTime = 0L;
	static long startTime = 0L;
	static long previousTime = 0L;
	/**
	 * Offset into skyImage used as the minimap background outside the menu.
	 */
	public static int mapX = 50;
	public static int mapY = 0;
	/**
	 * 32x32 minimap of the track, built by drawTrackImage.
	 */
	static Image trackImage = null;
	/**
	 * Index of the final segment, where the race starts and the finish banner appears.
	 */
	static int lastSegmentIndex = 0;
	/**
	 * Lap distance after which the pit may open: 250000 units before the end of the lap.
	 */
	static long pitLaneStart = 0L;
	
	/**
	 * Fills only drawing constants and per-instance state; startRoad loads the track data
	 * separately.
	 */
	public RoadScene() {
      this.indicatorBoxHeight = 23;
      this.indicatorOffsets = new byte[] { 0, 16, 38, 62 };
      this.indicatorX = 37;
      this.indicatorY = 12;
      this.scrollPhase = 0;
      this.finishX = 0;
      this.drawOffset = 0;
      this.spacing = 4;
      this.finished = false;
      // Road greys 0x555555 and 0x999999 and white 0xFFFFFF. drawRoad compares colour values
      // against these to choose kerb colours.
      this.darkColor = 5592405;
      this.lightColor = 10066329;
      this.whiteColor = 16777215;
      this.bandHeight = 32;
      this.padding = 16;
      this.previousTilt = 0;
      this.targetTilt = 0;
      this.bandColors = new int[][] { new int[] { 
         this.darkColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 1 }, new int[] { this.darkColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 13, 13 }, new int[] { this.darkColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 10, 13, 12 }, new int[] { this.darkColor, 1, 1, 1, 1, 2, 4, 5, 5, 6, 10, 13, 11 }, new int[] { this.darkColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 10, 13, 11 }, new int[] { this.darkColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 11, 13, 10 }, new int[] { this.darkColor, 1, 1, 1, 1, 3, 4, 5, 5, 6, 11, 13, 9 }, new int[] { this.darkColor, 1, 1, 1, 1, 3, 4, 5, 5, 7, 11, 13, 8 }, new int[] { this.darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7 }, new int[] { this.darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7 }, new int[] { this.darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 11, 13, 6 }, new int[] { this.darkColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 12, 13, 5 }, new int[] { this.darkColor,
            1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4 }, new int[] { this.darkColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4 }, new int[] { this.darkColor, 1, 1, 1, 2, 4, 4, 5, 6, 8, 12, 13, 3 }, new int[] { this.darkColor, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 2 }, new int[] { this.lightColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 1 }, new int[] { this.lightColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 9, 13, 13 }, new int[] { this.lightColor, 1, 1, 1, 1, 2, 4, 4, 5, 6, 10, 13, 12 }, new int[] { this.lightColor, 1, 1, 1, 1, 2, 4, 5, 5, 6, 10, 13, 11 }, new int[] { this.lightColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 10, 13, 11 }, new int[] { this.lightColor, 1, 1, 1, 1, 3, 4, 4, 5, 6, 11, 13, 10 }, new int[] { this.lightColor, 1, 1, 1, 1, 3, 4, 5, 5, 6, 11, 13, 9 }, new int[] { 
            this.lightColor, 1, 1, 1, 1, 3, 4, 5, 5, 7, 11, 13, 8 }, new int[] { this.lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7 }, new int[] { this.lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 7, 11, 13, 7 }, new int[] { this.lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 11, 13, 6 }, new int[] { this.lightColor, 1, 1, 1, 2, 3, 4, 5, 5, 8, 12, 13, 5 }, new int[] { this.lightColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4 }, new int[] { this.lightColor, 1, 1, 1, 2, 4, 4, 5, 5, 8, 12, 13, 4 }, new int[] { this.lightColor, 1, 1, 1, 2, 4, 4, 5, 6, 8, 12, 13, 3 }, new int[] { this.lightColor, 1, 1, 1, 2, 4, 4, 5, 6, 9, 12, 13, 2 } };
      this.lastUpdate = 0L;
      // roadIndex is static, so creating another RoadScene also switches the road choice back to
      // track 0.
      roadIndex = 0;
      System.out.println("Roads");
	}

   /**
    * Requires segments to be loaded. Draws each segment's points as single pixels over a cropped
    * background image.
    */
   public static void drawTrackImage() {
      // A fresh mutable image on each call, so its Graphics can be drawn into.
      trackImage = Image.createImage(32, 32);
      Graphics g = trackImage.getGraphics();
      int savedColor = g.getColor();
      // In the menu, the background is menuImage cropped at (30,22) and the points are white.
      // During the race, it is skyImage offset by mapX/mapY and the points are black.
      if (RacingGameCanvas.inMenu) {
         if (RacingGameCanvas.championshipMode) {
            g.setColor(255, 255, 255);
            g.drawImage(RacingGameCanvas.menuImage, -30, -22, (Graphics.TOP | Graphics.LEFT));
         } else {
            g.setColor(255, 255, 255);
            g.drawImage(RacingGameCanvas.menuImage, -30, -22, (Graphics.TOP | Graphics.LEFT));
         }
      } else {
         g.setColor(0, 0, 0);
         g.drawImage(RacingGameCanvas.skyImage, -mapX, -mapY, (Graphics.TOP | Graphics.LEFT));
      }

      // Declared outside the loops so the last plotted point is still available to mark the lap
      // line after the final segment.
      byte x = 0;
      byte y = 0;

      for(int i = 0; i < segments.length; ++i) {
         for(int n = 0; n < segments[i][1]; ++n) {
            // Point n sits at indexes 2n+2 and 2n+3, after the tilt and count bytes.
            x = segments[i][(n << 1) + 2];
            y = segments[i][(n << 1) + 2 + 1];
            g.fillRect(x, y, 1, 1);
         }

         // After the last segment, its final point is redrawn in dark grey 0x333333 to mark where
         // laps start. If that segment has no points, the previous segment's last point is used
         // instead.
         if (i == segments.length - 1) {
            g.setColor(3355443);
            g.fillRect(x, y, 1, 1);
         }
      }

      g.setColor(savedColor);
      System.gc();
   }

	/**
	 * Order matters: segments must be loaded before the lap length and minimap are computed.
	 * resetTimers runs even if loading fails, because it sits outside the try.
	 */
	public static void startRoad() {
		try {
			segments = null;
			System.gc();
			loadSegments(roadIndex);
			lastSegmentIndex = segments.length - 1;
			segmentProgress = 0L;
			// The car starts in the last segment, so its first crossing into segment 0 marks the
			// start line and lapCount becomes 1.
			currentSegment = lastSegmentIndex;
			totalDistance = 0L;

         for(int i = 0; i < segments.length; ++i) {
            totalDistance += segmentDurations[i];
         }

			totalLength = totalDistance;
			currentTilt = segments[currentSegment][0];
			pitLaneStart = totalLength - 250000;
			segmentStep = 0;
			// Requires at least one point in the starting segment; a zero count throws
			// ArithmeticException, which the catch below absorbs.
			stepDuration = segmentDurations[currentSegment] / segments[currentSegment][1];
			elapsedInSegment = 0;
			drawTrackImage();
			indicatorImage = RacingGameCanvas.loadImage("c.png");
			indicatorState = 0;
		} catch (Exception e) {
			System.out.println("roads exception");
		}

		resetTimers();
	}

	/**
	 * Drops the minimap and arrow sheet so the garbage collector can reclaim them; startRoad
	 * rebuilds both.
	 */
	public static void releaseImages() {
		trackImage = null;
		indicatorImage = null;
		System.gc();
	}

	/**
	 * Starts timing from now. The value 999999 for both lap times means no lap yet.
	 */
	public static void resetTimers() {
		startTime = System.currentTimeMillis();
		previousTime = startTime;
		lapStartTime = startTime;
		lastLapTime = 999999L;
		bestLapTime = 999999L;
		currentTime = startTime;
		lapCount = 0;
		speedLevel = 0;
	}

	/**
	 * Paints up to 31 road rows from baselineY down, then the finish banner near the end of the
	 * final segment, then the curve arrow. Any exception is printed and the frame is left partly
	 * drawn.
	 */
	public void drawRoad(Graphics g) {
		try {
			g.setClip(0, 0, RacingGameCanvas.screenWidth, RacingGameCanvas.screenHeight);
			int stripeCount = 0;
			int stripeType = 1;
			int color = this.bandColors[this.scrollPhase][0];
			int curveIndex = Math.abs(currentTilt);
			this.drawOffset = baselineY;

            // Rows run from far (i=0) to near. The break limits drawing to rows 0..30 even though
            // each table holds more.
            for(int i = 0; i < tiltCurves[curveIndex].length; i += 2) {
               if (i > 30 << 1) {
                  break;
               }

               int rowY = baselineY + (i >> 1);
               int rowWidth = computeWidth(currentTilt, i >> 1);
               int baseX = computeX(currentTilt, i >> 1);
               // Shift binds after addition, so the kerb width is (15 + row) >> 2: 3 pixels at row
               // 0 and 11 at row 30.
               int margin = 15 + (i >> 1) >> 2;
               // bandColors[phase][stripeType] is the number of rows the current colour lasts.
               // Once that many rows are drawn, the colours swap and the next length is used; past
               // the last length the final colour continues. With phase 0 (lengths 1,1,1,1,2,4),
               // rows 0..3 alternate dark and light, rows 4-5 are dark and rows 6-9 light.
               if (stripeType < this.bandColors[this.scrollPhase].length && stripeCount == this.bandColors[this.scrollPhase][stripeType]) {
                  this.drawOffset = stripeCount;
                  stripeCount = 0;
                  color = color == this.darkColor ? this.lightColor : this.darkColor;
                  ++stripeType;
               }

               // The kerb is drawn first as a wider line, then the road over it. Beside light
               // stripes the kerb is white (-1); beside dark ones it is red (-65536, which is
               // 0xFF0000 once the top byte is ignored).
               g.setColor(color == this.lightColor ? -1 : -65536);
               g.drawLine(baseX - margin, rowY, baseX + rowWidth + margin, rowY);
               g.setColor(color);
               g.drawLine(baseX, rowY, baseX + rowWidth, rowY);
               ++stripeCount;
            }

			this.drawOffset = baselineY;
			// The banner shows during the final 50000 units of the last segment.
			if (currentSegment == lastSegmentIndex && segmentProgress + 50000L > segmentDurations[currentSegment]) {
				// Maps the remaining distance to a row: 50000 left gives 30 - 25 = row 5 and 0
				// left gives row 30, so the banner approaches the viewer.
				this.drawOffset = 30 - (int)(segmentDurations[currentSegment] - segmentProgress) / 2000;
				int rowWidth = computeWidth(currentTilt, this.drawOffset);
				this.finishX = computeX(currentTilt, this.drawOffset);
				// Bar thickness is (row/10)*2: 0 at rows 5-9, 2 at row 15 and 6 at row 30.
				int barHeight = this.drawOffset / 10 << 1;
				this.drawOffset += baselineY;
				
				g.setColor(this.whiteColor);
				g.setClip(0, 0, RacingGameCanvas.screenWidth, RacingGameCanvas.screenHeight);
				g.fillRect(this.finishX, this.drawOffset, rowWidth, barHeight);
				
				// Banner frame: the posts stand 20 pixels left of the road edge and 10 pixels
				// right of it, rising sideHeight above the bar; for row 15 (bar 2) that height is
				// 46 pixels.
				int sideX = this.finishX - 20;
				int sideHeight = barHeight * 3 + 40;
				int sideY = this.drawOffset - sideHeight;
				int sideWidth = rowWidth + 40;
				int sideRight = this.finishX + rowWidth + 10;
				
				// Each tile is one 10x10 clip over cursorImage, and the drawImage offset decides
				// which part of the image shows through.
				g.setClip(sideX, sideY, tileSize, tileSize);
				g.drawImage(RacingGameCanvas.cursorImage, sideX, sideY, (Graphics.TOP | Graphics.LEFT));
				g.setClip(sideRight, sideY, tileSize, tileSize);
				g.drawImage(RacingGameCanvas.cursorImage, sideRight - markerOffset, sideY, (Graphics.TOP | Graphics.LEFT));
				
				// Number of whole tiles in each post, 4 for a 46-pixel post, starting one tile
				// below the corners.
				byte verticalTiles = (byte)(sideHeight / tileSize);
				int clipLeft = 0;
				int clipWidth = 0;
				int rowStart = sideY + 10;

            int k;
				for(k = 0; k < verticalTiles; ++k) {
					int rowTop = k * tileSize;
					clipLeft = sideX;
					clipWidth = tileSize;
					// Keeps the clip origin at x 0 or more. When the left post is partly
					// off-screen, the clip narrows by the same amount so only its visible part is
					// drawn.
					if (clipLeft < 0) {
						clipWidth += clipLeft;
						clipLeft = 0;
					}

					g.setClip(clipLeft, rowStart + rowTop, clipWidth, tileSize);
					g.drawImage(RacingGameCanvas.cursorImage, sideX, rowStart + rowTop - 7, (Graphics.TOP | Graphics.LEFT));
					g.setClip(sideRight, rowStart + rowTop, tileSize, tileSize);
					g.drawImage(RacingGameCanvas.cursorImage, sideRight - markerOffset, rowStart + rowTop - 7, (Graphics.TOP | Graphics.LEFT));
				}

				// Top beam: tiles start at sideX+10, leaving out the two corner tiles, and the
				// remainder piece below fills the gap to sideRight. With a row 73 wide, sideWidth
				// is 113, which gives 9 tiles up to finishX+80 and a 3-pixel piece up to
				// finishX+83.
				verticalTiles = (byte)(sideWidth / tileSize - 2);
				int topRowX = sideX + 10;

				for(k = 0; k < verticalTiles; ++k) {
					int columnOffset = k * tileSize;
					g.setClip(topRowX + columnOffset, sideY, tileSize, tileSize);
					g.drawImage(RacingGameCanvas.cursorImage, topRowX + columnOffset - 11, sideY, (Graphics.TOP | Graphics.LEFT));
				}

				verticalTiles = (byte)(sideWidth % tileSize);
				g.setClip(sideRight - verticalTiles, sideY, verticalTiles, tileSize);
				g.drawImage(RacingGameCanvas.cursorImage, sideRight - verticalTiles - 11, sideY, (Graphics.TOP | Graphics.LEFT));
			}

			// Decodes indicatorState: a negative value selects the second arrow row, and either
			// sign gives frame index |state| - 1000.
			if (indicatorState != 0) {
				int yOffset = 0;
				int stateIndex;
				if (indicatorState < 0) {
					yOffset = this.indicatorBoxHeight;
					stateIndex = -(indicatorState + 1000);
				} else {
					stateIndex = indicatorState - 1000;
				}

				// Clips to one frame's width, then shifts the sheet so that frame's left edge
				// lands at indicatorX.
				g.setClip(this.indicatorX, this.indicatorY, this.indicatorOffsets[stateIndex + 1] - this.indicatorOffsets[stateIndex], this.indicatorBoxHeight);
				g.drawImage(indicatorImage, this.indicatorX - this.indicatorOffsets[stateIndex], this.indicatorY - yOffset, (Graphics.TOP | Graphics.LEFT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Left edge of the road row for the given curve.
	 */
	public static int computeX(int curveOffset, int rowIndex) {
		// Rows past 58 reuse row 58, the same clamp computeWidth applies.
		if (rowIndex > 58) {
			rowIndex = 58;
		}

		int x;
		// Negative curves mirror the table around carX: the row spans carX - offset - width to
		// carX - offset instead of carX + offset to carX + offset + width. For tilt -16 at row 0,
		// that is carX-114 to carX-87.
		if (curveOffset < 0) {
			x = EnemyManager.carX - tiltCurves[Math.abs(curveOffset)][rowIndex << 1] - computeWidth(curveOffset, rowIndex);
		} else {
			x = EnemyManager.carX + tiltCurves[Math.abs(curveOffset)][rowIndex << 1];
		}

		return x;
	}

	/**
	 * Width of the road row for the given curve.
	 */
	public static int computeWidth(int curveOffset, int rowIndex) {
		// Width is the same for both curve directions; only the tilt magnitude picks the table.
		if (rowIndex > 58) {
			rowIndex = 58;
		}

		return tiltCurves[Math.abs(curveOffset)][(rowIndex << 1) + 1];
	}

	/**
	 * Simulates the world state and animations.
	 */
	protected void updateState() {
		// Progress is frozen while the intro plays.
		if (RacingGameCanvas.introRunning) {
			return;
		}

		currentTime = System.currentTimeMillis();
		// Wraps to the 32 rows of bandColors.
		this.scrollPhase = (this.scrollPhase + speedStep) % 32;

		// Moves currentTilt by tiltStep toward targetTilt without overshooting, clamped to ±16,
		// the range of tiltCurves rows. previousTilt then follows currentTilt, so the easing
		// repeats on later updates while the two differ.
		if (this.targetTilt != this.previousTilt) {
			if (this.targetTilt < this.previousTilt) {
				int newTilt = currentTilt - tiltStep;
				if (newTilt <= -16) {
					currentTilt = -16;
				} else if (newTilt <= this.targetTilt) {
					currentTilt = this.targetTilt;
				} else {
					currentTilt = newTilt;
				}
			} else if (this.targetTilt > this.previousTilt) {
				int newTilt = currentTilt + tiltStep;
				if (newTilt >= 16) {
					currentTilt = 16;
				} else if (newTilt >= this.targetTilt) {
					currentTilt = this.targetTilt;
				} else {
					currentTilt = newTilt;
				}
			}

			this.previousTilt = currentTilt;
		}
		
		frameDelta = speedLevel * 191;
		// Result of collideAhead: 0 allows the full move, a value above 1000 allows only value -
		// 1000 (1500 moves 500), and anything else stops the car for this update. frameDelta takes
		// the allowed move, so segment progress stays in step with totalDistance.
		long collisionCheck = EnemyManager.collideAhead(frameDelta);
		if (collisionCheck == 0L) {
			totalDistance += frameDelta;
		} else {
			long modifiedDelta;
			if (collisionCheck > 1000L) {
				modifiedDelta = collisionCheck - 1000L;
				totalDistance += modifiedDelta;
			} else {
				modifiedDelta = 0L;
			}

			frameDelta = modifiedDelta;
		}

		previousTime = currentTime;
		segmentProgress += frameDelta;
		elapsedInSegment += frameDelta;

		// The pit may open in the last 250000 units of a lap, except before the first lap
		// (lapCount 0) and when lapCount equals lapTarget - 1. The else branch below clears the
		// flag again unless the segment end is within 50000 units.
		if (pitLaneStart < totalDistance && lapCount != 0 && lapCount != RacingGameCanvas.lapTarget - 1) {
			RacingGameCanvas.pitOpen = true;
		}

		// Within 50000 units of the segment end, shows the arrow for the next segment's curve; a
		// straight next segment hides it.
		if (segmentDurations[currentSegment] - segmentProgress < 50000L) {
			int nextSegment = (currentSegment + 1) % segments.length;
			if (segments[nextSegment][0] != 0) {
				indicatorState = segments[nextSegment][0] / 6;
				if (segments[nextSegment][0] < 0) {
					indicatorState -= 1000;
				} else {
					indicatorState += 1000;
				}
			} else {
				indicatorState = 0;
			}
		} else {
			indicatorState = 0;
			RacingGameCanvas.pitOpen = false;
		}

		// Advances at most one minimap point per update, once a full stepDuration has passed since
		// the current point began, and never past the segment's last point. With stepDuration
		// 5000, reaching elapsed 5000 moves the step from 0 to 1.
		if (Math.abs(elapsedInSegment - segmentStep * stepDuration) >= stepDuration && segmentStep + 1 < segments[currentSegment][1]) {
			++segmentStep;
		}

		// New segment
		if (segmentProgress > segmentDurations[currentSegment]) {
			// The overshoot carries into the next segment. Only one segment changes per call, so a
			// very long move is absorbed over later updates.
			segmentProgress -= segmentDurations[currentSegment];
			// Eases from the tilt of the segment just left toward the tilt of the new one.
			this.previousTilt = segments[currentSegment][0];
			currentSegment = ++currentSegment % segments.length;
			this.targetTilt = segments[currentSegment][0];
			segmentStep = 0;
			elapsedInSegment = 0;
			stepDuration = segmentDurations[currentSegment] / segments[currentSegment][1];
			// Entering segment 0 means crossing the lap line.
			if (currentSegment == 0) {
				// The first crossing only starts lap 1. Later crossings record the lap time in
				// milliseconds and set the canvas flags for the lap flash and, when the lap is
				// faster, the best-lap message.
				if (lapCount > 0) {
					RacingGameCanvas.showLapFlash = true;
					long lapTime = currentTime - lapStartTime;
					if (bestLapTime > lapTime) {
						bestLapTime = lapTime;
						RacingGameCanvas.showBestLapMessage = true;
					}

					lapStartTime = currentTime;
					lastLapTime = lapTime;
				}

				totalDistance = segmentProgress;
				++lapCount;
			}
		}
	}

	/**
	 * Loads the road segments from the resource file with the given number.
	 * 
	 * @param index
	 *            The number of the road to be loaded.
	 */
	public static void loadSegments(byte index) {
		// Resource layout, big-endian as DataInputStream reads it: a short segment count, then per
		// segment a byte tilt, a short duration, an ignored short, a short count of coordinate
		// values, and that many shorts each cut to a byte. Any failure is swallowed, leaving
		// segments null or partly filled.
		try {
			segments = null;
			segmentDurations = null;
			System.gc();
			
			// Absolute path, so road 3 reads /3.dat from the root of the resources.
			InputStream is = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(index)).append(".dat").toString());
			DataInputStream data = new DataInputStream(is);

			short segmentCount = data.readShort();
			segments = new byte[segmentCount][];
			segmentDurations = new int[segmentCount];
			
			for (int i = 0; i < segmentCount; i++) {
				byte tilt = data.readByte();
				short segmentDuration = data.readShort();
				data.readShort();
				short coordinateCount = data.readShort();
				// Two header bytes, tilt and point count, come before the raw coordinates.
				segments[i] = new byte[coordinateCount + 2];
				segments[i][0] = tilt;
				// Scaled by 100, so a stored 500 becomes a 50000-unit segment.
				segmentDurations[i] = segmentDuration * 100;
				// Each point is an x,y pair, so 20 values give 10 points.
				segments[i][1] = (byte)(coordinateCount / 2);
				
				for (int j = 0; j < coordinateCount; j++) {
					// Values outside -128..127 wrap when cut to a byte.
					segments[i][j + 2] = (byte)data.readShort();
				}
			}
			data.close();

			System.gc();
		} catch (Exception e) {
		}
	}
}
