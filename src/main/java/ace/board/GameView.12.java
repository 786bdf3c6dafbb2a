package ace.board;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touches are hit-tested against fixed regions derived from the view edges (boardRight, baseLine,
 * statusY) and the cell sizes. highlightButton -1 means no button is pressed, and downX/downY -1
 * mean no press is tracked.
 */
public final class GameView extends View {

  boolean busy;

  private boolean sendPending, gameOver, altIcons, compactMode, drawnFlag;

  private int pendingMode, buttonSize, chatIndex, absDeltaX, absDeltaY, deltaX, deltaY,
      eventCode = 0, boardRight = 0, baseLine = 0, centerX2 = 0, centerY = 0, tabHeight = 40,
      statusY = 0, cellPixels = 35, frameCounter = 0, viewMode = 0, battleFlag = 0, panelType = 0,
      cellSize2 = 60, buttonSize2 = 50, cellSize = 40, itemWidth = 40, lineSpacing = 0,
      actionCode = 0, pressedKey = 0, iconIndex = 0, layoutType = 0, cursorPos = 0,
      historyLength = 32, slotCount = 7, selectedSlot = 0, highlightButton = -1,
      downX = -1, downY = -1, cellHeight, currentKey, historySize;

  int baseline2 = 0;

  Ace host;

  String label;
  private String   hintText2;
  private String[] buttonLabels;
  private String[][]   chatLines;
  private String[][]   cellLabels;
  private String[][][] cellData;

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
        if (downX >= 0 && downY >= 0 || sendPending || gameOver || actionCode > 0) {
          // Block input while busy
          return true;
        }

        downX = (int) event.getX();
        downY = (int) event.getY();

        // Branch by view mode
        try {
          // Hit testing only happens when baseline2 is 2. Otherwise the press is recorded and
          // nothing is highlighted.
          if (baseline2 == 2)
            switch (viewMode) {
            case 2: // Tabbed list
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
            case 3: // Arrow pad only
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
            case 0: // Board shortcuts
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
                    // With altIcons set, the triangle is only highlighted (and only while
                    // battleFlag is 0). Without it, the move runs at once.
                    if (downX < downY - (baseLine - cellSize2 * 2)) {
                      if (downX < baseLine - downY) {
                        if (altIcons) {
                          if (battleFlag == 0) {
                            highlightButton = 4;
                          }
                        } else {
                          moveLeft();
                        }
                      } else {
                        if (altIcons) {
                          if (battleFlag == 0) {
                            highlightButton = 5;
                          }
                        } else {
                          moveDown();
                        }
                      }
                    } else {
                      if (downX < baseLine - downY) {
                        if (altIcons) {
                          if (battleFlag == 0) {
                            highlightButton = 3;
                          }
                        } else {
                          tryAdvance();
                        }
                      } else {
                        if (altIcons) {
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
                          if (altIcons) {
                            if (battleFlag == 0) {
                              highlightButton = 4;
                            }
                          } else {
                            moveLeft();
                          }
                        } else {
                          if (altIcons) {
                            if (battleFlag == 0) {
                              highlightButton = 5;
                            }
                          } else {
                            moveDown();
                          }
                        }
                      } else {
                        if (downX < statusY - downY) {
                          if (altIcons) {
                            if (battleFlag == 0) {
                              highlightButton = 3;
                            }
                          } else {
                            tryAdvance();
                          }
                        } else {
                          if (altIcons) {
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
                  // These roles are the reverse of the arrow pad. With altIcons set the move runs
                  // at once. Otherwise only a press is recorded, by frame and icon (4 left, 5
                  // down, 6 right, 3 for tryAdvance), and only while battleFlag is 0.
                  if (altIcons) {
                    moveLeft();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 4;
                  }
                } else {
                  if (altIcons) {
                    moveDown();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 5;
                  }
                }
              } else {
                if (absDeltaX > (baseLine - downY) * 1000 / baseLine) {
                  if (altIcons) {
                    moveRight();
                  } else if (battleFlag == 0) {
                    pressedKey = frameCounter;
                    iconIndex = 6;
                  }
                } else {
                  if (altIcons) {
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

            case 4: // Grid of seven columns
              // This is a row-major index into a 7×7 grid. With cellSize 40, a tap at (90, 130)
              // gives 3 * 7 + 2 = 23. Only indices below 49 are looked up.
              absDeltaX = downY / cellSize * 7 + downX / cellSize;

              if (absDeltaX < 49) {

                // Only filled cells
                if (cellData[cellHeight][absDeltaX][0] != null) {
                  highlightButton = absDeltaX;
                }
              }
              break;

            case 5: // Centered buttons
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
              viewMode +
              "," +
              highlightButton +
              "," +
              e.toString()
                  .substring(10));
        }

        // The sound plays only when the press landed on a button.
        if (highlightButton != -1) {
          playSound(currentKey);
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
              if (!(downX - event.getX() > buttonSize2) && !(downY - event.getY() > buttonSize2)) {
                break;
              }
              pressedKey = 0;
            } else if (viewMode == 2) {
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

          if (altIcons) {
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
          logMessage("#CTM-" + eventCode + "," + viewMode + "," + highlightButton + "," + e.toString().substring(10));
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
        if (!sendPending && !gameOver &&
            actionCode == 0) // Block input while busy
        {
          deltaX = (int) event.getX() - downX;
          deltaY = (int) event.getY() - downY;

          try {
            onTapAction();
          } catch (Exception e) {
            logMessage("#CTU-" + eventCode + "," + viewMode + "," + highlightButton + "," + e.toString().substring(10));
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
