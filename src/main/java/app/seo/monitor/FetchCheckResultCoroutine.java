/*
 * Runs the SEO check for one monitoring target as a two-argument suspendable block and returns its
 * outcome unchanged, with no snapshot involved. invoke binds a fresh copy to the given
 * continuation via create and calls invokeSuspend with the unit value, which calls
 * SiteCheckMonitoring.checkSeo on the stored service and target. Because nothing suspends, the
 * check result is returned straight from invokeSuspend.
 */
package app.seo.monitor;

import app.monitoring.SiteCheckMonitoring;

import com.example.webTest.monitoring.base.MonitoringTarget;

import app.pagespeed.ErrorLogger;

import runtime.KotlinUnit;

import kotlinx.coroutines.CoroutineScope;

import continuations.SuspendContinuation;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambdaBase;

import functions.BiResumer;

public final class FetchCheckResultCoroutine extends SuspendLambdaBase implements BiResumer {
    public final SiteCheckMonitoring service;
    public final MonitoringTarget target;

    public FetchCheckResultCoroutine(SiteCheckMonitoring service, MonitoringTarget target, SuspendContinuation suspendContinuation) {
        super(2, suspendContinuation);
        this.service = service;
        this.target = target;
    }

    @Override
    public final SuspendContinuation create(Object obj, SuspendContinuation suspendContinuation) {
        // Each copy keeps the same service and target, so repeated invocations check the same
        // target.
        return new FetchCheckResultCoroutine(service, target, suspendContinuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchCheckResultCoroutine) create((CoroutineScope) obj, (SuspendContinuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If ErrorLogger.throwOnFailure throws for the resume value, checkSeo is never called.
        ErrorLogger.throwOnFailure(obj);
        return SiteCheckMonitoring.checkSeo(service, target);
    }
}
