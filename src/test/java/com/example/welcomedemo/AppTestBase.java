package com.example.welcomedemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import appserver.AppServer;
import com.example.welcomedemo.manager.ThreadManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against the server stand-in, with the main looper turned by hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() throws Exception {
        AppServer.start();
        // Reset after start, so each test sees the fresh catalogue even if an earlier test edited
        // it.
        AppServer.reset();
    }

    /** The protocols wait on worker threads for main-looper callbacks: let none be left waiting. */
    @After
    public void settle() {
        // The looper has to keep turning while workers wait on it, or they stay blocked.
        idleUntil(AppTestBase::workersIdle);
    }

    public static boolean workersIdle() {
        return ThreadManager.getInstance().createLongPool().getActiveCount() == 0
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    /** Turns the main looper, as a running app would, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        // Fails after 20 seconds of waiting.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                // One more turn runs the callbacks posted by the work that just finished.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A real sleep gives worker threads time to run; idleFor only advances the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs work off the main thread, as the app's own workers do, while the main looper turns. */
    public static <T> T background(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        // A plain thread, so the main thread stays free to turn the looper while the work waits on
        // it.
        new Thread(task).start();
        idleUntil(task::isDone);
        return task.get();
    }

    /** What the list does when a pull is released past its header or footer. */
    @SuppressWarnings("unchecked")
    public static void pull(PullToRefreshBase<?> view, boolean down) throws Exception {
        // Reads the private listener field by reflection; the name must match the library's field.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        // The cast assumes a two-way refresh listener has been set.
        PullToRefreshBase.OnRefreshListener2<View> listener = (PullToRefreshBase.OnRefreshListener2<View>) field.get(view);
        if (down) {
            listener.onPullDownToRefresh((PullToRefreshBase<View>) view);
        } else {
            listener.onPullUpToRefresh((PullToRefreshBase<View>) view);
        }
    }
}
