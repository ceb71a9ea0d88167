package unnamed;

/**
 * The page root, and the layout cursor that every layout(PageLayout) receives. A row starts at
 * rowTop; rowBase is the bottom of the row so far, and new lines wrap to marginX. Text wraps at
 * maxWidth, which the canvas sets to its width.
 */
public final class PageLayout extends ItemGroup2
{

	// Scroll offset of the view, 0 or below
	public int scrollX;
	public int scrollY;
	public int backgroundColor = 0xffffff;
	public int textColor = 0x000000;
	public String caption;

	public int cursorX;
	public int rowTop;
	public int marginX;
	public int rowBase;
	public int contentHeight;
	public int maxWidth;

	public PageLayout(int scrollX, int scrollY)
	{
		super(null);
		this.scrollX = scrollX;
		this.scrollY = scrollY;
		font = HtmlConstants.smallPlainFont;
		color = textColor;
	}

	/**
	 * Grows the row, and the content, to the bottom of w.
	 */
	public void extendHeight(Widget w)
	{
		if(w.top + w.height > rowBase)
			rowBase = w.top + w.height;
		if(rowBase > contentHeight)
			contentHeight = rowBase;
	}

	public void layout()
	{
		cursorX = marginX = rowTop = rowBase = contentHeight = 0;
		layout(this);
	}
}
