/*
 * The consent logic behind the mode 15 channel handler: the per-application components, consent
 * information and its store, the form loader and forms, the request task that asks the consent
 * server, storage keys and writers, the Firebase bridge, and the callbacks that answer the channel.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

class UmpException(val code: Int, message: String) : Exception(message)

/** Answers the call with the consent error's code and message. */
fun ChannelResult.error(error: UmpException) = error(error.code.toString(), error.message, null)

fun interface SuccessListener {
    fun onSuccess()
}

fun interface FailureListener {
    fun onFailure(error: UmpException)
}

fun interface ComponentsProvider {
    fun get(): UmpComponents
}

fun interface ActionHandlerProvider {
    fun get(): UmpConsentHandler
}

interface StorageAction {
    fun executor(): Executor
    fun handleAction(action: String, json: JSONObject): Boolean
}

/** One set of consent components per application, all sharing one background executor. */
class UmpComponents private constructor(application: Application) {
    val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "ump").apply { isDaemon = true } }
    private val store = ConsentStore(application)
    private val metrics = Metrics()
    private val formLoader = FormLoader(store, executor)
    private val storageHolder = UmpConsentHandler(application, store, FirebaseConsentBridge(application), executor, 2)
    private val info by lazy {
        UmpConsentHandler(ValueSource { store }, ComponentsProvider { this }, ValueSource { formLoader }, ValueSource { metrics }, 1).get()
    }
    val responseProcessor = UmpConsentHandler(
        ValueSource { ActionDispatcher(executor) }, ActionHandlerProvider { storageHolder }, ValueSource { store },
        ValueSource { metrics }, 17
    )
    val consentInfoProvider = ValueSource { info }
    val formLoaderProvider = ValueSource { formLoader }
    val metricsProvider = ValueSource { metrics }

    companion object {
        private val all = HashMap<Context, UmpComponents>()

        @JvmStatic
        @Synchronized
        fun from(context: Context): UmpComponents {
            val application = context.applicationContext as Application
            return all.getOrPut(application) { UmpComponents(application) }
        }
    }
}

class ConsentStore(val application: Application) {
    val prefs: SharedPreferences = application.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    val writtenKeys: HashSet<String> = HashSet(prefs.getStringSet("written_values", emptySet())!!)

    companion object {
        const val FILE = "UMP_INTERNAL"
    }
}

class Metrics {
    val loadAndShowTimes = AtomicReference<Queue<Long>>(ConcurrentLinkedQueue())
    val loadTimes = AtomicReference<Queue<Long>>(ConcurrentLinkedQueue())
    val requestTimes = AtomicReference<Queue<Long>>(ConcurrentLinkedQueue())
    val lastToken = AtomicReference<String?>()
}

class ConsentInfo(val store: ConsentStore, val components: UmpComponents, val formLoader: FormLoader, val metrics: Metrics) {
    val updateLock = Any()
    var updateCalled = false
    val retryLock = Any()
    var retryInProgress = false
    var lastParams: ConsentRequestParams? = null

    /** Ads may be requested once consent is not required (1) or obtained (3). */
    fun canRequestAds(): Boolean = store.prefs.getInt("consent_status", 0).let { it == 1 || it == 3 }

    /** 1 unknown, 2 not required, 3 required. */
    fun privacyOptionsStatus(): Int = store.prefs.getInt("privacy_options_requirement_status", 1)

    fun updateWasCalled(): Boolean = synchronized(updateLock) { updateCalled }
}

class FormDescriptor(val payload: String?, val key: String)

/** Builds forms from the form info of the last update. */
class FormLoader(val store: ConsentStore, val executor: Executor) {
    val formInfo = AtomicReference<FormDescriptor?>()
    val loadedForm = AtomicReference<ConsentFormImpl?>()

    fun load(onLoaded: LinkedCallback, onFailure: FailureListener, onMain: Boolean) {
        QueuedTask(17, this).run()
        val form = loadedForm.get()
        if (form == null) {
            MainThread.handler.post { onFailure.onFailure(UmpException(3, "No available form can be built.")) }
            return
        }
        MainThread.handler.post { onLoaded.onLoaded(form) }
    }
}

/** A form shown as a plain dialog holding its payload; dismissing it records the consent as obtained. */
class ConsentFormImpl(val descriptor: FormDescriptor, private val store: ConsentStore) {
    fun show(activity: Activity?, callback: FormResultCallback) {
        if (activity == null) {
            callback.onResult(UmpException(3, "No activity to show the form on."))
            return
        }
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply { text = descriptor.payload })
        dialog.setOnDismissListener {
            store.prefs.edit().putInt("consent_status", 3).commit()
            callback.onResult(null)
        }
        dialog.show()
    }
}

