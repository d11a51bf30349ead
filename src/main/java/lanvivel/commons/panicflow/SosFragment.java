/*
 * Shows the incoming distress alert screen. When its view is created it takes the PanicMessage
 * from the host activity, or builds a default message when the host has none. It fills the photo
 * and the "needs help" text from that message and flashes the root layout between black and white.
 * onAttach must run first, because it stores the listener that onCreateView reads, and it throws
 * unless the host implements DoNotPanicFragmentListener. The "tell me what" button forwards taps
 * to that listener. onDestroyView cancels the endless background animator so it stops writing to a
 * layout that is gone.
 */
package lanvivel.commons.panicflow;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvivel.commons.smsmodule.PanicMessage;

import unnamed.AppResources;
import unnamed.BaseFragment;
import unnamed.ImageLoader;

public class SosFragment extends BaseFragment {

    private final String TAG = SosFragment.class.getSimpleName();
    DoNotPanicFragmentListener mListner;
    private String mDistressedUserId;
    private String mDistressUserName;
    private ImageView mImageViewPhoto;

    private final int IMG_PX_DIMENS = 125;

    PanicMessage mPanicMessage;

    RelativeLayout mPanicLayout;

    Animation blink;

    private Button mTellMeWhatButton;

    private Context mBaseContext;

    private ValueAnimator mBackgroundAnimator;


    public SosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // Checking before the cast turns a wrong host into a RuntimeException that names the
        // missing interface, instead of a ClassCastException.
        if (!(context instanceof DoNotPanicFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement " + DoNotPanicFragmentListener.class.getSimpleName());
        }
        mBaseContext = context;
        mListner = (DoNotPanicFragmentListener) context;
        super.onAttach(context);
    }

    @Override
    public String getScreenName() {
        return "panic_start_screen";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPanicMessage = mListner.getPanicMessage();
        // When the host has no message, a default one is built from fixed values, including the
        // text "Error retrieving data" and the current time. The getters below then still have an
        // object to read.
        if (mPanicMessage == null) {
            mPanicMessage = new PanicMessage("0.0", "0.0", "", "",
                    "Error retrieving data", false, System.currentTimeMillis(), "");
        }

        // The view is inflated with a null parent, so the container's layout params are not
        // applied here. container must be non-null because its context is used.
        View view = View.inflate(container.getContext(), AppResources.layout.fragment_sos, null);
        mDistressedUserId = mPanicMessage.getNeedyId();
        mDistressUserName = mPanicMessage.getNeedyName();

        mImageViewPhoto = (ImageView) view.findViewById(AppResources.id.fragment_sos_needy_photo_iv);
        loadPhoto();

        mTellMeWhatButton = (Button) view.findViewById(AppResources.id.fragment_sos_tellme_button);
        mTellMeWhatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListner != null) {
                    mListner.onTellMeWhatClicked();
                }
            }
        });

        blink = AnimationUtils.loadAnimation(getActivity(), AppResources.anim.blink);

        // The blink animation runs on the name text view, whose text is the needy_needs_help
        // format string filled with the distressed user's name.
        View needyNameTv = view.findViewById(AppResources.id.fragment_sos_needy_name_tv);
        needyNameTv.startAnimation(blink);

        ((TextView) view.findViewById(AppResources.id.fragment_sos_needy_name_tv)).setText(String.format(getString(AppResources.string.needy_needs_help),
                mDistressUserName));

        mPanicLayout = (RelativeLayout) view.findViewById(AppResources.id.fragment_sos_main_rl);

        // ArgbEvaluator blends each colour channel separately. With REVERSE and INFINITE, each 200
        // ms leg runs black to white and then white back to black, so one full flash takes 400 ms.
        final int black = Color.rgb(0,0,0), white = Color.rgb(255,255,255);

        ValueAnimator anim = new ValueAnimator();
        anim.setIntValues(black, white);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // With int values and ArgbEvaluator, the animated value is a boxed Integer colour.
                mPanicLayout.setBackgroundColor((Integer)valueAnimator.getAnimatedValue());
            }

        });
        anim.setDuration(200L);
        // Kept in a field so onDestroyView can cancel it; the local variable alone would be out of
        // reach there.
        mBackgroundAnimator = anim;
        anim.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        if (mBackgroundAnimator != null) {
            // Without cancel, the infinite animator keeps running after the view is destroyed and
            // keeps calling setBackgroundColor on the old mPanicLayout.
            mBackgroundAnimator.cancel();
            mBackgroundAnimator = null;
        }
        super.onDestroyView();
    }

    private void loadPhoto() {
        // Reads the profile picture URL from the panic message. onCreateView sets mPanicMessage
        // and mImageViewPhoto before it calls this.
        String profilePicUrl = mPanicMessage.getProfilePicUrl();
        ImageLoader.loadImage(getActivity(), mImageViewPhoto, profilePicUrl);
    }
}
