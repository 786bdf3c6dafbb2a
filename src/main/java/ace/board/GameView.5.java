package ace.board;

import android.media.MediaPlayer;
import android.view.View;
import java.util.Hashtable;
import java.util.Random;

public final class GameView extends View {
	private int phase = 0, startupStatus = 0, baseLine = 0,
			screenFading = 0, dragSteps = -1,
			cellPixels = 35, speedScale = 10 * 10, frameCounter = 0,
			messageTime = 0, menuIndex = 0;
	int baseline2 = 0;
	private int uiMode = 0,
			battleFlag = 0, chatLevel = 0, alertLevel = 0, eventCount = 0,
			groupSize = 7, focusCol = -1, pendingCell = -1, curCell = -1,
			cursorCell = -1, focusCell = -1, cellIndex = 24, emoteId = 0,
			activeSlot = -1, returnState = 0, savedTick = 0, nextSlot = 0,
			layoutType = 0,
			cursorPos = 0, pendingAction = -1,
			anchorCell = -1, mapScale = 3, historyLength = 32, slotCount = 7,
			selectedSlot = 0, lastSeenTick = 0, highlightButton = -1,
			lastActionTick = 0, counterA = 0, angleA = 0, paramC = 0,
			paramD = 0, maxPower = 1, armStrength = 0, legStrength = 0,
			angleB = 0, angleC = 0, angleDivisor = 1, exp = 0,
			scoreFraction = 0, level = 0, deadline = 0, scheduleBase = 0,
			scheduleLimit = 0, roomA = 0, roomB = 0, aimMode = 4,
			pendingChannel = -1;

	String chatMessage2, message, label;

	private int[] colOffsets = new int[7], rowOffsets = new int[7],
			historyBuffer = new int[historyLength], cellStates = new int[slotCount],
			badgeCounts = new int[11], channelPrev = new int[2],
			occupiedFlags = new int[9], handCards = new int[9], extraValues = new int[5],
			animFrames = new int[7 * 7], animTicks = new int[7 * 7],
			animLengths = new int[7 * 7];

	private Integer cachedId;
	private String code;

	private int pendingSlot, boardHeight, boardWidth,
			activeUnit, cmdLength, deltaX2;

	private int charCode, cellIndex2, drawY, colIndex, cellIndexMap[][],
			gridCopy[][],
			cellFlags[][], pieceTable[][], boardFlags[][];

	private char cellSymbol;

	private int pendingMode, changeFlags;

	private int lastTime, extraDots, chatIndex, layoutWidth;

	private String[] bannerLines, buttonLabels,
			buttonCodes, menuTitles, channelErrors, confirmOptions,
			extraTexts, cellNames, pieceCodes[], cellOptions[],
			extraA[], extraB[], cellTags[], chatLines[], cellLabels[],
			cellData[][];

	private boolean flagToggle, compactMode, loggedIn, connected, dirty,
			sendPending, autoMode, colorBlack, flagQ, messageFlag, blinking,
			gameStarted, soundOn2, battleActive, gameOver, altStyle;
	boolean uiActive;
	private boolean[] channelDirty;
	private Hashtable ownKeys, otherKeys;
	private Random random;
	private int mScreenW;
	private int mScreenH;
	private int graspSound, cutSound, knockSound, dodgeSound, hitSound,
			getItemSound, levelUpSound, messageSound, openSound;
	private MediaPlayer musicPlayer;
	private MediaPlayer altBgmPlayer;

