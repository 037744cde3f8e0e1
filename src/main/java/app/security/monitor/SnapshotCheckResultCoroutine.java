/*
 * Runs the security check for one target and turns the outcome into a check result together with a
 * stored snapshot, packaged as a two-argument suspendable block. invoke copies service, target and
 * snapshot into a new instance bound to the given continuation, then calls invokeSuspend with the
 * unit value. invokeSuspend feeds the checkSecurity outcome and the snapshot to
 * service.buildCheckResult. Nothing suspends, so the built result comes back directly.
 */
package app.security.monitor;

import app.pagespeed.ErrorLogger;

import app.monitoring.SiteCheckMonitoring;

import com.example.webTest.monitoring.base.MonitoringSnapshot;
import com.example.webTest.monitoring.base.MonitoringTarget;

import runtime.KotlinUnit;

import kotlinx.coroutines.CoroutineScope;

import continuations.SuspendContinuation;

import intrinsics.CoroutineSingletons;

import lambdas.SuspendLambdaBase;

import functions.BiResumer;

public final class SnapshotCheckResultCoroutine extends SuspendLambdaBase implements BiResumer {
    public final SiteCheckMonitoring service;
    public final MonitoringTarget target;
    /**
     * The check itself never reads the snapshot; it is only passed on to buildCheckResult.
     */
    public final MonitoringSnapshot snapshot;

    public SnapshotCheckResultCoroutine(SiteCheckMonitoring service, MonitoringTarget target, MonitoringSnapshot snapshot, SuspendContinuation continuation) {
        super(2, continuation);
        this.service = service;
        this.target = target;
        this.snapshot = snapshot;
    }

    @Override
    public final SuspendContinuation create(Object obj, SuspendContinuation suspendContinuation) {
        return new SnapshotCheckResultCoroutine(this.service, this.target, this.snapshot, suspendContinuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object suspendContinuation) {
        // The casts require a CoroutineScope and a SuspendContinuation, and any other argument
        // type fails with ClassCastException before a check runs.
        return ((SnapshotCheckResultCoroutine) create((CoroutineScope) coroutineScope, (SuspendContinuation) suspendContinuation)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ErrorLogger.throwOnFailure(obj);
        // checkSecurity runs first and its return value is the first argument to buildCheckResult,
        // so if the check throws, no result is built.
        return this.service.buildCheckResult(SiteCheckMonitoring.checkSecurity(this.service, this.target), this.snapshot);
    }
}
