@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package f3

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

class c_2(@JvmField val i: Continuation<Any?>,
          @JvmField val j: CoroutineContext,
          completion: Continuation<Any?>,
          context: CoroutineContext,
          @JvmField val k: suspend Any?.() -> Any?,
          @JvmField val l: Any?) : ContinuationImpl(completion, context) {

    @JvmField
    var h: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (h) {
            0 -> {
                h = 1
                result.getOrThrow()
                // Runs the block with the receiver, using this as its continuation
                (k as Function2<Any?, Continuation<Any?>, Any?>).invoke(l, this)
            }
            1 -> {
                h = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
