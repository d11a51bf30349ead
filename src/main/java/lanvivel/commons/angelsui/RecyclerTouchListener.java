/*
 * Each touch event on the list is fed to one GestureDetector: when it reports a completed tap, the
 * row under the finger gets onItemClick, while a long press is handled inside the detector's own
 * callback, which finds the row and calls onItemLongClick.
 */
package lanvivel.commons.angelsui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on the rows of a RecyclerView into calls with the row's view and
 * adapter position. Touches outside any row are ignored, and the touch still reaches the row.
 */
public class RecyclerTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    private final GestureDetector gestureDetector;
    private final ClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report true on the lift that
                // ends a tap, which is what onInterceptTouchEvent waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up again from the press point, since the detector calls this
                // from its own timer.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can give RecyclerView.NO_POSITION (-1) for a row whose data
            // is changing, so listeners should check for it.
            clickListener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        return false;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
