package game.grid;

import game.GameListener;

public interface GridTable extends GameListener {
	
	public final int[] slotOrder = {0,4,1,5,3,2};
   public final int[][] slotGroups = {{0,2,3}, {4,5}, {6,7,8}};

}
