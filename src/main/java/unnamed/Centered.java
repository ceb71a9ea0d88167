package unnamed;

public final class Centered extends ItemGroup2 {
   // Constructor for centered container
   public Centered(ItemGroup2 parent) {
      super(parent);
   }

   // Lay out children with the left margin set to the current cursor
   public final void layout(PageLayout context) {
      // Children wrap at the group's starting x instead of the page margin. Afterwards the earlier
      // marginX is restored, and rowTop moves below the group.
      int marginX = context.marginX;
      left = context.cursorX;
      top = context.rowTop;
      context.marginX = context.cursorX;
      super.layout(context);

      context.marginX = marginX;
      width = getWidth();
      height = getHeight();
      context.cursorX = left;
      context.extendHeight(this);
      context.rowTop = context.contentHeight;
   }
}
