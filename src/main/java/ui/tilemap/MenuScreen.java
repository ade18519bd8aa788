package ui.tilemap;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import io.Record;

public class MenuScreen extends Game {

	Game parent;

	/**
	 * The container for all the menu items.
	 */
	Container layer;

	/**
	 * The compound gadget that draws the viewable menu items.
	 */
	Widget view;

	/**
	 * Position at which the menu is drawn.
	 */
	int originX;
	int originY;

	/**
	 * Customizable width and height for the viewable items.
	 */
	int itemWidth;
	int itemHeight;

	/**
	 * Current scroll pane position.
	 */
	int scrollX;
	int scrollY;

	Widget upArrow;
	Widget downArrow;

	/**
	 * Small amount of animation for the arrows.
	 */
	int frame;

	/**
	 * Commands added to the view's form for the primary and secondary labels.
	 */
	Command selectCommand;
	Command backCommand;

	TileMap map;

	/**
	 * The item that the player has currently selected, or -1.
	 */
	volatile int selected;

	/**
	 * 0 if none, 1 if completed, 2 if the primary action was chosen, 3 if the secondary action was chosen.
	 */
	volatile int result;

	public MenuScreen(int originX, int originY, TileMap mp, String path, ProgressBar progress) throws IOException {
		this.originX = originX;
		this.originY = originY;

		layer = new Container();
		layer.addChild(view = Widget.load(mp, path, progress));
		selected = -1;
	}

	public void setParent(Game parent) {
		this.parent = parent;
	}

	public void setLayer(TileMap mp) {
		layer.setMap(mp);
	}

	/**
	 * Creates arrow gadgets at the top right and bottom right,
	 * and sets the size of the viewable items.
	 */
	public void layoutArrows(int itemWidth, int itemHeight, Animation style, int upward, int downward) {
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;

		if (style != null) {
			(upArrow = new Widget()).setAnimation(style);
			upArrow.setFrame(upward);
			upArrow.setPosition(itemWidth - style.getFrameWidth(upward) - 4, 4);
			upArrow.setVisible(false);

			(downArrow = new Widget()).setAnimation(style);
			downArrow.setFrame(downward);
			downArrow.setPosition(itemWidth - style.getFrameWidth(downward) - 4, itemHeight - style.getFrameHeight(downward) - 4);

			layer.insertChild(upArrow, 0);
			layer.insertChild(downArrow, 1);
		}
	}

	/**
	 * Blocks until the screen is closed; returns true if it was completed.
	 */
	public boolean showAndWait() throws Exception {
		push(this);
		// Push blocks until the screen closes; result 1 means completed.
		return result == 1;
	}

	/**
	 * Blocks until an item is selected.
	 */
	public int select() throws Exception {
		if (selected == -1) {
			moveSelection(1);
		} else {
			// A previous selection is activated again instead of being moved.
			view.activate((Widget) view.registry.elementAt(selected));
		}
		push(this);
		return selected;
	}

	/**
	 * Changes the text of the view's item at the given index; a null text only reads it.
	 */
	public String itemText(int index, String text) {
		return ((Widget) view.getChild(index)).text(text);
	}

	/**
	 * Fills the label widgets of the view, starting at the given index, with the fields of each record.
	 * The fields of the given record get the selected color.
	 */
	public void bindLabels(int index, Record[] records, Record r) {
		for (int i = 0; i < records.length; i++) {
			final Record record = records[i];
			String label;

			for (int field = 0; (label = record.getField(field)) != null; field++) {
				Widget widget;

				// Skips to the next label widget
				do {
					// Each field takes the next label widget, and the index carries on across
					// records.
					widget = (Widget) view.getChild(index++);
				} while (widget.type != 2);
				widget.texts = new String[]{label};
				widget.foregroundColor = record == r ? widget.selectedForegroundColor : widget.normalForegroundColor;
			}
		}
	}

	private void moveSelection(int delta) {
		view.activate((Widget) view.registry.elementAt(selected = wrapIndex(selected, delta, view.registry.size())));
	}

	/**
	 * Returns the screen that shows the menu: the view's form if it has one, else the canvas.
	 */
	public Displayable getDisplayable() {
		// 0x8000 marks a view shown as a form
		if ((view.flags & 0x8000) != 0) {
			return (Form) view.item;
		}
		return canvas;
	}

	/**
	 * Changes the title and/or footer of the item view.
	 * The primary command is used to "select" and the secondary command is used to "cancel".
	 */
	public void setTitle(String title, String footer) {
		if (title != null) {
			// Null leaves the title unchanged, and an empty string clears it.
			view.title = title.length() != 0 ? title : null;
		}
		if (footer != null) {
			view.footer = footer.length() != 0 ? footer : null;
		}
	}

