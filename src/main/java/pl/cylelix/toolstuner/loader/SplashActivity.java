/*
 * A splash screen that chooses its layout from a run counter kept in private preferences, then
 * starts LoaderTask. On the first and third launch it shows a full-screen banner with a close
 * button; on other launches, or once the banner is closed, it shows a scaled background, a text
 * image and a looping logo animation driven by delayed Handler posts. A static State and the
 * volatile bannerTimeLeft are the values this activity sets for code outside it. onDestroy cancels
 * pending frames and recycles the bitmaps it decoded.
 */
package pl.cylelix.toolstuner.loader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.cylelix.toolstuner.Analitycs;
import pl.cylelix.toolstuner.R;

public class SplashActivity extends Activity {

    private final double LOGO_DIM_X = .33; //As % of screenWidth
    private final double LOGO_DIM_Y = .33; //As % of screenWidth

    private final double TEXT_DIM_X = .55; //As % of screenWidth
    private final double TEXT_DIM_Y = .15; //As % of (TEXT_DIM_X * screenWidth)

    private final boolean logoAnim = true;
    private final int ANIM_FRAMES = 10;
    /**
     * One animation cycle lasts ANIM_PAUSE plus ANIM_FRAMES times ANIM_FREQ milliseconds, e.g.
     * 2000 + 10 * 100 = 3000.
     */
    private final int ANIM_PAUSE = 2000;
    private final int ANIM_FREQ = 100;
    volatile int bannerTimeLeft; //ms, read by LoaderTask

    private static final String RUNS_COUNT="count";
    private static final String PREFERENCES_FIRST_RUN="firstRun";
    private static final String PREFERENCES_NAME="myPreferences";

    /**
     * Static, so getState answers without an instance and the value outlives any single activity
     * instance.
     */
    private static State state;
    private ImageView logo;
    private Bitmap[] logoBitmaps;
    private final Handler handler = new Handler();


    private SharedPreferences preferences;
    private Tracker tracker;
    private int screenHeight, screenWidth;

