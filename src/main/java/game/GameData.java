package game;

final class GameData {
    
    
    int x, countC, indexF;
    boolean flagB, flagD, flagE;
    
    public int widthG, heightH, stepI, offsetJ, limitK, limitL, countN;
    
    protected boolean visible = false;
    public int[] xs, ys;
    public byte[][] frames = null;
    public byte[][] masks = null;
    
    public int speed, levelIndex;
    public int scrollX, scrollY;
    
    public int[] tileX = null;
    public int[] tileY = null;
    public int[] tileIds = null;
    
    public int score = 0;
    public int lives = 0;
    public int timer = 0;
    private int[][] layer;
    
    public boolean[] solidFlags = null;
    
    
    GameData(GameBoard board) {
    }
    
    static int[][] getLayer(GameData data) {
        return data.layer;
    }
    
    static void setLayer(GameData data, int[][] layer) {
        data.layer = layer;
    }
}
