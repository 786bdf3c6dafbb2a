package ace.board;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class GameView extends View {
	private int bodyHeight;
	private int tempValue;
	private int cursor;
	private int tempIndex;
	private int frameCount;
	private char keyType;
	private char keySubType;
	private String spriteKey;
	private int cellRow;
	private int cellCol;
	private int motionIndex;
	private int drawX;
	private int drawY;
	private Bitmap sprite;
	private RectF bubbleRect;
	private Canvas offCanvas;
	private int originX = 0;
	private int originY = 0;
	private int drawStep = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int phase = -1;
	int mode = 0;
	private int screenMode = 0;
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
	String message;
	private String currentName;
	private String[] effectKeys;
	private String[][][] cellData;
	private boolean isActive;
	private boolean isWaiting;
	private boolean showName;
	private Paint paint;
	private Bitmap waitIcon;
	private Bitmap activeIcon;
	private Bitmap downMarker;
	private Bitmap selectMarker;
	private Bitmap gaugeFrame;
	private Bitmap fallbackSprite;

	// Draws the object of the current cell (cellRow, cellCol) with its layers, name and effects.
	// drawStep records how far drawing got.
	private void drawCellObject() {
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
				}
				// Baseline for the name or bubble: 10 px above the body top.
				cursor = drawY - bodyHeight - 10;
			} else {
				drawStep = 52;
				if (cellRow >= 9 || rowFlags[cellRow] != 1 || cellState[cellRow][cellCol] == 1 || motionIndex >= 9) {
					drawStep = 520;
					prepareCell();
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
							+ (char) (frameCount % 3 + 97))) {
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
					paint.setColor(-16777216);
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
					paint.setColor(-16777216);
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
			} else if (showName && screenMode != 4) {
				spriteKey = cellData[cellRow][cellCol][8];
				if (spriteKey != null) {
					// This changes cursor itself, so the status icons drawn below also move up by
					// textOffset.
					cursor -= textOffset;
					tempValue = spriteKey.length();
					// Blinks: shown on 2 of every 3 frames.
					if (cellRow == 4 && phase == 0 && spriteKey.equals(currentName) && frameCount % 3 > 0) {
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
						+ (char) (frameCount % (spriteKey.charAt(2) - 96) + 97);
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
				// minus 'a'. Third character 'd' with effectFrame 7: 7 / 3 = 2, 2 % 3 = 2, giving
				// 'c'. A third character of 'a' throws.
				spriteKey = effectKeys[cellCol].substring(0, 2)
						+ (char) (effectFrame[cellCol] / 3 % (effectKeys[cellCol].charAt(2) - 97) + 97) + "0";
				drawStep = 572;
				if (loadSprite(spriteKey)) {
					offCanvas.drawBitmap(sprite, drawX - sprite.getWidth() / 2, drawY - sprite.getHeight(), null);
				}
				drawStep = 573;
			}
			if (targetIndex == cellCol && frameCount % 3 > 0) {
				offCanvas.drawBitmap(selectMarker, drawX - selectMarker.getWidth() / 2, drawY - selectMarker.getHeight(), null);
			}
		}
		drawStep = 58;
	}
}
