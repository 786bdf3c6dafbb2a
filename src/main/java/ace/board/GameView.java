package ace.board;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Final view class made up only of state fields. Fields without an initializer start at Java
 * defaults (0, false or null), so every array or object field below that lacks one is null until
 * assigned elsewhere.
 */
public final class GameView extends View
{
    private int boardWidth;
    private int boardHeight;
    private int dirX;
    private int columnCount;
    private int offsetX;
    private int offsetY;
    private int byteIndex;
    private int cmdStart;
    private int bufLen;
    private int chatIndex;
    private int textSize;
    private String chatLine;
    private String hintText;
    String message;
    private String commandBuffer;
    private String chatMessage;
    private String hintText2;
    private int drawX;
    private int charCode;
    private int drawY;
    private int cmdLength;
    private int frame;
    private int changeFlags;
    private int swapIndex;
    private int swapTemp;
    private int originX;
    private int originY;
    private int originX2;
    private int slotY;
    private int panelLeft;
    private int limitY;
    private int originY2;
    private int drawPhase;
    private char kindChar;
    private char cellSymbol;
    private char colorChar;
    private char directionChar;
    private String dotsText;
    private String chatLine2;
    private String code;
    private String labelDown;
    private Integer cachedId;
    private Path clipPath;
    private int absDeltaX;
    private int absDeltaY;
    private int deltaX;
    private int deltaY;
    private int posX;
    private int posY;
    private int interactCell;
    private int moveY;
    private int debugValue;
    private int col;
    private int drawMode;
    private int centerX;
    private int baseY;
    private int drawSize;
    private int dotCount;
    private int deltaX2;
    private int colIndex;
    private Bitmap currentBitmap;
    private RectF bounds;
    private Canvas canvas;
    private Canvas backCanvas;
    private Bitmap backBitmap;
    private Bitmap backBitmap2;
    private ConnectionThread connection;
    private int activeColumn;
    /**
     * Constructing a java.util.Timer starts its background thread right away, so each GameView
     * instance owns a running thread until cancel() is called on it.
     */
    private Timer timer = new Timer();
    /**
     * This is a snapshot taken when the view is built. Later changes to the JVM default time zone
     * do not reach this field.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private Runtime runtime = Runtime.getRuntime();
    private int depth = 0;
    private int pulse = 0;
    private int stage = 0;
    private int phase = 0;
    private int eventCode = 0;
    private int frame2 = 0;
    private int boardRight = 0;
    private int baseLine = 0;
    private int centerX2 = 0;
    private int centerY = 0;
    private int cellSize2 = 40;
    private int statusY = 0;
    /**
     * The fields set to -1 here and below are not valid array indexes. Indexing an array with one
     * before it is reassigned throws ArrayIndexOutOfBoundsException.
     */
    private int dragSteps = -1;
    private int maxItems = 10;
    private int cellPixels = 35;
    private int gridSize = 8;
    private int speedScale = 100;
    private int frameCounter = 0;
    private int messageTime = 0;
    private int menuIndex = 0;
    /**
     * The fields without an access modifier here and below are package-private. Other classes in
     * ace.board can read and write them, so renaming one affects more than this file.
     */
    int baseline2 = 0;
    private int pendingFlag = 0;
    private int battleFlag = 0;
    private int panelType = 0;
    private int chatLevel = 0;
    private int alertLevel = 0;
    private int statusFlag = 0;
    private int eventCount = 0;
    private int bigIconSize = 60;
    private int buttonSize = 60;
    private int iconInset = 0;
    private int buttonSize2 = 50;
    private int cellSize = 40;
    private int dotSize = 6;
    private int itemWidth = 40;
    private int labelSpacing = 30;
    private int rowOffset = 40;
    private int baseline = 0;
    private int bottomY = 0;
    private int baselineOffset = 0;
    private int lineSpacing = 0;
    private int maxTextWidth = 0;
    private int bufferLimit = 512;
    private int historyWrite = 0;
    private int sentCount = 0;
    private int groupSize = 7;
    private int focusCol = -1;
    private int pendingCell = -1;
    private int curCell = -1;
    private int cursorCell = -1;
    private int focusCell = -1;
    private int cellIndex = 24;
    private int emoteId = 0;
    private int activeSlot = -1;
    private int actionCode = 0;
    private int returnState = 0;
    private int savedTick = 0;
    private int pressedKey = 0;
    private int iconIndex = 0;
    private int escapeTick = 0;
    private int nextSlot = 0;
    private int layoutType = 0;
    private int layoutMode = 0;
    private int cursorPos = 0;
    private int menuCount = 13;
    private int pendingAction = -1;
    private int anchorCell = -1;
    private int mapScale = 3;
    private int bufferCapacity = 5120;
    /**
     * historyBuffer takes its length from this value when the object is built. Changing
     * historyLength later does not resize the buffer.
     */
    private int historyLength = 32;
    /**
     * cellStates takes its length from this value at construction. This field must stay declared
     * above cellStates, because a forward reference in a field initializer does not compile.
     */
    private int slotCount = 7;
    private int lineCount = 6;
    private int selectedSlot = 0;
    private int lastSeenTick = 0;
    private int timeOffset = 0;
    private int highlightButton = -1;
    private int highlightIndex = -1;
    private int lastActionTick = 0;
    private int counter = 0;
    private int angleA = 0;
    private int primaryParam = 0;
    private int secondaryParam = 0;
    private int maxPower = 1;
    private int armStrength = 0;
    private int legStrength = 0;
    private int angleB = 0;
    private int angleC = 0;
    private int angleDivisor = 1;
    private int exp = 0;
    private int scoreFraction = 0;
    private int level = 0;
    private int deadline = 0;
    private int scheduleBase = 0;
    private int scheduleLimit = 0;
    private int roomA = 0;
    private int roomB = 0;
    private int aimMode = 4;
    private int pendingChannel = -1;
    private int downX = -1;
    private int downY = -1;
    private int[] colOffsets = new int[7];
    private int[] rowOffsets = new int[7];
    /**
     * The length comes from historyLength, so it is 32 unless that initializer changes. Index
     * checks should use historyBuffer.length, not the field, once the two could differ.
     */
    private int[] historyBuffer = new int[historyLength];
    /**
     * The length is slotCount, which is 7 as initialized.
     */
    private int[] cellStates = new int[slotCount];
    private int[] badgeCounts = new int[11];
    private int[] channelPrev = new int[2];
    private int[] occupiedFlags = new int[9];
    private int[] handCards = new int[9];
    private int[] extraValues = new int[5];
    /**
     * animFrames, animTicks and animLengths share the length 49, so an index that is in range for
     * one is in range for all three.
     */
    private int[] animFrames = new int[49];
    private int[] animTicks = new int[49];
    private int[] animLengths = new int[49];
    private int[] palette = new int[20];
    /**
     * These grids stay null until assigned. Their row lengths are fixed wherever they are built,
     * not here.
     */
    private int[][] cellIndexMap;
    private int[][] gridCopy;
    private int[][] cellFlags;
    private int[][] arcOffsets;
    private int[][] pieceTable;
    private int[][] boardFlags;
    private String missingKeys;
    private String failedKeys;
    private String cachedKeys;
    String statusText;
    String label;
    private String hostAddress;
    private String errorText;
    private String endLabel;
    private String accountName;
    private String chatInput;
    private String chatTarget;
    private String currentMap;
    private String dragKey;
    private String hintCode;
    private String authKey;
    private String deviceInfo;
    private String[] bannerLines;
    private String[] chatLog;
    private String[] commandTexts;
    private String[] chatNames;
    private String[] buttonLabels;
    private String[] buttonCodes;
    private String[] menuTitles;
    private String[] channelErrors;
    private String[] confirmOptions;
    private String[] extraTexts;
    private String[] cellNames;
    private String[] statNames;
    private String[][] pieceCodes;
    private String[][] cellOptions;
    private String[][] extraOptions;
    private String[][] extraLabels;
    private String[][] cellTags;
    private String[][] chatLines;
    private String[][] cellLabels;
    private String[][][] cellData;
    private boolean compactMode;
    private boolean loggedIn;
    private boolean connected;
    private boolean dirty;
    private boolean sendPending;
    private boolean showInfo;
    private boolean autoMode;
    private boolean colorBlack;
    private boolean askedFlag;
    private boolean blinking;
    private boolean gameStarted;
    private boolean soundOn;
    private boolean musicOn;
    private boolean toggled;
    private boolean queued;
    private boolean gameOver;
    private boolean menuOpen;
    private boolean chatOpen;
    boolean ready;
    boolean busy;
    private boolean paused;
    private boolean[] slotFlags;
    private byte[] readBuffer;
    /**
     * java.util.Hashtable throws NullPointerException on a null key or value, so entries put into
     * these tables must be non-null. Its methods are synchronized.
     */
    private Hashtable cellCache;
    private Hashtable cellLookup;
    private Hashtable bitmapCache;
    private int pendingSlot;
    private int pendingMode;
    private boolean drawNext;
    private Random random;
    private int extraDots;
    private int lastTime;
    private Paint paint;
    private Bitmap[] charSprites;
    private Bitmap[] bearSprites;
    private Bitmap[] bbSprites;
    private Bitmap[] bdSprites;
    private Bitmap[] baSprites;
    private Bitmap[] mdSprites;
    private Bitmap[] misSprites;
    private Bitmap[] snSprites;
    private Bitmap[] shSprites;
    private Bitmap[] buSprites;
    private long[] frameDelays;
    private long[] pattern2;
    private long[] blinkDelays;
    Ace host;
    private RefreshTask refreshTask;
    private AssetManager assets;
    private int activeUnit;
    private InputStream stream;
    private Bitmap altMarkIcon;
    private Bitmap bbeImage;
    private Bitmap bbfImage;
    private Bitmap shbImage;
    private Bitmap shnImage;
    private Bitmap shwImage;
    private Bitmap blinkBitmap;
    private Bitmap cornerBitmap;
    private Bitmap mmpImage;
    private Bitmap cursorIcon;
    private Bitmap hBarImage;
    private Bitmap emptyIcon;
    private Bitmap focusBitmap;
    private SoundPool soundPool;
    private int dodgeSound;
    private int graspSound;
    private int hitSound;
    private int cutSound;
    private int knockSound;
    private int finishSound;
    private int getItemSound;
    private int levelUpSound;
    private int messageSound;
    private int openSound;
    private int currentKey;
    private MediaPlayer musicPlayer;
    private MediaPlayer altBgmPlayer;
    private int cellWidth;
    private int cellHeight;
    private int baseTextSize;
    private int fontMax;
    private int fontSize;
}
