package com.zentenia.views.collage;

import android.graphics.PointF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collage diptic layout line.
 *
 */
public class ClassicLayoutLine {
    public static final char DIRC_HORIZONTAL = 'h';
    public static final char DIRC_VERTICAL = 'v';

    /**
     * JSON keys of one line entry in the layout configuration.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_RULE = "rule";
    private static final String TAG_CONN1 = "conn1";
    private static final String TAG_CONN2 = "conn2";
    private static final String TAG_OFFSET = "offset";

    private int id;
    private char rule;
    private int conn1;
    private int conn2;
    private float offset;
    /**
     * Points start at (-1, -1), outside the 0-1 range, until setFirstPos and setLastPos place
     * them.
     */
    private PointF p1 = new PointF(-1, -1);
    private PointF p2 = new PointF(-1, -1);

    private float saveOffset;
    private PointF saveP1 = new PointF(-1, -1);
    private PointF saveP2 = new PointF(-1, -1);

    /**
     * Filled through addBoundLine; nothing in this class removes or de-duplicates entries.
     */
    private ArrayList<ClassicLayoutLine> boundLines = new ArrayList<ClassicLayoutLine>();

    /**
     * Line primary constructor.
     *
     * @param line line object from JSON configuration file
     * @throws org.json.JSONException diptic collage layout parsing error
     */
    public ClassicLayoutLine(final JSONObject line)
            throws JSONException {
        // Ids must be non-negative because -1 marks a missing connection in conn1 and conn2.
        id = line.getInt(TAG_ID);
        if (id < 0) {
            throw new JSONException("Diptic layout error: bad line identifier value" + id);
        }

        // Only the first character of the trimmed, lower-cased rule is kept, so "H" or
        // "horizontal" both give 'h'; an empty or all-space string throws
        // StringIndexOutOfBoundsException rather than JSONException.
        rule = line.getString(TAG_RULE).trim().toLowerCase().charAt(0);
        if (DIRC_HORIZONTAL != rule && DIRC_VERTICAL != rule) {
            throw new JSONException("Diptic layout error: bad line " + id + " direction");
        }

        // A missing connection is stored as -1; a present value is not range-checked here.
        if (line.has(TAG_CONN1)) {
            conn1 = line.getInt(TAG_CONN1);
        } else {
            conn1 = -1;
        }

        if (line.has(TAG_CONN2)) {
            conn2 = line.getInt(TAG_CONN2);
        } else {
            conn2 = -1;
        }

        // The offset is required; a missing key throws JSONException.
        offset = (float) line.getDouble(TAG_OFFSET);
    }

    /**
     * Adds adjacent line reference.
     *
     * @param bound adjacent line
     */
    public void addBoundLine(final ClassicLayoutLine bound) {
        boundLines.add(bound);
    }

    /**
     * Gets line identifier.
     *
     * @return line id
     */
    public int getId() {
        return id;
    }

    /**
     * Gets line direction.
     *
     * @return line direction
     */
    public char getRule() {
        return rule;
    }

    /**
     * Gets first adjacent line identifier.
     *
     * @return identifier or -1 if line has no connection
     */
    public int getConn1() {
        return conn1;
    }

    /**
     * Gets second adjacent line identifier.
     *
     * @return identifier or -1 if line has no connection
     */
    public int getConn2() {
        return conn2;
    }

    /**
     * Gets line offset value.
     *
     * @return offset scale
     */
    public float getOffset() {
        return offset;
    }

    /**
     * Gets first line coordinate scaled to 0-1 range.
     *
     * @return coordinate point
     */
    public PointF getFirstPoint() {
        // Returns the live point, so changes by the caller move the line.
        return p1;
    }

    /**
     * Gets last line coordinate scaled to 0-1 range.
     *
     * @return coordinate point
     */
    public PointF getLastPoint() {
        return p2;
    }

    /**
     * Gets first line saved coordinate scaled to 0-1 range.
     *
     * @return coordinate point
     */
    public PointF getFirstPointSave() {
        return saveP1;
    }

    /**
     * Gets last line saved coordinate scaled to 0-1 range.
     *
     * @return coordinate point
     */
    public PointF getLastPointSave() {
        return saveP2;
    }

    /**
     * Gets adjacent lines list.
     *
     * @return adjacent lines list
     */
    public ArrayList<ClassicLayoutLine> getBoundLines() {
        return boundLines;
    }

    /**
     * Sets first point position.
     *
     * @param x position on x axis
     * @param y position on y axis
     */
    public void setFirstPos(final float x, final float y) {
        p1.x = x;
        p1.y = y;
    }

    /**
     * Sets last point position.
     *
     * @param x position on x axis
     * @param y position on y axis
     */
    public void setLastPos(final float x, final float y) {
        p2.x = x;
        p2.y = y;
    }

    /**
     * Saves line coordinates.
     */
    public void savePosition() {
        saveOffset = offset;

        // Copies the values, so later moves of p1 and p2 do not alter the saved points.
        saveP1.set(p1);
        saveP2.set(p2);
    }

    /**
     * Restores line coordinates.
     */
    public void restorePosition() {
        // The offset is copied into saveOffset here too, so offset itself is not restored; only
        // the points are.
        saveOffset = offset;

        p1.set(saveP1);
        p2.set(saveP2);
    }
}
