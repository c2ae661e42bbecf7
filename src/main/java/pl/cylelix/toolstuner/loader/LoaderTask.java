package pl.cylelix.toolstuner.loader;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.util.EnumMap;

import pl.cylelix.toolstuner.SPL;

/**
 * Held as one instance. Run from the splash, it waits while the splash shows and then opens the
 * tuner, unless the user has left the splash; it also drives the ads.
 */
public class LoaderTask extends AsyncTask<Void, Void, Void> {

    // One cycle of the splash's logo animation: its pause and ten frames.
    private static final int LOADING_TIME = 3000; //ms
    private static final int WAIT_STEP = 50; //ms

    /**
     * One task for the whole process; clearInstance drops it so the next getInstance builds a new
     * one.
     */
    private static LoaderTask instance;

    private final Activity activity;
    private final EnumMap<AdName, AdView> banners = new EnumMap<AdName, AdView>(AdName.class);
    private InterstitialAd fullScreenAd;

    private LoaderTask(Activity activity) {
        this.activity = activity;
    }

    public static LoaderTask getInstance(Activity activity) {
        // Only the first caller's activity is kept; later calls return the existing task with that
        // activity.
        if (instance == null) instance = new LoaderTask(activity);
        return instance;
    }

    // A dropped task that still waits is cancelled, so it opens nothing.
    public static void clearInstance() {
        if (instance != null) instance.cancel(true);
        instance = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The cast means only a SplashActivity may run this task.
        SplashActivity splash = (SplashActivity) activity;
        // The splash stays one logo cycle, and as long as the promo banner has time left.
        for (int waited = 0; waited < Math.max(LOADING_TIME, splash.bannerTimeLeft); waited += WAIT_STEP) {
            try {
                // bannerTimeLeft is read on every pass, so raising it while waiting lengthens the
                // wait; 3000 ms is 60 steps of 50 ms.
                Thread.sleep(WAIT_STEP);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the sleep; a cancelled AsyncTask gets onCancelled, not
                // onPostExecute.
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Opens the tuner only while the splash is still in state LOADED.
        if (SplashActivity.getState() == SplashActivity.State.LOADED) {
            activity.startActivity(new Intent(activity, SPL.class));
        }
    }

    public void showFullScreenAd(AdName name) {
        // The interstitial is made once, on first use; if it has not loaded yet, nothing is shown.
        if (fullScreenAd == null) fullScreenAd = new InterstitialAd(activity);
        if (fullScreenAd.isReady()) fullScreenAd.show();
    }

    public void onBannerAdResume(RelativeLayout layout, AdName name) {
        AdView banner = banners.get(name);
        // A banner is made anew when its layout differs from the one passed, so each layout gets
        // its own view.
        if (banner == null || banner.getParent() != layout) {
            banner = new AdView(layout.getContext(), AdSize.SMART_BANNER);
            layout.addView(banner);
            banners.put(name, banner);
        }
        banner.resume();
    }

    public void onBannerAdPause(AdName name) {
        AdView banner = banners.get(name);
        // Pausing a place that has no banner yet does nothing.
        if (banner != null) banner.pause();
    }
}
