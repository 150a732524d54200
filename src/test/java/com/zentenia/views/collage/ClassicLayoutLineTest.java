/*
 * Checks how a collage layout line is read from a JSON object, and how it saves and restores its
 * two end points. The rule text is matched loosely: a leading space, capital letters and a whole
 * word still select the direction. Missing connections read as -1.
 */
package com.zentenia.views.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.PointF;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ClassicLayoutLineTest {

    @Test
    public void readsHorizontalAndVerticalLinesFromJson() throws JSONException {
        ClassicLayoutLine horizontal = new ClassicLayoutLine(
                new JSONObject("{\"id\": 1, \"rule\": \" Horizontal\", \"conn1\": 2, \"conn2\": 3, \"offset\": 0.5}"));
        assertEquals(1, horizontal.getId());
        assertEquals(ClassicLayoutLine.DIRC_HORIZONTAL, horizontal.getRule());
        assertEquals(2, horizontal.getConn1());
        assertEquals(3, horizontal.getConn2());
        assertEquals(0.5f, horizontal.getOffset(), 0);

        // A one-letter rule is accepted too, and the absent conn1 and conn2 give -1.
        ClassicLayoutLine vertical = new ClassicLayoutLine(new JSONObject("{\"id\": 0, \"rule\": \"v\", \"offset\": 0.25}"));
        assertEquals(ClassicLayoutLine.DIRC_VERTICAL, vertical.getRule());
        assertEquals(-1, vertical.getConn1());
        assertEquals(-1, vertical.getConn2());
        assertEquals(0.25f, vertical.getOffset(), 0);
    }

    @Test
    public void rejectsBadIdDirectionAndMissingOffset() {
        // A negative id, an unknown rule and a missing offset each throw JSONException.
        assertThrows(JSONException.class,
                () -> new ClassicLayoutLine(new JSONObject("{\"id\": -1, \"rule\": \"h\", \"offset\": 0.5}")));
        assertThrows(JSONException.class,
                () -> new ClassicLayoutLine(new JSONObject("{\"id\": 1, \"rule\": \"x\", \"offset\": 0.5}")));
        assertThrows(JSONException.class,
                () -> new ClassicLayoutLine(new JSONObject("{\"id\": 1, \"rule\": \"h\"}")));
    }

    @Test
    public void restorePositionBringsBackTheSavedPoints() throws JSONException {
        ClassicLayoutLine line = new ClassicLayoutLine(new JSONObject("{\"id\": 1, \"rule\": \"h\", \"offset\": 0.5}"));
        line.setFirstPos(0, 0.5f);
        line.setLastPos(1, 0.5f);
        line.savePosition();

        // One end is changed through its setter and the other by editing the returned point. The
        // saved points stay put, so the save keeps its own copies.
        line.setFirstPos(0, 0.7f);
        line.getLastPoint().set(1, 0.7f);
        assertEquals(new PointF(0, 0.5f), line.getFirstPointSave());
        assertEquals(new PointF(1, 0.5f), line.getLastPointSave());

        // restorePosition puts the saved values back into both end points.
        line.restorePosition();
        assertEquals(new PointF(0, 0.5f), line.getFirstPoint());
        assertEquals(new PointF(1, 0.5f), line.getLastPoint());
    }
}
