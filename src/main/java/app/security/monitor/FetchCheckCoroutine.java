/*
 * Wraps a security check of one monitoring target as a two-argument suspendable block. invoke
 * builds a fresh copy through create, bound to the given continuation, and then runs invokeSuspend
 * with the unit value. invokeSuspend returns SiteCheckMonitoring.checkSecurity for the stored
 * service and target. The body has no suspension point, so it finishes within that single call.
 */
package app.security.monitor;

import app.pagespeed.ErrorLogger;

import app.monitoring.SiteCheckMonitoring;

import com.example.webTest.monitoring.base.MonitoringTarget;

import runtime.KotlinUnit;

import kotlinx.coroutines.CoroutineScope;

import continuations.SuspendContinuation;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambdaBase;

import functions.BiResumer;

public final class FetchCheckCoroutine extends SuspendLambdaBase implements BiResumer {
    public final SiteCheckMonitoring service;
    public final MonitoringTarget target;

    /**
     * The 2 passed to the base matches the two arguments invoke accepts, and service and target
     * are kept so create can copy them.
     */
    public FetchCheckCoroutine(SiteCheckMonitoring siteCheckMonitoring, MonitoringTarget monitoringTarget, SuspendContinuation suspendContinuation) {
        super(2, suspendContinuation);
        this.service = siteCheckMonitoring;
        this.target = monitoringTarget;
    }

    @Override
    public final SuspendContinuation create(Object obj, SuspendContinuation suspendContinuation) {
        // The first argument, the scope, is ignored, and each call yields a new instance that
        // shares the same service and target.
        return new FetchCheckCoroutine(this.service, this.target, suspendContinuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchCheckCoroutine) create((CoroutineScope) obj, (SuspendContinuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // The resume value goes to ErrorLogger.throwOnFailure before any work, so if that call
        // throws, the check never starts.
        ErrorLogger.throwOnFailure(obj);
        return SiteCheckMonitoring.checkSecurity(this.service, this.target);
    }
}
