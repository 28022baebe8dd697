/*
 * Holds game state as plain fields and has no methods, so any code that uses it reads and writes
 * those fields directly.
 */
package game;

final class GameData {
    
    
    int state, timeLeft, stepDelta;
    boolean ready, wasHit, pendingTurn;
    
    public int penalties, rewards, cellIndex, layer, nextLayer, nextCell, layerCount;
    
    protected boolean needsInit = false;
    public int[] layerWidths, layerHeights;
    public byte[][] cellFlags = null;
    public byte[][] cellMarks = null;
    
    public int objectCount, selectedObject;
    public int startLayer, startCell;
    
    public int[] objLayers = null;
    public int[] objCells = null;
    public int[] objStatus = null;
    
    public int character = 0;
    public int goalDistance = 0;
    public int progress = 0;
    int[][] distances;
    
    public boolean[] unresolved = null;
    
    
    /**
     * The constructor keeps nothing from the board, so every array starts null, every counter zero
     * and every flag false until assigned.
     */
    GameData(GameBoard board) {
    }
}
