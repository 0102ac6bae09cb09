/*
 * Runs a single Task on Robolectric's main looper through success, failure, timeout and abort, and
 * records the events it posts: type 340 on start and 342 on finish, carrying the task's result.
 * doWork's return value bounds how long, in ms, the task may stay running without finishing. Each
 * run calls onCleanup exactly once, and the first ending sticks, so a finish that follows an abort
 * changes nothing.
 */
package com.ralmetro.ble.libcomx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    /** 0 = succeed, 1 = fail, 2 = wait 100 ms for a finish that never comes */
    static class WorkTask extends Task {
        int mode;
        int cleanups;

        WorkTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected int doWork() {
            if (mode == 0) finishedWithDone();
            if (mode == 1) finishedWithError(67, "Failed to get info.");
            return 100;
        }

        @Override
        protected void onCleanup() {
            cleanups++;
        }

        void finishNow() {
            finishedWithDone();
        }
    }

    /**
     * Start events are stored as "340" and finish events as "342:" plus the code, in posting
     * order.
     */
    private final List<String> mEvents = new ArrayList<>();

    private WorkTask start(int mode) {
        WorkTask task = new WorkTask(mode);
        task.evtStart().register((s, type, data) -> mEvents.add(type + ""));
        task.evtFinished().register((s, type, data) -> {
            assertSame(task, s);
            mEvents.add(type + ":" + ((ITaskResult) data).getCode());
        });
        task.start(null, null);
        return task;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishesAndRestarts() {
        WorkTask task = start(0);
        idle();
        assertEquals(0, task.getCode());
        assertNull(task.getError());
        task.start(null, null);
        idle();
        // A finished task can be started again; each run posts its own start and finish and cleans
        // up once, so two runs count two cleanups.
        assertEquals(List.of("340", "342:0", "340", "342:0"), mEvents);
        assertEquals(2, task.cleanups);
    }

    @Test
    public void failsWithItsCode() {
        WorkTask task = start(1);
        idle();
        assertEquals(67, task.getResult().getCode());
        assertEquals("Failed to get info.", task.getResult().getError().getRawMessage());
    }

    @Test
    public void timesOut() {
        WorkTask task = start(2);
        idle();
        assertEquals(List.of("340"), mEvents);
        // 100 ms of looper time reach the limit that mode 2 returned, so the task ends with code
        // -3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("340", "342:-3"), mEvents);
        assertEquals(1, task.cleanups);
    }

    @Test
    public void abortWinsOverLaterFinish() {
        WorkTask task = start(2);
        idle();
        task.abort();
        // Comes after the abort and is ignored, as the single 342:-2 shows.
        task.finishNow();
        // 200 ms also pass the 100 ms limit, yet no timeout ending follows the abort.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("340", "342:-2"), mEvents);
        assertEquals(-2, task.getCode());
        assertEquals(1, task.cleanups);
    }
}
