/*
 * Keeps one string key per grid cell, of the form "X=a:Y=b", in list order, and converts between a
 * cell's list index and its coordinate pair. The two-argument constructor fills the list,
 * indexOfCell looks up a key built by cellKey, and coordinatesAt with parseCoordinates turns a
 * stored key back into numbers. The no-argument constructor leaves columns and rows at zero, so
 * its fill loop adds nothing.
 */
package com.mx.garralia.quickdial.core;

import java.util.ArrayList;

class CellGrid {

    private ArrayList<String> cells = new ArrayList<String>();
    private int columns;
    private int rows;

    /**
     * 构造方法
     */
    public CellGrid() {
        this.cells.clear();
        this.fillCellsByIndex();
    }

    /**
     * 构造方法
     * @param columns 网格的列数目
     * @param rows 网格的行数目
     */
    public CellGrid(int columns, int rows) {
        this.cells.clear();
        this.columns = columns;
        this.rows = rows;
        this.fillGrid(columns, rows);
    }

    private void fillCellsByIndex() {
        int count = this.columns * this.rows;
        for (int i = 0; i < count; i ++) {
            int x = i % this.columns;
            int y = i / this.rows;
            this.addCell(x, y);
        }
    }

    /**
     * 将输入的网格的列和行的数与索引值相对应
     * @param columns 网格的列数
     * @param rows 网格的行数
     */
    private void fillGrid(int columns, int rows) {
        for (int x = 0; x < columns; x ++) {
            for (int y = 0; y < rows; y ++) {
                // The inner loop value becomes the key's X, so X runs fastest over 0..rows-1 and Y
                // over 0..columns-1; with columns 2 and rows 3 the keys go X=0:Y=0, X=1:Y=0,
                // X=2:Y=0, X=0:Y=1, and so on.
                this.addCell(y, x);
            }
        }
    }

    /**
     * 获取cells数组中的index值
     * @param x 对应的x坐标
     * @param y 对应的y坐标
     * @return cell对应的索引值
     */
    public int indexOfCell(int x, int y) {
        // Linear search of the list; returns -1 when no stored key matches.
        return this.cells.indexOf(this.cellKey(x, y));
    }

    public void addCell(int x, int y) {
        this.cells.add(this.cellKey(x, y));
    }

    public String cellKey(int x, int y) {
        return "X=" + x + ":Y=" + y;
    }

    /**
     * 获取这个index对应的x，y的坐标的数组
     * @param index 索引值
     * @return 坐标值的数组
     */
    public int[] coordinatesAt(int index) {
        // An index at or past the end is clamped to the last cell instead of failing.
        if (index >= this.cells.size()) {
            return this.parseCoordinates(this.cells.get(this.cells.size() - 1));
        } else {
            return this.parseCoordinates(this.cells.get(index));
        }
    }

    public int[] parseCoordinates(String key) {
        // Splits on ":" and keeps the text after each "=", so "X=3:Y=5" becomes {3, 5}.
        String[] parts = key.split(":");
        int[] coord = new int[parts.length];
        for (int i = 0; i < parts.length; i ++) {
            int position = parts[i].indexOf("=");
            coord[i] = Integer.valueOf(parts[i].substring(position + 1));
        }
        return coord;
    }

    public String keyAt(int index) {
        return this.cells.get(index);
    }

    public int size() {
        return this.cells.size();
    }

}
