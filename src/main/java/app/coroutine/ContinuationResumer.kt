package app.coroutine

import kotlin.coroutines.Continuation

// Callback that ignores both of its arguments and resumes the waiting coroutine with Unit.
class ContinuationResumer(val continuation: Continuation<Unit>) : (Boolean, String) -> Unit {

    /**
     * Must run at most once, since a continuation accepts only one resume.
     */
    override fun invoke(flag: Boolean, text: String) {
        continuation.resumeWith(Result.success(Unit))
    }
}
