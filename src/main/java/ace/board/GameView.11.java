package ace.board;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import java.util.Random;
import java.util.Timer;

public final class GameView extends View {
    private int boardWidth;
    private int boardHeight;
    private int offsetX;
    private int offsetY;
    private int moveX;
    private int moveY;
    private int chatIndex;
    private String chatLine;
    String message;
    private String commandBuffer;
    private String replyText;
    private int frame;
    private int changeFlags;
    private int drawPhase;
    private String dotsText;
    private String loginLine;
    private String code;
    private int posX;
    private int posY;
    private int interactCell;
    private int targetCell;
    private int debugQ;
    private int col;
    private int dotCount;
    private int deltaX2;
    private int colIndex;
    private Bitmap backBitmap2;
    private ConnectionThread connection;
    private Timer dropTimer = new Timer();
    private int depth = 0;
    private int pulse = 0;
    private int stage = 0;
    private int eventCode = 0;
    private int frame2 = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int centerX2 = 0;
    private int centerY = 0;
    private int cellSize2 = 40;
    private int statusY = 0;
    private int cellPixels = 35;
    private int gridSize = 8;
    private int frameCounter = 0;
    private int menuIndex = 0;
    // 0：断开，1：连接中，2：游戏中
    int baseline2 = 0;
    private int panelState = 0;
    private int alertLevel = 0;
    private int eventCount = 0;
    private int baseline = 0;
    private int bottomY = 0;
    private int bufferLimit = 512;
    private int historyWrite = 0;
    private int sentCount = 0;
    private int focusCol = -1;
    private int curCell = -1;
    private int cellIndex = 24;
    private int emoteId = 0;
    private int activeSlot = -1;
    private int actionCode = 0;
    private int escapeTick = 0;
    private int nextSlot = 0;
    private int cursorPos = 0;
    private int pendingAction = -1;
    private int historyLength = 32;
    private int slotCount = 7;
    private int selectedSlot = 0;
    private int highlightButton = -1;
    private int lastActionTick = 0;
    private int aimMode = 4;
    private int downX = -1;
    private int downY = -1;
    /**
     * Field initialisers run in declaration order, so slotCount must stay declared above this
     * line, or the array gets length 0.
     */
    private int[] cellStates = new int[slotCount];
    private int[] handCards = new int[9];
    private int[] animLengths = new int[49];
    private int[] palette = new int[20];
    /**
     * -1 marks an empty cell and 0 or more a pieceTable row. In row 4, values of -10 and below
     * mark a boardFlags entry.
     */
    private int[][] cellIndexMap;
    private int[][] cellMarks;
    private int[][] cellFlags;
    private int[][] pieceTable;
    private int[][] boardFlags;
    private String missingKeys;
    private String failedKeys;
    String chatMessage;
    String label;
    private String chatInput;
    private String authKey;
    private String deviceInfo;
    private String[] chatLog;
    private String[] chatNames;
    private String[][] cellLabels;
    private String[][] chatLines;
    private String[][][] cellData;
    private boolean loggedIn;
    private boolean sendPending;
    private boolean showInfo;
    private boolean gameStarted;
    boolean ready;
    boolean busy;
    private boolean gameOver;
    private boolean[] channelDirty;
    private int pendingMode;
    private boolean drawNext;
    private Random random;
    private Paint paint;
    Ace activity;
    private HeartbeatTask refreshTask;
    private int activeUnit;
    private MediaPlayer musicPlayer;
    private MediaPlayer altBgmPlayer;
    private int cellHeight;
    private int fontSize;

