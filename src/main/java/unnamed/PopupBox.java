/*
 * The constructor picks fonts by screen size, reserves a footer strip, and from the style sets an
 * inner box whose right and bottom fields act as width and height when painted, then the content
 * area inside border and shadow. paint draws the white content area, the bordered box with its
 * shadow, and the footer, whose left and right texts setTexts shortens to fit half the width each.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import speedalert.SpeedAlert;

/**
 * Basic popup box with an optional border, shadow and footer texts.
 */

public class PopupBox {

	public int width;
	public int height;
	private int innerLeft;
	private int innerTop;
	private int innerRight;
	private int innerBottom;
	private int borderWidth;
	private int shadowWidth;
	public int boxType;
	public boolean bordered;
	public boolean fillBackground;
	public int contentX;
	public int contentY;
	public int contentWidth;
	public int contentHeight;
	public int repaintDelay = 0;

	public String leftText, rightText;
	public String title;

	private int footerHeight;
	/**
	 * Each footer text gets half the width after 3-pixel side margins; width 176 gives 85.
	 */
	private int maxTextWidth;

	public Font boldFont;
	public Font plainFont;

	private long expiresAt = 0;

	public PopupBox(int width,
					int height,
					int style, boolean fillBackground) {

		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, SpeedAlert.largeScreen ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, SpeedAlert.largeScreen ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);

		this.width = width;
		this.height = height;
		this.fillBackground = fillBackground;
		leftText = "";
		rightText = "";

		footerHeight = boldFont.getHeight() + 2;
		maxTextWidth = (width - 6) / 2;
		// Height left above the footer, which the style fractions use.
		int userHeight = height - footerHeight;

		bordered = true;

		// Small screens fall back to the full-screen style
		if (style != 5 && height < 90) {
			style = 4;
		}

		boxType = 0;
		repaintDelay = 0;

		// Styles other than 0, 1, 2, 4 and 5 set no inner box, leaving it at zero.
		switch (style) {
			case 0:
				innerLeft = width / 8;
				innerTop = userHeight / 8;
				// Example at width 176: left 22 and size 132, so 22 pixels stay free on each side.
				innerRight = width / 8 * 6;
				innerBottom = userHeight / 8 * 6;
				break;
			case 1:
				innerLeft = width / 20;
				innerTop = userHeight / 20;
				innerRight = width - width / 10;
				innerBottom = userHeight - (userHeight / 5);
				break;
			case 2:
				innerLeft = width / 6;
				innerTop = userHeight / 6;
				innerRight = (width / 3) * 2;
				innerBottom = userHeight / 2;
				break;
			case 4:
				this.fillBackground = true;
				innerLeft = 1;
				innerTop = 1;
				innerRight = width - 2;
				innerBottom = userHeight - 2;
				break;
			case 5:
				bordered = false;
				innerLeft = 1;
				contentX = 1;
				innerTop = 1;
				contentY = 1;
				innerRight = width - 2;
				contentWidth = innerRight;
				innerBottom = userHeight - 2;
				contentHeight = innerBottom;
				break;
		}

		// Content sits 3 pixels inside the box (1 border, 2 padding) and is 8 narrower and
		// shorter: shadow 2, two borders, 4 padding. Style 4 at width 176 gives innerRight 174,
		// contentX 4, contentWidth 166.
		if (bordered) {
			borderWidth = 1;
			shadowWidth = 2;
			contentX = innerLeft + borderWidth + 2;
			contentY = innerTop + borderWidth + 2;
			contentWidth = innerRight - shadowWidth - borderWidth
					- borderWidth - 4;
			contentHeight = innerBottom - shadowWidth - borderWidth
					- borderWidth - 4;
		}

	}

	/**
	 * For checking if the popup has expired.
	 */
	public final boolean isExpired() {
		
		// 0 means never expiring; otherwise it expires once the clock in milliseconds passes
		// expiresAt.
		if (expiresAt == 0)
			return false;
		
		return expiresAt < (new Date()).getTime();
		
	}

	/**
	 * Sets the content height of the box and
	 * recomputes the inner bottom boundary.
	 */
	public final void setContentHeight(int height) {
		this.contentHeight = height;
		// Inverse of the constructor's content formula; for style 5 border and shadow widths stay
		// 0, so this adds only 4.
		innerBottom = contentHeight + shadowWidth + borderWidth +
				borderWidth + 4;
	}
	
	/**
	 * Set the text for the bottom of the box
	 */
	public final void setTexts(String leftText, String rightText) {
		if (leftText != null)
			this.leftText = fitText(leftText);
		if (rightText != null)
			this.rightText = fitText(rightText);
	}

	public final void refreshTexts() {
		// Reruns fitText on the stored texts, so a replaced boldFont shortens them again.
		setTexts(leftText, rightText);
	}

	/**
	 * If text is to long... shorten with (...)
	 */
	public final String fitText(String text) {

		// The limit is 90 percent of maxTextWidth, truncated: 85 gives 77.
		int maxWidth = maxTextWidth - (maxTextWidth / 10);

		if (boldFont.stringWidth(text) < maxWidth)
			return text;

		// Drops one character at a time until the prefix plus ellipsis fits; it stops at one
		// character even if that is still too wide.
		int i = text.length() - 1;
		while (i > 0) {
			if (boldFont.stringWidth(text.substring(0, i) + "...") > maxWidth) {
				i--;
			} else {
				break;
			}
		}

		return text.substring(0, i) + "...";

	}

	/**
	 * Called when an input is selected; does nothing by default.
	 */
	public void onSelect(int gameAction) {
	}

	/**
	 * Paints the box together with its footer.
	 */
	public void paint( Graphics g ) {
		paintBox( g, true );
	}

	public final void paintBox(Graphics g, boolean paintFooter) {
		// Draw white background always
		g.setClip(0, 0, width, height);
		g.setColor(255, 255, 255);
		// A contentY of 1, the borderless style, starts the fill at row 0.
		g.fillRect(contentX, contentY == 1 ? 0 : contentY, contentWidth,
				contentHeight + 1);

		if (bordered) {
			if (fillBackground) {
				// Still white, so the whole box area is cleared before shadow and box go on top.
				g.fillRect(0, 0, width, height);
			}

			// Draw shadow
			g.setColor(160, 160, 160);
			// Offset by shadowWidth and one pixel wider and taller than the box, so the shadow
			// shows along the right and bottom edges.
			g.fillRect(innerLeft + shadowWidth, innerTop + shadowWidth,
					innerRight - shadowWidth,
					innerBottom - shadowWidth);

			// Paint box white
			g.setColor(255, 255, 255);
			g.fillRect(innerLeft, innerTop, innerRight - shadowWidth - 1,
					innerBottom - shadowWidth - 1);

			// Paint border
			g.setColor(0, 0, 0);
			g.drawRect(innerLeft, innerTop, innerRight - shadowWidth - 1,
					innerBottom - shadowWidth - 1);
		}

		if (paintFooter)
			paintFooter(g);
	}

	public final void paintFooter(Graphics g) {

		if (leftText.length() == 0 &&
				rightText.length() == 0)
			return;

		//Paint bar blue	
		g.setColor(0, 54, 89);
		g.fillRect(0, height - footerHeight, width, footerHeight);

		// Paint button name on each side of the box
		g.setColor(255, 255, 255);
		g.setFont(boldFont);
		g.drawString(leftText, 3, (height - footerHeight) + 1,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(rightText, width - 3, (height - footerHeight) + 1,
				Graphics.TOP | Graphics.RIGHT);
	}

}
