package ace.board;

import android.media.MediaPlayer;
import android.view.View;

public final class GameView extends View {
  private int baseX;
  private int baseY;
  private int spanX;
  private int spanY;
  private int offsetX;
  private int offsetY;
  private int chatIndex;
  private int textSize;
  private String chatLine;
  private String hintText;
  private char directionChar;
  private String chatLine2;
  private int absDeltaX;
  private int absDeltaY;
  private int posX;
  private int posY;
  private int interactCell;
  private int moveY;
  private int eventCode = 0;
  private int tickCount = 0;
  private int tapCount = 0;
  private int pendingMode = -1;
  private int lineGap = 10;
  private int frameCounter = 0;
  private int messageTime = 0;
  int state = 0;
  private int phase = 0;
  private int battleFlag = 0;
  private int panelType = 0;
  private int chatLevel = 0;
  private int alertLevel = 0;
  private int focusCol = -1;
  private int curCell = -1;
  private int focusCell = -1;
  private int cellIndex = 24;
  private int actionCode = 0;
  private int layoutType = 0;
  private int cursorPos = 0;
  private int pendingAction = -1;
  private int anchorCell = -1;
  private int historyLength = 32;
  private int slotCount = 7;
  private int selectedSlot = 0;
  private int highlightButton = -1;
  private int angleA = 0;
  private int paramC = 0;
  private int paramD = 0;
  private int maxPower = 1;
  private int armStrength = 0;
  private int legStrength = 0;
  private int angleB = 0;
  private int angleC = 0;
  private int angleDivisor = 1;
  private int exp = 0;
  private int level = 0;
  private int deadline = 0;
  private int aimMode = 4;
  private int[] colOffsets = new int[7];
  private int[] rowOffsets = new int[7];
  private int[] cellStates = new int[slotCount];
  private int[] badgeCounts = new int[11];
  private int[][] cellIndexMap;
  private int[][] cellFlags;
  private int[][] pieceTable;
  String chatMessage2;
  String label;
  private String hostAddress;
  private String errorText;
  private String accountName;
  private String hintCode;
  private String[] bannerLines;
  private String[] commandTexts;
  private String[] chatNames;
  private String[] buttonLabels;
  private String[] buttonCodes;
  private String[] menuTitles;
  private String[] channelErrors;
  private String[][] cellOptions;
  private String[][] chatLines;
  private String[][] cellLabels;
  private String[][][] cellData;
  private boolean flagToggle;
  private boolean compactMode;
  private boolean sendPending;
  private boolean soundOn;
  private boolean soundOn2;
  private boolean altIcons;
  private boolean avoidTouch;
  boolean active;
  boolean paused;
  private boolean[] channelDirty;
  private int selectMode;
  Ace activity;
  private int openSound;
  private MediaPlayer musicPlayer;
  private MediaPlayer altBgmPlayer;
  private int cellWidth;
  private int cellHeight;
  private int fontMax;

