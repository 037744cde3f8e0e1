/*
 * Suspend lambda with two parameters that runs the tools report for one domain. invoke calls
 * create, which copies the fragment and domain into a new task tied to the given continuation and
 * stores the scope, and then runs invokeSuspend at once with Unit. invokeSuspend checks the
 * incoming result through ErrorLogger, calls ToolsFragment.buildReport and wraps any Throwable as
 * a failure outcome before testing it.
 */
package app.synotra;

import app.pagespeed.ErrorLogger;

import com.example.webTest.ToolsFragment;

import core.KotlinUnit;
import core.Outcome;

import continuation.SuspendContinuation;

import suspension.CoroutineSingletons;

import kotlinx.coroutines.CoroutineScope;

import lambda.SuspendLambdaBase;

import functions.BiResumer;

/**
 * Builds the tools report for a domain; on failure the result becomes a
 * user-facing "Domain: … Error: …" string.
 */
public final class DomainCheckTask extends SuspendLambdaBase implements BiResumer {

    /** Fragment used to build the report. */
    public final ToolsFragment fragment;

    /** Domain to check. */
    public final String domain;

    public DomainCheckTask(ToolsFragment fragment, String domain, SuspendContinuation correlation) {
        super(2, correlation);
        this.fragment = fragment;
        this.domain = domain;
    }

    @Override
    public SuspendContinuation create(Object obj, SuspendContinuation continuation) {
        DomainCheckTask task = new DomainCheckTask(fragment, domain, continuation);
        task.scope = obj;
        return task;
    }

    @Override
    public Object invoke(Object obj, Object continuation) {
        return ((DomainCheckTask) create((CoroutineScope) obj, (SuspendContinuation) continuation))
                .invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        final String domain = this.domain;
        CoroutineSingletons singleton = CoroutineSingletons.COROUTINE_SUSPENDED;
        ErrorLogger.check(result);

        CoroutineScope scope = (CoroutineScope) this.scope;

        Object outcome;
        // Catching Throwable means errors as well as exceptions become a failure outcome instead
        // of escaping the coroutine.
        try {
            outcome = ToolsFragment.buildReport(fragment, domain);
        } catch (Throwable t) {
            outcome = ErrorLogger.failure(t);
        }

        // Failure: replace the result with a user-facing error message
        Throwable thrown = Outcome.exceptionOf(outcome);
        if (thrown != null) {
            String message = thrown.getMessage();
            // The domain is printed as given with no protocol prefix, and a null message becomes
            // "Unknown error"; e.g. domain example.org failing with message "timeout" gives
            // "Domain: example.org\nError: timeout".
            outcome = "Domain: " + domain + "\nError: " + (message == null ? "Unknown error" : message);
        }
        return outcome;
    }

    public Object scope;
}
