package ace.board;

import java.util.TimerTask;

public final class HeartbeatTask extends TimerTask {
	private int lastTime = 0;

	private int now = 0;

	private GameView game;

	public HeartbeatTask(GameView gameView) {
		game = gameView;
	}

	@Override
	public final void run() {
		// The time is truncated to int, but subtracting the int values still gives the correct
		// short gap.
		now = (int) System.currentTimeMillis();
		// skip the tick when the previous run was 20 ms ago or less
		if ((now - lastTime) > 20) {
			game.tick();
		}
		lastTime = now;
	}
}
