/*
 * Checks how a TaskQueue passes results between tasks and how it handles a failing one, with
 * everything run on Robolectric's main looper, which idle() drains. Producer sets its output and
 * ends through finished with its own code. Consumer only records that it ran and never calls
 * finished, yet the queue still records an end for it and moves on to the next task.
 */
package com.ralmetro.ble.libcomx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;
import com.ralmetro.ble.libcomx.task.TaskOutput;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.task.TaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    static class Layout {
    }

    /**
     * Always builds a new Layout and ends itself inside doWork, passing a TaskError only when code
     * is nonzero.
     */
    static class Producer extends Task {
        /**
         * The queue hands this value to later tasks, nested queues included, and keeps it as its
         * own input parameter under the class name of the value's type.
         */
        @TaskOutput
        Layout layout;
        int code;

        @Override
        protected int doWork() {
            layout = new Layout();
            finished(code, code == 0 ? null : new TaskError(code, "bad", null));
            return 0;
        }
    }

    static class Consumer extends Task {
        /**
         * Filled by the queue with the earlier task's output of the same type, Layout.
         */
        @TaskParameter
        Layout layout;
        boolean ran;

        @Override
        protected int doWork() {
            ran = true;
            return 0;
        }
    }

    @Test
    public void outputReachesLaterTaskAndNestedQueue() {
        Producer producer = new Producer();
        Consumer later = new Consumer();
        Consumer nested = new Consumer();
        TaskQueue queue = new TaskQueue().addTask(producer).addTask(later)
                .addTask(new TaskQueue().addTask(nested));
        List<Integer> events = new ArrayList<>();
        queue.evtSubtaskStart().register((s, type, data) -> events.add(type));
        queue.evtSubtaskFinish().register((s, type, data) -> events.add(type));
        queue.evtFinished().register((s, type, data) -> events.add(type));
        queue.start(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(producer.layout, later.layout);
        assertSame(producer.layout, nested.layout);
        assertSame(producer.layout, queue.getInputParameter(Layout.class.getName()));
        // 821 and 823 bracket each of the three subtasks, with the nested queue counting as one,
        // and 342 ends the queue.
        assertEquals(List.of(821, 823, 821, 823, 821, 823, 342), events);
    }

    @Test
    public void failingSubtaskEndsQueueOnlyWithAbortOnException() {
        Producer failing = new Producer();
        failing.code = 67;
        Consumer after = new Consumer();
        TaskQueue queue = new TaskQueue().addTask(failing).addTask(after);
        queue.start(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // passed over, the failure is still told once the rest has run
        assertEquals(0, queue.getCode());
        assertEquals("bad", queue.getError().getRawMessage());
        assertTrue(after.ran);

        after.ran = false;
        // The same queue is started again, now stopping at the first failure, so its code becomes
        // the failing task's 67.
        queue.setAbortOnException(true).start(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(67, queue.getCode());
        assertFalse(after.ran);
    }
}
