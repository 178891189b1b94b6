/*
 * Lets rows of a ListView be dragged onto other rows, sharing one piece of state, dragFrom,
 * between its two touch handlers. On ACTION_DOWN, onInterceptTouchEvent checks whether the press
 * landed horizontally within the row's iv_songimg view; if so it records the row and claims the
 * gesture, so every later event of that gesture reaches onTouchEvent. There the release point is
 * turned into a row, both positions go to the DropListener, and dragFrom is reset. Without a
 * listener no drag ever starts.
 */
package com.ai.inteligentplayer.UI.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ai.inteligentplayer.R;

/**
 * A ListView whose rows can be dragged: a press on a row's picture starts the drag, and releasing
 * it over another row hands both positions to the DropListener. Other touches act as in a ListView.
 */
public class TouchInterceptor extends ListView
{
    public interface DropListener
    {
        void drop(int from, int to);
    }

    private DropListener dropListener = null;
    /**
     * Adapter position of the dragged row; INVALID_POSITION means no drag is under way and
     * onTouchEvent acts as a plain ListView.
     */
    private int dragFrom = INVALID_POSITION;

    public TouchInterceptor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener)
    {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null)
        {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION)
            {
                // pointToPosition gives an adapter position but getChildAt counts visible
                // children, so the first visible position is subtracted: position 12 with first
                // visible 10 is child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.iv_songimg);
                // x is made relative to the row and compared with the handle's left and right, so
                // only the horizontal band counts; a press at any height in the row within that
                // band starts a drag.
                int x = (int) ev.getX() - row.getLeft();
                if (handle != null && x >= handle.getLeft() && x < handle.getRight())
                {
                    dragFrom = position;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            // A cancel, a release outside every row, or one on the starting row drops nothing, yet
            // each still clears dragFrom.
            if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != dragFrom)
                dropListener.drop(dragFrom, to);
            dragFrom = INVALID_POSITION;
        }
        // Every event of a drag is consumed, moves included, so the list does not scroll while
        // dragging.
        return true;
    }
}
