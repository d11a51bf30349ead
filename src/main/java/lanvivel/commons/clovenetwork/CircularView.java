/*
 * Arranges up to seven circular image buttons on a ring inside a RelativeLayout. A caller hands
 * over the bitmaps with setObjectsList, which also sets the count, and turns drawing on; the first
 * onDraw then computes ring positions from the view's current size and adds one button per bitmap,
 * with margins that centre it on its point. Buttons are added only on that first pass, guarded by
 * buttonsAdded.
 */
package lanvivel.commons.clovenetwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import unnamed.AppUtils;

public class CircularView extends RelativeLayout {

    Context context;
    /**
     * Number of bitmaps to place; setObjectsList overwrites whatever setNoOfImages stored.
     */
    int imageCount;
    ArrayList<Bitmap> bitmaps;
    View.OnClickListener addButtonClickListener;
    /**
     * Set on the first placement pass so later redraws do not add the buttons again.
     */
    boolean buttonsAdded;

    public CircularView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Placement runs from onDraw, which a ViewGroup only calls once setWillNotDraw(false) has
        // been set, as the activity does.
        placeButtons();

    }

    private void placeButtons() {
        int height = getHeight();
        int width = getWidth();

        // Ring radius in pixels, 50 px inside half the width: a 400 px wide view gives radius 150
        // around centre x 200.
        int radius = width / 2 - 50;

        int centerX = width / 2;
        int centerY = height / 2;

        // Starting angle, in radians
        double angle = Math.PI;
        double angleCount = 9;
        // The ring is split into nine 40 degree steps starting at 180 degrees, left of centre;
        // slot i sits at 180 + 40·i degrees, so slot 1 is at 220 degrees, up and left, since
        // screen y grows downward.
        double angleLength = 2 * Math.PI / angleCount;

        if (!buttonsAdded) {
            buttonsAdded = true;
            int totalCount = 8;

            // Slot 0 gets no button and slot i shows bitmap i-1; the loop stops after slot
            // imageCount, so three bitmaps fill slots 1 to 3, and the eight slots cap the ring at
            // seven buttons.
            for (int i = 0; i < totalCount; i++) {
                double x = radius * Math.cos(angle) + centerX;
                double y = radius * Math.sin(angle) + centerY;
                angle += angleLength;
                if (i > imageCount) {
                    break;
                }
                Button circular = new Button(context);
                circular.setTextColor(0xffffffff);
                if (i != 0) {
                    Bitmap clipped = AppUtils.toCircleBitmap(bitmaps.get(i - 1));
                    circular.setBackground(new BitmapDrawable(clipped));
                }
                circular.setClickable(true);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        circular.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(
                            AppUtils.dpToPx(context,40), AppUtils.dpToPx(context,40));
                }

                // Offsetting by half the 40 dp size centres each button on its ring point rather
                // than putting its top-left corner there.
                layoutParams.leftMargin = (int) x - (AppUtils.dpToPx(context,40)) / 2;
                layoutParams.topMargin = (int) y - (AppUtils.dpToPx(context,40)) / 2;
                if (i != 0) {
                    addView(circular, layoutParams);
                }
            }
        }
    }

    public void setNoOfImages(int noOfImages) {
        imageCount = noOfImages;
    }

    /**
     * Keeps the caller's list reference and takes imageCount from its size; a null list throws
     * here.
     */
    public void setObjectsList(ArrayList<Bitmap> buttonsList) {
        this.bitmaps = buttonsList;
        imageCount = bitmaps.size();
    }


    public void setAddButtonClickListner(OnClickListener listener) {
        addButtonClickListener = listener;
    }
}
