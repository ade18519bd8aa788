/*
 * Builds menu widgets by id: each MenuIds constant indexes widgetNames, so the two lists must stay
 * in the same order. Without a layer, the "tau" tile map is loaded again on every call.
 */
import ui.tilemap.Animation;
import ui.tilemap.ProgressBar;
import ui.tilemap.TileMap;

import java.io.IOException;

public class Screens {
	public static class MenuIds {
		public static final int MENU      = 0;
		public static final int ROLE      = 1;
		public static final int EXIT      = 2;
		public static final int UPLOAD    = 3;
		public static final int RANK      = 4;
		public static final int HELP      = 5;
		public static final int ENTER     = 6;
		public static final int MSG       = 7;
		public static final int LL        = 8;
		public static final int WEA       = 9;
		public static final int WEEPAGE = 10;
	}
	static final String[] widgetNames = {  "wcMenu", "wcRole", "wcExtit", "wcUpload", "wcRank", "wcHelp", "wcEnter", "wcMsg", "wcLL", "wea",          "weepage" };

	public static ui.tilemap.MenuScreen createWidget(int id, TileMap layer, ProgressBar pb) throws IOException {
		ui.tilemap.MenuScreen w;

		if (layer == null)
			layer = TileMap.load("tau", pb);
		// Only the help widget gets arrows, drawn with the "afhb" animation from the same layer.
		if (id == MenuIds.HELP) {
			w = new ui.tilemap.MenuScreen(4, -2, layer, widgetNames[id], pb);
			w.layoutArrows(120, 132, Animation.load(layer, "afhb", null), 0, 1);
		}
		else
			w = new ui.tilemap.MenuScreen(4, -2, layer, widgetNames[id], pb);
		return w;
	}

	private Screens() { }
}
