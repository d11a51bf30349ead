/*
 * Shows img while an animation runs. At the end it sets the fragment's animationFlag to false and
 * hides img again. Both fields must be assigned before the animation starts.
 */
package lanvivel.commons.tauwithnewdesign;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ResetFlagAnimationListener implements Animation.AnimationListener{

    ImageView img;
    TAUActivitiesFragment fragment;

    @Override
    public void onAnimationStart(Animation animation) {
        img.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.animationFlag = false;
        img.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
