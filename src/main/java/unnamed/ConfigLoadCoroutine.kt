/*
 * Sends a config fetch for the name, carrying the threshold, as an edit to the host context's
 * flow.
 */
package unnamed

class ConfigLoadCoroutine(
    private val name: String,
    private val host: AdContext,
    private val threshold: Double
) {
    suspend fun run() {
        val request = ConfigRequest(name)
        ContextProvider.flowFor(host.context).update(
            EditTransform(ConfigFetcher(request, threshold, null), null, 1)
        )
    }
}
