package ace.board;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Fields without an initializer start at Java
 * defaults (0, false or null), so every array or object field below that lacks one is null until
 * assigned elsewhere.
 *
 * Custom board view that loads its sprites, sounds, music and menu tables in the constructor, so
 * every asset read happens on the constructing thread before the view is usable.
 *
 * Game view that turns touches and command keys into screen changes and text lines passed to
 * setMessage; screenState selects how each input is read.
 *
 * Draws the board and the panels for each screen mode. Many int fields are reused as scratch
 * values within one frame, so a value set in one section is overwritten in the next.
 *
 * Touches are hit-tested against fixed regions derived from the view edges (boardRight, baseLine,
 * statusY) and the cell sizes. highlightButton -1 means no button is pressed, and downX/downY -1
 * mean no press is tracked.
 */
public final class GameView extends View
{

    private int dirX;
    private int columnCount;
    private int offsetX;
    private int offsetY;
    private int byteIndex;
    private int cmdStart;
    private int bufLen;
    private int textSize;
    private String chatLine;
    private String hintText;
    private String commandBuffer;
    private int drawX;
    private int frame;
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
    private int logCount = 0;
    private int cellSize2 = 40;
    /**
     * The fields set to -1 here and below are not valid array indexes. Indexing an array with one
     * before it is reassigned throws ArrayIndexOutOfBoundsException.
     */
    private int dragSteps = -1;
    private int gridSize = 8;
    /**
     * The fields without an access modifier here and below are package-private. Other classes in
     * ace.board can read and write them, so renaming one affects more than this file.
     */
    int connectionState = 0;
    private int pendingFlag = 0;
    private int statusFlag = 0;
    private int bigIconSize = 60;
    private int iconInset = 0;
    private int dotSize = 6;
    private int labelSpacing = 30;
    private int rowOffset = 40;
    private int baseline = 0;
    private int bottomY = 0;
    private int baselineOffset = 0;
    private int maxTextWidth = 0;
    private int bufferLimit = 512;
    private int historyWrite = 0;
    private int sentCount = 0;
    private int escapeTick = 0;
    private int layoutMode = 0;
    private int menuCount = 13;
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
    private int timeOffset = 0;
    private int highlightIndex = -1;
    private int counter = 0;
    private int primaryParam = 0;
    private int secondaryParam = 0;
    /**
     * The length comes from historyLength, so it is 32 unless that initializer changes. Index
     * checks should use historyBuffer.length, not the field, once the two could differ.
     */
    private int[] historyBuffer = new int[historyLength];
    /**
     * The length is slotCount, which is 7 as initialized.
     */
    private int[] cellStates = new int[slotCount];
    /**
     * animFrames, animTicks and animLengths share the length 49, so an index that is in range for
     * one is in range for all three.
     */
    private int[] animFrames = new int[49];
    /**
     * These grids stay null until assigned. Their row lengths are fixed wherever they are built,
     * not here.
     */
    private int[][] cellIndexMap;
    private int[][] arcOffsets;
    private String missingKeys;
    private String failedKeys;
    private String cachedKeys;
    String statusText;
    private String logReport;
    private String authKey;
    private String deviceInfo;
    private String[] chatLog;
    private String[] commandTexts;
    private String[] chatNames;
    private String[] statNames;
    private String[][] extraOptions;
    private String[][] extraLabels;
    private boolean showInfo;
    private boolean askedFlag;
    private boolean soundOn;
    private boolean toggled;
    private boolean queued;
    private boolean menuOpen;
    private boolean chatOpen;
    boolean paused;
    boolean downloading;
    private boolean[] slotFlags;
    private byte[] readBuffer;
    /**
     * java.util.Hashtable throws NullPointerException on a null key or value, so entries put into
     * these tables must be non-null. Its methods are synchronized.
     */
    private Hashtable cellCache;
    private Hashtable cellLookup;
    private Hashtable bitmapCache;
    private boolean drawNext;
    private Random random;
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
    private AssetManager assets;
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
    private int finishSound;
    private MediaPlayer musicPlayer;
    private MediaPlayer altBgmPlayer;
    private int cellWidth;
    private int baseTextSize;
    private int fontMax;
    private int fontSize;



	public GameView(Ace context) {
		super(context);

		// Field initializers have already run at this point, so historyLength, channelCount,
		// menuCount, slotCount, maxItems and bufferCapacity hold their set values when used as
		// array sizes below. Moving those values into this constructor after these lines would
		// size the arrays at 0.
		cellIndexMap = new int[10][49];
		gridCopy = new int[10][49];
		cellFlags = new int[10][49];
		arcOffsets = new int[5][2];
		pieceTable = new int[49][10];
		boardFlags = new int[10][8];

		currentMap = "";
		missingKeys = "";
		failedKeys = "";
		inputPrompt = "";
		label = "";
		cachedKeys = "";
		logReport = "";
		chatTarget = "";
		menuTitle = "";
		menuText = "";
		endLabel = "";
		dragKey = "";
		hintCode = "";
		toastText = "";
		presetTag = "Ac6WXePJH1_";
		// The login line starts with this key.
		authKey = presetTag;
		deviceInfo = "";

		bannerLines = new String[10];
		chatLog = new String[bufferLimit];
		commandTexts = new String[12];
		chatNames = new String[channelCount];
		buttonLabels = new String[12];
		buttonCodes = new String[12];
		menuTitles = new String[menuCount];
		menuTexts = new String[menuCount];
		confirmOptions = new String[2];
		extraTexts = new String[5];
		cellNames = new String[49];
		statNames = new String[6];
		pieceCodes = new String[9][slotCount];
		cellOptions = new String[9][8];
		extraA = new String[9][2];
		extraB = new String[9][2];
		cellTags = new String[9][4];
		chatLines = new String[channelCount][maxItems];
		cellLabels = new String[menuCount][11];
		// 10 boards x 49 cells x 14 strings is 6860 references. 49 is the 7 column offsets times
		// the 7 row offsets.
		cellData = new String[10][49][14];

		flagToggle = false;
		compactMode = false;
		menuLoading = false;
		connected = false;
		dirty = false;
		sendPending = false;
		showInfo = false;
		autoMode = false;
		colorBlack = false;
		askedFlag = false;
		flagQ = false;
		blinking = false;
		gameStarted = false;
		soundOn = false;
		musicOn = false;
		fastMove = false;
		avoidTouch = false;
		boardLoading = false;
		paused = false;
		downloading = false;
		drawnFlag = false;

		channelDirty = new boolean[channelCount];
		packetBuffer = new byte[bufferCapacity];
		cellCache = new Hashtable<>();
		cellLookup = new Hashtable<>();
		bitmapCache = new Hashtable<>();
		pendingSlot = 4;
		pendingMode = 4;
		drawNext = false;
		random = new Random();
		extraDots = 0;
		lastTime = 0;
		paint = new Paint();

		charSprites = new Bitmap[channelCount];
		bearSprites = new Bitmap[5];
		bbSprites = new Bitmap[3];
		bdSprites = new Bitmap[14];
		baSprites = new Bitmap[7];
		mdSprites = new Bitmap[4];
		misSprites = new Bitmap[6];
		snSprites = new Bitmap[3];
		shSprites = new Bitmap[3];
		buSprites = new Bitmap[3];
		// drawScreen and drawCell use these under their own names.
		menuSprites = baSprites;
		bannerSprites = bearSprites;
		colors = palette;
		statusTable = cellIndexMap;
		gaugeTable = boardFlags;
		// The "LS" line clears these under its own names.
		messageLines = chatLines;
		slotNames = cellLabels;
		inputLines = confirmOptions;
		ownKeys = cellCache;
		otherKeys = cellLookup;
		// drawCell and tick read these under their own names: the speech bubble's page timer and
		// text offset (CT resets them, AM moves them), the "AD" effect's countdown and key, and
		// the side and mark that "AA" and "AO" set.
		bubbleTimer = animFrames;
		bubbleOffset = animTicks;
		effectFrame = animLengths;
		effectKeys = cellNames;
		rowFlags = handCards;
		cellState = gridCopy;
		cellMarks = gridCopy;

		frameDelays = new long[] {0L, 300L, 100L, 300L};
		pattern2 = new long[] {0L, 150L};
		blinkDelays = new long[] {0L, 500L, 200L, 500L, 200L, 500L};

		host = context;
		activity = context;
		setFocusable(true);

		// In touch mode requestFocus only succeeds if the view is focusable in touch mode, so this
		// must come before requestFocus.
		setFocusableInTouchMode(true);
		requestFocus();

		// The first tick can arrive 100 ms after scheduling and then repeats every 100 ms on the
		// timer thread. That can happen before this constructor has finished loading assets below.
		refreshTask = new HeartbeatTask(this);
		try {
			dropTimer.scheduleAtFixedRate(refreshTask, 100L, 100L);
		} catch (Exception e) {
		}

		// Must be set before any of the asset loops. Each load has its own try, so a missing or
		// unreadable file leaves that Bitmap or sound ID at null or 0 and loading carries on.
		assets = host.getAssets();

		// client and device description joined by underscores
		deviceInfo = host.clientTag + "_" + host.codeTag + "_" + Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE + "_" + runtime.freeMemory() / 1024L + "_" + runtime.totalMemory() / 1024L;

		// Free and total memory are reported in KiB. For example, 8388608 free bytes appears as
		// 8192.
		for (loopIndex = 0; loopIndex < channelCount; loopIndex++)
			try {
				stream = assets.open("sys/ch" + loopIndex + ".png");
				charSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

		for (loopIndex = 0; loopIndex < 5; loopIndex++)
			try {
				stream = assets.open("sys/be" + loopIndex + ".png");
				bearSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

		for (loopIndex = 0; loopIndex < 14; loopIndex++)
			try {
				stream = assets.open("sys/bd" + loopIndex + ".png");
				bdSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

		for (loopIndex = 0; loopIndex < 7; loopIndex++)
			try {
				stream = assets.open("sys/ba" + loopIndex + ".png");
				baSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

		for (loopIndex = 0; loopIndex < 4; loopIndex++)
			try {
				stream = assets.open("sys/md" + loopIndex + ".png");
				mdSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

		for (loopIndex = 0; loopIndex < 6; loopIndex++)
			try {
				stream = assets.open("sys/mis" + loopIndex + ".png");
				misSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

		// bb, sn, sh and bu share one index loop. Each file still has its own try, so one missing
		// file doesn't skip the others with the same index.
		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			try {
				stream = assets.open("sys/bb" + loopIndex + ".png");
				bbSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

			try {
				stream = assets.open("sys/sn" + loopIndex + ".png");
				snSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

			try {
				stream = assets.open("sys/sh" + loopIndex + ".png");
				shSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}

			try {
				stream = assets.open("sys/bu" + loopIndex + ".png");
				buSprites[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception _ex) {
			}
		}

		try {
			stream = assets.open("sys/bbd.png");
			altMarkIcon = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/bbe.png");
			bbeImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/bbf.png");
			bbfImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/shb.png");
			shbImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/shn.png");
			shnImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/shw.png");
			shwImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/msp.png");
			blinkBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/mdn.png");
			cornerBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/mmp.png");
			mmpImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/mkp.png");
			cursorIcon = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/h_bar.png");
			hBarImage = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/item0.png");
			emptyIcon = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		try {
			stream = assets.open("sys/frame.png");
			focusBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception _ex) {
		}

		// drawCell draws this one when a sprite will not load, as drawPlainCell does.
		fallbackSprite = shwImage;
		// drawCell draws these under its own names: the downed marker (bbd), the active and
		// waiting icons (bbe, bbf), the blinking select marker (mkp) and the gauge frame (h_bar).
		downMarker = altMarkIcon;
		activeIcon = bbeImage;
		waitIcon = bbfImage;
		selectMarker = cursorIcon;
		gaugeFrame = hBarImage;

		// At most 4 streams play at once.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

		try {
			dodgeSound = soundPool.load(assets.openFd("sound/dodg.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			parrySound = soundPool.load(assets.openFd("sound/parr.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			hitSound = soundPool.load(assets.openFd("sound/hitb.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			cutSound = soundPool.load(assets.openFd("sound/cutw.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			knockSound = soundPool.load(assets.openFd("sound/knoc.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			getItemSound = soundPool.load(assets.openFd("sound/getq.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			finishSound = soundPool.load(assets.openFd("sound/finq.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			levelUpSound = soundPool.load(assets.openFd("sound/lvup.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			messageSound = soundPool.load(assets.openFd("sound/mess.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			openSound = soundPool.load(assets.openFd("sound/open.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			selectSound = soundPool.load(assets.openFd("sound/sele.ogg"), 1);
		} catch (Exception _ex) {
		}

		musicPlayer = MediaPlayer.create(host, R.raw.mp);
		musicPlayer.setLooping(true);
		altBgmPlayer = MediaPlayer.create(host, R.raw.mb);
		altBgmPlayer.setLooping(true);

		// Sets the default layout. The channel switch below runs after it so channel 1 can
		// override those values; channel 0 and unknown channels keep them.
		layoutBoard();

		switch (host.channel) {
		case 0:
		default:
			break;

		case 1:
			// 238 wide split into 7 columns of 34, so each column offset is a column's middle: 17
			// = 34/2, then +34 up to 221. Rows step by 26 from 20 to 176 within the 182 height.
			cellWidth = 238;
			cellHeight = 182;
			colOffsets[0] = 17;
			colOffsets[1] = 51;
			colOffsets[2] = 85;
			colOffsets[3] = 119;
			colOffsets[4] = 153;
			colOffsets[5] = 187;
			colOffsets[6] = 221;
			rowOffsets[0] = 20;
			rowOffsets[1] = 46;
			rowOffsets[2] = 72;
			rowOffsets[3] = 98;
			rowOffsets[4] = 124;
			rowOffsets[5] = 150;
			rowOffsets[6] = 176;
			if (frameCount >= 480) {
				baseTextSize = 18;
				fontMax = 23;
				fontSize = 18;
			} else {
				baseTextSize = 15;
				fontMax = 20;
				fontSize = 18;
			}
			break;
		}

		// Text size must be final before reading font metrics, because baseline and bottomY depend
		// on it.
		updateTextMetrics();
		paint.setTextSize(fontSize);

		Paint.FontMetrics fmetrics = paint.getFontMetrics();

		// bottom is the descent below the baseline and top is negative. For example, top -19 and
		// bottom 5 give baseline 5 and a line height of 24.
		baseline = (int) fmetrics.bottom;
		bottomY = (int) (fmetrics.bottom - fmetrics.top);

		resetSlots();

		for (loopIndex = 0; loopIndex < 9; loopIndex++)
		{
			// Entries 0..8 become "1\n" to "9\n". Entries 9..11 are filled further down, giving 12
			// newline-terminated commands.
			commandTexts[loopIndex] = (loopIndex + 1) + "\n";
		}

		for (loopIndex = 0; loopIndex < 10; loopIndex++)
		{
			// Only column 0 of each of the 10 rows is set to -1. The other columns stay 0.
			boardFlags[loopIndex][0] = -1;
		}

		for (loopIndex = 0; loopIndex < 32; loopIndex++)
		{
			animFrames[loopIndex] = 0;
			animTicks[loopIndex] = 0;
		}

		// Continues from loopIndex 32, left by the previous loop. Together the two loops clear all
		// 49 entries, so resetting loopIndex between them would change the range.
		for (; loopIndex < 49; loopIndex++)
		{
			animFrames[loopIndex] = 0;
			animTicks[loopIndex] = 0;
		}

		commandTexts[9] = "y\n";
		commandTexts[10] = "0\n";
		commandTexts[11] = "n\n";

		// ARGB values. Entries 0..15 are opaque. 16 and 17 have alpha 0x50 (about 31%), 18 has
		// 0x80 and 19 has 0xa0.
		palette[0] = 0xff000000;
		palette[1] = 0xffff0000;
		palette[2] = 0xff961e00;
		palette[3] = 0xff195a32;
		palette[4] = 0xff3232b4;
		palette[5] = 0xff006ea0;
		palette[6] = 0xff6300c6;
		palette[7] = 0xff780a14;
		palette[8] = 0xffb4323c;
		palette[9] = 0xffc39632;
		palette[10] = 0xff64200a;
		palette[11] = 0xffffffff;
		palette[12] = 0xff00ff00;
		palette[13] = 0xff0000ff;
		palette[14] = 0xff60ffff;
		palette[15] = 0xffffff00;
		palette[16] = 0x5098e5ea;
		palette[17] = 0x50ffdf5f;
		palette[18] = 0x80ff0000;
		palette[19] = 0xa0ffffff;

		// Five pairs: (-1,0), (0,0), (1,0), (0,-1), (0,1), which is a centre plus its four unit
		// neighbours.
		arcOffsets[0][0] = -1;
		arcOffsets[0][1] = 0;
		arcOffsets[1][0] = 0;
		arcOffsets[1][1] = 0;
		arcOffsets[2][0] = 1;
		arcOffsets[2][1] = 0;
		arcOffsets[3][0] = 0;
		arcOffsets[3][1] = -1;
		arcOffsets[4][0] = 0;
		arcOffsets[4][1] = 1;

		// Entries are indexed by channel, menu or cell slot. Menus 3 and 4 and any slot not
		// assigned here stay null, so readers must handle null.
		chatNames[0] = "\u7EFC\u5408";
		chatNames[1] = "\u79C1\u804A";
		chatNames[2] = "\u573A\u666F";
		chatNames[3] = "\u95E8\u6D3E";
		chatNames[4] = "\u5730\u533A";
		chatNames[5] = "\u516C\u5F00";
		chatNames[6] = "\u961F\u4F0D";
		buttonLabels[11] = "\u53D6\u6D88";
		menuTitles[0] = "\u5411\u56DB\u5468\u79FB\u52A8";
		menuTexts[0] = "\u4E0D\u8FDB\u5165\u6B64\u83DC\u5355\uFF0C\u76F4\u63A5\u6309 2 4 6 8 \u6570\u5B57\u952E\uFF0C\u529F\u80FD\u76F8\u540C";
		cellLabels[0][1] = "\u5317";
		cellLabels[0][3] = "\u897F";
		cellLabels[0][5] = "\u4E1C";
		cellLabels[0][7] = "\u5357";
		menuTitles[1] = "\u9000\u51FA\u786E\u8BA4";
		menuTexts[1] = "\u5411\u670D\u52A1\u5668\u53D1\u51FA\u9000\u51FA\u6307\u4EE4\u5E76\u7B49\u5F85\u56DE\u5E94\uFF0C\u53EF\u786E\u4FDD\u5B8C\u5168\u9000\u51FA\u3002\u4E5F\u53EF\u5F3A\u884C\u9000\u51FA\uFF08\u53EF\u80FD\u9020\u6210\u65AD\u7EBF\uFF09";
		cellLabels[1][6] = "\u5F3A\u884C\u9000\u51FA";
		cellLabels[1][9] = "\u53D1\u51FA\u9000\u51FA\u6307\u4EE4";
		menuTitles[2] = "\u8DF3\u8DC3\u6500\u722C";
		menuTexts[2] = "\u9009\u62E9\u8DF3\u5F80\u7684\u65B9\u5411";
		cellLabels[2][0] = "\u4E0A\u6D6E";
		cellLabels[2][1] = "\u5317";
		cellLabels[2][3] = "\u897F";
		cellLabels[2][5] = "\u4E1C";
		cellLabels[2][6] = "\u4E0B\u6C89";
		cellLabels[2][7] = "\u5357";
		menuTitles[5] = "\u5899\u548C\u95E8";
		menuTexts[5] = "\u8C03\u67E5\u5899\u58C1\uFF0C\u64CD\u4F5C\u95E8\u7A97";
		cellLabels[5][1] = "\u5317";
		cellLabels[5][3] = "\u897F";
		cellLabels[5][5] = "\u4E1C";
		cellLabels[5][7] = "\u5357";
		menuTitles[6] = "\u7CFB\u7EDF\u9009\u9879";
		menuTexts[6] = "\u8BF7\u9009\u62E9\u5206\u83DC\u5355";
		cellLabels[6][0] = "\u901F\u79FB";
		cellLabels[6][1] = "\u9000\u51FA";
		cellLabels[6][2] = "\u8DF3\u8DC3";
		cellLabels[6][3] = "\u7EFC\u5408";
		cellLabels[6][4] = "\u9009\u666F\u7269";
		cellLabels[6][6] = "\u5899\u548C\u95E8";
		cellLabels[6][7] = "\u4FE1\u606F\u7A97\u5168\u5C4F";
		cellLabels[6][8] = "\u5730\u56FE";
		menuTitles[7] = "\u62DB\u5F0F";
		menuTexts[7] = "\u9009\u62E9\u4E0B\u4E00\u6B21\u53D1\u62DB\u65F6\u8981\u4F7F\u7528\u7684\u62DB\u5F0F";
		menuTitles[8] = "\u6B66\u529F";
		menuTexts[8] = "\u5FEB\u901F\u5207\u6362\u6B66\u529F\uFF08\u6B66\u5668\u4F1A\u81EA\u52A8\u66F4\u6362\uFF09\u3002\u53EF\u5230\u201C\u7279\u6B8A\u529F\u80FD\u201D\u4E2D\u53BB\u8BBE\u5B9A";
		menuTitles[9] = "\u7279\u6B8A";
		menuTexts[9] = "\u9009\u62E9\u8981\u4F7F\u7528\u7684\u7279\u6B8A\u529F\u80FD";
		menuTitles[10] = "\u7CFB\u7EDF";
		menuTexts[10] = "\u8BF7\u9009\u62E9";
		cellLabels[10][1] = "\u9000\u51FA";

		vibrateMode = host.vibrateMode;
		// Only 1, 2 and 3 get their own label. 0 and any other value fall to the default.
		switch (vibrateMode) {
		case 1:
			cellLabels[10][2] = "\u6218\u6597\u9707\u52A8";
			break;

		case 2:
			cellLabels[10][2] = "\u79C1\u804A\u9707\u52A8";
			break;

		case 3:
			cellLabels[10][2] = "\u4E0D\u9707\u52A8";
			break;

		default:
			cellLabels[10][2] = "\u5168\u90E8\u9707\u52A8";
			break;
		}

		// Each toggle label gets " X" appended when its option is off.
		soundOn = host.soundOn;
		cellLabels[10][3] = "\u97F3\u6548";
		if (!soundOn)
			cellLabels[10][3] += " X";

		musicOn = host.musicOn;
		cellLabels[10][4] = "\u97F3\u4E50";
		if (!musicOn)
			cellLabels[10][4] += " X";

		fastMove = host.fastMoveOn;
		cellLabels[10][5] = "\u901F\u79FB";
		if (!fastMove)
			cellLabels[10][5] += " X";

		avoidTouch = host.avoidTouchOn;
		cellLabels[10][6] = "\u907F\u78B0";
		if (!avoidTouch)
			cellLabels[10][6] += " X";

		cellLabels[10][7] = "\u5B57\u4F53 ";
		// The suffix is added only for positive values, so fontStep 2 shows "+2", while 0 or a
		// negative value shows nothing.
		if (host.fontStep > 0)
			cellLabels[10][7] += "+" + host.fontStep;

		cellLabels[10][8] = "\u5C4F\u5411";
		switch (host.orientationMode) {
		case 1:
			cellLabels[10][8] += " \u7EB5";
			break;

		case 2:
			cellLabels[10][8] += " \u6A2A";
			break;

		default:
			cellLabels[10][8] += " \u65E0";
			break;
		}

		panelType = host.panelType;
		cellLabels[10][9] = "\u754C\u9762";
		// Unlike the orientation label, these suffixes are appended with no separating space.
		// Values other than 1 and 2 use the default suffix.
		switch (panelType) {
		case 1:
			cellLabels[10][9] += "\u7CBE\u7B80";
			break;

		case 2:
			cellLabels[10][9] += "\u6781\u7B80";
			break;

		default:
			cellLabels[10][9] += "\u5B8C\u6574";
			break;
		}

		menuTitles[11] = "\u4E2A\u4EBA";
		menuTexts[11] = "";
		cellLabels[11][0] = "\u8BE6\u60C5";
		cellLabels[11][1] = "\u6280\u80FD";
		cellLabels[11][2] = "\u6B66\u529F";
		cellLabels[11][3] = "\u94B1\u8D22";
		cellLabels[11][4] = "\u884C\u56CA";
		cellLabels[11][5] = "\u901A\u8BAF";
		cellLabels[11][6] = "\u88C5\u5907";
		cellLabels[11][7] = "\u7CFB\u7EDF";
		cellLabels[11][8] = "\u529F\u80FD";
		cellLabels[11][9] = "\u5E2E\u52A9";
		menuTitles[12] = "";
		menuTexts[12] = "\u8BF7\u9009\u62E9\u5BF9\u6B64\u73A9\u5BB6\u7684\u64CD\u4F5C";
		cellLabels[12][2] = "\u52A0\u53CB";
		cellLabels[12][5] = "\u79C1\u804A";
		cellLabels[12][8] = "\u4E3E\u62A5";
		// The raw offset is in milliseconds and excludes daylight saving; UTC+8, for example,
		// gives 28800000. The time zone is captured when this view is created, so later changes to
		// the device zone are not seen.
		timeOffset = timeZone.getRawOffset();
	}

	private Timer dropTimer = timer;
	private HeartbeatTask refreshTask;

	private int frameCount;

	private int loopIndex;

	private int latency = 10;
	private int extraCount = 0;

	private int maxItems = 32;
	private int channelCount = 7;

	private String presetTag;

	private boolean avoidTouch;

	private boolean[] channelDirty;

	private byte[] packetBuffer;


  private int baseX;
  private int spanX;
  private int spanY;
  private int tickCount = 0;
  private int tapCount = 0;
  private int lineGap = 10;
  int state = 0;
  boolean active;
  private int selectMode;
  Ace activity;

  private boolean moveDown() {
    boolean b;
    // Cells 42..48 are the bottom row of the 7x7 grid, so a down move from there crosses into the
    // map below (slot 7).
    if (this.curCell > 41) {
      // A map edge can be crossed only with aimMode 4, no alert, and no menu open; loadMenu sets
      // screen 1.
      if (this.aimMode != 4 || this.alertLevel > 0 || this.screenState == 1) {
        b = false;
      } else if (this.focusCell >= 0) {
        this.toastText = "不要远离你推的东西，按速移推着走";
        this.messageTime = this.frameCounter+20;
        b = false;
      } else {
        // The bottom-row column becomes the top-row cell of the map below, e.g. cell 45 gives 3.
        this.cellIndex = this.curCell-42;
        // If the neighbour cell is null, a bare "8" is sent. Otherwise, without avoidTouch, "8
        // 1<cell>" is sent and the move ends there.
        if (this.cellData[7][this.cellIndex][0] == null) {
          this.setMessage("8\n");
        } else if (!this.avoidTouch) {
          this.setMessage("8 1"+this.cellIndex+"\n");
          // cellIndex then steps one place along the row, inward at corner 48: cell 45 gives 4,
          // and cell 48 gives 5.
          if (this.curCell == 48) {
            this.cellIndex--;
          } else {
            this.cellIndex++;
          }
          return false;
        } else {
          this.setMessage("8\n");
          if (this.curCell == 48) {
            this.cellIndex--;
          } else {
            this.cellIndex++;
          }
        }
        // The map below is entered directly only when both cellOptions guard slots are empty.
        // Otherwise the piece stops facing down, with column 6 set to -1 and the direction to 7.
        if (this.cellOptions[4][3] == null && this.cellOptions[7][0] == null) {
          this.aimMode = 7;
          this.posX = this.cellIndex;
          this.posY = 7;
          b = this.tryMove();
        } else {
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][6] = -1;
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][7] = 7;
          this.actionCode = -7;
          b = false;
        }
      }
    } else {
      this.posX = this.curCell+7;
      this.posY = 7;
      b = this.tryMove();
    }
    return b;
  }
  
  private boolean moveLeft() {
    boolean b;
    if (this.curCell % 7 == 0) {
      if (this.aimMode != 4 || this.alertLevel > 0 || this.screenState == 1) {
        b = false;
      } else if (this.focusCell >= 0) {
        this.toastText = "不要远离你推的东西，按速移推着走";
        this.messageTime = this.frameCounter+20;
        b = false;
      } else {
        // curCell+6 is the rightmost cell of the same row in the left map, e.g. 14 gives 20.
        // Corner 0 then moves down a row; other cells move up a row.
        this.cellIndex = this.curCell+6;
        if (this.cellData[3][this.cellIndex][0] == null) {
          this.setMessage("4\n");
        } else if (!this.avoidTouch) {
          this.setMessage("4 1"+this.cellIndex+"\n");
          if (this.curCell == 0) {
            this.cellIndex += 7;
          } else {
            this.cellIndex -= 7;
          }
          return false;
        } else {
          this.setMessage("4\n");
          if (this.curCell == 0) {
            this.cellIndex += 7;
          } else {
            this.cellIndex -= 7;
          }
        }
        if (this.cellOptions[4][1] == null && this.cellOptions[3][2] == null) {
          this.aimMode = 3;
          this.posX = this.cellIndex;
          this.posY = 3;
          b = this.tryMove();
        } else {
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][6] = -1;
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][7] = 3;
          this.actionCode = -3;
          b = false;
        }
      }
    } else {
      this.posX = this.curCell-1;
      this.posY = 3;
      b = this.tryMove();
    }
    return b;
  }
  
  private boolean moveRight() {
    boolean b;
    if (this.curCell % 7 == 6) {
      if (this.aimMode != 4 || this.alertLevel > 0 || this.screenState == 1) {
        b = false;
      } else if (this.focusCell >= 0) {
        this.toastText = "不要远离你推的东西，按速移推着走";
        this.messageTime = this.frameCounter+20;
        b = false;
      } else {
        // curCell-6 is the leftmost cell of the same row in the right map, e.g. 20 gives 14.
        // Corner 48 then moves up a row; other cells move down a row.
        this.cellIndex = this.curCell-6;
        if (this.cellData[5][this.cellIndex][0] == null) {
          this.setMessage("6\n");
        } else if (!this.avoidTouch) {
          this.setMessage("6 1"+this.cellIndex+"\n");
          if (this.curCell == 48) {
            this.cellIndex -= 7;
          } else {
            this.cellIndex += 7;
          }
          return false;
        } else {
          this.setMessage("6\n");
          if (this.curCell == 48) {
            this.cellIndex -= 7;
          } else {
            this.cellIndex += 7;
          }
        }
        if (this.cellOptions[4][2] == null && this.cellOptions[5][1] == null) {
          this.aimMode = 5;
          this.posX = this.cellIndex;
          this.posY = 5;
          b = this.tryMove();
        } else {
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][6] = -1;
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][7] = 5;
          this.actionCode = -5;
          b = false;
        }
      }
    } else {
      this.posX = this.curCell+1;
      this.posY = 5;
      b = this.tryMove();
    }
    return b;
  }
  
  private void showStatus() {
    this.pendingAction = 11;
    this.loadMenu();
    // This is set after loadMenu, which overwrites menuText with menuTexts[11]. Both times
    // are int-cast milliseconds, so deadline must use the same clock. A gap of 150000 ms shows 2
    // minutes; a passed deadline shows a negative count.
    this.menuText = "等级 "+this.level+", 经验 "+this.exp+"; 气血 "+this.angleA+", 体力 "+this.paramD+'/'+this.maxPower+"; 手臂 "+this.armStrength+", 腿部 "+this.legStrength+"; 精神 "+this.paramC+", 水分 "+this.angleB+"; 真气 "+this.angleC+", 丹田 "+this.angleDivisor+"; 下次消化"+((this.deadline-(int)System.currentTimeMillis())/1000/60)+"分钟后";
  }
  
  /**
   * pendingAction selects the title, the menu text and eleven labels. bannerLines has 10 entries
   * cleared; the label, code and badge arrays have 11. absDeltaX is a shared field used as the
   * loop counter, so its earlier value is lost.
   */
  private void loadMenu() {
    this.menuTitle = this.menuTitles[this.pendingAction];
    this.menuText = this.menuTexts[this.pendingAction];
    this.layoutType = 0;
    for (this.absDeltaX = 0; this.absDeltaX < 10; this.absDeltaX++) {
      this.bannerLines[this.absDeltaX] = null;
    }
    for (this.absDeltaX = 0; this.absDeltaX < 11; this.absDeltaX++) {
      this.buttonLabels[this.absDeltaX] = this.cellLabels[this.pendingAction][this.absDeltaX];
      this.buttonCodes[this.absDeltaX] = null;
      this.badgeCounts[this.absDeltaX] = 0;
    }
    // cursorPos is not reset, so the highlight advances from where it was to the next non-null
    // label.
    this.skipEmptyLines();
    this.compactMode = false;
    // Screen 1 blocks map-edge crossings and interactions until the menu closes.
    this.screenState = 1;
    this.playSound(this.openSound);
  }
  
  private void skipEmptyLines() {
    while (this.buttonLabels[this.cursorPos] == null && this.cursorPos < 11) {
      this.cursorPos++;
    }
  }

  private boolean tryMove() {
    // step marks how far the move got, for the error report
    int step = 0;
    try {
      if (this.aimMode == 4) {
        // Within the current map (slot 4), a null cell is free, and the player's own cell focusCol
        // always counts as free.
        if (this.cellData[4][this.posX][0] == null || this.posX == this.focusCol) {
          step = 5;
          this.curCell = this.posX;
          this.cellIndex = this.curCell;
          // This is the player's row in pieceTable: column 4 holds x, 5 holds y, 6 is set to 2 on
          // a move and -1 when stopped at a map edge, and 7 holds the direction. posX%7 and posX/7
          // give column and row, e.g. cell 23 is column 2, row 3.
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] = this.colOffsets[this.posX % 7];
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] = this.rowOffsets[this.posX / 7];
          step = 6;
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][6] = 2;
          this.pieceTable[this.cellIndexMap[4][this.focusCol]][7] = this.posY;
          // actionCode is the negated direction, e.g. -7 for down, matching the codes set at map
          // edges.
          this.actionCode = -this.posY;
          return true;
        }
        step = 7;
        // A non-empty first field with no cellIndexMap entry counts as an object. An empty string,
        // or a cell holding an indexed piece, just blocks the move.
        if (this.cellData[4][this.posX][0].length() > 0 && this.cellIndexMap[4][this.posX] < 0) {
          step = 8;
          // With avoidTouch the player steps onto the object cell instead of interacting. The
          // drawn position is then shifted 17 in x for vertical moves or 13 in y for horizontal
          // ones.
          if (this.avoidTouch) {
            this.curCell = this.posX;
            this.cellIndex = this.curCell;
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] = this.colOffsets[this.posX % 7];
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] = this.rowOffsets[this.posX / 7];
            step = 9;
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][6] = 2;
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][7] = this.posY;
            step = 10;
            this.actionCode = -this.posY;
            switch (this.actionCode) {
              case -7:
                this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] -= 17;
                break;
              case -5:
                this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] += 13;
                break;
              case -3:
                this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] -= 13;
                break;
              case -1:
                this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] += 17;
                break;
            }
            return true;
          }
          step = 11;
          this.interactCell = this.posX;
          // moveY doubles as the starting step number for tryAttackCell's error report.
          this.moveY = 10;
          this.tryAttackCell();
        }
        this.actionCode = 0;
        return false;
      }
      step = 1;
      // A move into a neighbouring map succeeds only onto a null cell; no interaction is attempted
      // there.
      if (this.cellData[this.aimMode][this.posX][0] == null) {
        step = 2;
        this.curCell = this.posX;
        this.cellIndex = this.curCell;
        this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] = this.colOffsets[this.posX % 7];
        this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] = this.rowOffsets[this.posX / 7];
        step = 3;
        // 1 (up) and 7 (down) shift y by one cell height; 3 (left) and 5 (right) shift x by one
        // cell width. The piece is thus placed one cell beyond the target coordinates in the
        // direction of travel.
        switch (this.aimMode) {
          case 1:
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] -= this.cellHeight;
            break;
          case 3:
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] -= this.cellWidth;
            break;
          case 5:
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][4] += this.cellWidth;
            break;
          case 7:
            this.pieceTable[this.cellIndexMap[4][this.focusCol]][5] += this.cellHeight;
            break;
        }
        step = 4;
        this.pieceTable[this.cellIndexMap[4][this.focusCol]][6] = 2;
        this.pieceTable[this.cellIndexMap[4][this.focusCol]][7] = this.posY;
        this.actionCode = -this.posY;
        return true;
      }
      return false;
    } catch (final Exception e) {
      // e.toString() starts with the exception class name; substring(10) drops the first ten
      // characters, which is the "java.lang." prefix for exceptions from that package. step shows
      // how far the move got, e.g. "#SG5" failed while writing the piece's x or y.
      this.logMessage("#SG"+step+','+this.posX+','+this.posY+','+e.toString().substring(10));
      return false;
    }
  }
  
  private void tryAttackCell() {
    // step marks how far the attempt got, for the error report
    int step = this.moveY;
    try {
      // By operator precedence this returns when the screen is neither 0 nor 4, when the target is
      // the player's own cell, or during a battle with flagToggle set when the target's
      // cellIndexMap entry is above -10.
      if ((this.screenState != MODE_SHOW_MAIN) && this.screenState != MODE_SHOW_BROAD || this.interactCell == this.focusCol || this.battleFlag > 0 && this.flagToggle && this.cellIndexMap[4][this.interactCell] > -10) {
        return;
      }
      step++;
      // Only a cell whose first field is 'a' followed by a letter from 'a' to 'k' opens the
      // interaction menu. The second letter lands in directionChar as a side effect of the test.
      // Any other cell is reported with "d <cell>".
      if (this.cellData[4][this.interactCell][0].charAt(0) != 'a' || (this.directionChar = this.cellData[4][this.interactCell][0].charAt(1)) < 'a' || this.directionChar > 'k') {
        this.setMessage("d "+this.interactCell+"\n");
        return;
      }
      step++;
      // With pendingMode 0 and field 8 equal to hintCode, the menu is skipped and "d <cell> 8" is
      // sent at once.
      if (this.pendingMode != 0 || this.cellData[4][this.interactCell][8] == null || !this.cellData[4][this.interactCell][8].equals(this.hintCode)) {
        step++;
        // Set before loadMenu, because menu 4's selections send "d <anchorCell> ..." from
        // handleMenuSelect.
        this.anchorCell = this.interactCell;
        this.pendingAction = 4;
        step++;
        this.loadMenu();
        step++;
        if (this.cellData[4][this.anchorCell][8] != null) {
          this.menuTitle = this.cellData[4][this.anchorCell][8];
        }
        // interactCell and moveY are reused as the columns of the object and the player. After
        // this call they no longer hold the target cell and the step seed.
        this.interactCell = this.anchorCell % 7;
        this.moveY = this.curCell % 7;
        step++;
        // This turns the object to face the player: 3 when the object is right of the player, 5
        // when left, 1 when in the same column and lower. When it is in the same column and
        // higher, cellFlags stays unchanged.
        if (this.interactCell > this.moveY) {
          this.cellFlags[4][this.anchorCell] = 3;
        } else if (this.interactCell < this.moveY) {
          this.cellFlags[4][this.anchorCell] = 5;
        } else if (this.anchorCell / 7 > this.curCell / 7) {
          this.cellFlags[4][this.anchorCell] = 1;
        }
        return;
      }
      this.setMessage("d "+this.interactCell+" 8\n");
      return;
    } catch (final Exception e) {
      this.logMessage("#SH"+step+','+this.interactCell+','+e.toString().substring(10));
    }
  }
  
  private void handleMenuSelect() {
    // eventCode records the button offset by 1200; handleChatKey uses 1300.
    this.eventCode = this.highlightButton+1200;
    switch (this.highlightButton) {
      // Button 11 closes the menu. "n" is sent only when no menu action is pending, and never
      // during an alert.
      case 11:
        if (this.pendingAction == -1) {
          if (this.alertLevel > 0) {
            return;
          }
          this.setMessage("n\n");
        }
        this.screenState = MODE_SHOW_MAIN;
        return;
    }
    if (this.buttonLabels[this.highlightButton] == null) {
      return;
    }
    this.cursorPos = this.highlightButton;
    switch (this.pendingAction) {
      case 1:
        switch (this.highlightButton) {
          case 6:
            this.disconnect();
            this.label = "";
            this.activity.postShowLogin();
            break;
          case 9:
            this.setMessage("z\n");
            break;
        }
        break;
      case 2:
        // commandTexts entries are appended with no newline added, unlike the fixed commands.
        this.setMessage("3 "+this.commandTexts[this.highlightButton]);
        break;
      case 3:
        this.setMessage("0 "+this.commandTexts[this.highlightButton]);
        break;
      case 4:
        this.setMessage("d "+this.anchorCell+' '+this.commandTexts[this.highlightButton]);
        break;
      case 5:
        this.setMessage("7 "+this.commandTexts[this.highlightButton]);
        break;
      case 6:
        // Buttons 0–3 open the menus with those numbers. 4 enters screen 4 with selectMode 4, 6
        // opens menu 5, and 8 enters screen 3 with the offsets reset.
        switch (this.highlightButton) {
          case 0:
          case 1:
          case 2:
          case 3:
            this.pendingAction = this.highlightButton;
            this.loadMenu();
            break;
          case 4:
            this.selectMode = 4;
            this.screenState = MODE_SHOW_BROAD;
            break;
          case 6:
            this.pendingAction = 5;
            this.loadMenu();
            break;
          case 8:
            this.screenState = MODE_SHOW_LMAP;
            this.offsetX = 0;
            this.offsetY = 0;
            break;
        }
        break;
      case 7:
        this.setMessage("f 1"+this.highlightButton+"\n");
        break;
      case 8:
        this.setMessage("g "+this.commandTexts[this.highlightButton]);
        break;
      case 9:
        this.setMessage("f 2"+this.highlightButton+"\n");
        break;
      case 10:
        switch (this.highlightButton) {
          case 1:
            this.pendingAction = 1;
            this.loadMenu();
            break;
          case 2:
            // vibrateMode cycles 0→1→2→3→0, and any other value restarts at 1. Each setting writes
            // its label into both buttonLabels and cellLabels[10], so reopening the menu shows the
            // current state.
            switch (this.vibrateMode) {
              case 1:
                this.vibrateMode = 2;
                this.activity.vibrateMode = 2;
                this.buttonLabels[2] = "私聊震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
              case 2:
                this.vibrateMode = 3;
                this.activity.vibrateMode = 3;
                this.buttonLabels[2] = "不震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
              case 3:
                this.vibrateMode = 0;
                this.activity.vibrateMode = 0;
                this.buttonLabels[2] = "全部震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
              default:
                this.vibrateMode = 1;
                this.activity.vibrateMode = 1;
                this.buttonLabels[2] = "战斗震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
            }
            this.activity.saveSettings();
            break;
          case 3:
            if (this.soundOn) {
              this.soundOn = false;
              this.activity.soundOn = false;
              this.toastText = "关闭音效";
              this.buttonLabels[3] = "音效 X";
              this.cellLabels[10][3] = this.buttonLabels[3];
            } else {
              this.soundOn = true;
              this.activity.soundOn = true;
              this.toastText = "打开音效";
              this.buttonLabels[3] = "音效";
              this.cellLabels[10][3] = this.buttonLabels[3];
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 4:
            if (this.musicOn) {
              this.musicOn = false;
              this.activity.musicOn = false;
              this.toastText = "音乐已关闭";
              this.menuText = this.toastText;
              this.buttonLabels[4] = "音乐 X";
              this.cellLabels[10][4] = this.buttonLabels[4];
              // Only the player for the current mode is paused or resumed: the alternate one
              // during a battle.
              if (this.battleFlag > 0) {
                this.altBgmPlayer.pause();
              } else {
                this.musicPlayer.pause();
              }
            } else {
              this.musicOn = true;
              this.activity.musicOn = true;
              this.toastText = "音乐已打开";
              this.menuText = this.toastText;
              this.buttonLabels[4] = "音乐";
              this.cellLabels[10][4] = this.buttonLabels[4];
              if (this.battleFlag > 0) {
                this.altBgmPlayer.start();
              } else {
                this.musicPlayer.start();
              }
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 5:
            if (this.fastMove) {
              this.fastMove = false;
              this.activity.fastMoveOn = false;
              this.toastText = "按钮为普通移动，长按屏幕空白处速移";
              this.menuText = this.toastText;
              this.buttonLabels[5] = "速移 X";
              this.cellLabels[10][5] = this.buttonLabels[5];
            } else {
              this.fastMove = true;
              this.activity.fastMoveOn = true;
              this.toastText = "按钮为速移，按屏幕空白处普通移动";
              this.menuText = this.toastText;
              this.buttonLabels[5] = "速移";
              this.cellLabels[10][5] = this.buttonLabels[5];
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 6:
            if (this.avoidTouch) {
              this.avoidTouch = false;
              this.activity.avoidTouchOn = false;
              this.toastText = "人物走动时碰到物品进入交互操作";
              this.menuText = this.toastText;
              this.buttonLabels[6] = "避碰 X";
              this.cellLabels[10][6] = this.buttonLabels[6];
            } else {
              this.avoidTouch = true;
              this.activity.avoidTouchOn = true;
              this.toastText = "人物走动时碰到物品绕过，不进入交互操作";
              this.menuText = this.toastText;
              this.buttonLabels[6] = "避碰";
              this.cellLabels[10][6] = this.buttonLabels[6];
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 7:
            // textSize is compared before updateTextMetrics recomputes it. fontStep rises until
            // fontMax is reached, then wraps to 0.
            if (this.textSize < this.fontMax) {
              this.activity.fontStep++;
              this.buttonLabels[7] = "字体+"+this.activity.fontStep;
            } else {
              this.activity.fontStep = 0;
              this.buttonLabels[7] = "字体";
            }
            this.updateTextMetrics();
            this.cellLabels[10][7] = this.buttonLabels[7];
            this.activity.saveSettings();
            break;
          case 8:
            // Orientation cycles 1→2→0→1; any other value goes to 1.
            switch (this.activity.orientationMode) {
              case 1:
                this.activity.setOrientation(2);
                this.buttonLabels[8] = "屏向 横";
                this.cellLabels[10][8] = this.buttonLabels[8];
                break;
              case 2:
                this.activity.setOrientation(0);
                this.buttonLabels[8] = "屏向 无";
                this.cellLabels[10][8] = this.buttonLabels[8];
                break;
              default:
                this.activity.setOrientation(1);
                this.buttonLabels[8] = "屏向 纵";
                this.cellLabels[10][8] = this.buttonLabels[8];
                break;
            }
            break;
          case 9:
            // panelType cycles 0→1→2→0.
            switch (this.panelType) {
              case 1:
                this.panelType = 2;
                this.activity.panelType = 2;
                this.buttonLabels[9] = "界面极简";
                this.cellLabels[10][9] = this.buttonLabels[9];
                break;
              case 2:
                this.panelType = 0;
                this.activity.panelType = 0;
                this.buttonLabels[9] = "界面完整";
                this.cellLabels[10][9] = this.buttonLabels[9];
                break;
              default:
                this.panelType = 1;
                this.activity.panelType = 1;
                this.buttonLabels[9] = "界面精简";
                this.cellLabels[10][9] = this.buttonLabels[9];
                break;
            }
            this.activity.saveSettings();
            break;
        }
        break;
      case 11:
        // Button order does not follow the command digits: button 3 sends "0 5" and button 6 sends
        // "0 4". Button 7 opens settings with the cursor on entry 4.
        switch (this.highlightButton) {
          case 0:
            this.setMessage("0 1\n");
            break;
          case 1:
            this.setMessage("0 2\n");
            break;
          case 2:
            this.setMessage("0 3\n");
            break;
          case 3:
            this.setMessage("0 5\n");
            break;
          case 4:
            this.setMessage("0 6\n");
            break;
          case 5:
            this.setMessage("0 8\n");
            break;
          case 6:
            this.setMessage("0 4\n");
            break;
          case 7:
            this.pendingAction = 10;
            this.cursorPos = 4;
            this.loadMenu();
            break;
          case 8:
            this.setMessage("0 9\n");
            break;
          case 9:
            this.setMessage("0 y\n");
            break;
        }
        break;
      case 12:
        switch (this.highlightButton) {
          case 2:
            this.setMessage("h 1 "+this.hintText+"\n");
            break;
          case 5:
            // Nothing is sent here. chatLine is staged with sendPending set, then postShowChatInput
            // is posted to the activity.
            this.chatLine = "h 0 "+this.hintText+"\n";
            this.inputPrompt = "私聊 => "+this.hintText;
            this.sendPending = true;
            this.activity.postShowChatInput();
            break;
          case 8:
            this.setMessage("h 2 "+this.hintText+"\n");
            break;
        }
        break;
      default:
        // Menus without their own case send the raw command text.
        this.setMessage(this.commandTexts[this.highlightButton]);
        return;
    }
  }

  private void handleChatKey() {
    this.eventCode = this.highlightButton+1300;
    switch (this.highlightButton) {
      case 0:
        // Chat history is chatLines[selectedSlot], a ring of historyLength lines indexed by
        // chatIndex.
        this.chatLine2 = this.chatLines[this.selectedSlot][this.chatIndex];
        this.absDeltaX = this.chatLine2.indexOf("http://");
        if (this.absDeltaX == -1) {
          this.absDeltaX = this.chatLine2.indexOf("www.");
        }
        if (this.absDeltaX == -1) {
          // no link: look for a player name in parentheses
          this.absDeltaX = this.chatLine2.lastIndexOf("(");
          if (this.absDeltaX != -1) {
            // The name lies between the last '(' and the last ')' and is used only if ')' comes
            // later, e.g. "x (ab)" gives "ab".
            this.absDeltaY = this.chatLine2.lastIndexOf(")");
            if (this.absDeltaY != -1 && this.absDeltaY > this.absDeltaX) {
              this.hintText = this.chatLine2.substring(this.absDeltaX+1, this.absDeltaY);
              this.activity.clipboardManager.setText(this.hintText);
              this.pendingAction = 12;
              this.loadMenu();
              this.menuTitle = "玩家 "+this.hintText;
              return;
            }
          }
        } else {
          this.absDeltaY = this.chatLine2.indexOf(' ', this.absDeltaX);
          if (this.absDeltaY == -1) {
            this.chatLine2 = this.chatLine2.substring(this.absDeltaX);
          } else {
            this.chatLine2 = this.chatLine2.substring(this.absDeltaX, this.absDeltaY);
          }
          this.activity.clipboardManager.setText(this.chatLine2);
          this.toastText = "已复制 "+this.chatLine2;
          this.messageTime = this.frameCounter+20;
        }
        return;
      case 1:
      case 14:
        this.absDeltaX = this.chatIndex;
        // This steps back to the previous non-empty line, wrapping from 0 to historyLength-1.
        // Stopping at the start index keeps an all-empty history from looping forever.
        do {
          if (this.chatIndex == 0) {
            this.chatIndex = this.historyLength-1;
          } else {
            this.chatIndex--;
          }
        } while (this.chatLines[this.selectedSlot][this.chatIndex].length() == 0 && this.chatIndex != this.absDeltaX);
        return;
      case 2:
        this.absDeltaX = this.chatIndex;
        // This moves back three places before skipping empties: 10 ends on 7, while 1 drops to -1
        // and wraps to historyLength-1.
        this.chatIndex -= 2;
        do {
          if (this.chatIndex <= 0) {
            this.chatIndex = this.historyLength-1;
          } else {
            this.chatIndex--;
          }
        } while (this.chatLines[this.selectedSlot][this.chatIndex].length() == 0 && this.chatIndex != absDeltaX);
        return;
      case 3:
      case 16:
        this.selectedSlot--;
        if (this.selectedSlot < 0) {
          this.selectedSlot = this.slotCount-1;
        }
        // Viewing a channel clears its dirty flag and restores its saved position from cellStates.
        this.channelDirty[this.selectedSlot] = false;
        this.chatIndex = this.cellStates[this.selectedSlot];
        return;
      case 4:
      case 9:
      case 12:
        if (this.alertLevel > 0) {
          return;
        }
        // Slot 1 replies to the selected line by index. Slots above 1 stage input for that
        // channel, and slot 0 does nothing.
        if (this.selectedSlot == 1) {
          if (this.chatLines[this.selectedSlot][this.chatIndex].length() > 0) {
            this.chatLine = "b "+this.chatIndex+"\n";
            this.inputPrompt = "回复 => "+this.chatLines[this.selectedSlot][this.chatIndex];
            this.sendPending = true;
            this.activity.postShowChatInput();
          }
          return;
        }
        if (this.selectedSlot > 0) {
          this.chatLine = "c "+this.selectedSlot+"\n";
          this.inputPrompt = this.chatNames[this.selectedSlot];
          this.sendPending = true;
          this.activity.postShowChatInput();
          return;
        }
        return;
      case 5:
      case 17:
        this.selectedSlot++;
        if (this.selectedSlot == this.slotCount) {
          this.selectedSlot = 0;
        }
        this.channelDirty[this.selectedSlot] = false;
      // Buttons 5 and 17 fall through here, so the new channel's saved position is restored too.
      case 8:
        this.chatIndex = this.cellStates[this.selectedSlot];
        return;
      case 7:
      case 15:
        this.absDeltaX = this.chatIndex;
        do {
          // This is the forward scan, wrapping from historyLength-1 to 0.
          if (this.chatIndex == this.historyLength-1) {
            this.chatIndex = 0;
          } else {
            this.chatIndex++;
          }
        } while (this.chatLines[this.selectedSlot][this.chatIndex].length() == 0 && this.chatIndex != this.absDeltaX);
        return;
      default:
        this.screenState = MODE_SHOW_MAIN;
        return;
    }
  }



    private int layoutLeft;
    private int layoutTop;
    private int layoutRight;
    private int layoutBottom;

    private int screenState = MODE_SHOW_MAIN;

    /**
     * Values of screenState. Screen 1 has no constant and appears as a literal in the handlers.
     */
    private static final int MODE_SHOW_MAIN=0;
    private static final int MODE_SET_CHAT=2;

    private static final int MODE_SHOW_LMAP=3;
    private static final int MODE_SHOW_BROAD=4;
    private static final int MODE_SET_BROAD=5;

    private int interactStep;

    // 音效池
    private SoundPool soundPool;

    /**
     * Resets touch tracking; -1 in downX, downY and highlightButton marks no press in progress.
     */
    private void clearTouchState() {
        highlightButton = -1;
        actionCode = 0;
        pressedKey = 0;
        escapeTick = 0;
        downX = -1;
        downY = -1;
    }

    /**
     * Handles the end of a touch, using the down position and the delta to tell a tap from a
     * swipe.
     */
    private void onTapAction() {
        // eventCode packs screen and button: screenState 3 with button 5 gives 2305. A tap
        // multiplies it to 23050, so taps and swipes give different codes.
        eventCode = 2000 + screenState * 100 + highlightButton;

        absDeltaX = Math.abs(deltaX);
        absDeltaY = Math.abs(deltaY);

        // A move shorter than cellSize on both axes counts as a tap. Anything else falls to the
        // swipe branch, where at least one axis reached cellSize.
        if (absDeltaX < cellSize && absDeltaY < cellSize) {
            // 点击
            eventCode *= 10;
            if (connectionState == 2) {
                switch (screenState) {
                    case 1:
                        if (highlightButton >= 0 && highlightButton < 12) {
                            try {
                                // A failure in handleMenuSelect is logged with the pending action
                                // and button instead of propagating; the log drops the first 10
                                // characters of the exception text.
                                handleMenuSelect();
                            } catch (Exception e) {
                                logMessage("#CTPmenu-" + pendingAction + "," + highlightButton + "," + e.toString().substring(10));
                            }
                        }
                        break;
                    case MODE_SET_CHAT:
                        // The top strip of height tabHeight picks a slot, clears its channelDirty
                        // flag and restores its saved position from cellStates.
                        if (downY < tabHeight) {
                            if (highlightButton >= 0 && highlightButton < slotCount) {
                                selectedSlot = highlightButton;
                                channelDirty[selectedSlot] = false;
                                chatIndex = cellStates[selectedSlot];
                            }
                        } else if (downY > baseLine - buttonSize) {
                            if (downX < buttonSize) {
                                highlightButton = 12;
                                handleChatKey();
                            } else if (downX > boardRight - buttonSize) {
                                screenState = MODE_SHOW_MAIN;
                            } else if (downX > centerX2 - buttonSize / 2 && downX < centerX2 + buttonSize / 2) {
                                highlightButton = 0;
                                handleChatKey();
                            }
                        } else if (downX > 0) {
                            if (downY > centerY) {
                                highlightButton = 15;
                                handleChatKey();
                            } else {
                                highlightButton = 14;
                                handleChatKey();
                            }
                        }
                        break;
                    case MODE_SHOW_LMAP:
                        switch (highlightButton) {
                            case 3:
                                emoteId = 1;
                                setMessage("2\n");
                                break;
                            case 4:
                                emoteId = 3;
                                setMessage("4\n");
                                break;
                            case 5:
                                emoteId = 7;
                                setMessage("8\n");
                                break;
                            case 6:
                                emoteId = 5;
                                setMessage("6\n");
                                break;
                            case 20:
                                screenState = MODE_SHOW_MAIN;
                                break;
                            default:
                                // 按点击落在屏幕对角线划分的哪一块来平移地图
                                absDeltaX = downX * 1000 / boardRight;

                                // Below the main diagonal and above the anti-diagonal is the left
                                // wedge; below both is the bottom wedge.
                                if (absDeltaX < downY * 1000 / baseLine) {
                                    if (absDeltaX < (baseLine - downY) * 1000 / baseLine) {
                                        offsetX -= boardRight / 30;
                                    } else {
                                        offsetY += baseLine / 30;
                                    }
                                } else if (absDeltaX > (baseLine - downY) * 1000 / baseLine) {
                                    offsetX += boardRight / 30;
                                } else {
                                    offsetY -= baseLine / 30;
                                }
                                break;
                        }
                        break;
                    case MODE_SHOW_BROAD:
                        // The range check comes before the cellData access, so out-of-range
                        // buttons never index the array. A null or empty first entry counts as an
                        // empty cell.
                        if (highlightButton >= 0 && highlightButton <= 48 && cellData[pendingMode][highlightButton][0] != null && cellData[pendingMode][highlightButton][0].length() > 0) {
                            // While gameStarted, a choice is answered with both indexes and the
                            // screen returns to returnState. Otherwise page 4 attacks the cell and
                            // other pages send an "e" request.
                            if (gameStarted) {
                                alertLevel = 0;
                                setMessage(pendingMode + " " + highlightButton + "\n");
                                gameStarted = false;
                                screenState = returnState;
                            } else if (pendingMode == 4) {
                                interactCell = highlightButton;
                                interactStep = 0;
                                tryAttackCell();
                            } else {
                                setMessage("e " + pendingMode + " " + highlightButton + "\n");
                            }
                        } else if (gameStarted) {
                            alertLevel = 0;
                            setMessage("n\n");
                            gameStarted = false;
                            screenState = returnState;
                        } else {
                            screenState = MODE_SHOW_MAIN;
                        }
                        break;
                    case MODE_SET_BROAD:
                        // The screen is left before the switch, so any tap closes it, even on a
                        // button with no message or a failed condition.
                        screenState = MODE_SHOW_MAIN;
                        switch (highlightButton) {
                            case 0:
                                setMessage("3 2\n");
                                break;
                            case 1:
                                setMessage("7 2\n");
                                break;
                            case 2:
                                setMessage("3 4\n");
                                break;
                            case 3:
                                setMessage("7 4\n");
                                break;
                            case 4:
                                setMessage("3 6\n");
                                break;
                            case 5:
                                setMessage("7 6\n");
                                break;
                            case 6:
                                setMessage("3 8\n");
                                break;
                            case 7:
                                setMessage("7 8\n");
                                break;
                            case 8:
                                setMessage("0 7\n");
                                break;
                            case 9:
                                setMessage("0 8\n");
                                break;
                            case 10:
                                if (handCards[4] == -1) {
                                    setMessage("3 1\n");
                                }
                                break;
                            case 11:
                                if (handCards[4] == 1 || colorBlack) {
                                    setMessage("3 7\n");
                                }
                                break;
                        }
                        break;
                    default:
                        switch (highlightButton) {
                            case 0:
                                showStatus();
                                break;
                            case 1:
                                setMessage("0 4\n");
                                break;
                            case 2:
                                if (battleFlag > 0) {
                                    setMessage("f 6\n");
                                } else {
                                    setMessage("0 6\n");
                                }
                                break;
                            case 3:
                                emoteId = 1;
                                setMessage("2\n");
                                break;
                            case 4:
                                emoteId = 3;
                                setMessage("4\n");
                                break;
                            case 5:
                                emoteId = 7;
                                setMessage("8\n");
                                break;
                            case 6:
                                emoteId = 5;
                                setMessage("6\n");
                                break;
                            case 7:
                                pendingMode = 4;
                                screenState = MODE_SHOW_BROAD;
                                break;
                            case 8:
                                pendingAction = 10;
                                cursorPos = 4;
                                loadMenu();
                                break;
                            case 9:
                                screenState = MODE_SHOW_LMAP;
                                offsetX = 0;
                                offsetY = 0;
                                break;
                            case 10:
                                // Only the first matching condition sends. askedFlag and flagQ are
                                // cleared after use, so the next tap falls through to the next
                                // condition.
                                if (battleFlag == 1) {
                                    if (dirty) {
                                        setMessage("f 1\n");
                                    } else {
                                        setMessage("f 2\n");
                                    }
                                } else if (askedFlag) {
                                    setMessage("h\n");
                                    askedFlag = false;
                                } else if (flagQ) {
                                    setMessage("h 9\n");
                                    flagQ = false;
                                } else if (chatMessage != null) {
                                    setMessage("01\n");
                                }
                                break;
                            case 11:
                                screenState = MODE_SET_CHAT;
                                chatIndex = cellStates[selectedSlot];
                                break;
                            case 12:
                                //命令
                                if (battleFlag == 1) {
                                    if (drawnFlag) {
                                        drawnFlag = false;
                                    } else {
                                        drawnFlag = true;
                                    }
                                } else if (autoMode) {
                                    setMessage("0 n\n");
                                } else {
                                    screenState = MODE_SET_BROAD;
                                }
                                break;
                            case 13:
                                // Slot 1 is never used as a target here; it is replaced by slot 5,
                                // and selectedSlot keeps the new value.
                                if (selectedSlot == 1) {
                                    selectedSlot = 5;
                                }
                                chatLine = "c " + selectedSlot + "\n";
                                inputPrompt = chatNames[selectedSlot];
                                sendPending = true;
                                activity.postShowChatInput();
                                break;
                            case 14:
                                // A reply needs a non-empty line at the current position of slot
                                // 1.
                                if (chatLines[1][cellStates[1]].length() > 0) {
                                    chatLine = "b " + cellStates[1] + "\n";
                                    inputPrompt = "回复 => " + chatLines[1][cellStates[1]];
                                    sendPending = true;
                                    activity.postShowChatInput();
                                }
                                break;
                            case 15:
                                pendingAction = 8;
                                loadMenu();
                                break;
                            case 17:
                                if (hintText2 != null) {
                                    setMessage("f 7\n");
                                }
                                break;
                            default:
                                if (drawnFlag) {
                                    // The suffix is appended as text. Button 53 sends "f 13", and
                                    // button 63 sends "f 23" since 63 + 20 - 60 = 23.
                                    if (highlightButton >= 60) {
                                        setMessage("f " + (highlightButton + 20 - 60) + "\n");
                                    } else if (highlightButton >= 50) {
                                        setMessage("f 1" + (highlightButton - 50) + "\n");
                                    }
                                } else if (pressedKey > 0) {
                                    // pressedKey is compared as a frameCounter value, so the emote
                                    // only fires after more than two frames. pressedKey is cleared
                                    // either way, so one press acts at most once.
                                    if (frameCounter - pressedKey > 2) {
                                        switch (iconIndex) {
                                            case 6:
                                                emoteId = 5;
                                                setMessage("6\n");
                                                break;
                                            case 3:
                                                emoteId = 1;
                                                setMessage("2\n");
                                                break;
                                            case 5:
                                                emoteId = 7;
                                                setMessage("8\n");
                                                break;
                                            case 4:
                                                emoteId = 3;
                                                setMessage("4\n");
                                                break;

                                        }
                                    }
                                    pressedKey = 0;
                                }
                                break;
                        }
                        break;
                }
            } else if (downX > centerX2) {
                disconnect();
                activity.quitGame();
            } else {
                connect();
            }
        } else {
            // 滑动
            switch (screenState) {
                // Swipes on the main screen act only on buttons 0, 9, 12, 13, 14 and 16. The axis
                // picks the action: vertical when absDeltaX < cellSize, horizontal when absDeltaY
                // < cellSize, diagonal otherwise.
                case MODE_SHOW_MAIN:
                    switch (highlightButton) {
                        case 0:
                            if (absDeltaX < cellSize) {
                                setMessage("0 4\n");
                            } else if (absDeltaY < cellSize) {
                                pendingAction = 8;
                                loadMenu();
                            } else {
                                pendingMode = 4;
                                screenState = MODE_SHOW_BROAD;
                            }
                            break;
                        case 9:
                            if (absDeltaX < cellSize) {
                                if (battleFlag > 0) {
                                    setMessage("f 6\n");
                                } else {
                                    setMessage("0 6\n");
                                }
                            } else if (absDeltaY < cellSize) {
                                // Same priority order as tapping button 10.
                                if (battleFlag == 1) {
                                    if (dirty) {
                                        setMessage("f 1\n");
                                    } else {
                                        setMessage("f 2\n");
                                    }
                                } else if (askedFlag) {
                                    setMessage("h\n");
                                    askedFlag = false;
                                } else if (flagQ) {
                                    setMessage("h 9\n");
                                    flagQ = false;
                                } else if (chatMessage != null) {
                                    setMessage("01\n");
                                }
                            } else {
                                pendingAction = 10;
                                cursorPos = 4;
                                loadMenu();
                            }
                            break;
                        case 12:
                            if (absDeltaX < cellSize) {
                                // Directional swipes need at least buttonSize of travel along
                                // their axis and act only when battleFlag is 0.
                                if (absDeltaY >= buttonSize) {
                                    if (deltaY > 0) {
                                        if (battleFlag == 0) {
                                            emoteId = 7;
                                            setMessage("8 1\n");
                                        }
                                    } else if (battleFlag == 0) {
                                        emoteId = 1;
                                        setMessage("2 1\n");
                                    }
                                }
                            } else if (absDeltaY < cellSize && absDeltaX >= buttonSize) {
                                if (deltaX > 0) {
                                    if (battleFlag == 0) {
                                        emoteId = 5;
                                        setMessage("6 1\n");
                                    }
                                } else if (battleFlag == 0) {
                                    emoteId = 3;
                                    setMessage("4 1\n");
                                }
                            }
                            break;
                        case 13:
                            if (absDeltaX < cellSize) {
                                selectedSlot = 5;
                            } else if (absDeltaY < cellSize) {
                                selectedSlot = 4;
                            } else {
                                selectedSlot = 3;
                            }
                            chatLine = "c " + selectedSlot + "\n";
                            inputPrompt = chatNames[selectedSlot];
                            sendPending = true;
                            activity.postShowChatInput();
                            break;
                        case 14:
                            if (absDeltaX < cellSize) {
                                setMessage("0 81\n");
                            } else {
                                if (absDeltaY < cellSize) {
                                    selectedSlot = 2;
                                } else {
                                    selectedSlot = 6;
                                }
                                chatLine = "c " + selectedSlot + "\n";
                                inputPrompt = chatNames[selectedSlot];
                                sendPending = true;
                                activity.postShowChatInput();
                            }
                            break;
                        case 16:
                            if (absDeltaX >= cellSize) {
                                // 由滑动方向得到 0~5 的序号
                                if (absDeltaY < cellSize) {
                                    // The left column maps to 0, 1, 2 from up to down and the
                                    // right column to 3, 4, 5; a purely horizontal swipe picks the
                                    // middle row. The message carries the index plus one (1..6)
                                    // and is sent only when cellLabels[8] has an entry at that
                                    // index.
                                    if (deltaX < 0) {
                                        absDeltaX = 1;
                                    } else {
                                        absDeltaX = 4;
                                    }
                                } else if (deltaY < 0) {
                                    if (deltaX < 0) {
                                        absDeltaX = 0;
                                    } else {
                                        absDeltaX = 3;
                                    }
                                } else if (deltaX < 0) {
                                    absDeltaX = 2;
                                } else {
                                    absDeltaX = 5;
                                }
                                if (cellLabels[8][absDeltaX] != null) {
                                    setMessage("g " + (absDeltaX + 1) + "\n");
                                }
                            }
                            break;
                    }
                    break;
                case MODE_SET_CHAT:
                    if (absDeltaX < cellSize) {
                        // Swipe length becomes half-centerY units. With centerY 400, a 150-pixel
                        // swipe gives 0 and is ignored, 250 gives 1 (key 15 or 14), and 450 gives
                        // 2 (key 8 or 2).
                        absDeltaY = absDeltaY * 2 / centerY;
                        if (absDeltaY > 0) {
                            if (deltaY > 0) {
                                if (absDeltaY > 1) {
                                    highlightButton = 8;
                                } else {
                                    highlightButton = 15;
                                }
                            } else if (absDeltaY > 1) {
                                highlightButton = 2;
                            } else {
                                highlightButton = 14;
                            }
                            handleChatKey();
                        }
                    } else if (absDeltaY < cellSize) {
                        // Any horizontal swipe of at least half centerX2 counts, since only the
                        // nonzero test is used.
                        absDeltaX = absDeltaX * 2 / centerX2;
                        if (absDeltaX > 0) {
                            if (deltaX > 0) {
                                highlightButton = 17;
                            } else {
                                highlightButton = 16;
                            }
                            handleChatKey();
                        }
                    } else if (deltaY < 0 && deltaX > 0) {
                        screenState = MODE_SHOW_MAIN;
                    }
                    break;
                case MODE_SHOW_BROAD:
                    // 在 3x3 的页面格中移动
                    if (absDeltaX < cellSize) {
                        // pendingMode is read as row pendingMode / 3 and column pendingMode % 3
                        // over 0..8. Each move checks its row and column limits first, so it never
                        // leaves the grid. Diagonals add or subtract 4 or 2: for example, 4 moved
                        // down-right becomes 8, and 2 moved down-left becomes 4.
                        if (deltaY > 0) {
                            if (pendingMode < 6) {
                                pendingMode += 3;
                            }
                        } else if (pendingMode > 2) {
                            pendingMode -= 3;
                        }
                    } else if (absDeltaY < cellSize) {
                        if (deltaX > 0) {
                            if (pendingMode % 3 < 2) {
                                ++pendingMode;
                            }
                        } else if (pendingMode % 3 > 0) {
                            --pendingMode;
                        }
                    } else if (deltaY > 0) {
                        if (deltaX > 0) {
                            if (pendingMode < 6 && pendingMode % 3 < 2) {
                                pendingMode += 4;
                            }
                        } else if (pendingMode < 6 && pendingMode % 3 > 0) {
                            pendingMode += 2;
                        }
                    } else if (deltaX > 0) {
                        if (pendingMode > 2 && pendingMode % 3 < 2) {
                            pendingMode -= 2;
                        }
                    } else if (pendingMode > 2 && pendingMode % 3 > 0) {
                        pendingMode -= 4;
                    }
                    break;
            }
        }

    }

    /**
     * Handles the command key held in highlightButton according to the current screen.
     */
    private void handleCommand() {
        // Key codes are 9000 plus the button; screen 4 and the default branch overwrite this with
        // their own base.
        eventCode = 9000 + highlightButton;

        if (connectionState == 2) {
            // Key 13 always ends in menu 1 unless alertLevel blocks it. In screen 1, "n" is sent
            // only with no pending action. From a started game, two "n" lines are sent when
            // returnState is 1.
            if (highlightButton == 13) {
                if (screenState == 1) {
                    if (pendingAction == -1) {
                        if (alertLevel > 0) {
                            return;
                        }
                        setMessage("n\n");
                    }
                } else {
                    if (gameStarted) {
                        if (alertLevel > 0) {
                            return;
                        }
                        if (returnState == 1) {
                            setMessage("n\nn\n");
                        } else {
                            setMessage("n\n");
                        }
                        gameStarted = false;
                    }
                }
                pendingAction = 1;
                loadMenu();
            } else if (screenState == 1) {
                if (highlightButton >= 14 && highlightButton <= 17) {
                    // absDeltaX is reused as the candidate cursor index; cursorPos changes only if
                    // the final candidate passes the check below.
                    absDeltaX = cursorPos;
                    switch (highlightButton) {
                        case 14:
                            // Inside a do-while, continue jumps to the loop test, so a candidate
                            // that has a label ends the loop at once.
                            do {
                                // In compact mode, entries 0..4 form a list. From above 8, up goes
                                // to 4, and stepping below 0 wraps to 9 before nextIndex is
                                // applied.
                                if (compactMode) {
                                    if (absDeltaX > 8) {
                                        absDeltaX = 4;
                                    } else {
                                        absDeltaX -= 1;
                                    }

                                    if (absDeltaX < 0) {
                                        absDeltaX = 9;
                                        absDeltaY = 3;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // Otherwise buttonLabels is read as 4 rows of 3: move one row
                                    // up, wrapping row 0 to row 3, and keep the column. From
                                    // cursorPos 1 the candidate is 10.
                                    absDeltaY = cursorPos / 3 - 1;
                                    if (absDeltaY < 0) {
                                        absDeltaY = 3;
                                    }
                                    absDeltaX = absDeltaY * 3 + cursorPos % 3;
                                    if (buttonLabels[absDeltaX] != null) {
                                        continue;
                                    }
                                    // An unlabelled third column steps back with previousIndex;
                                    // other unlabelled cells step forward with nextIndex.
                                    if (absDeltaX % 3 == 2) {
                                        absDeltaX = previousIndex(absDeltaX);
                                        continue;
                                    }
                                }

                                absDeltaX = nextIndex(absDeltaX);

                            } while (buttonLabels[absDeltaX] == null);
                            break;
                        case 15:
                            do {
                                if (compactMode) {
                                    // Compact down: from above 8 it goes to 0, and stepping onto 5
                                    // jumps to 9 and then through nextIndex.
                                    if (absDeltaX > 8) {
                                        absDeltaX = 0;
                                    } else {
                                        absDeltaX += 1;
                                    }

                                    if (absDeltaX == 5) {
                                        absDeltaX = 9;
                                        absDeltaY = 3;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // Moving a row down wraps row 3 to row 0; from cursorPos 10
                                    // the candidate is 1.
                                    absDeltaY = cursorPos / 3 + 1;
                                    if (absDeltaY > 3) {
                                        absDeltaY = 0;
                                    }
                                    absDeltaX = absDeltaY * 3 + cursorPos % 3;

                                    if (buttonLabels[absDeltaX] != null) {
                                        continue;
                                    }
                                    if (absDeltaX % 3 == 2) {
                                        absDeltaX = previousIndex(absDeltaX);
                                        continue;
                                    }
                                }

                                absDeltaX = nextIndex(absDeltaX);
                            } while (buttonLabels[absDeltaX] == null);
                            break;
                        case 16:
                            // Left and right act only outside compact mode or once the cursor is
                            // past 8.
                            if (!compactMode || cursorPos > 8) {
                                absDeltaX = previousIndex(absDeltaX);
                            }
                            break;
                        case 17:
                            if (!compactMode || cursorPos > 8) {
                                absDeltaX = nextIndex(absDeltaX);
                            }
                            break;
                    }

                    // A candidate outside 0..11 or without a label leaves cursorPos unchanged.
                    if (absDeltaX >= 0 && absDeltaX < 12 && buttonLabels[absDeltaX] != null) {
                        cursorPos = absDeltaX;
                    }
                } else {
                    // Key 12 confirms the entry under the cursor and key 18 maps to entry 11.
                    // Anything outside 0..11 is dropped before handleMenuSelect.
                    if (highlightButton == 12) {
                        highlightButton = cursorPos;
                    } else if (highlightButton == 18) {
                        highlightButton = 11;
                    }
                    if (highlightButton < 0 || highlightButton >= 12) {
                        return;
                    }
                    handleMenuSelect();
                }
            } else if (screenState == MODE_SET_CHAT) {
                handleChatKey();
            } else if (screenState == MODE_SHOW_BROAD) {
                eventCode = 1400 + highlightButton;

                // With gameStarted, alertLevel > 0 keeps the screen open; otherwise closing clears
                // gameStarted on both paths.
                if (highlightButton == 11) {
                    if (gameStarted) {
                        if (alertLevel > 0) {
                            return;
                        }
                        setMessage("n\n");
                        screenState = returnState;
                    } else {
                        screenState = MODE_SHOW_MAIN;
                    }

                    gameStarted = false;
                }
            } else if (screenState == MODE_SHOW_LMAP) {
                switch (highlightButton) {
                    case 0:
                        setMessage(commandTexts[highlightButton]);
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        // Here emoteId takes the button number itself, and commandTexts is indexed
                        // by button.
                        emoteId = highlightButton;
                        setMessage(commandTexts[highlightButton]);
                        break;
                    case 8:
                    case 11:
                        screenState = MODE_SHOW_MAIN;
                        break;
                    case 14:
                        // Each key pans 6 pixels. The bound is tested before the step, so offsets
                        // can end up to 5 pixels past ±centerY or ±centerX2.
                        if (offsetY > -centerY) {
                            offsetY -= 6;
                        }
                        break;
                    case 15:
                        if (offsetY < centerY) {
                            offsetY += 6;
                        }
                        break;
                    case 16:
                        if (offsetX > -centerX2) {
                            offsetX -= 6;
                        }
                        break;
                    case 17:
                        if (offsetX < centerX2) {
                            offsetX += 6;
                        }
                        break;

                }
            } else {
                eventCode = 1100 + highlightButton;
                switch (highlightButton) {
                    case 0:
                        if (battleFlag == 1) {
                            setMessage("f 1\n");
                        } else {
                            setMessage("1\n");
                        }
                        break;
                    case 1:
                        if (battleFlag == 1) {
                            setMessage("f 2\n");
                        } else {
                            emoteId = 1;
                            setMessage("2\n");
                        }
                        break;
                    case 2:
                        if (battleFlag == 1) {
                            pendingAction = 9;
                            loadMenu();
                        } else {
                            pendingAction = 2;
                            loadMenu();
                        }
                        break;
                    case 3:
                        if (battleFlag == 1) {
                            pendingAction = 8;
                            loadMenu();
                        } else {
                            emoteId = 3;
                            setMessage("4\n");
                        }
                        break;
                    case 4:
                    case 12:
                        pendingAction = 6;
                        cursorPos = 4;
                        loadMenu();
                        break;
                    case 5:
                        if (battleFlag == 1) {
                            setMessage("f " + commandTexts[highlightButton]);
                        } else {
                            emoteId = 5;
                            setMessage("6\n");
                        }
                        break;
                    case 6:
                        setMessage("0 1\n");
                        break;
                    case 7:
                        if (battleFlag == 1) {
                            pendingAction = 9;
                            loadMenu();
                        } else {
                            emoteId = 7;
                            setMessage("8\n");
                        }
                        break;
                    case 8:
                        offsetX = 0;
                        offsetY = 0;
                        screenState = MODE_SHOW_LMAP;
                        break;
                    case 9:
                        if (screenState == MODE_SET_CHAT) {
                            screenState = MODE_SHOW_MAIN;
                        } else if (screenState == MODE_SHOW_MAIN) {
                            screenState = MODE_SET_CHAT;
                            chatIndex = cellStates[selectedSlot];
                        }
                        break;
                    case 10:
                        pendingAction = 3;
                        loadMenu();
                        break;
                    case 11:
                        if (battleFlag > 0) {
                            if (flagToggle) {
                                flagToggle = false;
                            } else {
                                flagToggle = true;
                            }
                        } else {
                            setMessage("n\n");
                            // cellIndexMap[4][focusCol] gives the pieceTable row of the focused
                            // piece; its column 7 is cleared after sending "n".
                            pieceTable[cellIndexMap[4][focusCol]][7] = 0;
                        }
                        break;
                    case 14:
                        tryAdvance();
                        break;
                    case 15:
                        moveDown();
                        break;
                    case 16:
                        moveLeft();
                        break;
                    case 17:
                        moveRight();
                        break;
                    case 18:
                        if (chatLines[1][cellStates[1]].length() > 0) {
                            chatLine = "b " + cellStates[1] + "\n";
                            inputPrompt = "回复 => " + chatLines[1][cellStates[1]];
                            sendPending = true;
                            activity.postShowChatInput();
                        }
                        break;
                    case 19:
                        setMessage("x\n");
                        break;
                }

            }
        } else {
            // When connectionState is not 2, keys 11, 13 and 17 (right) quit, and keys 4, 12, 9 and 16
            // (left) connect unless connectionState is 1.
            if (highlightButton == 11 || highlightButton == 13 || highlightButton == 17) {
                //退出
                disconnect();

                activity.quitGame();
            } else if ((highlightButton == 4 || highlightButton == 12 || highlightButton == 9 || highlightButton == 13 || highlightButton == 16) && connectionState != 1) {
                //初始化连接
                connect();
            }
        }

    }

    private void playSound(int soundId) {
        if (soundOn) {
            // SoundPool.play takes left and right volume, priority, loop count 0 for a single
            // play, and rate 1 for normal speed. Nothing plays while soundOn is false.
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    private void swapPieceRows(int first, int second) {

        // loopIndex and swapTemp are fields, so no caller may be iterating with loopIndex when
        // this runs. Rows need at least 10 columns.
        for(loopIndex = 0; loopIndex < 10; ++loopIndex) {
            swapTemp = pieceTable[second][loopIndex];
            pieceTable[second][loopIndex] = pieceTable[first][loopIndex];
            pieceTable[first][loopIndex] = swapTemp;
        }

    }

    private void vibrate(int type) {
        switch (type) {
            case 0:
                // A repeat index of -1 plays the pattern once; a type other than 0..2 does
                // nothing.
                activity.vibrator.vibrate(frameDelays, -1);
                break;
            case 1:
                activity.vibrator.vibrate(pattern2, -1);
                break;
            case 2:
                activity.vibrator.vibrate(blinkDelays, -1);
                break;
        }
    }

    private void swapEntryRows(int first, int second) {

        // Uses the same shared fields as swapPieceRows; 8 columns are swapped.
        for(loopIndex = 0; loopIndex < 8; ++loopIndex) {
            swapTemp = boardFlags[second][loopIndex];
            boardFlags[second][loopIndex] = boardFlags[first][loopIndex];
            boardFlags[first][loopIndex] = swapTemp;
        }

    }

    /**
     * Rows 0..nextSlot-1 are live, and cellIndexMap[pieceTable[r][0]][pieceTable[r][1]] points
     * back at row r. Removal keeps this true by moving the last live row into the gap, so row
     * order is not kept.
     */
    private void removePiece(int index) {
        // Refuses with a log entry when only one row is live or when the index is beyond the live
        // rows.
        if (nextSlot == 1 || index >= nextSlot) {
            logMessage("#MA(" + changeFlags + ")," + index + "," + pieceTable[index][0] + "|" + pieceTable[index][1] + "," + cellIndexMap[4][focusCol]);
            return;
        }

        // The focused piece is never removed, whether it is found through the map or through its
        // own keys (4, focusCol).
        if (index == cellIndexMap[4][focusCol]) {
            logMessage("#MB(" + changeFlags + "),mgd-" + curCell + ",rgd-" + focusCol + "," + index);
            return;
        }

        if (pieceTable[index][0] == 4 && pieceTable[index][1] == focusCol) {
            logMessage("#MC(" + changeFlags + "),mgd-" + curCell + ",rgd-" + focusCol + "," + index);
            return;
        }

        // 把最后一行换到被删除的位置，再清空最后一行
        if (index == nextSlot - 1) {
            pieceTable[index][0] = 0;
        } else {
            swapPieceRows(index, nextSlot - 1);
            // The map update must come after the swap, since it reads the keys of the row that now
            // sits at index. For example, with nextSlot 5 and index 2, row 4 moves to row 2 and
            // its map entry becomes 2. Row 4 then gets column 0 set to 0, and nextSlot becomes 4.
            cellIndexMap[pieceTable[index][0]][pieceTable[index][1]] = index;
            pieceTable[nextSlot - 1][0] = 0;
        }
        --nextSlot;

    }


	private int phase = 0, startupStatus = 0,
			screenFading = 0, speedScale = 10 * 10,
			messageTime = 0, menuIndex = 0;
	private int uiMode = 0,
			battleFlag = 0, vibrateMode = 0, alertLevel = 0, eventCount = 0,
			groupSize = 7, focusCol = -1, pendingCell = -1, curCell = -1,
			cursorCell = -1, focusCell = -1, cellIndex = 24, emoteId = 0,
			activeSlot = -1, returnState = 0, savedTick = 0, nextSlot = 0,
			layoutType = 0,
			cursorPos = 0, pendingAction = -1,
			anchorCell = -1, mapScale = 3,
			selectedSlot = 0, lastSeenTick = 0, highlightButton = -1,
			lastActionTick = 0, counterA = 0, angleA = 0, paramC = 0,
			paramD = 0, maxPower = 1, armStrength = 0, legStrength = 0,
			angleB = 0, angleC = 0, angleDivisor = 1, exp = 0,
			scoreFraction = 0, level = 0, deadline = 0, scheduleBase = 0,
			scheduleLimit = 0, roomA = 0, roomB = 0, aimMode = 4,
			pendingChannel = -1;

	String inputPrompt, message, label;

	private int[] colOffsets = new int[7], rowOffsets = new int[7],
			badgeCounts = new int[11], channelPrev = new int[2],
			occupiedFlags = new int[9], handCards = new int[9], extraValues = new int[5],
			animTicks = new int[7 * 7],
			animLengths = new int[7 * 7];

	private int pendingSlot, boardHeight, boardWidth,
			activeUnit, cmdLength, deltaX2;

	private int charCode, cellIndex2, drawY, colIndex,
			gridCopy[][],
			cellFlags[][], pieceTable[][], boardFlags[][];

	private int changeFlags;

	private int lastTime, extraDots, layoutWidth;

	private String[] bannerLines, buttonLabels,
			buttonCodes, menuTitles, menuTexts, confirmOptions,
			extraTexts, cellNames, pieceCodes[], cellOptions[],
			extraA[], extraB[], cellTags[], chatLines[], cellLabels[],
			cellData[][];

	private boolean flagToggle, compactMode, menuLoading, connected, dirty,
			sendPending, autoMode, colorBlack, flagQ, messageFlag, blinking,
			gameStarted, musicOn, battleActive, boardLoading, altStyle;
	boolean uiActive;
	private Hashtable ownKeys, otherKeys;
	private int mScreenW;
	private int mScreenH;
	private int parrySound, cutSound, knockSound, dodgeSound, hitSound,
			getItemSound, levelUpSound, messageSound, openSound;

	private String menuTitle, menuText, endLabel, toastText, chatTarget,
			currentMap, dragKey, hintCode, hintText2;

	/**
	 * Applies one server command, chosen by its two-letter prefix; an empty string does nothing.
	 * Cell numbers arrive as two digits offset by 10, so "10".."58" mean cells 0..48 of the 7x7
	 * board, with row = cell / 7 and column = cell % 7. The fields activeUnit, deltaX2, colIndex,
	 * cellIndex2, drawY and charCode are reused here as scratch, so after a call they hold
	 * whatever the last branch left.
	 */
	private void processCommand(String cmd) {
		cmdLength = cmd.length();
		if (cmdLength > 0) {
			if (cmd.startsWith("CB")) {
				alertLevel = 0;
			} else if (cmd.startsWith("AA")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 3));
					deltaX2 = Integer.parseInt(cmd.substring(3, 4));
				} catch (Exception ex) {
					return;
				}
				if (activeUnit <= 8) {
					pendingSlot = activeUnit;
					occupiedFlags[pendingSlot] = deltaX2;
					if (pendingSlot == 4) {
						menuIndex = 0;
						boardLoading = true;
						if (focusCol >= 0) {
							// Remembers the focused piece's row so that the next "AZ" can copy its
							// facing into row 0.
							pendingCell = cellIndexMap[4][focusCol];
						}
						if (cmdLength > 4) {
							clearSlot(4);
							focusCell = -1;
							ownKeys.clear();
							if (screenState == MODE_SHOW_BROAD) {
								screenState = MODE_SHOW_MAIN;
							}
						} else {
							emoteId = 0;
						}
						// Clears every group except 4; activeUnit ends at 4 afterwards.
						for (activeUnit = 0; activeUnit < 4; activeUnit++) {
							clearSlot(activeUnit);
							clearSlot(activeUnit + 5);
						}
						otherKeys.clear();
					}
					if (cmdLength > 4) {
						// split the member list into 3-character codes
						activeUnit = 0;
						// Member codes are three characters starting at index 4, so the first is
						// cmd.substring(4, 7). The loop stops after groupSize codes or when fewer
						// than three characters remain.
						deltaX2 = 7;
						while (activeUnit < groupSize && deltaX2 <= cmdLength) {
							pieceCodes[pendingSlot][activeUnit] = cmd.substring(
									deltaX2 - 3, deltaX2);
							activeUnit++;
							deltaX2 = deltaX2 + 3;
						}
						// The second character of the first code sets the group's side: below 'a'
						// gives 1, 'x' or above gives -1, and anything else leaves the previous
						// value. A value of 1 later adds 10 to the facing code of pieces that
						// leave toward a cell.
						cellSymbol = pieceCodes[pendingSlot][0].charAt(1);
						if (cellSymbol < 'a') {
							handCards[pendingSlot] = 1;
						} else if (cellSymbol >= 'x') {
							handCards[pendingSlot] = -1;
						}
					}
				}
			} else if (cmd.startsWith("AX")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2));
				} catch (Exception ex) {
					return;
				}
				boardWidth = activeUnit;
				currentX = activeUnit;
			} else if (cmd.startsWith("AY")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2));
				} catch (Exception ex) {
					return;
				}
				boardHeight = activeUnit;
				currentY = activeUnit;
				endLabel = boardWidth + "," + boardHeight;
				// The label uses the width stored by an earlier "AX".
				if (dragKey.length() > 0) {
					computeDrag();
				}
			} else if (cmd.startsWith("AU")) {
				chatTarget = cmd.substring(2);
				mapScale = 3;
			} else if (cmd.startsWith("AV")) {
				currentMap = cmd.substring(2);
			} else if (cmd.startsWith("AF")) {
				if (cmdLength == 2) {
					// Snaps the focused piece onto the board edge named by aimMode: 1 is row 0, 3
					// is column 0, 5 is column 6 and 7 is row 6; 4 leaves curCell as it is. For
					// curCell 23 (row 3, column 2) the results are 2, 21, 27 and 44.
					switch (aimMode) {
					case 1:
						curCell = curCell % 7;
						pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[curCell];
						pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[0];
						break;
					case 3:
						curCell = (curCell / 7) * 7;
						pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[0];
						pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell
								/ 7];
						break;
					case 4:
						pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[curCell % 7];
						pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell
								/ 7];
						break;
					case 5:
						curCell = (curCell / 7) * 7 + 6;
						pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[6];
						pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell
								/ 7];
						break;
					case 7:
						curCell = (curCell) % 7 + 7 * 6;
						pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[curCell % 7];
						pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[6];
						break;
					}
					// Target is set equal to start, so the piece stands still at the snapped
					// position.
					pieceTable[cellIndexMap[4][focusCol]][4] = pieceTable[cellIndexMap[4][focusCol]][2];
					pieceTable[cellIndexMap[4][focusCol]][5] = pieceTable[cellIndexMap[4][focusCol]][3];
					pieceTable[cellIndexMap[4][focusCol]][6] = 0;
					aimMode = 4;
				} else {
					try {
						activeUnit = Integer.parseInt(cmd.substring(2, 3));
						if (activeUnit == 4) {
							if (cmdLength > 3) {
								focusCell = Integer.parseInt(cmd.substring(3)) - 10;
							} else {
								focusCell = -1;
							}
						} else {
							emoteId = activeUnit;
							if (cmdLength > 3) {
								cursorCell = Integer.parseInt(cmd.substring(3)) - 10;
							}
							updateMove();
							cursorCell = -1;
						}
					} catch (Exception ex1) {
					}
				}
			} else if (cmd.startsWith("MR")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2));
				} catch (Exception ex) {
					return;
				}
				if (activeUnit > 0 && activeUnit < 7) {
					mapScale = activeUnit;
				}
			} else if (cmd.startsWith("AR")) {
				try {
					emoteId = Integer.parseInt(cmd.substring(2));
					if (emoteId > 0) {
						autoMode = true;
					} else {
						autoMode = false;
						if (aimMode != 4) {
							// Same edge snap as in "AF", and the cursor also moves to the snapped
							// cell.
							switch (aimMode) {
							case 1:
								curCell = curCell % 7;
								pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[curCell];
								pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[0];
								break;
							case 3:
								curCell = (curCell / 7) * 7;
								pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[0];
								pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell
										/ 7];
								break;
							case 5:
								curCell = (curCell / 7) * 7 + 6;
								pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[6];
								pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell
										/ 7];
								break;
							case 7:
								curCell = (curCell) % 7 + 7 * 6;
								pieceTable[cellIndexMap[4][focusCol]][2] = colOffsets[curCell % 7];
								pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[6];
								break;
							}
							pieceTable[cellIndexMap[4][focusCol]][4] = pieceTable[cellIndexMap[4][focusCol]][2];
							pieceTable[cellIndexMap[4][focusCol]][5] = pieceTable[cellIndexMap[4][focusCol]][3];
							pieceTable[cellIndexMap[4][focusCol]][6] = 0;
							cellIndex = curCell;
							aimMode = 4;
						}
					}
				} catch (Exception ex2) {
				}
			} else if (cmd.startsWith("AZ")) {
				try {
					focusCol = Integer.parseInt(cmd.substring(3)) - 10;
				} catch (Exception ex3) {
					focusCol = -1;
				}
				focusIndex = focusCol;
				// A focus cell outside the board, or one with no data, ends the session.
				if (focusCol < 0 || focusCol > 48
						|| cellData[4][focusCol][0] == null) {
					disconnect();
					label = "系统故障";
				} else {
					cellSymbol = cellData[4][focusCol][0].charAt(1);
					if (cellSymbol >= 'a' && cellSymbol <= 'k') {
						colorBlack = false;
					} else {
						colorBlack = true;
					}
					cellSymbol = cmd.charAt(2);
					if (cellSymbol == '0') {
						aimMode = 4;
						// When aiming is reset, the cursor returns to cellIndex if that cell is
						// empty and otherwise rests on the focused piece.
						if (cellData[4][cellIndex][0] == null) {
							curCell = cellIndex;
						} else {
							curCell = focusCol;
						}
					}
					// clear all running animations
					for (activeUnit = 0; activeUnit < (7 * 7); activeUnit++) {
						if (cellIndexMap[4][activeUnit] >= 0) {
							cellIndexMap[4][activeUnit] = -1;
						}
					}
					// After this command the focused piece always owns pieceTable row 0. Row
					// layout: [0] group, [1] cell, [2],[3] start x,y, [4],[5] target x,y, [7]
					// facing, where the sign tests below use 1 for smaller y, 7 for larger y, 3
					// for smaller x and 5 for larger x.
					pieceTable[0][0] = 4;
					pieceTable[0][1] = focusCol;
					cellIndexMap[4][focusCol] = 0;
					pieceTable[0][2] = colOffsets[curCell % 7];
					pieceTable[0][3] = rowOffsets[curCell / 7];
					// When another piece stands on the cursor cell, the focused piece is drawn 7
					// pixels off it: up in the lower half of the board (row > 3) and down
					// otherwise.
					if (cellData[4][curCell][0] != null && curCell != focusCol) {
						if (curCell / 7 > 3) {
							pieceTable[0][3] = pieceTable[0][3] - 7;
						} else {
							pieceTable[0][3] = pieceTable[0][3] + 7;
						}
					}
					pieceTable[0][4] = pieceTable[0][2];
					pieceTable[0][5] = pieceTable[0][3];
					pieceTable[0][6] = 0;
					pieceTable[0][8] = 0;
					pieceTable[0][9] = 0;
					// Row 0 belongs to the focus, so new rows start again at 1.
					nextSlot = 1;
					pendingSlot = 4;
					if (cellSymbol == '0' && emoteId > 0) {
						updateMove();
					} else if (pendingCell >= 0) {
						pieceTable[0][7] = pieceTable[pendingCell][7];
						pendingCell = -1;
					}
					boardLoading = false;
				}
			} else if (cmd.startsWith("AW")) {
				if (cmdLength >= 2 + 6) {
					try {
						activeUnit = Integer.parseInt(cmd.substring(2, 3));
					} catch (Exception ex) {
						return;
					}
					if (activeUnit <= 7) {
						if (cmd.charAt(3) == '1') {
							altStyle = true;
						} else {
							altStyle = false;
						}
						// Only units 0..3 with a mode character other than '0' carry a tag. The
						// tag is char 5, the unit digit (plus 4 when the mode is '2'), and char 7;
						// unit 2 with mode '2' gets '6' in the middle. Its option code then sits
						// at chars 8..10 instead of 5..7.
						if (activeUnit <= 3 && cmd.charAt(4) != '0') {
							if (cmdLength < 11) {
								return;
							}
							colIndex = 2 + 9;
							code = "";
							code += cmd.charAt(5);
							if (cmd.charAt(4) == '2') {
								code += (char) (activeUnit + 48 + 4);
							} else {
								code += (char) (activeUnit + '0');
							}
							code += cmd.charAt(7);
							cellTags[pendingSlot][activeUnit] = code;
						} else {
							colIndex = 2 + 6;
							code = null;
						}
						cellOptions[pendingSlot][activeUnit] = cmd.substring(
								colIndex - 3, colIndex);
						cellSymbol = cellOptions[pendingSlot][activeUnit]
								.charAt(0);
						// Options starting with 'l' are rewritten per unit, and altStyle swaps the
						// treatment of units 0 and 3 and of units 4 and 7. Two extra
						// three-character codes follow only in the branch that writes "l0".
						if (cellSymbol == 'l') {
							switch (activeUnit) {
							case 0:
								if (altStyle) {
									cellOptions[pendingSlot][activeUnit] = "l80";
								} else {
									cellOptions[pendingSlot][0] = "l0"
											+ cellOptions[pendingSlot][0]
													.charAt(2);

									colIndex += 3;
									if (colIndex <= cmdLength) {
										extraA[pendingSlot][0] = cmd.substring(
												colIndex - 3, colIndex);
										colIndex += 3;
										if (colIndex <= cmdLength) {
											extraB[pendingSlot][0] = cmd
													.substring(colIndex - 3,
															colIndex);
										}
									}
								}
								break;
							case 3:
								if (altStyle) {
									cellOptions[pendingSlot][3] = "l0"
											+ cellOptions[pendingSlot][3]
													.charAt(2);

									colIndex += 3;
									if (colIndex <= cmdLength) {
										extraA[pendingSlot][1] = cmd.substring(
												colIndex - 3, colIndex);
										colIndex += 3;
										if (colIndex <= cmdLength) {
											extraB[pendingSlot][1] = cmd
													.substring(colIndex - 3,
															colIndex);
										}
									}
								} else {
									cellOptions[pendingSlot][activeUnit] = "l80";
								}
								break;
							case 4:
								if (altStyle) {
									cellOptions[pendingSlot][activeUnit] = "l90";
								} else {
									cellOptions[pendingSlot][activeUnit] = "l4"
											+ cellOptions[pendingSlot][activeUnit]
													.charAt(2);
								}
								break;
							case 7:
								if (altStyle) {
									cellOptions[pendingSlot][activeUnit] = "l4"
											+ cellOptions[pendingSlot][activeUnit]
													.charAt(2);
								} else {
									cellOptions[pendingSlot][activeUnit] = "l90";
								}
								break;
							default:
								cellOptions[pendingSlot][activeUnit] = "l"
										+ activeUnit + "0";
								break;
							}
						} else if (cellSymbol == 'p') {
							cellOptions[pendingSlot][activeUnit] = "p"
									+ (char) (activeUnit + '0')
									+ cellOptions[pendingSlot][activeUnit]
											.charAt(2);
						} else if (cellSymbol == 'q') {
							cellOptions[pendingSlot][activeUnit] = "q"
									+ (char) (activeUnit + '0')
									+ cellOptions[pendingSlot][activeUnit]
											.charAt(2);
						}
					}
				}
			} else if (cmd.startsWith("AG")) {
				activeUnit = 2 + 2;
				while (activeUnit <= cmdLength) {
					try {
						deltaX2 = Integer.parseInt(cmd.substring(activeUnit - 2,
								activeUnit)) - 10;
					} catch (Exception ex4) {
					}
					// visible cell without a picture
					cellData[4][deltaX2][0] = "";
					cellIndexMap[4][deltaX2] = 7 * 7;
					activeUnit += 2;
				}
			} else if (cmd.startsWith("AO")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
				} catch (Exception ex) {
					return;
				}
				if (activeUnit < 0 || activeUnit > 48) {
					return;
				}
				if (cmdLength >= 7) {
					deltaX2 = 0;
					colIndex = 2 + 2;
					while (deltaX2 < 8 && colIndex + 3 <= cmdLength) {
						cellSymbol = cmd.charAt(colIndex);
						// Reads up to eight codes, each starting with a lowercase letter. Whatever
						// comes after them is a flag character followed by free text.
						if (cellSymbol >= 'a' && cellSymbol <= 'z') {
							cellData[pendingSlot][activeUnit][deltaX2] = cmd.substring(
									colIndex, colIndex + 3);
							deltaX2++;
							colIndex += 3;
						} else {
							break;
						}
					}
					while (deltaX2 < 8) {
						cellData[pendingSlot][activeUnit][deltaX2] = null;
						deltaX2++;
					}
					if (!boardLoading) {
						// Same 7-pixel offset as in "AZ", applied when the cursor cell receives a
						// piece.
						if (pendingSlot == 4 && activeUnit == curCell
								&& activeUnit != focusCol) {
							if (curCell / 7 > 3) {
								pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell / 7] - 7;
							} else {
								pieceTable[cellIndexMap[4][focusCol]][3] = rowOffsets[curCell / 7] + 7;
							}
						}
					}
					if (cmdLength > colIndex) {
						cellData[pendingSlot][activeUnit][8] = cmd.substring(colIndex + 1);
						// Only applies when the first code starts with 'a', and never to the
						// focused piece.
						if (cmd.charAt(2 + 2) == 'a'
								&& (pendingSlot != 4 || activeUnit != focusCol)) {
							cellSymbol = cmd.charAt(colIndex);
							if (cellSymbol == '1') {
								if (cellIndexMap[pendingSlot][activeUnit] > -2) {
									if (cellIndexMap[pendingSlot][activeUnit] >= 0) {
										changeFlags = 0x0b;
										removePiece(cellIndexMap[pendingSlot][activeUnit]);
									}
									// Map values: >= 0 is a pieceTable row, -1 means no row, -2
									// marks a piece taken off here, and <= -10 marks a battle
									// entry.
									cellIndexMap[pendingSlot][activeUnit] = -2;
								}
							} else {
								if (battleFlag > 0
										&& cellIndexMap[pendingSlot][activeUnit] <= -10) {
									// Removing a battle entry keeps rows 0..eventCount-1 packed:
									// the last row moves into the freed one, and whoever pointed
									// at the last row (the focus through activeSlot, or another
									// cell through its map value) is repointed.
									deltaX2 = -cellIndexMap[pendingSlot][activeUnit] % 10;
									eventCount--;
									if (deltaX2 != eventCount) {
										if (boardFlags[eventCount][0] == focusCol) {
											activeSlot = deltaX2;
										} else {
											cellIndexMap[pendingSlot][boardFlags[eventCount][0]] = -10 - deltaX2;
										}
										swapEntryRows(deltaX2, eventCount);
									}
									boardFlags[eventCount][0] = -1;
								}
								if (cellSymbol == '2') {
									gridCopy[pendingSlot][activeUnit] = 1;
								} else {
									gridCopy[pendingSlot][activeUnit] = 0;
								}
								cellIndexMap[pendingSlot][activeUnit] = -1;
							}
							// nextInt() % 3 can be negative, and negative results match no case,
							// so the flag keeps its previous value.
							switch (random.nextInt() % 3) {
							case 0:
								cellFlags[pendingSlot][activeUnit] = 3;
								break;
							case 1:
								cellFlags[pendingSlot][activeUnit] = 5;
								break;
							case 2:
								cellFlags[pendingSlot][activeUnit] = 7;
								break;
							}
						}
					}
				} else {
					// A short "AO" clears a cell in group 4 instead, but never the focused piece.
					if (boardLoading) {
						System.out.println("AO ERROR: " + cmd);
					}
					if (activeUnit != focusCol) {
						for (deltaX2 = 0; deltaX2 < 14; deltaX2++) {
							cellData[4][activeUnit][deltaX2] = null;
						}
						cellNames[activeUnit] = null;
						animLengths[activeUnit] = 0;
						drawY = cellIndexMap[4][activeUnit];
						if (drawY != -1) {
							cellIndexMap[4][activeUnit] = -1;
							if (drawY <= -10) {
								logMessage("#BFL");
							} else if (drawY >= 0) {
								removePiece(drawY);
								logMessage("#BCL");
							}
						}
						if (activeUnit == focusCell) {
							focusCell = -1;
						}
					}
				}
			} else if (cmd.startsWith("AD")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
					if (cmdLength > 7) {
						deltaX2 = Integer.parseInt(cmd.substring(7));
					} else {
						deltaX2 = 2;
					}
					cellNames[activeUnit] = cmd.substring(4, 7);
					animLengths[activeUnit] = (deltaX2) * 1000
							/ speedScale;
					// Animation length is value * 1000 / speedScale, rounded up to a multiple of
					// (third letter - 'a' + 1) * 3. With value 2, speedScale 100 and letter 'c',
					// that gives 20, rounded up to 27.
					colIndex = (cellNames[activeUnit].charAt(2) - 'a' + 1) * 3;
					if (animLengths[activeUnit] % colIndex > 0) {
						animLengths[activeUnit] = (animLengths[activeUnit]
								/ colIndex + 1)
								* colIndex;
					}
				} catch (Exception ex1) {
				}
			} else if (cmd.startsWith("AS")) {
				if (cmd.charAt(2) == '1') {
					playSound(levelUpSound);
				}
			} else if (cmd.startsWith("AB")) {
				// Not inside a try; a non-numeric value throws out of this method.
				activeUnit = Integer.parseInt(cmd.substring(2));
				vibrate(activeUnit);
			} else if (cmd.startsWith("AI")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
					if (activeUnit >= 0 && activeUnit <= 48
							&& cellData[pendingSlot][activeUnit][0] != null) {
						cellData[pendingSlot][activeUnit][7 + 5] = cmd.substring(4);
						if (pendingSlot == 4) {
							// ownKeys stores 400 + cell, which is group 4 encoded as group * 100 +
							// cell. If the same key is still recorded in another group, that older
							// copy is cleared so the piece appears only once.
							ownKeys.put(cellData[pendingSlot][activeUnit][7 + 5],
									Integer.valueOf(activeUnit + 400));
							if (!boardLoading) {
								cachedId = (Integer) otherKeys
										.get(cellData[pendingSlot][activeUnit][7 + 5]);
								if (cachedId != null) {
									otherKeys
											.remove(cellData[pendingSlot][activeUnit][7 + 5]);
									// Decodes group * 100 + cell; 912 gives group 9, cell 12.
									deltaX2 = cachedId.intValue();
									colIndex = deltaX2 % 100;
									deltaX2 /= 100;
									if (cellData[deltaX2][colIndex][0] != null) {
										for (cellIndex2 = 0; cellIndex2 < 14; cellIndex2++) {
											cellData[deltaX2][colIndex][cellIndex2] = null;
										}
										drawY = cellIndexMap[deltaX2][colIndex];
										if (drawY >= 0) {
											cellIndexMap[deltaX2][colIndex] = -1;
											removePiece(drawY);
										}
									} else {
										logMessage("#id_bug_1");
									}
								}
							}
						} else {
							otherKeys.put(cellData[pendingSlot][activeUnit][7 + 5],
									Integer.valueOf((pendingSlot * 100) + activeUnit));
						}
					}
				} catch (Exception ex3) {
				}
			} else if (cmd.startsWith("AM")) {
				if (boardLoading) {
					return;
				}
				try {
					activeUnit = Integer.parseInt(cmd.substring(3, 5)) - 10;
					if (activeUnit < 0 || activeUnit > 48
							|| cellData[4][activeUnit][0] == null) {
						return;
					}
					deltaX2 = Integer.parseInt(cmd.substring(5, 6));
					if (deltaX2 < 0 || deltaX2 > 4) {
						return;
					}
					colIndex = Integer.parseInt(cmd.substring(7)) - 10;
					// Side digit 0..4 becomes 1, 3, 5, 7 or 9. The first four match the facing
					// codes and name a screen edge; 9 means no edge, and the piece is then kept in
					// group 9.
					deltaX2 = deltaX2 * 2 + 1;
					changeFlags = 0;
					drawY = -1;
					cellSymbol = cmd.charAt(2);
					if (cellSymbol == '2') {
						// move within the visible area
						if (colIndex < 0 || colIndex > 48) {
							logMessage("#GAM:E1-" + cmd);
							return;
						}
						if (activeUnit == focusCol) {
							focusCol = colIndex;
							focusIndex = focusCol;
							if (battleFlag > 0 && activeSlot != -1) {
								logMessage("#BAM1");
								boardFlags[activeSlot][0] = focusCol;
							}
							for (cellIndex2 = 0; cellIndex2 < 14; cellIndex2++) {
								cellData[4][focusCol][cellIndex2] = cellData[4][activeUnit][cellIndex2];
								cellData[4][activeUnit][cellIndex2] = null;
							}
							cellNames[focusCol] = cellNames[activeUnit];
							animLengths[focusCol] = animLengths[activeUnit];
							cellNames[activeUnit] = null;
							animLengths[activeUnit] = 0;
							gridCopy[4][focusCol] = gridCopy[4][activeUnit];
							gridCopy[4][activeUnit] = 0;
							cellIndexMap[4][focusCol] = cellIndexMap[4][activeUnit];
							cellIndexMap[4][activeUnit] = -1;
							pieceTable[cellIndexMap[4][focusCol]][1] = focusCol;
							animFrames[focusCol] = animFrames[activeUnit];
							animTicks[focusCol] = animTicks[activeUnit];
							animFrames[activeUnit] = 0;
							animTicks[activeUnit] = 0;
							return;
						} else {
							if (cellData[4][colIndex][0] == null) {
								if (activeUnit == focusCell) {
									focusCell = colIndex;
								}
								if (cellIndexMap[4][activeUnit] >= 0) {
									charCode = cellIndexMap[4][activeUnit];
									cellIndexMap[4][activeUnit] = -1;
								} else {
									if (cellIndexMap[4][activeUnit] <= -10) {
										logMessage("#BAM2");
										boardFlags[-cellIndexMap[4][activeUnit] % 10][0] = colIndex;
										cellIndexMap[4][colIndex] = cellIndexMap[4][activeUnit];
										cellIndexMap[4][activeUnit] = -1;
									}
									// The source cell had no row, so a fresh row starts from the
									// source cell's pixel position.
									charCode = nextSlot;
									pieceTable[charCode][2] = colOffsets[activeUnit % 7];
									pieceTable[charCode][3] = rowOffsets[activeUnit / 7];
								}
								pieceTable[charCode][0] = 4;
								pieceTable[charCode][1] = colIndex;
								pieceTable[charCode][4] = colOffsets[colIndex % 7];
								pieceTable[charCode][5] = rowOffsets[colIndex / 7];
								pieceTable[charCode][6] = 9;
								deltaX2 = (colIndex % 7) - (activeUnit % 7);
								cellIndex2 = (colIndex / 7) - (activeUnit / 7);
								if (Math.abs(deltaX2) > Math.abs(cellIndex2)) {
									if (deltaX2 > 0) {
										pieceTable[charCode][7] = 5;
									} else {
										pieceTable[charCode][7] = 3;
									}
								} else {
									if (cellIndex2 > 0) {
										pieceTable[charCode][7] = 7;
									} else {
										pieceTable[charCode][7] = 1;
									}
								}
								pieceTable[charCode][8] = 0;
								for (cellIndex2 = 0; cellIndex2 < 14; cellIndex2++) {
									cellData[4][colIndex][cellIndex2] = cellData[4][activeUnit][cellIndex2];
									cellData[4][activeUnit][cellIndex2] = null;
								}
								cellNames[colIndex] = cellNames[activeUnit];
								animLengths[colIndex] = animLengths[activeUnit];
								cellNames[activeUnit] = null;
								animLengths[activeUnit] = 0;
								cellIndexMap[4][colIndex] = charCode;
								gridCopy[4][colIndex] = gridCopy[4][activeUnit];
								gridCopy[4][activeUnit] = 0;
								animFrames[colIndex] = animFrames[activeUnit];
								animTicks[colIndex] = animTicks[activeUnit];
								animFrames[activeUnit] = 0;
								animTicks[activeUnit] = 0;
								if (pendingAction == 4 && anchorCell == activeUnit) {
									anchorCell = colIndex;
								}
								// a reused animation slot does not take a new one
								if (charCode != nextSlot) {
									return;
								}
							}
						}
					} else if (cellSymbol != '1') {
						// leaves the visible area or moves into another group
						if (activeUnit == focusCol) {
							return;
						}
						if (activeUnit == focusCell) {
							focusCell = -1;
						}
						if (cellIndexMap[4][activeUnit] >= 0) {
							drawY = cellIndexMap[4][activeUnit];
							pieceTable[nextSlot][2] = pieceTable[drawY][2];
							pieceTable[nextSlot][3] = pieceTable[drawY][3];
							changeFlags = activeUnit + 200;
							cellIndexMap[4][activeUnit] = -1;
						} else {
							pieceTable[nextSlot][2] = colOffsets[activeUnit % 7];
							pieceTable[nextSlot][3] = rowOffsets[activeUnit / 7];
						}
						if (deltaX2 == 9) {
							if (colIndex >= 0 && colIndex < 49) {
								if (cellData[4][colIndex][0].charAt(0) == 'a'
										&& cellData[4][colIndex][0].charAt(1) < 'l'
										&& cellData[4][colIndex][0].charAt(1) >= 'a') {
									pieceTable[nextSlot][4] = colOffsets[colIndex % 7];
									pieceTable[nextSlot][5] = rowOffsets[colIndex / 7];
									pieceTable[nextSlot][6] = 9;
									colIndex = pieceTable[nextSlot][4] - pieceTable[nextSlot][2];
									cellIndex2 = pieceTable[nextSlot][5] - pieceTable[nextSlot][3];
									if (Math.abs(colIndex) > Math.abs(cellIndex2)) {
										if (colIndex > 0) {
											pieceTable[nextSlot][7] = 5;
										} else {
											pieceTable[nextSlot][7] = 3;
										}
									} else {
										if (cellIndex2 > 0) {
											pieceTable[nextSlot][7] = 7;
										} else {
											pieceTable[nextSlot][7] = 1;
										}
									}
									if (handCards[pendingSlot] == 1) {
										pieceTable[nextSlot][7] += 10;
									}
								}
							} else {
								pieceTable[nextSlot][4] = pieceTable[nextSlot][2];
								pieceTable[nextSlot][5] = pieceTable[nextSlot][3];
								pieceTable[nextSlot][6] = 2;
								pieceTable[nextSlot][7] = 9;
								pieceTable[nextSlot][9] = 0;
							}
							pieceTable[nextSlot][8] = 0;
						} else {
							// The piece walks to the edge named by the side: 1 to y = 0, 3 to x =
							// 0, 5 to x = mScreenW - 10, 7 to y = mScreenH. A '1' at index 6 aims
							// at the middle of that edge rather than at the piece's own column or
							// row.
							switch (deltaX2) {
							case 1:
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][4] = mScreenW / 2;
								} else {
									pieceTable[nextSlot][4] = colOffsets[activeUnit
											% 7];
								}
								pieceTable[nextSlot][5] = 0;
								break;
							case 3:
								pieceTable[nextSlot][4] = 0;
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][5] = mScreenH / 2;
								} else {
									pieceTable[nextSlot][5] = rowOffsets[activeUnit / 7];
								}
								break;
							case 5:
								pieceTable[nextSlot][4] = mScreenW - 10;
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][5] = mScreenH / 2;
								} else {
									pieceTable[nextSlot][5] = rowOffsets[activeUnit / 7];
								}
								break;
							case 7:
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][4] = mScreenW / 2;
								} else {
									pieceTable[nextSlot][4] = colOffsets[activeUnit
											% 7];
								}
								pieceTable[nextSlot][5] = mScreenH;
								break;
							}
							pieceTable[nextSlot][6] = 9;
							pieceTable[nextSlot][7] = deltaX2;
							// A destination outside 0..48 means the piece leaves the board
							// altogether and is kept in group 9.
							if (colIndex >= 0 && colIndex < 49) {
								pieceTable[nextSlot][8] = 0;
							} else {
								if (deltaX2 == 1) {
									pieceTable[nextSlot][8] = 10;
								} else {
									pieceTable[nextSlot][8] = 9;
								}
								deltaX2 = 9;
							}
						}
						// Group 9 holds pieces that are no longer on the visible board; colIndex
						// becomes the first free cell there.
						if (deltaX2 == 9) {
							// find a free slot in group 9
							colIndex = 0;
							while (colIndex < 49
									&& cellData[9][colIndex][0] != null) {
								colIndex++;
							}
							// When group 9 is full, the piece's data is dropped instead of moved.
							if (colIndex > 48) {
								cellData[4][activeUnit][0] = null;
								logMessage("#GAM:out-of-buffer");
								return;
							}
						} else if (cellData[4][activeUnit][7 + 5] != null) {
							otherKeys.put(cellData[4][activeUnit][7 + 5],
									Integer.valueOf(deltaX2 * 100 + colIndex));
							ownKeys.remove(cellData[4][activeUnit][7 + 5]);
						}
						pieceTable[nextSlot][0] = deltaX2;
						pieceTable[nextSlot][1] = colIndex;
						// A piece already drawn at the destination has its row removed after
						// nextSlot is advanced, through drawY at the end.
						if (cellData[deltaX2][colIndex][0] != null
								&& cellIndexMap[deltaX2][colIndex] >= 0) {
							changeFlags = 0x03;
							drawY = cellIndexMap[deltaX2][colIndex];
						}
						cellIndexMap[deltaX2][colIndex] = nextSlot;
						for (cellIndex2 = 0; cellIndex2 < 14; cellIndex2++) {
							cellData[deltaX2][colIndex][cellIndex2] = cellData[4][activeUnit][cellIndex2];
							cellData[4][activeUnit][cellIndex2] = null;
						}
						cellNames[activeUnit] = null;
						animLengths[activeUnit] = 0;
						gridCopy[deltaX2][colIndex] = gridCopy[4][activeUnit];
						gridCopy[4][activeUnit] = 0;
						if (screenState == 1 && pendingAction == 4
								&& anchorCell == activeUnit) {
							screenState = MODE_SHOW_MAIN;
						}
					} else {
						// enters the visible area
						pieceTable[nextSlot][0] = 4;
						pieceTable[nextSlot][1] = activeUnit;
						cellIndexMap[4][activeUnit] = nextSlot;
						pieceTable[nextSlot][4] = colOffsets[activeUnit % 7];
						pieceTable[nextSlot][5] = rowOffsets[activeUnit / 7];
						if (deltaX2 == 9) {
							if (colIndex >= 0 && colIndex <= 48) {
								pieceTable[nextSlot][2] = colOffsets[colIndex % 7];
								pieceTable[nextSlot][3] = rowOffsets[colIndex / 7];
								pieceTable[nextSlot][6] = 9;
								colIndex = pieceTable[nextSlot][4] - pieceTable[nextSlot][2];
								cellIndex2 = pieceTable[nextSlot][5] - pieceTable[nextSlot][3];
								// When the piece comes from above its destination, its start y is
								// moved down by one pixel.
								if (cellIndex2 > 0) {
									pieceTable[nextSlot][3]++;
								}
								if (Math.abs(colIndex) > Math.abs(cellIndex2)) {
									if (colIndex > 0) {
										pieceTable[nextSlot][7] = 5;
									} else {
										pieceTable[nextSlot][7] = 3;
									}
								} else {
									if (cellIndex2 > 0) {
										pieceTable[nextSlot][7] = 7;
									} else {
										pieceTable[nextSlot][7] = 1;
									}
								}
							} else {
								pieceTable[nextSlot][2] = pieceTable[nextSlot][4];
								pieceTable[nextSlot][3] = pieceTable[nextSlot][5];
								pieceTable[nextSlot][6] = 4;
								pieceTable[nextSlot][7] = 9;
								// Doubles the cell size; with cellPixels at 35 this is 70.
								pieceTable[nextSlot][9] = cellPixels * 2;
							}
							pieceTable[nextSlot][8] = 0;
						} else {
							switch (deltaX2) {
							case 1:
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][2] = mScreenW / 2;
								} else {
									pieceTable[nextSlot][2] = colOffsets[activeUnit
											% 7];
								}
								pieceTable[nextSlot][3] = 0;
								break;
							case 3:
								pieceTable[nextSlot][2] = 0;
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][3] = mScreenH / 2;
								} else {
									pieceTable[nextSlot][3] = rowOffsets[activeUnit / 7];
								}
								break;
							case 5:
								pieceTable[nextSlot][2] = mScreenW - 10;
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][3] = mScreenH / 2;
								} else {
									pieceTable[nextSlot][3] = rowOffsets[activeUnit / 7];
								}
								break;
							case 7:
								if (cmd.charAt(2 + 4) == '1') {
									pieceTable[nextSlot][2] = mScreenW / 2;
								} else {
									pieceTable[nextSlot][2] = colOffsets[activeUnit
											% 7];
								}
								pieceTable[nextSlot][3] = mScreenH;
								break;
							}
							if (colIndex >= 0 && colIndex <= 48) {
								pieceTable[nextSlot][6] = 9;
								// 8 - side gives the opposite facing (1 and 7, 3 and 5), so a
								// piece entering from an edge faces away from it.
								pieceTable[nextSlot][7] = 8 - deltaX2;
								pieceTable[nextSlot][8] = 0;
								if (cellData[deltaX2][colIndex][0] != null) {
									cellData[deltaX2][colIndex][0] = null;
									if (cellIndexMap[deltaX2][colIndex] >= 0) {
										changeFlags = 0x01;
										drawY = cellIndexMap[deltaX2][colIndex];
										cellIndexMap[deltaX2][colIndex] = -1;
									}
								}
							} else {
								pieceTable[nextSlot][6] = 4;
								if (deltaX2 == 7) {
									pieceTable[nextSlot][7] = 10;
								} else {
									pieceTable[nextSlot][7] = 9;
								}
								pieceTable[nextSlot][8] = 8 - deltaX2;
								pieceTable[nextSlot][9] = cellPixels * 2;
							}
						}
					}
					nextSlot++;
					if (drawY >= 0) {
						removePiece(drawY);
					}
				} catch (Exception ex2) {
				}
			} else if (cmd.startsWith("MN")) {
				if (cmdLength > 2) {
					try {
						// A digit at index 2 sets that button's label. Any other character takes
						// the catch path: 'Z' opens the menu, and anything else resets the menu
						// and reads the menu title, after an extra 'Y' for compact mode.
						activeUnit = Integer.parseInt(cmd.substring(2, 3));
						buttonLabels[activeUnit] = cmd.substring(3);
					} catch (Exception ex) {
						if (cmd.charAt(2) != 'Z') {
							menuLoading = true;
							layoutType = 0;
							menuText = null;
							for (activeUnit = 0; activeUnit < 10; activeUnit++) {
								bannerLines[activeUnit] = null;
							}
							for (activeUnit = 0; activeUnit < 11; activeUnit++) {
								buttonLabels[activeUnit] = null;
								buttonCodes[activeUnit] = null;
								badgeCounts[activeUnit] = 0;
							}
							if (cmd.charAt(2) == 'Y' && cmdLength > 3) {
								compactMode = true;
								menuTitle = cmd.substring(3);
							} else {
								compactMode = false;
								menuTitle = cmd.substring(2);
							}
						} else {
							if (cmdLength > 4) {
								buttonLabels[10] = cmd.substring(3);
							} else if (cmdLength == 4) {
								buttonLabels[10] = "返回";
							}
							// If the cursor sits on an empty label, it restarts at 4 and skips to
							// the next filled one.
							if (buttonLabels[cursorPos] == null) {
								cursorPos = 4;
								skipEmptyLines();
							}
							pendingAction = -1;
							lastActionTick = frameCounter;
							screenState = 1;
							playSound(openSound);
							alertLevel = 0;
							menuLoading = false;
						}
					}
				} else {
					screenState = MODE_SHOW_MAIN;
				}
				highlightButton = -1;
			} else if (cmd.startsWith("MJ")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 3));
					code = cmd.substring(3, 6);
					cellSymbol = code.charAt(0);
					// Codes are padded to four characters: 'b'..'h' add "a", 'x' keeps its first
					// two characters and adds "00", and the rest add "0". "xab" becomes "xa00".
					if (cellSymbol >= 'b' && cellSymbol <= 'h') {
						code += "a";
					} else if (cellSymbol == 'x') {
						code = code.substring(0, 2) + "00";
					} else {
						code = code + "0";
					}
					buttonCodes[activeUnit] = code;
					badgeCounts[activeUnit] = Integer.parseInt(cmd.substring(6));
				} catch (Exception ex2) {
				}
			} else if (cmd.startsWith("MI")) {
				try {
					layoutType = Integer.parseInt(cmd.substring(2, 3));
					switch (layoutType) {
					case 1:
						bannerLines[0] = cmd.substring(3, 6);
						break;
					case 2:
						activeUnit = 0;
						deltaX2 = 3 + 3;
						while (activeUnit < 10 && deltaX2 <= cmdLength) {
							// '*' skips a line and leaves its earlier text.
							if (cmd.charAt(deltaX2 - 3) != '*') {
								bannerLines[activeUnit] = cmd.substring(deltaX2 - 3,
										deltaX2);
							}
							activeUnit++;
							deltaX2 = deltaX2 + 3;
						}
						break;
					case 9:
						buttonLabels[0] = "";
						buttonLabels[1] = "";
						buttonLabels[3] = "";
						buttonLabels[2] = "";
						buttonLabels[4] = "";
						cursorPos = 0;
						activeUnit = 3 + 3;
						while (activeUnit <= cmdLength) {
							code = cmd.substring(activeUnit - 3, activeUnit);
							switch (code.charAt(0)) {
							case 'h':
								bannerLines[3] = code;
								break;
							case 'x':
								bannerLines[0] = code;
								break;
							case 'y':
								if (code.charAt(1) >= 'a') {
									bannerLines[4] = code;
								} else {
									bannerLines[2] = code;
								}
								break;
							default:
								bannerLines[1] = code;
								break;
							}
							activeUnit = activeUnit + 3;
						}
						break;
					default:
						menuText = "尚未支持的模式";
						break;
					}
				} catch (Exception ex3) {
					menuText = cmd.substring(2);
				}
				messageTime = frameCounter;
			} else if (cmd.startsWith("ML")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2));
				} catch (Exception ex1) {
					return;
				}
				if (activeUnit < 0 || activeUnit > 1) {
					return;
				}
				// Argument 0 or 1 saves the current menu into store 3 or 4.
				activeUnit += 3;
				for (deltaX2 = 0; deltaX2 < 11; deltaX2++) {
					cellLabels[activeUnit][deltaX2] = buttonLabels[deltaX2];
				}
				menuTitles[activeUnit] = menuTitle;
				menuTexts[activeUnit] = menuText;
				if (activeUnit == 3) {
					cellLabels[6][3] = menuTitle;
				}
				menuLoading = false;
			} else if (cmd.startsWith("BZ")) {
				if (cmdLength == 2) {
					battleFlag = 0;
					battleActive = false;
					if (screenState == 1 && (pendingAction == 7 || pendingAction == 9)) {
						screenState = MODE_SHOW_MAIN;
					}
					flagToggle = false;
					activeSlot = -1;
					// When the battle ends, every cell that was in it is marked -2, except the
					// focused piece.
					for (activeUnit = 0; activeUnit < eventCount; activeUnit++) {
						if (boardFlags[activeUnit][0] < 0) {
							logMessage("#Bbta" + boardFlags[activeUnit][0] + "/"
									+ activeUnit + "@3");
						} else {
							if (boardFlags[activeUnit][0] != focusCol) {
								cellIndexMap[4][boardFlags[activeUnit][0]] = -2;
							}
							boardFlags[activeUnit][0] = -1;
						}
					}
					if (musicOn) {
						altBgmPlayer.pause();
						musicPlayer.start();
					}
				} else {
					try {
						battleFlag = Integer.parseInt(cmd.substring(2));
						// Values above 2 count as 1; only 1 sets battleActive.
						if (battleFlag > 2) {
							battleFlag = 1;
						}
						if (battleFlag == 1) {
							battleActive = true;
						}
						if (vibrateMode == 0 || vibrateMode == 1) {
							vibrate(0);
						}
						if (musicOn) {
							musicPlayer.pause();
							altBgmPlayer.start();
						}
					} catch (Exception ex1) {
					}
				}
				// Each "BZ" starts the entry list empty.
				eventCount = 0;
				battleState = battleFlag;
			} else if (cmd.startsWith("BX")) {
				if (battleFlag == 1) {
					if (cmdLength == 2 + 1) {
						connected = true;
					} else {
						connected = false;
					}
					isActive = connected;
				}
			} else if (cmd.startsWith("BY")) {
				if (battleFlag == 1) {
					if (cmdLength == 2 + 1) {
						dirty = false;
					} else {
						dirty = true;
					}
					isWaiting = dirty;
				}
			} else if (cmd.startsWith("BI")) {
				if (battleFlag == 0) {
					logMessage("#BI:E0");
				} else {
					try {
						activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
						if (activeUnit < 0 || activeUnit > 48
								|| cellData[4][activeUnit][0] == null) {
							logMessage("#BI:E1");
							return;
						}
						if (cellData[4][activeUnit][0].charAt(0) != 'a') {
							logMessage("#BI:E1");
							return;
						}
						phase = 0;
						colIndex = Integer.parseInt(cmd.substring(7));
						if (cmd.charAt(6) == 'z') {
							cellData[4][activeUnit][9] = null;
						} else {
							cellData[4][activeUnit][9] = cmd.substring(4, 7);
						}
						phase = 1;
						if (activeUnit == focusCol) {
							if (activeSlot != -1) {
								return;
							}
						} else {
							if (cellIndexMap[4][activeUnit] > -10) {
								if (cellIndexMap[4][activeUnit] != -2) {
									logMessage("#BI:E2-" + cellIndexMap[4][activeUnit]);
								}
							} else {
								// A cell already in the battle only has its value updated; no new
								// row is added.
								boardFlags[-cellIndexMap[4][activeUnit] % 10][7] = colIndex;
								return;
							}
						}
						phase = 2;
						boardFlags[eventCount][0] = activeUnit;
						boardFlags[eventCount][1] = -1;
						boardFlags[eventCount][3] = baseLine;
						cellData[4][activeUnit][10] = null;
						cellData[4][activeUnit][11] = null;
						phase = 3;
						if (activeUnit == focusCol) {
							activeSlot = eventCount;
						} else {
							// A cell in a battle is marked -10 - row; -value % 10 recovers its
							// boardFlags row, so -13 gives row 3. Only rows 0..9 can be recovered
							// this way. The focused piece is not marked; activeSlot holds its row
							// instead.
							cellIndexMap[4][activeUnit] = -10 - eventCount;
							boardFlags[eventCount][7] = colIndex;
						}
						phase = 4;
						eventCount++;
					} catch (Exception ex1) {
						logMessage("#BI:E3" + phase + "," + cmd + ","
								+ eventCount + ","
								+ ex1.toString().substring(10));
					}
				}
			} else if (cmd.startsWith("BA")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
					if (cellData[4][activeUnit][0] == null) {
						return;
					}
					phase = 0;
					if (activeUnit == focusCol) {
						drawY = activeSlot;
					} else {
						if (cellIndexMap[4][activeUnit] > -10) {
							logMessage("#BA1");
							return;
						}
						drawY = -cellIndexMap[4][activeUnit] % 10;
					}
					if (boardFlags[drawY][0] == -1) {
						logMessage("#BA2");
					} else {
						phase = 1;
						cellData[4][activeUnit][10] = cmd.substring(4, 7);
						cellData[4][activeUnit][11] = cmd.substring(7);
						phase = 2;
						boardFlags[drawY][1] = cmd.charAt(6) - 'a';
						boardFlags[drawY][6] = 0;
						phase = 3;
						if (activeUnit == focusCol) {
							boardFlags[drawY][2] = pieceTable[cellIndexMap[4][focusCol]][2];
							boardFlags[drawY][3] = pieceTable[cellIndexMap[4][focusCol]][3];
						} else {
							boardFlags[drawY][2] = colOffsets[activeUnit % 7];
							boardFlags[drawY][3] = rowOffsets[activeUnit / 7];
						}
						phase = 4;
						boardFlags[drawY][4] = boardFlags[drawY][2];
						boardFlags[drawY][5] = boardFlags[drawY][3];
					}
				} catch (Exception ex) {
					logMessage("#BA:E4-" + phase + "," + cmd + ","
							+ ex.toString().substring(10));
				}
			} else if (cmd.startsWith("BB")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
					if (cellData[4][activeUnit][0] == null) {
						return;
					}
					deltaX2 = Integer.parseInt(cmd.substring(4, 6)) - 10;
					if (cellData[4][deltaX2][0] == null) {
						return;
					}
					phase = 0;
					code = cmd.substring(6, 8);
					if (activeUnit == focusCol) {
						drawY = activeSlot;
					} else {
						if (cellIndexMap[4][activeUnit] > -10) {
							logMessage("#BB1");
							return;
						}
						drawY = -cellIndexMap[4][activeUnit] % 10;
					}
					if (boardFlags[drawY][0] == -1) {
						logMessage("#BB2");
					} else {
						phase = 1;
						if (activeUnit == focusCol) {
							boardFlags[drawY][2] = pieceTable[cellIndexMap[4][focusCol]][2];
							boardFlags[drawY][3] = pieceTable[cellIndexMap[4][focusCol]][3];
						} else {
							boardFlags[drawY][2] = colOffsets[activeUnit % 7];
							boardFlags[drawY][3] = rowOffsets[activeUnit / 7];
						}
						phase = 2;
						if (deltaX2 == focusCol) {
							boardFlags[drawY][4] = pieceTable[cellIndexMap[4][focusCol]][2];
							boardFlags[drawY][5] = pieceTable[cellIndexMap[4][focusCol]][3];
						} else {
							boardFlags[drawY][4] = colOffsets[deltaX2 % 7];
							boardFlags[drawY][5] = rowOffsets[deltaX2 / 7];
						}
						phase = 3;
						colIndex = boardFlags[drawY][4] - boardFlags[drawY][2];
						cellIndex2 = boardFlags[drawY][5] - boardFlags[drawY][3];
						// pick one of eight flight directions
						if (colIndex > 0) {
							if (Math.abs(colIndex) > Math.abs(cellIndex2) * 2) {
								charCode = 2;
							} else if (Math.abs(colIndex) * 2 < Math.abs(cellIndex2)) {
								if (cellIndex2 > 0) {
									charCode = 4;
								} else {
									charCode = 0;
								}
							} else {
								if (cellIndex2 > 0) {
									charCode = 3;
								} else {
									charCode = 1;
								}
							}
						} else {
							if (Math.abs(colIndex) > Math.abs(cellIndex2) * 2) {
								charCode = 6;
							} else if (Math.abs(colIndex) * 2 < Math.abs(cellIndex2)) {
								if (cellIndex2 > 0) {
									charCode = 4;
								} else {
									charCode = 0;
								}
							} else {
								if (cellIndex2 > 0) {
									charCode = 5;
								} else {
									charCode = 7;
								}
							}
						}
						// Flight steps come from the smaller of |dx| and |dy| divided by 10 and
						// clamped to 3..12. dx 80 and dy 30 give direction 2 and 3 steps.
						if (Math.abs(colIndex) > Math.abs(cellIndex2)) {
							colIndex = Math.abs(cellIndex2);
						} else {
							colIndex = Math.abs(colIndex);
						}
						phase = 4;
						// Letters step by three per direction: 0 is 'a', 1 is 'd', and so on up to
						// 7, which is 'v'.
						code = code + (char) (charCode * 3 + 'a');
						cellData[4][activeUnit][10] = code;
						cellData[4][activeUnit][11] = null;
						colIndex = colIndex / 10;
						if (colIndex > 12) {
							colIndex = 12;
						} else if (colIndex < 3) {
							colIndex = 3;
						}
						phase = 5;
						boardFlags[drawY][1] = colIndex;
						boardFlags[drawY][6] = -1;
					}
				} catch (Exception ex1) {
					logMessage("#BB:E5-" + phase + "," + cmd + ","
							+ ex1.toString().substring(10));
				}
			} else if (cmd.startsWith("BC")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 4)) - 10;
					if (cellData[4][activeUnit][0] == null) {
						return;
					}
					deltaX2 = Integer.parseInt(cmd.substring(4, 6)) - 10;
					if (cellData[4][deltaX2][0] == null) {
						return;
					}
					phase = 0;
					cellData[4][activeUnit][10] = cmd.substring(6, 9);
					if (cellData[4][activeUnit][10].charAt(0) == 'v') {
						switch (cellData[4][activeUnit][10].charAt(1)) {
						case 'a':
							playSound(parrySound);
							break;
						case 'b':
							playSound(cutSound);
							break;
						case 'c':
							playSound(knockSound);
							break;
						case 'd':
							playSound(dodgeSound);
							break;
						default:
							playSound(hitSound);
						}
					} else {
						playSound(hitSound);
					}
					if (activeUnit == focusCol) {
						drawY = activeSlot;
					} else {
						if (cellIndexMap[4][activeUnit] > -10) {
							logMessage("#BC1");
							return;
						}
						drawY = -cellIndexMap[4][activeUnit] % 10;
					}
					if (boardFlags[drawY][0] == -1) {
						logMessage("#BC2");
					} else {
						phase = 1;
						boardFlags[drawY][1] = cmd.charAt(8) - 'a';
						boardFlags[drawY][6] = 0;
						phase = 2;
						if (deltaX2 == focusCol) {
							boardFlags[drawY][2] = pieceTable[cellIndexMap[4][focusCol]][2];
							boardFlags[drawY][3] = pieceTable[cellIndexMap[4][focusCol]][3];
						} else {
							boardFlags[drawY][2] = colOffsets[deltaX2 % 7];
							boardFlags[drawY][3] = rowOffsets[deltaX2 / 7];
						}
						phase = 3;
						boardFlags[drawY][4] = boardFlags[drawY][2];
						boardFlags[drawY][5] = boardFlags[drawY][3];
						phase = 4;
						if (cmdLength > 9) {
							colIndex = Integer.parseInt(cmd.substring(9));
							phase = 5;
							if (deltaX2 != focusCol) {
								if (cellIndexMap[4][deltaX2] <= -10) {
									// store the change since the last value
									cellIndex2 = -cellIndexMap[4][deltaX2] % 10;
									cellData[4][deltaX2][11] = ""
											+ (colIndex - boardFlags[cellIndex2][7]);
									boardFlags[cellIndex2][7] = colIndex;
								}
							}
						}
					}
				} catch (Exception ex) {
					logMessage("#BC:E6-" + phase + "," + cmd + ","
							+ ex.toString().substring(10));
				}
			} else if (cmd.startsWith("BH")) {
				if (cmdLength > 2) {
					hintText2 = cmd.substring(2);
				} else {
					hintText2 = null;
				}
			} else if (cmd.startsWith("BF")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 3));
					if (activeUnit < 0 || activeUnit >= 6) {
						return;
					}
					if (cmdLength > 3) {
						cellLabels[8][activeUnit] = cmd.substring(3);
					} else {
						cellLabels[8][activeUnit] = null;
					}
				} catch (Exception ex) {
				}
			} else if (cmd.startsWith("BD")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 3));
					if (activeUnit < 0 || activeUnit >= 5) {
						return;
					}
					if (cmdLength > 3) {
						cellLabels[7][activeUnit] = cmd.substring(3);
					} else {
						cellLabels[7][activeUnit] = null;
					}
					if (pendingAction == 7) {
						buttonLabels[activeUnit] = cellLabels[7][activeUnit];
					}
				} catch (Exception ex) {
				}
			} else if (cmd.startsWith("BE")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2, 3));
					if (activeUnit >= 0 && activeUnit < 5) {
						lastTime = activeUnit;
					}
				} catch (Exception ex) {
				}
			} else if (cmd.startsWith("BG")) {
				if (cmdLength == 2) {
					for (activeUnit = 0; activeUnit < (8 + 1); activeUnit++) {
						cellLabels[9][activeUnit] = null;
					}
				} else {
					try {
						// Tries a two-digit index first, then one digit. If both fail, activeUnit
						// keeps its previous value.
						activeUnit = Integer.parseInt(cmd.substring(2, 4));
					} catch (Exception ex1) {
						try {
							activeUnit = Integer.parseInt(cmd.substring(2, 3));
						} catch (Exception ex) {
						}
					}
					if (activeUnit < 0 || activeUnit > 8 + 1) {
						return;
					}
					if (cmdLength > 3) {
						cellLabels[9][activeUnit] = cmd.substring(3);
					} else {
						cellLabels[9][activeUnit] = null;
					}
					if (pendingAction == 9) {
						buttonLabels[activeUnit] = cellLabels[9][activeUnit];
					}
				}
			} else if (cmd.startsWith("BJ")) {
				try {
					extraDots = Integer.parseInt(cmd.substring(2, 3));
				} catch (Exception ex) {
				}
			} else if (cmd.startsWith("BS")) {
				if (cmdLength > 2) {
					try {
						activeUnit = Integer.parseInt(cmd.substring(2));
						// Seconds become milliseconds.
						scheduleLimit = activeUnit * 1000;
						scheduleBase = scheduleLimit;
					} catch (Exception ex1) {
					}
				} else {
					scheduleLimit = 0;
					scheduleBase = 0;
				}
			} else if (cmd.startsWith("GZ")) {
				toastText = "不支持的模式，须下载新客户端。请按取消键";
				// Shows the notice for 20 frames.
				messageTime = frameCounter + 20;
			} else if (cmd.startsWith("AP")) {
				if (cmdLength > 3) {
					toastText = cmd.substring(2);
					messageTime = frameCounter + 20;
				}
			} else if (cmd.startsWith("CT")) {
				if (cmdLength > 4) {
					try {
						activeUnit = Integer.parseInt(cmd.substring(2, 4));
						if (activeUnit >= 0 && activeUnit < slotCount) {
							deltaX2 = activeUnit;
						} else {
							deltaX2 = 0;
						}
						// ring buffer of chat lines per channel
						cellStates[deltaX2]++;
						if (cellStates[deltaX2] == historyLength) {
							cellStates[deltaX2] = 0;
						}
						if (deltaX2 == 0) {
							historyBuffer[cellStates[deltaX2]] = activeUnit;
						}
						chatLines[deltaX2][cellStates[deltaX2]] = cmd.substring(4);
						colIndex = cellStates[deltaX2] - 1;
						if (colIndex < 0) {
							colIndex = historyLength - 1;
						}
						// If the reader was on the previous newest line, the view follows the new
						// one.
						if (selectedSlot == deltaX2 && chatIndex == colIndex) {
							chatIndex = cellStates[deltaX2];
						}
						if (deltaX2 == 1) {
							cellData[4][focusCol][7 + 6] = cmd.substring(4);
							animFrames[focusCol] = 0;
							animTicks[focusCol] = 0;
							if (cmd.indexOf("发|") == -1 && (vibrateMode == 0 || vibrateMode == 2)) {
								vibrate(1);
							}
							playSound(messageSound);
						} else {
							confirmOptions[0] = confirmOptions[1];
							channelPrev[0] = channelPrev[1];
							// A '/' at index 4 drops four characters (indexes 4..7) before the
							// shown text.
							if (cmd.charAt(4) == '/') {
								confirmOptions[1] = cmd.substring(8);
							} else {
								confirmOptions[1] = cmd.substring(4);
							}
							channelPrev[1] = activeUnit;
							lastSeenTick = frameCounter;
							// Set by "CG", and used once: the text after the full-width colon of
							// the next message becomes the speech of that cell.
							if (pendingChannel != -1) {
								if (cellData[4][pendingChannel][0].length() > 0
										&& cellData[4][pendingChannel][0].charAt(0) == 'a'
										&& (colIndex = cmd.indexOf("：")) >= 0) {
									cellData[4][pendingChannel][7 + 6] = cmd.substring(colIndex + 1);
									animFrames[pendingChannel] = 0;
									animTicks[pendingChannel] = 0;
								}
								pendingChannel = -1;
							}
						}
						if (screenState == MODE_SET_CHAT && deltaX2 != selectedSlot) {
							channelDirty[deltaX2] = true;
						}
					} catch (Exception ex1) {
					}
				}
			} else if (cmd.startsWith("CG")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2));
					pendingChannel = activeUnit - 10;
				} catch (Exception ex1) {
					pendingChannel = -1;
				}
			} else if (cmd.startsWith("CF")) {
				flagQ = true;
			} else if (cmd.startsWith("CM")) {
				askedFlag = true;
			} else if (cmd.startsWith("FT")) {
				toastText = cmd.substring(2);
				messageTime = frameCounter + 20;
			} else if (cmd.startsWith("PA")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(3));
					switch (cmd.charAt(2)) {
					case '0':
						counterA = activeUnit;
						break;
					case '1':
						angleA = activeUnit;
						break;
					case '2':
						paramC = activeUnit;
						break;
					case '3':
						paramD = activeUnit;
						break;
					case '4':
						maxPower = activeUnit;
						// Zero is stored as 1, so this value is never 0.
						if (maxPower == 0) {
							maxPower = 1;
						}
						break;
					case '5':
						armStrength = activeUnit;
						break;
					case '6':
						legStrength = activeUnit;
						break;
					case '7':
						exp = activeUnit;
						if (exp < 1000000) {
							// Level n starts at n*n*100 experience. For exp 1234, the level is 3
							// (900), the next level is at 1600, and the fraction is 334 * 100 /
							// 700 = 47 percent. From 1,000,000 on, the level stays at 100.
							level = (int) Math.sqrt(exp / 100);
							deltaX2 = level * level * 100;
							colIndex = (level + 1) * (level + 1) * 100 - deltaX2;
							scoreFraction = (exp - deltaX2) * 100 / colIndex;
						} else {
							level = 100;
							scoreFraction = 100;
						}
						break;
					case '8':
						angleB = activeUnit;
						if (angleB > 100) {
							angleB = 100;
						}
						break;
					case '9':
						angleC = activeUnit;
						break;
					case 'A':
						angleDivisor = activeUnit;
						if (angleDivisor == 0) {
							angleDivisor = 1;
						}
						break;
					case 'B':
						// The clock is truncated to int, so deadline only compares with times
						// truncated the same way.
						deadline = (int) System.currentTimeMillis() + activeUnit * 1000;
						break;
					}
				} catch (Exception ex) {
				}
			} else if (cmd.startsWith("PE")) {
				// Not inside a try, so a non-digit here throws out of this method.
				activeUnit = Integer.parseInt(cmd.substring(2, 3));
				if (cmdLength == 3) {
					extraValues[activeUnit] = 0;
					extraTexts[activeUnit] = null;
				} else {
					// the value has three, two or one digits
					try {
						extraValues[activeUnit] = Integer.parseInt(cmd.substring(3,
								6));
						extraTexts[activeUnit] = cmd.substring(6);
					} catch (Exception ex1) {
						try {
							extraValues[activeUnit] = Integer.parseInt(cmd.substring(
									3, 5));
							extraTexts[activeUnit] = cmd.substring(5);
						} catch (Exception ex2) {
							try {
								extraValues[activeUnit] = Integer.parseInt(cmd
										.substring(3, 4));
								extraTexts[activeUnit] = cmd.substring(4);
							} catch (Exception ex3) {
								logMessage("#GPE-" + cmd);
							}
						}
					}
				}
				blinking = false;
				for (activeUnit = 0; activeUnit < 5; activeUnit++) {
					// Blinks while any slot has text and a value of 10 or less.
					if (extraTexts[activeUnit] != null && extraValues[activeUnit] <= 10) {
						blinking = true;
						break;
					}
				}
			} else if (cmd.startsWith("PQ")) {
				switch (cmd.charAt(2)) {
				case '0':
					resetDrag();
					if (cmdLength > 3) {
						chatMessage = cmd.substring(3);
						playSound(getItemSound);
					}
					break;
				case '1':
					toastText = cmd.substring(3);
					messageTime = frameCounter + 30;
					break;
				case '2':
					if (cmdLength == 3) {
						dragKey = "";
					} else {
						// Format is "PQ2" key "_" a "_" b. Without both separators only part is
						// applied.
						activeUnit = cmd.indexOf("_");
						if (activeUnit != -1) {
							dragKey = cmd.substring(3, activeUnit);
							String rest = cmd.substring(activeUnit + 1);
							activeUnit = rest.indexOf("_");
							if (activeUnit != -1) {
								try {
									roomA = Integer.parseInt(rest.substring(0, activeUnit));
									roomB = Integer.parseInt(rest.substring(activeUnit + 1));
									// computeDrag and the map marker read the target room under
									// these names.
									targetX = markerX = roomA;
									targetY = markerY = roomB;
									computeDrag();
								} catch (Exception ex) {
								}
							}
						}
					}
					break;
				case '3':
					hintCode = cmd.substring(3);
					break;
				}
			} else if (cmd.startsWith("IN")) {
				inputPrompt = cmd.substring(2);
				sendPending = true;
				host.postShowChatInput();
			} else if (cmd.startsWith("IG")) {
				gameStarted = true;
				// Remembers the current mode so it can be restored later.
				returnState = screenState;
				pendingMode = 4;
				screenState = MODE_SHOW_BROAD;
				savedTick = frameCounter;
			} else if (cmd.startsWith("NC")){
				host.loadFailed=false;
			}else if (cmd.startsWith("LO")) {
				disconnect();
				label = cmd.substring(2);
				host.postShowLogin();
			}
		}
	}



	private void clearSlot(int n){
		handCards[n]=0;

		// Uses the shared colIndex and cellIndex2 fields as counters, so it overwrites them.
		for (colIndex=0;colIndex<groupSize;colIndex++){
			pieceCodes[n][colIndex]=null;
		}

		for (colIndex=0;colIndex<8;colIndex++){
			cellOptions[n][colIndex]=null;
		}

		for (colIndex=0;colIndex<4;colIndex++){
			cellTags[n][colIndex]=null;
		}

		extraA[n][0]=extraA[n][1]=null;
		extraB[n][0]=extraB[n][1]=null;

		for (colIndex=0;colIndex<49;colIndex++){
			for (cellIndex2 =0; cellIndex2 <14;cellIndex2++){
				cellData[n][colIndex][cellIndex2]=null;
			}
			cellIndexMap[n][colIndex]=-1;
		}

		// Slot 4 also resets the shared names and animation lengths.
		if (n==4){
			for (colIndex=0;colIndex<49;colIndex++){
				cellNames[colIndex]="";
				animLengths[colIndex]=0;
			}
		}

	}

	/**
	 * 设定消息：知道要显示是什么就行了
	 * @param s  输入
	 */
	private void setMessage(String s){
		// Only the first message is kept; later calls just raise the level to 3.
		if (alertLevel==0){
			alertLevel=1;
			message=s;
		}
		else if (alertLevel<3) alertLevel=3;
	}

	/**
	 * 反向循环，跳过空按钮
	 * @param index       当前索引号
	 * @return int        最终索引号
	 */
	private int previousIndex(int index){
		int last=index;
		do {
			// Wraps over buttons 0 to 11; if every label is null, the loop stops back at the
			// starting index.
			if (--index<0) index=11;
		}
		while (buttonLabels[index]==null&&index!=last);
		return index;
	}

	// drawCell's head layers go through adjustTier, which works on code.
	private void resolveHeadKey() {
		code = spriteKey;
		adjustTier();
		spriteKey = code;
	}

	// drawCell loads through loadTile and draws the tile as sprite.
	private boolean loadSprite(String s){
		if (!loadTile(s)) return false;
		sprite=currentBitmap;
		return true;
	}

	/**
	 * 载入棋子图片，找不到时按编码换用替代图片
	 * @param s
	 * 输入
	 * @return boolean
	 * 执行结果
	 */
	private boolean loadTile(String s){
		if (s.length()==0) return false;
		// Three-character codes are padded to four, for example "ab1" becomes "ab10", so cache
		// keys always have four characters.
		if (s.length()==3) s+="0";
		if (s.length()!=4){
			logMessage("#IBN-"+s+"@"+stage);
			return false;
		}
		currentBitmap=(Bitmap)this.bitmapCache.get(s);
		if (currentBitmap!=null) return true;

		colorChar = s.charAt(0);
		cacheBitmap(s);
		if (currentBitmap!=null)
			return true;

		// Fallbacks: "ab12" becomes "ad12", "i512" becomes "i500", "c312" becomes "b212"; other
		// first letters have no substitute.
		if (colorChar=='a'){
			if (s.charAt(1)>='a'&&s.charAt(1)<='k')
				s="ad"+s.substring(2,4);
		}
		else if (colorChar=='i'||colorChar=='l'||colorChar=='m'){
			s=s.substring(0,2)+"00";
		}
		else if (colorChar=='b'||colorChar=='c'||colorChar=='d'){
			s="b2"+s.substring(2);
		}
		else if (colorChar=='r'||colorChar=='s'){
			s=s.substring(0,2)+"00";
		}
		else return false;

		currentBitmap=(Bitmap)this.bitmapCache.get(s);
		if (currentBitmap!=null) return true;

		cacheBitmap(s);
		return currentBitmap!=null;
	}

	/**
	 * 加载图片并放入缓存；剩余内存不足时先回收一张已缓存图片
	 * @param s  输入
	 */
	private void cacheBitmap(String s) {
		// Keys that failed before are skipped, so a missing image is searched for only once. The
		// check is a plain substring search in the comma-separated lists.
		if (this.missingKeys.indexOf(s) != -1||failedKeys.indexOf(s)!=-1)
			return;

		// step1：剩余内存检验
		if (runtime.freeMemory() < 8*1024 && this.cachedKeys.length() >= 5) {
			// Evicts the oldest evictable key: keys are four characters, so the next five
			// characters (key plus comma) are dropped from the list.
			code = this.cachedKeys.substring(0, 4);
			this.cachedKeys = this.cachedKeys.substring(5);
			this.bitmapCache.remove(code);
			this.runtime.gc();
		}
		if (runtime.freeMemory() < 8*1024)
			return;

		// step2：加载资源
		try {
			stream = this.assets.open("pic/" + s + ".png");
			currentBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception ignored) {
		}
		// Only a null currentBitmap on entry makes this fallback run; loadTile clears it through
		// the cache lookup before calling.
		if (currentBitmap == null)  // 外部资源
			currentBitmap=BitmapFactory.decodeFile(host.getFilesDir() + "/" + s);

		// step3：加入缓存或填写缺失名单
		if (currentBitmap == null)
			this.missingKeys += s + ",";
		else {
			this.bitmapCache.put(s, currentBitmap);
			// colorChar is set by loadTile from the requested code, so only codes starting with
			// 'i' to 'q' can be evicted later.
			if (colorChar >= 'i' && colorChar <= 'q')
				this.cachedKeys += s + ",";
		}
	}

	/**
	 * 正向循环，跳过空按钮
	 * @param index        当前索引号
	 * @return int        最终索引号
	 */
	private int nextIndex(int index){
		int last=index;
		do {
			if (++index>11) index=0;
		}
		while (buttonLabels[index]==null&&index!=last);
		return index;
	}

	/**
	 * 更新文本参数
	 */
	private void updateTextMetrics(){
		textSize=baseTextSize+host.fontStep;
		paint.setTextSize(textSize);
		Paint.FontMetrics fm=paint.getFontMetrics();
		baselineOffset =(int)fm.bottom;
		lineSpacing=(int)(fm.bottom-fm.top);
		maxTextWidth =(int)this.paint.measureText("乾坤灰机乾坤");
		// drawCell reads these under its own names.
		textOffset=baselineOffset;
		lineHeight=lineSpacing;
		bubbleWidth=maxTextWidth;
		statusY=baseLine-lineSpacing*3;
	}

	/**
	 * 计算棋盘、背景等参数
	 */
	private void layoutBoard(){
		boardRight=host.screenWidth;
		baseLine=host.screenHeight;
		centerX2=boardRight/2;
		centerY=baseLine/2;

		if(boardRight<baseLine){
			if (host.state==1){
				// Sizes come from the shorter screen side, rounded down to even: 720 gives 144,
				// 120 and 102, or 72, 60 and 50 when state is 1.
				buttonSize=boardRight/10/2*2;
				buttonSize2=boardRight/12/2*2;
				cellSize=boardRight/14/2*2;
			}
			else{
				buttonSize=boardRight/5/2*2;
				buttonSize2=boardRight/6/2*2;
				cellSize=boardRight/7/2*2;
			}
			frameCount=boardRight;
		}
		else{
			if (host.state==1){
				buttonSize=baseLine/10/2*2;
				buttonSize2=baseLine/12/2*2;
				cellSize=baseLine/14/2*2;
			}
			else{
				buttonSize=baseLine/5/2*2;
				buttonSize2=baseLine/6/2*2;
				cellSize=baseLine/7/2*2;
			}
			frameCount=baseLine;
		}
		// Centres the large icon in a button; negative if the button is smaller than the icon.
		iconInset =buttonSize/2-bigIconSize/2;
		itemWidth=boardRight/7/2*2;
		dotSize=buttonSize/10;

		backBitmap=Bitmap.createBitmap(boardRight, baseLine, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(backBitmap);
		canvas.drawRGB(255, 255, 255);

		backBitmap2=Bitmap.createBitmap(boardRight, baseLine, Bitmap.Config.ARGB_8888);
		backCanvas = new Canvas(backBitmap2);
		backCanvas.drawBitmap(backBitmap, 0, 0, null);

		// drawScreen and updateLayout read the sizes above under these names.
		ScreenWidth=boardRight;
		ScreenHeight=baseLine;
		MidX=centerX2;
		MidY=centerY;
		btnSize=buttonSize;
		cellSize2=buttonSize;
		btnPad2=buttonSize2;
		btnIcon=bigIconSize;
		boardBottom=baseLine;
		viewWidth=boardRight;
		viewHeight=baseLine;
		mScreenW=boardRight;
		mScreenH=baseLine;
	}

	/**
	 * 控制台输出消息，前10条另行记录
	 * @param s  输入
	 */
	private void logMessage(String s){
		// All messages are printed, but only the first ten are appended to logReport.
		if (logCount<10){
			logCount++;
			logReport+=s;
		}
		System.out.println(s);
	}


	private Path pat2;
	private RectF rectf;
	private ConnectionThread lineThread;
	private Runtime run=Runtime.getRuntime();
	private int ScreenWidth=0;
	private int ScreenHeight=0;
	private int MidX=0;
	private int MidY=0;
	private int textMargin=10;
	int set=0;
	private int screenMode=0;
	private int flag=0;
	private int btnIcon=60;
	private int btnSize=60;
	private int btnPad2=50;
	private int iconStep=30;
	private int actionTick=0;
	private int markerX=0;
	private int markerY=0;
	/**
	 * Every palette index used while drawing must be 0..19.
	 */
	private int[] palette=new int[20];
	private String title;
	private Bitmap[] bannerSprites;
	private Bitmap[] menuSprites;
	private AssetManager assetManager;
	private InputStream loader;

	// Renders the board and the panel of the current screen mode into the off-screen canvas,
	// then copies the result onto the back canvas.
	private void drawScreen() {
		// stage records which section is being drawn. Some loops below also increment it once per
		// item, so keep each section's numbers distinct.
		stage = 0;
		// The centre column starts at MidX minus a per-piece offset from cellIndexMap, so the 3×3
		// grid shifts with the focused piece. focusCol must already hold a valid index here; its
		// starting value -1 is not one.
		originX = MidX - cellWidth - pieceTable[cellIndexMap[4][focusCol]][2];
		originY = MidY - cellHeight - pieceTable[cellIndexMap[4][focusCol]][3];

		stage = 1;
		canvas.drawRGB(0, 0, 0);

		drawPhase = 0;
		flagIndex = 0;

		// Every frame starts again from textSize and centre alignment. The cases leave the paint
		// changed: case 3 leaves fontSize set, and case 2 leaves left alignment.
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);

		// Cells are numbered 0..8 row by row: column is index % 3, row is index / 3. The helpers
		// take no arguments, so originX2 and slotY are set before every call.
		for (slotY = originY, activeUnit = 0; activeUnit < 3; activeUnit++) {
			originX2 = originX + (activeUnit % 3) * cellWidth;
			drawCellBack();
			drawCellFront();
		}

		// The side pass runs seven times with deltaX2 0..6. Each pass covers all three cells
		// before the next pass starts.
		for (deltaX2 = 0; deltaX2 < 7; deltaX2++) {
			for (activeUnit = 0; activeUnit < 3; activeUnit++) {
				originX2 = originX + (activeUnit % 3) * cellWidth;
				drawCellSide();
			}
		}

		for (activeUnit = 0; activeUnit < 3; activeUnit++) {
			originX2 = originX + (activeUnit % 3) * cellWidth;
			drawCellBottom();
		}

		// Rows 1 and 2 draw the backs of both rows before any fronts, so row 2 backs lie under row
		// 1 fronts. In row 2, only cells whose occupiedFlags is 0 are drawn here.
		for (dotCount = 1; dotCount < 3; dotCount++) {
			for (slotY = originY + dotCount * cellHeight, activeUnit = dotCount * 3; activeUnit < (dotCount + 1) * 3; activeUnit++) {
				if (dotCount != 2 || occupiedFlags[activeUnit] == 0) {
					originX2 = originX + (activeUnit % 3) * cellWidth;
					drawCellBack();
				}
			}
		}

		for (dotCount = 1; dotCount < 3; dotCount++) {
			for (slotY = originY + dotCount * cellHeight, activeUnit = dotCount * 3; activeUnit < (dotCount + 1) * 3; activeUnit++) {
				if (dotCount != 2 || occupiedFlags[activeUnit] == 0) {
					originX2 = originX + (activeUnit % 3) * cellWidth;
					drawCellFront();
				}
			}
			for (deltaX2 = 0; deltaX2 < 7; deltaX2++) {
				for (activeUnit = dotCount * 3; activeUnit < (dotCount + 1) * 3; activeUnit++) {
					if (dotCount != 2 || occupiedFlags[activeUnit] == 0) {
						originX2 = originX + (activeUnit % 3) * cellWidth;
						drawCellSide();
					}
				}
			}
			for (activeUnit = dotCount * 3; activeUnit < (dotCount + 1) * 3; activeUnit++) {
				if (dotCount != 2 || occupiedFlags[activeUnit] == 0) {
					originX2 = originX + (activeUnit % 3) * cellWidth;
					drawCellBottom();
				}
			}
		}

		// Occupied row-2 cells are drawn last, on top of every other board layer.
		for (slotY = originY + 2 * cellHeight, activeUnit = 6; activeUnit < 9; activeUnit++) {
			if (occupiedFlags[activeUnit] != 0) {
				originX2 = originX + (activeUnit % 3) * cellWidth;
				drawCellBack();
				drawCellFront();
			}
		}

		for (deltaX2 = 0; deltaX2 < 7; deltaX2++) {
			for (activeUnit = 6; activeUnit < 9; activeUnit++) {
				if (occupiedFlags[activeUnit] != 0) {
					originX2 = originX + (activeUnit % 3) * cellWidth;
					drawCellSide();
				}
			}
		}

		for (activeUnit = 6; activeUnit < 9; activeUnit++) {
			if (occupiedFlags[activeUnit] != 0) {
				originX2 = originX + (activeUnit % 3) * cellWidth;
				drawCellBottom();
			}
		}

		// The tint (alpha 170 of 255) covers the board only, because the panels are drawn after
		// it.
		if (handCards[4] == -1) {
			canvas.drawARGB(170, 0, 0, 96);
		}

		// Draws the focus frame over cell pendingMode; values outside 0..8 draw nothing. This must
		// come before the switch, which overwrites originX and originY.
		if(screenState==MODE_SHOW_BROAD){
			switch(pendingMode){
			case 0:canvas.drawBitmap(focusBitmap,originX,originY,null);break;
			case 1:canvas.drawBitmap(focusBitmap,originX+cellWidth,originY,null);break;
			case 2:canvas.drawBitmap(focusBitmap,originX+cellWidth*2,originY,null);break;
			case 3:canvas.drawBitmap(focusBitmap,originX,originY+cellHeight,null);break;
			case 4:canvas.drawBitmap(focusBitmap,originX+cellWidth,originY+cellHeight,null);break;
			case 5:canvas.drawBitmap(focusBitmap,originX+cellWidth*2,originY+cellHeight,null);break;
			case 6:canvas.drawBitmap(focusBitmap,originX,originY+cellHeight*2,null);break;
			case 7:canvas.drawBitmap(focusBitmap,originX+cellWidth,originY+cellHeight*2,null);break;
			case 8:canvas.drawBitmap(focusBitmap,originX+cellWidth*2,originY+cellHeight*2,null);break;
			}
		}

		stage = 17;

		switch (screenState) {
			default:
				stage = 178;
				paint.setStyle(Paint.Style.FILL);
				rectf = new RectF(0, 0, btnSize, btnSize);
				// Throughout, palette[16] is the idle button fill and palette[17] the highlighted
				// one.
				if (highlightButton == 0) {
					paint.setColor(palette[17]);
				} else {
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);

				pat2 = new Path();
				pat2.moveTo(btnSize / 2, btnSize);
				// Left gauge sweeps angleA * 1.8 degrees clockwise from the bottom, so 100 fills
				// the left half and 50 stops at nine o'clock. Integer maths truncates: 55 gives
				// 99.
				pat2.arcTo(rectf, 90, angleA * 18 / 10);
				pat2.lineTo(btnSize / 2, btnSize / 2);
				pat2.close();
				paint.setColor(palette[1]);
				// setAlpha must come after setColor, because setColor replaces the alpha with the
				// colour's own.
				paint.setAlpha(100);
				canvas.drawPath(pat2, paint);

				pat2 = new Path();
				pat2.moveTo(btnSize / 2, btnSize);
				// A negative sweep runs counter-clockwise and fills the right half; counterA 100
				// gives -180.
				pat2.arcTo(rectf, 90, counterA * -18 / 10);
				pat2.lineTo(btnSize / 2, btnSize / 2);
				pat2.close();
				paint.setColor(palette[13]);
				paint.setAlpha(100);
				canvas.drawPath(pat2, paint);

				// The ring shows on two frames out of three, which makes it blink.
				if (panelType != 0 && blinking && frame % 3 > 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(palette[1]);
					canvas.drawArc(rectf, 0, 360, false, paint);
					rectf = new RectF(2, 2, btnSize - 2, btnSize - 2);
					canvas.drawArc(rectf, 0, 360, false, paint);
					paint.setStyle(Paint.Style.FILL);
				}

				if (battleFlag == 1 && extraDots > 0) {
					paint.setColor(palette[15]);
					// Dots stack downward from y 2 in steps of dotSize + 2; with dotSize 6 they
					// sit at 2, 10, 18.
					for (activeUnit = extraDots, limitY = 2; activeUnit > 0; activeUnit--) {
						rectf = new RectF(dotSize, limitY, dotSize + dotSize, limitY + dotSize);
						canvas.drawArc(rectf, 0, 360, false, paint);
						limitY += 2 + dotSize;
					}
				}

				drawNext = true;
				// Picks sprite 0 or 9 from characters of the centre cell's strings; slot 0 needs
				// at least two characters. If slot 0's second character is above 'k', only the
				// first of slots 1 and 2 that starts with 'a' is tested. Otherwise slot 0's second
				// character decides alone.
				if (cellData[4][focusCol][0].charAt(1) > 'k') {
					if (cellData[4][focusCol][1] != null && cellData[4][focusCol][1].charAt(0) == 'a') {
						if (cellData[4][focusCol][1].charAt(1) > 'f') {
							drawNext = false;
						}
					} else if (cellData[4][focusCol][2] != null && cellData[4][focusCol][2].charAt(0) == 'a') {
						if (cellData[4][focusCol][2].charAt(1) > 'f') {
							drawNext = false;
						}
					}
				} else if (cellData[4][focusCol][0].charAt(1) > 'f') {
					drawNext = false;
				}

				if (drawNext) {
					canvas.drawBitmap(bdSprites[0], iconInset, iconInset, null);
				} else {
					canvas.drawBitmap(bdSprites[9], iconInset, iconInset, null);
				}

				rectf = new RectF(ScreenWidth - btnSize, 0, ScreenWidth, btnSize);
				if (highlightButton == 9) {
					paint.setColor(palette[17]);
				} else {
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				pat2 = new Path();
				pat2.moveTo(ScreenWidth - btnSize / 2, btnSize);
				pat2.arcTo(rectf, 90, angleB * 18 / 10);
				pat2.lineTo(ScreenWidth - btnSize / 2, btnSize / 2);
				pat2.close();
				paint.setColor(palette[19]);
				paint.setAlpha(100);
				canvas.drawPath(pat2, paint);
				pat2 = new Path();
				pat2.moveTo(ScreenWidth - btnSize / 2, btnSize);
				// The sweep is angleC/angleDivisor of a half turn, multiplied before dividing to
				// keep precision: 3 and 4 give -135 degrees. angleDivisor must not be 0, since
				// integer division by zero throws.
				pat2.arcTo(rectf, 90, angleC * -180 / angleDivisor);
				pat2.lineTo(ScreenWidth - btnSize / 2, btnSize / 2);
				pat2.close();
				paint.setColor(palette[15]);
				paint.setAlpha(100);
				canvas.drawPath(pat2, paint);

				paint.setTextAlign(Paint.Align.CENTER);

				paint.setColor(palette[13]);
				// btnSize/2 + lineSpacing/2 - baselineOffset centres one text line vertically in a
				// button. The same sum recurs below.
				canvas.drawText(endLabel, ScreenWidth - btnSize / 2, btnSize / 2 + lineSpacing / 2 - baselineOffset, paint);

				if (panelType == 0) {
					// In landscape, buttons 1 and 2 sit on the top row beside the corner buttons.
					// In portrait they drop to a second row at the screen edges.
					if (ScreenWidth > ScreenHeight) {
						originX2 = btnSize;
						slotY = 0;
					} else {
						originX2 = 0;
						slotY = btnSize;
					}
					rectf = new RectF(originX2, slotY, originX2 + btnSize, slotY + btnSize);
					if (highlightButton == 1) {
						paint.setColor(palette[17]);
					} else {
						paint.setColor(palette[16]);
					}
					canvas.drawArc(rectf, 0, 360, false, paint);
					if (blinking && frame % 3 > 0) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(palette[1]);
						canvas.drawArc(rectf, 0, 360, false, paint);
						rectf = new RectF(originX2 + 2, slotY + 2, originX2 + btnSize - 2, slotY + btnSize - 2);
						canvas.drawArc(rectf, 0, 360, false, paint);
						paint.setStyle(Paint.Style.FILL);
					}

					canvas.drawBitmap(bdSprites[1], originX2 + iconInset, slotY + iconInset, null);

					if (ScreenWidth > ScreenHeight) {
						originX2 = ScreenWidth - btnSize * 2;
						slotY = 0;
					} else {
						originX2 = ScreenWidth - btnSize;
						slotY = btnSize;
					}
					rectf = new RectF(originX2, slotY, originX2 + btnSize, slotY + btnSize);
					if (highlightButton == 2) {
						paint.setColor(palette[17]);
					} else {
						paint.setColor(palette[16]);
					}
					canvas.drawArc(rectf, 0, 360, false, paint);

					if (battleFlag > 0) {
						canvas.drawBitmap(baSprites[2], originX2 + iconInset, slotY + iconInset, null);
					} else {
						canvas.drawBitmap(bdSprites[2], originX2 + iconInset, slotY + iconInset, null);
					}

					// Button 10 sits one button to the left of button 2, at y 0. Its icon follows
					// the same priority order as this test.
					if (battleFlag == 1 || askedFlag || flagQ || chatMessage != null) {
						originX2 -= btnSize;
						rectf = new RectF(originX2, 0, originX2 + btnSize, btnSize);
						if (highlightButton == 10) {
							paint.setColor(palette[17]);
						} else {
							paint.setColor(palette[16]);
						}
						canvas.drawArc(rectf, 0, 360, false, paint);

						if (battleFlag == 1) {
							canvas.drawBitmap(baSprites[0], originX2 + iconInset, iconInset, null);
						} else if (askedFlag) {
							canvas.drawBitmap(bbSprites[0], originX2 + iconInset, iconInset, null);
						} else if (flagQ) {
							canvas.drawBitmap(bbSprites[1], originX2 + iconInset, iconInset, null);
						} else {
							canvas.drawBitmap(bbSprites[2], originX2 + iconInset, iconInset, null);
						}
					}
				} else {
					// With a panel open, only the icon is drawn, with no disc. Nothing is drawn
					// when none of the three conditions holds.
					originX2 = ScreenWidth - btnSize * 2;
					if (askedFlag) {
						canvas.drawBitmap(bbSprites[0], originX2 + iconInset, iconInset, null);
					} else if (flagQ) {
						canvas.drawBitmap(bbSprites[1], originX2 + iconInset, iconInset, null);
					} else if (chatMessage != null) {
						canvas.drawBitmap(bbSprites[2], originX2 + iconInset, iconInset, null);
					}
				}

				if (drawnFlag) {
					if (ScreenWidth > ScreenHeight) {
						originY = btnSize;
					} else {
						originY = btnSize * 2;
					}
					paint.setTextAlign(Paint.Align.CENTER);
					// Up to ten labels from cellLabels[9] fill two columns of five (index / 5
					// gives the column, index % 5 the row), with highlight ids 60..69.
					for (activeUnit = 0; activeUnit < 10; activeUnit++) {
						if (cellLabels[9][activeUnit] != null) {
							code = cellLabels[9][activeUnit];
							originX2 = activeUnit / 5 * btnSize + btnSize / 2;
							slotY = originY + (activeUnit % 5) * btnPad2;
							rectf = new RectF(originX2 - btnPad2 / 2, slotY, originX2 + btnPad2 / 2, slotY + btnPad2);
							if (highlightButton == activeUnit + 60) {
								paint.setColor(palette[17]);
							} else {
								paint.setColor(palette[16]);
							}
							canvas.drawArc(rectf, 0, 360, false, paint);

							deltaX2 = code.length();
							// Labels over three characters split at half their length onto two
							// lines: "ABCDE" becomes "AB" over "CDE". Four dark draws offset by
							// one pixel outline the text drawn on top.
							if (deltaX2 > 3) {
								deltaX2 /= 2;
								slotY += btnPad2 / 2 - baselineOffset;
								paint.setColor(palette[11]);
								canvas.drawText(code.substring(0, deltaX2), originX2 - 1, slotY, paint);
								canvas.drawText(code.substring(0, deltaX2), originX2 + 1, slotY, paint);
								canvas.drawText(code.substring(0, deltaX2), originX2, slotY - 1, paint);
								canvas.drawText(code.substring(0, deltaX2), originX2, slotY + 1, paint);
								paint.setColor(palette[13]);
								canvas.drawText(code.substring(0, deltaX2), originX2, slotY, paint);
								slotY += lineSpacing;
								paint.setColor(palette[0]);
								canvas.drawText(code.substring(deltaX2), originX2 - 1, slotY, paint);
								canvas.drawText(code.substring(deltaX2), originX2 + 1, slotY, paint);
								canvas.drawText(code.substring(deltaX2), originX2, slotY - 1, paint);
								canvas.drawText(code.substring(deltaX2), originX2, slotY + 1, paint);
								paint.setColor(palette[1]);
								canvas.drawText(code.substring(deltaX2), originX2, slotY, paint);
							} else {
								slotY += btnPad2 / 2 + lineSpacing / 2 - baselineOffset;
								paint.setColor(palette[0]);
								canvas.drawText(code, originX2 - 1, slotY, paint);
								canvas.drawText(code, originX2 + 1, slotY, paint);
								canvas.drawText(code, originX2, slotY - 1, paint);
								canvas.drawText(code, originX2, slotY + 1, paint);
								paint.setColor(palette[1]);
								canvas.drawText(code, originX2, slotY, paint);
							}
						}
					}

					// The right list holds five labels from cellLabels[7] with ids 50..54. The
					// entry at index lastTime is tinted when it is not highlighted.
					for (activeUnit = 0, originX2 = ScreenWidth - btnSize / 2; activeUnit < 5; activeUnit++) {
						if (cellLabels[7][activeUnit] != null) {
							code = cellLabels[7][activeUnit];
							slotY = originY + activeUnit * btnPad2;
							rectf = new RectF(originX2 - btnPad2 / 2, slotY, originX2 + btnPad2 / 2, slotY + btnPad2);
							if (highlightButton == activeUnit + 50) {
								paint.setColor(palette[17]);
							} else if (activeUnit == lastTime) {
								paint.setColor(palette[13]);
								paint.setAlpha(150);
							} else {
								paint.setColor(palette[16]);
							}
							canvas.drawArc(rectf, 0, 360, false, paint);
							deltaX2 = code.length();
							if (deltaX2 > 3) {
								deltaX2 /= 2;
								slotY += btnPad2 / 2 - baselineOffset;
								paint.setColor(palette[11]);
								canvas.drawText(code.substring(0, deltaX2), originX2 - 1, slotY, paint);
								canvas.drawText(code.substring(0, deltaX2), originX2 + 1, slotY, paint);
								canvas.drawText(code.substring(0, deltaX2), originX2, slotY - 1, paint);
								canvas.drawText(code.substring(0, deltaX2), originX2, slotY + 1, paint);
								paint.setColor(palette[1]);
								canvas.drawText(code.substring(0, deltaX2), originX2, slotY, paint);
								slotY += lineSpacing;
								paint.setColor(palette[0]);
								canvas.drawText(code.substring(deltaX2), originX2 - 1, slotY, paint);
								canvas.drawText(code.substring(deltaX2), originX2 + 1, slotY, paint);
								canvas.drawText(code.substring(deltaX2), originX2, slotY - 1, paint);
								canvas.drawText(code.substring(deltaX2), originX2, slotY + 1, paint);
								paint.setColor(palette[1]);
								canvas.drawText(code.substring(deltaX2), originX2, slotY, paint);
							} else {
								slotY += btnPad2 / 2 + lineSpacing / 2 - baselineOffset;
								paint.setColor(palette[0]);
								canvas.drawText(code, originX2 - 1, slotY, paint);
								canvas.drawText(code, originX2 + 1, slotY, paint);
								canvas.drawText(code, originX2, slotY - 1, paint);
								canvas.drawText(code, originX2, slotY + 1, paint);
								paint.setColor(palette[1]);
								canvas.drawText(code, originX2, slotY, paint);
							}
						}
					}

					rectf = new RectF(MidX - btnSize / 2, statusY - btnSize, MidX + btnSize / 2, statusY);
					if (highlightButton == 16) {
						paint.setTextAlign(Paint.Align.LEFT);
						originY = statusY - btnSize;
						slotY = btnSize / 2 + lineSpacing / 2;
						// While button 16 is highlighted, its six labels fan out around it. Labels
						// 0..2 end at the disc's left edge and 3..5 start at its right edge, with
						// rows slotY apart.
						for (activeUnit = 0; activeUnit < 6; activeUnit++) {
							if (cellLabels[8][activeUnit] != null) {
								deltaX2 = (int)paint.measureText(cellLabels[8][activeUnit]);
								if (activeUnit < 3) {
									panelLeft = MidX - btnSize / 2 - deltaX2;
								} else {
									panelLeft = MidX + btnSize / 2;
								}
								limitY = originY + (activeUnit % 3) * slotY;
								paint.setColor(palette[11]);
								canvas.drawRoundRect(panelLeft, limitY - lineSpacing, panelLeft + deltaX2, limitY, 6, 6, paint);
								paint.setColor(palette[0]);
								canvas.drawText(cellLabels[8][activeUnit], panelLeft, limitY - baselineOffset, paint);
							}
						}
						paint.setColor(palette[17]);
					} else {
						paint.setColor(palette[16]);
					}
					canvas.drawArc(rectf, 0, 360, false, paint);
					canvas.drawBitmap(baSprites[1], MidX - btnIcon / 2 + iconInset, statusY - btnSize + iconInset, null);
				} else {
					if (ScreenWidth > ScreenHeight) {
						originX2 = btnSize * 2;
						originX = ScreenWidth - btnSize * 3;
						slotY = ScreenHeight - btnSize * 2;
					} else {
						originX2 = 0;
						originX = ScreenWidth;
						slotY = statusY - btnSize * 2;
					}
					rectf = new RectF(0, slotY, btnSize * 2, slotY + btnSize * 2);
					if (panelType == 2) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(palette[1]);
						canvas.drawArc(rectf, 0, 360, false, paint);
						rectf = new RectF(2, slotY + 2, btnSize * 2 - 2, slotY + btnSize * 2 - 2);
						paint.setColor(palette[15]);
						canvas.drawArc(rectf, 0, 360, false, paint);
						paint.setStyle(Paint.Style.FILL);
					} else {
						paint.setColor(palette[16]);
						canvas.drawArc(rectf, 0, 360, false, paint);

						// The pad fits a square two buttons wide: 3 at the top, 4 left, 6 right, 5
						// bottom. Without fastMove, actionCode -1, -3, -5, -7 light the same
						// buttons.
						if (highlightButton == 3 || (!fastMove && actionCode == -1)) {
							rectf = new RectF(btnSize / 2, slotY, btnSize + btnSize / 2, slotY + btnSize);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (fastMove) {
							canvas.drawBitmap(bdSprites[10], btnSize / 2 + iconInset, slotY + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[3], btnSize / 2 + iconInset, slotY + iconInset, null);
						}

						if (highlightButton == 4 || (!fastMove && actionCode == -3)) {
							rectf = new RectF(0, slotY + btnSize / 2, btnSize, slotY + btnSize / 2 + btnSize);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (fastMove) {
							canvas.drawBitmap(bdSprites[11], iconInset, slotY + btnSize / 2 + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[4], iconInset, slotY + btnSize / 2 + iconInset, null);
						}

						if (highlightButton == 6 || (!fastMove && actionCode == -5)) {
							rectf = new RectF(btnSize, slotY + btnSize / 2, btnSize * 2, slotY + btnSize / 2 + btnSize);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (fastMove) {
							canvas.drawBitmap(bdSprites[13], btnSize + iconInset, slotY + btnSize / 2 + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[6], btnSize + iconInset, slotY + btnSize / 2 + iconInset, null);
						}

						if (highlightButton == 5 || (!fastMove && actionCode == -7)) {
							rectf = new RectF(btnSize / 2, slotY + btnSize, btnSize / 2 + btnSize, slotY + btnSize * 2);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (fastMove) {
							canvas.drawBitmap(bdSprites[12], btnSize / 2 + iconInset, slotY + btnSize + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[5], btnSize / 2 + iconInset, slotY + btnSize + iconInset, null);
						}
					}

					if (panelType == 0) {
						rectf = new RectF(ScreenWidth - btnSize, slotY, ScreenWidth, slotY + btnSize);
						if (highlightButton == 7) {
							paint.setColor(palette[17]);
						} else {
							paint.setColor(palette[16]);
						}
						canvas.drawArc(rectf, 0, 360, false, paint);
						canvas.drawBitmap(bdSprites[7], ScreenWidth - btnSize + iconInset, slotY + iconInset, null);
						rectf = new RectF(ScreenWidth - btnSize, slotY + btnSize, ScreenWidth, slotY + btnSize * 2);
						if (highlightButton == 8) {
							paint.setColor(palette[17]);
						} else {
							paint.setColor(palette[16]);
						}
						canvas.drawArc(rectf, 0, 360, false, paint);
						canvas.drawBitmap(bdSprites[8], ScreenWidth - btnSize + iconInset, slotY + btnSize + iconInset, null);
					}

					if (hintText2 != null) {
						limitY = MidY - btnSize;
						rectf = new RectF(MidX - btnSize / 2, limitY - btnSize / 2, MidX + btnSize / 2, limitY + btnSize / 2);
						if (highlightButton == 17) {
							paint.setColor(palette[17]);
						} else {
							paint.setColor(palette[16]);
						}
						canvas.drawArc(rectf, 0, 360, false, paint);

						paint.setColor(palette[0]);
						limitY -= baselineOffset;
						canvas.drawText(hintText2, MidX - 1, limitY, paint);
						canvas.drawText(hintText2, MidX + 1, limitY, paint);
						canvas.drawText(hintText2, MidX, limitY - 1, paint);
						canvas.drawText(hintText2, MidX, limitY + 1, paint);
						paint.setColor(palette[1]);
						canvas.drawText(hintText2, MidX, limitY, paint);
					} else {
						// The centre icon (sprite iconIndex + 7) appears only once pressedKey is
						// more than one frame old; pressedKey 0 hides it.
						if (pressedKey > 0 && frameCounter - pressedKey > 1) {
							rectf = new RectF(MidX - btnSize / 2, MidY - btnSize / 2, MidX + btnSize / 2, MidY + btnSize / 2);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
							canvas.drawBitmap(bdSprites[iconIndex + 7], MidX - btnIcon / 2, MidY - btnIcon / 2, null);
						}
					}
				}

				// The status strip runs from statusY to the bottom. In landscape it fits between
				// the left pad and the right buttons (ScreenWidth minus three buttons); in
				// portrait it is full width. breakText clips each line rather than wrapping it.
				if (highlightButton != 16) {
					paint.setColor(palette[19]);
					if (ScreenWidth > ScreenHeight) {
						originX2 = btnSize * 2;
						originX = ScreenWidth - btnSize * 3;
					} else {
						originX2 = 0;
						originX = ScreenWidth;
					}
					rectf = new RectF(originX2, statusY, originX2 + originX, ScreenHeight);
					canvas.drawRoundRect(rectf, 6, 6, paint);

					// channelPrev values are used as palette indices and must be 0..19.
					paint.setColor(palette[channelPrev[0]]);
					paint.setTextAlign(Paint.Align.LEFT);
					activeUnit = paint.breakText(confirmOptions[0], true, originX, null);
					canvas.drawText(confirmOptions[0].substring(0, activeUnit), originX2, statusY + lineSpacing - baselineOffset, paint);
					limitY = statusY + lineSpacing;

					// The second line stays highlighted for 20 frames after lastSeenTick.
					if (frameCounter - lastSeenTick < 20) {
						paint.setColor(palette[11]);
						canvas.drawRect(originX2, limitY, originX2 + originX, limitY + lineSpacing, paint);
					}

					paint.setColor(palette[channelPrev[1]]);
					activeUnit = paint.breakText(confirmOptions[1], true, originX, null);
					canvas.drawText(confirmOptions[1].substring(0, activeUnit), originX2, limitY + lineSpacing - baselineOffset, paint);

					paint.setColor(palette[1]);
					activeUnit = paint.breakText(chatLines[1][cellStates[1]], true, originX, null);
					canvas.drawText(chatLines[1][cellStates[1]].substring(0, activeUnit), originX2, ScreenHeight - baselineOffset, paint);
				}
				break;
			case 1:
				// Portrait uses the full width. Landscape keeps text in the left half and moves
				// the button grid to the right half through panelLeft.
				if (ScreenHeight > ScreenWidth) {
					originX2 = ScreenWidth;
					panelLeft = 0;
				} else {
					originX2 = ScreenWidth / 2;
					panelLeft = originX2;
				}
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawARGB(150, 255, 255, 255);

				stage = 171;
				slotY = bottomY;
				canvas.drawBitmap(mdSprites[2], 0, slotY - textMargin + 3, null);
				canvas.drawBitmap(mdSprites[3], originX2 - mdSprites[3].getWidth(), slotY - textMargin + 3, null);

				stage = 172;
				code = menuTitle;
				paint.setTextSize(fontSize);
				originX = (int)paint.measureText(code);
				paint.setColor(palette[11]);
				paint.setStyle(Paint.Style.FILL);
				// The title bar is the title width plus 10 on each side, with end caps drawn just
				// outside the text.
				rectf = new RectF(originX2 / 2 - originX / 2 - 10, 0, originX2 / 2 + originX / 2 + 10, bottomY);
				canvas.drawRect(rectf, paint);

				stage = 173;
				canvas.drawBitmap(mdSprites[0], originX2 / 2 - originX / 2 - mdSprites[0].getWidth(), 0, null);
				canvas.drawBitmap(mdSprites[1], originX2 / 2 + originX / 2, 0, null);
				paint.setColor(palette[0]);
				canvas.drawText(code, originX2 / 2 - originX / 2, bottomY - baseline, paint);
				paint.setTextSize(textSize);

				switch (layoutType) {
					case 1:
						stage = 174;
						if (bannerLines[0] != null && loadTile(bannerLines[0])) {
							canvas.drawBitmap(currentBitmap, originX2 / 2 - currentBitmap.getWidth() / 2, slotY, null);
							slotY += currentBitmap.getHeight();
						}
						break;
					case 9:
						stage = 1730;

						for(colIndex=0;colIndex<5;colIndex++) {
							// arcOffsets gives each of the five icons a column and row offset, in
							// button units, from the content centre.
							cellIndex2 = originX2 / 2 + arcOffsets[colIndex][0] * btnSize - btnSize / 2;
							charCode = MidY + arcOffsets[colIndex][1] * btnSize - btnSize;

							rectf = new RectF(cellIndex2, charCode, cellIndex2 + btnSize, charCode + btnSize);
							paint.setStyle(Paint.Style.FILL);
							if(colIndex==cursorPos||colIndex==highlightButton){
								paint.setColor(palette[17]);
							}else{
								paint.setColor(palette[16]);
							}
							canvas.drawArc(rectf, 0, 360, false, paint);
							if (bannerLines[colIndex] != null && loadTile(bannerLines[colIndex])) {
								// The ring blinks for entries whose extraValues is 10 or less.
								if(extraValues[colIndex]<=10&&frame%3>0){
									paint.setStyle(Paint.Style.STROKE);
									paint.setColor(palette[1]);
									canvas.drawArc(rectf, 0, 360, false, paint);
									rectf = new RectF(cellIndex2+2, charCode+2, cellIndex2 + btnSize-2, charCode + btnSize-2);
									canvas.drawArc(rectf, 0, 360, false, paint);
								}
								canvas.drawBitmap(currentBitmap, cellIndex2+btnSize/2-currentBitmap.getWidth()/2,charCode+btnSize/2-currentBitmap.getHeight()/2, null);
							} else {
								canvas.drawBitmap(bannerSprites[colIndex],cellIndex2+iconInset,charCode+iconInset,null);
							}
							stage++;
						}
						if (ScreenWidth > ScreenHeight) {
							slotY = MidY+btnSize;
						}
						break;
					case 2:
						// Two rows of five tiles, bannerLines 0..4 above 5..9, starting 2.5 steps
						// left of centre. With originX2 400 and iconStep 30, the first tile is at
						// x 125.
						for (colIndex = 0, originX = originX2 / 2 - iconStep * 2 - iconStep / 2; colIndex < 5; colIndex++) {
							if (bannerLines[colIndex] != null && loadTile(bannerLines[colIndex])) {
								canvas.drawBitmap(currentBitmap, originX, slotY, null);
							}
							if (bannerLines[colIndex + 5] != null && loadTile(bannerLines[colIndex + 5])) {
								canvas.drawBitmap(currentBitmap, originX, slotY + rowOffset, null);
							}
							originX += iconStep;
							stage++;
						}
						slotY += rowOffset * 2;
						break;
				}

				stage = 1740;
				if (pendingAction == 10) {
					// Minutes since midnight UTC, shifted by timeOffset milliseconds and formatted
					// H:MM; 785 gives "13:05".
					activeUnit = (int) (((System.currentTimeMillis() + timeOffset) / 60000) % 1440);
					code = (activeUnit / 60) + ":";
					activeUnit %= 60;
					if (activeUnit < 10) {
						code += "0";
					}
					code = menuText + "。当前时间 " + code + activeUnit;
				} else {
					code = menuText;
				}
				if (code != null && code.length() > 0) {
					paint.setColor(palette[0]);
					slotY = slotY + lineSpacing - baselineOffset;
					// At most eight lines are drawn, which also bounds the loop. A "; " forces a
					// break and the separator is skipped; otherwise breakText fits the line to
					// originX2 - 2 * textMargin. Text left after eight lines is dropped.
					for (activeUnit = 0; activeUnit < 8; activeUnit++) {
						deltaX2 = code.indexOf("; ");
						if (deltaX2 >= 0) {
							labelDown = code.substring(0, deltaX2);
							deltaX2 += 2;
						} else {
							deltaX2 = paint.breakText(code, true, originX2 - textMargin * 2, null);
							labelDown = code.substring(0, deltaX2);
						}
						colIndex = labelDown.indexOf(", ");
						// A ", " with text after it splits the line into two columns, one at the
						// left margin and one at half the width.
						if (colIndex >= 0 && colIndex + 2 < labelDown.length()) {
							canvas.drawText(labelDown.substring(0, colIndex), textMargin, slotY, paint);
							canvas.drawText(labelDown.substring(colIndex + 2), originX2 / 2, slotY, paint);
						} else {
							canvas.drawText(labelDown, textMargin, slotY, paint);
						}
						slotY += lineSpacing;

						if (deltaX2 >= code.length()) {
							break;
						}
						code = code.substring(deltaX2);
					}
				}

				stage = 1750;
				// Compact mode starts six rows above the bottom: five stacked buttons plus one
				// row. Otherwise it starts four rows up for the 3×4 grid.
				if (compactMode) {
					limitY = ScreenHeight - btnPad2 * 6;
				} else {
					limitY = ScreenHeight - btnPad2 * 4;
				}
				originX2 = (ScreenWidth - panelLeft) / 3;
				// Twelve slots in three columns. limitY advances after slots 2, 5 and 8 even when
				// a label is empty, so each slot keeps its place. In compact mode slots 5..8 are
				// skipped and 0..4 each take their own row in the first column.
				for (activeUnit = 0; activeUnit < 12; activeUnit++) {
					code = buttonLabels[activeUnit];
					if (code != null && code.length() > 0) {
						if (!compactMode || activeUnit <= 4 || activeUnit >= 9) {
							if (compactMode && activeUnit < 9) {
								originX = panelLeft;
							} else {
								originX = panelLeft + (activeUnit % 3) * originX2;
							}
							rectf = new RectF(originX, limitY, originX + btnPad2, limitY + btnPad2);
							paint.setStyle(Paint.Style.FILL);
							if (activeUnit == cursorPos || activeUnit == highlightButton) {
								paint.setColor(palette[17]);
							} else {
								paint.setColor(palette[16]);
							}
							canvas.drawArc(rectf, 0, 360, false, paint);
							// With a tile, the label starts right of the icon and any badge count
							// goes at the top-left. Without one, the label is centred if it fits
							// btnPad2, else left-aligned a quarter in.
							if (buttonCodes[activeUnit] != null && loadTile(buttonCodes[activeUnit])) {
								paint.setTextAlign(Paint.Align.LEFT);
								deltaX2 = originX + currentBitmap.getWidth();
								canvas.drawBitmap(currentBitmap, originX, limitY + btnPad2 / 2 - currentBitmap.getHeight() / 2, null);
								if (badgeCounts[activeUnit] > 0) {
									labelDown = "" + badgeCounts[activeUnit];
									colIndex = limitY + lineSpacing;
									paint.setColor(palette[0]);
									canvas.drawText(labelDown, originX + 1, colIndex, paint);
									canvas.drawText(labelDown, originX - 1, colIndex, paint);
									canvas.drawText(labelDown, originX, colIndex + 1, paint);
									canvas.drawText(labelDown, originX, colIndex - 1, paint);
									paint.setColor(palette[11]);
									canvas.drawText(labelDown, originX, colIndex, paint);
								}
							} else {
								deltaX2 = (int)paint.measureText(code);
								if (deltaX2 > btnPad2) {
									paint.setTextAlign(Paint.Align.LEFT);
									deltaX2 = originX + btnPad2 / 4;
								} else {
									paint.setTextAlign(Paint.Align.CENTER);
									deltaX2 = originX + btnPad2 / 2;
								}
							}
							paint.setColor(palette[0]);
							canvas.drawText(code, deltaX2,
									limitY + btnPad2 / 2 + lineSpacing / 2 - baselineOffset, paint);
						}
					}
					if (compactMode) {
						if (activeUnit < 5) {
							limitY += btnPad2;
						}
					} else if (activeUnit == 2 || activeUnit == 5 || activeUnit == 8) {
						limitY += btnPad2;
					}
					stage++;
				}
				break;
			case MODE_SET_CHAT:
				stage = 176;
				rectf = new RectF(0, ScreenHeight - btnSize, btnSize, ScreenHeight);
				if (highlightButton == 30) {
					paint.setColor(palette[17]);
					paint.setStyle(Paint.Style.FILL);
				} else {
					paint.setColor(palette[13]);
					paint.setStyle(Paint.Style.STROKE);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);

				rectf = new RectF(ScreenWidth - btnSize, ScreenHeight - btnSize, ScreenWidth, ScreenHeight);
				if (highlightButton == 31) {
					paint.setColor(palette[17]);
					paint.setStyle(Paint.Style.FILL);
				} else {
					paint.setColor(palette[1]);
					paint.setStyle(Paint.Style.STROKE);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawARGB(150, 255, 255, 255);

				paint.setTextSize(textSize);
				paint.setStyle(Paint.Style.FILL);
				// Tabs are itemWidth wide and tabHeight high. The selected tab gets no fill, and a
				// dirty tab flashes palette[18] one frame in three. channelDirty and charSprites
				// need slotCount entries.
				for (activeUnit = 0; activeUnit < slotCount; activeUnit++) {
					if (activeUnit != selectedSlot) {
						if (activeUnit == highlightButton) {
							paint.setColor(palette[17]);
						} else if (channelDirty[activeUnit] && frame % 3 == 0) {
							paint.setColor(palette[18]);
						} else {
							paint.setColor(palette[16]);
						}
						canvas.drawRect(itemWidth * activeUnit, 0, itemWidth * (activeUnit + 1) - 1,
								tabHeight, paint);
					}
					canvas.drawBitmap(charSprites[activeUnit],
							itemWidth * activeUnit + itemWidth / 2 - charSprites[activeUnit].getWidth() / 2, 0, null);
				}

				stage = 177;
				activeUnit = chatIndex;
				deltaX2 = cellStates[selectedSlot] + 2;
				if (deltaX2 >= historyLength) {
					deltaX2 -= historyLength;
				}
				slotY = ScreenHeight - 2;
				paint.setTextAlign(Paint.Align.LEFT);
				// Walks the chat ring buffer backwards from chatIndex and stacks entries upward
				// from the bottom edge. The walk stops once the stack reaches the tab bar
				// (tabHeight) or wraps back round to chatIndex.
				do {

					code = chatLines[selectedSlot][activeUnit];
					if (code.length() > 0) {
						if (code.charAt(0) != '/') {
							code = ">" + code;
							colIndex = 0;
							// Wraps into at most lineCount lines in statNames, which needs at
							// least lineCount entries. Any text beyond that is dropped.
							while (colIndex < lineCount) {
								cellIndex2 = paint.breakText(code, true, ScreenWidth, null);
								statNames[colIndex] = code.substring(0, cellIndex2);
								colIndex++;
								if (cellIndex2 >= code.length()) {
									break;
								}
								code = code.substring(cellIndex2);
							}

							// The block moves up by its wrapped line count. Lines that fall above
							// the tab bar are not drawn but still advance limitY.
							slotY -= colIndex * lineSpacing;
							limitY = slotY;
							for (cellIndex2 = 0; cellIndex2 < colIndex; cellIndex2++) {
								if (limitY >= tabHeight) {
									if (activeUnit == chatIndex) {
										paint.setColor(palette[11]);
										canvas.drawRect(0, limitY, ScreenWidth, limitY + lineSpacing, paint);
									}
									if (selectedSlot == 0) {
										// In slot 0 each entry's colour comes from historyBuffer
										// and is used as a palette index. Other slots use the slot
										// number as the palette index.
										paint.setColor(palette[historyBuffer[activeUnit]]);
									} else {
										paint.setColor(palette[selectedSlot]);
									}
									canvas.drawText(statNames[cellIndex2], 0, limitY + lineSpacing - baselineOffset, paint);
								}
								limitY += lineSpacing;
							}
						} else {
							limitY = slotY - lineSpacing;
							if (activeUnit == chatIndex) {
								paint.setColor(palette[11]);
								canvas.drawRect(0, limitY, ScreenWidth, limitY + lineSpacing, paint);
							}
							if (selectedSlot == 0) {
								paint.setColor(palette[historyBuffer[activeUnit]]);
							} else {
								paint.setColor(palette[selectedSlot]);
							}
							// Only the text after the first four characters is shown. The tile
							// goes one lineSpacing to the right of that text.
							canvas.drawText(">" + code.substring(4), 0, limitY + lineSpacing - baselineOffset, paint);
							cellIndex2 = (int)(paint.measureText(code.substring(4)) + lineSpacing);
							// The tile name is characters 1 and 2 plus character 3 moved on by
							// frameCounter % 4. So "/ab0" cycles through "ab0", "ab1", "ab2",
							// "ab3". Lines starting with '/' need at least four characters.
							code = code.substring(1, 3) + (char)(code.charAt(3) + frameCounter % 4);
							limitY = slotY;
							if (loadTile(code)) {
								charCode = currentBitmap.getHeight();
								canvas.drawBitmap(currentBitmap, cellIndex2, slotY - charCode, null);
								if (charCode > lineSpacing) {
									slotY -= charCode;
								} else {
									slotY -= lineSpacing;
								}
							} else {
								slotY -= lineSpacing;
							}
						}
						// A rule just above the entry at cellStates[selectedSlot] marks that point
						// in the history.
						if (activeUnit == cellStates[selectedSlot]) {
							paint.setColor(palette[1]);
							canvas.drawLine(0, limitY - 1, ScreenWidth, limitY - 1, paint);
						}
					}
					activeUnit--;
					if (activeUnit < 0) {
						activeUnit = historyLength - 1;
					}
					// Stepping back onto index cellStates[selectedSlot] + 2 (wrapped) jumps
					// straight to cellStates[selectedSlot]. The two entries just after that mark
					// are therefore shown only when the walk began on one of them; it has then
					// come round at the jump point, and ends. With historyLength 32 and a mark of
					// 30, the jump point is index 0, so entries 31 and 0 are skipped.
					if (activeUnit == deltaX2) {
						if (chatIndex == deltaX2 || chatIndex == (deltaX2 + historyLength - 1) % historyLength) {
							break;
						}
						activeUnit = cellStates[selectedSlot];
					}
				} while (slotY > tabHeight && activeUnit != chatIndex);
				break;
			case MODE_SHOW_LMAP:
				rectf = new RectF(ScreenWidth - btnSize, ScreenHeight - btnSize, ScreenWidth, ScreenHeight);
				if (highlightButton == 20) {
					paint.setColor(palette[17]);
					paint.setStyle(Paint.Style.FILL);
				} else {
					paint.setColor(palette[1]);
					paint.setStyle(Paint.Style.STROKE);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);

				canvas.drawARGB(150, 255, 255, 255);
				paint.setColor(Color.BLUE);
				paint.setTextSize(fontSize);
				// A three-character chatTarget is used as a tile name; any other length shows the
				// fixed text instead.
				if (chatTarget.length() == 3) {
					if (loadTile(chatTarget)) {
						// The map bitmap's centre is map point (150, 150), scaled by mapScale, so
						// point (boardWidth, boardHeight) lands at the centre plus offset. With
						// mapScale 3 and boardWidth 140, the map shifts 30 px right.
						canvas.drawBitmap(currentBitmap, (150 - boardWidth) * mapScale + MidX + offsetX - currentBitmap.getWidth() / 2,
								(150 - boardHeight) * mapScale + MidY + offsetY - currentBitmap.getHeight() / 2, null);
						if (frame % 3 != 0) {
							canvas.drawBitmap(blinkBitmap, MidX + offsetX - blinkBitmap.getWidth() / 2, MidY + offsetY - blinkBitmap.getHeight() / 2, null);
						}
						if (currentMap.equals(dragKey)) {
							// The marker is anchored at its bottom edge on (markerX, markerY) and
							// bobs 2 px on alternate frames. It shows only when currentMap equals
							// dragKey.
							canvas.drawBitmap(mmpImage, (markerX - boardWidth) * mapScale + MidX + offsetX - mmpImage.getWidth() / 2,
									(markerY - boardHeight) * mapScale + MidY + offsetY - frameCounter % 2 * 2 - mmpImage.getHeight(), null);
						}
					}
				} else {
					// Alignment here is still the centre setting from the start of the frame.
					canvas.drawText("没有地图", MidX, MidY + bottomY, paint);
				}
				canvas.drawBitmap(cornerBitmap, ScreenWidth - cornerBitmap.getWidth(), 0, null);
				canvas.drawText(currentMap + " " + boardWidth + "," + boardHeight, MidX, bottomY, paint);

				// The pad is drawn only when battleFlag is 0 or less, always with sprites 10..13.
				// Its ids match the main pad.
				if(battleFlag<=0){
				paint.setStyle(Paint.Style.FILL);
				rectf=new RectF(0,ScreenHeight-btnSize*2,btnSize*2,ScreenHeight);
				paint.setColor(palette[16]);
				canvas.drawArc(rectf,0,360,false,paint);
				
				if(highlightButton==3){
					rectf = new RectF(btnSize/2, ScreenHeight-btnSize*2, btnSize+btnSize/2, ScreenHeight-btnSize);
					paint.setColor(palette[17]);
					canvas.drawArc(rectf,0,360,false,paint);
				}
				canvas.drawBitmap(bdSprites[10],btnSize/2+iconInset,ScreenHeight-btnSize*2+iconInset,null);
				
				if(highlightButton==4){
					rectf = new RectF(0, ScreenHeight-btnSize-btnSize/2, btnSize, ScreenHeight-btnSize/2);
					paint.setColor(palette[17]);
					canvas.drawArc(rectf,0,360,false,paint);
				}
				canvas.drawBitmap(bdSprites[11],iconInset,ScreenHeight-btnSize-btnSize/2+iconInset,null);
				
				if(highlightButton==6){
					rectf = new RectF(btnSize, ScreenHeight-btnSize-btnSize/2, btnSize*2, ScreenHeight-btnSize/2);
					paint.setColor(palette[17]);
					canvas.drawArc(rectf,0,360,false,paint);
				}
				canvas.drawBitmap(bdSprites[13],btnSize+iconInset,ScreenHeight-btnSize-btnSize/2+iconInset,null);
				
				if(highlightButton==5){
					rectf = new RectF(btnSize/2, ScreenHeight-btnSize, btnSize/2+btnSize, ScreenHeight);
					paint.setColor(palette[17]);
					canvas.drawArc(rectf,0,360,false,paint);
				}
				canvas.drawBitmap(bdSprites[12],btnSize/2+iconInset,ScreenHeight-btnSize+iconInset,null);
				}
				break;
			case MODE_SHOW_BROAD:
				paint.setTextAlign(Paint.Align.CENTER);
				for (activeUnit = 0; activeUnit < 7; activeUnit++) {
					for (deltaX2 = 0; deltaX2 < 7; deltaX2++) {
						// A 7×7 grid of cellData[pendingMode], indexed row * 7 + column; empty
						// cells and focusCol are skipped. A null slot-8 label shows the fixed text
						// in palette[15].
						if (cellData[pendingMode][activeUnit * 7 + deltaX2][0] != null && cellData[pendingMode][activeUnit * 7 + deltaX2][0].length() > 0) {
							if (activeUnit * 7 + deltaX2 != focusCol) {
								colIndex = cellSize * deltaX2;
								cellIndex2 = cellSize * activeUnit;
								rectf = new RectF(colIndex, cellIndex2, colIndex + cellSize, cellIndex2 + cellSize);
								paint.setStyle(Paint.Style.FILL);
								if (activeUnit * 7 + deltaX2 == highlightButton) {
									paint.setColor(palette[17]);
								} else {
									paint.setColor(palette[16]);
								}
								paint.setAlpha(150);
								canvas.drawArc(rectf, 0, 360, false, paint);
								cellSymbol = cellData[pendingMode][activeUnit * 7 + deltaX2][0].charAt(0);
								colIndex += cellSize / 2;
								code = cellData[pendingMode][activeUnit * 7 + deltaX2][8];
								if (code == null) {
									code = "景物";
									// drawY holds a colour here, not a coordinate.
									drawY = palette[15];
								} else {
									drawY = palette[1];
								}
								charCode = code.length();
								if (charCode > 3) {
									cellIndex2 += cellSize / 2 - baselineOffset;
									charCode /= 2;
									paint.setColor(palette[0]);
									canvas.drawText(code.substring(0, charCode), colIndex - 1, cellIndex2, paint);
									canvas.drawText(code.substring(0, charCode), colIndex + 1, cellIndex2, paint);
									canvas.drawText(code.substring(0, charCode), colIndex, cellIndex2 - 1, paint);
									canvas.drawText(code.substring(0, charCode), colIndex, cellIndex2 + 1, paint);
									paint.setColor(drawY);
									canvas.drawText(code.substring(0, charCode), colIndex, cellIndex2, paint);
									cellIndex2 += lineSpacing;
									paint.setColor(palette[0]);
									canvas.drawText(code.substring(charCode), colIndex - 1, cellIndex2, paint);
									canvas.drawText(code.substring(charCode), colIndex + 1, cellIndex2, paint);
									canvas.drawText(code.substring(charCode), colIndex, cellIndex2 - 1, paint);
									canvas.drawText(code.substring(charCode), colIndex, cellIndex2 + 1, paint);
									paint.setColor(drawY);
									canvas.drawText(code.substring(charCode), colIndex, cellIndex2, paint);
								} else {
									cellIndex2 += cellSize / 2 + lineSpacing / 2 - baselineOffset;
									paint.setColor(palette[0]);
									canvas.drawText(code, colIndex - 1, cellIndex2, paint);
									canvas.drawText(code, colIndex + 1, cellIndex2, paint);
									canvas.drawText(code, colIndex, cellIndex2 - 1, paint);
									canvas.drawText(code, colIndex, cellIndex2 + 1, paint);
									paint.setColor(drawY);
									canvas.drawText(code, colIndex, cellIndex2, paint);
								}
							}
						}
					}
				}

				break;
			case MODE_SET_BROAD:
				// Buttons form a cross around the centre. The column holds ids 0, 1, 9, 7, 6 from
				// top to bottom; the row holds 2, 3, 9, 5, 4 from left to right; 8 is at lower
				// left. The corner slot is upper right (10) when handCards[4] is -1, otherwise
				// lower right (11).
				rectf = new RectF(MidX - btnSize / 2, MidY - btnSize * 3 + btnSize / 2, MidX + btnSize / 2, MidY - btnSize * 2 + btnSize / 2);
				if(highlightButton==0){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[0], MidX - btnIcon / 2, MidY - btnSize * 2 - btnIcon / 2, null);

				rectf = new RectF(MidX - btnSize / 2, MidY - btnSize * 2 + btnSize / 2, MidX + btnSize / 2, MidY - btnSize + btnSize / 2);
				if(highlightButton==1){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[1], MidX - btnIcon / 2, MidY - btnSize - btnIcon / 2, null);

				rectf = new RectF(MidX - btnSize / 2, MidY - btnSize / 2, MidX + btnSize / 2, MidY + btnSize / 2);
				if(highlightButton==9){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[6], MidX - btnIcon / 2, MidY - btnIcon / 2, null);
				
				rectf = new RectF(MidX - btnSize*2 - btnSize / 2, MidY - btnSize / 2, MidX - btnSize - btnSize / 2, MidY + btnSize / 2);
				if(highlightButton==2){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[0], MidX - btnSize*2 - btnIcon / 2, MidY - btnIcon / 2, null);

				rectf = new RectF(MidX - btnSize - btnSize / 2, MidY - btnSize / 2, MidX - btnSize / 2, MidY + btnSize / 2);
				if(highlightButton==3){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[1], MidX - btnSize - btnIcon / 2, MidY - btnIcon / 2, null);
				
				rectf = new RectF(MidX + btnSize / 2, MidY - btnSize / 2, MidX + btnSize + btnSize / 2, MidY + btnSize / 2);
				if(highlightButton==5){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[1], MidX + btnSize - btnIcon / 2, MidY - btnIcon / 2, null);
				
				rectf = new RectF(MidX + btnSize + btnSize / 2, MidY - btnSize / 2, MidX + btnSize*2 + btnSize / 2, MidY + btnSize / 2);
				if(highlightButton==4){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[0], MidX + btnSize*2 - btnIcon / 2, MidY - btnIcon / 2, null);

				rectf = new RectF(MidX - btnSize / 2, MidY +btnSize / 2, MidX + btnSize / 2, MidY + btnSize + btnSize / 2);
				if(highlightButton==7){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[1], MidX - btnIcon / 2, MidY + btnSize - btnIcon / 2, null);

				rectf = new RectF(MidX - btnSize / 2, MidY +btnSize + btnSize / 2, MidX + btnSize / 2, MidY + btnSize*2 + btnSize / 2);
				if(highlightButton==6){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[0], MidX - btnIcon / 2, MidY + btnSize*2 - btnIcon / 2, null);

				rectf = new RectF(MidX - btnSize*2 - btnSize / 2, MidY + btnSize + btnSize / 2, MidX - btnSize - btnSize / 2, MidY + btnSize*2 + btnSize / 2);
				if(highlightButton==8){
					paint.setColor(palette[17]);
				}else{
					paint.setColor(palette[16]);
				}
				canvas.drawArc(rectf, 0, 360, false, paint);
				canvas.drawBitmap(menuSprites[4], MidX - btnSize*2 - btnIcon / 2, MidY + btnSize*2 - btnIcon / 2, null);

				if (handCards[4] == -1) {
					rectf = new RectF(MidX + btnSize + btnSize / 2, MidY - btnSize * 3 + btnSize / 2, MidX + btnSize*2 + btnSize / 2, MidY - btnSize * 2 + btnSize / 2);
					if(highlightButton==10){
						paint.setColor(palette[17]);
					}else{
						paint.setColor(palette[16]);
					}
					canvas.drawArc(rectf, 0, 360, false, paint);
					canvas.drawBitmap(menuSprites[2], MidX + btnSize*2 - btnIcon / 2, MidY - btnSize * 2 - btnIcon / 2, null);
				} else if (handCards[4] == 1) {
					rectf = new RectF(MidX + btnSize + btnSize / 2, MidY + btnSize +btnSize / 2, MidX + btnSize*2 + btnSize / 2, MidY + btnSize * 2 + btnSize / 2);
					if(highlightButton==11){
						paint.setColor(palette[17]);
					}else{
						paint.setColor(palette[16]);
					}
					canvas.drawArc(rectf, 0, 360, false, paint);
					canvas.drawBitmap(menuSprites[3], MidX + btnSize*2 - btnIcon / 2, MidY + btnSize * 2 - btnIcon / 2, null);
				} else if (colorBlack) {
					rectf = new RectF(MidX + btnSize + btnSize / 2, MidY + btnSize +btnSize / 2, MidX + btnSize*2 + btnSize / 2, MidY + btnSize * 2 + btnSize / 2);
					if(highlightButton==11){
						paint.setColor(palette[17]);
					}else{
						paint.setColor(palette[16]);
					}
					canvas.drawArc(rectf, 0, 360, false, paint);
					canvas.drawBitmap(menuSprites[5], MidX + btnSize*2 - btnIcon / 2, MidY + btnSize * 2 - btnIcon / 2, null);
				}
				break;
		}

		stage = 18;
		// messageTime is a frame number; the bubble shows until frameCounter reaches it.
		if(messageTime>frameCounter){
			paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);

            paint.setColor(palette[19]);
            paint.setStyle(Paint.Style.FILL);

            slotY=MidY/2;

            activeUnit=(int)paint.measureText(toastText);
            deltaX2=ScreenWidth-btnSize;

            // When the text is wider than ScreenWidth - btnSize, it wraps to at most lineCount
            // lines. The box is the widest line plus 6 and grows upward from MidY / 2, pinned to
            // the top if too tall.
            if(activeUnit>deltaX2){
            	stage=181;
                code=toastText;
                activeUnit=0;
                colIndex=0;
                while(colIndex<lineCount){
                    cellIndex2=paint.breakText(code,true,deltaX2,null);
                    statNames[colIndex]=code.substring(0,cellIndex2);
                    charCode=(int)paint.measureText(statNames[colIndex]);
                    if(charCode>activeUnit){
                        activeUnit=charCode;
                    }
                    colIndex++;
                    if(cellIndex2>=code.length()){
                        break;
                    }
                    code=code.substring(cellIndex2);
                }
                activeUnit+=6;
                deltaX2=colIndex*lineSpacing;
                if(deltaX2>slotY){
                    slotY=0;
                }else{
                    slotY-=deltaX2;
                }
                rectf=new RectF(MidX-activeUnit/2,slotY,MidX+activeUnit/2,slotY+deltaX2);
                canvas.drawRoundRect(rectf,6,6,paint);
                paint.setColor(palette[13]);
                slotY+=lineSpacing;
                for(activeUnit=0;activeUnit<colIndex;activeUnit++){
                    canvas.drawText(statNames[activeUnit],MidX,slotY-baselineOffset,paint);
                    slotY+=lineSpacing;
                }
            }else{
            	stage=182;
                activeUnit+=6;
                rectf=new RectF(MidX-activeUnit/2,slotY-lineSpacing,MidX+activeUnit/2,slotY);
                canvas.drawRoundRect(rectf,6,6,paint);
                paint.setColor(palette[13]);
                canvas.drawText(toastText,MidX,slotY-baselineOffset,paint);
            }
		}

		// palette[15] is used for levels 4..10 and palette[1] above 10; nothing is drawn at 3 or
		// below.
		if (alertLevel > 3) {
			if (alertLevel > 10) {
				paint.setColor(palette[1]);
			} else {
				paint.setColor(palette[15]);
			}
			rectf = new RectF(MidX - 3, 0, MidX + 3, 6);
			canvas.drawArc(rectf, 0, 360, false, paint);
		}

		stage = 19;
		backCanvas.drawBitmap(backBitmap, 0, 0, null);
	}



	private int debugQ;

	private void drawItems() {
		deltaX2=0;
		// Draws at most groupSize codes and stops at the first null.
		while( deltaX2<groupSize){
			if(pieceCodes[activeUnit][deltaX2]==null){
				break;
			}
			code=pieceCodes[activeUnit][deltaX2];
			// In a unit with handCards==1 the second item cycles through frames 0, 1, 2; the code
			// must have at least two characters.
			if(handCards[activeUnit]==1 && deltaX2==1){
				code=code.substring(0,2)+(frame%3);
			}

			if(loadTile(code)){
				canvas.drawBitmap(currentBitmap, originX2+(cellWidth/2)-currentBitmap.getWidth()/2, originY2+(cellHeight/2)-currentBitmap.getHeight()/2, null);
			}		
			deltaX2++;
		}
	}

	/**
	 * Flank slots: 4 top, 5 left edge, 6 right edge, 7 bottom. Codes starting with 'l' are set
	 * against the border instead of centred on it.
	 */
	private void drawFlanks() {
		if (cellOptions[activeUnit][4]!=null){
			if(loadTile(cellOptions[activeUnit][4])){
				if (cellOptions[activeUnit][4].charAt(0)=='l'){
					canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,slotY,null);

				}else{
					canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,slotY-currentBitmap.getHeight()/2,null);
				}
			}
		}

		if (cellOptions[activeUnit][5]!=null){
			if(loadTile(cellOptions[activeUnit][5])){
				canvas.drawBitmap(currentBitmap,originX2-currentBitmap.getWidth()/2,slotY+(cellHeight/2)-currentBitmap.getHeight()/2,null);
			}
		}
		if (cellOptions[activeUnit][6]!=null){
			if(loadTile(cellOptions[activeUnit][6])){
				canvas.drawBitmap(currentBitmap,originX2+cellWidth-currentBitmap.getWidth()/2,slotY+(cellHeight/2)-currentBitmap.getHeight()/2,null);
			}
		}
		if (cellOptions[activeUnit][7]!=null){
			if(loadTile(cellOptions[activeUnit][7])){
				if (cellOptions[activeUnit][7].charAt(0)=='l'){
					canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,slotY+cellHeight-gridSize,null);
				}else{
					canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,slotY+cellHeight-currentBitmap.getHeight()/2,null);
				}
			}
		}    	
	}

	/**
	 * A unit shifted down by occupiedFlags draws its items first so the flanks land on top;
	 * otherwise the flanks go first and the items cover them.
	 */
	private void drawCellBack() {
		if (occupiedFlags[activeUnit]>0) {
			//move bottom from bottom of slot to bottom of unit
			originY2= slotY+occupiedFlags[activeUnit]*cellPixels;
			drawItems();
			drawFlanks();
		}else{
			originY2= slotY;
			drawFlanks();
			drawItems();
		}    
	}

	private void drawCellFront() {

		if (cellOptions[activeUnit][0]!=null){
			if(loadTile(cellOptions[activeUnit][0])){
				if (cellOptions[activeUnit][0].charAt(0)=='l'){
					deltaX2=originX2+(cellWidth/2);
					//gap width depends on the tag's third character
					if (cellTags[activeUnit][0]!=null){
						cellSymbol=cellTags[activeUnit][0].charAt(2);
						if (cellSymbol<'a'){
							// Gap widths are multiples of 17: 102, 34, 170 or 238 pixels. For 'c'
							// the gap is 34 wide, from centre-17 to centre+17.
							colIndex=17*6;
						}else if (cellSymbol<'f'){
							colIndex=17*2;
						}else if (cellSymbol<'k'){
							colIndex=17*10;
						}else{
							colIndex=17*14;
						}
						//leave gap in drawn line
						deltaX2-=colIndex/2;
						colIndex+=deltaX2;
					}else{
						// With no tag the gap is empty, so the line runs unbroken.
						colIndex=deltaX2;
					}
					panelLeft=originX2;
					limitY=slotY+gridSize;
					cellIndex2=currentBitmap.getWidth();
					charCode=originX2+cellWidth;
					while(panelLeft<charCode){
						// Only a tile's left edge is tested, so a tile starting just left of the
						// gap can reach into it.
						if (panelLeft<deltaX2 || panelLeft>=colIndex){
							canvas.drawBitmap(currentBitmap,panelLeft,limitY-currentBitmap.getHeight(), null);
						}

						panelLeft+=cellIndex2;
					}	
					panelLeft=originX2+(cellWidth/2);
					if(cellTags[activeUnit][0]!=null){
						if(loadTile(cellTags[activeUnit][0])){
							canvas.drawBitmap(currentBitmap,panelLeft-currentBitmap.getWidth()/2, slotY-currentBitmap.getHeight()/2,null);
						}
					}

					if (extraA[activeUnit][0]!=null){
						code=extraA[activeUnit][0];
						// A second character of 'u' or later marks an animated code whose third
						// character is swapped for frame%3.
						if(code.charAt(1)>='u'){
							code=code.substring(0,2)+(frame%3);
						}
						if(loadTile(code)){
							canvas.drawBitmap(currentBitmap,panelLeft-currentBitmap.getWidth()/2, limitY-currentBitmap.getHeight(),null);
						}
					}
					if (extraB[activeUnit][0]!=null){
						code=extraB[activeUnit][0];
						if(code.charAt(1)>='u'){
							code=code.substring(0,2)+(frame%3);
						}
						if(loadTile(code)){
							canvas.drawBitmap(currentBitmap,panelLeft-currentBitmap.getWidth()/2, limitY-currentBitmap.getHeight(),null);
						}
					}					
				}else{
					canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,slotY-currentBitmap.getHeight()/2,null);

				}
			}
		}
		// Flanks are drawn here only for shifted units.
		if (occupiedFlags[activeUnit]>0) {
			drawFlanks();
		}
		limitY=slotY+(cellHeight/2);
		if (cellOptions[activeUnit][1]!=null){
			if(loadTile(cellOptions[activeUnit][1])) {
				canvas.drawBitmap(currentBitmap,originX2-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight()/2,null);
				if(cellTags[activeUnit][1]!=null){
					// The tag is drawn over the side image at the same spot.
					if(loadTile(cellTags[activeUnit][1])){
						canvas.drawBitmap(currentBitmap,originX2-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight()/2,null);
					}  
				}  	  	    				    	
			}
		}
		if (cellOptions[activeUnit][2]!=null){
			if(loadTile(cellOptions[activeUnit][2])) {
				canvas.drawBitmap(currentBitmap,originX2+cellWidth-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight()/2,null);
				if(cellTags[activeUnit][2]!=null){
					if(loadTile(cellTags[activeUnit][2])){
						canvas.drawBitmap(currentBitmap,originX2+cellWidth-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight()/2,null);
					}  
				}  	  	    				    	
			}
		}
	}

	private void drawCellBottom() {
		// Units are laid out three to a row, so activeUnit 4 lands in the middle column: originX +
		// 1*cellWidth.
		originX2 = (originX + ((activeUnit % 3) * cellWidth));
		// Skips a cell lying wholly left of 0 or wholly right of boardRight.
		if (originX2 < boardRight && (originX2 + cellWidth) > 0){			

			if (occupiedFlags[activeUnit]>0) {
				originY2= slotY+occupiedFlags[activeUnit]*cellPixels;
			}else{
				originY2= slotY;
			}
			stage=16;
			// Slot 3 is the cell's bottom border, drawn along slotY+cellHeight.
			if (cellOptions[activeUnit][3]!=null){
				limitY=slotY+cellHeight;

				if (cellOptions[activeUnit][3].charAt(0)=='l'){
					deltaX2=originX2+(cellWidth/2);
					//gap width depends on the tag's third character
					if (cellTags[activeUnit][3]!=null){
						// The tag is drawn before the line tiles, so the tiles cover it everywhere
						// except inside the gap.
						if(loadTile(cellTags[activeUnit][3])){
							canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight()/2,null);
						}  
						cellSymbol=cellTags[activeUnit][3].charAt(2);
						if (cellSymbol<'a'){
							colIndex=17*6;
						}else if (cellSymbol<'f'){
							colIndex=17*2;
						}else if (cellSymbol<'k'){
							colIndex=17*10;
						}else{
							colIndex=17*14;
						}
						deltaX2-=colIndex/2;
						colIndex+=deltaX2;
					}else{
						colIndex=deltaX2;
					}
					if(loadTile(cellOptions[activeUnit][3])){
						panelLeft=originX2;
						cellIndex2=currentBitmap.getWidth();
						charCode=originX2+cellWidth;
						//draw line across cell, leaving the gap
						while(panelLeft<charCode){
							if (panelLeft<deltaX2 || panelLeft>=colIndex){
								canvas.drawBitmap(currentBitmap,panelLeft,limitY-currentBitmap.getHeight(), null);
							}
							panelLeft+=cellIndex2;
						}	
						if (extraA[activeUnit][1]!=null){
							code=extraA[activeUnit][1];
							if(code.charAt(1)>='u'){
								code=code.substring(0,2)+(frame%3);
							}
							if(loadTile(code)){
								canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight(),null);
							}
						}
						if (extraB[activeUnit][1]!=null){
							code=extraB[activeUnit][1];
							if(code.charAt(1)>='u'){
								code=code.substring(0,2)+(frame%3);
							}
							if(loadTile(code)){
								canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight(),null);
							}
						}
					}
				}else{
					if(loadTile(cellOptions[activeUnit][3])){
						canvas.drawBitmap(currentBitmap,originX2+(cellWidth/2)-currentBitmap.getWidth()/2,limitY-currentBitmap.getHeight()/2,null);
					}
				}
			}
		}
	}

	private void drawCellSide() {
		if (occupiedFlags[activeUnit]>0) {
			originY2= slotY+occupiedFlags[activeUnit]*cellPixels;
		}else{
			originY2= slotY;
		}
		stage=13;
		if (pieceCodes[activeUnit][0]!=null){
			stage=132;
			// deltaX2 holds the row number (0 to 6) here.
			limitY=originY2+rowOffsets[deltaX2];

			// Rows outside (0, baseLine] are not drawn.
			if (limitY<=baseLine && limitY>0){
				// Unit 4 draws its pieces before each visible row.
				if (activeUnit==4) drawPieces();

				stage=133;
				// Row 2 covers cells 14 to 20; colIndex starts one below and is raised before use.
				colIndex=(7*deltaX2)-1;

				while(colIndex<(7*(deltaX2+1))-1){//every cell in row
					colIndex++;
					code=cellData[activeUnit][colIndex][0];
					if (code!=null && code.length()>0){//if cellData image
						// Only cells with a negative index are drawn. While battleFlag>0 and
						// flagToggle are set, the only ones drawn are unit 4 cells at -10 or less.
						if (cellIndexMap[activeUnit][colIndex]<0){
							if (battleFlag<=0 || flagToggle==false || (activeUnit==4 && cellIndexMap[4][colIndex]<=-10)){
								//are we off edge
								panelLeft=originX2+colOffsets[colIndex%7];
								if (panelLeft<=boardRight){
									if (panelLeft>=0){
										centerX=panelLeft;
										baseY=limitY;
										debugQ=activeUnit; 
										col=colIndex;
										drawMode=cellFlags[debugQ][col];
										// Zero lift, so drawIcon's drawSize shift has no effect
										// for cells reached from here.
										drawSize=0;
										drawCell();
									}
								}else{
									// Once a cell starts past boardRight, the rest of the row is
									// skipped.
									break;
								}
							}
						}
					}
				}
				stage=135;
				// After its last row, unit 4 draws its pieces once more at baseLine.
				if (activeUnit==4 && deltaX2==6 && limitY<=baseLine){

					limitY=baseLine;
					drawPieces();
					stage=136;
				}
			}
		}
	}

	private void drawPlainCell() {
		stage=59;
		if (drawMode==0 || drawMode>8){
			// The third character becomes 'l'; shwImage stands in if that tile will not load.
			code=code.substring(0,2)+"l";
			if(!loadTile(code)) currentBitmap=shwImage;
			cellIndex2=currentBitmap.getHeight();
			canvas.drawBitmap(currentBitmap, centerX-currentBitmap.getWidth()/2, baseY-currentBitmap.getHeight(), null);

			charCode=0;
			//draw the cell's further images starting with 'h'
			while(charCode<7){
				charCode++;
				code=cellData[debugQ][col][charCode];
				if(code==null) break;

				if (code.charAt(0)=='h'){
					if(loadTile(code)){
						canvas.drawBitmap(currentBitmap, centerX-currentBitmap.getWidth()/2, baseY-cellIndex2+16-currentBitmap.getHeight()/2, null);
					}
				}
			}
			canvas.drawBitmap(shwImage, centerX-shwImage.getWidth()/2, baseY+3-shwImage.getHeight()/2, null);

		}else{
			// drawMode 1 to 8 maps to letters 'b' to 'i', so drawMode 3 gives "d0d".
			code="d0"+(char)(drawMode+'a');
			if(!loadTile(code)) currentBitmap=shwImage;
			cellIndex2=currentBitmap.getHeight();
			canvas.drawBitmap(currentBitmap, centerX-currentBitmap.getWidth()/2, baseY-currentBitmap.getHeight(), null);
		}
	}

	private void prepareCell() {
		stage=58;
		// Replaces everything after the first two characters; drawMode 0 or above 10 keeps the
		// code unchanged.
		switch(drawMode){
		case 1:
			code=code.substring(0,2)+"d2";
			break;
		case 2:
			code=code.substring(0,2)+"d4";
			break;
		case 3:
			code=code.substring(0,2)+"f2";
			break;
		case 4:
			code=code.substring(0,2)+"f4";
			break;
		case 5:
			code=code.substring(0,2)+"h2";
			break;
		case 6:
			code=code.substring(0,2)+"h4";
			break;
		case 7:
			code=code.substring(0,2)+"b2";
			break;
		case 8:
			code=code.substring(0,2)+"b4";
			break;
		case 9:
			code=code.substring(0,2)+"j0";
			break;
		case 10:
			code=code.substring(0,2)+"k0";
			break;
		}
		if(loadTile(code)){
			if (debugQ==4 && col==focusCol){
				if (chatMessage!=null){
					if (currentMap.equals(dragKey)){
						// The marker blinks, shown on two of every three frames while no drag is
						// under way.
						if (dragSteps>0 || frame%3!=0){
							canvas.drawBitmap(misSprites[0], centerX-misSprites[0].getWidth()/2, baseY-misSprites[0].getHeight()/2, null);
						}

						if (dragSteps>0){
							// With a negative columnCount and dirX between -9 and 9, the step
							// sprite sits 10 pixels above the icon; otherwise columnCount is its
							// vertical offset.
							if (columnCount<0 && dirX>-10 && dirX<10){
								// dragSteps indexes misSprites, so it must stay below its length.
								canvas.drawBitmap(misSprites[dragSteps], centerX+dirX-misSprites[dragSteps].getWidth()/2, baseY-currentBitmap.getHeight()-10-misSprites[dragSteps].getHeight()/2, null);
							}else{
								canvas.drawBitmap(misSprites[dragSteps], centerX+dirX-misSprites[dragSteps].getWidth()/2, baseY+columnCount-misSprites[dragSteps].getHeight()/2, null);
							}
						}
					}
				}
				if(battleFlag>0){
					canvas.drawBitmap(shbImage, centerX-shbImage.getWidth()/2, baseY+7-shbImage.getHeight(), null);	
				}else{
					canvas.drawBitmap(shSprites[frame%3], centerX-shSprites[frame%3].getWidth()/2, baseY+7-shSprites[frame%3].getHeight(), null);
				}
			}else{
				// debugQ<9 keeps the handCards lookup inside its 9 entries.
				if(debugQ<9 && handCards[debugQ]==1 && drawMode<9){
					canvas.drawBitmap(shwImage, centerX-shwImage.getWidth()/2, baseY+2-shwImage.getHeight()/2, null);
				}else{
					canvas.drawBitmap(shnImage, centerX-shnImage.getWidth()/2, baseY+2-shnImage.getHeight(), null);
				}
			}
			if (drawMode>8) baseY-=drawSize;
			canvas.drawBitmap(currentBitmap, centerX-currentBitmap.getWidth()/2, baseY-currentBitmap.getHeight(), null);
			// Records the drawn height; 32 is used when the tile fails to load.
			cellIndex2=currentBitmap.getHeight();
		}else{
			cellIndex2=32;//default image height
			canvas.drawBitmap(shnImage, centerX-shnImage.getWidth()/2, baseY+2-shnImage.getHeight(), null);
			canvas.drawBitmap(emptyIcon, centerX-emptyIcon.getWidth()/2, baseY+2-emptyIcon.getHeight(), null);
		}
	}


	private int bodyHeight;
	private int tempValue;
	private int cursor;
	private int tempIndex;
	private char keyType;
	private char keySubType;
	private String spriteKey;
	private int cellRow;
	private int cellCol;
	private int motionIndex;
	private Bitmap sprite;
	private RectF bubbleRect;
	private Canvas offCanvas;
	private int drawStep = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	int mode = 0;
	private int battleState = 0;
	private int textOffset = 0;
	private int lineHeight = 0;
	private int bubbleWidth = 0;
	private int focusIndex = -1;
	private int targetIndex = -1;
	private int[] rowFlags = new int[9];
	private int[] bubbleTimer = new int[49];
	private int[] bubbleOffset = new int[49];
	private int[] effectFrame = new int[49];
	private int[] colors = new int[20];
	private int[][] statusTable;
	private int[][] cellState;
	private int[][] gaugeTable;
	private String currentName;
	private String[] effectKeys;
	private boolean isActive;
	private boolean isWaiting;
	private boolean showName;
	private Bitmap waitIcon;
	private Bitmap activeIcon;
	private Bitmap downMarker;
	private Bitmap selectMarker;
	private Bitmap gaugeFrame;
	private Bitmap fallbackSprite;

	// Draws the object of the current cell (cellRow, cellCol) with its layers, name and effects.
	// drawStep records how far drawing got.
	private void drawCell() {
		// The callers set the cell under these names.
		cellRow = debugQ;
		cellCol = col;
		spriteKey = code;
		motionIndex = drawMode;
		drawX = centerX;
		drawY = baseY;
		offCanvas = canvas;
		drawStep = 5;
		// spriteKey must be non-empty, and 'a' keys need a second character.
		keyType = spriteKey.charAt(0);
		drawStep = 501;
		if (keyType == 'a') {
			keySubType = spriteKey.charAt(1);
			if (keySubType >= 'a' && keySubType <= 'k') {
				drawStep = 51;
				// cellRow >= 9 must be tested first: rowFlags has 9 entries, so the short-circuit
				// keeps rowFlags and cellState from being indexed out of range.
				if (cellRow >= 9 || rowFlags[cellRow] != 1 || cellState[cellRow][cellCol] == 1 || motionIndex >= 9) {
					drawStep = 510;
					prepareCell();
					bodyHeight = cellIndex2;
					drawStep = 511;
					cursor = 1;
					// Slot 0 is the base key; layers 1-7 are drawn in order until the first null
					// slot.
					while (cursor < 8) {
						spriteKey = cellData[cellRow][cellCol][cursor];
						if (spriteKey == null) {
							break;
						}
						switch (spriteKey.charAt(0)) {
							case 'h':
								resolveHeadKey();
								if (spriteKey != null && loadSprite(spriteKey)) {
									// resolveHeadKey can leave spriteKey null, which skips the
									// head. The head is centred 16 px below the body top.
									offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight + 16 - sprite.getHeight() / 2, null);
								}
								break;
							case 'x':
								// Motions 1-8 pick a suffix letter; 0 or below gets "a"; 9 and
								// above draws nothing for this layer.
								if (motionIndex <= 8) {
									switch (motionIndex) {
										case 1:
											spriteKey = spriteKey + "h";
											break;
										case 2:
											spriteKey = spriteKey + "j";
											break;
										case 3:
											spriteKey = spriteKey + "m";
											break;
										case 4:
											spriteKey = spriteKey + "o";
											break;
										case 5:
											spriteKey = spriteKey + "r";
											break;
										case 6:
											spriteKey = spriteKey + "t";
											break;
										case 7:
											spriteKey = spriteKey + "c";
											break;
										case 8:
											spriteKey = spriteKey + "e";
											break;
										default:
											spriteKey = spriteKey + "a";
											break;
									}
									if (loadSprite(spriteKey)) {
										offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight + headOffset() - sprite.getHeight() / 2, null);
									}
								}
								break;
							default:
								// Keeps the first two characters and appends a pose code; motion
								// outside 1-10 leaves the key as stored. The sprite's top sits 22
								// px below the body top.
								switch (motionIndex) {
									case 1:
										spriteKey = spriteKey.substring(0, 2) + "h2";
										break;
									case 2:
										spriteKey = spriteKey.substring(0, 2) + "h4";
										break;
									case 3:
										spriteKey = spriteKey.substring(0, 2) + "d2";
										break;
									case 4:
										spriteKey = spriteKey.substring(0, 2) + "d4";
										break;
									case 5:
										spriteKey = spriteKey.substring(0, 2) + "f2";
										break;
									case 6:
										spriteKey = spriteKey.substring(0, 2) + "f4";
										break;
									case 7:
										spriteKey = spriteKey.substring(0, 2) + "b2";
										break;
									case 8:
										spriteKey = spriteKey.substring(0, 2) + "b4";
										break;
									case 9:
										spriteKey = spriteKey.substring(0, 2) + "j0";
										break;
									case 10:
										spriteKey = spriteKey.substring(0, 2) + "k0";
										break;
									default:
										break;
								}
								if (loadSprite(spriteKey)) {
									offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight + 22, null);
								}
								break;
						}
						cursor++;
					}
				} else {
					drawPlainCell();
					bodyHeight = cellIndex2;
				}
				// Baseline for the name or bubble: 10 px above the body top.
				cursor = drawY - bodyHeight - 10;
			} else {
				drawStep = 52;
				if (cellRow >= 9 || rowFlags[cellRow] != 1 || cellState[cellRow][cellCol] == 1 || motionIndex >= 9) {
					drawStep = 520;
					prepareCell();
					bodyHeight = cellIndex2;
					drawStep = 521;
					// Holds half the height of the last drawn 'a' layer, which lifts the head and
					// other layers; reset so no 'a' layer means no lift.
					tempValue = 0;
					cursor = 1;
					while (cursor < 8) {
						spriteKey = cellData[cellRow][cellCol][cursor];
						if (spriteKey == null) {
							break;
						}
						switch (spriteKey.charAt(0)) {
							case 'a':
								keySubType = spriteKey.charAt(1);
								if (motionIndex < 9) {
									if (motionIndex <= 0) {
										tempIndex = 3;
									} else {
										// Motion 1-2 gives "ca", 3-4 "ea", 5-6 "ga", 7-8 and 0 or
										// below "aa"; motion 9 and above keeps the key as stored.
										tempIndex = (motionIndex - 1) / 2;
									}
									switch (tempIndex) {
										case 0:
											spriteKey = spriteKey.substring(0, 2) + "ca";
											break;
										case 1:
											spriteKey = spriteKey.substring(0, 2) + "ea";
											break;
										case 2:
											spriteKey = spriteKey.substring(0, 2) + "ga";
											break;
										case 3:
											spriteKey = spriteKey.substring(0, 2) + "aa";
											break;
										default:
											spriteKey = spriteKey.substring(0, 2) + "aa";
											break;
									}
								}
								if (loadSprite(spriteKey)) {
									tempValue = sprite.getHeight() / 2;
									offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight / 2 - sprite.getHeight() / 2, null);
								}
								break;
							case 'h':
								resolveHeadKey();
								if (spriteKey != null && loadSprite(spriteKey)) {
									offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2,
											drawY - bodyHeight / 2 - tempValue + 16 - sprite.getHeight() / 2, null);
								}
								break;
							case 'x':
								if (motionIndex <= 8) {
									switch (motionIndex) {
										case 1:
										case 2:
											spriteKey = spriteKey + "g";
											break;
										case 3:
										case 4:
											spriteKey = spriteKey + "k";
											break;
										case 5:
										case 6:
											spriteKey = spriteKey + "p";
											break;
										default:
											spriteKey = spriteKey + "d";
											break;
									}
									if (loadSprite(spriteKey)) {
										offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2,
												drawY - bodyHeight / 2 - tempValue + headOffset() - sprite.getHeight() / 2, null);
									}
								}
								break;
							default:
								switch (motionIndex) {
									case 1:
									case 2:
										spriteKey = spriteKey.substring(0, 2) + "ha";
										break;
									case 3:
									case 4:
										spriteKey = spriteKey.substring(0, 2) + "da";
										break;
									case 5:
									case 6:
										spriteKey = spriteKey.substring(0, 2) + "fa";
										break;
									default:
										spriteKey = spriteKey.substring(0, 2) + "ba";
										break;
								}
								if (loadSprite(spriteKey)) {
									offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight / 2 - tempValue + 22, null);
								}
								break;
						}
						cursor++;
					}
				} else {
					drawPlainCell();
					bodyHeight = cellIndex2;
				}
				drawStep = 521;
				// && binds tighter than ||, so this holds when slot 1 or slot 2 is an 'a' layer.
				// Slot 0 must then be non-null with at least two characters.
				if (cellData[cellRow][cellCol][1] != null && cellData[cellRow][cellCol][1].charAt(0) == 'a'
						|| cellData[cellRow][cellCol][2] != null && cellData[cellRow][cellCol][2].charAt(0) == 'a') {
					cursor = drawY - bodyHeight / 2 - 50;
					showName = false;
					// showName is reused as a local flag here; only motions 0, 7 and 8 add an "l"
					// layer. It is reset at the next stage.
					switch (motionIndex) {
						case 0:
							spriteKey = cellData[cellRow][cellCol][0].substring(0, 2) + "l0";
							showName = true;
							break;
						case 7:
							spriteKey = cellData[cellRow][cellCol][0].substring(0, 2) + "l2";
							showName = true;
							break;
						case 8:
							spriteKey = cellData[cellRow][cellCol][0].substring(0, 2) + "l4";
							showName = true;
							break;
						default:
							break;
					}
					if (showName && loadSprite(spriteKey)) {
						offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight / 2 - sprite.getHeight() / 2, null);
					}
				} else {
					cursor = drawY - bodyHeight / 2 - 10;
				}
			}
			drawStep = 53;
			// The gauge's status text may clear this so the name is not drawn over it.
			showName = true;
			if (cellRow == 4) {
				// The unary minus binds before %, so a status of -13 gives 13 % 10 = 3, selecting
				// gaugeTable row 3; that row's column 7 halved is the bar width, drawn from 25 px
				// left of centre.
				if (battleState > 0 && statusTable[4][cellCol] <= -10) {
					drawStep = 531;
					tempValue = -statusTable[4][cellCol] % 10;
					drawStep = 532;
					paint.setColor(colors[1]);
					offCanvas.drawRect(drawX - 25, drawY - bodyHeight - 9, drawX - 25 + gaugeTable[tempValue][7] / 2, drawY - bodyHeight - 6, paint);
					drawStep = 533;
					offCanvas.drawBitmap(gaugeFrame, drawX - gaugeFrame.getWidth() / 2, drawY - bodyHeight - 10, null);
					drawStep = 534;
					if (cellData[4][cellCol][9] != null && loadSprite(cellData[4][cellCol][9].substring(0, 2)
							+ (char) (frame % 3 + 'a'))) {
						offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight - 10, null);
					}
					drawStep = 535;
					if (cellData[4][cellCol][11] != null) {
						drawStep = 536;
						offCanvas.drawText(cellData[4][cellCol][11], drawX, drawY - bodyHeight - 10 - textOffset, paint);
						drawStep = 537;
						showName = false;
					}
					drawStep = 538;
				} else if (statusTable[4][cellCol] == -2) {
					offCanvas.drawBitmap(downMarker, drawX - downMarker.getWidth() / 2, drawY - bodyHeight - 10, null);
				}
			}
			drawStep = 54;
			if (cellRow == 4 && cellData[cellRow][cellCol][13] != null && cellData[cellRow][cellCol][13].length() > 0) {
				// speech bubble
				paint.setColor(-1426063361);
				paint.setStyle(Paint.Style.FILL);
				tempValue = (int) paint.measureText(cellData[4][cellCol][13]);
				if (tempValue <= bubbleWidth) {
					bubbleRect = new RectF(drawX - bubbleWidth / 2 - 2, cursor - 1 - lineHeight, drawX + bubbleWidth / 2 + 2, cursor + 1);
					offCanvas.drawRoundRect(bubbleRect, 6.0F, 6.0F, paint);
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					offCanvas.drawRoundRect(bubbleRect, 6.0F, 6.0F, paint);
					offCanvas.drawText(cellData[4][cellCol][13], drawX, cursor - textOffset, paint);
					// Each page stays for 11 calls (timer 0 through 10) before the slot is
					// cleared.
					if (bubbleTimer[cellCol] < 10) {
						bubbleTimer[cellCol]++;
					} else {
						cellData[4][cellCol][13] = null;
						bubbleTimer[cellCol] = 0;
						bubbleOffset[cellCol] = 0;
					}
				} else {
					// two lines, scrolled through the text
					bubbleRect = new RectF(drawX - bubbleWidth / 2 - 2, cursor - 1 - lineHeight * 2, drawX + bubbleWidth / 2 + 2, cursor + 1);
					offCanvas.drawRoundRect(bubbleRect, 6.0F, 6.0F, paint);
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					offCanvas.drawRoundRect(bubbleRect, 6.0F, 6.0F, paint);
					// bubbleOffset marks where unshown text starts; after each 11-call page it
					// advances by the first line's length, so the text scrolls one line at a time.
					spriteKey = cellData[4][cellCol][13].substring(bubbleOffset[cellCol]);
					tempValue = paint.breakText(spriteKey, true, bubbleWidth, null);
					offCanvas.drawText(spriteKey.substring(0, tempValue), drawX, cursor - lineHeight - textOffset, paint);
					spriteKey = spriteKey.substring(tempValue);
					tempIndex = paint.breakText(spriteKey, true, bubbleWidth, null);
					offCanvas.drawText(spriteKey.substring(0, tempIndex), drawX, cursor - textOffset, paint);
					if (bubbleTimer[cellCol] < 10) {
						bubbleTimer[cellCol]++;
					} else if (tempIndex < spriteKey.length()) {
						bubbleOffset[cellCol] += tempValue;
						bubbleTimer[cellCol] = 0;
					} else {
						cellData[4][cellCol][13] = null;
						bubbleTimer[cellCol] = 0;
						bubbleOffset[cellCol] = 0;
					}
				}
			} else if (showName && screenState != MODE_SHOW_BROAD) {
				spriteKey = cellData[cellRow][cellCol][8];
				if (spriteKey != null) {
					// This changes cursor itself, so the status icons drawn below also move up by
					// textOffset.
					cursor -= textOffset;
					tempValue = spriteKey.length();
					// Blinks: shown on 2 of every 3 frames.
					if (cellRow == 4 && screenState == MODE_SHOW_MAIN && spriteKey.equals(hintCode) && frame % 3 > 0) {
						offCanvas.drawBitmap(selectMarker, drawX - selectMarker.getWidth() / 2, cursor, null);
					}
					// outlined name, split in two lines when long
					if (tempValue > 5) {
						tempValue /= 2;
						// The text is drawn in colors[0] offset 1 px in four directions, then in
						// an opaque fill on top, giving an outline.
						paint.setColor(colors[0]);
						offCanvas.drawText(spriteKey.substring(0, tempValue), drawX - 1, cursor - lineHeight, paint);
						offCanvas.drawText(spriteKey.substring(0, tempValue), drawX + 1, cursor - lineHeight, paint);
						offCanvas.drawText(spriteKey.substring(0, tempValue), drawX, cursor - lineHeight - 1, paint);
						offCanvas.drawText(spriteKey.substring(0, tempValue), drawX, cursor - lineHeight + 1, paint);
						paint.setColor(-9289);
						offCanvas.drawText(spriteKey.substring(0, tempValue), drawX, cursor - lineHeight, paint);
						paint.setColor(colors[0]);
						offCanvas.drawText(spriteKey.substring(tempValue), drawX - 1, cursor, paint);
						offCanvas.drawText(spriteKey.substring(tempValue), drawX + 1, cursor, paint);
						offCanvas.drawText(spriteKey.substring(tempValue), drawX, cursor - 1, paint);
						offCanvas.drawText(spriteKey.substring(tempValue), drawX, cursor + 1, paint);
						paint.setColor(-9289);
						offCanvas.drawText(spriteKey.substring(tempValue), drawX, cursor, paint);
					} else {
						paint.setColor(colors[0]);
						offCanvas.drawText(spriteKey, drawX - 1, cursor, paint);
						offCanvas.drawText(spriteKey, drawX + 1, cursor, paint);
						offCanvas.drawText(spriteKey, drawX, cursor - 1, paint);
						offCanvas.drawText(spriteKey, drawX, cursor + 1, paint);
						paint.setColor(-9289);
						offCanvas.drawText(spriteKey, drawX, cursor, paint);
					}
				}
			}
			// An active icon takes precedence over a waiting one.
			if (cellRow == 4 && cellCol == focusIndex && battleState > 0) {
				if (isActive) {
					offCanvas.drawBitmap(activeIcon, drawX - activeIcon.getWidth() / 2, cursor, null);
				} else if (isWaiting) {
					offCanvas.drawBitmap(waitIcon, drawX - waitIcon.getWidth() / 2, cursor, null);
				}
			}
		} else if (keyType >= 'b' && keyType <= 'h' || keyType >= 'x') {
			drawStep = 140;
			if (keyType >= 'b' && keyType <= 'h') {
				spriteKey = "b00";
			} else {
				spriteKey = spriteKey.substring(0, 2) + "0";
			}
			if (!loadSprite(spriteKey)) {
				sprite = fallbackSprite;
			}
			offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - sprite.getHeight(), null);
		} else {
			drawStep = 143;
			if (keyType == 'u') {
				// animated object: third character holds the frame count
				spriteKey = spriteKey.substring(0, 2)
						+ (char) (frame % (spriteKey.charAt(2) - 96) + 97);
			}
			if (loadSprite(spriteKey)) {
				drawStep = 144;
				// Later layers and the name use this height, so it must be set before they are
				// drawn.
				bodyHeight = sprite.getHeight();
				offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight / 4 - sprite.getHeight() / 2, null);
				drawStep = 145;
				tempValue = 0;
				while (tempValue < 7) {
					tempValue++;
					if (cellData[cellRow][cellCol][tempValue] == null) {
						break;
					}
					if (loadSprite(cellData[cellRow][cellCol][tempValue])) {
						offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - bodyHeight / 4 - sprite.getHeight() / 2, null);
					}
				}
				drawStep = 146;
			} else {
				drawStep = 147;
				offCanvas.drawBitmap(fallbackSprite, drawX - fallbackSprite.getWidth() / 2, drawY - fallbackSprite.getHeight(), null);
				bodyHeight = fallbackSprite.getHeight();
			}
			// Only keys starting with "s0" get a name label, placed above the sprite's height.
			if (spriteKey.startsWith("s0") && cellData[cellRow][cellCol][8] != null) {
				paint.setColor(colors[0]);
				offCanvas.drawText(cellData[cellRow][cellCol][8], drawX - 1, drawY - bodyHeight - textOffset, paint);
				offCanvas.drawText(cellData[cellRow][cellCol][8], drawX + 1, drawY - bodyHeight - textOffset, paint);
				offCanvas.drawText(cellData[cellRow][cellCol][8], drawX, drawY - bodyHeight - 1 - textOffset, paint);
				offCanvas.drawText(cellData[cellRow][cellCol][8], drawX, drawY - bodyHeight + 1 - textOffset, paint);
				paint.setColor(-9289);
				offCanvas.drawText(cellData[cellRow][cellCol][8], drawX, drawY - bodyHeight - textOffset, paint);
			}
		}
		drawStep = 57;
		if (cellRow == 4) {
			if (effectFrame[cellCol] > 0) {
				drawStep = 571;
				// The frame letter advances every 3 calls, and the count is the third character
				// minus 'a' plus one, as "AD" counts it. Third character 'c' with effectFrame 7:
				// 7 / 3 = 2, 2 % 3 = 2, giving 'c'.
				spriteKey = effectKeys[cellCol].substring(0, 2)
						+ (char) (effectFrame[cellCol] / 3 % (effectKeys[cellCol].charAt(2) - 96) + 97) + "0";
				drawStep = 572;
				if (loadSprite(spriteKey)) {
					offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - sprite.getHeight(), null);
				}
				drawStep = 573;
			}
			if (focusCell == cellCol && frame % 3 > 0) {
				offCanvas.drawBitmap(selectMarker, drawX - selectMarker.getWidth() / 2, drawY - selectMarker.getHeight(), null);
			}
		}
		drawStep = 58;
	}


    private int currentX;
    private int currentY;
    private int velocityX;
    private int velocityY;
    private int gridStep;
    private String pendingPrefix;
    String outgoingText;
    private String selectedKey;
    private int markerId;
    private int code1;
    private int dy;
    private int viewWidth;
    private int status = 0;
    private int boardTop = 0;
    private int boardBottom = 0;
    private int touchX = 0;
    private int touchY = 0;
    private int rowHeight = 40;
    private int moveState = 0;
    private int score = 0;
    private int replyState = 0;
    private int flagIndex = 0;
    private int pushedCell = -1;
    private int cmdN2 = 0;
    private int motherId = -1;
    private int pendingEvent = 0;
    private int targetX = 0;
    private int targetY = 0;
    private String mLevelName;
    private String lackedKeys;
    private String touchKey;
    private String[] inputLines;
    private String[][] messageLines;
    private String[][] slotNames;
    private int dx;

    private void drawPieces() {
        stage = 2;
        // drawPhase and flagIndex survive between calls. Each loop stops at the first row at or
        // below limitY, so rows must be in ascending y order, and a later call with a larger
        // limitY resumes from that row.
        while (drawPhase < nextSlot) {

            baseY = originY2 + pieceTable[drawPhase][3];
            if (baseY >= limitY) break;
            centerX = originX2 + pieceTable[drawPhase][2];

            stage = 21;

            debugQ = pieceTable[drawPhase][0];

            col = pieceTable[drawPhase][1];
            drawMode = pieceTable[drawPhase][7];
            drawSize = pieceTable[drawPhase][9];

            code = cellData[debugQ][col][0];
            // A missing or empty code is logged, and the row is still consumed.
            if (code == null) logMessage("#PMON1");
            else if (code.length() <= 0) logMessage("#PMON2");
            else {
                drawCell();
            }
            drawPhase++;
        }

        stage = 27;
        // A negative value in column 1 ends the marker list, just like reaching eventCount.
        while (flagIndex < eventCount && boardFlags[flagIndex][1] >= 0) {
            colIndex = originY2 + boardFlags[flagIndex][3];
            if (colIndex >= limitY) break;

            stage = 270;
            markerId = boardFlags[flagIndex][0];
            if (markerId < 0) logMessage("#Bbta" + markerId + "/" + flagIndex + "@1");
            else {
                // This records which marker is being drawn, so marker 5 gives stage 27105.
                stage = markerId + 27100;
                code = cellData[4][markerId][10];
                if (code == null) {
                    if (cellData[4][markerId][0] == null) logMessage("#PMOB1_" + markerId);
                    else logMessage("#PMOB2_" + markerId);
                } else {
                    // Negative frame: animate over three frames from the stored one
                    if (boardFlags[flagIndex][6] < 0) code1 = code.charAt(2) + frameCounter % 3;
                    else code1 = boardFlags[flagIndex][6] + 97;
                    code = code.substring(0, 2) + (char) code1;
                    if (loadTile(code))
                        canvas.drawBitmap(currentBitmap,
                                originX2 + boardFlags[flagIndex][2] - currentBitmap.getWidth() / 2,
                                colIndex - currentBitmap.getHeight(),
                                null);
                }
            }
            flagIndex++;
        }
    }

    private int headOffset() {
        int duration;
        // 'a' gives 32, the pairs b/g to f/k give 36 to 41, and any other symbol gives 35.
        switch (cellSymbol) {
        case 'a': {
            duration = 32;
            break;
        }
        case 'b':
        case 'g': {
            duration = 36;
            break;
        }
        case 'c':
        case 'h': {
            duration = 38;
            break;
        }
        case 'd':
        case 'i': {
            duration = 39;
            break;
        }
        case 'e':
        case 'j': {
            duration = 40;
            break;
        }
        case 'f':
        case 'k': {
            duration = 41;
            break;
        }
        default:
            duration = 35;
        }
        return duration;
    }

    /**
     * Shifts the tile code's third character by the draw mode's tier.
     */
    private void adjustTier() {
        // Modes 1 and 2 shift by 3, modes 3 and 4 by 1, and modes 5 and 6 by 2. Mode 0 and modes
        // from 7 up leave the code unchanged.
        if (drawMode == 0 || drawMode >= 7) return;

        cmdLength = (drawMode - 1) / 2;
        if (cmdLength == 0) {
            colorChar = code.charAt(1);
            // For modes 1 and 2, a second character of 'k' or 'l' clears the code, and no tile is
            // drawn.
            if (colorChar > 'j' && colorChar < 'm') {
                code = null;
                return;
            }
            cmdLength = 3;
        }
        code = code.substring(0, 2) + (char) (code.charAt(2) + cmdLength);
    }

    /**
     * Update moving piece position from the current direction.
     */
    private void updateMove() {
        try {
            // Cells form a 7-wide grid (column = cell % 7, row = cell / 7). Directions are 1 up,
            // 3 left, 5 right and 7 down.
            drawY = cellIndexMap[4][focusCol];
            // Direction 9 snaps the piece onto curCell at twice cellPixels, with no movement
            // offset.
            if (emoteId == 9) {
                pieceTable[drawY][4] = colOffsets[curCell % 7];
                pieceTable[drawY][5] = rowOffsets[curCell / 7];
                pieceTable[drawY][2] = pieceTable[drawY][4];
                pieceTable[drawY][3] = pieceTable[drawY][5];
                pieceTable[drawY][6] = 4;
                pieceTable[drawY][7] = 9;
                pieceTable[drawY][9] = cellPixels * 2;
                emoteId = 0;
                return;
            }

            if (cursorCell >= 0) {

                // Only pieces whose code starts with 'a' remember their facing direction.
                if (cellData[4][cursorCell][0] != null
                        && cellData[4][cursorCell][0].charAt(0) == 'a') {
                    cellFlags[4][cursorCell] = emoteId;
                }

                switch (emoteId) {
                case 7:
                    // The cursor moves only if it stays inside the 49 cells. Row 6 cannot go down,
                    // row 0 cannot go up, and the edge columns cannot move sideways.
                    if (cursorCell < 42) cursorCell += 7;
                    break;
                case 5:
                    if (cursorCell % 7 < 6) cursorCell++;
                    break;
                case 3:
                    if (cursorCell % 7 > 0) cursorCell--;
                    break;
                case 1:
                    if (cursorCell > 6) cursorCell -= 7;
                    break;
                default:
                    break;
                }
                curCell = cursorCell;
            }

            pieceTable[drawY][4] = colOffsets[curCell % 7];
            pieceTable[drawY][5] = rowOffsets[curCell / 7];

            // Moving into an occupied cell other than focusCol stops 17 px and 13 px short of its
            // centre.
            if (curCell != focusCol
                    && cellData[4][curCell][0] != null) {
                switch (emoteId) {
                case 1:
                    pieceTable[drawY][5] += 13;
                    pieceTable[drawY][4] += 17;
                    break;
                case 3:
                    pieceTable[drawY][4] += 17;
                    break;
                case 5:
                    pieceTable[drawY][4] -= 17;
                    break;
                case 7:
                    pieceTable[drawY][5] -= 13;
                    pieceTable[drawY][4] -= 17;
                    break;
                default:
                    break;
                }
            }

            // The drawn position in columns 2 and 3 starts one step back from the target in
            // columns 4 and 5, by 35 px horizontally or 26 px vertically.
            if (emoteId == 3) pieceTable[drawY][2] = pieceTable[drawY][4] + 35;
            else if (emoteId == 5)
                pieceTable[drawY][2] = pieceTable[drawY][4] - 35;
            else pieceTable[drawY][2] = pieceTable[drawY][4];
            if (emoteId == 1) pieceTable[drawY][3] = pieceTable[drawY][5] + 26;
            else if (emoteId == 7) pieceTable[drawY][3] = pieceTable[drawY][5] - 26;
            else pieceTable[drawY][3] = pieceTable[drawY][5];
            pieceTable[drawY][6] = 2;
            pieceTable[drawY][7] = emoteId;
            emoteId = 0;
        } catch (Exception ex) {
            logMessage("#SSA-" + ex.toString().substring(10));
        }
    }

    private void computeDrag() {
        if (currentMap.equals(dragKey)) {
            dx = targetX - currentX;
            dy = targetY - currentY;
            dragSteps = Math.abs(dx) + Math.abs(dy);
            // A zero drag keeps dragSteps at 0 and skips the velocity step, which would otherwise
            // divide by zero.
            if (dragSteps != 0) {
                // colIndex is 100 times the drag distance, so each velocity is scaled by 68 or 38
                // per unit of distance. For example, dx=30 and dy=40 give sqrt(25,000,000)=5000,
                // velocityX=30*6800/5000=40 and velocityY=40*3800/5000=30.
                colIndex = (int) Math.sqrt((dx * dx + dy * dy) * 10000.0);
                velocityX = dx * 6800 / colIndex;
                velocityY = dy * 3800 / colIndex;
                // prepareCell places the step sprite by these.
                dirX = velocityX;
                columnCount = velocityY;
                // Steps come from the Manhattan distance: 70 gives 70/5+1=15, which is capped to
                // 4. A nonzero drag therefore always takes 1 to 4 steps.
                dragSteps = dragSteps / 5 + 1;
                if (dragSteps > 4) dragSteps = 4;
            }
        } else dragSteps = -1;
    }

    private void resetDrag() {
        selectedKey = null;
        dragKey = "";
        hintCode = "";
        targetX = 0;
        targetY = 0;
        dragSteps = -1;
        // Clearing the drag always plays finishSound.
        playSound(finishSound);
    }

    private void parseLine() {
        cmdStart = 0;
        // Skip everything before the first upper-case letter
        while (cmdStart < bufLen
                && (packetBuffer[cmdStart] < 'A'
                || packetBuffer[cmdStart] > 'Z')) cmdStart++;
        if (cmdStart < bufLen) {
            dotsText = new String(packetBuffer, cmdStart, bufLen - cmdStart);
            // Once connectionState is 2 (set by "LS", cleared by disconnect), every line goes into a
            // ring of bufferLimit entries. The 513th line overwrites the first.
            if (connectionState == 2) {
                chatLog[historyWrite % bufferLimit] = dotsText;
                historyWrite++;
            } else {
                // Before login only "LS" and "LF" lines are acted on, and any other line is
                // discarded. "LF" disconnects and keeps the rest of the line as the label.
                if (dotsText.startsWith("LS")) {
                    label = "登录成功！";
                    cellStates[1] = 0;
                    dx = 0;
                    while (dx < historyLength) {
                        messageLines[1][dx] = "";
                        dx++;
                    }
                    dx = 0;
                    while (dx < 10) {
                        // boardFlags rows 0 to 9 are cleared, and slotNames rows 7 to 9 are
                        // cleared at indices 0 to 10.
                        boardFlags[dx][0] = -1;
                        slotNames[7][dx] = null;
                        slotNames[8][dx] = null;
                        slotNames[9][dx] = null;
                        dx++;
                    }
                    slotNames[7][10] = null;
                    slotNames[8][10] = null;
                    slotNames[9][10] = null;
                    moveState = 0;
                    eventCount = 0;
                    pendingEvent = 0;
                    replyState = 0;
                    score = 0;
                    selectedSlot = 5;
                    inputLines[0] = "";
                    inputLines[1] = "";
                    messageTime = 0;
                    mLevelName = "";
                    emoteId = 0;
                    cellIndex = 24;
                    pushedCell = -1;
                    cursorCell = -1;
                    flag = 0;
                    askedFlag = false;
                    drawnFlag = false;
                    resetDrag();
                    logReport = "";
                    status = 0;
                    boardLoading = true;
                    connectionState = 2;
                    if (soundOn) musicPlayer.start();
                } else if (dotsText.startsWith("LF")) {
                    disconnect();
                    label = dotsText.substring(2);
                    activity.postShowLogin();
                }
            }
        }
    }

    private void disconnect() {
        if (connection != null) {
            // The connection flags are cleared before the reference is dropped, so it stops
            // without reporting a failure.
            connection.normal = false;
            connection.running = false;
            connection = null;
        }
        boardLoading = false;
        cmdN2 = 0;
        motherId = -1;
        // A send still waiting for input is reported to the activity with message 3 and then
        // cancelled.
        if (sendPending) {
            Message msg = new Message();
            msg.what = 3;
            activity.handler.sendMessage(msg);
            sendPending = false;
        }
        connectionState = 0;
    }

    private boolean tryAdvance() {
        boolean result;
        // In the top row the move wraps to row 6 of the same column (curCell+42). Elsewhere it
        // targets the cell one row up.
        if (curCell < 7) {
            if (aimMode == 4 && alertLevel <= 0 && screenState != 1) {
                if (focusCell >= 0) {
                    toastText = "\u4e0d\u8981\u8fdc\u79bb\u4f60\u63a8\u7684\u4e1c\u897f\uff0c\u6309\u901f\u79fb\u63a8\u7740\u8d70";
                    messageTime = frameCounter + 20;
                    result = false;
                } else {
                    cellIndex = curCell + 42;
                    if (cellData[1][cellIndex][0] == null) {
                        setMessage("2\n");
                    } else {
                        if (!avoidTouch) {
                            // For example, cellIndex 45 sends "2 145\n". The digits of the index
                            // follow the literal 1 with no separator.
                            setMessage("2 1" + cellIndex + "\n");
                            // The index then steps toward the grid centre: right from column 0,
                            // left from any other column.
                            if (curCell == 0) ++cellIndex;
                            else --cellIndex;
                            return false;
                        }
                        setMessage("2\n");
                        if (curCell == 0) ++cellIndex;
                        else --cellIndex;
                    }
                    if (cellOptions[4][0] == null && cellOptions[1][3] == null) {
                        aimMode = 1;
                        posX = cellIndex;
                        posY = 1;
                        result = tryMove();
                    } else {
                        // When either label slot is occupied, the piece is marked with frame -1
                        // and direction 1 instead of moving, and cmdN2 is set to -1.
                        pieceTable[cellIndexMap[4][focusCol]][6] = -1;
                        pieceTable[cellIndexMap[4][focusCol]][7] = 1;
                        cmdN2 = -1;
                        result = false;
                    }
                }
            } else {
                result = false;
            }
        } else {
            posX = curCell - 7;
            posY = 1;
            result = tryMove();
        }
        return result;
    }

    public final void updateLayout() {
        layoutBoard();
        // For example, boardBottom 800 and lineSpacing 30 give statusY 710.
        statusY = boardBottom - lineSpacing * 3;
    }

    /** Splits received bytes into lines and parses each complete line. */
    public final void receiveBytes(int bufSize, byte[] buf) {
        byteIndex = 0;
        while (byteIndex < bufSize) {
            // CR and LF both end a line. The second byte of a CRLF pair finds bufLen at 0 and is
            // ignored.
            if (buf[byteIndex] == '\r' || buf[byteIndex] == '\n') {
                if (bufLen > 0) {
                    parseLine();
                    bufLen = 0;
                }
            } else {
                // A line that reaches bufferCapacity bytes without a line break is parsed as it
                // stands, and the rest becomes a new line. bufLen carries over between calls, so a
                // line split across reads is joined first.
                if (bufLen == bufferCapacity) {
                    parseLine();
                    bufLen = 0;
                }
                packetBuffer[bufLen] = buf[byteIndex];
                bufLen++;
            }
            byteIndex++;
        }
    }

    public final void setUserInput(String text) {
        // An empty reply sends "n\n" when no prefix is pending. With a pending prefix it only
        // clears replyState, and message is left as it was.
        if (text.length() == 0) {
            if (chatLine == null) {
                message = "n\n";
            } else {
                replyState = 0;
            }
        } else {
            if (chatLine != null) {
                message = chatLine;
            } else {
                message = "";
            }
            // For example, with no prefix, "hi" becomes "\n<U>hi\n".
            message += "\n<U>" + text + "\n";
            replyState = 1;
        }
        // The prefix applies to one reply only.
        chatLine = null;
        sendPending = false;
    }

    public final void logInfo(String str, String colorStr) {
        logMessage("#I" + str + colorStr);
    }

    /**
     * Decodes a four-character image, caches it and hands its bytes to the activity.
     */
    public final void storeImage(String fileName, byte[] imgData, int srcLen) {
        int len = fileName.length();
        try {
            // Only four-character names are handled. A decode failure is logged, and any exception
            // is swallowed.
            if (len == 4) {
                Bitmap bmp = BitmapFactory.decodeByteArray(imgData, 0, srcLen);
                if (bmp == null) logMessage("#IDCF-" + fileName);
                else {
                    // Names starting with 'i' to 'q' are added to lackedKeys as a comma-terminated
                    // list.
                    if (fileName.charAt(0) >= 'i' && fileName.charAt(0) <= 'q')
                        lackedKeys += fileName + ",";
                    bitmapCache.put(fileName, bmp);
                    activity.writeFile(fileName, imgData);
                }
            }
        } catch (Exception ex) {
        }
    }


    private int moveX;
    private String replyText;
    private String loginLine;
    private int targetCell;
    private int viewHeight = 0;
    private int panelState = 0;
    private int[][] cellMarks;
    String chatMessage;
    private int connectTick;

    public final void tick() {
        try {
            frameCounter++;
            switch (connectionState) {
                case 1:
                    // The connect attempt is dropped 200 frames after connect(). Repainting every
                    // 5th frame matches the dot animation in onDraw, which changes every 5 frames.
                    if (frameCounter - connectTick == 200) {
                        connection.normal = false;
                        label = "连接超时，请检查网络";
                    }
                    if (frameCounter % 5 == 0)
                        postInvalidate();
                    return;
                case 2:
                    break;
                default:
                    return;
            }
            // 游戏运行状态；上一帧仍在处理时只计数
            if (showInfo) {
                if (pulse <= 0) {
                    pulse = 1;
                    logMessage("#TB");
                } else if (pulse > 9) {
                    showInfo = false;
                    pulse = 0;
                    logMessage("#TB-E");
                } else
                    pulse++;
                return;
            }
            pulse = 0;
            showInfo = true;
            depth = 0;
            frame = frameCounter / 3;
            // Takes one 4-character key per tick and drops 5 characters, so missingKeys must hold
            // 4-character codes each followed by one separator. A shorter tail makes substring
            // throw into the outer catch.
            if (!downloading && missingKeys.length() > 0) {
                code = missingKeys.substring(0, 4);
                new PictureDownloadThread(this, code);
                missingKeys = missingKeys.substring(5);
                failedKeys = failedKeys + code + ",";
            }
            depth = 1;
            // Runs once every 10 frames. An alertLevel of 0 lets pending commands be batched into
            // one setMessage, which sets alertLevel to 3. Any other value blocks the batch. While
            // nonzero, alertLevel rises by one per step unless a send is pending or gameStarted is
            // set. From 3 it passes 30 after 28 steps, so if nothing lowers it, a reconnect
            // follows about 290 frames after a send.
            if (frameCounter % 10 == 0) {
                if (alertLevel == 0) {
                    menuIndex++;
                    if (screenState == 1 && pendingAction == -1) {
                        // Screen 1 with no pendingAction closes itself by sending "n"
                        // once 600 frames have passed since lastActionTick.
                        if (frameCounter - lastActionTick > 600) {
                            setMessage("n\n");
                            screenState = MODE_SHOW_MAIN;
                        }
                    } else {
                        commandBuffer = "";
                        // menuIndex only advances while alertLevel is 0, so these moduli count
                        // idle ten-frame steps. Chat text goes out on every 3rd step and the "d"
                        // request on every 6th. "l" goes out after the 18th, which restarts the
                        // count.
                        if (logCount > 0 && menuIndex % 3 == 0) {
                            commandBuffer = commandBuffer + "y v" + logReport + "\n";
                            logReport = "";
                            logCount = 0;
                        }
                        if (curCell != focusCol && menuIndex % 6 == 0 && cellData[4][curCell][0] == null)
                            commandBuffer = commandBuffer + "d " + curCell + "\n";
                        if (menuIndex > 17) {
                            commandBuffer = commandBuffer + "l\n";
                            menuIndex = 0;
                        }
                        if (commandBuffer.length() > 0) {
                            setMessage(commandBuffer);
                            alertLevel = 3;
                        }
                    }
                } else if (alertLevel > 30) {
                    disconnect();
                    connect();
                    label = "重连中……";
                    postInvalidate();
                    showInfo = false;
                    return;
                } else if (!sendPending && !gameStarted)
                    alertLevel++;
            }
            depth = 2;
            if (!boardLoading) {
                try {
                    stage = 1000;
                    // Rows are walked from nextSlot-1 down to 0. When removePiece runs, every row
                    // above activeUnit has already been handled this tick.
                    for (activeUnit = nextSlot; activeUnit > 0; ) {
                        activeUnit--;
                        if (pieceTable[activeUnit][0] == 4 && pieceTable[activeUnit][1] == focusCol) {
                            stage = 1001;
                            if (pieceTable[activeUnit][7] > 0) {
                                if (pieceTable[activeUnit][6] > 0) {
                                    stage = 1002;
                                    if (pieceTable[activeUnit][7] > 8) {
                                        if (pieceTable[activeUnit][0] == 4)
                                            pieceTable[activeUnit][9] -= cellPixels / 2;
                                        else
                                            pieceTable[activeUnit][9] += cellPixels / 2;
                                    } else {
                                        // Moves [2] and [3] by a 1/[6] share of the remaining
                                        // distance to [4] and [5]. [6] counts the steps left and
                                        // is above 0 here. Example: from 10 to 40 over 3 steps
                                        // gives 20, then 30, then 40.
                                        pieceTable[activeUnit][2] += (pieceTable[activeUnit][4] - pieceTable
                                                [activeUnit][2]) / pieceTable[activeUnit][6];
                                        pieceTable[activeUnit][3] += (pieceTable[activeUnit][5] - pieceTable
                                                [activeUnit][3]) / pieceTable[activeUnit][6];
                                        // [7] flips within its pair each step: odd goes up one and
                                        // even goes down one, e.g. 3, 4, 3. Values above 8 are
                                        // instead a slide of half a cell per step in [9].
                                        if (pieceTable[activeUnit][7] % 2 == 1)
                                            pieceTable[activeUnit][7]++;
                                        else
                                            pieceTable[activeUnit][7]--;
                                    }
                                    pieceTable[activeUnit][6]--;
                                } else if (pieceTable[activeUnit][6] == 0) {
                                    // stage takes actionCode. While that is below 1000, as in the
                                    // cases here, a failure inside the move helpers makes the
                                    // catch log the detailed position state.
                                    stage = actionCode;
                                    drawNext = false;
                                    switch (actionCode) {
                                        case -3:
                                            drawNext = moveLeft();
                                            break;
                                        case -5:
                                            drawNext = moveRight();
                                            break;
                                        case -7:
                                            drawNext = moveDown();
                                            break;
                                        case -1:
                                            drawNext = tryAdvance();
                                            break;
                                    }
                                    stage = 1003;
                                    if (drawNext) {
                                        pieceTable[activeUnit][2] += (pieceTable[activeUnit][4] - pieceTable
                                                [activeUnit][2]) / pieceTable[activeUnit][6];
                                        pieceTable[activeUnit][3] += (pieceTable[activeUnit][5] - pieceTable
                                                [activeUnit][3]) / pieceTable[activeUnit][6];
                                        pieceTable[activeUnit][6]--;
                                        if (pieceTable[activeUnit][7] % 2 == 1)
                                            pieceTable[activeUnit][7]++;
                                        else
                                            pieceTable[activeUnit][7]--;
                                    } else if (handCards[4] == 1 && cellMarks[pieceTable[activeUnit][0]][pieceTable
                                            [activeUnit][1]] != 1 || pieceTable[activeUnit][7] > 8)
                                        pieceTable[activeUnit][7] = 0;
                                } else if (alertLevel > 0)
                                    if (pieceTable[activeUnit][7] % 2 == 1)
                                        pieceTable[activeUnit][7]++;
                                    else
                                        pieceTable[activeUnit][7]--;
                                else
                                    pieceTable[activeUnit][7] = 0;
                            }
                        } else {
                            stage = 1005;
                            if (pieceTable[activeUnit][6] > 0) {
                                stage = 1006;
                                if (pieceTable[activeUnit][7] > 8) {
                                    if (pieceTable[activeUnit][0] == 4)
                                        pieceTable[activeUnit][9] -= cellPixels / 2;
                                    else
                                        pieceTable[activeUnit][9] += cellPixels / 2;
                                } else {
                                    drawNext = false;
                                    deltaX2 = pieceTable[activeUnit][4] - pieceTable[activeUnit][2];
                                    // Each axis steps by at least 3 pixels, with the share rounded
                                    // toward zero. Within 3 pixels it snaps to the target.
                                    // Example: 10 pixels over 5 steps gives 2, which is raised to
                                    // 3.
                                    if (Math.abs(deltaX2) > 3) {
                                        colIndex = deltaX2 / pieceTable[activeUnit][6];
                                        if (Math.abs(colIndex) < 3) {
                                            if (deltaX2 > 0)
                                                colIndex = 3;
                                            else
                                                colIndex = -3;
                                        }
                                        pieceTable[activeUnit][2] += colIndex;
                                    } else {
                                        drawNext = true;
                                        pieceTable[activeUnit][2] = pieceTable[activeUnit][4];
                                    }
                                    deltaX2 = pieceTable[activeUnit][5] - pieceTable[activeUnit][3];
                                    if (Math.abs(deltaX2) > 3) {
                                        colIndex = deltaX2 / pieceTable[activeUnit][6];
                                        if (Math.abs(colIndex) < 3) {
                                            if (deltaX2 > 0)
                                                colIndex = 3;
                                            else
                                                colIndex = -3;
                                        }
                                        pieceTable[activeUnit][3] += colIndex;
                                    } else {
                                        // [6] is set to 1 only when both axes have snapped. The
                                        // decrement below then brings it to 0, and the next tick
                                        // goes to the [8] or removal branch.
                                        if (drawNext)
                                            pieceTable[activeUnit][6] = 1;
                                        pieceTable[activeUnit][3] = pieceTable[activeUnit][5];
                                    }
                                    if (pieceTable[activeUnit][7] % 2 == 1)
                                        pieceTable[activeUnit][7]++;
                                    else
                                        pieceTable[activeUnit][7]--;
                                }
                                pieceTable[activeUnit][6]--;
                            } else if (pieceTable[activeUnit][8] > 0) {
                                // A queued value in [8] starts a new animation. Above 7 it runs 2
                                // steps, otherwise 9. The value becomes [7], and the queue and the
                                // offset [9] are cleared.
                                stage = 1007;
                                if (pieceTable[activeUnit][8] > 7)
                                    pieceTable[activeUnit][6] = 2;
                                else
                                    pieceTable[activeUnit][6] = 9;
                                pieceTable[activeUnit][7] = pieceTable[activeUnit][8];
                                pieceTable[activeUnit][8] = 0;
                                pieceTable[activeUnit][9] = 0;
                            } else {
                                stage = 1008;
                                changeFlags = 10;
                                deltaX2 = pieceTable[activeUnit][0];
                                colIndex = pieceTable[activeUnit][1];
                                if (pieceTable[activeUnit][0] == 9)
                                    cellData[9][pieceTable[activeUnit][1]][0] = null;
                                // The map entry is cleared before removePiece so it does not point
                                // at the removed row.
                                cellIndexMap[pieceTable[activeUnit][0]][pieceTable[activeUnit][1]] = -1;
                                if (pieceTable[activeUnit][7] <= 8 && handCards[4] != 1) {
                                    // Keeps the odd member of the [7] pair: [7]=4 gives 3*...
                                    // (4-1)/2*2+1 = 3, then 3 or 4 at random. Integer division
                                    // truncates toward zero, so 0, 1 and 2 all give 1.
                                    cellFlags[pieceTable[activeUnit][0]][pieceTable[activeUnit][1]] = (pieceTable
                                                    [activeUnit][7] - 1) / 2 * 2 + 1;
                                    if (random.nextBoolean())
                                        cellFlags[pieceTable[activeUnit][0]][pieceTable[activeUnit][1]]++;
                                } else
                                    cellFlags[pieceTable[activeUnit][0]][pieceTable[activeUnit][1]] = 0;
                                removePiece(activeUnit);
                            }
                            continue;
                        }
                    }
                    // Entries with [1] below 0 are inactive. A positive [1] counts the steps left
                    // while [2] and [3] approach [4] and [5]. At 0, [3] is parked at viewHeight,
                    // which sorts the entry last by y, and the decrement then marks it inactive.
                    stage = 2000;
                    for (activeUnit = 0; activeUnit < eventCount; activeUnit++)
                        if (boardFlags[activeUnit][0] < 0)
                            logMessage("#Bbta" + boardFlags[activeUnit][0] + "/" + activeUnit + "@2");
                        else if (boardFlags[activeUnit][1] < 0)
                            continue;
                        else {
                            stage = 2001;
                            if (boardFlags[activeUnit][1] > 0) {
                                stage = 2002;
                                deltaX2 = boardFlags[activeUnit][4] - boardFlags[activeUnit][2];
                                if (deltaX2 != 0)
                                    boardFlags[activeUnit][2] += deltaX2 / boardFlags[activeUnit][1];
                                deltaX2 = boardFlags[activeUnit][5] - boardFlags[activeUnit][3];
                                if (deltaX2 != 0)
                                    boardFlags[activeUnit][3] += deltaX2 / boardFlags[activeUnit][1];
                                if (boardFlags[activeUnit][6] >= 0)
                                    boardFlags[activeUnit][6]++;
                            } else
                                boardFlags[activeUnit][3] = viewHeight;
                            stage = 2003;
                            boardFlags[activeUnit][1]--;
                        }
                } catch (Exception e) {
                    // Throwable.toString starts with the class name, so substring(10) drops a
                    // "java.lang." prefix: "java.lang.NullPointerException" becomes
                    // "NullPointerException". A string shorter than 10 characters throws from
                    // inside the catch.
                    if (stage < 1000)
                        logMessage("#AS:" + stage + "," + actionCode + "," + aimMode + "," + curCell + "," + cellIndex + "," + posX + "," + posY + "," + interactCell + "," + targetCell + "," + e.toString().substring(10));
                    else
                        logMessage("#A" + stage + "," + e.toString().substring(10));
                }
            }
            // All 49 animation timers count down to 0 and never go below it.
            for (activeUnit = 49; activeUnit > 0; ) {
                activeUnit--;
                if (animLengths[activeUnit] > 0)
                    animLengths[activeUnit]--;
            }
            depth = 3;
            // The command log is a ring. sentCount chases historyWrite, and both are mapped into
            // it modulo bufferLimit, e.g. count 515 reads slot 3. A line that throws is logged and
            // still counted, so one bad command cannot stall the queue.
            if (connectionState == 2)
                while (sentCount < historyWrite) {
                    try {
                        processCommand(chatLog[sentCount % bufferLimit]);
                    } catch (Exception e) {
                        logMessage("#G" + chatLog[sentCount % bufferLimit] + "," + e.toString().substring(10));
                    }
                    sentCount++;
                }
            depth = 4;
            if (!boardLoading && !menuLoading) {
                // 按纵坐标冒泡排序，决定绘制先后
                for (activeUnit = nextSlot - 1; activeUnit > 0; ) {
                    drawNext = true;
                    for (deltaX2 = 1; deltaX2 <= activeUnit; deltaX2++) {
                        colIndex = deltaX2 - 1;
                        if (pieceTable[colIndex][3] > pieceTable[deltaX2][3]) {
                            cellIndexMap[pieceTable[deltaX2][0]][pieceTable[deltaX2][1]] = colIndex;
                            cellIndexMap[pieceTable[colIndex][0]][pieceTable[colIndex][1]] = deltaX2;
                            swapPieceRows(deltaX2, colIndex);
                            drawNext = false;
                        }
                    }
                    if (!drawNext)
                        activeUnit--;
                    else
                        break;
                }
                depth = 5;
                try {
                    // Board entries are stored in cellIndexMap[4] as -10 minus the entry index
                    // (index 0 gives -10, index 3 gives -13), which keeps them apart from -1 and
                    // from pieceTable rows. The focusCol entry is not written there; its new index
                    // goes to activeSlot instead.
                    for (activeUnit = eventCount - 1; activeUnit > 0; ) {
                        drawNext = true;
                        for (deltaX2 = 1; deltaX2 <= activeUnit; deltaX2++) {
                            colIndex = deltaX2 - 1;
                            // depth records how far a swap got, for the #BSort log line.
                            depth = 51;
                            if (boardFlags[colIndex][3] > boardFlags[deltaX2][3]) {
                                depth = 52;
                                if (boardFlags[colIndex][0] == focusCol) {
                                    depth = 53;
                                    cellIndexMap[4][boardFlags[deltaX2][0]] = -10 - colIndex;
                                    depth = 54;
                                    activeSlot = deltaX2;
                                } else if (boardFlags[deltaX2][0] == focusCol) {
                                    depth = 55;
                                    activeSlot = colIndex;
                                    cellIndexMap[4][boardFlags[colIndex][0]] = -10 - deltaX2;
                                    depth = 56;
                                } else {
                                    depth = 57;
                                    cellIndexMap[4][boardFlags[deltaX2][0]] = -10 - colIndex;
                                    depth = 58;
                                    cellIndexMap[4][boardFlags[colIndex][0]] = -10 - deltaX2;
                                }
                                depth = 59;
                                swapEntryRows(deltaX2, colIndex);
                                depth = 591;
                                drawNext = false;
                            }
                        }
                        if (!drawNext)
                            activeUnit--;
                        else
                            break;
                    }
                } catch (Exception e) {
                    logMessage("#BSort-" + depth + "," + eventCount + "," + activeUnit + "," + deltaX2 + "/" + boardFlags[deltaX2][0] + "/" + boardFlags[colIndex][0] + "," + e.toString().substring(10));
                }
                depth = 6;
                // Nothing is drawn while paused is set. While sendPending is set, only every 10th
                // frame redraws.
                if (!paused && (!sendPending || frameCounter % 10 <= 0)) {
                    try {
                        drawScreen();
                    } catch (Exception e) {
                        if (stage == 0)
                            logMessage("#P0," + focusCol + "," + e.toString().substring(10));
                        else if (stage == 21)
                            logMessage("#P21," + boardLoading + "," + focusCol + "," + cellIndexMap[4][focusCol] + "," + drawPhase + "," + pieceTable[drawPhase][0] + "|" + pieceTable[drawPhase][1] + "," + e.toString().substring(10));
                        else if (stage == 51)
                            logMessage("#P51," + debugQ + "|" + col);
                        else
                            logMessage("#P" + stage + "," + e.toString().substring(10));
                    }
                    showInfo = false;
                    postInvalidate();
                } else
                    showInfo = false;
            } else
                showInfo = false;
            return;
        } catch (Exception e) {
            logMessage("#T" + depth + "," + showInfo + "," + boardLoading + "," + e.toString().substring(10));
        }
    }

    /**
     * The state is read before disconnect(). Only a session that was in game (2) reconnects at
     * once; otherwise the message is shown as label.
     */
    public final void connectionFailed(String message) {
        boolean wasInGame = connectionState == 2;
        disconnect();
        if (wasInGame)
            connect();
        else
            label = message;
    }

    /**
     * chatLines needs at least slotCount rows of historyLength entries.
     */
    public final void resetSlots() {
        for (int i = 0; i < slotCount; i++) {
            channelDirty[i] = false;
            cellStates[i] = 0;
            for (int j = 0; j < historyLength; j++)
                chatLines[i][j] = "";
        }
    }

    /**
     * Any running thread is flagged to stop before a new one is created. The login line joins
     * authKey, account id, password, "6" when loadFailed or "0" otherwise, device info, and view
     * width and height, using "_" and a final newline.
     */
    public final void connect() {
        if (connection != null && connection.running) {
            connection.normal = false;
            connection.running = false;
        }
        connectionState = 1;
        connectTick = frameCounter;
        loginLine = authKey + activity.accountId + "_" + activity.password;
        if (activity.loadFailed)
            loginLine = loginLine + "_6_";
        else
            loginLine = loginLine + "_0_";
        loginLine = loginLine + deviceInfo + "_" + viewWidth + "_" + viewHeight + "\n";
        // Set before the thread starts itself, so that a quick failure's label is not overwritten.
        label = "连接中，请稍候";
        connection = new ConnectionThread(this, loginLine);
    }

    /**
     * "z\n" is placed in message before running is cleared. MediaPlayer throws on stop() after
     * release(), so this must run at most once.
     */
    public final void releaseAll() {
        dropTimer.cancel();
        if (connection != null && connection.running) {
            message = "z\n";
            connection.running = false;
        }
        musicPlayer.stop();
        musicPlayer.release();
        altBgmPlayer.stop();
        altBgmPlayer.release();
    }

    /**
     * backBitmap2 is always drawn. States 0 and 1 add a dimming layer with text; state 2 shows the
     * bitmap alone.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        try {
            canvas.drawBitmap(backBitmap2, 0F, 0F, null);
            switch (connectionState) {
                case 0:
                    canvas.drawARGB(100, 0, 0, 0);
                    paint.setColor(palette[15]);
                    paint.setTextSize(fontSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, centerX2, centerY - baseline, paint);
                    canvas.drawText("重连：点击屏幕左半、或左方向键", centerX2, centerY + bottomY - baseline, paint);
                    canvas.drawText("退出：点击屏幕右半、或右方向键", centerX2, centerY + bottomY * 2 - baseline, paint);
                    break;
                case 1:
                    canvas.drawARGB(100, 0, 0, 0);
                    paint.setColor(palette[15]);
                    paint.setTextSize(fontSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, centerX2, centerY - baseline, paint);
                    dotsText = "...";
                    // Shows 3 to 12 dots, adding one every 5 frames: frameCounter 37 gives 37/5%10
                    // = 7, so 10 dots.
                    for (dotCount = frameCounter / 5 % 10; dotCount > 0; ) {
                        dotCount--;
                        dotsText = dotsText + ".";
                    }
                    canvas.drawText(dotsText, centerX2, centerY + bottomY - baseline, paint);
                    break;
            }
        } catch (Exception e) {
            logMessage("#p" + e.toString().substring(10));
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        eventCode = keyCode + 5000;
        try {
            if (downX >= 0 && downY >= 0 || sendPending || boardLoading || actionCode != 0 || escapeTick > 0)
                return true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    highlightButton = 13;
                    handleCommand();
                    highlightButton = -1;
                    // escapeTick keeps the frame of the first back press so onKeyUp can measure
                    // the hold.
                    if (escapeTick == 0)
                        escapeTick = frameCounter;
                    return true;
                // keyCode - KEYCODE_1 indexes cellLabels[8] from 0, and the message carries 1 to 6:
                // KEYCODE_3 checks index 2 and sends "g 3".
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                    if (screenState == MODE_SHOW_MAIN)
                        if (cellLabels[8][keyCode - KeyEvent.KEYCODE_1] != null)
                            setMessage("g " + (keyCode - KeyEvent.KEYCODE_0) + "\n");
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    highlightButton = 14;
                    handleCommand();
                    highlightButton = -1;
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    highlightButton = 15;
                    handleCommand();
                    highlightButton = -1;
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    highlightButton = 16;
                    handleCommand();
                    highlightButton = -1;
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    highlightButton = 17;
                    handleCommand();
                    highlightButton = -1;
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    showStatus();
                    return true;
                case KeyEvent.KEYCODE_A:
                    if (screenState == MODE_SHOW_MAIN || screenState == MODE_SHOW_LMAP) {
                        // Each of these keys sets emoteId one below the digit it sends.
                        emoteId = 3;
                        setMessage("4\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_C:
                    if (screenState == MODE_SET_CHAT)
                        screenState = MODE_SHOW_MAIN;
                    else if (screenState == MODE_SHOW_MAIN) {
                        screenState = MODE_SET_CHAT;
                        chatIndex = cellStates[selectedSlot];
                    }
                    return true;
                case KeyEvent.KEYCODE_D:
                    if (screenState == MODE_SHOW_MAIN || screenState == MODE_SHOW_LMAP) {
                        emoteId = 5;
                        setMessage("6\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_E:
                    if (screenState == MODE_SHOW_MAIN)
                        setMessage("0 4\n");
                    return true;
                case KeyEvent.KEYCODE_I:
                    if (screenState == MODE_SHOW_MAIN)
                        setMessage("0 6\n");
                    return true;
                case KeyEvent.KEYCODE_M:
                    if (screenState == MODE_SHOW_LMAP)
                        screenState = MODE_SHOW_MAIN;
                    else if (screenState == MODE_SHOW_MAIN) {
                        moveX = 0;
                        moveY = 0;
                        screenState = MODE_SHOW_LMAP;
                    }
                    return true;
                case KeyEvent.KEYCODE_P:
                    if (screenState == MODE_SHOW_MAIN) {
                        pendingAction = 10;
                        cursorPos = 4;
                        loadMenu();
                    }
                    return true;
                case KeyEvent.KEYCODE_Q:
                    if (screenState == MODE_SHOW_MAIN && chatMessage != null)
                        setMessage("01\n");
                    return true;
                case KeyEvent.KEYCODE_S:
                    if (screenState == MODE_SHOW_MAIN || screenState == MODE_SHOW_LMAP) {
                        emoteId = 7;
                        setMessage("8\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_W:
                    if (screenState == MODE_SHOW_MAIN || screenState == MODE_SHOW_LMAP) {
                        emoteId = 1;
                        setMessage("2\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    if (screenState == MODE_SHOW_MAIN) {
                        chatLine = "c " + selectedSlot + "\n";
                        inputPrompt = chatNames[selectedSlot];
                        sendPending = true;
                        activity.postShowChatInput();
                    }
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    if (screenState == MODE_SHOW_MAIN) {
                        pendingMode = 4;
                        screenState = MODE_SHOW_BROAD;
                    } else {
                        highlightButton = 11;
                        handleCommand();
                        highlightButton = -1;
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    if (screenState == MODE_SHOW_MAIN) {
                        pendingAction = 11;
                        cursorPos = 4;
                        loadMenu();
                    }
                    return true;
            }
        } catch (Exception e) {
            logMessage("#CK-" + eventCode + "," + e.toString().substring(10));
        }
        return false;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        eventCode = keyCode + 8000;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    if (escapeTick > 0) {
                        if (frameCounter - escapeTick > 25) {
                            disconnect();
                            label = "";
                            activity.postShowLogin();
                        }
                        escapeTick = 0;
                    }
                } catch (Exception e) {
                    logMessage("#CU-" + eventCode + "," + e.toString().substring(10));
                }
            default:
                clearTouchState();
                return true;
        }
    }



  private boolean fastMove, drawnFlag;

  private int pendingMode, buttonSize, chatIndex, absDeltaX, absDeltaY, deltaX, deltaY,
      eventCode = 0, boardRight = 0, baseLine = 0, centerX2 = 0, centerY = 0, tabHeight = 40,
      statusY = 0, cellPixels = 35, frameCounter = 0, viewMode = 0, panelType = 0,
      buttonSize2 = 50, cellSize = 40, itemWidth = 40, lineSpacing = 0,
      actionCode = 0, pressedKey = 0, iconIndex = 0,
      downX = -1, downY = -1, cellHeight, selectSound, historySize;

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // This is the stage marker for the log lines: 0 for move, 1 for down, 2 for up, and 9xxx for
    // side-button lookups.
    eventCode = 0;

    switch (event.getAction()) {

      /*
       * New touch
       */
      case MotionEvent.ACTION_DOWN:
        eventCode = 1;
        // A nonnegative down point means a press is already being tracked. That, a pending send, a
        // finished game or an active action swallows the press without recording it.
        if (downX >= 0 && downY >= 0 || sendPending || boardLoading || actionCode > 0) {
          // Block input while busy
          return true;
        }

        downX = (int) event.getX();
        downY = (int) event.getY();

        // Branch by view mode
        try {
          // Hit testing only happens when connectionState is 2. Otherwise the press is recorded and
          // nothing is highlighted.
          if (connectionState == 2)
            switch (screenState) {
            case MODE_SET_CHAT: // Tabbed list
              // The tab index is downX / itemWidth, for example 95 / 40 = 2. The width check keeps
              // it under slotCount.
              if (downY < this.tabHeight && downX < itemWidth * slotCount) {
                // Tab header
                highlightButton = downX / itemWidth;
              } else if (downY > baseLine - cellSize2) {
                // Bottom corner buttons
                if (downX < cellSize2) {
                  highlightButton = 30;
                } else if (downX > boardRight - cellSize2) {
                  highlightButton = 31;
                }
              }
              break;
            case MODE_SHOW_LMAP: // Arrow pad only
              if (downX > boardRight - cellSize2) {
                // Corner button
                if (downY > baseLine - cellSize2) {
                  highlightButton = 20;
                }
                break;
              } else if (downX < cellSize2 * 2) {
                if (downY > baseLine - cellSize2 * 2) {
                  // Arrows
                  if (downX < downY - (baseLine - cellSize2 * 2)) {
                    if (downX < baseLine - downY) {
                      highlightButton = 4;
                    } else {
                      highlightButton = 5;
                    }
                  } else {
                    if (downX < baseLine - downY) {
                      highlightButton = 3;
                    } else {
                      highlightButton = 6;
                    }
                  }
                  break;
                }
              }
              break;
            case MODE_SHOW_MAIN: // Board shortcuts
              // boardRight > baseLine means the view is wider than tall. The wide layout puts the
              // arrow pad on the bottom edge, and the tall one puts it above statusY.
              if (boardRight > baseLine) {
                // Wide layout
                if (downY < cellSize2) {
                  // Top row
                  if (downX < cellSize2) {
                    highlightButton = 0;
                    break;
                  } else if (downX > boardRight - cellSize2) {
                    highlightButton = 9;
                    break;
                  } else if (panelType == 0) {
                    if (downX < cellSize2 * 2) {
                      highlightButton = 1;
                      break;
                    } else if (downX < cellSize2 * 3) {
                      highlightButton = 15;
                      break;
                    } else if (downX > boardRight - cellSize2 * 2) {
                      highlightButton = 2;
                      break;
                    } else if (downX > boardRight - cellSize2 * 3) {
                      highlightButton = 10;
                      break;
                    }
                  }
                } else if (drawnFlag) {
                  if (downX < cellSize2 * 2) {
                    // Left side buttons, two columns
                    highlightButton = (downY - cellSize2) / buttonSize2;
                    if (downX > cellSize2) {
                      highlightButton += 5;
                    }
                    // The 9000 code plus the computed index replaces the stage marker, so an index
                    // error in the lookup below can be identified in the log. 9100, 9200 and 9300
                    // mark the wide right column and the two tall-layout columns.
                    eventCode = 9000 + highlightButton;
                    if (highlightButton < 10 && cellLabels[9][highlightButton] != null) {
                      // Side buttons are reported as 60 + index for the left pair of columns
                      // (cellLabels[9]) and 50 + index for the right column (cellLabels[7]). Only
                      // labelled slots count.
                      highlightButton += 60;
                      break;
                    } else {
                      // In the wide layout an empty slot clears the highlight and continues to the
                      // center-button and diagonal checks below. The tall layout ends handling
                      // instead.
                      highlightButton = -1;
                    }
                  } else if (downX > boardRight - cellSize2) {
                    // Right side buttons
                    highlightButton = (downY - cellSize2) / buttonSize2;
                    eventCode = 9100 + highlightButton;
                    if (highlightButton < 10 && cellLabels[7][highlightButton] != null) {
                      highlightButton += 50;
                      break;
                    } else {
                      highlightButton = -1;
                    }
                  } else {
                    if (downY > statusY) {
                      // Status row
                      if (downX < cellSize2 * 3) {
                        highlightButton = 13;
                        break;
                      } else if (downX > boardRight - cellSize2 * 2) {
                        highlightButton = 14;
                        break;
                      }
                      highlightButton = 11;
                      break;
                    } else if (downY < statusY && downX > centerX2 - cellSize2 / 2 &&
                        downX < centerX2 + cellSize2 / 2) {
                      // Center column buttons
                      if (downY > statusY - cellSize2) {
                        highlightButton = 16;
                        break;
                      } else if (downY > centerY - cellSize2 / 2) {
                        if (downY < centerY + cellSize2 / 2) {
                          highlightButton = 12;
                          break;
                        }
                      } else if (downY > centerY - cellSize2 - cellSize2 / 2 && hintText2 != null) {
                        highlightButton = 17;
                        break;
                      }
                    }
                  }
                } else if (downY > baseLine - cellSize2 * 2) {
                  // Arrow pad
                  if (downX < cellSize2 * 2) {
                    // With fastMove set, the triangle is only highlighted (and only while
                    // battleFlag is 0). Without it, the move runs at once.
                    if (downX < downY - (baseLine - cellSize2 * 2)) {
                      if (downX < baseLine - downY) {
                        if (fastMove) {
                          if (battleFlag == 0) {
                            highlightButton = 4;
                          }
                        } else {
                          moveLeft();
                        }
                      } else {
                        if (fastMove) {
                          if (battleFlag == 0) {
                            highlightButton = 5;
                          }
                        } else {
                          moveDown();
                        }
                      }
                    } else {
                      if (downX < baseLine - downY) {
                        if (fastMove) {
                          if (battleFlag == 0) {
                            highlightButton = 3;
                          }
                        } else {
                          tryAdvance();
                        }
                      } else {
                        if (fastMove) {
                          if (battleFlag == 0) {
                            highlightButton = 6;
                          }
                        } else {
                          moveRight();
                        }
                      }
                    }
                    break;
                  } else if (downX > boardRight - cellSize2) {
                    // Right side panel buttons
                    if (panelType == 0) {
                      if (downY > baseLine - cellSize2) {
                        highlightButton = 8;
                        break;
                      } else if (downY > baseLine - cellSize2 * 2) {
                        highlightButton = 7;
                        break;
                      }
                    }
                  } else if (downY > statusY) {
                    // Status row
                    if (downX < cellSize2 * 3) {
                      highlightButton = 13;
                      break;
                    } else if (downX > boardRight - cellSize2 * 2) {
                      highlightButton = 14;
                      break;
                    }
                    highlightButton = 11;
                    break;
                  }
                }
              } else {
                // Tall layout
                if (downY < cellSize2) {
                  // Top row
                  if (downX < cellSize2) {
                    highlightButton = 0;
                    break;
                  } else if (downX > boardRight - cellSize2) {
                    highlightButton = 9;
                    break;
                  } else if (panelType == 0) {
                    if (downX < cellSize2 * 2) {
                      highlightButton = 15;
                      break;
                    } else if (downX > boardRight - cellSize2 * 2) {
                      highlightButton = 10;
                      break;
                    }
                  }
                } else if (downY < cellSize2 * 2) {
                  // Second row
                  if (panelType == 0) {
                    if (downX < cellSize2) {
                      highlightButton = 1;
                      break;
                    } else if (downX > boardRight - cellSize2) {
                      highlightButton = 2;
                      break;
                    }
                  }
                } else if (downY > statusY) {
                  // Bottom status row
                  if (downY > statusY + lineSpacing / 2) {
                    if (downX < cellSize2) {
                      highlightButton = 13;
                      break;
                    } else if (downX > boardRight - cellSize2) {
                      highlightButton = 14;
                      break;
                    }
                    highlightButton = 11;
                    break;
                  }
                } else {
                  if (drawnFlag) {
                    if (downX < cellSize2 * 2) {
                      // Left side buttons, two columns
                      highlightButton = (downY - cellSize2 * 2) / buttonSize2;
                      if (downX > cellSize2) {
                        highlightButton += 5;
                      }
                      eventCode = 9200 + highlightButton;
                      if (highlightButton < 10 && cellLabels[9][highlightButton] != null) {
                        highlightButton += 60;
                        break;
                      }
                      highlightButton = -1;
                      break;
                    } else if (downX > boardRight - cellSize2) {
                      // Right side buttons
                      highlightButton = (downY - cellSize2 * 2) / buttonSize2;
                      eventCode = 9300 + highlightButton;
                      if (highlightButton < 10 && cellLabels[7][highlightButton] != null) {
                        highlightButton += 50;
                        break;
                      }
                      highlightButton = -1;
                      break;
                    } else if (downX > centerX2 - cellSize2 / 2 && downX < centerX2 + cellSize2 / 2) {
                      if (downY > statusY - cellSize2) {
                        highlightButton = 16;
                      } else if (downY > centerY - cellSize2 / 2) {
                        if (downY < centerY + cellSize2 / 2) {
                          highlightButton = 12;
                        }
                        break;
                      } else if (downY > centerY - cellSize2 - cellSize2 / 2 && hintText2 != null) {
                        highlightButton = 17;
                      }
                    }
                    // Every tap in this region ends handling here, so the center and diagonal
                    // checks below never see it.
                    break;
                  } else if (downY > statusY - cellSize2 * 2) {
                    // Arrow pad
                    if (downX < cellSize2 * 2) {
                      if (downX < downY - (statusY - cellSize2 * 2)) {
                        if (downX < statusY - downY) {
                          if (fastMove) {
                            if (battleFlag == 0) {
                              highlightButton = 4;
                            }
                          } else {
                            moveLeft();
                          }
                        } else {
                          if (fastMove) {
                            if (battleFlag == 0) {
                              highlightButton = 5;
                            }
                          } else {
                            moveDown();
                          }
                        }
                      } else {
                        if (downX < statusY - downY) {
                          if (fastMove) {
                            if (battleFlag == 0) {
                              highlightButton = 3;
                            }
                          } else {
                            tryAdvance();
                          }
                        } else {
                          if (fastMove) {
                            if (battleFlag == 0) {
                              highlightButton = 6;
                            }
                          } else {
                            moveRight();
                          }
                        }
                      }
                      break;
                    } else if (downX > boardRight - cellSize2) {
                      // Right side buttons
                      if (panelType == 0) {
                        if (downY > statusY - cellSize2) {
                          highlightButton = 8;
                          break;
                        } else if (downY > statusY - cellSize2 * 2) {
                          highlightButton = 7;
                          break;
                        }
                      }
                    }
                  }
                }
              }

              // Center button
              if (downX > centerX2 - cellSize2 / 2 && downX < centerX2 + cellSize2 / 2 &&
                  downY > centerY - cellSize2 / 2 && downY < centerY + cellSize2 / 2) {
                highlightButton = 12;
                break;
              }

              // Hint button, drawn above the center button while drawnFlag is off
              if (hintText2 != null && downX > centerX2 - cellSize2 / 2 && downX < centerX2 + cellSize2 / 2 &&
                  downY > centerY - cellSize2 - cellSize2 / 2 && downY < centerY - cellSize2 / 2) {
                highlightButton = 17;
                break;
              }

              // Ignore taps near the arrow pad
              if (boardRight > baseLine) {
                if (downX < cellSize2 * 2 + cellSize2 / 2 &&
                    downY > baseLine - cellSize2 * 2 - cellSize2 / 2) {
                  break;
                }
              } else {
                if (downX < cellSize2 * 2 + cellSize2 / 2 &&
                    downY > statusY - cellSize2 * 2 - cellSize2 / 2) {
                  break;
                }
              }

              // Direction by the screen diagonals
              absDeltaX = downX * 1000 / boardRight;
              if (absDeltaX < downY * 1000 / baseLine) {
                if (absDeltaX < (baseLine - downY) * 1000 / baseLine) {
                  // These roles are the reverse of the arrow pad. With fastMove set the move runs
                  // at once. Otherwise only a press is recorded, by frame and icon (4 left, 5
                  // down, 6 right, 3 for tryAdvance), and only while battleFlag is 0.
                  if (fastMove) {
                    moveLeft();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 4;
                  }
                } else {
                  if (fastMove) {
                    moveDown();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 5;
                  }
                }
              } else {
                if (absDeltaX > (baseLine - downY) * 1000 / baseLine) {
                  if (fastMove) {
                    moveRight();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 6;
                  }
                } else {
                  if (fastMove) {
                    tryAdvance();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 3;
                  }
                }
              }
              break;

            case 1: // Modal dialog
              // When the view is taller than wide, the grid starts at x=0 and the cross is centred
              // at half the width. Otherwise the cross is centred in the left half and the grid
              // starts at the middle.
              if (baseLine > boardRight) {
                deltaX = boardRight;
                deltaY = 0;
              } else {
                deltaX = boardRight / 2;
                deltaY = deltaX;
              }

              // absDeltaX is reused as scratch across the handlers; here -1 means no item was hit.
              absDeltaX = -1;

              if (layoutType == 9) {
                // Cross of buttons around the center
                if (downY < centerY + cellSize2 && downY > centerY - cellSize2 * 2) {
                  // Top row
                  if (downY < centerY - cellSize2) {
                    if (downX > deltaX / 2 - cellSize2 / 2 && downX < deltaX / 2 + cellSize2 / 2) {
                      absDeltaX = 3;
                    }
                    // Middle row
                  } else if (downY < centerY) {
                    if (downX > deltaX / 2 - cellSize2 - cellSize2 / 2) {
                      if (downX < deltaX / 2 - cellSize2 / 2) {
                        absDeltaX = 0;
                      } else if (downX < deltaX / 2 + cellSize2 / 2) {
                        absDeltaX = 1;
                      } else if (downX < deltaX / 2 + cellSize2 + cellSize2 / 2) {
                        absDeltaX = 2;
                      }
                    }
                    // Bottom row
                  } else if (downX > deltaX / 2 - cellSize2 / 2 &&
                      downX < deltaX / 2 + cellSize2 / 2) {
                    absDeltaX = 4;
                  }
                }

                // Grid of three columns
                if (absDeltaX < 0 && downX > deltaY) {
                  // Rows count up from the bottom edge in buttonSize2 steps, and the width right
                  // of deltaY splits into three columns. With baseLine 800, buttonSize2 50,
                  // boardRight 480 and deltaY 240, a tap at (400, 790) is row 3, column 160/80 =
                  // 2, index 11. Indices 0..4 belong to the cross, so smaller results are dropped.
                  // Taps more than four rows up come out negative.
                  absDeltaX = (3 - (baseLine - downY) / buttonSize2) * 3 +
                      (downX - deltaY) /
                          ((boardRight - deltaY) / 3);
                  if (absDeltaX < 5) {
                    absDeltaX = -1;
                  }
                }
              } else {
                if (downX > deltaY) {
                  if (compactMode && downY < baseLine - buttonSize2) {
                    // Single column
                    absDeltaX = 5 - (baseLine - downY) / buttonSize2;
                  } else {
                    // Grid of three columns
                    absDeltaX = (3 - (baseLine - downY) / buttonSize2) * 3 +
                        (downX - deltaY) / ((boardRight - deltaY) / 3);
                  }
                }
              }

              // Select menu item
              if (absDeltaX >= 0 && absDeltaX < 12 && buttonLabels[absDeltaX] != null) {
                highlightButton = absDeltaX;
                cursorPos = absDeltaX;
              }
              break;

            case MODE_SHOW_BROAD: // Grid of seven columns
              // This is a row-major index into a 7×7 grid. With cellSize 40, a tap at (90, 130)
              // gives 3 * 7 + 2 = 23. Only indices below 49 are looked up.
              absDeltaX = downY / cellSize * 7 + downX / cellSize;

              if (absDeltaX < 49) {

                // Only filled cells
                if (cellData[pendingMode][absDeltaX][0] != null) {
                  highlightButton = absDeltaX;
                }
              }
              break;

            case MODE_SET_BROAD: // Centered buttons
              // Five columns, each cellSize2 wide, are centred on centerX2, and taps left of or
              // above the block are ignored. For example, with centerX2 240 and cellSize2 60 the
              // far-left column spans x 90..149.
              if (downX >= centerX2 - cellSize2 * 2 - cellSize2 / 2 &&
                  downY >= centerY - cellSize2 * 3 + cellSize2 / 2) {
                if (downX < centerX2 - cellSize2 - cellSize2 / 2) {
                  // far left
                  if (downY > centerY - cellSize2 / 2 && downY < centerY + cellSize2 / 2) {
                    highlightButton = 2;
                  } else if (downY > centerY + cellSize2 + cellSize2 / 2 &&
                      downY < centerY + cellSize2 * 2 + cellSize2 / 2) {
                    highlightButton = 8;
                    break;
                  }
                } else if (downX < centerX2 - cellSize2 / 2) {
                  // center left
                  if (downY > centerY - cellSize2 / 2 && downY < centerY + cellSize2 / 2) {
                    highlightButton = 3;
                  }
                } else if (downX < centerX2 + cellSize2 / 2) {
                  // centerline
                  if (downY < centerY - cellSize2 - cellSize2 / 2) {
                    highlightButton = 0;
                  } else if (downY < centerY - cellSize2 / 2) {
                    highlightButton = 1;
                  } else if (downY < centerY + cellSize2 / 2) {
                    highlightButton = 9;
                  } else if (downY < centerY + cellSize2 + cellSize2 / 2) {
                    highlightButton = 7;
                  } else if (downY < centerY + cellSize2 * 2 + cellSize2 / 2) {
                    highlightButton = 6;
                  }
                } else if (downX < centerX2 + cellSize2 + cellSize2 / 2) {
                  // center right
                  if (downY > centerY - cellSize2 / 2 && downY < centerY + cellSize2 / 2) {
                    highlightButton = 5;
                  }
                } else if (downX < centerX2 + cellSize2 * 2 + cellSize2 / 2) {
                  // far right
                  if (downY < centerY - cellSize2 - cellSize2 / 2) {
                    highlightButton = 10;
                  } else if (downY > centerY - cellSize2 / 2 && downY < centerY + cellSize2 / 2) {
                    highlightButton = 4;
                  } else if (downY > centerY + cellSize2 + cellSize2 / 2 &&
                      downY < centerY + cellSize2 * 2 + cellSize2 / 2) {
                    highlightButton = 11;
                  }
                }
              }
              break;
          }
        } catch (Exception e) {
          // The log line carries the stage code, view mode and highlight. substring(10) drops the
          // first ten characters of the exception text, which for java.lang exceptions is the
          // package prefix.
          logMessage("#CTD-" +
              eventCode +
              "," +
              screenState +
              "," +
              highlightButton +
              "," +
              e.toString()
                  .substring(10));
        }

        // The sound plays only when the press landed on a button.
        if (highlightButton != -1) {
          playSound(selectSound);
        }

        return true;

      /*
       * Touch scroll
       */
      case MotionEvent.ACTION_MOVE:
        try {
          // Only negative actionCode values get past this block. They name arrow directions (-1
          // top, -3 left, -5 right, -7 down), matching the pad triangles below. Every other state
          // is handled here and ends with break.
          if (actionCode >= 0) {
            if (pressedKey > 0) {
              // Cancel the pending press once the finger moved far enough
              if (!(Math.abs(downX - event.getX()) > buttonSize2) && !(Math.abs(downY - event.getY()) > buttonSize2)) {
                break;
              }
              pressedKey = 0;
            } else if (screenState == MODE_SET_CHAT) {
              // List scrolling
              deltaY = (int) event.getY();
              absDeltaX = deltaY - downY;

              // Each step moves one entry through a circular history of historyLength lines,
              // skipping empty ones. If every line is empty the loop stops after one full lap.
              // Every line of the selected slot must be non-null.
              if (Math.abs(absDeltaX) > lineSpacing) {
                if (absDeltaX < 0) {
                  // Previous non-empty entry
                  absDeltaX = chatIndex;
                  do {
                    if (chatIndex == 0) {
                      chatIndex = historyLength - 1;
                    } else {
                      chatIndex--;
                    }
                  } while (chatLines[selectedSlot][chatIndex].length() == 0 &&
                      chatIndex != absDeltaX);
                } else {
                  // Next non-empty entry
                  absDeltaX = chatIndex;
                  do {
                    if (chatIndex == historyLength - 1) {
                      chatIndex = 0;
                    } else {
                      chatIndex++;
                    }
                  } while (chatLines[selectedSlot][chatIndex].length() == 0 &&
                      chatIndex != absDeltaX);
                }

                // Setting downX negative keeps the lift from counting as a tap, because the up
                // handler returns early on a negative coordinate. It also lets the next press
                // through the busy check. downY becomes the new reference, so each further
                // lineSpacing of drag moves one more entry.
                downX = -boardRight;
                downY = deltaY;
              }
            }
            break;
          }

          absDeltaX = 0;

          // Keep the previous position and take the new one
          deltaX = downX;
          deltaY = downY;
          downX = (int) event.getX();
          downY = (int) event.getY();

          if (fastMove) {
            // Direction by the screen diagonals
            absDeltaY = downX * 1000 / boardRight;
            if (absDeltaY < downY * 1000 / baseLine) {
              if (absDeltaY < (baseLine - downY) * 1000 / baseLine) {
                // Left arrow
                absDeltaX = -3;
              } else {
                // Down arrow
                absDeltaX = -7;
              }
            } else if (absDeltaY > (baseLine - downY) * 1000 / baseLine) {
              // Right arrow
              absDeltaX = -5;
            } else {
              absDeltaX = -1;
            }
          } else {
            // The pad's bottom edge is baseLine in the wide layout and statusY in the tall one,
            // the same edges the press tests use.
            if (boardRight > baseLine) {
              absDeltaX = baseLine;
            } else {
              absDeltaX = statusY;
            }
            if (downX < cellSize2 * 2 && downY < absDeltaX && downY > absDeltaX - cellSize2 * 2) {
              if (downX < downY - (absDeltaX - cellSize2 * 2)) {
                if (downX < absDeltaX - downY) {
                  absDeltaX = -3;
                } else {
                  absDeltaX = -7;
                }
              } else {
                if (downX < absDeltaX - downY) {
                  absDeltaX = -1;
                } else {
                  absDeltaX = -5;
                }
              }
            } else {
              // Off the arrow pad
              actionCode = 0;
            }
          }

          /*
           * Apply action override
           */

          if (absDeltaX != 0 && absDeltaX != actionCode) {
            actionCode = absDeltaX;
          }
          return true;
        } catch (Exception e) {
          logMessage("#CTM-" + eventCode + "," + screenState + "," + highlightButton + "," + e.toString().substring(10));
        }
        break;

      case MotionEvent.ACTION_UP:
        /*
         * Lift up
         */
        eventCode = 2;

        // Safety check
        if (downX < 0 || downY < 0) {
          return true;
        }

        // The tap action runs only with no send pending, the game not over and no arrow action
        // active. deltaX and deltaY carry the total movement since the press.
        if (!sendPending && !boardLoading &&
            actionCode == 0) // Block input while busy
        {
          deltaX = (int) event.getX() - downX;
          deltaY = (int) event.getY() - downY;

          try {
            onTapAction();
          } catch (Exception e) {
            logMessage("#CTU-" + eventCode + "," + screenState + "," + highlightButton + "," + e.toString().substring(10));
          }
        }

        // The touch is cleared even when the tap action was skipped.
        clearTouchState();
        return true;

    }

    // Other actions, and move events that break out above, report the event as unhandled.
    return false;
  }
}
