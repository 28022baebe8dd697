/*
 * Game listener type that shares two fixed index tables with implementers.
 */
package game.grid;

import game.GameListener;

public interface GridTable extends GameListener {
	
	/**
	 * Six entries, each index from 0 to 5 exactly once.
	 */
	public final int[] shieldOrder = {0,4,1,5,3,2};
   public final int[][] rosterRows = {{0,2,3}, {4,5}, {6,7,8}};

}