class DebugSettings(val geography: Int?, val testDeviceIds: List<*>?)

/** The arguments of requestConsentInfoUpdate as the UMP codec reads them. */
class ConsentParamsArgs(val underAge: Boolean?, val debugSettings: DebugSettings?, val syncId: String?)

class DebugSettingsBuilder(val context: Context) {
    var geography = 0
    val testDeviceIds: MutableList<String> = ArrayList()

    fun build() = DebugSettings(geography, ArrayList(testDeviceIds))
}

/** The empty constructor gives a builder; the copy constructor freezes it into request params. */
class ConsentRequestParams() {
    var underAge = false
    var debugSettings: DebugSettings? = null
    var syncId: String? = null

    constructor(builder: ConsentRequestParams) : this() {
        underAge = builder.underAge
        debugSettings = builder.debugSettings
        syncId = builder.syncId
    }
}

class ResponseAction(val type: Int, val payload: JSONObject)

class ConsentResponse(
    val statusCode: Int, val privacyCode: Int, val formKey: String?, val formPayload: String?, val token: String?,
    val storedInfo: List<String>, val actions: List<ResponseAction>, val errorMessage: String?
)

class ConsentResult(val consentStatus: Int, val privacyStatus: Int, val form: FormDescriptor?)

/** Kind 1: asks the consent server, processes and stores its answer, then answers on the main thread. */
class RequestTask(
    private val components: UmpComponents, private val activity: Activity, private val params: ConsentRequestParams?,
    private val onSuccess: SuccessListener, private val onFailure: FailureListener, private val kind: Int
) : Runnable {
    override fun run() {
        try {
            val info = components.consentInfoProvider.get() as ConsentInfo
            val response = ConsentServer.request(activity.packageName, params, info.store.prefs.getInt("consent_status", 0))
            val result = (components.responseProcessor.get() as UmpConsentHandler).processResponse(response)
            info.store.prefs.edit().putInt("consent_status", result.consentStatus)
                .putInt("privacy_options_requirement_status", result.privacyStatus).commit()
            info.formLoader.formInfo.set(result.form)
            // Builds the form now (none without form info), so the privacy options form can be shown at once.
            QueuedTask(17, info.formLoader).run()
            MainThread.handler.post { onSuccess.onSuccess() }
        } catch (e: UmpException) {
            MainThread.handler.post { onFailure.onFailure(e) }
        } catch (e: RuntimeException) {
            MainThread.handler.post { onFailure.onFailure(UmpException(1, "Invalid response from server: $e")) }
        }
    }
}

/** Kind 17 builds the next form from the loader's form info. */
class QueuedTask(private val kind: Int, private val formLoader: FormLoader) : Runnable {
    override fun run() {
        formLoader.loadedForm.set(formLoader.formInfo.get()?.let { ConsentFormImpl(it, formLoader.store) })
    }
}

class ActionDispatcher(val executor: Executor)

/** Kind 10 hands the action to each handler's own executor; kind 11 runs it there. */
class ActionTask(private val kind: Int, private val name: String, private val payload: JSONObject, private val handlers: Array<StorageAction>) :
    Runnable {
    override fun run() {
        for (handler in handlers) {
            if (kind == 10) {
                handler.executor().execute(ActionTask(11, name, payload, arrayOf(handler)))
            } else if (!handler.handleAction(name, payload)) {
                Log.d("UserMessagingPlatform", "Action[$name]: not handled")
            }
        }
    }
}

class StorageKey(val fileName: String, val key: String)

/** IAB names live in the default preferences file, UMP names in the consent store's file. */
object StorageKeys {
    fun resolve(context: Context, name: String): StorageKey? = when {
        name.startsWith("IABTCF_") || name.startsWith("IABGPP_") -> StorageKey(context.packageName + "_preferences", name)
        name.startsWith("UMP_") -> StorageKey(ConsentStore.FILE, name)
        else -> null
    }

    fun clear(context: Context, names: Set<String>) {
        for (name in names) {
            val key = resolve(context, name) ?: continue
            context.getSharedPreferences(key.fileName, Context.MODE_PRIVATE).edit().remove(key.key).commit()
        }
    }
}

class StorageWriter(val context: Context) {
    val editors = HashMap<String, SharedPreferences.Editor>()
    val trackedValues = HashMap<String, Int>()

