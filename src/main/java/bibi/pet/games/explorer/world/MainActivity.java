package bibi.pet.games.explorer.world;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualedex.utils.BaseMainActivity;
import com.qualedex.utils.ConfigUtils;
import com.dlabs.activity.VideoViewActivity;

import java.lang.ref.WeakReference;

/**
 * Activity whose static fields and methods are reached from the native game code; every static
 * entry point dereferences thisStaticPointer, so none may be called before onCreate has run.
 */
public class MainActivity extends BaseMainActivity {
    final static public String TAG = "MainActivity";
    public final static boolean DEBUG_MAINACTIVITY = false;
    private static int logoSplashId;
    private static int subscriptionIntroId;

    private static Context myAppContext;
    private static ImageView splash;
    private final static long SPLASHTIME = 0;
    private static splashHandler mSplashHandler;
    private static MainActivity thisStaticPointer;
    private static String packageName;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseMainActivity.initializeAssetPackManager();

        ConfigUtils.IS_SUBSCRIPTION = true;

        logDebug("@@@", "@@@ON_CREATE");
        myAppContext = getApplicationContext();
        // The static bridge methods start activities and touch views through this pointer; it is
        // replaced by each new instance in onCreate.
        thisStaticPointer = this;
        logoSplashId = R.raw.logo_splash;
        subscriptionIntroId = R.raw.video_intro;
        packageName = getPackageName();
        splash = new ImageView(this);
        splash.setBackgroundResource(R.drawable.splash);
        addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        Message msg = new Message();
        msg.what = STOPSPLASH;
        mSplashHandler = new splashHandler(thisStaticPointer);
        // SPLASHTIME is 0, so the splash hides on the next main-looper pass rather than after a
        // fixed delay.
        mSplashHandler.sendMessageDelayed(msg, SPLASHTIME);

