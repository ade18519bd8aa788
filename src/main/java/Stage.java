import ui.tilemap.Animation;
import ui.tilemap.TileMap;

/**
 * Holds the board backgrounds, the sprite animations and the two level tables. MenuScreen loads
 * them once and passes them to every GameScreen.
 */
public class Stage {
    public TileMap[] boardBackgrounds;

    public Animation sprite1;
    public Animation spriteG;
    public Animation spriteSp;
    public Animation spriteR;
    public Animation spriteGp;
    public Animation spriteCl;
    public Animation spriteO;
    public Animation spriteMl;
    public Animation spriteMr;
    public Animation spriteMo;
    public Animation spriteN;
    public Animation spriteH;
    public Animation spriteSh;
    public Animation spriteBu;

    public int[][] levelCells;
    public int[][] levelSettings;
}
