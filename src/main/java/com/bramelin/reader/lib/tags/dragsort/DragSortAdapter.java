package com.bramelin.reader.lib.tags.dragsort;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * RecyclerView adapter whose rows can be reordered by dragging. A row's ViewHolder starts the
 * drag with startDrag(); while the shadow moves over another row, the dragged item is moved
 * there with move() and the list is scrolled when the shadow nears its top or bottom edge.
 * Items are tracked by their stable ids, so getItemId() must be unique per item.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final int SCROLL_EDGE = (int) (48 * Resources.getSystem().getDisplayMetrics().density);
    private static final int SCROLL_AMOUNT = (int) (4 * Resources.getSystem().getDisplayMetrics().density);

    private final WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Last touch on the list, in its coordinates; startDrag() places the shadow under it.
     */
    private final PointF lastTouchPoint = new PointF();
    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        setHasStableIds(true);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                lastTouchPoint.set(e.getX(), e.getY());
                return false;
            }
        });
        recyclerView.setOnDragListener(new DragListener());
    }

    /**
     * Position of the item with this stable id.
     */
    public abstract int getPositionForId(long id);

    /**
     * Moves the item at fromPosition to toPosition in the data. Returns false to refuse the move.
     */
    public abstract boolean move(int fromPosition, int toPosition);

    /**
     * Called once the dragged item with this id is dropped; it is no longer the dragging item and
     * its row is rebound.
     */
    public void onDrop(Long id) {
        notifyItemChanged(getPositionForId(id));
    }

    /**
     * Id of the item being dragged, or RecyclerView.NO_ID.
     */
    public long getDraggingId() {
        return draggingId;
    }

    private class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            RecyclerView recyclerView = recyclerViewRef.get();
            if (recyclerView == null || draggingId == RecyclerView.NO_ID) {
                return false;
            }
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    float x = event.getX();
                    float y = event.getY();
                    View under = recyclerView.findChildViewUnder(x, y);
                    if (under != null) {
                        int toPosition = recyclerView.getChildAdapterPosition(under);
                        int fromPosition = getPositionForId(draggingId);
                        if (toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition
                                && move(fromPosition, toPosition)) {
                            notifyItemMoved(fromPosition, toPosition);
                        }
                    }
                    if (y < SCROLL_EDGE) {
                        recyclerView.scrollBy(0, -SCROLL_AMOUNT);
                    } else if (y > recyclerView.getHeight() - SCROLL_EDGE) {
                        recyclerView.scrollBy(0, SCROLL_AMOUNT);
                    }
                    return true;
                case DragEvent.ACTION_DROP:
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    long droppedId = draggingId;
                    draggingId = RecyclerView.NO_ID;
                    onDrop(droppedId);
                    return true;
                default:
                    return true;
            }
        }
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private final DragSortAdapter<?> dragSortAdapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.dragSortAdapter = adapter;
        }

        /**
         * Starts dragging this row from the last touch point. Calls while a drag is running are
         * ignored.
         */
        public final void startDrag() {
            if (dragSortAdapter.draggingId != RecyclerView.NO_ID) {
                return;
            }
            PointF touch = dragSortAdapter.lastTouchPoint;
            Point touchPoint = new Point((int) (touch.x - itemView.getX()), (int) (touch.y - itemView.getY()));
            // Set before startDrag, so the list's drag listener accepts the drag it starts.
            dragSortAdapter.draggingId = getItemId();
            if (itemView.startDrag(null, getShadowBuilder(itemView, touchPoint), dragSortAdapter.draggingId, 0)) {
                // Rebinding lets the adapter hide the row while its shadow is dragged.
                dragSortAdapter.notifyItemChanged(getAdapterPosition());
            } else {
                dragSortAdapter.draggingId = RecyclerView.NO_ID;
            }
        }

        /**
         * Shadow shown while this row is dragged, held at touchPoint (in row coordinates).
         */
        public abstract View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint);
    }
}
