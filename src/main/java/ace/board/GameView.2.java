package ace.board;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Custom board view that loads its sprites, sounds, music and menu tables in the constructor, so
 * every asset read happens on the constructing thread before the view is usable.
 */
public final class GameView extends View{

	String message;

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
		chatMessage2 = "";
		label = "";
		cachedKeys = "";
		chatInput = "";
		chatTarget = "";
		hostAddress = "";
		errorText = "";
		endLabel = "";
		dragKey = "";
		hintCode = "";
		accountName = "";
		presetTag = "Ac6WXePJH1_";
		deviceInfo = "";

		bannerLines = new String[10];
		chatLog = new String[historyLength];
		commandTexts = new String[12];
		chatNames = new String[channelCount];
		buttonLabels = new String[12];
		buttonCodes = new String[12];
		menuTitles = new String[menuCount];
		channelErrors = new String[menuCount];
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
		loggedIn = false;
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
		soundOn2 = false;
		altIcons = false;
		avoidTouch = false;
		gameOver = false;
		ready = false;
		busy = false;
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

		frameDelays = new long[] {0L, 300L, 100L, 300L};
		pattern2 = new long[] {0L, 150L};
		blinkDelays = new long[] {0L, 500L, 200L, 500L, 200L, 500L};

		host = context;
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
		deviceInfo = new StringBuilder(String.valueOf(host.clientTag)).append("_").append(host.codeTag).append("_").append(Build.MODEL).append("_").append(Build.VERSION.SDK).append("_").append(Build.VERSION.RELEASE).append("_").append(runtime.freeMemory() / 1024L).append("_").append(runtime.totalMemory() / 1024L).toString();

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

		// At most 4 streams play at once. Stream type 3 is AudioManager.STREAM_MUSIC.
		soundPool = new SoundPool(4, 3, 100);

		try {
			dodgeSound = soundPool.load(assets.openFd("sound/dodg.ogg"), 1);
		} catch (Exception _ex) {
		}

