package unnamed;

public final class Indented extends ItemGroup2 {
   // Constructor for indented container
   public Indented(ItemGroup2 parent) {
      super(parent);
   }

   // Position children with left margin indentation
   public final void layout(PageLayout context) {
      // Children are indented by 5 pixels. The += and -= must stay paired so that later siblings
      // are not shifted.
      context.marginX += 5;
      context.cursorX = context.marginX;
      left = context.cursorX;
      top = context.rowTop;

      super.layout(context);

      width = getWidth();
      height = getHeight();

      context.marginX -= 5;
   }
}
