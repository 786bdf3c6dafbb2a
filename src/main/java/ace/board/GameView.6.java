package ace.board;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.InputStream;
import java.util.Hashtable;

public final class GameView extends View{
	private Runtime runtime=Runtime.getRuntime();
	private int frameCount;
	private int stage=0;
	private int frame2=0;
	private int boardRight=0;                    // 屏幕宽度
	private int baseLine=0;                        // 屏幕高度
	private int centerX2=0;                        // 中心点X坐标
	private int centerY=0;                        // 中心点Y坐标
	private int statusY=0;
	int baseline2=0;
	private int alertLevel=0;
	String message;                                // 通知消息
	private int bigIconSize=60;
	private int buttonSize=60;
	private int iconInset=0;
	private int buttonSize2=50;
	private int cellSize=40;
	private int dotSize=6;
	private int itemWidth = 40;

	private int baselineOffset=0;                  // 文本基线偏移
	private int lineSpacing=0;                    // 文本行间距
	private int textSize;
	private int baseTextSize;
	private int maxTextWidth=0;                 // 样例文本宽度
	private Bitmap backBitmap;
	private Bitmap backBitmap2;
	String chatMessage2;
	private int groupSize=7;
	private String cachedKeys;                	// 可回收的已缓存资源名称列表
	private String missingKeys;                // 未找到的资源名称列表
	private String failedKeys;
	private int [] handCards = new int[9];
	String label;
	private String chatInput;
	private int [] animLengths = new int [49];

	private int [][] cellIndexMap;
	private String [] buttonLabels;
	private String [] cellNames;
	private String [][] pieceCodes;
	private String [][] cellOptions;

	private String [][] extraA;
	private String [][] extraB;
	private String [][] cellTags;
	private String [][][] cellData;
	boolean ready;
	boolean busy;

	private Hashtable bitmapCache; 	// 资源缓存池
	private Canvas canvas;         	// 画布
	private Canvas backCanvas;	    // 缓冲画布
	private Paint paint;        	// 画笔
	private Bitmap currentBitmap;    	// 当前图像
	Ace host;
	private AssetManager assets;    // 资源管理器
	private InputStream stream;     // 输入流
	private String code;         	// 资源编码
	private char colorChar;          // 资源编码首字符
	private int colIndex;          	// 通用列索引号
	private int cellIndex2;          // 内循环索引号

	private void clearSlot(int n){
		handCards[n]=0;

		// Uses the shared colIndex and cellIndex2 fields as counters, so it overwrites them.
		for (colIndex=0;colIndex<groupSize;colIndex++){
			pieceCodes[n][colIndex]=null;
		}

		for (colIndex=0;colIndex<8;colIndex++){
			cellOptions[n][colIndex]=null;
		}

		for (colIndex=0;colIndex<4;colIndex++){
			cellTags[n][colIndex]=null;
		}

		extraA[n][0]=extraA[n][1]=null;
		extraB[n][0]=extraB[n][1]=null;

		for (colIndex=0;colIndex<49;colIndex++){
			for (cellIndex2 =0; cellIndex2 <14;cellIndex2++){
				cellData[n][colIndex][cellIndex2]=null;
			}
			cellIndexMap[n][colIndex]=-1;
		}

		// Slot 4 also resets the shared names and animation lengths.
		if (n==4){
			for (colIndex=0;colIndex<49;colIndex++){
				cellNames[colIndex]="";
				animLengths[colIndex]=0;
			}
		}

	}

	/**
	 * 设定消息：知道要显示是什么就行了
	 * @param s  输入
	 */
	private void setMessage(String s){
		// Only the first message is kept; later calls just raise the level to 3.
		if (alertLevel==0){
			alertLevel=1;
			message=s;
		}
		else if (alertLevel<3) alertLevel=3;
	}

	/**
	 * 反向循环，跳过空按钮
	 * @param index       当前索引号
	 * @return int        最终索引号
	 */
	private int previousIndex(int index){
		int last=index;
		do {
			// Wraps over buttons 0 to 11; if every label is null, the loop stops back at the
			// starting index.
			if (--index<0) index=11;
		}
		while (buttonLabels[index]==null&&index!=last);
		return index;
	}

	/**
	 * 载入棋子图片，找不到时按编码换用替代图片
	 * @param s
	 * 输入
	 * @return boolean
	 * 执行结果
	 */
	private boolean loadTile(String s){
		if (s.length()==0) return false;
		// Three-character codes are padded to four, for example "ab1" becomes "ab10", so cache
		// keys always have four characters.
		if (s.length()==3) s+="0";
		if (s.length()!=4){
			logMessage("#IBN-"+s+"@"+stage);
			return false;
		}
		currentBitmap=(Bitmap)this.bitmapCache.get(s);
		if (currentBitmap!=null) return true;

		colorChar = s.charAt(0);
		cacheBitmap(s);
		if (currentBitmap!=null)
			return true;

		// Fallbacks: "ab12" becomes "ad12", "i512" becomes "i500", "c312" becomes "b212"; other
		// first letters have no substitute.
		if (colorChar=='a'){
			if (s.charAt(1)>='a'&&s.charAt(1)<='k')
				s="ad"+s.substring(2,4);
		}
		else if (colorChar=='i'||colorChar=='l'||colorChar=='m'){
			s=s.substring(0,2)+"00";
		}
		else if (colorChar=='b'||colorChar=='c'||colorChar=='d'){
			s="b2"+s.substring(2);
		}
		else if (colorChar=='r'||colorChar=='s'){
			s=s.substring(0,2)+"00";
		}
		else return false;

		currentBitmap=(Bitmap)this.bitmapCache.get(s);
		if (currentBitmap!=null) return true;

		cacheBitmap(s);
		return currentBitmap!=null;
	}