	protected void show() {
		resetKeys();

		// Clears the result flag
		result = 0;

		// Starts at the top
		scrollY = 0;
		scrollX = 0;
		name = view.title != null && view.title.length() != 0 ? view.title : null;
		subtitle = view.footer != null && view.footer.length() != 0 ? view.footer : null;

		if ((view.flags & 0x8000) != 0) {
			final Form form = (Form) view.item;

			// Old commands are removed first so that showing the screen again never adds
			// duplicates.
			if (selectCommand != null)
				form.removeCommand(selectCommand);
			if (backCommand != null)
				form.removeCommand(backCommand);
			selectCommand = null;
			backCommand = null;

			if (name != null) {
				form.addCommand(selectCommand = new Command(name, Command.OK, 1));
			}
			if (subtitle != null) {
				form.addCommand(backCommand = new Command(subtitle, Command.CANCEL, 2));
			}
			form.setCommandListener(this);
			display.setCurrent(form);
		} else {
			super.show();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// Any command other than the ok or select command counts as the secondary action.
		result = command == okCommand || command == selectCommand ? 2 : 3;
	}

	public void paint(Graphics g) {
		if ((view.flags & 0x8000) == 0) {
			if (parent != null) {
				// The parent is painted first so the menu draws over it.
				parent.paint(g);
			}
			layer.paintChildren(g, originX, originY);
		}
	}

	protected Game nextState() throws Exception {
		// This starts true so that the first pass always redraws.
		boolean changed = true;

		for (; ; ) {
			if (gameAction == Canvas.FIRE) {
				result = 1;
				break;
			}
			switch (keyCode) {
				// Soft keys
				case GameCanvas.KEY_SOFTKEY2:
					result = 3;
					break;
				case GameCanvas.KEY_SOFTKEY1:
					result = 2;
					break;
				default:
					// With selectable items the keys move the selection. Otherwise they scroll one
					// item at a time within the view's size.
					if (view.registry.size() > 0) {
						switch (gameAction) {
							case Canvas.UP:
							case Canvas.LEFT:
								moveSelection(-1);
								changed = true;
								break;
							case Canvas.RIGHT:
							case Canvas.DOWN:
								moveSelection(1);
								changed = true;
								break;
						}
					} else {
						switch (gameAction) {
							case Canvas.UP:
								if (scrollY > 0) {
									scrollY -= itemHeight;
									changed = true;
								}
								break;
							case Canvas.LEFT:
								if (scrollX > 0) {
									scrollX -= itemWidth;
									changed = true;
								}
								break;
							case Canvas.RIGHT:
								if (scrollX < view.width - itemWidth) {
									scrollX += itemWidth;
									changed = true;
								}
								break;
							case Canvas.DOWN:
								if (scrollY < view.height - itemHeight) {
									scrollY += itemHeight;
									changed = true;
								}
								break;
						}
					}
					break;
			}
			if (upArrow != null && downArrow != null) {
				// The frame cycles 0 to 3 and the arrows show only in frames 0 and 1, so they
				// blink. The up arrow hides at the top and the down arrow at the bottom.
				frame = ++frame % 4;
				if (upArrow != null) {
					upArrow.setVisible(frame < 2 && scrollY != 0);
					changed = true;
				}
				if (downArrow != null) {
					downArrow.setVisible(frame < 2 && scrollY != view.height - itemHeight);
					changed = true;
				}
			}
			// The view is clipped to the current scroll window on every pass.
			view.setBounds(scrollX, scrollY, itemWidth, itemHeight);
			resetKeys();

			// Result 2 is accepted only when a primary label exists and becomes 1, so showAndWait
			// reports completion. Result 3 needs a footer and clears the selection, so select
			// returns -1.
			switch (result) {
				case 1:
					view.activate(null);
					return null;
				case 2:
					if (name == null) {
						break;
					}
					result = 1;
					view.activate(null);
					return null;
				case 3:
					if (subtitle == null) {
						break;
					}
					selected = -1;
					view.activate(null);
					return null;
			}
			// A form view draws itself, so the loop only polls every 150 ms for a command result.
			if ((view.flags & 0x8000) != 0) {
				sleep(150L);
				continue;
			}
			// Refreshes the overlay too when it is another menu
			if (overlay instanceof MenuScreen) {
				changed |= ((MenuScreen) overlay).view.animate();
			}
			if (changed |= view.animate()) {
				// A false tick ends the loop, and the view is then deactivated below.
				if (!tick(150L)) {
					break;
				}
				changed = false;
			} else {
				sleep(150L);
			}
		}

		view.activate(null);
		return null;
	}

}
