import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Menu of icons laid out two per row below the title; with an odd item count the last icon sits
 * alone, centred, in the last row.
 */
public final class IconMenuScreen extends TitledScreen {

	/** The menu items' titles */
	private String[] labels;
	
	/** Shared icon image for going into focus */
	private Image backdrop;
	
	/** Each menu item's icon image */
	private Image[] icons;
	
	/** Region for each item icon */
	private int[][] iconPositions;

	/** Currently selected index */
	public int selectedIndex = 0;
	
	/** Row count */
	private int rowCount;
	
	/** Flag whether the number of items is odd */
	private boolean oddCount;
	
	/** Menu command listener */
	private CommandListener commandListener;
	
	private Command command;


	/**
	 * Craete a menu screen with the <code>items</code>' labels and each
	 * item's corresponding image resource names <code>icons</code>. The
	 * shared icon image resource <code>focus</code> indicates which item
	 * is currently focused.
	 * 
	 * @param display the display
	 * @param items the menu items' labels
	 * @param icons the image resource names for menu items
	 * @param focus the focus image resource name
	 * @param owner the menu owner
	 */
	public IconMenuScreen(Display display, String[] items, String[] icons,
				   String focus, CommandHandler owner) throws IOException {
		super(null, display);
		
		// At least two items are needed to fill the first row.
		if (items.length < 2)
			throw new IllegalArgumentException("Number of menu items must" +
					" be 2 or more");

		if (items.length != icons.length)
			throw new IllegalArgumentException("Number of menu items must" +
					" be equal number of icons");
		this.labels = items;
		
		// load item icons
		this.icons = new Image[icons.length];
		for (int i = 0; i < icons.length; i++) {
			this.icons[i] = Image.createImage(icons[i]);
		}
		
		this.backdrop = Image.createImage(focus);
		
		// calculate icon item region 
		this.iconPositions = new int[icons.length][2];
		this.oddCount = (items.length % 2 == 1);
		// Rows of two, rounded up, e.g. 5 items give 3 rows.
		this.rowCount = items.length / 2 +
				(this.oddCount ? 1 : 0);
		// The first icon's size is used for every cell, so all icons are expected to share it.
		int iconHeight = this.icons[0].getHeight();
		int iconWidth  = this.icons[0].getWidth();
		// Width left after two icons is split into three equal gaps: left, middle and right. E.g.
		// width 176, icon 48: (176 - 96) / 3 = 26.
		int xGap = (screenWidth - (iconWidth << 1)) / 3;
		// Height below the title is shared by rowCount + 1 gaps, one above each row and one below
		// the last.
		int yGap = (screenHeight - titleImage.getHeight() -
				iconHeight * this.rowCount) / (this.rowCount + 1);
		
		if (this.oddCount) {
			iconPositions[iconPositions.length - 1][0] = screenWidth / 2;
			iconPositions[iconPositions.length - 1][1] = titleImage.getHeight() +
							(this.rowCount - 1) * (iconHeight + yGap) + 
									yGap + (iconHeight / 2);
		}
		
		int k = 0;
		// Pairs fill each row left then right; stored positions are icon centres, matching the
		// HCENTER | VCENTER anchor.
		for (int i = 0; i < iconPositions.length / 2; i++) {
			int y = titleImage.getHeight() +
					i * (iconHeight + yGap) + yGap +
						(iconHeight / 2);
			
			for (int j = 0; j < 2; j++) {
				iconPositions[k][0] = j * (iconWidth + xGap) +
						xGap + (iconWidth / 2);
				iconPositions[k][1] = y;
				k++;
			}
		}
	}


	protected final void paint(Graphics g) {
		// The title always shows the label of the selected item.
		title = labels[selectedIndex];
		super.paint(g);
		
		// draw menu icon items
		g.drawImage(backdrop, iconPositions[selectedIndex][0],
				iconPositions[selectedIndex][1],
					Graphics.HCENTER | Graphics.VCENTER);
		
		// Icons are drawn after the backdrop so they appear on top of it.
		for (int i = 0; i < iconPositions.length; i++) {
			g.drawImage(icons[i], iconPositions[i][0],
					iconPositions[i][1],
						Graphics.HCENTER | Graphics.VCENTER);
		} 
		
		if (command != null) {
			g.drawString(command.getLabel(), screenWidth, screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	public final void setCommandListener(CommandListener cl) {
		this.commandListener = cl;
	}
	
	public final void addCommand(Command cmd) {
		// Only one command is kept; a later call replaces the earlier one.
		this.command = cmd;
	}

	protected final void keyPressed(int keyCode) {
		// Negative codes move the selection by one item or by one row of two; each move is bounded
		// by the item count.
		switch (keyCode) {
			case -3: {
				if(selectedIndex > 0) {
					selectedIndex--;
				}
				repaint();
				break;
			}
			case -4: {
				if(selectedIndex < labels.length - 1) {
					selectedIndex++;
				}
				repaint();
				break;
			}
			case -1: {
				if (selectedIndex > 1) {
					selectedIndex -= 2;
				}
				repaint();
				break;
			}
			case -2: { 
				// With an odd count, moving down from the last full row jumps to the centred last
				// item. E.g. 5 items: index 2 or 3 goes to 4.
				if (oddCount && selectedIndex + 3 >= labels.length) {
					if (selectedIndex != labels.length - 1) {
						selectedIndex = labels.length - 1;
					}
				} else if (selectedIndex + 2 < labels.length) {
					selectedIndex += 2;
				}
				repaint();
				break;
			}
			case '9': {
				display.setCurrent(null);
				break;
			}
			
			// -- callback invokers --
			case -5:
			case '5': {
				if (commandListener != null) {
					commandListener.commandAction(
							List.SELECT_COMMAND, this);
				}
				break;
			}
			
			// event trigger
			case -7:
			case '#': {
				if (commandListener != null) {
					// Passes the command set by addCommand, which is null if none was added.
					commandListener.commandAction(command, this);
				}
				break;
			}
		}
	}	
}
