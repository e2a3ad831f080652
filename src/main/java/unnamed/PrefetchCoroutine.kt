/*
 * One coroutine body is chosen by kind, and target and holder are cast to whatever that branch
 * needs. Kind 0 fetches a prefetch config, kind 1 calls into ld2 with a Network, and kind 2 runs a
 * traced auto-refresh of a persistent cache. Kind 3 runs a scoped block within the timeout, and
 * any other kind waits and then reports an ad held too long.
 */
package unnamed

import ads_mobile_sdk.`is`
import ads_mobile_sdk.a21
import ads_mobile_sdk.a31
import ads_mobile_sdk.a53
import ads_mobile_sdk.ay2
import ads_mobile_sdk.f21
import ads_mobile_sdk.fp
import ads_mobile_sdk.fq2
import ads_mobile_sdk.jd3
import ads_mobile_sdk.ld2
import ads_mobile_sdk.ly2
import ads_mobile_sdk.mc
import ads_mobile_sdk.n41
import ads_mobile_sdk.nn2
import ads_mobile_sdk.p24
import ads_mobile_sdk.p83
import ads_mobile_sdk.s24
import ads_mobile_sdk.t41
import ads_mobile_sdk.uq1
import ads_mobile_sdk.w31
import ads_mobile_sdk.x6

import android.net.Network

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay

class PrefetchCoroutine(
    private val kind: Int,
    private val timeoutMillis: Long,
    private val target: Any,
    private val holder: Any
) {
    suspend fun run(): Any? {
        // A mismatch between kind and the runtime types of target or holder ends in
        // ClassCastException inside that branch.
        return when (kind) {
            0 -> {
                val request = ConfigRequest(target as String)
                ContextProvider.flowFor((holder as AdContext).context).update(
                    EditTransform(PrefetchFetcher(request, timeoutMillis, null), null, 1)
                )
                Unit
            }
            1 -> {
                (target as ld2).a(
                    timeoutMillis,
                    holder as Network,
                    null,
                    false
                )
                Unit
            }
            2 -> {
                // Only a positive timeout waits first; zero or a negative value refreshes at once.
                if (timeoutMillis > 0) delay(timeoutMillis)
                val cache = target as nn2
                // The flag defaults to false, so a missing key skips the refresh entirely.
                if (!(cache.c.getConfigOr(
                        "gads:pc:enable_auto_refresh",
                        false,
                        `is`.a
                    ) as Boolean)
                ) return Unit
                nn2.a(cache)
                val now = System.currentTimeMillis()
                val params = holder as fp
                // This is wall-clock time since params.f, for example 1500 when f was set 1500 ms
                // ago.
                val elapsedMillis = now - params.f
                val newRetryCount = params.h + 1
                // The count is stored per params.e.a, so if params.h is 2, then 3 is written and
                // also recorded on the trace.
                cache.h[params.e.a] = newRetryCount
                val stats = s24(
                    a53(),
                    uq1(),
                    p83(0, null, false, 255),
                    mc()
                )
                // Without an active trace a new span is started, otherwise a child span.
                val span = if (p24.b().a == null) {
                    jd3.a(cache.d, w31.CUI_NAME_PERSISTENT_CACHE_AUTO_REFRESH, TraceOptions.DEFAULT, stats)
                } else {
                    p24.a(w31.CUI_NAME_PERSISTENT_CACHE_AUTO_REFRESH, TraceOptions.DEFAULT, true)
                }
                // use closes the span whether the refresh succeeds or throws.
                span.use {
                    try {
                        val trace = p24.a()
                        val current = trace.a.b.f
                        // An existing stats entry on the trace is copied and updated; otherwise a
                        // fresh builder starts from defaults.
                        val builder = if (current != null) {
                            current.u() as RefreshStatsBuilder
                        } else {
                            fq2.v()
                        }
                        builder.setElapsedMillis(elapsedMillis)
                        builder.setRefreshCount(newRetryCount)
                        // The rebuilt stats replace the trace field before the refresh runs, so
                        // they are attached even if the call below fails.
                        trace.a.b.f = builder.build() as fq2
                        cache.b.get().a(
                            params.b,
                            params.c,
                            params.d,
                            params.e
                        )
                    } catch (e: Throwable) {
                        // Records the failure on the span and rethrows it as an SDK exception.
                        span.b(e)
                        // The order matters: PassThroughException leaves unwrapped, SdkFailure and
                        // CancellationException skip span.a, each known type gets its own wrapper
                        // or is rethrown, and everything else becomes f21.
                        if (e is PassThroughException) throw e
                        if (e !is SdkFailure && e !is CancellationException) span.a(e)
                        if (e is SdkFailure) throw n41(e)
                        if (e is CancellationException) throw a21(e)
                        if (e is a31) throw e
                        throw f21(e)
                    }
                }
                Unit
            }
            3 -> {
                // The scoped call is bounded by the timeout, and its result is returned from run.
                t41.f.runWithin(
                    timeoutMillis,
                    ScopedCall(
                        target as CallScope,
                        holder as SuspendBlock,
                        null,
                        3
                    )
                )
            }
            else -> {
                // Unlike kind 2, this always waits the full timeout before reporting, even when
                // the timeout is zero.
                delay(timeoutMillis)
                val heldAd = holder as ay2
                x6.a(
                    heldAd.a,
                    ly2.HELD_TOO_LONG_AFTER_POLL,
                    target as String,
                    heldAd.c,
                    "Ad held without presentation for longer than the ${timeoutMillis.milliseconds} limit.",
                    48
                )
                Unit
            }
        }
    }
}
