/*
 * Base class that wraps one untyped source. Each method casts that source to the type it needs: a
 * map of modifiers, an ma3 for store tasks, a cz0 for config lookups, or an AdDelegate for destroy
 * and response info. A wrong type throws ClassCastException only when that method runs, not at
 * construction. Every flag and event method looks up the vx2 store again and then blocks on a task
 * built from the source, the store and the key.
 */
package unnamed

import ads_mobile_sdk.cz0
import ads_mobile_sdk.d21
import ads_mobile_sdk.dx2
import ads_mobile_sdk.jv2
import ads_mobile_sdk.ma3
import ads_mobile_sdk.sx2
import ads_mobile_sdk.vh0
import ads_mobile_sdk.z24

import kotlinx.coroutines.runBlocking

abstract class AdWrapper(source: Any?) : AdApi {
    val source: Any? = source

    constructor(source: ConfigSource) : this(source as Any?)

    constructor(source: Map<*, *>) : this(source as Any?)

    // Applies each modifier of the map to the given JsContext, one after another.
    suspend fun runModifiers(context: JsContext) {
        // Modifiers run in the map's own iteration order, so an ordered map decides which modifier
        // applies last.
        val sources = source as Map<*, *>
        sources.forEach { (key, value) ->
            val name = key as String
            // Keys must be Strings and values must be Modifiers, or this cast throws partway
            // through, after earlier modifiers have already applied.
            val modifier = value as Modifier
            LogUtils.debug("Configuring JsContext with modifier [", name, "]", null)
            modifier.apply(context)
        }
    }

    // The calls below block the caller until the store task has finished.
    fun getBooleanFlag(key: String): Boolean {
        val store = (d21.a() as vh0).z1.get()
        return runBlocking(z24(), sx2(source as ma3, store, key, null)) as Boolean
    }

    fun getValueFor(key: String): FlagValue {
        val store = (d21.a() as vh0).z1.get()
        // The trailing number differs per caller: getValueFor passes 0, hasFlag passes 1 and
        // getIntFlag passes 2.
        return runBlocking(z24(), jv2(source as ma3, store, key, null, 0)) as FlagValue
    }

    fun getIntFlag(key: String): Int {
        val store = (d21.a() as vh0).z1.get()
        // The result only has to be a Number, and toInt truncates it, so a stored 2.9 becomes 2.
        return (runBlocking(z24(), jv2(source as ma3, store, key, null, 2)) as Number).toInt()
    }

    fun hasFlag(key: String): Boolean {
        val store = (d21.a() as vh0).z1.get()
        return runBlocking(z24(), jv2(source as ma3, store, key, null, 1)) as Boolean
    }

    fun getAllFlags(): Map<*, *> {
        val store = (d21.a() as vh0).z1.get()
        // getAllFlags uses StoreTask code 7 and prefetch uses 10, with the same store and source.
        return runBlocking(z24(), StoreTask(store, source as ma3, null, 7)) as Map<*, *>
    }

    fun prefetch() {
        val store = (d21.a() as vh0).z1.get()
        runBlocking(z24(), StoreTask(store, source as ma3, null, 10))
    }

    fun submitEvent(eventName: String, value: FlagValue, source: ValueSource): Boolean {
        val store = (d21.a() as vh0).z1.get()
        return runBlocking(
            z24(),
            dx2(store, eventName, this.source as ma3, value, source, null)
        ) as Boolean
    }

    // Falls back to the given default when the source has no value for the key.
    fun getConfigOr(key: String, default: Any?, reader: ValueReader): Any? {
        // A null returned by cz0.a also yields the default, so a stored null looks the same as a
        // missing key.
        return (source as cz0).a(key, reader) ?: default
    }

    /**
     * destroy and getResponseInfo both go through this cast, so they need the source to be an
     * AdDelegate.
     */
    fun getDelegate(): AdDelegate = source as AdDelegate

    override fun destroy() = getDelegate().destroy()

    fun getResponseInfo(): ResponseInfoData = getDelegate().getResponseInfo()

}
