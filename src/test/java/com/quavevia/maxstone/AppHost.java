/*
 * Builds a fresh phone-like environment for each Robolectric test. The constructor order matters:
 * static state is cleared, the astronomy server, cameras and media are set up, and permissions and
 * Bluetooth are granted. It also creates ControlService and registers its binder before any
 * activity can bind. launch, startedActivity, background, returnFrom and recreate keep two
 * controller lists that mirror Android's back stack. idle, run and render advance the clocks, and
 * visibleTexts and writePng read the drawn screen.
 */
package com.quavevia.maxstone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.stubs.AstronomyServer;
import com.quavevia.maxstone.stubs.MaxstoneDevice;
import com.quavevia.maxstone.stubs.StandInCamera;
import com.quavevia.maxstone.ui.MainActivity;
import com.quavevia.maxstone.ui.WelcomeActivity;
import com.quavevia.maxstone.ui.mainfragment.FindFragment;
import com.quavevia.maxstone.ui.mainfragment.ModeFragment;
import com.quavevia.maxstone.ui.mainfragment.ShutterFragment;
import com.quavevia.maxstone.utils.BtUtils;
import com.quavevia.maxstone.utils.StorageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does Android's part for the start and the tests, the way a phone does: grants the permissions
 * that the manifest asks for, creates ControlService and hands its binder to bindService, delivers
 * its start command, and launches the manifest's MAIN/LAUNCHER activity.
 */
public class AppHost {
    /** The MAC address of the stand-in device that the tests pair with. */
    public static final String MAC = "C4:BE:84:00:00:01";
    /**
     * Every helper and test acts on this one application object.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in the constructor. Its onBind result is what the app's bindService receives, and
     * deliverServiceStarts calls onStartCommand on this same instance.
     */
    public ServiceController<ControlService> service;
    /** Screens in front, and the screens below them, the last one on top. */
    private final List<ActivityController<? extends Activity>> resumed = new ArrayList<>();
    /**
     * Used as a stack. background appends every resumed controller in order, and returnFrom
     * removes the last one.
     */
    private final List<ActivityController<? extends Activity>> below = new ArrayList<>();