  private boolean moveDown() {
    boolean b;
    // Cells 42..48 are the bottom row of the 7x7 grid, so a down move from there crosses into the
    // map below (slot 7).
    if (this.curCell > 41) {
      // A map edge can be crossed only with aimMode 4, no alert, and no menu open; loadMenu sets
      // phase 1.
      if (this.aimMode != 4 || this.alertLevel > 0 || this.phase == 1) {
        b = false;
      } else if (this.focusCell >= 0) {
        this.accountName = "不要远离你推的东西，按速移推着走";
        this.messageTime = 20;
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
      if (this.aimMode != 4 || this.alertLevel > 0 || this.phase == 1) {
        b = false;
      } else if (this.focusCell >= 0) {
        this.accountName = "不要远离你推的东西，按速移推着走";
        this.messageTime = 20;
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
      if (this.aimMode != 4 || this.alertLevel > 0 || this.phase == 1) {
        b = false;
      } else if (this.focusCell >= 0) {
        this.accountName = "不要远离你推的东西，按速移推着走";
        this.messageTime = 20;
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
    // This is set after loadMenu, which overwrites errorText with channelErrors[11]. Both times
    // are int-cast milliseconds, so deadline must use the same clock. A gap of 150000 ms shows 2
    // minutes; a passed deadline shows a negative count.
    this.errorText = "等级 "+this.level+", 经验 "+this.exp+"; 气血 "+this.angleA+", 体力 "+this.paramD+'/'+this.maxPower+"; 手臂 "+this.armStrength+", 腿部 "+this.legStrength+"; 精神 "+this.paramC+", 水分 "+this.angleB+"; 真气 "+this.angleC+", 丹田 "+this.angleDivisor+"; 下次消化"+((this.deadline-(int)System.currentTimeMillis())/1000/60)+"分钟后";
  }
  
  /**
   * pendingAction selects the title, the error text and eleven labels. bannerLines has 10 entries
   * cleared; the label, code and badge arrays have 11. absDeltaX is a shared field used as the
   * loop counter, so its earlier value is lost.
   */
  private void loadMenu() {
    this.hostAddress = this.menuTitles[this.pendingAction];
    this.errorText = this.channelErrors[this.pendingAction];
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
    // Phase 1 blocks map-edge crossings and interactions until the menu closes.
    this.phase = 1;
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
      // By operator precedence this returns when the phase is neither 0 nor 4, when the target is
      // the player's own cell, or during a battle with flagToggle set when the target's
      // cellIndexMap entry is above -10.
      if ((this.phase != 0) && this.phase != 4 || this.interactCell == this.focusCol || this.battleFlag > 0 && this.flagToggle && this.cellIndexMap[4][this.interactCell] > -10) {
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
          this.hostAddress = this.cellData[4][this.anchorCell][8];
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
        this.phase = 0;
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
            this.activity.postShowNotice();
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
        // Buttons 0–3 open the menus with those numbers. 4 enters phase 4 with selectMode 4, 6
        // opens menu 5, and 8 enters phase 3 with the offsets reset.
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
            this.phase = 4;
            break;
          case 6:
            this.pendingAction = 5;
            this.loadMenu();
            break;
          case 8:
            this.phase = 3;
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
            // chatLevel cycles 0→1→2→3→0, and any other value restarts at 1. Each setting writes
            // its label into both buttonLabels and cellLabels[10], so reopening the menu shows the
            // current state.
            switch (this.chatLevel) {
              case 1:
                this.chatLevel = 2;
                this.activity.optionThree = 2;
                this.buttonLabels[2] = "私聊震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
              case 2:
                this.chatLevel = 3;
                this.activity.optionThree = 3;
                this.buttonLabels[2] = "不震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
              case 3:
                this.chatLevel = 0;
                this.activity.optionThree = 0;
                this.buttonLabels[2] = "全部震动";
                this.cellLabels[10][2] = this.buttonLabels[2];
                break;
              default:
                this.chatLevel = 1;
                this.activity.optionThree = 1;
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
              this.accountName = "关闭音效";
              this.buttonLabels[3] = "音效 X";
              this.cellLabels[10][3] = this.buttonLabels[3];
            } else {
              this.soundOn = true;
              this.activity.soundOn = true;
              this.accountName = "打开音效";
              this.buttonLabels[3] = "音效";
              this.cellLabels[10][3] = this.buttonLabels[3];
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 4:
            if (this.soundOn2) {
              this.soundOn2 = false;
              this.activity.musicOn = false;
              this.accountName = "音乐已关闭";
              this.errorText = this.accountName;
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
              this.soundOn2 = true;
              this.activity.musicOn = true;
              this.accountName = "音乐已打开";
              this.errorText = this.accountName;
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
            if (this.altIcons) {
              this.altIcons = false;
              this.activity.shakeOn = false;
              this.accountName = "按钮为普通移动，长按屏幕空白处速移";
              this.errorText = this.accountName;
              this.buttonLabels[5] = "速移 X";
              this.cellLabels[10][5] = this.buttonLabels[5];
            } else {
              this.altIcons = true;
              this.activity.shakeOn = true;
              this.accountName = "按钮为速移，按屏幕空白处普通移动";
              this.errorText = this.accountName;
              this.buttonLabels[5] = "速移";
              this.cellLabels[10][5] = this.buttonLabels[5];
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 6:
            if (this.avoidTouch) {
              this.avoidTouch = false;
              this.activity.autoPickOn = false;
              this.accountName = "人物走动时碰到物品进入交互操作";
              this.errorText = this.accountName;
              this.buttonLabels[6] = "避碰 X";
              this.cellLabels[10][6] = this.buttonLabels[6];
            } else {
              this.avoidTouch = true;
              this.activity.autoPickOn = true;
              this.accountName = "人物走动时碰到物品绕过，不进入交互操作";
              this.errorText = this.accountName;
              this.buttonLabels[6] = "避碰";
              this.cellLabels[10][6] = this.buttonLabels[6];
            }
            this.activity.saveSettings();
            this.messageTime = this.frameCounter+20;
            break;
          case 7:
            // textSize is compared before updateTextMetrics recomputes it. optionOne rises until
            // fontMax is reached, then wraps to 0.
            if (this.textSize < this.fontMax) {
              this.activity.optionOne++;
              this.buttonLabels[7] = "字体+"+this.activity.optionOne;
            } else {
              this.activity.optionOne = 0;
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
                this.activity.optionTwo = 2;
                this.buttonLabels[9] = "界面极简";
                this.cellLabels[10][9] = this.buttonLabels[9];
                break;
              case 2:
                this.panelType = 0;
                this.activity.optionTwo = 0;
                this.buttonLabels[9] = "界面完整";
                this.cellLabels[10][9] = this.buttonLabels[9];
                break;
              default:
                this.panelType = 1;
                this.activity.optionTwo = 1;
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
            // Nothing is sent here. chatLine is staged with sendPending set, then postHideNotice
            // is posted to the activity.
            this.chatLine = "h 0 "+this.hintText+"\n";
            this.chatMessage2 = "私聊 => "+this.hintText;
            this.sendPending = true;
            this.activity.postHideNotice();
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
              this.hostAddress = "玩家 "+this.hintText;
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
          this.accountName = "已复制 "+this.chatLine2;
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
            this.chatMessage2 = "回复 => "+this.chatLines[this.selectedSlot][this.chatIndex];
            this.sendPending = true;
            this.activity.postHideNotice();
          }
          return;
        }
        if (this.selectedSlot > 0) {
          this.chatLine = "c "+this.selectedSlot+"\n";
          this.chatMessage2 = this.chatNames[this.selectedSlot];
          this.sendPending = true;
          this.activity.postHideNotice();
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
        this.phase = 0;
        return;
    }
  }

}
