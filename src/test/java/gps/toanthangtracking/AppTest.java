package gps.toanthangtracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.TrackingServer;

/**
 * Runs the app as its host does, against the stand-in server (fresh data for each test), and
 * waits for what it does in the background.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected TrackingServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final List<HttpServer> fixed = new ArrayList<>();
    private final List<Throwable> died = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Requests that the server of holdReplies holds now. */
    protected final AtomicInteger held = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(new File("stubs/server"));
        Common.urlService = server.start();
        Common.urlDirections = Common.urlService + "directions/json";
        // Common is static and outlives each test: start from an app that has just been installed.
        Common.ResetParameter();
        Common.ResetArrFragment();
        Common.lsUser = new ArrayList<>();
        Common.lsSupport = null;
        Common.hash_Address.clear();
        Common.Firebase_Client_Token = "";
        Common.mPopupWindow = null;
        // a background thread of the app that dies would end the app on a phone
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> died.add(error));
    }

    @After
    public void stopAll() throws Exception {
        // the last screen's own load ends before the screen does
        settle();
        Common.DismissPopupWindow();
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        Common.RemoveRelayTimer();
        server.stop();
        for (HttpServer other : fixed) {
            other.stop(0);
        }
        if (!died.isEmpty()) {
            throw new AssertionError("a background thread died", died.get(0));
        }
    }

    /** Points the app at a server that passes on to the stand-in, and holds its replies to that path until the latch opens. */
    protected CountDownLatch holdReplies(final String path) throws Exception {
        final CountDownLatch open = new CountDownLatch(1);
        held.set(0);
        final String target = server.url();
        Common.urlService = serve(exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/" + path)) {
                held.incrementAndGet();
                try {
                    open.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            reply(exchange, Common.getDataFromInter(target + exchange.getRequestURI().toString().substring(1)));
        });
        return open;
    }

    /** Base address of a server that answers every path with this body: for replies the stand-in never gives. */
    protected String fixedReply(final String body) throws Exception {
        return serve(exchange -> reply(exchange, body));
    }

    /** Base address of a server on this machine that answers every path with the handler, each request on its own thread. */
    private String serve(HttpHandler handler) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", handler);
        other.setExecutor(Executors.newCachedThreadPool());
        other.start();
        fixed.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread (its clock 20 ms a turn) until the condition holds (15 s at most). */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitUntil("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Lets the app finish what it has started: at least 200 ms, then until AsyncTask's threads are idle. */
    protected static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 200;
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("the app's background work", () -> System.currentTimeMillis() > end
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the activity and comes back to it, as after another app was in front. */
    protected void reopen(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
    }

    /** The activity made anew from its saved state, as after the phone was turned. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T turn(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** The screen MainActivity shows. */
    @SuppressWarnings("unchecked")
    protected static <T> T screen(MainActivity main, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) type.cast(main.getSupportFragmentManager().findFragmentById(R.id.fmContent));
    }

    /** The launcher's intent from the manifest, and the activity it names. */
    protected LoginActivity startApp() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return (LoginActivity) launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The next activity of that type the given one started (other intents, such as permission requests, are passed over). */
    protected <T extends Activity> T next(final Activity from, final Class<T> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil("a started " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(from).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
                return found[0] != null;
            }
        });
        return launch(type, found[0]);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Signs in from the app's start as a user would; returns the main screen. */
    protected MainActivity login(String username, String password) throws Exception {
        LoginActivity login = startApp();
        type(login, R.id.login_username, username);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_btnLogin).performClick();
        return next(login, MainActivity.class);
    }

    /**
     * As login, then, as the user does, waits for the vehicle list and closes the notice of the
     * vehicles near expiry (the demo user has some) that comes with it, and lets the rest of the list's load end.
     */
    protected MainActivity signIn(String username, String password) throws Exception {
        final MainActivity main = login(username, password);
        waitUntil("the vehicle list and the expiry notice", () -> Common.mPopupWindow != null && Common.mPopupWindow.isShowing()
                && ((android.widget.ListView) main.findViewById(R.id.lvVehicleTracking)).getCount() > 0);
        Common.mPopupWindow.getContentView().findViewById(R.id.btnClose_popup).performClick();
        settle();
        return main;
    }
}
