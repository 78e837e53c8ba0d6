/*
 * Holds one menu in static fields and draws it inside a clipped viewport. applyMenu, reached
 * through setMenu, stores items, icons, colours and layout, preloads icon sprites, selects the
 * first non-null item and for vertical menus centres the list through scrollPos. When flag 2 is
 * set, paint shows only the selected item with left and right arrows. Otherwise it lists every
 * non-null item in focus, hover, mark or normal colour and moves scrollPos by half an item per
 * call until the selected item is in view. Flag 1 centres text and icons horizontally, and null
 * entries take no space.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu
{
	public static int arrowShadowG;
	public static int hoverR;
	public static int arrowShadowB;
	public static int normalR;
	public static int scrollY;
	public static Font font;
	public static int scrollPos;
	public static int focusG;
	public static boolean showArrows;
	public static int flags;
	public static int arrowSize;
	public static int viewHeight;
	public static int lineSpacing;
	public static int markR;
	public static int markB;
	public static int hoverB;
	public static int arrowR;
	public static int arrowB;
	public static String[] items;
	public static int viewX;
	public static int gap;
	public static int hoverG;
	public static int viewY;
	public static short[] leftIcons;
	public static short[] rightIcons;
	public static int viewWidth;
	public static int textStyle;
	public static int arrowG;
	public static int selectedIndex;
	public static int normalB;
	public static int focusB;
	public static int markG;
	public static int hoverIndex;
	public static short markIcon;
	public static int arrowShadowR;
	public static int focusR;
	public static int normalG;
	public static boolean[] marked;

	public static void setFocusColor(int r, int g, int b)
	{
		focusR = r;
		focusG = g;
		focusB = b;
	}

	/**
	 * Row pitch for each drawn item: font height plus lineSpacing.
	 */
	private static int getItemHeight()
	{
		return GameUtils.getFontHeight(font) + lineSpacing;
	}

	/**
	 * Fills a triangle one line per step, each line one pixel wider on both sides, with its tip at
	 * (x, y): direction 0 points up, 1 down, 2 left and 3 right.
	 */
	private static void drawArrow(Graphics g, int x, int y, int arrowSize, int direction)
	{
		for (int i = 0; i < arrowSize; i++)
		{
			switch (direction)
			{
				case 0:
					g.drawLine(x - i, y + i, x + i, y + i);
					break;

				case 1:
					g.drawLine(x - i, y - i, x + i, y - i);
					break;

				case 2:
					g.drawLine(x + i, y - i, x + i, y + i);
					break;

				case 3:
					g.drawLine(x - i, y - i, x - i, y + i);
					break;

				default:
					break;
			}
		}
	}

	public static void paint(Graphics g)
	{
		boolean horizontal = (flags & 2) != 0;
		boolean centered_icons = (flags & 1) != 0;
		// The caller's clip is saved here and restored at the end, so the menu's clip does not
		// leak.
		int old_clip_x = g.getClipX();
		int old_clip_y = g.getClipY();
		int old_clip_w = g.getClipWidth();
		int old_clip_h = g.getClipHeight();
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		int _y = viewY + scrollY;

		if (horizontal)
		{
			String item = items[selectedIndex];
			int item_w = GameUtils.getStringWidth(font, item);
			int item_h = getItemHeight();
			int _center = viewX + viewWidth / 2;
			int right_text_x;
			int left_text_x;

			if (centered_icons)
			{
				if (leftIcons != null)
					GameUtils.drawSprite(g, leftIcons[selectedIndex], _center, _y + (GameUtils.getFontHeight(g.getFont()) >> 1));

				GameUtils.drawCenteredString(g, item, _center, _y, normalR, normalG, normalB, textStyle);
				// left_text_x starts at the text's left edge, then moves left by arrowSize + gap.
				// For example, viewX 0, viewWidth 100, text width 40 and gap 4 give text from 30
				// and a right arrow base at 74.
				right_text_x = (left_text_x = viewX + ((viewWidth - item_w) >> 1)) + item_w + gap;
				left_text_x -= arrowSize + gap;
			}

			else
			{
				int text_x = viewX + arrowSize + gap;

				if (leftIcons != null)
					GameUtils.drawSprite(g, leftIcons[selectedIndex], text_x, _y + (GameUtils.getFontHeight(g.getFont()) >> 1));

				GameUtils.drawOutlinedString(g, item, text_x, _y, normalR, normalG, normalB, textStyle);
				left_text_x = viewX;
				right_text_x = viewX + arrowSize + item_w + (gap << 1);
			}

			if (showArrows)
			{
				boolean left = false;
				boolean right = false;

				// Searches for any non-null item before the selected one, so an arrow appears only
				// when there is something to move to.
				for (int i = selectedIndex; i > 0; )
				{
					if (--i >= 0 && items[i] != null)
					{
						left = true;
						break;
					}
				}

				for (int i = selectedIndex; i < items.length - 1; )
				{
					if (++i <= items.length - 1 && items[i] != null)
					{
						right = true;
						break;
					}
				}

				// Arrow rows are placed from viewY and the item height, for example 11 px below
				// viewY when the item height is 16 and arrowSize is 5.
				int center_y = viewY + (item_h - arrowSize);

				if (left)
				{
					GameUtils.setRgb(g, arrowR, arrowG, arrowB);
					drawArrow(g, left_text_x, center_y, arrowSize, 2);
					GameUtils.setRgb(g, arrowShadowR, arrowShadowG, arrowShadowB);
					// A triangle two pixels smaller, shifted one pixel inward, is drawn over the
					// first in the shadow colour.
					drawArrow(g, left_text_x + 1, center_y, arrowSize - 2, 2);
				}

				if (right)
				{
					GameUtils.setRgb(g, arrowR, arrowG, arrowB);
					drawArrow(g, right_text_x + arrowSize, center_y, arrowSize, 3);
					GameUtils.setRgb(g, arrowShadowR, arrowShadowG, arrowShadowB);
					drawArrow(g, right_text_x + arrowSize - 1, center_y, arrowSize - 2, 3);
				}
			}
		}

		else
		{
			// scrollPos shifts the whole list; it may be negative when the list has scrolled up.
			_y += scrollPos;
			// 1 when the selected item lies above the view, 2 when it lies below
			int scroll_dir = 0;
			boolean show_down_arrow = false;
			int col_r;
			int col_g;
			int col_b;
			int item_h = getItemHeight();
			int i = 0;
			int num_items = items.length;
			g.setFont(font);

			for (; i < num_items; i++)
			{
				// The selected item takes its sprite from leftIcons and every other item takes it
				// from rightIcons.
				short item_sprite = -1;

				if (i == selectedIndex)
				{
					if (leftIcons != null)
						item_sprite = leftIcons[i];
				}

				else
				{
					if (rightIcons != null)
						item_sprite = rightIcons[i];
				}

				String item;

				if ((item = items[i]) != null)
				{
					if (i == selectedIndex)
					{
						col_r = focusR;
						col_g = focusG;
						col_b = focusB;

						// Only the selected item's position decides scrolling: scroll_dir 1 when
						// it sits above the view, 2 when it reaches past the bottom.
						if (_y < viewY + scrollY)
							scroll_dir = 1;

						else if (_y >= viewY + viewHeight - item_h)
							scroll_dir = 2;
					}

					else
					{
						// Any unselected item reaching past the bottom edge requests the down
						// arrow.
						if (_y >= viewY + viewHeight - item_h)
							show_down_arrow = true;

						if (i == hoverIndex)
						{
							col_r = hoverR;
							col_g = hoverG;
							col_b = hoverB;
						}

						else
						{
							col_r = normalR;
							col_g = normalG;
							col_b = normalB;
						}
					}

					// The mark colour overrides the focus and hover colours.
					if (marked != null && marked[i])
					{
						col_r = markR;
						col_g = markG;
						col_b = markB;
					}

					if (centered_icons)
					{
						int center = viewX + viewWidth / 2;

						if (item_sprite >= 0)
							GameUtils.drawSprite(g, item_sprite, center, _y + (GameUtils.getFontHeight(g.getFont()) >> 1));

						GameUtils.drawCenteredString(g, item, center, _y, col_r, col_g, col_b, textStyle);

						if (marked != null && marked[i] && markIcon >= 0)
							GameUtils.drawSprite(g, markIcon, center, _y + (GameUtils.getFontHeight(g.getFont()) >> 1));
					}

					else
					{
						if (item_sprite >= 0)
							GameUtils.drawSprite(g, item_sprite, viewX, _y + (GameUtils.getFontHeight(g.getFont()) >> 1));

						GameUtils.drawOutlinedString(g, item, viewX, _y, col_r, col_g, col_b, textStyle);

						if (marked != null && marked[i] && markIcon >= 0)
							GameUtils.drawSprite(g, markIcon, viewX, _y + (GameUtils.getFontHeight(g.getFont()) >> 1));
					}

					_y += item_h;
				}
			}

			int scroll_speed;

			// Half the item height, at least 1 px: for example, item height 16 scrolls 8 px per
			// paint. The new scrollPos takes effect on the next paint.
			if ((scroll_speed = item_h >> 1) <= 0)
				scroll_speed = 1;

			switch (scroll_dir)
			{
				case 1:
					scrollPos += scroll_speed;
					break;

				case 2:
					scrollPos -= scroll_speed;
					break;

				default:
					break;
			}

			int arrow_x = viewX + viewWidth - arrowSize - 1;

			// A negative scrollPos means items are hidden above the view, so the up arrow is
			// shown.
			if (scrollPos < 0 && showArrows)
			{
				int top_y = viewY + 1;
				GameUtils.setRgb(g, arrowR, arrowG, arrowB);
				drawArrow(g, arrow_x, top_y, arrowSize, 0);
				GameUtils.setRgb(g, arrowShadowR, arrowShadowG, arrowShadowB);
				drawArrow(g, arrow_x, top_y + 1, arrowSize - 2, 0);
			}

			if (show_down_arrow && showArrows)
			{
				int bottom_y = viewY + viewHeight - 2;
				GameUtils.setRgb(g, arrowR, arrowG, arrowB);
				drawArrow(g, arrow_x, bottom_y, arrowSize, 1);
				GameUtils.setRgb(g, arrowShadowR, arrowShadowG, arrowShadowB);
				drawArrow(g, arrow_x, bottom_y - 1, arrowSize - 2, 1);
			}
		}

		g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
	}

	public static void setMenu(String[] menuItems, int x, int y, int width, int height, int menuFlags, Font menuFont, int textR, int textG, int textB, int menuTextStyle, boolean adjustViewport)
	{
		// A plain text menu with no icons, no marks, no mark icon (-1) and arrows enabled.
		applyMenu(menuItems, null, null, null, (short)-1, true, x, y, width, height, menuFlags, menuFont, textR, textG, textB, menuTextStyle, adjustViewport);
	}

	private static void applyMenu(String[] items, short[] leftIcons, short[] rightIcons, boolean[] marked, short markIcon, boolean arrowsEnabled, int viewX, int viewY, int viewWidth, int viewHeight, int flags, Font font, int normalR, int normalG, int normalB, int textStyle, boolean adjustViewport)
	{
		// Shrinks the viewport by the HUD height so items are not drawn under it.
		if (adjustViewport)
			viewHeight -= GameCanvas.getHudHeight();

		TextMenu.markIcon = markIcon;
		showArrows = arrowsEnabled;
		TextMenu.marked = marked;
		TextMenu.leftIcons = leftIcons;
		TextMenu.rightIcons = rightIcons;

		// Sprites are loaded here so paint can draw them without loading.
		if (TextMenu.leftIcons != null)
		{
			for (int i = 0; i < TextMenu.leftIcons.length; i++)
				GameUtils.loadSprite(TextMenu.leftIcons[i]);
		}

		if (TextMenu.rightIcons != null)
		{
			for (int i = 0; i < TextMenu.rightIcons.length; i++)
				GameUtils.loadSprite(TextMenu.rightIcons[i]);
		}

		if (markIcon >= 0)
			GameUtils.loadSprite(TextMenu.markIcon);

		TextMenu.items = items;
		TextMenu.viewX = viewX;
		TextMenu.viewY = viewY;
		TextMenu.viewWidth = viewWidth;
		TextMenu.viewHeight = viewHeight;
		TextMenu.flags = flags;
		TextMenu.font = font;
		TextMenu.normalR = normalR;
		TextMenu.normalG = normalG;
		TextMenu.normalB = normalB;
		TextMenu.textStyle = textStyle;
		selectedIndex = 0;

		// Requires at least one non-null item; with none, the index runs past the array and throws
		// ArrayIndexOutOfBoundsException.
		while (TextMenu.items[selectedIndex] == null)
			selectedIndex++;

		if ((TextMenu.flags & 2) == 0)
		{
			int num_items = 0;

			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null)
					num_items++;
			}

			int h = getItemHeight();
			// Centres the list vertically: viewHeight 100, item height 16 and 4 items give (100 -
			// 64) >> 1 = 18. A taller list is clamped to 0, and horizontal menus keep their
			// previous scrollPos.
			scrollPos = (TextMenu.viewHeight - h * num_items) >> 1;

			if (scrollPos < 0)
				scrollPos = 0;
		}

		// -1 leaves no item drawn in the hover colour.
		hoverIndex = -1;
	}
}
