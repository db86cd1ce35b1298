package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.melvarex.controllers.SplashScreenActivity;
import com.melvarex.lemondedumulticoque.DownloadService;
import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.OnClearFromRecentService;
import com.melvarex.lemondedumulticoque.PodcastPlayerService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: the stand-in kiosk server on the port that the
 * kiosk.server setting names, the app's own services bound as Android would, and the main looper run while
 * the app's network calls come back. It creates no screen the app creates itself.
 */
public final class AppHarness {

    private static boolean serverStarted;

    private AppHarness() {
    }

    public static synchronized void startServer() throws IOException {
        if (!serverStarted) {
            URI base = URI.create(System.getProperty("kiosk.server"));
            try {
                kiosk.KioskServer.start(base.getPort(), Paths.get("stubs/kiosk-server/data"));
            } catch (BindException busy) {
                // Another run holds the port: this one takes a free port, before the app reads the setting.
                System.setProperty("kiosk.server", kiosk.KioskServer.start(0, Paths.get("stubs/kiosk-server/data")).baseUrl());
            }
            serverStarted = true;
        }
    }

    /** Robolectric hands a bound connection a null binder unless the service is registered with its own. */
    public static void registerServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : List.of(DownloadService.class, PodcastPlayerService.class, OnClearFromRecentService.class)) {
            Intent intent = new Intent(app, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * What a new process gives the app: no singleton or EventBus subscriber left by an earlier launch in this
     * JVM (the application object itself is new for each test), and the device id that every device has.
     */
    public static void freshProcess() {
        try {
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }
    }

    private static final String[] SINGLETONS = {
            "com.melvarex.helpers.PreviewManager", "com.melvarex.helpers.SecureDataHandler",
            "com.melvarex.helpers.LocalStorageManager", "com.melvarex.helpers.BookmarksManager",
            "com.melvarex.helpers.DownloadManager", "com.melvarex.helpers.IssueTableContentsHelper",
            "com.melvarex.helpers.WorkerFragment", "com.melvarex.helpers.AnalyticsManager",
            "com.melvarex.helpers.PodcastManager", "com.melvarex.fcframework.helpers.FCAdManager",
            "com.melvarex.viewer.controller.ReaderDataHolder", "com.melvarex.viewer.controller.ReaderViewController",
            "com.melvarex.lemondedumulticoque.MainActivity", "com.melvarex.reader.ReaderEventsManager",
            "com.melvarex.reader.ReaderSearchListFragment$ListSearchDataHolder",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager"};

    /** Starts the launcher as a user does and follows it to the main screen. */
    public static MainActivity launch() throws IOException {
        startServer();
        freshProcess();
        registerServices();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, afterSplash(splash)).setup().get();
    }

    /**
     * The splash's second, passed in real time as on a device while the start-up calls come back; returns
     * the intent of the screen it starts next.
     */
    public static Intent afterSplash(Activity splash) {
        long shown = System.currentTimeMillis() + 1000;
        if (!runUntil(() -> System.currentTimeMillis() >= shown && shadowOf(splash).peekNextStartedActivity() != null, 10000)) {
            throw new AssertionError("the splash started no screen");
        }
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for a while, letting the app's calls come back. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the whole content of the first scrolling view under root, beyond the screen's height, into a PNG. */
    public static void scrolledContentShot(View root, String path) throws IOException {
        View content = firstScrolledContent(root);
        if (content == null) {
            return;
        }
        content.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(content.getMeasuredWidth(), content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View firstScrolledContent(View view) {
        if ((view instanceof ScrollView || view instanceof NestedScrollView) && ((ViewGroup) view).getChildCount() > 0) {
            return ((ViewGroup) view).getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstScrolledContent(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Measures, lays out and draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
