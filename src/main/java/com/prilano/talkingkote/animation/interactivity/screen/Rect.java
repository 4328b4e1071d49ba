package com.prilano.talkingkote.animation.interactivity.screen;

/**
 * A rectangle of the touch grid, in cells: x and y are the column and row of its top left cell.
 * The grid has 10 columns; cell numbers go row by row (row * 10 + column).
 */
public class Rect {

    private static final int COLUMNS = 10;

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Numbers of the grid cells this rect covers.
     */
    public int[] getCells() {
        int[] cells = new int[Math.max(0, width) * Math.max(0, height)];
        int i = 0;
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                cells[i++] = row * COLUMNS + column;
            }
        }
        return cells;
    }
}
