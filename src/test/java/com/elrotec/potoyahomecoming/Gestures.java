/*
 * Builds touch gestures from hand-made MotionEvents and hands each one to the view's
 * dispatchTouchEvent, so the view's own listeners and detectors process them. drag sends one
 * finger down, across and up. pinch moves two fingers apart or together along one horizontal line,
 * and event builds each multi-finger frame for it. Every event in a gesture shares the first
 * event's down time, so the view sees one continuous gesture.
 */
package com.elrotec.potoyahomecoming;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touch gestures delivered to a view the way the system delivers them. */
class Gestures {

    /**
     * One finger goes down at (10,10), moves to (10+dx,10+dy) 20 ms later and lifts there at 40
     * ms, so the whole displacement arrives in a single move.
     */
    static void drag(View view, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    /** Two fingers whose distance goes from {@code from} to {@code to} pixels. */
    static void pinch(View view, float from, float to) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(time, 0, MotionEvent.ACTION_DOWN, 1, from));
        // Shifting pointer index 1 into the action marks the second finger as the one going down,
        // while the first stays pressed.
        view.dispatchTouchEvent(event(time, 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        for (int step = 1; step <= 10; step++) {
            // The span is interpolated linearly over ten moves 20 ms apart: from 100 to 200, step
            // 3 gives a span of 130 at 70 ms.
            view.dispatchTouchEvent(event(time, 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 10));
        }
        view.dispatchTouchEvent(event(time, 300, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        view.dispatchTouchEvent(event(time, 320, MotionEvent.ACTION_UP, 1, to));
    }

    private static MotionEvent event(long downTime, long after, int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of x=300 and finger 1 right of it, so the distance between them
            // equals span: a span of 100 puts them at 250 and 350.
            coords[i].x = 300 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 300;
        }
        return MotionEvent.obtain(downTime, downTime + after, action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }
}
