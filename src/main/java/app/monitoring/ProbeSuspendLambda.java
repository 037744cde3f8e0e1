/*
 * Coroutine body that stops after analysis. invoke copies it through create with the new
 * continuation, and invokeSuspend returns analyzeContent for the stored target without building a
 * check result.
 */
package app.monitoring;

import com.example.webTest.monitoring.base.MonitoringTarget;

import e1.s_2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that returns the content analysis of the target.
 */
public final class ProbeSuspendLambda extends l1.i_2 implements s1.c_2 {
    public final SiteCheckMonitoring service;
    public final MonitoringTarget target;

    public ProbeSuspendLambda(SiteCheckMonitoring monitoring, MonitoringTarget monitoringTarget, j1.e_2 suspendContinuation) {
        super(2, suspendContinuation);
        this.service = monitoring;
        this.target = monitoringTarget;
    }

    @Override
    public final j1.e_2 create(Object obj, j1.e_2 suspendContinuation) {
        return new ProbeSuspendLambda(this.service, this.target, suspendContinuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is cast but otherwise unused; s_2.a becomes the value invokeSuspend
        // receives.
        return ((ProbeSuspendLambda) create((CoroutineScope) obj, (j1.e_2) obj2)).invokeSuspend(s_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object result = k1.a_2.COROUTINE_SUSPENDED;
        J0.f_2.O(obj);
        return SiteCheckMonitoring.analyzeContent(this.service, this.target);
    }
}
