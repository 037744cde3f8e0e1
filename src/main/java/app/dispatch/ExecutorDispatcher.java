package app.dispatch;

import task.TaskRunner;
import executor.ExecutorWrapper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

/**
 * Runs tasks on the wrapped executor, exposes that executor as a coroutine
 * dispatcher and holds a handler bound to the main looper.
 */
public final class ExecutorDispatcher {
    public final ExecutorWrapper executor;
    public final CoroutineDispatcher dispatcher;
    public final TaskRunner poster;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ExecutorDispatcher(ExecutorService service) {
        // poster gets this before executor and dispatcher are assigned, so those fields are still
        // null while the TaskRunner constructor runs.
        poster = new TaskRunner(1, this);
        executor = new ExecutorWrapper(service);
        // Built from the same wrapper dispatch() uses, so coroutines and posted tasks share one
        // executor.
        dispatcher = ExecutorsKt.from(executor);
    }

    public final void dispatch(Runnable task) {
        executor.execute(task);
    }
}
