/*
 * Stand-in for the ads SDK's preloaders (an ad service, not rebuilt): each preload id keeps its
 * configuration and a buffer that start fills up to the buffer size (2 by default) with stand-in
 * ads for the request; a poll takes one out. The listener hears each ad and an emptied buffer.
 */
package unnamed

interface PreloadListener {
    fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfoData)
    fun onAdsExhausted(preloadId: String)
}

class AdPreloader(private val kind: String) {
    private val configs = LinkedHashMap<String, PreloadConfig>()
    private val buffers = HashMap<String, ArrayDeque<ResponseInfoData>>()
    private val listeners = HashMap<String, PreloadListener>()
    private var served = 0

    @Synchronized
    fun start(preloadId: String, config: PreloadConfig, callback: PreloadListener) {
        configs[preloadId] = config
        listeners[preloadId] = callback
        val buffer = buffers.getOrPut(preloadId) { ArrayDeque() }
        while (buffer.size < (config.bufferSize ?: 2)) {
            val info = ResponseInfoData("$kind-${config.request.adUnitId}-${++served}", "StandInAdapter", mapOf("preloadId" to preloadId))
            buffer.addLast(info)
            callback.onAdPreloaded(preloadId, info)
        }
    }

    @Synchronized
    fun take(preloadId: String): ResponseInfoData? {
        val buffer = buffers[preloadId] ?: return null
        val info = buffer.removeFirstOrNull() ?: return null
        if (buffer.isEmpty()) listeners[preloadId]?.onAdsExhausted(preloadId)
        return info
    }

    @Synchronized
    fun getConfiguration(preloadId: String): PreloadConfig? = configs[preloadId]

    @Synchronized
    fun getConfigurations(): Map<String, PreloadConfig> = HashMap(configs)

    @Synchronized
    fun destroy(preloadId: String) {
        configs.remove(preloadId)
        buffers.remove(preloadId)
        listeners.remove(preloadId)
    }

    @Synchronized
    fun destroyAll() {
        configs.clear()
        buffers.clear()
        listeners.clear()
    }

    @Synchronized
    fun isAvailable(preloadId: String) = buffers[preloadId]?.isNotEmpty() ?: false

    @Synchronized
    fun availableCount(preloadId: String) = buffers[preloadId]?.size ?: 0
}

object InterstitialPreloads {
    val preloader = AdPreloader("interstitial")
}

object RewardedPreloads {
    val preloader = AdPreloader("rewarded")
}

object AppOpenPreloads {
    val preloader = AdPreloader("appOpen")
}
