/*
 * Checks menu popup opening, a queue of pending runnables and AsyncLoader delivery, driven through
 * TaskRunnable selectors or the loader's own methods. Loader fields such as currentTask and
 * cancellingTask are set directly to stage each case. Results reach the LoaderEntry only once the
 * main looper is idled, so the tests idle it between posting and asserting.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import common.PendingQueue;
import lifecycle.LoaderEntry;
import loader.AsyncLoader;
import loader.LoadTask;
import menu.MenuModel;

@RunWith(RobolectricTestRunner.class)
public class MenuLoaderTest {
    private final List<Object> heard = new ArrayList<>();

    /**
     * The menu callback records into heard, and postedOpenRunnable starts non-null so that its
     * clearing can be seen.
     */
    private OverflowMenuPresenter presenter(View menuView) {
        OverflowMenuPresenter presenter = new OverflowMenuPresenter();
        presenter.menu = new MenuModel();
        presenter.menu.callback = heard::add;
        presenter.menuView = menuView;
        presenter.postedOpenRunnable = () -> { };
        return presenter;
    }

    @Test
    public void overflowPopupOpensBelowAnAttachedMenuView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View anchor = new View(activity);
        activity.setContentView(anchor);
        OverflowMenuPresenter presenter = presenter(anchor);
        OverflowPopup popup = new OverflowPopup(new TextView(activity), anchor);
        // With the anchor attached as the content view, the popup is expected to show and be
        // stored on the presenter. The menu callback should fire once and postedOpenRunnable
        // should be cleared.
        new TaskRunnable(0, presenter, popup).run();
        assertTrue(popup.isShowing());
        assertSame(popup, presenter.overflowPopup);
        assertEquals(List.of(presenter.menu), heard);
        assertNull(presenter.postedOpenRunnable);

        // This menu view is never attached to a window. No popup is stored, yet postedOpenRunnable
        // is still cleared.
        OverflowMenuPresenter detached = presenter(new View(activity));
        new TaskRunnable(0, detached, new OverflowPopup(new TextView(activity), anchor)).run();
        assertNull(detached.overflowPopup);
        assertNull(detached.postedOpenRunnable);
    }

    @Test
    public void pendingQueueRunsEachItemOnceInOrder() {
        PendingQueue queue = new PendingQueue();
        queue.items.add(() -> heard.add(1));
        queue.items.add(() -> heard.add(2));
        // Both items run in insertion order, and the list ends empty.
        new TaskRunnable(1, null, queue).run();
        assertEquals(List.of(1, 2), heard);
        assertTrue(queue.items.isEmpty());
    }

    @Test
    public void loadedDataReachesTheEntry() throws Exception {
        AsyncLoader loader = new AsyncLoader(Runnable::run, () -> "data");
        LoaderEntry entry = new LoaderEntry();
        loader.listener = entry;
        LoadTask task = new LoadTask(loader);
        loader.currentTask = task;
        // The executor runs inline, so loading happens at once, but the entry only sees the result
        // after the main looper is idled.
        loader.executePendingTask();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("data", entry.result);
        assertEquals(3, task.status);

        LoadTask other = new LoadTask(loader);
        loader.currentTask = other;
        // Selector 2 posts the given result for other from a background thread. entry keeps data
        // until the main looper is idled, showing that delivery goes through that looper.
        Thread worker = new Thread(new TaskRunnable(2, other, "posted"));
        worker.start();
        worker.join();
        assertEquals("data", entry.result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("posted", entry.result);
    }

    @Test
    public void cancelledLoadDeliversNothingAndStartsThePendingTask() {
        AsyncLoader loader = new AsyncLoader(Runnable::run, () -> "fresh");
        LoaderEntry entry = new LoaderEntry();
        loader.listener = entry;
        LoadTask cancelled = new LoadTask(loader);
        cancelled.cancelled.set(true);
        loader.cancellingTask = cancelled;
        loader.currentTask = new LoadTask(loader);
        // Delivering to a task that is marked cancelled and held as cancellingTask is expected to
        // clear that field and give the entry nothing. After idling, the already set currentTask
        // loads and delivers fresh.
        new TaskRunnable(2, cancelled, "stale").run();
        assertNull(loader.cancellingTask);
        assertEquals(3, cancelled.status);
        assertNull(entry.result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fresh", entry.result);
    }
}
