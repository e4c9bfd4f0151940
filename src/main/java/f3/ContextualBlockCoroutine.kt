/*
 * ContinuationImpl state machine that runs a suspending block on a receiver, then completes with
 * the block's result; label steps from 0 to 1 to 2, and a third resume throws.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package f3

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ContextualBlockCoroutine(@JvmField val capturedCompletion: Continuation<Any?>,
          @JvmField val capturedContext: CoroutineContext,
          completion: Continuation<Any?>,
          context: CoroutineContext,
          @JvmField val block: suspend Any?.() -> Any?,
          @JvmField val receiver: Any?) : ContinuationImpl(completion, context) {

    @JvmField
    var label: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // The label advances before the call, so when the suspended block later resumes
                // this continuation, it lands in case 1.
                label = 1
                // A failure passed in at the start is rethrown before the block runs.
                result.getOrThrow()
                // Runs the block with the receiver, using this as its continuation
                (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
            1 -> {
                // Carries the block's result after a suspension, returned as this coroutine's
                // result or rethrown if it failed.
                label = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
