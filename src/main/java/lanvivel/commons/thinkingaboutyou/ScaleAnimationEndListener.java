/*
 * Animation listener that shows an image while the animation runs, then hides it, clears the
 * adapter's animation flag and asks the adapter to scale in the row view at the stored position.
 */
package lanvivel.commons.thinkingaboutyou;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ScaleAnimationEndListener implements Animation.AnimationListener {
    LogListAdapter adapter;
    int position;
    ImageView img;
    View itemView;

    @Override
    public void onAnimationStart(Animation animation) {
        img.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        adapter.animationFlag = false;
        img.setVisibility(View.GONE);
        adapter.playScaleAnimation(itemView, position);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
