/*
 * Robolectric tests of the smaller MeasurementDispatchTask opcodes and of SerialWorker. Most tests
 * build their objects by hand and run the tasks directly. A Messenger on the main looper copies
 * each message it receives into received. A one-thread ScheduledThreadPoolExecutor serves as the
 * IpcClient's executor, so tests can wait for it to drain and pull out a scheduled timeout to run
 * it by hand.
 */
package app.measurement.tasks;

import static app.measurement.tasks.TestApp.idleMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.measurement.zzdb;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import ipc.Connection;
import ipc.IpcClient;
import ipc.Request;
import ipc.RequestException;
import measurement.MeasurementCore;
import menu.MenuModel;
import messaging.Message;
import messaging.MessageQueue;
import outcomes.Outcome;
import workers.Dispatcher;
import workers.SerialWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Opcodes 0, 1 (default branch), 2, 3, 5, 13, 21 and 22. */
@RunWith(RobolectricTestRunner.class)
public class SmallJobsTest {
    /**
     * Copies are kept because the framework recycles a Message after the handler returns.
     */
    private final List<android.os.Message> received = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(),
            message -> received.add(android.os.Message.obtain(message))));
    /**
     * A single thread, so an empty submitted task completing means all earlier work on it is done.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Opcode 0 notifies the menu callback and clears pendingOpen in both cases. Only when the
     * anchor view is attached does the popup get a shown window and become the presenter's
     * overflowPopup.
     */
    @Test
    public void overflowPopupOpensOnlyOnAttachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View attached = new View(activity);
        activity.setContentView(attached);
        // Idling lets the activity attach the content view before the task checks it.
        idleMain();
        AtomicInteger told = new AtomicInteger();
        MenuModel menu = new MenuModel();
        menu.callback = told::incrementAndGet;
        OverflowPresenter presenter = new OverflowPresenter(menu, attached);
        // Set to an empty runnable so the task's clearing of it can be observed.
        presenter.pendingOpen = () -> {
        };
        OverflowPopup popup = new OverflowPopup(activity, attached);
        new MeasurementDispatchTask(0, presenter, popup).run();
        assertEquals(1, told.get());
        assertTrue(popup.window.isShowing());
        assertSame(popup, presenter.overflowPopup);
        assertNull(presenter.pendingOpen);

        // This view is never added to a window, so it stays detached.
        OverflowPresenter detached = new OverflowPresenter(menu, new View(activity));
        detached.pendingOpen = () -> {
        };
        OverflowPopup unshown = new OverflowPopup(activity, detached.menuView);
        new MeasurementDispatchTask(0, detached, unshown).run();
        assertEquals(2, told.get());
        assertNull(unshown.window);
        assertNull(detached.overflowPopup);
        assertNull(detached.pendingOpen);
    }

    /**
     * SerialWorker runs 22 tasks one after another on a single executor thread. Order holds, the
     * throwing task reaches the thread's uncaught handler without stopping the later tasks, and
     * the dispatcher is called twice.
     */
    @Test
    public void serialWorkerRunsInOrderReportsThrowsAndHandsBack() throws Exception {
        List<Throwable> reported = Collections.synchronizedList(new ArrayList<>());
        // Each thread from this factory reports uncaught throws into reported, so the task 5
        // failure can be read afterwards.
        ExecutorService threads = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setUncaughtExceptionHandler((t, e) -> reported.add(e));
            return thread;
        });
        AtomicInteger dispatches = new AtomicInteger();
        // Counting executor behind the Dispatcher, used to see how often the worker asks for a
        // thread.
        SerialWorker worker = new SerialWorker(new Dispatcher(task -> {
            dispatches.incrementAndGet();
            threads.execute(task);
        }));
        CountDownLatch queued = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        // The first task blocks until every other task has been queued, so the whole batch waits
        // behind one run.
        worker.execute(() -> {
            try {
                queued.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < 20; i++) {
            int n = i;
            // Task 5 throws; it is missing from ran and appears first in reported.
            worker.execute(n == 5 ? () -> {
                throw new IllegalStateException("task 5");
            } : () -> ran.add(n));
        }
        worker.execute(done::countDown);
        // The latch is released only after every execute call, so all tasks are already queued in
        // order.
        queued.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            if (i != 5) {
                expected.add(i);
            }
        }
        assertEquals(expected, ran);
        assertEquals("task 5", reported.get(0).getMessage());
        // 22 tasks: after 16 the run is handed back to the dispatcher once.
        assertEquals(2, dispatches.get());
    }

    /**
     * Opcode 2 with a Messenger binder sends each queued request, with what taken from the second
     * constructor argument and arg1 from the first, and sets the connection to state 2. A null
     * binder, or a binder that is not a Messenger, sets state 4 and fails the queued requests.
     */
    @Test
    public void messengerConnectsOrFails() throws Exception {
        Connection connection = new Connection(new IpcClient(executor));
        connection.queue.add(new Request(5, 9, new Bundle()));
        new MeasurementDispatchTask(2, messenger.getBinder(), connection).run();
        // Waiting on the executor lets the send finish; idleMain then delivers the message to the
        // handler.
        executor.submit(() -> {
        }).get();
        idleMain();
        assertEquals(2, connection.state);
        assertEquals(1, received.size());
        assertEquals(9, received.get(0).what);
        assertEquals(5, received.get(0).arg1);

        Connection nullBinder = new Connection(new IpcClient(executor));
        Request lost = new Request(1, 1, null);
        nullBinder.queue.add(lost);
        new MeasurementDispatchTask(2, null, nullBinder).run();
        assertEquals(4, nullBinder.state);
        ExecutionException failure = assertThrows(ExecutionException.class, () -> lost.result.get(1, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof RequestException);
        assertEquals("Null service connection", failure.getCause().getMessage());

        Connection notMessenger = new Connection(new IpcClient(executor));
        Request refused = new Request(2, 1, null);
        notMessenger.queue.add(refused);
        new MeasurementDispatchTask(2, new Binder(), notMessenger).run();
        assertEquals(4, notMessenger.state);
        assertTrue(refused.result.isCompletedExceptionally());
    }

    /** Connects with one request queued and returns the request's 30 s timeout task. */
    private Runnable sendAndTakeTimeout(Connection connection, Request request) throws Exception {
        connection.queue.add(request);
        new MeasurementDispatchTask(2, messenger.getBinder(), connection).run();
        executor.submit(() -> {
        }).get();
        // peek takes the queued timeout task, and remove stops the executor from firing it on its
        // own schedule.
        Runnable timeout = executor.getQueue().peek();
        executor.remove(timeout);
        return timeout;
    }

    /**
     * Running the timeout fails an unanswered request with the timeout message and moves the
     * connection to state 3. For a request already removed from pendingRequests and completed, the
     * timeout changes nothing and the state stays 2.
     */
    @Test
    public void unansweredRequestTimesOut() throws Exception {
        Connection connection = new Connection(new IpcClient(executor));
        Request request = new Request(3, 1, null);
        sendAndTakeTimeout(connection, request).run();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> request.result.get(1, TimeUnit.SECONDS));
        assertEquals("Timed out waiting for response", failure.getCause().getMessage());
        assertEquals(3, connection.state);

        Connection answeredConnection = new Connection(new IpcClient(executor));
        Request answered = new Request(4, 1, null);
        Runnable timeout = sendAndTakeTimeout(answeredConnection, answered);
        // Removing id 4 from pendingRequests leaves the timeout nothing to fail.
        answeredConnection.pendingRequests.remove(4);
        answered.result.complete(Bundle.EMPTY);
        timeout.run();
        assertSame(Bundle.EMPTY, answered.result.get());
        assertEquals(2, answeredConnection.state);
    }

    /**
     * Opcode 5 calls the callback once. When the callback throws RemoteException, the task logs
     * the failure instead of throwing.
     */
    @Test
    public void uploadCallbackIsCalledAndItsFailureLogged() throws Exception {
        AppMeasurementDynamiteService service = new AppMeasurementDynamiteService();
        service.a = TestApp.start(null);
        AtomicInteger calls = new AtomicInteger();
        new MeasurementDispatchTask(5, (zzdb) calls::incrementAndGet, service).run();
        assertEquals(1, calls.get());
        new MeasurementDispatchTask(5, (zzdb) () -> {
            throw new RemoteException("gone");
        }, service).run();
        assertTrue(TestApp.logged("Failed to call IDynamiteUploadBatchesCallback"));
    }

    /**
     * On the worker, opcode 13 sets the interceptor. Setting the same handler again is accepted, a
     * different handler throws, and null clears it.
     */
    @Test
    public void eventInterceptorIsSetOnce() throws Exception {
        MeasurementCore core = TestApp.start(null);
        AppMeasurementDynamiteService service = new AppMeasurementDynamiteService();
        service.a = core;
        SharedHandler first = new SharedHandler(core.events, null);
        SharedHandler second = new SharedHandler(core.events, null);
        TestApp.onWorker(core.worker, () -> {
            new MeasurementDispatchTask(13, service, first).run();
            new MeasurementDispatchTask(13, service, first).run();
            assertSame(first, core.events.eventInterceptor);
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    new MeasurementDispatchTask(13, service, second)::run);
            assertEquals("EventInterceptor already set.", e.getMessage());
            new MeasurementDispatchTask(13, service, null).run();
            assertNull(core.events.eventInterceptor);
        });
    }

    /**
     * Opcode 21 adds a message and opcode 22 adds an outcome; interleaving them shows each list
     * keeps its own arrival order.
     */
    @Test
    public void messagesAndOutcomesKeepArrivalOrder() {
        MessageQueue queue = new MessageQueue();
        Message first = new Message(1, null);
        Message second = new Message(2, null);
        Outcome success = new Outcome(true, "a");
        Outcome failure = new Outcome(false, "b");
        new MeasurementDispatchTask(21, queue, first).run();
        new MeasurementDispatchTask(22, success, queue).run();
        new MeasurementDispatchTask(21, queue, second).run();
        new MeasurementDispatchTask(22, failure, queue).run();
        assertEquals(List.of(first, second), queue.messages);
        assertEquals(List.of(success, failure), queue.outcomes);
    }
}