        //---------------------------------------------------------
        // VIDEO COMPLETION OR TOUCH
        //---------------------------------------------------------
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions are read from string resources, so the sender and this receiver
                // must use the same resource strings or the broadcast goes unmatched.
                if (getString(R.string.videosplash_complete).equals(intent.getAction())) {
                    logDebug("VideoView", "VIDEO COMPLETION");
                    // Code 5 with 500 reports video completion and 501 reports a touch; the native
                    // side tells the two events apart by these numbers.
                    sendNativeResponseOnOpenGLThread(5, 500);
                } else if (getString(R.string.videosplash_touched).equals(intent.getAction())) {
                    logDebug("VideoView", "VIDEO TOUCHED");
                    sendNativeResponseOnOpenGLThread(5, 501);
                }
            }
        };
        // One receiver is registered for two filters, so a single onReceive handles both actions;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver, new IntentFilter(getString(R.string.videosplash_complete)));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver, new IntentFilter(getString(R.string.videosplash_touched)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private static final int STOPSPLASH = 0;

    public static void startTrailerFullscreen() {
        logDebug("BRIDGE", "Arrivato a startTrailerFullscreen.");

        // allocate a video intent
        Intent video_intent = new Intent(thisStaticPointer, VideoViewActivity.class);

        // pass logoSplashUri to be loaded
        video_intent.putExtra("logoSplashUri", "android.resource://" + packageName + "/" + logoSplashId);
        thisStaticPointer.startActivity(video_intent);
    }

    /**
     * The label settings are passed to VideoViewActivity as intent extras; the font name is turned
     * into a font resource id before sending.
     */
    public static void startSubscriptionIntro(String labelText, String labelFontFileName, float labelFontSize, float labelPosX, float labelPosY, int labelColor_R, int labelColor_G, int labelColor_B) {
        logDebug("BRIDGE", "Arrivato a startSubscriptionIntro");
        // allocate a video intent
        Intent video_intent = new Intent(thisStaticPointer, VideoViewActivity.class);

        // put video filename to be loaded
        video_intent.putExtra("logoSplashUri", "android.resource://" + packageName + "/" + subscriptionIntroId);

        // put text, font+size and position to be superimposed
        video_intent.putExtra("labelText", labelText);

        video_intent.putExtra("labelFontSize", labelFontSize);

        video_intent.putExtra("labelPosX", labelPosX);
        video_intent.putExtra("labelPosY", labelPosY);

        video_intent.putExtra("labelColor_R", labelColor_R);
        video_intent.putExtra("labelColor_G", labelColor_G);
        video_intent.putExtra("labelColor_B", labelColor_B);

        // salva il nome del font come R.font.nomefont
        labelFontFileName = labelFontFileName.substring(0, labelFontFileName.indexOf('.'));		// mogli.ttf -> mogli
        labelFontFileName = labelFontFileName.replace(' ', '_');								// Aristique Std.ttf -> Aristique_Std
        labelFontFileName = labelFontFileName.toLowerCase();									// Aristique_Std -> aristique_std

        // getIdentifier returns 0 when no font resource has that name, and 0 is then sent as
        // labelFontId.
        int resourceIdentifier = thisStaticPointer.getResources().getIdentifier(labelFontFileName, "font", packageName);

        video_intent.putExtra("labelFontId", resourceIdentifier);

        thisStaticPointer.startActivity(video_intent);
    }

    public static void stopVideo() {
        // request stopping video immediately and returning to OpenGL thread
        Intent stopVideoIntent = new Intent(thisStaticPointer.getString(R.string.videosplash_stop));
        LocalBroadcastManager.getInstance(thisStaticPointer).sendBroadcast(stopVideoIntent);
    }

    /**
     * Position and size are truncated to whole pixels; imageId is kept as the view tag so
     * removeImageFromMainView can find the view later.
     */
    public static void addImageOnMainView(final String filePathWithExtension, final int imageId, final float posX, final float posY, final float width, final float height) {
        // allow view hierarchy structure access to single Runnable thread having MainActivity as target
        thisStaticPointer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView iv = new ImageView(thisStaticPointer);

                // convert input String filePathWithExtension into a name minus the extension
                String fileName = filePathWithExtension.substring(0, filePathWithExtension.indexOf('.'));

                // convert input String fileName into a lowercase string ("IMAGE.png" -> "image")
                fileName = fileName.toLowerCase();						//  (image -> int R.drawable.image)

                // get resourceId of image based on its name
                int resourceId = thisStaticPointer.getResources().getIdentifier(fileName , "drawable", packageName);

                // load image
                iv.setImageResource(resourceId);

                // set image destination area and position in the view
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)width, (int)height);
                params.leftMargin = (int) (posX);
                params.topMargin = (int) (posY);
                iv.setLayoutParams(params);

                // set an assigned tag to the current image instance
                iv.setTag(imageId);

                // add a click listener
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logDebug("ImageView", "IMAGE CLICKED");
                        // Every overlay image sends the same code pair, 8 and 700, so the native
                        // side cannot tell which image was clicked from this call alone.
                        sendNativeResponseOnOpenGLThread(8, 700);
                    }
                });

                // add iv as an overlay on the content view to view it to the user
                ViewGroup layout = thisStaticPointer.findViewById(android.R.id.content);
                // Views are added to the content FrameLayout, so the margins set above place the
                // image relative to its top left corner.
                layout.addView(iv);
            }
        });
    }

    public static void removeImageFromMainView (final int imageId) {
        // allow view hierarchy structure access to single Runnable thread having MainActivity as target
        thisStaticPointer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup layout = thisStaticPointer.findViewById(android.R.id.content);

                // remove the image view carrying the given tag
                layout.removeView(layout.findViewWithTag(imageId));
            }
        });
    }



    /**
     *
     * Hides the splash image when the STOPSPLASH message arrives
     *
     */
    static class splashHandler extends Handler {
        /**
         * The handler holds the activity weakly, so a delayed message does not keep a finished
         * activity alive.
         */
        private final WeakReference<MainActivity> mActivity;

        splashHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // Messages arriving after the activity has been collected are ignored, while splash is
            // static and may still refer to an old view.
            if (mActivity.get() != null) {
                switch (message.what) {
                    case STOPSPLASH:
                        splash.setVisibility(View.GONE);
                        break;
                }
                super.handleMessage(message);
            }
        }
    }
}
