package app.camera2

import app.camera.PlaneData
import imaging.DetectionResult
import imaging.ImageFrame
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import q3.y_2
import resolver.ResolveResult
import scan.ScanRequest
import scanner.ResultCallback

/**
 * Callback handler that converts DetectionResult to ScanRequests and loads ImageFrame cache
 */
class KeywordCacheLoader(
    private val host: CameraFragment,
) : ResultCallback {

    override fun requestsOf(result: DetectionResult): List<ScanRequest>? {
        return result.requests()
    }

    override fun onResolved(result: ResolveResult) {
        host.scope.launch {
            val itemFromBitmap = withContext(y_2.a) {
                CameraFragment.captureBitmap(host, result)
            }
            host.adapter?.addItem(itemFromBitmap)
            host.recyclerView.f0(host.adapter?.itemCount!!)
        }
    }

    override fun resolve(result: DetectionResult): List<ScanRequest>? {
        val requests = result.requests() ?: return null
        val frame = result.frame() ?: return requests
        val cache = host.state

        for (request in requests) {
            val key = request.target.key

            var cacheElement = cache.byKey[key]
            cacheElement = if (cacheElement == null) {
                while (cache.pool.size > 0) {
                    val item = cache.pool.removeAt(0)
                    if (item != null && item.matches(frame)) {
                        cacheElement = item
                        break
                    }
                }

                if (cacheElement == null) {
                    val activeCacheCount = cache.byKey.size + cache.pool.size
                    if (activeCacheCount < cache.capacity) {
                        try {
                            val planes = Array(frame.planes.size) { i -> PlaneData(frame.planes[i]) }
                            ImageFrame(planes, frame.width, frame.height, frame.rotation)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    } else null
                } else {
                    cacheElement.update(frame)
                    cacheElement
                }
            } else {
                cacheElement.update(frame)
                cacheElement
            }

            if (cacheElement != null) {
                cache.byKey[key] = cacheElement
            }
        }

        return requests
    }
}
