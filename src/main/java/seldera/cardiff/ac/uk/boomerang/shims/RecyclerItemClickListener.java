/*
 * Lets a screen react to item taps, long presses and taps on empty space in a RecyclerView by
 * feeding every touch the RecyclerView offers to a GestureDetector. onInterceptTouchEvent records
 * the RecyclerView and passes the event on. The detector's callbacks then find the child view
 * under the touch and call the listener with that view and its adapter position.
 */
package seldera.cardiff.ac.uk.boomerang.shims;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView into item clicks, and taps between or below the
 * items into onTapOutsideOfItems. Touches still reach the items, so their ripples play.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);

        void onTapOutsideOfItems();
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;
    /**
     * Set on each intercepted touch before the detector runs, so the gesture callbacks always look
     * up children in the view the touch came from.
     */
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child == null) {
                    RecyclerItemClickListener.this.listener.onTapOutsideOfItems();
                } else {
                    RecyclerItemClickListener.this.listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses on empty space are ignored; only single taps report
                // onTapOutsideOfItems.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerItemClickListener.this.listener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        recyclerView = view;
        gestureDetector.onTouchEvent(e);
        // Returning false never claims the gesture, so this listener only watches and onTouchEvent
        // is left empty.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