    enum State { STARTED, LOADED, STOPPED }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_loader);

        // Moves to LOADED only after the chosen layout is built, and to STOPPED in onPause.
        state = State.STARTED;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        preferences=getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor=preferences.edit();
        // Missing count reads as 1. Trace: launch 1 reads 1 and shows the banner, launch 2 reads 2
        // and shows the logo, launch 3 reads 3 and shows the banner, and launch 4 onward reads 4
        // and shows the logo.
        int runsCount=preferences.getInt(RUNS_COUNT,1);
        if (runsCount==1||runsCount==3){
            ShowDinoBanner();
        }else {
            logoAnimStuff();
        }

        // Stops incrementing at 4, so the stored count never grows past 4 and later launches
        // always take the logo branch.
        if (runsCount<=3){
            runsCount++;
            preferencesEditor.putInt(RUNS_COUNT,runsCount);
            // commit writes synchronously, so the new count is stored before the loader starts.
            preferencesEditor.commit();
        }

        state = State.LOADED;

        LoaderTask.clearInstance();
        LoaderTask loadTask = LoaderTask.getInstance(this);
        loadTask.execute();

        Analitycs application = (Analitycs) getApplication();
        tracker = application.getTracker(Analitycs.TrackerName.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
    }

    private void logoAnimStuff() {
        loadLogos();
        setUpLayout();
        if(logoAnim) startLogoAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Ends the splash whenever it leaves the screen, so returning to the app does not show it
        // again.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        state = State.STOPPED;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LoaderTask.clearInstance();
        // Drops every frame still queued by startLogoAnimation, so no Runnable touches the logo or
        // its recycled bitmaps after destruction.
        handler.removeCallbacksAndMessages(null);

        if(logoBitmaps != null){
            for(Bitmap bmp : logoBitmaps){
                if(bmp != null && !bmp.isRecycled()) bmp.recycle();
            }
        }

        ViewGroup group = (ViewGroup) findViewById( R.id.loader_root );
        clearMemory( group );
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * power-of-two sample size before the exact resize to newHeight.
     */
    private Bitmap getScaledBitmap(int resid, int newWidth, int newHeight){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resid, options);

        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
        options.inJustDecodeBounds = false;

        Bitmap largeBitmap = BitmapFactory.decodeResource(getResources(), resid, options);

        // Height always matches newHeight; with newWidth 0 the width is derived to keep aspect,
        // e.g. a 500×250 decode scaled to height 100 gives ratio 2.5 and width 200.
        double ratio = (double)largeBitmap.getHeight()/newHeight;
        if(newWidth == 0) newWidth = (int)(largeBitmap.getWidth()/ratio);
        return Bitmap.createScaledBitmap(largeBitmap, newWidth, newHeight, true);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * example, a 2000×2000 image requested at 300×300 has halves of 1000: 1000 > 300 gives 2, 500
     * > 300 gives 4, and 250 fails, so it returns 4 and the decode is 500×500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Walks all descendants depth-first and releases the bitmap of every ImageView found at any
     * level.
     */
    private void clearMemory(ViewGroup group){

        int childCount = group.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = group.getChildAt(i);

            if (view instanceof ImageView) {
                releaseBitmap((ImageView)view);
            }

            if (view instanceof ViewGroup) {
                clearMemory((ViewGroup) view);
            }
        }
    }

    private void releaseBitmap(ImageView imageView) {
        if(imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                // The view is detached first so it never draws the bitmap after recycle.
                imageView.setImageBitmap(null);

                if (bitmap != null)  bitmap.recycle();
            }
        }
    }

    /**
     * Frames come from drawables named loader_logo1 through loader_logoN in order, each scaled to
     * a square a third of the screen width.
     */
    private void loadLogos(){
        logoBitmaps = new Bitmap[ANIM_FRAMES];

        for(int i=0; i<ANIM_FRAMES; i++){
            int id = getResources().getIdentifier("loader_logo"+(i+1), "drawable", getPackageName());
            logoBitmaps[i] = getScaledBitmap(id, (int)(screenWidth*LOGO_DIM_X), (int)(screenWidth*LOGO_DIM_X));
        }
    }

    private void setUpLayout(){
        ImageView background = (ImageView) findViewById(R.id.loader_bg);
        background.setImageBitmap(getScaledBitmap(R.drawable.loader_bg_portrait, screenWidth, screenHeight));

        ImageView netigen = (ImageView) findViewById(R.id.loader_netigen);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)netigen.getLayoutParams();
        netigen.setLayoutParams(layoutParams);
        // The height is derived from the scaled width by a fixed ratio, so the image keeps its
        // proportions on any screen width.
        netigen.setImageBitmap(getScaledBitmap(R.drawable.loader_netigen, (int)(screenWidth*TEXT_DIM_X), (int)(TEXT_DIM_X*screenWidth*(193.0/693.0))));

        logo = (ImageView) findViewById(R.id.loader_logo);
        layoutParams = (RelativeLayout.LayoutParams)logo.getLayoutParams();
        logo.setLayoutParams(layoutParams);
        // The first frame is shown at once, so the logo is visible during the initial pause before
        // the first scheduled frame.
        logo.setImageBitmap(logoBitmaps[0]);
    }

    private void startLogoAnimation(){
        int time = 0;

        // Schedules all frames up front, pausing before each cycle; onDestroy drops those not run
        for(int i=0; i<950; i++){
            int j = i%ANIM_FRAMES;

            // Adds the pause only at the start of each cycle. Trace: frame 0 runs at 2000 and
            // frame 9 at 2900, then frame 0 runs again at 5000. 950 posts give 95 cycles, and the
            // last one runs at 284900 ms.
            if(j==0) time += ANIM_PAUSE;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // j is captured per iteration, so each post shows its own frame.
                    logo.setImageBitmap(logoBitmaps[j]);
                }
            }, time);

            time += ANIM_FREQ;
        }

    }

    /**
     * Reports the last state set by any instance; it is null until the first onCreate.
     */
    public static State getState(){ return state; }

    private void ShowDinoBanner(){

        // Gives the banner 5000 ms. The close button sets this to 0 so that any reader sees the
        // banner has ended.
        bannerTimeLeft = 5000;

        ImageView background = (ImageView) findViewById(R.id.loader_bg);
        background.setImageBitmap(getScaledBitmap(R.drawable.dino_banner, screenWidth, screenHeight));
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://play.google.com/store/apps/developer?id=sample+studio";
                Intent dinoBanner = new Intent(Intent.ACTION_VIEW);
                Uri dinoBannerUri = Uri.parse(url);
                dinoBanner.setData(dinoBannerUri);
                try {
                    startActivity(dinoBanner);
                    // The event is sent only after startActivity returns, so a failed launch is
                    // not tracked.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Link")
                            .setAction("DinoBanner")
                            .setLabel(url)
                            .build());
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getBaseContext(), getString(R.string.msg_browsernotfound), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ImageView close = new ImageView(this);
        RelativeLayout loader_root = (RelativeLayout) findViewById(R.id.loader_root);
        loader_root.addView(close);
        // A square a eighth of the screen height, with a 5 px margin, pinned to the top right
        // corner of the root layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenHeight/8, screenHeight/8);
        layoutParams.setMargins(5, 5, 5, 5);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setLayoutParams(layoutParams);
        // A bitmap of its own, not the shared resource one, since onDestroy recycles it.
        close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.x));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerTimeLeft = 0;
                // Clearing the image hides the button; it stays in the layout but takes no more
                // taps.
                close.setImageResource(0);
                close.setOnClickListener(null);
                // Switches to the logo layout, which also replaces the banner background with the
                // portrait background; that background no longer opens the banner's link.
                background.setOnClickListener(null);
                // Builds the logo layout only at this point, so on banner launches the frames are
                // decoded only if the user closes the banner.
                logoAnimStuff();
            }
        });

    }
}
