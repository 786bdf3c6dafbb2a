package ace.board;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.InputStream;
import java.util.TimeZone;
import java.util.Timer;

public final class GameView extends View {
	private Timer dropTimer = new Timer();
	private TimeZone timeZone = TimeZone.getDefault();
	private Runtime runtime = Runtime.getRuntime();

	private int depth = 0;
	private int pulse=0;
	private int stage = 0;//progress marker set while drawing
	private int phase=0;
	private int boardRight=0;
	private int baseLine=0;
	private int dragSteps=-1;
	private int originX;
	private int originY2;
	private int originX2;
	private int limitY;
	private int dirX;
	private int columnCount;
	private int cellWidth;
	private int cellHeight;
	private int cellPixels=35;
	private int gridSize=8;// vertical offset of line borders
	private int frame;
	private int col;
	private int debugQ;
	

	private int cellIndex2;
	private int charCode;
	int baseline2=0;
	private int battleFlag=0;
	private int groupSize=7;//number of images in a cell
	private int focusCol=-1;
	private int colIndex;
	private int panelLeft;
	private int slotY;
	private int deltaX2;

	private int[] colOffsets=new int[7];//x offset by column (0 to 6)
	private int[] rowOffsets=new int[7];//y offset by row (0 to 6)
	private int[] occupiedFlags=new int[9];//slot distances
	private int[] handCards=new int[9];
	private int[][] cellIndexMap;
	private int[][] cellFlags;

	String label;
	private String chatMessage;
	private String[][] cellOptions;
	private String[][] extraA;
	private String[][] extraB;
	private String[][] cellTags;
	private String[][][] cellData;//image list for all cells
	private String code;
	private String currentMap;
	private String dragKey;

	private char cellSymbol;

	private boolean flagToggle;

	private Bitmap shwImage;
	private Bitmap shnImage;
	private Bitmap shbImage;
	private Bitmap[] shSprites;
	private Bitmap[] misSprites;
	private Bitmap emptyIcon;

	private Canvas canvas;
	private Bitmap currentBitmap;
	private String[][] pieceCodes;//codes to display
	private int drawMode;
	private HeartbeatTask refreshTask;

	private int activeUnit;
	private int centerX;
	private int baseY;
	private int drawSize;
	private AssetManager assets;
	private InputStream stream;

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
	private void drawUnit() {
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

	private void drawTop() {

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

	private void drawColumn() {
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

	private void drawRow() {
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

	private void drawMarker() {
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
			code="d0"+(char)(drawMode+97);
			if(!loadTile(code)) currentBitmap=shwImage;
			cellIndex2=currentBitmap.getHeight();
			canvas.drawBitmap(currentBitmap, centerX-currentBitmap.getWidth()/2, baseY-currentBitmap.getHeight(), null);
		}
	}

	private void drawIcon() {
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
			canvas.drawBitmap(emptyIcon, centerX-shnImage.getWidth()/2, baseY+2-shnImage.getHeight(), null);
		}
	}
}