		try {
			graspSound = soundPool.load(assets.openFd("sound/parr.ogg"), 1);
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
			currentKey = soundPool.load(assets.openFd("sound/sele.ogg"), 1);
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
			commandTexts[loopIndex] = (new StringBuilder(String.valueOf(Integer.toString(loopIndex + 1)))).append("\n").toString();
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
		channelErrors[0] = "\u4E0D\u8FDB\u5165\u6B64\u83DC\u5355\uFF0C\u76F4\u63A5\u6309 2 4 6 8 \u6570\u5B57\u952E\uFF0C\u529F\u80FD\u76F8\u540C";
		cellLabels[0][1] = "\u5317";
		cellLabels[0][3] = "\u897F";
		cellLabels[0][5] = "\u4E1C";
		cellLabels[0][7] = "\u5357";
		menuTitles[1] = "\u9000\u51FA\u786E\u8BA4";
		channelErrors[1] = "\u5411\u670D\u52A1\u5668\u53D1\u51FA\u9000\u51FA\u6307\u4EE4\u5E76\u7B49\u5F85\u56DE\u5E94\uFF0C\u53EF\u786E\u4FDD\u5B8C\u5168\u9000\u51FA\u3002\u4E5F\u53EF\u5F3A\u884C\u9000\u51FA\uFF08\u53EF\u80FD\u9020\u6210\u65AD\u7EBF\uFF09";
		cellLabels[1][6] = "\u5F3A\u884C\u9000\u51FA";
		cellLabels[1][9] = "\u53D1\u51FA\u9000\u51FA\u6307\u4EE4";
		menuTitles[2] = "\u8DF3\u8DC3\u6500\u722C";
		channelErrors[2] = "\u9009\u62E9\u8DF3\u5F80\u7684\u65B9\u5411";
		cellLabels[2][0] = "\u4E0A\u6D6E";
		cellLabels[2][1] = "\u5317";
		cellLabels[2][3] = "\u897F";
		cellLabels[2][5] = "\u4E1C";
		cellLabels[2][6] = "\u4E0B\u6C89";
		cellLabels[2][7] = "\u5357";
		menuTitles[5] = "\u5899\u548C\u95E8";
		channelErrors[5] = "\u8C03\u67E5\u5899\u58C1\uFF0C\u64CD\u4F5C\u95E8\u7A97";
		cellLabels[5][1] = "\u5317";
		cellLabels[5][3] = "\u897F";
		cellLabels[5][5] = "\u4E1C";
		cellLabels[5][7] = "\u5357";
		menuTitles[6] = "\u7CFB\u7EDF\u9009\u9879";
		channelErrors[6] = "\u8BF7\u9009\u62E9\u5206\u83DC\u5355";
		cellLabels[6][0] = "\u901F\u79FB";
		cellLabels[6][1] = "\u9000\u51FA";
		cellLabels[6][2] = "\u8DF3\u8DC3";
		cellLabels[6][3] = "\u7EFC\u5408";
		cellLabels[6][4] = "\u9009\u666F\u7269";
		cellLabels[6][6] = "\u5899\u548C\u95E8";
		cellLabels[6][7] = "\u4FE1\u606F\u7A97\u5168\u5C4F";
		cellLabels[6][8] = "\u5730\u56FE";
		menuTitles[7] = "\u62DB\u5F0F";
		channelErrors[7] = "\u9009\u62E9\u4E0B\u4E00\u6B21\u53D1\u62DB\u65F6\u8981\u4F7F\u7528\u7684\u62DB\u5F0F";
		menuTitles[8] = "\u6B66\u529F";
		channelErrors[8] = "\u5FEB\u901F\u5207\u6362\u6B66\u529F\uFF08\u6B66\u5668\u4F1A\u81EA\u52A8\u66F4\u6362\uFF09\u3002\u53EF\u5230\u201C\u7279\u6B8A\u529F\u80FD\u201D\u4E2D\u53BB\u8BBE\u5B9A";
		menuTitles[9] = "\u7279\u6B8A";
		channelErrors[9] = "\u9009\u62E9\u8981\u4F7F\u7528\u7684\u7279\u6B8A\u529F\u80FD";
		menuTitles[10] = "\u7CFB\u7EDF";
		channelErrors[10] = "\u8BF7\u9009\u62E9";
		cellLabels[10][1] = "\u9000\u51FA";

		chatLevel = host.optionThree;
		// Only 1, 2 and 3 get their own label. 0 and any other value fall to the default.
		switch (chatLevel) {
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

		soundOn2 = host.musicOn;
		cellLabels[10][4] = "\u97F3\u4E50";
		if (!soundOn2)
			cellLabels[10][4] += " X";

		altIcons = host.shakeOn;
		cellLabels[10][5] = "\u901F\u79FB";
		if (!altIcons)
			cellLabels[10][5] += " X";

		avoidTouch = host.autoPickOn;
		cellLabels[10][6] = "\u907F\u78B0";
		if (!avoidTouch)
			cellLabels[10][6] += " X";

		cellLabels[10][7] = "\u5B57\u4F53 ";
		// The suffix is added only for positive values, so optionOne 2 shows "+2", while 0 or a
		// negative value shows nothing.
		if (host.optionOne > 0)
			cellLabels[10][7] += (new StringBuilder("+")).append(host.optionOne).toString();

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

		panelType = host.optionTwo;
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
		channelErrors[11] = "";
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
		channelErrors[12] = "\u8BF7\u9009\u62E9\u5BF9\u6B64\u73A9\u5BB6\u7684\u64CD\u4F5C";
		cellLabels[12][2] = "\u52A0\u53CB";
		cellLabels[12][5] = "\u79C1\u804A";
		cellLabels[12][8] = "\u4E3E\u62A5";
		// The raw offset is in milliseconds and excludes daylight saving; UTC+8, for example,
		// gives 28800000. The time zone is captured when this view is created, so later changes to
		// the device zone are not seen.
		timeOffset = timeZone.getRawOffset();
	}
	

	private Timer dropTimer = new Timer();
	private HeartbeatTask refreshTask;

	Ace host;

	private int frameCount;

	private TimeZone timeZone = TimeZone.getDefault();
	private int timeOffset = 0;

	private Runtime runtime = Runtime.getRuntime();

	private AssetManager assets;
	private InputStream stream;
	private int loopIndex;

	private Paint paint;

	private int frame = 0;
	private int frame2 = 0;
	private int latency = 10;
	private int eventCode = 0;
	int baseline2 = 0;
	private int menuIndex = 0;
	private int extraCount = 0;
	private int panelType = 0;
	private int chatLevel = 0;

	private int baseline = 0;
	private int bottomY = 0;

	/**
	 * These sizes must stay declared as field initializers, because the constructor uses them for
	 * array sizes before its own assignments.
	 */
	private int historyLength = 512;
	private int slotCount = 7;
	private int menuCount = 13;
	private int bufferCapacity = 5120;
	private int maxItems = 32;
	private int channelCount = 7;

	private int[][] cellIndexMap;
	private int[][] gridCopy;
	private int[][] cellFlags;
	private int[][] arcOffsets;
	private int[][] pieceTable;
	private int[][] boardFlags;

	private int[] colOffsets = new int[7];
	private int[] rowOffsets = new int[7];
	private int[] animFrames = new int[49];
	private int[] animTicks = new int[49];
	private int[] palette = new int[20];

	private String currentMap;
	private String missingKeys;
	private String failedKeys;
	String chatMessage2;
	String label;
	private String cachedKeys;
	private String chatInput;
	private String chatTarget;
	private String hostAddress;
	private String errorText;
	private String endLabel;
	private String dragKey;
	private String hintCode;
	private String accountName;
	private String presetTag;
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
	private String[][] extraA;
	private String[][] extraB;
	private String[][] cellTags;
	private String[][] chatLines;
	private String[][] cellLabels;
	private String[][][] cellData;

	private boolean flagToggle;
	private boolean compactMode;
	private boolean loggedIn;
	private boolean connected;
	private boolean dirty;
	private boolean sendPending;
	private boolean showInfo;
	private boolean autoMode;
	private boolean colorBlack;
	private boolean askedFlag;
	private boolean flagQ;
	private boolean blinking;
	private boolean gameStarted;
	private boolean soundOn;
	private boolean soundOn2;
	private boolean altIcons;
	private boolean avoidTouch;
	private boolean gameOver;
	boolean ready;
	boolean busy;
	private boolean drawnFlag;

	private boolean[] channelDirty;

	private byte[] packetBuffer;

	private Hashtable cellCache;
	private Hashtable cellLookup;
	private Hashtable bitmapCache;

	private int pendingSlot;
	private int pendingMode;
	private boolean drawNext;
	private Random random;
	private int extraDots;
	private int lastTime;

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
	private int getItemSound;
	private int finishSound;
	private int levelUpSound;
	private int messageSound;
	private int openSound;
	private int currentKey;

	private MediaPlayer musicPlayer;
	private MediaPlayer altBgmPlayer;

	private long[] frameDelays;
	private long[] pattern2;
	private long[] blinkDelays;

	private int cellWidth;
	private int cellHeight;
	private int baseTextSize;
	private int fontMax;
	private int fontSize;
	
}
