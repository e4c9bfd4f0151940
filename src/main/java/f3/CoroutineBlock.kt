@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package f3

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

class b_2(@JvmField val g: Continuation<Any?>,
          completion: Continuation<Any?>,
          @JvmField val h: suspend Any?.() -> Any?,
          @JvmField val i: Any?) : RestrictedContinuationImpl(completion) {

    @JvmField
    var f: Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (f) {
            0 -> {
                f = 1
                result.getOrThrow()
                // Runs the block with the receiver, using this as its continuation
                (h as Function2<Any?, Continuation<Any?>, Any?>).invoke(i, this)
            }
            1 -> {
                f = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
