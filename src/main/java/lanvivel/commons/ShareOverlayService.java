/*
 * Shows a draggable floating head on top of other apps for as long as the service runs. onCreate
 * inflates the head, reads the overlay type from AppUtils and adds the head to the window manager.
 * A touch listener then moves the head with the finger and treats a release with almost no
 * movement as a tap. A tap opens the screen chosen by the overlay type and stops the service, and
 * onDestroy then removes the head; the type is read once, so a change after creation has no effect
 * until the service starts again.
 */
package lanvivel.commons;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import lanvivel.commons.fitnesscommons.FitnessDashboardActivity;
import lanvivel.commons.model.entities.WhatsOverlayType;

import unnamed.AppResources;
import unnamed.AppUtils;

public class ShareOverlayService extends Service
{

    private WindowManager windowManager;
    private View overlayView;
    private View closeView;
    private WhatsOverlayType overlayType;

    private boolean overlayVisible = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        overlayView = LayoutInflater.from(this).inflate(AppResources.layout.layout_overlay_head,null);
        ImageView chatHeadProfileImage = (ImageView) overlayView.findViewById(AppResources.id.chat_head_profile_iv);
        closeView = LayoutInflater.from(this).inflate(AppResources.layout.layout_overlay_close_head,null);
        overlayType = AppUtils.getWhatsOverlayType(getApplicationContext());
        // x and y start at 0 in these parameters; the touch listener edits them on this same
        // object and passes it back to updateViewLayout, so it must stay the object given to
        // addView.
        final WindowManager.LayoutParams layoutParams = new WindowManager
                .LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                              WindowManager.LayoutParams.WRAP_CONTENT,2038,8,PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView,layoutParams);
        final WindowManager.LayoutParams layoutParams1 = new WindowManager
                .LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                              WindowManager.LayoutParams.WRAP_CONTENT,2038,8,PixelFormat.TRANSLUCENT);
        layoutParams1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;


        final ImageView closeCloseView = (ImageView) overlayView.findViewById(AppResources.id.chat_head_profile_iv);

        overlayView.setOnTouchListener(new View.OnTouchListener()
        {
            private int initialX;
            private int initialY;
            private float touchDownX;
            private float touchDownY;
            private int lastAction;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    // Records where the head and the finger were at the start of the gesture;
                    // returning true is needed to keep receiving the MOVE and UP events that
                    // follow.
                    case MotionEvent.ACTION_DOWN:
                        initialX = layoutParams.x;
                        initialY = layoutParams.y;
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        lastAction = event.getAction();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Example: a press at raw (100, 200) released at (105, 206) gives offsets
                        // of 5 and 6, both under 10, so it counts as a tap; a release at (150,
                        // 260) ends a drag without launching anything.
                        int offsetX = (int) (event.getRawX() - touchDownX);
                        int offsetY = (int) (event.getRawY() - touchDownY);

                        // a touch that barely moved counts as a tap
                        if(Math.abs(offsetX) < 10 && Math.abs(offsetY) < 10)
                        {
                            launchOverlayTarget();
                            ShareOverlayService.this.stopSelf();
                        }
                        lastAction = event.getAction();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Moves the head by the total finger travel since the press, not by the
                        // change per event: with the head at (0, 0) and a press at (100, 200), a
                        // move to (150, 260) places it at (50, 60).
                        layoutParams.x = initialX + (int) (event.getRawX() - touchDownX);
                        layoutParams.y = initialY + (int) (event.getRawY() - touchDownY);
                        windowManager.updateViewLayout(overlayView, layoutParams);
                        lastAction = event.getAction();
                        return true;
                }
                return false;
            }
        });
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // This is a started-only service: returning null refuses any binding.
        return null;
    }

    private void launchOverlayTarget()
    {
        // Each case adds FLAG_ACTIVITY_NEW_TASK because the activity is started from a service
        // context rather than an activity; ONBOARDING and SAFETY_CONTACTS use action strings,
        // while FITNESS_BUDDIES names its class directly.
        switch (overlayType)
        {
            case ONBOARDING:
                Intent onboardingIntent = new Intent();
                onboardingIntent.setAction("onboarding");
                onboardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(onboardingIntent);
                break;
            case FITNESS_BUDDIES:
                Intent fitnessIntent = new Intent(ShareOverlayService.this,
                                                  FitnessDashboardActivity.class);
                fitnessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fitnessIntent.putExtra("is_from_dashboard",false);
                startActivity(fitnessIntent);
                break;
            case SAFETY_CONTACTS:
                Intent safetyIntent = new Intent("SafetyDashboard");
                safetyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(safetyIntent);
                break;
            // Any other type opens nothing, but the service still stops below.
            default:
                break;
        }

        this.stopSelf();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the head so it does not stay on screen after the service is destroyed.
        if(overlayView!=null)
            windowManager.removeView(overlayView);
    }
}
