/*
 * Turns a ListView into a reorderable list. A down event on a row's visible imgPuntero starts a
 * drag. While startPosition holds a row, every following event goes to the drag code instead of to
 * scrolling and item clicks. The drag listener hears of the start, of each new row under the
 * finger and of the end, and gets the pressed row view. The drop listener gets the start and end
 * positions only when the finger lifts over another row.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView cuyas filas se arrastran por su asa (imgPuntero, a la izquierda) y se sueltan en otra posición:
 * avisa al empezar y al acabar el arrastre (ListItemListener) y al soltar (PickerListener).
 */
public class ClsDragNDropListViewLeft extends ListView {

    private PickerListener dropListener;
    private ListItemListener dragListener;
    /**
     * INVALID_POSITION while idle; any other value means a drag is under way.
     */
    private int startPosition = INVALID_POSITION;
    private int overPosition = INVALID_POSITION;
    private View dragView;

    public ClsDragNDropListViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(PickerListener listener) {
        dropListener = listener;
    }

    // Marker no tiene métodos: al quitar una fila no hay nada a lo que avisar
    public void setRemoveListener(Marker listener) {
    }

    public void setDragListener(ListItemListener listener) {
        dragListener = listener;
    }

    // El arrastre empieza solo sobre el asa visible de la fila, su imgPuntero
    private boolean isOnHandle(int position, MotionEvent event) {
        // position is an adapter position, so subtracting the first visible one gives the child
        // index. The handle's bounds are then shifted into list coordinates to test the touch
        // point.
        View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.imgPuntero);
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect area = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        offsetDescendantRectToMyCoords(handle, area);
        return area.contains((int) event.getX(), (int) event.getY());
    }

    private boolean startDrag(MotionEvent event) {
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position == INVALID_POSITION || !isOnHandle(position, event)) {
            return false;
        }
        startPosition = position;
        overPosition = position;
        // Kept so the same row view goes to the listener when the drag ends.
        dragView = getChildAt(position - getFirstVisiblePosition());
        if (dragListener != null) {
            dragListener.onMenuClick(dragView);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the down event here keeps child rows from acting on it; the rest of the gesture
        // then reaches onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (startPosition == INVALID_POSITION) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag(event)) {
                return true;
            }
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Reports only when the finger enters a different row, not on each move inside
                // one.
                if (position != INVALID_POSITION && position != overPosition) {
                    overPosition = position;
                    if (dragListener != null) {
                        dragListener.onItemClick(startPosition, position, this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragListener != null) {
                    dragListener.onButtonClick(dragView);
                }
                // A cancel, a lift outside any row or a lift over the starting row ends the drag
                // without a drop.
                if (event.getAction() == MotionEvent.ACTION_UP && dropListener != null
                        && position != INVALID_POSITION && position != startPosition) {
                    dropListener.onValueChanged(startPosition, position);
                }
                startPosition = INVALID_POSITION;
                dragView = null;
                break;
        }
        // Every event of an active drag is consumed, so the list does not scroll.
        return true;
    }
}
