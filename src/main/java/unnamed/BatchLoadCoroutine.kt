/*
 * Kind 0 applies a ListEdit of the items to the host context's flow; any other kind passes the
 * items to loadItems.
 */
package unnamed

class BatchLoadCoroutine(
    private val kind: Int,
    private val host: AdContext,
    private val items: List<*>
) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                ContextProvider.flowFor(host.context).update(
                    EditTransform(ListEdit(items, null, 2), null, 1)
                )
            }
            else -> host.loadItems(items)
        }
    }
}
