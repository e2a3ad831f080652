/*
 * Kind 0 calls onComplete on the input and yields Unit; other kinds await it as a PendingTask.
 */
package unnamed

class CollectCoroutine(
    private val kind: Int,
    private val input: Any
) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                (input as CompletionTarget).onComplete()
                Unit
            }
            else -> PendingTask.await(input as PendingTask)
        }
    }
}