	private String hostAddress, errorText, endLabel, accountName, chatTarget,
			currentMap, dragKey, hintCode, hintText2, chatMessage;
	Ace host;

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
						gameOver = true;
						if (focusCol >= 0) {
							// Remembers the focused piece's row so that the next "AZ" can copy its
							// facing into row 0.
							pendingCell = cellIndexMap[4][focusCol];
						}
						if (cmdLength > 4) {
							clearSlot(4);
							focusCell = -1;
							ownKeys.clear();
							if (uiMode == 4) {
								uiMode = 0;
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
			} else if (cmd.startsWith("AY")) {
				try {
					activeUnit = Integer.parseInt(cmd.substring(2));
				} catch (Exception ex) {
					return;
				}
				boardHeight = activeUnit;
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
					gameOver = false;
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
								code += (char) (activeUnit + 48);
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
									+ (char) (activeUnit + 48)
									+ cellOptions[pendingSlot][activeUnit]
											.charAt(2);
						} else if (cellSymbol == 'q') {
							cellOptions[pendingSlot][activeUnit] = "q"
									+ (char) (activeUnit + 48)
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
					if (!gameOver) {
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
					if (gameOver) {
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
							} else {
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
							if (!gameOver) {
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
				if (gameOver) {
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
						if (uiMode == 1 && pendingAction == 4
								&& anchorCell == activeUnit) {
							uiMode = 0;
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
						// and reads the host address, after an extra 'Y' for compact mode.
						activeUnit = Integer.parseInt(cmd.substring(2, 3));
						buttonLabels[activeUnit] = cmd.substring(3);
					} catch (Exception ex) {
						if (cmd.charAt(2) != 'Z') {
							loggedIn = true;
							layoutType = 0;
							errorText = null;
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
								hostAddress = cmd.substring(3);
							} else {
								compactMode = false;
								hostAddress = cmd.substring(2);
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
							uiMode = 1;
							playSound(openSound);
							alertLevel = 0;
							loggedIn = false;
						}
					}
				} else {
					uiMode = 0;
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
						errorText = "尚未支持的模式";
						break;
					}
				} catch (Exception ex3) {
					errorText = cmd.substring(2);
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
				menuTitles[activeUnit] = hostAddress;
				channelErrors[activeUnit] = errorText;
				if (activeUnit == 3) {
					cellLabels[6][3] = hostAddress;
				}
				loggedIn = false;
			} else if (cmd.startsWith("BZ")) {
				if (cmdLength == 2) {
					battleFlag = 0;
					battleActive = false;
					if (uiMode == 1 && (pendingAction == 7 || pendingAction == 9)) {
						uiMode = 0;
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
					if (soundOn2) {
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
						if (chatLevel == 0 || chatLevel == 1) {
							vibrate(0);
						}
						if (soundOn2) {
							musicPlayer.pause();
							altBgmPlayer.start();
						}
					} catch (Exception ex1) {
					}
				}
				// Each "BZ" starts the entry list empty.
				eventCount = 0;
			} else if (cmd.startsWith("BX")) {
				if (battleFlag == 1) {
					if (cmdLength == 2 + 1) {
						connected = true;
					} else {
						connected = false;
					}
				}
			} else if (cmd.startsWith("BY")) {
				if (battleFlag == 1) {
					if (cmdLength == 2 + 1) {
						dirty = false;
					} else {
						dirty = true;
					}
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
							playSound(graspSound);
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
				accountName = "不支持的模式，须下载新客户端。请按取消键";
				// Shows the notice for 20 frames.
				messageTime = frameCounter + 20;
			} else if (cmd.startsWith("AP")) {
				if (cmdLength > 3) {
					accountName = cmd.substring(2);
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
							if (cmd.indexOf("发|") == -1 && (chatLevel == 0 || chatLevel == 2)) {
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
										&& (deltaX2 = cmd.indexOf("：")) >= 0) {
									cellData[4][pendingChannel][7 + 6] = cmd.substring(deltaX2 + 1);
									animFrames[pendingChannel] = 0;
									animTicks[pendingChannel] = 0;
								}
								pendingChannel = -1;
							}
						}
						if (uiMode == 2 && deltaX2 != selectedSlot) {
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
				messageFlag = true;
			} else if (cmd.startsWith("FT")) {
				accountName = cmd.substring(2);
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
					accountName = cmd.substring(3);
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
				message = cmd.substring(2);
				sendPending = true;
				host.postShowNotice();
			} else if (cmd.startsWith("IG")) {
				gameStarted = true;
				// Remembers the current mode so it can be restored later.
				returnState = uiMode;
				pendingMode = 4;
				uiMode = 4;
				savedTick = frameCounter;
			} else if (cmd.startsWith("NC")){
				host.loadFailed=false;
			}else if (cmd.startsWith("LO")) {
				disconnect();
				label = cmd.substring(2);
				host.postHideNotice();
			}
		}
	}
}
