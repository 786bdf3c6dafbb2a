package ace.board;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;
import java.util.TimeZone;

/**
 * Draws the board and the panels for each screen mode. Many int fields are reused as scratch
 * values within one frame, so a value set in one section is overwritten in the next.
 */
public final class GameView extends View {
	private int boardWidth;
	private int boardHeight;
	private int offsetX;
	private int offsetY;
	private int chatIndex;
	private int textSize;
	private String chatMessage;
	private String hintText2;
	private int cellIndex2;
	private int charCode;
	private int drawY;
	private int frame;
	private int originX;
	private int originY;
	private int originX2;
	private int slotY;
	private int panelLeft;
	private int limitY;
	private int drawPhase;
	private char cellSymbol;
	private String code;
	private String labelDown;
	private Path pat2;
	private int dotCount;
	private int deltaX2;
	private int colIndex;
	private Bitmap currentBitmap;
	private RectF rectf;
	private Canvas canvas;
	private Canvas backCanvas;
	private Bitmap backBitmap;
	private ConnectionThread lineThread;
	private TimeZone timeZone=TimeZone.getDefault();
	private Runtime run=Runtime.getRuntime();
	private int stage=0;
	private int ScreenWidth=0;
	private int ScreenHeight=0;
	private int MidX=0;
	private int MidY=0;
	private int cellSize2=40;
	private int statusY=0;
	private int textMargin=10;
	private int frameCounter=0;
	private int messageTime=0;
	int set=0;
	private int screenMode=0;
	private int battleFlag=0;
	private int panelType=0;
	private int alertLevel=0;
	private int flag=0;
	private int btnIcon=60;
	private int btnSize=60;
	private int iconInset=0;
	private int btnPad2=50;
	private int cellSize=40;
	private int dotSize=6;
	private int itemWidth=40;
	private int iconStep=30;
	private int rowOffset=40;
	private int baseline=0;
	private int bottomY=0;
	private int baselineOffset=0;
	private int lineSpacing=0;
	private int focusCol=-1;
	private int actionCode=0;
	private int actionTick=0;
	private int iconIndex=0;
	private int layoutType=0;
	private int cursorPos=0;
	private int pendingAction=-1;
	private int mapScale=3;
	private int historyLength=32;
	private int slotCount=7;
	private int lineCount=6;
	private int selectedSlot=0;
	private int lastSeenTick=0;
	private int timeOffset=0;
	private int highlightButton=-1;
	private int counterA=0;
	private int angleA=0;
	private int angleB=0;
	private int angleC=0;
	private int angleDivisor=1;
	private int markerX=0;
	private int markerY=0;
	/**
	 * Sized from historyLength (32) when the object is built; later changes to historyLength do
	 * not resize it.
	 */
	private int[] historyBuffer=new int[historyLength];
	/**
	 * Sized from slotCount (7) when the object is built.
	 */
	private int[] cellStates=new int[slotCount];
	private int[] badgeCounts=new int[11];
	private int[] channelPrev=new int[2];
	private int[] occupiedFlags=new int[9];
	private int[] handCards=new int[9];
	private int[] extraValues=new int[5];
	/**
	 * Every palette index used while drawing must be 0..19.
	 */
	private int[] palette=new int[20];
	private int[][] pieceTable;
	private int[][] arcOffsets;
	private int[][] cellIndexMap;
	String label;
	private String title;
	private String errorText;
	private String endLabel;
	private String accountName;
	private String chatTarget;
	private String currentMap;
	private String dragKey;
	private String[] bannerLines;
	private String[] buttonLabels;
	private String[] buttonCodes;
	private String[] confirmOptions;
	private String[] statNames;
	private String[][] chatLines;
	private String[][] cellLabels;
	private String[][][] cellData;
	private boolean compactMode;
	private boolean colorBlack;
	private boolean askedFlag;
	private boolean flagQ;
	private boolean blinking;
	private boolean altIcons;
	private boolean drawnFlag;
	private boolean[] channelDirty;
	private int pendingMode;
	private boolean drawNext;
	private int extraDots;
	private int lastTime;
	private Paint paint;
	private Bitmap[] charSprites;
	private Bitmap[] bannerSprites;
	private Bitmap[] baSprites;
	private Bitmap[] bdSprites;
	private Bitmap[] menuSprites;
	private Bitmap[] mdSprites;
	private Bitmap[] bbSprites;
	private AssetManager assetManager;
	private int activeUnit;
	private InputStream loader;
	private Bitmap blinkBitmap;
	private Bitmap cornerBitmap;
	private Bitmap mmpImage;
	private Bitmap focusBitmap;
	private int cellWidth;
	private int cellHeight;
	private int fontSize;

