/*
 * Turns a detection result into its scan requests, and in resolve keeps an ImageFrame for each
 * request in the host's result cache, keyed by the request's payload value. An entry already under
 * that key is refilled with copyFrom. Failing that, a spare entry with the same planes is taken
 * from the cache's results list, and a new frame is built only while the cache is below capacity.
 * onResolved builds a list item off the main thread, then appends it to the host's list.
 */
package app.camera2

import app.camera.PlaneData
import app.request.ScanRequest
import app.scanner.DetectionResult
import app.scanner.ImageFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import scanner.ResultCallback
import y1.DetectionResult as ResolveResult

/**
 * Callback handler that converts DetectionResult to ScanRequests and loads ImageFrame cache
 */
class KeywordCacheLoader(
    private val host: DetectorFragment,
) : ResultCallback {

    override fun requestsOf(result: DetectionResult): List<ScanRequest>? {
        return result.results
    }

    override fun onResolved(result: ResolveResult) {
        host.scope.launch {
            val itemFromBitmap = withContext(Dispatchers.Default) {
                // Runs on Dispatchers.Default; invokeSuspend is called directly with Unit and its
                // return value is cast to DISItem.
                BitmapCaptureCoroutine(host, result, null).invokeSuspend(Unit) as DISItem
            }
            host.adapter?.let { addItem(it, itemFromBitmap) }
            // Scrolls to the last position so the item just appended is in view.
            host.recyclerView.scrollToPosition(host.adapter?.itemCount!! - 1)
        }
    }

    override fun resolve(result: DetectionResult): List<ScanRequest>? {
        val requests = result.results ?: return null
        // With no frame there is nothing to cache, so the requests are returned unchanged.
        val frame = result.frame ?: return requests
        val cache = host.resultCache

        for (request in requests) {
            val key = request.payload.value

            var cacheElement = cache.resultsByKey[key]
            cacheElement = if (cacheElement == null) {
                // Spare entries are taken from the front; each removed entry whose planes differ
                // from the frame's is dropped from the list, not put back.
                while (cache.results.size > 0) {
                    val item = cache.results.removeAt(0)
                    if (item != null && item.samePlanes(frame)) {
                        cacheElement = item
                        break
                    }
                }

                if (cacheElement == null) {
                    // Example: capacity 3 with 2 keyed entries and 0 spare gives 2 < 3, so a new
                    // frame is built; with 3 entries this key gets no cached frame.
                    val activeCacheCount = cache.resultsByKey.size + cache.results.size
                    if (activeCacheCount < cache.capacity) {
                        try {
                            val planes = Array(frame.planes.size) { i -> PlaneData(frame.planes[i]) }
                            ImageFrame(planes, frame.width, frame.height, frame.format)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    } else null
                } else {
                    cacheElement.copyFrom(frame)
                    cacheElement
                }
            } else {
                cacheElement.copyFrom(frame)
                cacheElement
            }

            if (cacheElement != null) {
                cache.resultsByKey[key] = cacheElement
            }
        }

        return requests
    }
}
