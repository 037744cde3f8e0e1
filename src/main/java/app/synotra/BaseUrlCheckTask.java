/*
 * Suspend lambda with two parameters that runs the accessibility report for one host. invoke calls
 * create, which copies the fragment and host into a new task tied to the given continuation and
 * stores the scope, and then runs invokeSuspend at once with Unit. invokeSuspend checks the
 * incoming result through ErrorLogger, calls AccessibilityFragment.buildReport and wraps any
 * Throwable as a failure outcome before testing it.
 */
package app.synotra;

import app.pagespeed.ErrorLogger;

import com.example.webTest.AccessibilityFragment;

import core.KotlinUnit;
import core.Outcome;

import continuation.SuspendContinuation;

import suspension.CoroutineSingletons;

import kotlinx.coroutines.CoroutineScope;

import lambda.SuspendLambdaBase;

import functions.BiResumer;

/**
 * Builds the accessibility report for a host; on failure the result becomes a
 * user-facing "Base URL: … Error: …" string.
 */
public final class BaseUrlCheckTask extends SuspendLambdaBase implements BiResumer {

    /** Fragment used to build the report. */
    public final AccessibilityFragment fragment;

    /** Base URL (host, without protocol). */
    public final String baseUrl;

    public BaseUrlCheckTask(AccessibilityFragment fragment, String baseUrl, SuspendContinuation correlation) {
        super(2, correlation);
        this.fragment = fragment;
        this.baseUrl = baseUrl;
    }

    @Override
    public SuspendContinuation create(Object obj, SuspendContinuation continuation) {
        BaseUrlCheckTask task = new BaseUrlCheckTask(fragment, baseUrl, continuation);
        task.scope = obj;
        return task;
    }

    @Override
    public Object invoke(Object obj, Object continuation) {
        return ((BaseUrlCheckTask) create((CoroutineScope) obj, (SuspendContinuation) continuation))
                .invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        final String baseUrl = this.baseUrl;
        CoroutineSingletons singleton = CoroutineSingletons.COROUTINE_SUSPENDED;
        ErrorLogger.check(result);

        CoroutineScope scope = (CoroutineScope) this.scope;

        Object outcome;
        // Catching Throwable means errors as well as exceptions end up as a failure outcome
        // instead of escaping the coroutine.
        try {
            outcome = AccessibilityFragment.buildReport(fragment, baseUrl);
        } catch (Throwable t) {
            outcome = ErrorLogger.failure(t);
        }

        // Failure: replace the result with a user-facing error message
        Throwable thrown = Outcome.exceptionOf(outcome);
        if (thrown != null) {
            String message = thrown.getMessage();
            outcome = "Base URL: https://" + baseUrl + "\nError: " + (message == null ? "Unknown error" : message);
        }
        return outcome;
    }

    public Object scope;
}
