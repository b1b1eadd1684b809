/*
 * Holds the data of one result: four lists of untyped Object[] rows (records, milestores, weights,
 * heights), a map from an Integer key to lists of file rows, and a file count and total size.
 * Every lists and the map start empty rather than null. Getters hand out the live collections, so
 * a caller that adds to a returned list changes this object. Setters replace the reference
 * outright.
 */
package cn.talsarel.neorecord;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class Result {

    /**
     * Each row is an untyped Object[], so producers and consumers must agree on the column order
     * of each list.
     */
    private List<Object[]> records = new LinkedList<Object[]>();
    private List<Object[]> milestores = new LinkedList<Object[]>();
    private List<Object[]> weights = new LinkedList<Object[]>();
    private List<Object[]> heights = new LinkedList<Object[]>();
    /**
     * The lint hint that suggests SparseArray for Integer keys is suppressed, so the map keeps
     * boxed Integer keys in a plain HashMap.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<Object[]>> files = new HashMap<Integer, List<Object[]>>();
    /**
     * filesLength and filesSize are set separately from the files map, and nothing here keeps them
     * consistent with its contents.
     */
    private int filesLength;
    private long filesSize;

    public Map<Integer, List<Object[]>> getFiles() {
        return files;
    }

    public void setFiles(Map<Integer, List<Object[]>> files) {
        this.files = files;
    }

    public int getFilesLength() {
        return filesLength;
    }

    public void setFilesLength(int filesLength) {
        this.filesLength = filesLength;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public List<Object[]> getRecords() {
        return records;
    }

    public void setRecords(List<Object[]> records) {
        this.records = records;
    }

    public List<Object[]> getMilestores() {
        return milestores;
    }

    public void setMilestores(List<Object[]> milestores) {
        this.milestores = milestores;
    }

    public List<Object[]> getWeights() {
        return weights;
    }

    public void setWeights(List<Object[]> weights) {
        this.weights = weights;
    }

    public List<Object[]> getHeights() {
        return heights;
    }

    public void setHeights(List<Object[]> heights) {
        this.heights = heights;
    }
}
