/*
 * Shows a first-run tutorial as swipeable image slides in a ViewPager with a dot indicator. The
 * slide count comes from the active profile, and each slide is resolved by drawable name when its
 * page is created. Reaching the last slide, or pressing the skip/end button, stores
 * DoneTutorial=true in the TutorialPref preferences. The button then moves on to authentication, a
 * welcome screen or the home tabs, depending on the profile and whether user data is already
 * stored.
 */
package pt.beware.buscore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import pt.beware.buscore.data.SPManger;
import pt.beware.buscore.misc.Config;
import pt.beware.buscore.usersession.ui.AuthenticationActivity;

/**
 * Activity displaying how the app works to new users
 */
public class TutorialActivity extends AppCompatActivity {

    ViewPager vp;
    String[] slides;
    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Slide i is named tutorial_(i+1). For example, a count of 3 gives tutorial_1, tutorial_2
        // and tutorial_3.
        int slideNumber = Config.getProfile().getTutorialSlideNumber();

        // fill the slides array with the correct identifier name of the slide drawable
        slides = new String[slideNumber];
        for(int i = 0; i<slideNumber; i++){
            slides[i] = "tutorial_" + (i + 1);
        }

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        vp = (ViewPager) findViewById(R.id.viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // With autoRefresh set to true, the dots follow the adapter, so they are filled in once
        // the adapter is set below.
        tabLayout.setupWithViewPager(vp, true);

        // resize the dots to the screen size
        ViewGroup.LayoutParams params = tabLayout.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Each dot gets 3% of the screen width. On a 1080-pixel-wide screen that is 32 pixels, so
        // four slides make a 128-pixel strip.
        int dimen = (int) (0.03 * width);
        params.width = dimen * slides.length;
        tabLayout.setLayoutParams(params);

        vp.setAdapter(new MyPagesAdapter());

        final Button finishTutorialBtn = (Button) findViewById(R.id.tutorial_btn_end);
        finishTutorialBtn.setOnClickListener(v -> goToNextActivity(v));

        // change the call to action text from "skip" to "end" on the last slide
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 on the last index means the pager is resting fully on the last
                // slide. Reaching it saves the completion flag even if the button is never
                // pressed. The else branch restores "skip" when the user swipes back.
                if(position == slides.length-1 && positionOffset == 0f){
                    SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("TutorialPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("DoneTutorial", true);
                    editor.apply();
                    finishTutorialBtn.setText(R.string.tutorial_end_button_text);
                }else{
                    finishTutorialBtn.setText(R.string.tutorial_skip_button_text);
                }
            }

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

    }

    /**
     * Saves the flag here too, so skipping early also marks the tutorial as done.
     */
    private void goToNextActivity(View view){
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("TutorialPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("DoneTutorial", true);
        editor.apply();

        // Login comes first when the profile requires it and no user data is stored. Otherwise the
        // welcome screen is shown if the profile has one, and the home tabs if not. finish removes
        // the tutorial from the back stack.
        if(Config.getProfile().hasUserLogin() && SPManger.getUserData() == null ) {
            Intent authIntent = new Intent(this, AuthenticationActivity.class);
            startActivity(authIntent);
        }else if(Config.getProfile().hasWelcomeActivity()){
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeIntent);
        }else{
            Intent homeIntent = new Intent(this, HomeTabsActivity.class);
            startActivity(homeIntent);
        }
        finish();
    }

    class MyPagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return slides.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = inflater.inflate(R.layout.activity_tutorial_page, null);
            String image = slides[position];
            // getIdentifier returns 0 when no drawable has that name.
            int id = getResources().getIdentifier(image, "drawable", getPackageName());
            ImageView imgView = (ImageView) view.findViewById(R.id.imgTutorial);
            imgView.setImageResource(id);
            // The page view itself is returned as the page key. isViewFromObject compares by
            // identity, and destroyItem removes the same view.
            container.addView(view, 0);

            return view;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;

        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);

        }

    }
}
