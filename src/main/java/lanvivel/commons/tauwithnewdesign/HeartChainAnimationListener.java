/*
 * Makes a chain of heart animations. When the animation starts it shows img. When it ends it hides
 * img and starts three moves on the fragment's hearts heartIv1, heartIv2 and heartIv3: up, a
 * swaying float and left. Both fields must be set before the animation runs.
 */
package lanvivel.commons.tauwithnewdesign;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class HeartChainAnimationListener implements Animation.AnimationListener {

    ImageView img;
    TAUActivitiesFragment fragment;

    @Override
    public void onAnimationStart(Animation animation) {
        img.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        fragment.animateHeartUp(fragment.heartIv1);
        fragment.animateHeartFloat(fragment.heartIv2);
        fragment.animateHeartLeft(fragment.heartIv3);

        img.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
