/*
 * Drives the battle screen's panels: menus, prompts, labels, scrolling messages and a unit info
 * box, each picked by a kind code set in the constructor. A factory method sizes the panel, and
 * moveTo runs layout. Layout picks the start and resting points, adds the panel to the owner's
 * dialogs list and, for counted panels, raises owner.subState; setDismissed lowers it again. Each
 * frame, update steps a state machine (0 entering, 2 idle, 1 sliding out, 3 inactive), and paint
 * draws the frame and that kind's content.
 */
package sword;

import app.telvodor.AnimatedSprite;
import app.telvodor.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Popup {
	public BattleScreen owner;
	
	/**
	 * Current top-left corner in screen pixels; target is where the slide stops.
	 */
	public int[] position = new int[2];
	public int[] target = new int[2];
 	/**
 	 * state is 0 while entering, 1 while sliding out, 2 when idle and reading input, and 3 when
 	 * inactive, neither updated nor painted. frame drives the label's blink.
 	 */
 	public int state = 0, frame = 0;
	public byte kind = 0;
	/**
	 * When true, layout increments owner.subState and each setDismissed call decrements it.
	 */
	public boolean counted = false;
	
	/**
	 * autoClose lets action 2048 dismiss an idle panel and call owner.undoMove. acceptsInput
	 * decides whether select (action 16 or 1024) is read.
	 */
	public boolean autoClose = false, acceptsInput = true;
	
	public int width = 0, height = 0;
	
	public String[] lines;
	public int lineCount = 0;
	public int lineHeight = 0;
	
	/**
	 * Per-frame displacement; each frame it loses one step, so a slide starting at three steps
	 * stops on the third frame.
	 */
	public int[] speed = new int[] {0, 0};
	public int stepX = 0, stepY = 0;
	/**
	 * Entry direction: 0 pops in place, 4 slides from the left edge, 8 from the right, 1 from the
	 * top, 2 from the bottom.
	 */
	public byte mode = 0;
	
	public int selected = 0, padding = 0;
	
	public Unit shownUnit = null;
	public AnimatedSprite animation = null;
	public String text;
	/**
	 * timeout and elapsed are prompt frame counts. counter counts pop-in frames and scales the
	 * outline drawn in paint.
	 */
	public int timeout = 0, elapsed = 0, counter = 0;
	
	public TextBox list = null;
	public int scroll = 0;
	
	/**
	 * A menu with parent set ignores its input, and dismissing one linked panel can bring the
	 * other back in.
	 */
	public Popup parent, child;
	
	Font font = BattleScreen.font;
	
	/**
	 * The panel starts inactive and only appears once moveTo runs layout.
	 */
	public Popup(BattleScreen bs, byte kind) {
		state = 3;
		this.kind = kind;
		
		counted = true;
		autoClose = false;
		acceptsInput = true;
		
		this.font = BattleScreen.font;
		
		owner = bs;
		
		// Kind 5, the unit info box, is 40 by 36 until refresh; it is not counted and ignores
		// select.
		if (kind == 0) {
			autoClose = true;
			acceptsInput = true;
		}
		if (kind == 5) {
			width = 40;
			height = 36;
			counted = false;
			acceptsInput = false;
			autoClose = false;
		}
		if (kind == 9) {
			this.mode = 0;
			counted = true;
			autoClose = false;
			acceptsInput = true;
		}
		if (kind == 13) { //menu select
			counted = true;
			this.mode = 0;
			this.owner.selectionIcon.play(0, true);
			autoClose = false;
			acceptsInput = true;
		}
		if (kind == 15) { //choice menu
			counted = true;
			this.mode = 0;
			autoClose = false;
			acceptsInput = true;
		}
		if (kind == 17) { //label
			counted = true;
			this.mode = 0;
			autoClose = false;
			acceptsInput = true;
		}
		if (kind == 6) { //message
			counted = true;
			// createMessage overrides this top-edge default with mode 2.
			this.mode = 1;
			autoClose = false;
			acceptsInput = true;
		}
	}



	/**
	 * Builds a full-width panel two text lines tall plus 14 pixels of frame, wraps the string into
	 * a TextBox 35 pixels narrower, and slides it up from the bottom edge.
	 */
	public static Popup createMessage(BattleScreen bs, String s) {
		Popup menu = new Popup(bs, (byte)6);
		
		menu.font = BattleScreen.font;
		menu.padding = 4;
		menu.lineHeight = menu.font.getBaselinePosition() + menu.padding;
		
		menu.width = GameCanvas.screenWidth;
		
		menu.height = 2*menu.lineHeight + 14;
		
		menu.list = new TextBox(menu.width - 35, menu.height, 2);
		menu.list.wrap(s, menu.font);
		
		menu.moveTo((byte)2, 0, 0);
		
		return menu;
	}
	
	/**
	 * The returned panel has no lines or size and stays inactive until a caller sizes it and calls
	 * moveTo.
	 */
	public static Popup createHolder(BattleScreen bs, Popup parent) {
		return new Popup(bs, (byte)0);
	}
	
	
	public static Popup createMenu(BattleScreen battleScreen, String[] strings, Popup parent, boolean focus) {
		Popup menu = new Popup(battleScreen, (byte)13);
		
		menu.setLines(strings);
		
		// Example: a longest item of 60 pixels and three 16-pixel lines give 100 by 60 from
		// setLines, then 113 by 65 here.
		menu.width += 13;
		menu.height += 5;
		
		// With focus false the menu stays inactive until the caller calls moveTo.
		if (focus) menu.moveTo((byte)0, 0, 0);
		return menu;
	}	
	
	public static Popup createChoiceMenu(BattleScreen battleScreen) {
		Popup menu = new Popup(battleScreen, (byte)15);
		
		menu.setLines(new String[] {
			battleScreen.getText(17), battleScreen.getText(81),
			battleScreen.getText(18), battleScreen.getText(82)
		});
		
		menu.height += 4;
		menu.width -= 10;

		menu.moveTo((byte)0, 0, 0);
		
		return menu;
	}
	
	public static Popup createLabel(BattleScreen battleScreen, String s, String s2, int timeout) {
		Popup menu = new Popup(battleScreen, (byte)17);
		
		menu.text = s;
		menu.timeout = timeout;
		
		Font font = BattleScreen.font;
		menu.padding = 4;
		menu.lineHeight = font.getBaselinePosition() + menu.padding;
		
		// The width fits the string plus 28 pixels. layout places the label centred, 20 pixels
		// above the bottom edge.
		menu.width = 28 + font.stringWidth(s);
		menu.height = 16 + menu.lineHeight;
		
		menu.moveTo((byte)0, 0, 0);
		battleScreen.dialog = menu;

		return menu;
	}
	
	public static Popup createPrompt(BattleScreen bs, String s1, String s2, int timeout) {
		Popup menu = new Popup(bs, (byte)9);
		
		menu.timeout = timeout;
		
		Font font = BattleScreen.font;
		menu.padding = 4;
		menu.lineHeight = font.getBaselinePosition() + menu.padding;
		
		int stringLen = 20 + font.stringWidth(s1);
		
		// A string that fits on one row gets a snug one-line panel. Otherwise the panel spans the
		// screen less 8 pixels and is sized for seven lines.
		if (stringLen < GameCanvas.screenWidth - 8) {
			menu.width = stringLen;
			menu.height = 12 + menu.lineHeight;
			menu.list = new TextBox(menu.width - 4, 0, 7);
		} else {
			menu.width = GameCanvas.screenWidth - 8;
			menu.height = 32 + 7*menu.lineHeight;
			menu.list = new TextBox(menu.width - 16, 0, 7);
		}
		
		menu.list.wrap(s1, BattleScreen.font);
		
		// Two to six wrapped lines shrink the height to fit: three lines at lineHeight 16 give 25
		// + 48 = 73. A single line, or seven or more, keeps the height set above.
		if (menu.list.lines.size() < 7) {
			if (menu.list.lines.size() > 1)
				menu.height = 25 + menu.list.lines.size()*menu.lineHeight;
		}
		
		menu.moveTo((byte)0, 0, 0);
		// The scroll arrows loop only if both icons exist; update and paint repeat this null
		// check.
		if (menu.owner.menuIcon != null && menu.owner.endTurnIcon != null) {
			menu.owner.menuIcon.play(0, true);
			menu.owner.endTurnIcon.play(0, true);
		}
		bs.dialog = menu;

		return menu;
	}
	
	/**
	 * Only kind 5 reacts. It takes the unit under the cursor tile and widens to fit the unit's
	 * name or "100/100", whichever is wider. It then plays a copy() of the unit's sprite. With no
	 * unit the panel is 44 pixels wide.
	 */
	public void refresh() {
		if (kind == 5) {
			Unit unit = owner.getUnitAt(owner.cursorTile[0], owner.cursorTile[1]);
			
			if (unit != null) {
				int nameWidth = font.stringWidth(owner.getText(54+unit.kind));
				int healthWidth = font.stringWidth("100/100");
				int textWidth = nameWidth < healthWidth ? healthWidth : nameWidth;
				
				
				this.width = 61 + textWidth + 30;
				this.height = 45;
				shownUnit = unit;
				animation = unit.sprite.copy();
				animation.play(0, true);
			} else {
				shownUnit = unit;
				width = 8+12+24;
				height = 45;
			}
			
			//refresh position based on cursor
			if (this.mode == 4) {
				this.target[0] = this.position[0] = 0;
			} else this.target[0] = this.position[0] = GameCanvas.screenWidth - width;
		}
	}

	public void setLines(String[] l) {
		lines = l;
		lineCount = lines.length;
		
		int w = 0, i;
		for (i = 0; i < lines.length; i++) {
			int temp = font.stringWidth(lines[i]);
			if (temp > w) w = temp;
		}
		
		padding = 4;
		lineHeight = font.getBaselinePosition() + padding;
		
		// The width is the widest line plus 40 pixels. The height is 12 plus one lineHeight per
		// line, where lineHeight is the font baseline plus 4 pixels of padding.
		width = 14 + w + 8 + 18;
		height = (12 + (lineHeight)*lineCount);
	}
	
	public void moveTo(byte newMode, int x, int y) {
		this.mode = newMode;

		// layout may replace these starting values.
		this.position[0] = this.target[0] = x;
		this.position[1] = this.target[1] = y;
		
		layout();
	}
	
	private void layout() {
		if (counted) owner.subState++;
		
		if (kind == 5) {
			position[1] = GameCanvas.screenHeight - height;
		}
		
		// For kinds 0 and 5 the side follows the cursor. On a 160-pixel map, a cursor past 160/3*2
		// = 106 brings the panel in from the left (mode 4), and one below 53 brings it in from the
		// right (mode 8). In between, the given mode stays.
		if (kind == 0 || kind == 5) {
			if (owner.cursorPos[0] > owner.map.cellSize[0]*owner.map.tileSize[0]/3*2) mode = 4;
			if (owner.cursorPos[0] < owner.map.cellSize[0]*owner.map.tileSize[0]/3) mode = 8;
		}
		state = 0;

		// Starting with no motion keeps the panel still in modes without a case, such as 0.
		target[0] = position[0];
		target[1] = position[1];
		
		switch (mode) {
		case 4:
			position[0] = -width;
			target[0] = 0;
			break;
		case 8:
			position[0] = GameCanvas.screenWidth;
			target[0] = GameCanvas.screenWidth - width;
			break;
		case 1:
			position[1] = -height;
			target[1] = 0;
			break;
		case 2:
			position[1] = GameCanvas.screenHeight;
			target[1] = GameCanvas.screenHeight - height;
			break;
		}
		
		// Example for mode 4 with width 40: the panel goes from -40 to 0, so stepX = 80/9 = 8 and
		// the speed starts at 24. It moves 16, then 8, then 0, reaching -16, and the update then
		// snaps it to 0.
		stepX = (target[0] - position[0])*2/9;
		stepY = (target[1] - position[1])*2/9;
		speed[0] = stepX*3;
		speed[1] = stepY*3;
		
		// Centred kinds skip the slide and pop in at the screen centre; counter restarts so the
		// outline grows again.
		if (kind == 13 || kind == 9 || kind == 15) {
			counter = 0;
			position[0] = target[0] = (GameCanvas.screenWidth - width)/2;
			position[1] = target[1] = (GameCanvas.screenHeight - height)/2;
		}
		if (kind == 17) {
			position[0] = target[0] = (GameCanvas.screenWidth - width)/2;
			position[1] = target[1] = GameCanvas.screenHeight - 20 - height;
		}
		// The contains check stops repeated moveTo calls from adding duplicates.
		if (!owner.dialogs.contains(this)) owner.dialogs.addElement(this);
	}
	
	/**
	 * Closes the panel at once, or else starts the exit slide from the resting spot, where the speed
	 * reverses from zero back past the entry edge.
	 */
	public void setDismissed(boolean immediately) {
		if (counted) owner.subState--;
		if (immediately) {
			state = 3;
			
			// Closing a prompt clears the script's reference to it and brings in its child.
			if (kind == 9) {
				if (owner.script != null) owner.script.prompt = null;
				if (child != null) child.moveTo((byte)0, 0, 0);
			}
			// A submenu restores its parent. A top menu releases its child so the child reads
			// input, popping it in place if it is a menu, or otherwise sliding it in from the
			// right at y 24.
			if (kind == 13) {
				if (parent != null) parent.moveTo((byte)0, 0, 0);
				else if (child != null) {
					child.parent = null;
					if (child.kind == 13) child.moveTo((byte)0, 0, 0);
					else child.moveTo((byte)8, 0, 24);
				}
			}
			
			owner.dialogs.removeElement(this);
		} else {
			state = 1; //moving
			position[0] = target[0];
			position[1] = target[1];
			
			speed[0] = speed[1] = 0;
			
		}
	}
	/**
	 * True when the cursor enters the map third on the panel's side: a right-hand panel (mode 8)
	 * meets a cursor beyond two-thirds, and a left-hand panel (mode 4) one below a third.
	 */
	public boolean isSlidOff() {
		return mode == 8 && owner.cursorPos[0] > owner.map.cellSize[0]*owner.map.tileSize[0]/3*2
			|| mode == 4 && owner.cursorPos[0] < owner.map.cellSize[0]*owner.map.tileSize[0]/3;
	}
	
	public void update() {
		if (state == 3) return;
		
		// slide out of the cursor's way
		if (kind == 5 && isSlidOff() && state != 1) {
			// The state check stops the exit from restarting every frame.
			setDismissed(false);
		}
		
		boolean selectTapped = acceptsInput ?
				(owner.canvas.isActionPressed(16) || owner.canvas.isActionPressed(1024)) : false;
		
		switch (state) {
		case 1: //moving
			// Speed grows one step per frame away from the resting spot. With step 8, a 40-wide
			// panel at 0 moves -8, -16 and -24, ending at -48, past its edge.
			speed[0] -= stepX;
			speed[1] -= stepY;
			position[0] += speed[0];
			position[1] += speed[1];
			if ((position[0] > -width && position[0] < GameCanvas.screenWidth &&
				position[1] > -height && position[1] < GameCanvas.screenHeight)) {
				
			} else {
				// once off screen, remove
				position[0] = target[0];
				position[1] = target[1];
				
				state = 3;
				owner.dialogs.removeElement(this);
				return;
			}
			
			break;
			
		case 0: //coming in
			// Centred kinds wait until counter reaches 4 while paint grows the outline, then go
			// idle.
			if (kind == 13 || kind == 9 || kind == 15 || kind == 17) {
				counter++;
				if (counter > 3) {
					state = 2;
				}
			} else {
				speed[0] -= stepX;
				speed[1] -= stepY;
				position[0] += speed[0];
				position[1] += speed[1];
				
				//on last frame
				if ((mode == 4 && speed[0] == 0) ||
					(mode == 8 && speed[0] == 0) ||
					(mode == 1 && speed[1] == 0) ||
					(mode == 2 && speed[1] == 0)) {
						position[0] = target[0];
						position[1] = target[1];
						
						state = 2;
				}
			}
			
			break;
			
		case 2: //idle
			// The selection icon advances for every idle panel, not only menus.
			owner.selectionIcon.advance();
			if (kind == 9) {
				if (owner.menuIcon != null && owner.endTurnIcon != null) {
					owner.menuIcon.advance();
					owner.endTurnIcon.advance();
				}
				this.elapsed++;
				
				// Action 2 scrolls only while more lines remain than fit on a page; action 1
				// scrolls back no further than the first line.
				if (owner.canvas.isActionPressed(2) && list.lines.size()-scroll > list.linesPerPage) {
					scroll++;
				}
				if (owner.canvas.isActionPressed(1) && scroll > 0) {
					scroll--;
				}
				
				// A negative timeout waits for select, a positive one closes after that many idle
				// frames, and zero never closes here.
				if ((timeout < 0 && selectTapped) || (elapsed > timeout && timeout > 0)) {
					setDismissed(true);
					owner.dialog = null;
				}
			}
			else if (kind == 0) {
				// A menu with a parent attached stays frozen until that link is cleared.
				if (parent != null) break;
				if (owner.canvas.isActionPressed(1)) {
					selected--;
					// The selection wraps: with 4 lines, stepping back from 0 gives -1, which
					// becomes 3.
					if (selected < 0) selected = lineCount-1;
				}
				if (owner.canvas.isActionPressed(2)) {
					selected++;
					if (selected >= lineCount) selected = 0;
				}
				if (selectTapped) {
					// update stops here for this frame, skipping the autoClose check.
					owner.onMenuItem(0, lines[selected], this);
					return;
				}
			}
			else if (kind == 13) {
				if (parent != null) break;
				if (owner.canvas.isActionPressed(1)) {
					selected--;
					if (selected < 0) selected = lineCount-1;
				}
				if (owner.canvas.isActionPressed(2)) {
					selected++;
					if (selected >= lineCount) selected = 0;
				}
				if (selectTapped) {
					owner.onMenuItem(0, lines[selected], this);
					return;
				}
			} else if (kind == 6) {
				// Any action advances one line; after the last line the message closes at once.
				if (owner.canvas.pressedActions != 0) {
					scroll += 1;
					if (scroll >= list.lines.size()) {
						setDismissed(true);
					}
				}
			} else if (kind == 15) {
				if (selectTapped) {
					setDismissed(true);
				}
			} else if (kind == 17) {
				frame++;
				if (frame >= 16) {
					frame = 0;
				}
				if (owner.canvas.pressedActions != 0) {
					setDismissed(true);
					owner.dialog = null;
				}
			}
			break;
		}
		
		if (state == 2) {
			if (owner.canvas.isActionPressed(2048) && autoClose) {
				setDismissed(true);
				owner.undoMove();
			}
		}
	}
	
	public void paint(Graphics g) {
		if (state == 3) return;

		g.setFont(font);
		
		// During entry or exit in mode 0, only a white outline is drawn, centred on the resting
		// spot. Its size is counter/3 of the panel: counter 0 to 3 gives nothing, a third,
		// two-thirds, then full size.
		if (mode == 0 && (state == 0 || state == 1)) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xffffff);
			
			int w = width*counter/3, h = height*counter/3;
			g.drawRect(target[0] + (width - w)/2,
				target[1] + (height - h)/2, w, h);
			
			return;
		}
		
		BattleView.drawPanel(position[0], position[1], width, height, g, BattleScreen.frameSheet, 0xc0c0c0c0);
		
		if (kind == 5) {
			// The tile strip is clipped to a single tile and shifted by cursorIndex tiles, so the
			// tile at that index shows.
			g.setClip(position[0] + 8 + 2 - 2, GameCanvas.screenHeight - height + 8,
				owner.map.tileSize[0], owner.map.tileSize[1]);
			g.drawImage(owner.map.tileImage, position[0] + 8 + 2 - owner.cursorIndex*owner.map.tileSize[0] - 2,
				GameCanvas.screenHeight - height + 8, Graphics.TOP | Graphics.LEFT);
			owner.hudSheet.drawDigit(1, position[0] + 8 + 5 - 6, GameCanvas.screenHeight - height + 10+6, g);

			// A cursorIndex of 0 or 2 draws that number; any other index draws 1.
			if (owner.cursorIndex == 0) BattleView.drawNumber(0, position[0] + 10 + 16, GameCanvas.screenHeight - height + 22, g, 0, owner.paletteSheet);
			else if (owner.cursorIndex == 2) BattleView.drawNumber(2, position[0] + 10 + 16, GameCanvas.screenHeight - height + 22, g, 0, owner.paletteSheet);
			else BattleView.drawNumber(1, position[0] + 10 + 16, GameCanvas.screenHeight - height + 22, g, 0, owner.paletteSheet);
			
			if (shownUnit != null) {
				animation.paint(g, position[0] + 8 + 28 + 5, position[1] + 8);

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0x000000);
				
				g.drawString(owner.getText(54+shownUnit.kind), position[0] + 68 + 5, position[1] + 7, Graphics.TOP | Graphics.LEFT);
				
				// Health is drawn beside a palette glyph and a fixed 100, the width refresh
				// reserved with "100/100".
				BattleView.drawNumber(shownUnit.health, position[0] + 68 + 5, position[1] + 25 + 2, g, 0, owner.paletteSheet);
				owner.paletteSheet.drawDigit(0xa, position[0] + 68 + 27, position[1] + 25 + 2, g);
				
				BattleView.drawNumber(100, position[0] + 68 + 5 + 30, position[1] + 25 + 2, g, 0, owner.paletteSheet);
			}
		}

		// Content other than the unit box appears only once the panel is idle.
		if (state == 2) {
		if (kind == 0 || kind == 13) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < lines.length; i++) {
				g.setColor(0x000000);
				g.drawString(lines[i], position[0] + 28,
					position[1] + i*lineHeight + 8, Graphics.TOP | Graphics.LEFT);
			}
			
			owner.selectionIcon.paint(g, position[0] + 10, position[1] + selected*lineHeight + 14);
		}
		if (kind == 9) {
			list.color = 0x000000;
			list.paintLines(scroll, g, position[0] + 12, position[1] + 2 + 4, padding);
			
			if (owner.menuIcon != null && owner.endTurnIcon != null) {
				// Arrows appear only where more text lies: at the top once scrolled, and at the
				// bottom while lines remain below the page.
				if (scroll > 0) owner.endTurnIcon.paint(g, position[0] + width/2, position[1] + 2);
				
				if (list.lines.size()-scroll > list.linesPerPage)
					owner.menuIcon.paint(g, position[0] + width/2, position[1] + height-2);
			}
		}
		if (kind == 15) {
			for (int i = 0; i < lines.length; i++) {
				g.setColor(0x000000);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawString(lines[i], position[0] + 12, position[1] + i*lineHeight + 6, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if (kind == 6) {
			list.color = 0x000000;
			list.paintLines(scroll, g, position[0] + 12, position[1] + 2 + 4, padding);
			
			owner.menuIcon.paint(g, GameCanvas.screenWidth - 15 - 2, GameCanvas.screenHeight-8);
		}
		
		if (kind == 17) {
			// Text shows in frames 0 to 7 of each 16-frame cycle, so it blinks. It is drawn black,
			// then white one pixel up and left, which gives a shadow.
			if (frame % 16 < 8) {
				int w = font.stringWidth(text);
				int h = font.getHeight();
				
				int x = position[0] + (width - w)/2;
				int y = position[1] + (height - h)/2 + 2;
				
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				
				g.setColor(0x000000);
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(text, x-1, y-1, Graphics.TOP | Graphics.LEFT);
			}
		}
		}
	}
}
