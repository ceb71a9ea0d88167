/*
 * Draws a page at its scroll offsets, a scrollbar when the page is taller than the canvas, and the
 * loading bar, and turns keys into scrolling or activation of the focused item. The update thread
 * starts before initScreen, which works because it blocks until engine.loading is true. The thread
 * advances dotCount and repaints, and paintScreen reads it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paints the current page and, while engine.loading is true, a bottom status bar whose dots a
 * background thread animates every 400 ms.
 */
public final class BrowserCanvas extends BaseCanvas {

	/**
	 * Read once from the engine's statusLoading attribute in initScreen.
	 */
	private String loadingText;
	private char[] dots;
	/**
	 * How many of the three dots to draw, cycling 0 to 3.
	 */
	private int dotCount;
	private String gettingWord = "Getting";
	private String imagesWord = "images";
	public static final Font statusFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public BrowserCanvas(Display display) {

		super(null);
		this.display = display;
		// The thread waits on its own monitor while engine.loading is false. wakeUpdate and
		// requestStop notify it.
		updateThread = new UpdateThread() {
			private boolean stopped = false;
			public final void run() {
				while (!stopped) {
					synchronized (this) {
						// The loop re-checks the flags after every wakeup or interrupt, so the
						// thread only leaves the wait once loading has started or a stop is requested.
						while (!engine.loading && !stopped) {
							try {
								wait();
							} catch (InterruptedException exception) {
							}
						}
					}
					tickDots(BrowserCanvas.this);
					System.out.println("UpdateThread: repainting");
					BrowserCanvas.this.repaint();
					try {
						// Paces the dot animation to one step every 400 ms while loading.
						Thread.sleep(400L);
					} catch (InterruptedException exception) {
					}
				}
			}
			public final synchronized void requestStop() {
				stopped = true;
				notifyAll();
			}
			public final synchronized void wakeUpdate() {
				notifyAll();
			}
		};
		System.out.println("Starting the UPDATE THREAD");
		updateThread.start();
		initScreen();
	}

	private void initScreen() {
		canvasWidth = getWidth();
		System.out.println(new StringBuffer().append("Screen width = ").append(canvasWidth).toString());
		setCommandListener(this);
		loadingText = (String) engine.getAttribute("statusLoading");
		dots = new char[3];

		dotCount = 0;
		dots[0] = '.';
		dots[1] = '.';
		dots[2] = '.';
	}

	// Synchronized, as the load thread drops the old page under this lock
	public final synchronized void paintScreen(Graphics graphics) {
		canvasHeight = computeHeight();
		if (page != null) {
			paintStatusBackground(graphics);
			if (page.contentHeight > canvasHeight)
				paintScrollbar(graphics);
			// The page paints in its own coordinates; the translation is undone so the loading bar
			// is drawn at screen position.
			graphics.translate(page.scrollX, page.scrollY);
			page.paint(graphics);
			graphics.translate(-page.scrollX, -page.scrollY);
		}
		if (engine.loading)
			paintLoadingBar(graphics);
	}

	private void paintStatusBackground(Graphics graphics) {
		graphics.setColor(page.backgroundColor);
		// Offsetting by the negative translation fills from the canvas origin whatever translation
		// is in effect.
		graphics.fillRect(-graphics.getTranslateX(), -graphics.getTranslateY() - 1, getWidth(), getHeight());
		graphics.setColor(page.textColor);
	}

	private void paintScrollbar(Graphics graphics) {
		int pos = -page.scrollY;
		int scH = canvasHeight - 8 - 2;
		int sbX = getWidth() - 2 - 2;
		graphics.setColor(0xb2b2b5);
		graphics.fillRect(sbX - 3, 4, 2, scH);
		graphics.fillRect(sbX - 6, 4, 8, 2); //top line
		graphics.fillRect(sbX - 6, 4 + scH, 8, 2); //bottom line

		graphics.setColor(0x203d69);
		pos *= scH - 8 - 2;
		// Example with canvasHeight 200, contentHeight 400 and scrollY -200: scH is 190, pos
		// becomes 200 * 180 = 36000, and sY is 6 + 36000 / 200 = 186, so the 8-pixel thumb ends at
		// the bottom cap at 194; scrollY 0 gives sY 6, just under the top cap.
		int sY = 4 + 2 + pos / (page.contentHeight - canvasHeight);
		graphics.fillArc(getWidth() - 8 - 2, sY, 8, 8, 0, 360);
	}

