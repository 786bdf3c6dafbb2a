package ace.board;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import java.util.Hashtable;

public final class GameView extends View {
    private int currentX;
    private int currentY;
    private int velocityX;
    private int velocityY;
    private int gridStep;
    private int byteIndex;
    private int cmdStart;
    private int bufLen;
    private String pendingPrefix;
    String outgoingText;
    private String selectedKey;
    private int markerId;
    private int code1;
    private int drawY;
    private int cmdLength;
    private int originX2;
    private int limitY;
    private int originY2;
    private int drawPhase;
    private char cellSymbol;
    private char colorChar;
    private String dotsText;
    private String code;
    private int posX;
    private int posY;
    private int debugQ;
    private int col;
    private int drawMode;
    private int centerX;
    private int baseY;
    private int drawSize;
    private int dy;
    private int colIndex;
    private Bitmap currentBitmap;
    private Canvas canvas;
    private Connection connection;
    private int viewWidth;
    private int stage = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int status = 0;
    private int boardTop = 0;
    private int boardBottom = 0;
    private int touchX = 0;
    private int touchY = 0;
    private int rowHeight = 40;
    private int statusY = 0;
    private int dragSteps = -1;
    private int cellPixels = 35;
    private int frameCounter = 0;
    private int messageTime = 0;
    int baseline2 = 0;
    private int moveState = 0;
    private int score = 0;
    private int replyState = 0;
    private int flagIndex = 0;
    private int eventCount = 0;
    private int lineSpacing = 0;
    private int bufferLimit = 512;
    private int historyWrite = 0;
    private int focusCol = -1;
    private int curCell = -1;
    private int cursorCell = -1;
    private int pushedCell = -1;
    private int cellIndex = 24;
    private int emoteId = 0;
    private int cmdN2 = 0;
    private int nextSlot = 0;
    private int bufferCapacity = 5120;
    private int historyLength = 32;
    private int selectedSlot = 0;
    private int motherId = -1;
    private int pendingEvent = 0;
    private int sentCount = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int aimMode = 4;
    private int[] colOffsets = new int[7];
    private int[] rowOffsets = new int[7];
    private int[] cellStates = new int[slotCount];
    private int[][] cellIndexMap;
    private int[][] cellFlags;
    private int[][] pieceTable;
    private int[][] boardFlags;
    private String mLevelName;
    private String lackedKeys;
    String statusText;
    String label;
    private String message;
    private String chatInput;
    private String touchKey;
    private String dragKey;
    private String hintCode;
    private String[] chatLog;
    private String[] inputLines;
    private String[][] cellLabels;
    private String[][] messageLines;
    private String[][] slotNames;
    private String[][][] cellData;
    private boolean sendPending;
    private boolean askedFlag;
    private boolean flag;
    private boolean soundOn;
    private boolean avoidTouch;
    private boolean drawnFlag;
    boolean paused;
    private boolean gameOver;
    private byte[] packetBuffer;
    private Hashtable bitmapCache;
    Ace activity;
    private int dx;
    private int finishSound;
    private MediaPlayer musicPlayer;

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

    private int getKindDuration() {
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
            // Cells form a 7-wide grid (column = cell % 7, row = cell / 7). Directions are 1 down,
            // 3 right, 5 left and 7 up.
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
                case 1:
                    // The cursor moves only if it stays inside the 49 cells. Row 6 cannot go down,
                    // row 0 cannot go up, and the edge columns cannot move sideways.
                    if (cursorCell < 42) cursorCell += 7;
                    break;
                case 3:
                    if (cursorCell % 7 < 6) cursorCell++;
                    break;
                case 5:
                    if (cursorCell % 7 > 0) cursorCell--;
                    break;
                case 7:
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
        if (touchKey.equals(dragKey)) {
            dx = targetX - currentX;
            dy = targetY - currentY;
            dragSteps = Math.abs(dx) + Math.abs(dy);
            // A zero drag keeps dragSteps at 0 and skips the velocity step, which would otherwise
            // divide by zero.
            if (dragSteps != 0) {
                // colIndex is 100 times the drag distance, so each velocity is scaled by 68 or 38
                // per unit of distance. For example, dx=30 and dy=40 give sqrt(25,000,000)=5000,
                // velocityX=30*6800/5000=40 and velocityY=40*3800/5000=30.
                colIndex = (int) Math.sqrt((dx * dx + dy * dy) * 10000);
                velocityX = dx * 6800 / colIndex;
                velocityY = dy * 3800 / colIndex;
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
                && (packetBuffer[cmdStart] < 65
                || packetBuffer[cmdStart] > 90)) cmdStart++;
        if (cmdStart < bufLen) {
            dotsText = new String(packetBuffer, cmdStart, bufLen - cmdStart);
            // Once baseline2 is 2 (set by "LS", cleared by disconnect), every line goes into a
            // ring of bufferLimit entries. The 513th line overwrites the first.
            if (baseline2 == 2) {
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
                    flag = false;
                    askedFlag = false;
                    drawnFlag = false;
                    resetDrag();
                    chatInput = "";
                    status = 0;
                    gameOver = true;
                    baseline2 = 2;
                    if (soundOn) musicPlayer.start();
                } else if (dotsText.startsWith("LF")) {
                    disconnect();
                    label = dotsText.substring(2);
                    activity.postShowNotice();
                }
            }
        }
    }

    private void disconnect() {
        if (connection != null) {
            // The connection flags are cleared before the reference is dropped, so it stops
            // without reporting a failure.
            connection.failureReported = false;
            connection.running = false;
            connection = null;
        }
        gameOver = false;
        cmdN2 = 0;
        motherId = -1;
        // A send still waiting for input is reported to the activity with message 3 and then
        // cancelled.
        if (sendPending) {
            Ace host = activity;
            Message msg = new Message();
            msg.what = 3;
            host.handler.sendMessage(msg);
            sendPending = false;
        }
        baseline2 = 0;
    }

    private boolean tryAdvance() {
        boolean result;
        // In the top row the move wraps to row 6 of the same column (curCell+42). Elsewhere it
        // targets the cell one row up.
        if (curCell < 7) {
            if (aimMode == 4 && replyState <= 0 && moveState != 1) {
                if (pushedCell >= 0) {
                    message = "\u4e0d\u8981\u8fdc\u79bb\u4f60\u63a8\u7684\u4e1c\u897f\uff0c\u6309\u901f\u79fb\u63a8\u7740\u8d70";
                    messageTime = 20;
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
                    if (cellLabels[4][0] == null && cellLabels[1][3] == null) {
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
            if (buf[byteIndex] == 13 || buf[byteIndex] == 10) {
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
        // clears replyState, and outgoingText is left as it was.
        if (text.length() == 0) {
            if (pendingPrefix == null) {
                outgoingText = "n\n";
            } else {
                replyState = 0;
            }
        } else {
            if (pendingPrefix != null) {
                outgoingText = pendingPrefix;
            } else {
                outgoingText = "";
            }
            // For example, with no prefix, "hi" becomes "\n<U>hi\n".
            outgoingText += "\n<U>" + text + "\n";
            replyState = 1;
        }
        // The prefix applies to one reply only.
        pendingPrefix = null;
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
}