    companion object {
        val TRACKED_KEYS = setOf(
            "IABTCF_gdprApplies", "UMP_CoMoAdPersonalizationPurposeConsentStatus", "UMP_CoMoAnalyticsStoragePurposeConsentStatus",
            "UMP_CoMoAdStoragePurposeConsentStatus", "UMP_CoMoAdUserDataPurposeConsentStatus"
        )
    }
}

/** Forwards consent to Firebase Analytics, found by reflection; the lookup is cached in reflection. */
class FirebaseConsentBridge(val context: Context) {
    val reflection = Reflection(context)

    class Reflection(val context: Context?) {
        val available = AtomicReference<Boolean?>()
        val metadata = AtomicReference<Bundle?>()
        val typeValueOf = AtomicReference<Method?>()
        val statusValueOf = AtomicReference<Method?>()
        val setConsentMethod = AtomicReference<Method?>()
        val analyticsInstance = AtomicReference<Any?>()
    }
}

class ContextWrappers(val target: Any) {
    companion object {
        fun wrap(context: Context) = ContextWrappers(context.applicationContext ?: context)
    }
}

object MainThread {
    val handler: Handler
        get() = Handler(Looper.getMainLooper())

    fun assertMain() = check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main thread." }
}

/** Kind 27 answers the update's success; kind 4 keeps a value for a scope holder. */
class Wrapper(private val kind: Int, private val result: ChannelResult? = null) : SuccessListener {
    var value: Any? = null

    override fun onSuccess() {
        result!!.success(null)
    }
}

/** Kind 25 answers a failed update; kind 6 forwards preload events; other kinds carry key material. */
class Carrier(private val kind: Int, val content: Any?) : FailureListener, PreloadListener {
    override fun onFailure(error: UmpException) {
        (content as ChannelResult).error(error)
    }

    override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfoData) = postEvent(
        hashMapOf("eventName" to "onAdPreloaded", "preloadId" to preloadId, "responseInfo" to ResponseInfoWrapper(responseInfo))
    )

    override fun onAdsExhausted(preloadId: String) = postEvent(hashMapOf("eventName" to "onAdsExhausted", "preloadId" to preloadId))

    // The preloading handler's parent is the ads channel wrapper that events go back through.
    private fun postEvent(event: HashMap<String, Any>) = ((content as UmpConsentHandler).third as UmpConsentHandler).postEvent(event)
}

/** Answers a form's result: success when it closed, its code and message when it failed. */
open class FormResultCallback(private val result: ChannelResult, private val kind: Int) {
    fun onResult(error: UmpException?) {
        if (error == null) result.success(null) else result.error(error)
    }
}

class DismissCallback(result: ChannelResult) : FormResultCallback(result, 2)

/** Kind 19 shows the loaded form on the activity; kind 13 answers the form on the channel. */
class LinkedCallback private constructor(private val target: Any, private val result: Any, private val kind: Int) {
    constructor(activity: Activity, kind: Int, callback: FormResultCallback) : this(activity, callback, kind)

    constructor(handler: UmpConsentHandler, result: ChannelResult, kind: Int, replied: Boolean) : this(handler, result, kind)

    fun onLoaded(form: ConsentFormImpl) {
        if (kind == 19) form.show(target as Activity, result as FormResultCallback) else (result as ChannelResult).success(form)
    }
}

/** With a form callback, forwards a load failure; with consent info, ends its retry on success. */
class FailureForwarder(private val target: Any) : FailureListener, SuccessListener {
    override fun onFailure(error: UmpException) = (target as FormResultCallback).onResult(error)

    override fun onSuccess() {
        val info = target as ConsentInfo
        synchronized(info.retryLock) { info.retryInProgress = false }
    }
}

class ResultForwarder(private val kind: Int, private val result: ChannelResult) : FailureListener {
    override fun onFailure(error: UmpException) = result.error(error)
}

/** Kind 13 ends the retry of the consent info after a failed retry. */
class StatusCallback(private val kind: Int, private val info: ConsentInfo) : FailureListener {
    override fun onFailure(error: UmpException) {
        Log.w("UserMessagingPlatform", "Retry request failed: " + error.message)
        synchronized(info.retryLock) { info.retryInProgress = false }
    }
}

class ErrorPoster(private val callback: FormResultCallback, private val code: Int) : Runnable {
    override fun run() {
        callback.onResult(UmpException(code, MESSAGES[code]))
    }

    companion object {
        private val MESSAGES = arrayOf(
            "No consent information available.", "No form information available; the consent info is being updated.",
            "Privacy options form is not required.", "Privacy options form is not ready to be shown."
        )
    }
}
