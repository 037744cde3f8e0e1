/*
 * Runs one check as a two-argument coroutine body. invoke first makes a fresh copy bound to the
 * given continuation through create, then calls invokeSuspend on that copy. The body analyzes the
 * target through analyzeContent and passes that analysis, together with the stored snapshot, to
 * buildCheckResult on the same service, returning its value.
 */
package app.monitoring;

import com.example.webTest.monitoring.base.MonitoringSnapshot;
import com.example.webTest.monitoring.base.MonitoringTarget;

import e1.s_2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that analyzes the target and builds the check result from that analysis and the snapshot.
 */
public final class CheckResultSuspendLambda extends l1.i_2 implements s1.c_2 {
    public final SiteCheckMonitoring service;
    public final MonitoringSnapshot snapshot;
    public final MonitoringTarget target;

    public CheckResultSuspendLambda(SiteCheckMonitoring monitoring, MonitoringTarget monitoringTarget, MonitoringSnapshot monitoringSnapshot, j1.e_2 suspendContinuation) {
        super(2, suspendContinuation);
        this.service = monitoring;
        this.target = monitoringTarget;
        this.snapshot = monitoringSnapshot;
    }

    @Override
    public final j1.e_2 create(Object obj, j1.e_2 suspendContinuation) {
        MonitoringTarget monitoringTarget = this.target;
        // Builds a new instance for each invocation so that each run holds its own continuation,
        // while service, target and snapshot carry over unchanged.
        return new CheckResultSuspendLambda(this.service, monitoringTarget, this.snapshot, suspendContinuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a CoroutineScope for the cast, but the body never reads it;
        // s_2.a is the value handed to invokeSuspend.
        return ((CheckResultSuspendLambda) create((CoroutineScope) obj, (j1.e_2) obj2)).invokeSuspend(s_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object result = k1.a_2.COROUTINE_SUSPENDED;
        J0.f_2.O(obj);
        // analyzeContent must run first, because its result is the first argument to
        // buildCheckResult, together with the snapshot captured at construction.
        return this.service.buildCheckResult(SiteCheckMonitoring.analyzeContent(this.service, this.target), this.snapshot);
    }
}
