package app.camera2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Appends on the main thread, where the adapter reads its items, then notifies on the caller's
 * dispatcher, which must be Main for the adapter update.
 */
suspend fun addItem(adapter: ItemAdapter, item: DISItem) {
    withContext(Dispatchers.Main.immediate) {
        UpdateDataCoroutine(adapter, item, null).invokeSuspend(Unit)
    }
    adapter.notifyDataSetChanged()
}