	// Renders the board and the panel of the current screen mode into the off-screen canvas,
	// then copies the result onto the back canvas.
	private void drawScreen() {
		// stage records which section is being drawn. Some loops below also increment it once per
		// item, so keep each section's numbers distinct.
		stage = 0;
		// The centre column starts at MidX minus a per-piece offset from cellIndexMap, so the 3×3
		// grid shifts with the focused piece. focusCol must already hold a valid index here; its
		// starting value -1 is not one.
		originX = MidX - cellWidth - cellIndexMap[pieceTable[4][focusCol]][2];
		originY = MidY - cellHeight - cellIndexMap[pieceTable[4][focusCol]][3];


		stage = 1;
		canvas.drawRGB(0, 0, 0);

		drawPhase = 0;
		flag = 0;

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
		if(screenMode==4){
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

		switch (screenMode) {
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
								rectf = new RectF(panelLeft, limitY - lineSpacing, panelLeft + deltaX2, limitY);
								canvas.drawRoundRect(rectf, 6, 6, paint);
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
						// bottom. Without altIcons, actionCode -1, -3, -5, -7 light the same
						// buttons.
						if (highlightButton == 3 || (!altIcons && actionCode == -1)) {
							rectf = new RectF(btnSize / 2, slotY, btnSize + btnSize / 2, slotY + btnSize);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (altIcons) {
							canvas.drawBitmap(bdSprites[10], btnSize / 2 + iconInset, slotY + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[3], btnSize / 2 + iconInset, slotY + iconInset, null);
						}

						if (highlightButton == 4 || (!altIcons && actionCode == -3)) {
							rectf = new RectF(0, slotY + btnSize / 2, btnSize, slotY + btnSize / 2 + btnSize);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (altIcons) {
							canvas.drawBitmap(bdSprites[11], iconInset, slotY + btnSize / 2 + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[4], iconInset, slotY + btnSize / 2 + iconInset, null);
						}

						if (highlightButton == 6 || (!altIcons && actionCode == -5)) {
							rectf = new RectF(btnSize, slotY + btnSize / 2, btnSize * 2, slotY + btnSize / 2 + btnSize);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (altIcons) {
							canvas.drawBitmap(bdSprites[13], btnSize + iconInset, slotY + btnSize / 2 + iconInset, null);
						} else {
							canvas.drawBitmap(bdSprites[6], btnSize + iconInset, slotY + btnSize / 2 + iconInset, null);
						}

						if (highlightButton == 5 || (!altIcons && actionCode == -7)) {
							rectf = new RectF(btnSize / 2, slotY + btnSize, btnSize / 2 + btnSize, slotY + btnSize * 2);
							paint.setColor(palette[17]);
							canvas.drawArc(rectf, 0, 360, false, paint);
						}
						if (altIcons) {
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
						// The centre icon (sprite iconIndex + 7) appears only once actionTick is
						// more than one frame old; actionTick 0 hides it.
						if (actionTick > 0 && frameCounter - actionTick > 1) {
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
				code = title;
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
					code = errorText + "。当前时间 " + code + activeUnit;
				} else {
					code = errorText;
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
			case 2:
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
				// Tabs are itemWidth wide and cellSize2 high. The selected tab gets no fill, and a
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
								cellSize2, paint);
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
				// (cellSize2) or wraps back round to chatIndex.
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
								if (limitY >= cellSize2) {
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
					// are therefore never shown. With historyLength 32 and a mark of 30, the jump
					// point is index 0, so entries 31 and 0 are skipped.
					if (activeUnit == deltaX2) {
						activeUnit = cellStates[selectedSlot];
					}
				} while (slotY > cellSize2 && activeUnit != chatIndex);
				break;
			case 3:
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
			case 4:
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
			case 5:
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

            activeUnit=(int)paint.measureText(accountName);
            deltaX2=ScreenWidth-btnSize;

            // When the text is wider than ScreenWidth - btnSize, it wraps to at most lineCount
            // lines. The box is the widest line plus 6 and grows upward from MidY / 2, pinned to
            // the top if too tall.
            if(activeUnit>deltaX2){
            	stage=181;
                code=accountName;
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
                canvas.drawText(accountName,MidX,slotY-baselineOffset,paint);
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
}
