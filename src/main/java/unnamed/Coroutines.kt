/*
 * What the coroutine classes run on: the ad context and its state flow, the edits sent to it, the
 * collector that TransformingFlow wraps, completion targets and pending tasks, the refresh stats
 * builder, the exceptions that the prefetch refresh maps, and scoped calls.
 */
package unnamed

import ads_mobile_sdk.fq2
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

typealias AdState = Map<String, Any?>

/** An ad context: the key of its state flow; loadItems replaces the items in that state. */
class AdContext(val context: Any) {
    suspend fun loadItems(items: List<*>): Any? =
        ContextProvider.flowFor(context).update(EditTransform({ it + ("items" to items) }, null, 1))
}

/** One state flow per context key; update applies an edit atomically and answers the new state. */
class ContextProvider(val key: Any) {
    val state = MutableStateFlow<AdState>(emptyMap())

    suspend fun update(transform: EditTransform): AdState = state.updateAndGet(transform.edit)

    companion object {
        private val flows = HashMap<Any, ContextProvider>()

        @Synchronized
        fun flowFor(context: Any): ContextProvider = flows.getOrPut(context) { ContextProvider(context) }
    }
}

class EditTransform(val edit: (AdState) -> AdState, val completion: Continuation<*>?, val kind: Int)

/** Appends the items to the state's item list. */
class ListEdit(private val items: List<*>, private val completion: Continuation<*>?, private val kind: Int) :
    (AdState) -> AdState {
    override fun invoke(state: AdState): AdState = state + ("items" to (state["items"] as List<*>? ?: emptyList<Any?>()) + items)
}

/** A named config; applyTo records a value for it in a context state. */
class ConfigRequest(val name: String) {
    fun applyTo(state: AdState, prefix: String, value: Any?): AdState = state + (prefix + name to value)
}

/** Records a config fetch for the request, carrying the threshold. */
class ConfigFetcher(private val request: ConfigRequest, private val threshold: Double, private val completion: Continuation<*>?) :
    (AdState) -> AdState {
    override fun invoke(state: AdState) = request.applyTo(state, "config/", threshold)
}

/** Records a prefetch for the request, carrying its timeout. */
class PrefetchFetcher(private val request: ConfigRequest, private val timeoutMillis: Long, private val completion: Continuation<*>?) :
    (AdState) -> AdState {
    override fun invoke(state: AdState) = request.applyTo(state, "prefetch/", timeoutMillis)
}

/** Records each value under the request's name in the context, then emits the name and the value. */
class ContextCollector(private val downstream: FlowCollector<Any?>, private val request: ConfigRequest, private val context: AdContext) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        ContextProvider.flowFor(context.context).update(EditTransform({ request.applyTo(it, "value/", value) }, null, 1))
        downstream.emit(request.name to value)
    }
}

fun interface CompletionTarget {
    fun onComplete()
}

class PendingTask(val deferred: Deferred<Any?>) {
    companion object {
        suspend fun await(task: PendingTask): Any? = task.deferred.await()
    }
}

enum class TraceOptions { DEFAULT }

class RefreshStatsBuilder(private var elapsedMillis: Long, private var refreshCount: Int) {
    fun setElapsedMillis(value: Long) { elapsedMillis = value }
    fun setRefreshCount(value: Int) { refreshCount = value }
    fun build(): Any = fq2(elapsedMillis, refreshCount)
}

/** Leaves the prefetch refresh as it is. */
class PassThroughException(message: String) : Exception(message)

/** A failure that the SDK reports itself. */
class SdkFailure(message: String) : Exception(message)

/** Names the coroutine that a scoped call runs in. */
class CallScope(val name: String)

/** Runs the block in its scope's named coroutine. */
class ScopedCall(private val scope: CallScope, private val block: SuspendBlock, private val completion: Continuation<*>?, private val kind: Int) :
    SuspendBlock {
    override suspend fun invoke(parent: CoroutineScope): Any? = withContext(CoroutineName(scope.name), block)
}
