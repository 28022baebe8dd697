package game;

/**
 * Constant tables shared by implementers. Each array is indexed by a character type, an object or
 * a tutorial step, so its length and order must follow those numbers.
 */
public interface GameListener {

    // pieces.png column and fight sprite id of each character type 0..3
    public static final int[] pieceColumns = {0, 1, 2, 3};

    // the same for each object 0..8, -1 where the object has no piece:
    // the fight objects 2, 6, 7 and 8 take the ids 4..7
    public static final int[] slotColumns = {-1, -1, 4, -1, -1, -1, 5, 6, 7};

    // {layer, cell} of the tutorial level that each tutorial step is about
    public static final int[][] tutorialCells = {
        {2, 24}, {2, 24}, {2, 19}, {2, 18}, {2, 18}, {2, 23}, {2, 22}, {2, 17}, {2, 17}, {2, 17}, {2, 17},
        {2, 12}, {2, 12}, {1, 10}, {2, 19}, {2, 19}, {2, 14}, {2, 14}, {2, 19}, {2, 14}, {2, 14}, {2, 14},
        {2, 13}, {2, 13}, {2, 8}, {2, 3}, {2, 3}, {2, 3}, {2, 8}, {2, 8}, {2, 8}, {1, 15}, {1, 15}, {2, 16},
        {2, 16}, {2, 16}, {2, 11}, {2, 11}, {2, 6}, {2, 6}, {2, 1}, {2, 1}, {2, 1}, {2, 1}, {0, 0}, {0, 0},
        {0, 0}, {0, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 0}, {2, 0}, {2, 0}, {2, 20}, {2, 20}, {2, 20}, {2, 20}
    };
}