	public final boolean handleKey(int keyCode, int action) {
		boolean keyNavigated = false;
		int gameAction = 0;
		try {
			// getGameAction throws IllegalArgumentException for an invalid key code; such keys go
			// to the superclass with action 0.
			gameAction = getGameAction(keyCode);
		}
		catch (IllegalArgumentException exception) {
			return super.handleKey(keyCode, 0);
		}
		switch (gameAction) {

			case Canvas.UP:
				super.scrollUp();
				keyNavigated = true;
				break;

			case Canvas.DOWN:
				super.scrollDown();
				keyNavigated = true;
				break;

			case Canvas.LEFT:
				super.scrollLeft();
				keyNavigated = true;
				break;

			case Canvas.RIGHT:
				super.scrollRight();
				keyNavigated = true;
				break;

			case Canvas.FIRE:
				Focusable focusable;
				// Only an activatable focused widget fires; FocusBox is tested first, so it wins
				// if an object is more than one of these types.
				if ((focusable = Navigator.getInstance().current()) != null && canActivate((Widget) focusable)) {
					Command command = null;
					if (focusable instanceof FocusBox)
						command = focusBoxCommand;
					else if (focusable instanceof SelectableItem)
						command = selectableCommand;
					else if (focusable instanceof TextConsumer)
						command = textConsumerCommand;
					if (command != null)
						commandAction(command, this);
				}
				return true;
		}
		// Only the four scroll actions call onKeyNavigated; any other action goes to the
		// superclass with its game action.
		if (keyNavigated) {
			onKeyNavigated();
			return true;
		} else
			return super.handleKey(keyCode, gameAction);
	}

	// Status bar along the bottom edge with the loading text and animated dots
	private void paintLoadingBar(Graphics graphics) {
		int panelColor = 0x203d69;
		int textColor = 0xffffff;
		int borderColor = 0x808080;

		int bHeight = canvasHeight;
		// The bar is one status-font line plus 4 pixels high, along the bottom edge.
		int bHeight2 = bHeight - (statusFont.getHeight() + 4);
		graphics.setColor(panelColor);
		// Example: a 16-pixel status font and canvasHeight 200 give bHeight2 180, so the bar fills
		// rows 179 through 199.
		graphics.fillRect(0, bHeight2 - 1, super.canvasWidth, bHeight - bHeight2 + 1);
		graphics.setColor(borderColor);
		graphics.drawRect(0, bHeight2 - 1, super.canvasWidth - 1, bHeight - bHeight2);
		graphics.setFont(statusFont);
		graphics.setColor(textColor);
		int textWidth;
		// While busy the text is the getting word, the progress value and the images word;
		// otherwise loadingText, with the host name right-aligned.
		if (engine.isBusy()) {
			String text = new StringBuffer().append(gettingWord).append(" ").append(engine.getProgress()).append(" ").append(imagesWord).toString();
			graphics.drawString(text, 2, bHeight2, Graphics.TOP | Graphics.LEFT);
			textWidth = graphics.getFont().stringWidth(text);
		} else {
			graphics.drawString(loadingText, 2, bHeight2, Graphics.TOP | Graphics.LEFT);
			textWidth = graphics.getFont().stringWidth(loadingText);
			graphics.drawString(engine.getHostName(), 0 + super.canvasWidth - 2, bHeight2, Graphics.TOP | Graphics.RIGHT);
		}

		// Dots start 2 pixels after whichever text was drawn.
		graphics.drawChars(dots, 0, dotCount, textWidth + 2, bHeight2, Graphics.TOP | Graphics.LEFT);
	}

	private void advanceDots() {
		// Steps 0, 1, 2, 3, then back to 0, never past the three chars drawChars reads.
		dotCount = dotCount == 3 ? 0 : dotCount + 1;
	}

	public final void stopUpdates() {
		updateThread.requestStop();
		// After this the field is null, so resumeUpdates must not follow it.
		updateThread = null;
	}

	public final void resumeUpdates() {
		updateThread.wakeUpdate();
	}

	public final static void tickDots(BrowserCanvas browserCanvas) {
		browserCanvas.advanceDots();
	}
}
