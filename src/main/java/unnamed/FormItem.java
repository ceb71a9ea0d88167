/*
 * Base class for styled form items with a box model: an optional label (textBody), an inset, a
 * leading decoration, padding, an optional image, then subclass content. applyStyle copies a
 * Style's flags, gaps and decorations into fields, and layout uses them to compute
 * preferredWidth/preferredHeight and the decoration's drawWidth/drawHeight before calling
 * layoutContent. paint lays out again if needed, draws the label, decoration and image, and hands
 * the remaining area to paintContent. layoutValid caches the layout: setText, applyStyle and
 * invalidate clear it, and the size getters and paint rebuild it on demand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class FormItem {
    public CommandHandler handler;
    public int style;
    public Style layoutSpec;
    public Decoration leadingItem;
    public BaseItem trailingItem;
    public int spacing;
    public int leftPad, rightPad, topPad, bottomPad;
    public int insetLeft, insetRight, insetTop, insetBottom;
    public int lineGap, imageGap;
    private int leftOffset;
    private int innerHeight;  
    private Image image;
    public boolean changing;
    public Style defaultStyle = Constants.defaultLabelStyle;
    public TextItem textBody;
    private boolean inlineText;
    public int preferredWidth, preferredHeight;
    public int drawWidth, drawHeight;
    public int contentWidth;
    public int minHeight;
    public int minWidth;
    public int contentX, contentY;
    public int lastWidth = -9999;
    public int offsetX, offsetY;
    public int anchorX, anchorY;
    public int anchorWidth;
    public int contentY2;
    public boolean fullWidth, centered, rightAligned;
    /**
     * True means the current layout is valid; false makes the next size query or
     * paint run layout again.
     */
    public boolean layoutValid;
    public boolean styleApplied;
    public Panel screen;
    public ItemList itemListener;
    public FormItem parent;
    public Command command;
    
    public FormItem() {
        this(null, 0, 0, null);
    }
    
    /**
     * A non-null layoutSpec is not applied here; styleApplied stays false so the first layout call
     * applies it.
     */
    public FormItem(String labelText, int labelFlags, int minWidth, Style layoutSpec) {
        this.layoutSpec = layoutSpec;
        this.style = labelFlags;
        this.minWidth = minWidth;
        if (labelText != null && labelText.length() != 0) {
            setText(labelText);
        }
        if (layoutSpec == null) {
            this.style = labelFlags;
        } else {
            this.layoutSpec = layoutSpec;
            this.styleApplied = false;
        }
    }
    
    /**
     * The label is created once with the defaultStyle current at that moment. A repaint is
     * requested only if the item had a valid layout, but the layout is always invalidated.
     */
    public final void setText(String text) {
        if (textBody == null) {
            // Pass the current defaultStyle for initiating the label
            textBody = new TextItem(null, text, defaultStyle);
            textBody.parent = this;
        }
            
        textBody.setString(text);
        if (layoutValid) {
            requestRepaint();
        }
        layoutValid = false;
    }
    
    public void applyStyle(Style newStyle) {
        layoutValid = false;
        styleApplied = true;
        layoutSpec = newStyle;
        // plainStyle keeps the item's existing alignment flags while still replacing paddings and
        // decorations.
        if (newStyle != Constants.plainStyle) {
            style = newStyle.flags;
        }
        
        // Both low bits set means centered; bit 0x2 alone means right-aligned; 0x1 alone or
        // neither means left. Example: flags 0x3 center, 0x2 right, 0x1 left.
        if ((style & 0x3) == 0x3) {
            centered = true;
            rightAligned = false; 
        } else {
            centered = false;
            rightAligned = (style & 0x2) == 0x2; 
        }
        
        fullWidth = (style & 0x800) == 0x800;
        
        leadingItem = newStyle.leadingItem;
        trailingItem = newStyle.trailingItem;
        // spacing comes from the trailing item's level, or else the leading item's thickness, and
        // layout and paint count it on both sides of the content.
        if (trailingItem != null) {
            spacing = trailingItem.level;
        } else if (leadingItem != null) {
            spacing = leadingItem.thickness;
        } else {
            spacing = 0;
        }
        
        leftPad = newStyle.leftPad;
        rightPad = newStyle.rightPad;
        topPad = newStyle.topPad;
        bottomPad = newStyle.bottomPad;
        lineGap = newStyle.lineGap;
        imageGap = newStyle.imageGap;
        insetLeft = newStyle.insetLeft;
        insetRight = newStyle.insetRight;
        insetTop = newStyle.insetTop;
        insetBottom = newStyle.insetBottom;
        if (newStyle.image != null) {
            // The image reserves its width plus imageGap of horizontal room before the content.
            leftOffset = newStyle.imageWidth + imageGap;
            innerHeight = newStyle.imageHeight;    
        } else {
            leftOffset = 0;
            innerHeight = 0;
        }
        
        image = newStyle.image;
        
        // The style's property 0x3, cast to Style, becomes the label style when present; otherwise
        // the label returns to the default.
        Style labelStyle = (Style) newStyle.getProperty(0x3);
        if (labelStyle != null) {
            defaultStyle = labelStyle;
        } else {
            defaultStyle = Constants.defaultLabelStyle;
        }
        
        // An existing label is restyled immediately; a label created later picks up defaultStyle
        // in setText.
        if (textBody != null) {
            textBody.applyStyle(defaultStyle);
        }        
    }
    
    /**
     * The arguments are used only when the cached layout is invalid; otherwise the size from the
     * last layout is returned unchanged.
     */
    public final int getPreferredWidth(int availWidth, int availHeight) {
        if (!layoutValid) {
            layout(availWidth, availHeight);
        }
        return preferredWidth;
    }
    
    public final int getPreferredHeight(int availWidth, int availHeight) {
        if (!layoutValid) {
            layout(availWidth, availHeight);
        }
        return preferredHeight;
    }
    
    public final void requestRepaint() {
        // An enclosing ChoiceBase must recompute its size, since this item's size may have
        // changed.
        if (parent instanceof ChoiceBase) {
            ((ChoiceBase) parent).sizeValid = false;
        }
        
        Panel scr;
        if ((scr = getScreen()) != null && scr == Constants.currentScreen) {
            scr.repaint();
        }
    }
    
    
    /**
     * Every ancestor is marked invalid unconditionally, but a repaint is requested only if this
     * item was valid, so repeated invalidations do not trigger repeated repaints.
     */
    public final void invalidate() {
        FormItem current = this;
        FormItem parent;
        while ((parent = current.parent) != null) {
            parent.layoutValid = false;
            current = parent;
        }
        
        if (layoutValid) {
            layoutValid = false;
            requestRepaint();
        }
    }
    
    public final Panel getScreen() {
        if (screen != null) {
            return screen;
        }
        
        // With no own screen, the loop climbs to the topmost ancestor and returns that ancestor's
        // screen, skipping any screen set on intermediate parents. Example: item → group → root
        // returns root.screen.
        if (parent != null) {
            FormItem current = this;
            FormItem parent;
            
            while ((parent = current.parent).parent != null) {
                current = parent;
            }
            return parent.screen;
        }
        return null;
    }
    
    /**
     * The screen must be an ItemGroup; the cast fails otherwise, and a null screen makes add
     * throw.
     */
    public final void addToScreen() {
        ItemGroup home;
        home = (ItemGroup) getScreen();
        home.add(this);
    }
    
    public final void paint(int contentX1, int contentY1, int offsetX, int contentEnd, Graphics canvas) {
        int availWidth = contentEnd - offsetX;
        
        if (!layoutValid) {
            layout(contentEnd - contentX1, availWidth);
        }
        
        this.offsetX = offsetX;
        this.offsetY = contentY1;
        contentY2 = contentY1 + preferredHeight;
        
        // An inline label pushes the content right by its width; a stacked label pushes it down by
        // its height.
        if (textBody != null) {
            if (inlineText) { 
                textBody.paint(contentX1, contentY1, offsetX, contentEnd - preferredWidth, canvas);
                
                contentX1 += textBody.preferredWidth;
                offsetX += textBody.preferredWidth;
            } else {
                textBody.paint(contentX1, contentY1, offsetX, contentEnd, canvas);
                
                contentY1 += ((TextItem) textBody).preferredHeight;
            }
        }
        
        // These bounds, inside the inset, spacing, padding and image, are what paintContent
        // receives as its horizontal limits.
        int contentStart = offsetX + insetLeft + spacing + leftPad + leftOffset;
        int contentEnd1 = contentEnd - (insetRight + spacing + rightPad);
            
        // Alignment shifts only when there is spare room. Example: availWidth 200 and
        // preferredWidth 120 centre by 40 or right-align by 80.
        if (centered && availWidth > preferredWidth) {
            contentX1 += (availWidth - preferredWidth) / 2;
        } else if (rightAligned && availWidth > preferredWidth) {
            contentX1 += availWidth - preferredWidth;
        }
        
        int iconX = contentX1 + insetLeft;
        int iconY = contentY1 + insetTop;
        
        // The leading decoration covers the whole box inside the insets, with the size layout
        // computed.
        if (leadingItem != null) {
            leadingItem.paint(iconX, iconY, drawWidth, drawHeight, canvas);
        }
        
        iconX += spacing + leftPad;
        iconY += spacing + topPad;
        
        // The shorter of image and content is centred against the taller. Example: image 20 high
        // and content minHeight 12 move the content down by 4.
        if (image != null) {
            int imageY = iconY;
            if (innerHeight < minHeight) {
                imageY += (minHeight - innerHeight) / 2;
            } else {
                iconY += (innerHeight - minHeight) / 2;
            }
            canvas.drawImage(image, iconX, imageY, Graphics.LEFT | Graphics.TOP);
            iconX += leftOffset;
        }
        
        contentX = iconX;
        contentY = iconY;
        paintContent(iconX, iconY, contentStart, contentEnd1, canvas);
    }
    
    public final void layout(int availWidth, int availHeight) {
        if (layoutSpec != null && !styleApplied) {
            applyStyle(layoutSpec);
        }
        int bodyWidth = 0;
        int bodyHeight = 0;
        if (textBody != null) {
            if (!((TextItem) textBody).layoutValid) {
                // Layout the label with the given availWidth and availHeight as max
                textBody.layout(availWidth, availHeight);
            }
            bodyWidth = textBody.preferredWidth;
            bodyHeight = ((TextItem) textBody).preferredHeight;
        }
        
        // Horizontal overhead counts both insets, spacing twice and both paddings. Example: insets
        // 2+2, spacing 1, pads 3+3 and an image 16 wide with gap 4 give 2+1+3+3+1+2+20 = 32.
        int overhead = insetLeft + spacing + leftPad + rightPad + spacing + insetRight;
        
        // Add the space taken by the image
        overhead += leftOffset;
        
        // Layout the content with the remaining space available
        layoutContent(availWidth - overhead, availHeight - overhead);
        
        // Preferred width from the overhead and the content width
        preferredWidth = overhead + contentWidth;
        // The content height is at least the image height.
        int contentH = minHeight;
        if (minHeight < innerHeight) {
            contentH = innerHeight;
        }
        int overheadV = insetTop + spacing + topPad + bottomPad + spacing + insetBottom;
        
        if (preferredWidth + bodyWidth <= availHeight) {
            preferredWidth += bodyWidth;
            inlineText = true;
            // Label style bit 0x200 keeps the label stacked above the content even when it would
            // fit inline.
            if (textBody != null && (((TextItem) textBody).style & 0x200) != 0) {
                inlineText = false;
                contentH += bodyHeight;
            }
            // An inline label must not be taller than the box, so the content height grows to
            // cover it.
            if (contentH + overheadV < bodyHeight) {
                contentH = bodyHeight - overheadV;
            }
        } else {
            inlineText = false;
            contentH += bodyHeight;
        }
        
        if (fullWidth || preferredWidth > availHeight) {
            preferredWidth = availHeight;
        }
        
        preferredHeight = contentH + overheadV;
        // The decoration box excludes the insets and the label's width or height, depending on
        // where the label sits.
        if (inlineText) {
            drawWidth = preferredWidth - insetLeft - insetRight - bodyWidth;
            drawHeight = contentH + overheadV - insetTop - insetBottom;
        } else {
            drawWidth = preferredWidth - insetLeft - insetRight;
            drawHeight = contentH + overheadV - insetTop - insetBottom - bodyHeight;
        }
        layoutValid = true;
    }
    
    public void onActivate() {
    }
    
    public void onHide() {
    }
    
    public abstract void layoutContent(int firstWidth, int width);
    
    public abstract void paintContent(int x, int y, int left, int right, Graphics canvas);
    
    public boolean handleKeyEvent(int event, int keyCode) {
        // A key is consumed only when keyCode is 8 and both a command and a handler are set.
        if (keyCode == 8 && command != null && handler != null) {
            return true;
        }
        return false;
    }
    
    public boolean isIconActive() {
        if (leadingItem != null) {
            return leadingItem.isActive();
        }
        return false;
    }
    
    /**
     * Returns the previous layoutSpec so the caller can restore it later through setStyle. An item
     * already painted with a nonzero height grows by 5 pixels.
     */
    public Style swapStyle(Style newStyle) {
        Style oldLayoutSpec = layoutSpec;
        applyStyle(newStyle);
        changing = true;
        if (itemListener != null) {
            Panel scr = getScreen();
            if (scr != null) {
                scr.onItemStyled(this);
            }
        }
        if (offsetY != contentY2) {
            contentY2 += 5;
            preferredHeight += 5;
        }
        return oldLayoutSpec;
    }
    
    /**
     * A null style drops layoutSpec and both decorations, but paddings, insets, flags and image
     * keep their last values.
     */
    public void setStyle(Style newStyle) {
        if (newStyle != null) {
            applyStyle(newStyle);
        } else {
            layoutSpec = null;
            leadingItem = null;
            trailingItem = null;
        }
        changing = false;
        if (itemListener != null) {
            Panel scr = getScreen();
            if (scr != null) {
                scr.onItemUnstyled(this);
            }
        }
    }
}
