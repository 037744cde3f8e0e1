/*
 * Builds the list of schedulers from a context, configuration, dispatcher, database, trackers and
 * processor, as a function-reference object usable wherever a six-argument function is expected.
 * invoke first passes SystemJobService to SystemJobHelper.enable with true and logs. It then
 * returns a GcmSchedulerLike followed by a BackgroundScheduler, so callers that walk the list
 * reach them in that order.
 */
package app.work

import android.content.Context
import androidx.work.impl.WorkDatabase
import androidx.work.impl.background.systemjob.SystemJobService
import app.background.GcmSchedulerLike
import app.collections.CollectionUtils2
import app.core.ConfigurationHolder
import app.core.Logger
import app.dispatch.SystemJobHelper
import app.dispatch.ExecutorDispatcher
import app.pagespeed.ProcessorAdapter
import app.scheduling.BackgroundScheduler
import app.trackers.TrackersHolder
import kotlin.jvm.internal.FunctionReferenceImpl

class SchedulerFactoryFunction(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags), Function6<Context, ConfigurationHolder, ExecutorDispatcher, WorkDatabase, TrackersHolder, Processor, List<Scheduler>> {

    companion object {
        /**
         * This is the shared instance. Its owner, name and signature are reference metadata held
         * by FunctionReferenceImpl and are not read by invoke.
         */
        val CREATE_SCHEDULERS = SchedulerFactoryFunction(
            arity = 6,
            owner = MathUtils::class.java,
            name = "createSchedulers",
            signature = "createSchedulers(Landroid/content/Context;Landroidx/work/Configuration;Landroidx/work/impl/utils/taskexecutor/TaskExecutor;Landroidx/work/impl/WorkDatabase;Landroidx/work/impl/constraints/trackers/Trackers;Landroidx/work/impl/Processor;)Ljava/util/List;",
            flags = 1
        )
    }

    override fun invoke(
        context: Context,
        configuration: ConfigurationHolder,
        executorDispatcher: ExecutorDispatcher,
        workDatabase: WorkDatabase,
        trackers: TrackersHolder,
        processor: Processor
    ): List<Scheduler> {
        val tag = MetadataTasks.TAG
        val gcmScheduler = GcmSchedulerLike(context, workDatabase, configuration)
        SystemJobHelper.enable(context, SystemJobService::class.java, true)

        Logger.get().debug(MetadataTasks.TAG, "Created SystemJobScheduler and enabled SystemJobService")

        // The background scheduler gets the processor twice: once directly and once wrapped in a
        // ProcessorAdapter bound to the same dispatcher it also receives.
        return CollectionUtils2.asList(arrayOf<Scheduler>(
            gcmScheduler,
            BackgroundScheduler(context, configuration, trackers, processor, ProcessorAdapter(processor, executorDispatcher), executorDispatcher)
        ))
    }
}