    public AppHost() throws PackageManager.NameNotFoundException, IOException {
        // Each test is a new process: the app's static state starts empty.
        resetStatic(StorageUtils.class, "context");
        // resetStatic only nulls reference fields. A renamed field fails the constructor with
        // IllegalStateException instead of carrying state into the next test.
        resetStatic(StorageUtils.class, "spf");
        resetStatic(ControlService.class, "controller");
        resetStatic(ShutterFragment.class, "instance");
        resetStatic(ModeFragment.class, "instance");
        resetStatic(FindFragment.class, "instance");
        BtUtils.clearTaskQue();
        // The app asks the astronomy stand-in on this machine.
        System.setProperty("maxstone.astronomy.url", AstronomyServer.start());
        // The phone's cameras.
        StandInCamera.install();
        // The phone plays any sound file it is given: half a second each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // GET_PERMISSIONS fills requestedPermissions from the manifest, so a permission added
        // there is granted here without changing this class.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // The phone's Bluetooth is on unless a test turns it off.
        shadowOf(bluetoothAdapter()).setEnabled(true);
        // Robolectric hands bindService only a binder that it knows beforehand, so the service is
        // created here, as Android creates it when the launcher starts or binds it.
        service = Robolectric.buildService(ControlService.class).create();
        // The binder is registered for an intent that names ControlService, which is the component
        // the app binds to.
        Intent bind = new Intent(app, ControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, ControlService.class), service.get().onBind(bind));
    }

    public BluetoothAdapter bluetoothAdapter() {
        // Returns the adapter whose shadow the constructor enabled. Tests turn Bluetooth off
        // through the same object.
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts the launcher activity that the manifest names, with the app's start intent. */
    public Activity launch() {
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry. Without one it
        // returns null, and launch(Intent) then fails on getComponent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = launch(intent);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public ActivityController<? extends Activity> launch(Intent intent) {
        try {
            // The activity class comes from the intent's component, so any explicit intent the app
            // recorded can be launched the same way.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // As on a phone, the launch runs whole before the looper hands on what the app posted,
            // such as the service connection.
            shadowOf(Looper.getMainLooper()).runPaused(() -> {
                // create runs first so the startService call made in onCreate is recorded. Then
                // onStartCommand is delivered before the activity's onStart and onResume.
                controller.create();
                deliverServiceStarts();
                // topActivityResumed marks this screen as the top resumed one, as the last step of
                // bringing it to the front.
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            });
            // Recorded as being in front so that closeFinished, background, returnFrom and
            // recreate can find it.
            resumed.add(controller);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs onStartCommand for the app's startService call. Robolectric also lists the bindService
     * intent among the started ones, so one start is delivered and the list cleared.
     */
    public void deliverServiceStarts() {
        // Only the oldest recorded start is delivered. getNextStartedService removes it from the
        // shadow's list.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // Passes flags 0 and startId 1, as for a first start.
            service.get().onStartCommand(started, 0, 1);
        }
        // Clearing drops the bind intent and any further starts, so a later call does not deliver
        // them a second time.
        shadowOf(app).clearStartedServices();
    }

    /** Screens that finished go away, as Android destroys them once the next one shows. */
    public void closeFinished() {
        // Iterates a copy because removing from resumed while looping over it would throw
        // ConcurrentModificationException.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(resumed)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                resumed.remove(controller);
            }
        }
    }

    /** The user leaves the app: every screen goes to the background. */
    public void background() {
        // Finished screens are destroyed first so that they are never pushed onto below, where
        // returnFrom could bring them back.
        closeFinished();
        for (ActivityController<? extends Activity> controller : resumed) {
            controller.pause().stop();
        }
        below.addAll(resumed);
        resumed.clear();
    }

    /**
     * The screen in front finished: it goes away, and the screen below comes back to the front,
     * with its result when it was started for one.
     */
    public Activity returnFrom(Activity top, boolean forResult) {
        // Again a copy, because the matching controller is removed inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(resumed)) {
            if (controller.get() == top) {
                controller.pause().stop().destroy();
                resumed.remove(controller);
            }
        }
        // Precondition: background (directly or through startedActivity) has pushed a screen,
        // otherwise this throws IndexOutOfBoundsException. The screen returned to is the last one
        // pushed.
        ActivityController<? extends Activity> back = below.remove(below.size() - 1);
        if (forResult) {
            // The finished screen's own intent tells the shadow which startActivityForResult
            // request this result answers. Its result code and data are then delivered to
            // onActivityResult.
            shadowOf(back.get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                    shadowOf(top).getResultIntent());
        }
        // restart runs onRestart and onStart, then resume runs onResume, as for a screen coming
        // back from being stopped.
        back.restart().resume();
        resumed.add(back);
        return back.get();
    }

    /** The screen is made anew, as after a configuration change; returns the new activity. */
    public Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> controller : resumed) {
            if (controller.get() == activity) {
                // recreate replaces the activity inside the same controller, so neither list needs
                // updating. The old instance is destroyed, and callers must use the returned one.
                return controller.recreate().get();
            }
        }
        // Only screens in front can be recreated. A screen that is in below also ends up here.
        throw new IllegalArgumentException("not in front: " + activity);
    }

    /** A stand-in Maxstone device one metre away, advertising. */
    public static MaxstoneDevice nearbyDevice() {
        return new MaxstoneDevice(MAC, "Maxstone", 1).advertise();
    }

    /** Pairs as a first-time user does: taps the device, then presses its button. */
    public MainActivity login(MaxstoneDevice device) {
        // startToSearchView already waited 5 s, so the scan has filled the list. Row 0 is the
        // first device shown, so with several advertising devices the order decides which one
        // pairs. Each idle lets the looper deliver the callbacks posted by the previous step.
        WelcomeActivity welcome = startToSearchView();
        tapDevice(welcome, 0);
        idle(500);
        device.pressButton();
        idle(500);
        // Null when the app never asked to start MainActivity, so a failed pairing shows up as a
        // null return.
        MainActivity main = startedActivity(MainActivity.class);
        idle(500);
        return main;
    }

    private static void resetStatic(Class<?> cls, String name) {
        try {
            // getDeclaredField finds only fields declared on that class itself, not inherited
            // ones.
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // The null target is allowed because the field is static. A primitive static would
            // make set throw IllegalArgumentException, which is not caught here.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app and lets the welcome view pass: the search view with the scan running. */
    public WelcomeActivity startToSearchView() {
        WelcomeActivity activity = (WelcomeActivity) launch();
        // 5000 ms is longer than the welcome view's wait of up to 4.5 s, so the search view has
        // replaced it.
        idle(5000);
        return activity;
    }

    /** Taps the device list's row, as a user does. */
    public static void tapDevice(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView1);
        // getChildAt counts visible rows, so it equals the adapter position only while the list is
        // not scrolled. The position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The next activity of the given class that the app asked to start, shown as Android does. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T startedActivity(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Start intents for other classes are consumed and discarded while searching.
        while (intent != null && !cls.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        // The screen in front pauses, and a finished one goes away.
        background();
        return (T) launch(intent).get();
    }

    /**
     * Lets time pass on both clocks: the app's Timers tick on the wall clock, the looper and the
     * stand-in device on Robolectric's.
     */
    public static void run(long millis) throws InterruptedException {
        // Time passes in 50 ms steps, so it is rounded up. For example, millis 120 runs at passed
        // 0, 50 and 100, which is three steps and 150 ms.
        for (long passed = 0; passed < millis; passed += 50) {
            // The real sleep lets java.util.Timer threads fire, and idle then runs whatever they
            // posted to the looper.
            Thread.sleep(50);
            idle(50);
        }
    }

    /** The window manager gives each SurfaceView of the screen its surface. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            // The callbacks are copied because a callback may add or remove callbacks while it
            // runs. Only surfaceCreated is called, never surfaceChanged.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lets time pass while the window is drawn every frame, which moves scrolls and drawers. */
    public static void render(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero size and a
        // window that is not laid out yet has width and height 0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // One frame every 16 ms. For example, 500 ms runs at passed 0 to 496, which is 32 frames
        // and 512 ms of looper time.
        for (long passed = 0; passed < millis; passed += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The texts that a person sees in the view tree, in drawing order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so none of its children are
        // collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so a cleared field adds no entry.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A parent comes before its children, and children come in index order, which is the
            // order they are drawn.
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void writePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Falls back to 480×800 when the window has not been laid out.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring and laying out with exact specs makes the window draw at w×h even when it was
        // never shown.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
