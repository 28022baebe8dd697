package game;

public interface GameListener {

    // pieces.png column and fight sprite id of each character type 0..3
    public static final int[] pieceColumns = {0, 1, 2, 3};

    // the same for each object 0..8, -1 where the object has no piece:
    // the fight objects 2, 6, 7 and 8 take the ids 4..7
    public static final int[] slotColumns = {-1, -1, 4, -1, -1, -1, 5, 6, 7};

    // {layer, cell} that each tutorial step highlights
    public static final int[][] levelCells = new int[58][2];
}
