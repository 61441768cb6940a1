/*
 * Draws a framed grid of text items and optional icons, moves a selection through it by key codes,
 * and reports choices to a listener that all menus share. The constructor fixes the layout and
 * wraps an optional title into lines, and open makes this menu the static focused one, which is
 * the only menu that draws its selection box. handleKey takes navigation and confirm keys and
 * updates the selected index and the first visible row, and draw paints the visible rows from that
 * state. In textMode, repeated update calls scroll the list upward one pixel at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Indexed-item grid/list widget with wrapping navigation and optional scrolling label strip.
public final class Menu {
    public String[] items;
    public String[] subLabels;
    public Image[] icons;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    /**
     * Shared by every menu; fireSelect sends events to it and does nothing while it is null.
     */
    public static GameCanvas owner;
    public int itemWidth;
    public int cellHeight;
    /**
     * Row-major index into the grid, so row = selected / columns and column = selected % columns.
     */
    int selected;
    /**
     * First grid row drawn; draw paints rows topRow up to topRow + visibleRows - 1.
     */
    int topRow;
    /**
     * Row count rounded up, so 7 items in 3 columns give 3 rows.
     */
    int rowTotal;
    public boolean showCursor;
    public boolean drawBackground;
    public String[] textLines;
    public boolean textMode;
    /**
     * Pixel shift applied to every cell's y position while textMode scrolls, running from 0 up to
     * cellHeight - 1.
     */
    int scrollOffset;
    public int itemCount;
    int animTick;
    /**
     * Only the menu stored here draws its highlight box, so opening another menu moves the
     * highlight to that menu.
     */
    static Menu focused;
    /**
     * A value of 1 centres each label across the whole menu width; any other value leaves labels
     * at the cell's left edge.
     */
    public byte align;
    int textColor;
    boolean visible;
    /**
     * When set, navigation stops at the grid edges instead of wrapping, and left or right steps
     * out of a row are reported to the owner.
     */
    boolean showArrows;
    int gap;
    int[] cellX;
    int[] cellY;
    int[] cellW;
    int[] cellH;
    boolean animateHighlight;
    /**
     * When set, every setVisible call recentres the menu horizontally.
     */
    boolean refocusOnShow;

    public Menu(String title, String[] items, int originX, int originY, int visibleRows, int columns, int itemWidth) {
        this.selected = -1;
        this.showCursor = true;
        this.drawBackground = true;
        this.textLines = null;
        this.textColor = 0;
        this.gap = 2;
        this.refocusOnShow = false;
        this.items = items;
        // A null items array gives zero items and zero rows; columns must not be zero because
        // initLayout divides by it.
        this.initLayout(this.items == null ? 0 : this.items.length, originX, originY, visibleRows, columns);
        // initLayout sets a default cell width of 35, so this assignment must come after it. It
        // must also come before the title wrap below, because getWidth reads itemWidth.
        this.itemWidth = itemWidth;
        if(title != null) {
            // The wrap width leaves 16 pixels of margin, so 3 columns of 35 pixels give a width of
            // 113 and wrapped lines of at most 97 pixels.
            this.textLines = GameCanvas.wrapText(title, this.getWidth() - 16);
        }

        // Replaces the initial -1 with index 0, so a new menu starts with its first cell selected.
        this.resetSelection();
        this.open();
    }

    public final void alignCenter() {
        this.originX = (GameCanvas.screenWidth - this.getWidth()) / 2;
    }

    public final void centerVertically() {
        this.originY = (GameCanvas.screenHeight - this.getHeight()) / 2;
    }

    public final int getWidth() {
        // Four pixels of border on each side around the cell columns, for example 4 + 35 * 3 + 4 =
        // 113.
        return 4 + this.itemWidth * this.columns + 4;
    }

    public final int getHeight() {
        // Borders of 8 above and below, 14 per title line and one cellHeight per visible row; 2
        // title lines and 3 rows of 19 give 8 + 28 + 57 + 8 = 101.
        return 8 + (this.textLines == null?0:14 * this.textLines.length) + this.cellHeight * this.visibleRows + 8;
    }

    private void initLayout(int itemCount, int originX, int originY, int visibleRows, int columns) {
        this.originX = originX;
        this.originY = originY;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.itemWidth = 35;
        this.cellHeight = 19;
        this.itemCount = itemCount;
        // Integer division rounds down, and the check below adds one row for a partly filled last
        // row.
        this.rowTotal = this.itemCount / this.columns;
        if(this.rowTotal * this.columns < this.itemCount) {
            ++this.rowTotal;
        }

    }

    public final void resetSelection() {
        this.selected = this.topRow = 0;
    }

    protected final void fireSelect(int eventType, int index) {
        if(owner != null) {
            owner.menuSelected(this, eventType, index);
        }
    }

    public final void open() {
        focused = this;
        this.setVisible(true);
    }

    public final void setVisible(boolean visible) {
        if(this.refocusOnShow) {
            this.alignCenter();
        }

        this.visible = visible;
    }

    public final void draw(Graphics g) {
        if(!this.visible) {
            return;
        }
        // The tick grows by 70 per draw and restarts after passing 10000; the highlight uses tick
        // % 255 for both red and green, so it pulses through shades of yellow.
        this.animTick += 70;
        if(this.animTick > 10000) {
            this.animTick = 0;
        }

        int textHeight = 0;
        int row = 0;
        if(this.textLines != null) {
            // Pushes the grid below the title so the title lines and the cells do not overlap.
            textHeight = 14 * this.textLines.length + 2;
        }

        if(this.drawBackground) {
            GameCanvas.drawFrameBox(g, this.originX - 2, this.originY - 2, 6 + this.itemWidth * this.columns + 24, this.cellHeight * this.visibleRows + (this.visibleRows == 0 || this.columns == 0 || this.items == null?6:8) + textHeight + 8);
        }

        if(this.textLines != null) {
            g.setColor(16777215);

            for(row = 0; row < this.textLines.length; ++row) {
                g.drawString(this.textLines[row], this.originX + 8, this.originY + 5 + row * 13, 20);
            }
        }

        if(this.textMode) {
            // Keeps scrolled text inside the frame; the clip is reset to the full screen at the
            // end of draw.
            g.setClip(this.originX + 3, this.originY + 3, this.getWidth() - 6, this.getHeight() - 6);
        }

        int column;
        int index;
        int labelOffset;
        for(row = this.topRow; row < this.topRow + this.visibleRows; ++row) {
            for(column = 0; column < this.columns; ++column) {
                int lx = this.originX + this.itemWidth * column;
                int ly = this.originY + this.cellHeight * (row - this.topRow);
                // The cell index is row-major over all rows, not only the visible ones, so
                // scrolling shifts which items are drawn.
                index = row * this.columns + column;
                if(this.icons != null && index < this.icons.length) {
                    // Without cellX the layout is a regular grid. With it, cellX, cellY, cellW and
                    // cellH give explicit rectangles indexed by row, so they need an entry for
                    // every drawn row.
                    if(this.cellX == null) {
                        g.setColor(0);
                        // The dark cell is gap pixels smaller than the cell pitch, leaving a
                        // visible gutter between neighbours.
                        g.fillRect(lx + 5, ly + textHeight - this.scrollOffset + 5, this.itemWidth - this.gap, this.cellHeight - this.gap);
                        if(this.icons[index] != null) {
                            GameCanvas.drawImageSafe(g, this.icons[index], lx + 5 + (this.itemWidth - this.icons[index].getWidth() - 1) / 2, ly + textHeight - this.scrollOffset + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
                        }

                        if(this.selected == index && focused == this) {
                            if(this.animateHighlight) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                            } else {
                                g.setColor(16776960);
                            }

                            g.drawRoundRect(lx + 4, ly + textHeight - this.scrollOffset + 4, this.itemWidth, this.cellHeight, 3, 3);
                        }
                    } else {
                        if(this.icons[index] != null) {
                            GameCanvas.drawImageSafe(g, this.icons[index], this.cellX[row] + (this.cellW[row] - this.icons[index].getWidth() - 1) / 2 + 1, this.cellY[row] + (this.cellH[row] - this.icons[index].getHeight()) / 2 + 1);
                        }

                        if(this.selected == index && focused == this) {
                            if(this.animateHighlight) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                                g.drawRoundRect(this.cellX[row] - 1, this.cellY[row] - 1, this.cellW[row] + 2, this.cellH[row] + 2, 3, 3);
                            } else {
                                g.setColor(16776960);
                            }

                            g.drawRoundRect(this.cellX[row], this.cellY[row], this.cellW[row], this.cellH[row], 3, 3);
                        }
                    }
                }

                if(this.items != null) {
                    labelOffset = 0;
                    if(this.textMode) {
                        g.setColor(0);
                    } else {
                        g.setColor(10059776);
                    }

                    if(this.align == 1 && index < this.items.length) {
                        // Centre offset: for a 105-pixel menu and a 45-pixel label it is (105 -
                        // 45) / 2 - 5 = 25, added to the base x of lx + 14.
                        labelOffset = (this.itemWidth * this.columns - GameCanvas.stringWidth(this.items[index], GameCanvas.smallFont)) / 2 - 5;
                    }

                    // The selected label gets a fixed colour, others use textColor, and with
                    // showCursor off every label is white.
                    if(this.selected == index) {
                        g.setColor(6750207);
                    } else {
                        g.setColor(this.textColor);
                    }

                    if(!this.showCursor) {
                        g.setColor(16777215);
                    }

                    if(this.align == 1 && index < this.items.length) {
                        labelOffset = (this.itemWidth * this.columns - GameCanvas.stringWidth(this.items[index], GameCanvas.smallFont)) / 2 - 5;
                    }

                    // Cells past the end of items get no text.
                    if(index < this.items.length) {
                        g.drawString(this.items[index], lx + 9 + labelOffset + 5, ly + textHeight - this.scrollOffset + 8, 20);
                    }
                }

                // The sub-label for the selected cell is drawn 16 pixels above that cell, in
                // outlined text.
                if(this.selected == row * this.columns + column && this.subLabels != null && this.selected < this.subLabels.length) {
                    GameCanvas.drawOutlinedText(g, this.subLabels[row * this.columns + column], lx, ly + textHeight - 16, 0, 16777215);
                }
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final int getSelected() {
        // Returns -1 for an empty menu or for a selection past the last item.
        if(this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }

   public final void handleKey(int key) {
    // With showCursor off the menu ignores every key, confirm included.
    if (!this.showCursor) return;
    
    // Confirm fires event 0 with the selected index, and the switch below still runs for the same
    // key.
    if (GameCanvas.isConfirmKey(key) && (getSelected() >= 0 && getSelected() < itemCount)) {
        fireSelect(0, getSelected());
    }

    // Each case takes a keypad digit and one negative device code.
    switch (key) {
        // move one row down
        case -2:
        case Canvas.KEY_NUM8:
            if (this.rowTotal > 1) {
                int currentRow = this.selected / this.columns;

                // Scrolls one row when rows remain below the view and the selection is at or past
                // the middle row; with 4 visible rows, 10 total and topRow 0, moving down from row
                // 2 makes topRow 1.
                if (this.rowTotal - this.topRow > this.visibleRows && currentRow - this.topRow >= this.visibleRows / 2) {
                    ++this.topRow;
                }

                // With showArrows set the selection stops at the edges; with it clear, moving past the
                // last row jumps back to the first.
                if (this.selected < this.columns * (this.rowTotal - 1)) {
                    this.selected += this.columns;
                } else if (!this.showArrows) {
                    this.selected = this.topRow = 0;
                }
            }
            break;

        // move one row up
        case -1:
        case Canvas.KEY_NUM2:
            if (this.rowTotal > 1) {
                int currentRow = this.selected / this.columns;

                // Scrolls back one row while the selection sits in the upper half of the view and
                // rows remain above it.
                if (this.topRow > 0 && currentRow - this.topRow <= this.visibleRows / 2) {
                    --this.topRow;
                }

                if (this.selected >= this.columns) {
                    this.selected -= this.columns;
                } else if (!this.showArrows) {
                    // Wrapping up lands on the last item and shows the last full page, so 10 rows
                    // with 4 visible give topRow 6.
                    this.selected = this.itemCount - 1;
                    this.topRow = Math.max(0, this.rowTotal - this.visibleRows);
                }
            }
            break;

        // move one cell left
        case -3:
        case Canvas.KEY_NUM4:
            // Single-column menus ignore left and right entirely.
            if (this.columns > 1) {
                // Event -1 at index 0 tells the listener the user pushed left past the first cell.
                if (this.selected == 0 && this.showArrows) this.fireSelect(-1, 0);
                
                if (this.selected >= 1) {
                    --this.selected;
                    // With showArrows set, a left step out of column 0 is undone and reported as event
                    // -1, so the listener can move focus out of the grid.
                    if (this.showArrows && this.selected % this.columns == this.columns - 1) {
                        ++this.selected;  // undo
                        this.fireSelect(-1, 0);
                    }
                } else if (!this.showArrows) {
                    this.selected = this.itemCount - 1;
                    this.topRow = Math.max(0, this.rowTotal - this.visibleRows);
                }
            }
            break;

        // move one cell right
        case -4:
        case Canvas.KEY_NUM6:
            if (this.columns > 1) {
                // The upper bound counts empty cells in a partial last row, so the selection can
                // move into them.
                if (this.selected < this.rowTotal * this.columns - 1) {
                    ++this.selected;
                    if (this.showArrows){
                    // A step that lands in column 0 has crossed into the next row; it is undone
                    // and reported as event -2.
                    if (this.selected % this.columns == 0){
                        --this.selected;
                        this.fireSelect(-2, 0);
                    }

                    }
                } else if (!this.showArrows) {
                    this.selected = this.topRow = 0;
                }
            }
            break;
    }
}

    public final void update() {
        // Scrolling stops once the last full page is in view, at topRow = rowTotal - visibleRows.
        if(this.textMode && this.topRow < this.rowTotal - this.visibleRows) {
            ++this.scrollOffset;
            // After cellHeight calls (19 by default) the pixel offset resets and the view advances
            // one whole row, keeping the scroll smooth.
            if(this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                ++this.topRow;
            }

        }
    }
}
