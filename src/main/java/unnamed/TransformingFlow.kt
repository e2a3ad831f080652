/*
 * Collects upstream through a ContextCollector wrapping the downstream collector, transform and
 * context.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransformingFlow(
    val upstream: Flow<Any?>,
    val transform: ConfigRequest,
    val context: AdContext,
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collection builds its own wrapper instance.
        upstream.collect(ContextCollector(collector, transform, context))
    }
}
