/*
 * Hosts SupportScreenFragment in temp_container, built from two optional intent extras.
 */
package lanvivel.commons;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import unnamed.AppResources;
import unnamed.SupportScreenFragment;

public class SupportScreenActivity extends AppCompatActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_test2);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only the presence of finish_support matters: it sets the second argument to "finish"
        // whatever its value. Without it, and without support_screen_tag, the fragment receives
        // empty strings.
        String duration = "";
        if(getIntent().hasExtra("finish_support"))
        {
            duration = "finish";
        }
        String helptitle = "";
        if(getIntent().hasExtra("support_screen_tag"))
        {
            helptitle = getIntent().getStringExtra("support_screen_tag");
        }
        SupportScreenFragment supportScreenFragment = SupportScreenFragment.newInstance(helptitle, duration);
        fragmentManager.beginTransaction().
                replace(AppResources.id.temp_container,supportScreenFragment).commit();
    }
}
