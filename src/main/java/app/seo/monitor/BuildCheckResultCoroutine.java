/*
 * Runs the SEO check for one target and combines its outcome with a stored snapshot into a check
 * result, packaged as a two-argument suspendable block. create copies the three captured values
 * into a new instance for the given continuation, and invoke calls invokeSuspend on that copy with
 * the unit value. The work finishes without suspending, and the value from buildCheckResult is
 * returned as is.
 */
package app.seo.monitor;

import app.monitoring.SiteCheckMonitoring;

import com.example.webTest.monitoring.base.MonitoringSnapshot;
import com.example.webTest.monitoring.base.MonitoringTarget;

import app.pagespeed.ErrorLogger;

import runtime.KotlinUnit;

import kotlinx.coroutines.CoroutineScope;

import continuations.SuspendContinuation;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambdaBase;

import functions.BiResumer;

public final class BuildCheckResultCoroutine extends SuspendLambdaBase implements BiResumer {
    public final SiteCheckMonitoring service;
    public final MonitoringTarget target;
    /**
     * The snapshot is carried unchanged from construction to the buildCheckResult call.
     */
    public final MonitoringSnapshot snapshot;

    public BuildCheckResultCoroutine(SiteCheckMonitoring service, MonitoringTarget target, MonitoringSnapshot snapshot, SuspendContinuation suspendContinuation) {
        super(2, suspendContinuation);
        this.service = service;
        this.target = target;
        this.snapshot = snapshot;
    }

    @Override
    public final SuspendContinuation create(Object obj, SuspendContinuation suspendContinuation) {
        // The scope argument plays no part, so copies made for different scopes behave the same.
        return new BuildCheckResultCoroutine(this.service, this.target, this.snapshot, suspendContinuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Casting and creating happen before any check, so a wrong argument type stops the call
        // early.
        return ((BuildCheckResultCoroutine) create((CoroutineScope) obj, (SuspendContinuation) obj2)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ErrorLogger.throwOnFailure(obj);
        SiteCheckMonitoring siteCheckMonitoring = this.service;
        // The same service instance both runs checkSeo and builds the result, so both steps see
        // one shared service.
        return siteCheckMonitoring.buildCheckResult(SiteCheckMonitoring.checkSeo(siteCheckMonitoring, this.target), this.snapshot);
    }
}
