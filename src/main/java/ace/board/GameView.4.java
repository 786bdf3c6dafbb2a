package ace.board;
import android.media.SoundPool;
import android.view.View;

/**
 * Game view that turns touches and command keys into screen changes and text lines passed to
 * setMessage; screenState selects how each input is read.
 */
public final class GameView extends View {

    private int layoutLeft;
    private int layoutTop;
    private int layoutRight;
    private int layoutBottom;

    private int eventCode=0;
    private int boardRight = 0;
    private int baseLine = 0;

    private int centerX2 = 0;//窗口中轴
    private int centerY  = 0;//窗口中轴

    private int maxItems=10;
    private int cellPixels=35;


    private int cellSize2 = 40;
    private int statusY = 0;

    private int screenState = 0;
    private int returnState = 0;

    private int gridSize=8;

    /**
     * Values of screenState. Screen 1 has no constant and appears as a literal in the handlers.
     */
    private static final int MODE_SHOW_MAIN=0;
    private static final int MODE_SET_CHAT=2;

    private static final int MODE_SHOW_LMAP=3;
    private static final int MODE_SHOW_BROAD=4;
    private static final int MODE_SET_BROAD=5;

    private int battleFlag = 0;
	private int alertLevel = 0;
    private int frameCounter=0;

    int baseline2 = 0;

    private int buttonSize = 60;
    private int cellSize      = 40;

    private int pendingAction = -1;
    private int cursorPos=0;

    private int focusCol = -1;
    private int curCell = -1;
    private int nextSlot = 0;
    private int changeFlags;

    private int offsetX;
    private int offsetY;

    private int downX = -1;
    private int downY = -1;
    private int highlightButton = -1;

    private int deltaX;
    private int deltaY;
    private int absDeltaX;
    private int absDeltaY;

    private int loopIndex;
    private int swapTemp;

    boolean busy;
    boolean ready;

    private String[] commandTexts;

   private boolean flagQ;
   private boolean flagToggle;
   private boolean dirty;
   private boolean askedFlag;
   private boolean colorBlack;

    private int interactCell;
    private int interactStep;
    private int emoteId=0;
	private int actionCode=0;

    private int selectedSlot=0;

    private int pressedKey=0;

	private boolean compactMode;
	private boolean gameStarted;
	private boolean autoMode;
	private boolean soundOn;

    private int iconIndex=0;

    private int escapeTick=0;
    private int chatIndex;
    private int slotCount=7;

    /**
     * Sized from slotCount when the view is built; changing slotCount later does not resize it.
     */
    private int[] cellStates = new int[slotCount];
    private int[] handCards = new int[9];

    private int[][] cellIndexMap;
    private int[][] pieceTable;
    private int[][] boardFlags;

    private String[] chatNames;

    private String[][] chatLines;

    String chatMessage2;
    String message;
    private boolean drawnFlag;
    private boolean sendPending;
    private int pendingMode;
    private String[] buttonLabels;
    private String[][] cellLabels;

    private String[][][] cellData;

    private boolean[] channelDirty;
    String label;
    private String chatMessage;
    private String hintText2;

    Ace activity;
    private String chatLine;


    // 音效池
    private SoundPool soundPool;
    private long[] frameDelays;
    private long[] pattern2;
    private long[] blinkDelays;

    private int cellWidth;
    private int cellHeight;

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
            if (baseline2 == 2) {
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
                    case 2:
                        // The top strip of height cellSize2 picks a slot, clears its channelDirty
                        // flag and restores its saved position from cellStates.
                        if (downY < cellSize2) {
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
                    case 3:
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
                    case 4:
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
                    case 5:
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
                                chatMessage2 = chatNames[selectedSlot];
                                sendPending = true;
                                activity.showInputDialog();
                                break;
                            case 14:
                                // A reply needs a non-empty line at the current position of slot
                                // 1.
                                if (chatLines[1][cellStates[1]].length() > 0) {
                                    chatLine = "b " + cellStates[1] + "\n";
                                    chatMessage2 = "回复 => " + chatLines[1][cellStates[1]];
                                    sendPending = true;
                                    activity.showInputDialog();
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
                case 0:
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
                            chatMessage2 = chatNames[selectedSlot];
                            sendPending = true;
                            activity.showInputDialog();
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
                                chatMessage2 = chatNames[selectedSlot];
                                sendPending = true;
                                activity.showInputDialog();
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
                case 2:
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
                case 4:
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

        if (baseline2 == 2) {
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
            } else if (screenState == 2) {
                handleChatKey();
            } else if (screenState == 4) {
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
            } else if (screenState == 3) {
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
                            chatMessage2 = "回复 => " + chatLines[1][cellStates[1]];
                            sendPending = true;
                            activity.showInputDialog();
                        }
                        break;
                    case 19:
                        setMessage("x\n");
                        break;
                }

            }
        } else {
            // When baseline2 is not 2, keys 11 and 13 quit, and keys 4, 12 and 9 connect unless
            // baseline2 is 1.
            if (highlightButton == 11 || highlightButton == 13) {
                //退出
                disconnect();

                activity.quitGame();
            } else if ((highlightButton == 4 || highlightButton == 12 || highlightButton == 9 || highlightButton == 13) && baseline2 != 1) {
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

}
