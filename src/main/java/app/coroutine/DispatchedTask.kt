/*
 * Runs a resumed continuation as a scheduler task. run takes the stored state once and decides
 * between a cancellation, an exception and a plain value, then resumes the wrapped continuation
 * under that continuation's thread context. Subclasses supply the delegate, takeState and
 * cancelResult, and the two result getters decode the state, where an exceptional state is a
 * CompletedExceptionally. Any throwable that escapes the resume, and any that afterTask throws, is
 * folded into one CoroutinesInternalError and reported to the delegate's context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutine

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.NonBlockingContext
import kotlinx.coroutines.SchedulerTask
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.Job
import kotlinx.coroutines.updateUndispatchedCompletion

/**
 * resumeMode is a var that run reads each time it executes. Only the values 1 and 2 let an
 * inactive Job replace a successful result with a cancellation.
 */
internal abstract class DispatchedTask<in T>(
    @JvmField var resumeMode: Int
) : SchedulerTask(0L, NonBlockingContext) {
    abstract val delegate: Continuation<T>

    internal abstract fun takeState(): Any?

    internal abstract fun cancelResult(state: Any?, cause: CancellationException)

    internal open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    /**
     * The cast is unchecked because T is erased, so a state of the wrong type fails only later,
     * where the continuation uses the value.
     */
    internal open fun <T> getSuccessfulResult(state: Any?): T = state as T

    /**
     * Returns at once when both arguments are null. When both are set, the afterTask failure is
     * attached as suppressed to the run failure, so that one cause carries both to the context's
     * exception handling.
     */
    internal fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", cause!!)
        handleCoroutineException(this.delegate.context, reason)
    }

    final override fun run() {
        val taskContext = (this as SchedulerTask).taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            // updateThreadContext installs the continuation's thread-context elements and returns
            // the old value needed to restore them. NO_THREAD_ELEMENTS means there was nothing to
            // install, so no undispatched completion is tracked.
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else {
                null
            }
            try {
                val state = takeState() // NOTE: Must take state in any case, even if cancelled
                val exception = getExceptionalResult(state)
                /*
                 * Check whether continuation was originally resumed with an exception.
                 * If so, it dominates cancellation, otherwise the original exception
                 * will be silently lost.
                 */
                // Resume modes 1 and 2 are the ones that observe cancellation of the job
                val job = if (exception == null && (resumeMode == 1 || resumeMode == 2)) context[Job] else null
                // Example: a value resumed in mode 1 after its Job was cancelled is handed to
                // cancelResult and dropped, and the continuation receives the Job's
                // CancellationException instead. An exceptional state never reaches this branch,
                // because job stays null for it.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelResult(state, cause)
                    continuation.resumeWithException(cause)
                } else {
                    if (exception != null) {
                        continuation.resumeWithException(exception)
                    } else {
                        continuation.resume(getSuccessfulResult(state))
                    }
                }
            } finally {
                // The context is restored here only when there is no undispatched completion, or
                // when clearThreadContext returns true. In every other case it is left in place.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            // Any throwable from resuming, Errors included, is kept rather than rethrown, so that
            // afterTask below still runs.
            fatalException = e
        }
        var finallyException: Throwable? = null
        try {
            // afterTask runs on every path, after the resume has either succeeded or failed.
            taskContext.afterTask()
        } catch (e: Throwable) {
            finallyException = e
        }
        handleFatalException(fatalException, finallyException)
    }
}