	/**
	 * 加载图片并放入缓存；剩余内存不足时先回收一张已缓存图片
	 * @param s  输入
	 */
	private void cacheBitmap(String s) {
		// Keys that failed before are skipped, so a missing image is searched for only once. The
		// check is a plain substring search in the comma-separated lists.
		if (this.missingKeys.indexOf(s) != -1||failedKeys.indexOf(s)!=-1)
			return;

		// step1：剩余内存检验
		if (runtime.freeMemory() < 8*1024) {
			// Evicts the oldest evictable key: keys are four characters, so the next five
			// characters (key plus comma) are dropped from the list.
			code = this.cachedKeys.substring(0, 4);
			this.cachedKeys = this.cachedKeys.substring(5);
			this.bitmapCache.remove(code);
			this.runtime.gc();
		}
		if (runtime.freeMemory() < 8*1024)
			return;

		// step2：加载资源
		try {
			stream = this.assets.open("pic/" + s + ".png");
			currentBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception ignored) {
		}
		// Only a null currentBitmap on entry makes this fallback run; loadTile clears it through
		// the cache lookup before calling.
		if (currentBitmap == null)  // 外部资源
			currentBitmap=BitmapFactory.decodeFile(host.getFilesDir() + "/" + s);

		// step3：加入缓存或填写缺失名单
		if (currentBitmap == null)
			this.missingKeys += s + ",";
		else {
			this.bitmapCache.put(s, currentBitmap);
			// colorChar is set by loadTile from the requested code, so only codes starting with
			// 'i' to 'q' can be evicted later.
			if (colorChar >= 'i' && colorChar <= 'q')
				this.cachedKeys += s + ",";
		}
	}

	/**
	 * 正向循环，跳过空按钮
	 * @param index        当前索引号
	 * @return int        最终索引号
	 */
	private int nextIndex(int index){
		int last=index;
		do {
			if (++index>11) index=0;
		}
		while (buttonLabels[index]==null&&index!=last);
		return index;
	}

	/**
	 * 更新文本参数
	 */
	private void updateTextMetrics(){
		textSize=baseTextSize+host.optionOne;
		paint.setTextSize(textSize);
		Paint.FontMetrics fm=paint.getFontMetrics();
		baselineOffset =(int)fm.bottom;
		lineSpacing=(int)(fm.bottom-fm.top);
		maxTextWidth =(int)this.paint.measureText("乾坤灰机乾坤");
		statusY=baseLine-lineSpacing*3;
	}

	/**
	 * 计算棋盘、背景等参数
	 */
	private void layoutBoard(){
		boardRight=host.screenWidth;
		baseLine=host.screenHeight;
		centerX2=boardRight/2;
		centerY=baseLine/2;

		if(boardRight<baseLine){
			if (host.state==1){
				// Sizes come from the shorter screen side, rounded down to even: 720 gives 144,
				// 120 and 102, or 72, 60 and 50 when state is 1.
				buttonSize=boardRight/10/2*2;
				buttonSize2=boardRight/12/2*2;
				cellSize=boardRight/14/2*2;
			}
			else{
				buttonSize=boardRight/5/2*2;
				buttonSize2=boardRight/6/2*2;
				cellSize=boardRight/7/2*2;
			}
			frameCount=boardRight;
		}
		else{
			if (host.state==1){
				buttonSize=baseLine/10/2*2;
				buttonSize2=baseLine/12/2*2;
				cellSize=baseLine/14/2*2;
			}
			else{
				buttonSize=baseLine/5/2*2;
				buttonSize2=baseLine/6/2*2;
				cellSize=baseLine/7/2*2;
			}
			frameCount=baseLine;
		}
		// Centres the large icon in a button; negative if the button is smaller than the icon.
		iconInset =buttonSize/2-bigIconSize/2;
		itemWidth=boardRight/7/2*2;
		dotSize=buttonSize/10;

		backBitmap=Bitmap.createBitmap(boardRight, baseLine, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(backBitmap);
		canvas.drawRGB(255, 255, 255);

		backBitmap2=Bitmap.createBitmap(boardRight, baseLine, Bitmap.Config.ARGB_8888);
		backCanvas = new Canvas(backBitmap2);
		backCanvas.drawBitmap(backBitmap, 0, 0, null);
	}

	/**
	 * 控制台输出消息，前10条另行记录
	 * @param s  输入
	 */
	private void logMessage(String s){
		// All messages are printed, but only the first ten are appended to chatInput.
		if (frame2<10){
			frame2++;
			chatInput+=s;
		}
		System.out.println(s);
	}


}