    public final void tick() {
        try {
            frameCounter++;
            switch (baseline2) {
                case 1:
                    // The connect attempt is dropped at frame 200. Repainting every 5th frame
                    // matches the dot animation in onDraw, which changes every 5 frames.
                    if (frameCounter == 200) {
                        connection.connecting = false;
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
            if (!busy && missingKeys.length() > 0) {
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
                    if (panelState == 1 && pendingAction == -1) {
                        // A panelState of 1 with no pendingAction closes itself by sending "n"
                        // once 600 frames have passed since lastActionTick.
                        if (frameCounter - lastActionTick > 600) {
                            setMessage("n\n");
                            panelState = 0;
                        }
                    } else {
                        commandBuffer = "";
                        // menuIndex only advances while alertLevel is 0, so these moduli count
                        // idle ten-frame steps. Chat text goes out on every 3rd step and the "d"
                        // request on every 6th. "l" goes out after the 18th, which restarts the
                        // count.
                        if (frame2 > 0 && menuIndex % 3 == 0) {
                            commandBuffer = commandBuffer + "y v" + chatInput + "\n";
                            chatInput = "";
                            frame2 = 0;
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
            if (!gameOver) {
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
            if (baseline2 == 2)
                while (sentCount < historyWrite) {
                    try {
                        processCommand(chatLog[sentCount % bufferLimit]);
                    } catch (Exception e) {
                        logMessage("#G" + chatLog[sentCount % bufferLimit] + "," + e.toString().substring(10));
                    }
                    sentCount++;
                }
            depth = 4;
            if (!gameOver && !loggedIn) {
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
                // Nothing is drawn while ready is set. While sendPending is set, only every 10th
                // frame redraws.
                if (!ready && (!sendPending || frameCounter % 10 <= 0)) {
                    try {
                        drawScreen();
                    } catch (Exception e) {
                        if (stage == 0)
                            logMessage("#P0," + focusCol + "," + e.toString().substring(10));
                        else if (stage == 21)
                            logMessage("#P21," + gameOver + "," + focusCol + "," + cellIndexMap[4][focusCol] + "," + drawPhase + "," + pieceTable[drawPhase][0] + "|" + pieceTable[drawPhase][1] + "," + e.toString().substring(10));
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
            logMessage("#T" + depth + "," + showInfo + "," + gameOver + "," + e.toString().substring(10));
        }
    }

    /**
     * The state is read before disconnect(). Only a session that was in game (2) reconnects at
     * once; otherwise the message is shown as label.
     */
    public final void showMessage2(String message) {
        boolean lagFlag = baseline2 == 2;
        disconnect();
        if (lagFlag)
            connect();
        else
            label = message;
    }

    /**
     * cellLabels needs at least slotCount rows of historyLength entries.
     */
    public final void resetSlots() {
        for (int i = 0; i < slotCount; i++) {
            channelDirty[i] = false;
            cellStates[i] = 0;
            for (int j = 0; j < historyLength; j++)
                cellLabels[i][j] = "";
        }
    }

    /**
     * Any running thread is flagged to stop before a new one is created. The login line joins
     * authKey, account id, password, "6" when loadFailed or "0" otherwise, device info, and view
     * width and height, using "_" and a final newline.
     */
    public final void connect() {
        if (connection != null && connection.running) {
            connection.connecting = false;
            connection.running = false;
        }
        baseline2 = 1;
        loginLine = authKey + activity.accountId + "_" + activity.password;
        if (activity.loadFailed)
            loginLine = loginLine + "_6_";
        else
            loginLine = loginLine + "_0_";
        loginLine = loginLine + deviceInfo + "_" + viewWidth + "_" + viewHeight + "\n";
        connection = new ConnectionThread(this, loginLine);
        label = "连接中，请稍候";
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
            switch (baseline2) {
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
            if (downX >= 0 && downY >= 0 || sendPending || gameOver || actionCode != 0 || escapeTick > 0)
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
                // KEYCODE_1 to KEYCODE_6 are 8 to 13, so keyCode-8 indexes chatLines[8] from 0 and
                // the message carries 1 to 6. KEYCODE_3 (10) checks index 2 and sends "g 3".
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                    if (panelState == 0)
                        if (chatLines[8][keyCode - 8] != null)
                            setMessage("g " + (keyCode - 7) + "\n");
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
                    if (panelState == 0 || panelState == 3) {
                        // Each of these keys sets emoteId one below the digit it sends.
                        emoteId = 3;
                        setMessage("4\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_C:
                    if (panelState == 2)
                        panelState = 0;
                    else if (panelState == 0) {
                        panelState = 2;
                        chatIndex = cellStates[selectedSlot];
                    }
                    return true;
                case KeyEvent.KEYCODE_D:
                    if (panelState == 0 || panelState == 3) {
                        emoteId = 5;
                        setMessage("6\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_E:
                    if (panelState == 0)
                        setMessage("0 4\n");
                    return true;
                case KeyEvent.KEYCODE_I:
                    if (panelState == 0)
                        setMessage("0 6\n");
                    return true;
                case KeyEvent.KEYCODE_M:
                    if (panelState == 3)
                        panelState = 0;
                    else if (panelState == 0) {
                        moveX = 0;
                        moveY = 0;
                        panelState = 3;
                    }
                    return true;
                case KeyEvent.KEYCODE_P:
                    if (panelState == 0) {
                        pendingAction = 10;
                        cursorPos = 4;
                        loadMenu();
                    }
                    return true;
                case KeyEvent.KEYCODE_Q:
                    if (panelState == 0 && replyText != null)
                        setMessage("01\n");
                    return true;
                case KeyEvent.KEYCODE_S:
                    if (panelState == 0 || panelState == 3) {
                        emoteId = 7;
                        setMessage("8\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_W:
                    if (panelState == 0 || panelState == 3) {
                        emoteId = 1;
                        setMessage("2\n");
                    }
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                    if (panelState == 0) {
                        chatLine = "c " + selectedSlot + "\n";
                        chatMessage = chatNames[selectedSlot];
                        sendPending = true;
                        activity.postHideNotice();
                    }
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    if (panelState == 0) {
                        pendingMode = 4;
                        panelState = 4;
                    } else {
                        highlightButton = 11;
                        handleCommand();
                        highlightButton = -1;
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    if (panelState == 0) {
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
                            activity.postShowNotice();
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

}
