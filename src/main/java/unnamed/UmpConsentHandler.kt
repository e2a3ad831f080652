/*
 * Acts as a holder of four untyped slots that several unrelated features share; the constructor
 * that runs sets mode, and mode decides what each slot holds and which methods apply. On the
 * Flutter method channels, a mode 9 instance serves the MobileAds preloading calls and an instance
 * of any other mode serves the consent calls, both through handleMethodCall. Mode 11 instances
 * wrap a messenger, a channel name, a codec and an optional task queue to send messages and
 * register handlers. Other layouts serve as builders for crypto parameters and keys, a spannable
 * text builder, a one-time session refresh, a consent response processor, and a storage action
 * handler that writes preferences and forwards consent to Firebase Analytics by reflection. No
 * method checks mode before casting, so callers must only use the methods that match how the
 * instance was built.
 */
package unnamed

import ads_mobile_sdk.bw2
import ads_mobile_sdk.d21
import ads_mobile_sdk.km1
import ads_mobile_sdk.nl
import ads_mobile_sdk.or1
import ads_mobile_sdk.vh0
import ads_mobile_sdk.vq1
import ads_mobile_sdk.xb3
import ads_mobile_sdk.z24

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log

import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.Locale
import java.util.Queue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared holder whose four slots are interpreted according to [mode].
 */
class UmpConsentHandler : CallHandler, ValueFactory, StorageAction {
    /**
     * get and handleMethodCall branch on this value; every other method assumes the caller already
     * holds an instance built with a matching layout.
     */
    var mode: Int = 0
    /**
     * The slot types change per mode, for example AesCtrHmacParams here in buildAesCtrHmacKey but
     * a Messenger in invokeMethod; methods cast without checking, so a call on an instance with
     * the wrong layout can throw ClassCastException.
     */
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null

    /**
     * Mode 13: keeps the host and options, creates a fresh channel and a Wrapper(4) for the other
     * slots, and, when the host's context holds a job, registers through invokeOnCompletion a
     * CompletionHandler built from the listener and this instance.
     */
    constructor(host: ScopeHost, listener: ScopeListener?, options: ChannelOptions?) {
        mode = 13
        first = host
        second = options
        third = Channel<Any?>(Channel.UNLIMITED)
        fourth = Wrapper(4)
        // When the context has no job entry the lookup yields null and no completion handler is
        // attached.
        val job = host.context()[Job]
        if (job != null) {
            job.invokeOnCompletion(CompletionHandler(listener, this))
        }
    }

    /**
     * Raw constructor used by the messenger constructor and by createResponseProcessor; it stores
     * the four values and the mode exactly as given, without checks.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, mode: Int) {
        this.mode = mode
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Mode 6: the first two slots start as atomic references to the unknown request state and the
     * third to the unknown winner, so readers find a non-null value before any update; the
     * listener goes in fourth.
     */
    constructor(listener: AdaptiveTrafficListener) {
        mode = 6
        val unknownState = AdaptiveRequestState.CRONET_ADAPTIVE_TRAFFIC_REQUEST_STATE_UNKNOWN
        first = AtomicReference(unknownState)
        second = AtomicReference(unknownState)
        third = AtomicReference(AdaptiveWinner.CRONET_ADAPTIVE_TRAFFIC_WINNER_UNKNOWN)
        fourth = listener
    }

    /**
     * Leaves all four slots null for callers that fill them afterwards, as getInstance does with
     * mode 0 and as the setters such as setKeySize and setIvSize do.
     */
    constructor(mode: Int) {
        this.mode = mode
    }

    /**
     * Mode 16: source, optional sink and request context fill the first three slots, and fourth
     * gets a fresh StateBox(13).
     */
    constructor(source: RequestSource, sink: RequestSink?, requestContext: RequestContext) {
        mode = 16
        first = source
        second = sink
        third = requestContext
        fourth = StateBox(13)
    }

    /**
     * Mode 11 channel wrapper: messenger in first, channel name in second, the shared
     * ChannelCodec.INSTANCE in third and no task queue, so setMethodCallHandler and
     * setMessageHandler take the messenger's plain setHandler path.
     */
    constructor(messenger: Messenger, name: String) : this(messenger, name, ChannelCodec.INSTANCE, null, 11)

    /**
     * Mode 9 preloading handler: the context in first is used to build a default ad request, the
     * AdManager in second registers polled ads, third holds an optional parent, and fourth maps
     * each preload id to the ad unit id; startPreloading fills that map and buildPreloadInfo reads
     * it.
     */
    constructor(context: Context, adManager: AdManager, parent: UmpConsentHandler?) {
        mode = 9
        fourth = HashMap<String, String>()
        first = context
        second = adManager
        third = parent
    }

    /**
     * Mode 12 with four empty, independent hash maps.
     */
    constructor() {
        mode = 12
        first = HashMap<Any?, Any?>()
        second = HashMap<Any?, Any?>()
        third = HashMap<Any?, Any?>()
        fourth = HashMap<Any?, Any?>()
    }

    /**
     * Mode 15 consent handler: a single UmpCodecState goes both to the codec of a new mode 11
     * channel and into first, so ConsentForm#dispose removes entries from the same state object
     * that the channel's codec was built with.
     */
    constructor(messenger: Messenger, context: Context) {
        mode = 15
        val state = UmpCodecState()
        first = state
        // The channel object is not kept. The handler is registered before second is assigned, so
        // second is still null until this constructor returns; consentInformation and
        // loadConsentForm read it later.
        UmpConsentHandler(messenger, "plugins.flutter.io/google_mobile_ads/ump", ChannelCodec(state), null, 11)
            .setMethodCallHandler(this)
        second = context
    }

    /**
     * Also mode 12, but the HashMap copy constructor copies each map from the snapshot, so later
     * puts and removes on this holder do not change the snapshot's maps; the entries themselves
     * are shared.
     */
    constructor(snapshot: MapSnapshot) {
        mode = 12
        first = HashMap(snapshot.primary)
        second = HashMap(snapshot.secondary)
        third = HashMap(snapshot.tertiary)
        fourth = HashMap(snapshot.quaternary)
    }

    /**
     * Mode 7 session refresher: the Mutex and Completion drive refreshOnce, third holds a
     * copy of the pending list that picks the refresh path, and fourth holds the SessionManager.
     */
    constructor(sessions: SessionManager, list: List<*>?) {
        mode = 7
        fourth = sessions
        first = Mutex()
        second = Completion()
        // refresh later treats a null or empty value in this slot as nothing pending.
        third = list?.toList()
    }

    /**
     * Mode 14 text holder for toSpannable: the text goes to first, the parts to second, the
     * language tag to third and the url to fourth.
     */
    constructor(text: String?, parts: List<TextAnnotation>?, url: String?, languageTag: String?) {
        mode = 14
        first = text
        second = parts
        fourth = url
        third = languageTag
    }

    /**
     * Builds an AES-CTR-HMAC key from the parameters in first, the AES and HMAC key material in
     * second and third, and an optional id in fourth. The checks run in this order: parameters
     * present, both key materials present, each key length equal to the size declared in the
     * parameters, and an id present exactly when the parameters require one. Each failure goes
     * through ErrorHelper.fail or illegalState and then returns null.
     */
    fun buildAesCtrHmacKey(): AesCtrHmacKey? {
        val params = first as AesCtrHmacParams?
        if (params != null) {
            val aesKey = second as Carrier?
            if (aesKey != null) {
                val hmacKey = third as Carrier?
                if (hmacKey != null) {
                    // Compares byte lengths. For example, parameters that declare a 16-byte AES
                    // key, paired with 32 bytes of AES material, end in AES key size mismatch
                    // before the HMAC size is compared.
                    if (params.aesKeySizeBytes == (aesKey.content as ByteSequence).array.size) {
                        if (params.hmacKeySizeBytes == (hmacKey.content as ByteSequence).array.size) {
                            // The ID requirement and the id must agree both ways: a required id
                            // that is missing fails here, and an id given for parameters without a
                            // requirement fails in the next check.
                            if (params.hasIdRequirement() && fourth as Int? == null) {
                                ErrorHelper.fail("Cannot create key without ID requirement with parameters with ID requirement")
                                return null
                            }
                            if (!params.hasIdRequirement() && fourth as Int? != null) {
                                ErrorHelper.fail("Cannot create key with ID requirement with parameters without ID requirement")
                                return null
                            }
                            val variant = (first as AesCtrHmacParams).variant
                            val prefix: ByteSequence
                            // The output prefix follows the variant: an empty prefix for
                            // VARIANT_NO_PREFIX, a legacy prefix built from the id for
                            // VARIANT_CRUNCHY, and a TINK prefix built from the id for
                            // VARIANT_TINK; any other variant stops with illegalState.
                            if (variant == CryptoConstants.VARIANT_NO_PREFIX) {
                                prefix = OutputPrefixes.EMPTY
                            } else if (variant == CryptoConstants.VARIANT_CRUNCHY) {
                                prefix = OutputPrefixes.legacyPrefix(fourth as Int)
                            } else {
                                if (variant != CryptoConstants.VARIANT_TINK) {
                                    ErrorHelper.illegalState("Unknown AesCtrHmacAeadParameters.Variant: " + variant)
                                    return null
                                }
                                prefix = OutputPrefixes.tinkPrefix(fourth as Int)
                            }
                            return AesCtrHmacKey(
                                params,
                                aesKey,
                                hmacKey,
                                prefix,
                                fourth as Int?
                            )
                        }
                        ErrorHelper.fail("HMAC key size mismatch")
                        return null
                    }
                    ErrorHelper.fail("AES key size mismatch")
                    return null
                }
            }
            // Reached when either the AES or the HMAC material is null, so both cases give the
            // same message.
            ErrorHelper.fail("Cannot build without key material")
            return null
        }
        ErrorHelper.fail("Cannot build without parameters")
        return null
    }

    /**
     * Assembles IvAeadParams from the key size (first), IV size (second), tag size (third) and
     * variant (fourth). The checks run key size, IV size, variant, then tag size, so a holder with
     * only the key size and IV size set reports Variant is not set. This method checks no numeric
     * range; setKeySize and setIvSize apply ranges when they are used to fill the slots.
     */
    fun buildIvAeadParams(): IvAeadParams? {
        val keySize = first as Int?
        if (keySize != null) {
            if (second as Int? != null) {
                if (fourth as FormatOption? != null) {
                    if (third as Int? != null) {
                        return IvAeadParams(keySize, second as Int, third as Int, fourth as FormatOption)
                    }
                    ErrorHelper.fail("Tag size is not set")
                    return null
                }
                ErrorHelper.fail("Variant is not set")
                return null
            }
            ErrorHelper.fail("IV size is not set")
            return null
        }
        ErrorHelper.fail("Key size is not set")
        return null
    }

    /**
     * Uses the same slots as buildIvAeadParams but types the variant as KeyVariant and checks it
     * before the IV size, so a holder missing both reports Variant is not set.
     */
    fun buildIvTagAeadParams(): IvTagAeadParams? {
        val keySize = first as Int?
        if (keySize != null) {
            if (fourth as KeyVariant? != null) {
                if (second as Int? != null) {
                    if (third as Int? != null) {
                        return IvTagAeadParams(keySize, second as Int, third as Int, fourth as KeyVariant)
                    }
                    ErrorHelper.fail("Tag size is not set")
                    return null
                }
                ErrorHelper.fail("IV size is not set")
                return null
            }
            ErrorHelper.fail("Variant is not set")
            return null
        }
        ErrorHelper.fail("Key size is not set")
        return null
    }

    /**
     * Builds ECDSA parameters from the encoding, curve, hash and variant in slots one to four, and
     * reports the first unset slot. Once all four are set, the hash must match the curve:
     * NIST_P256 needs SHA256, NIST_P384 takes SHA384 or SHA512, and NIST_P521 needs SHA512. Any
     * other curve passes with any hash.
     */
    fun buildEcdsaParams(): EcdsaParams? {
        val encoding = first as FormatOption?
        if (encoding != null) {
            val curve = second as CurveType?
            if (curve != null) {
                val hash = third as CryptoConstants?
                if (hash != null) {
                    val variant = fourth as KeyVariant?
                    if (variant != null) {
                        if (curve == CurveType.NIST_P256 && hash != CryptoConstants.SHA256) {
                            ErrorHelper.fail("NIST_P256 requires SHA256")
                            return null
                        }
                        // Example: NIST_P384 with SHA256 fails here, while NIST_P384 with SHA512
                        // passes, skips the P521 check and is built.
                        if (curve == CurveType.NIST_P384 && hash != CryptoConstants.SHA384 && hash != CryptoConstants.SHA512) {
                            ErrorHelper.fail("NIST_P384 requires SHA384 or SHA512")
                            return null
                        }
                        if (curve == CurveType.NIST_P521 && hash != CryptoConstants.SHA512) {
                            ErrorHelper.fail("NIST_P521 requires SHA512")
                            return null
                        }
                        return EcdsaParams(encoding, curve, hash, variant)
                    }
                    ErrorHelper.fail("variant is not set")
                    return null
                }
                ErrorHelper.fail("hash type is not set")
                return null
            }
            ErrorHelper.fail("EC curve type is not set")
            return null
        }
        ErrorHelper.fail("signature encoding is not set")
        return null
    }

    /**
     * Builds HMAC parameters from the key size, tag size, hash and variant in slots one to four.
     * Unset slots go through ErrorHelper.fail and return null, while range errors throw: a key
     * under 16 bytes, a tag under 10 bytes, or a tag longer than the hash allows (20 for SHA1, 28
     * for SHA224, 32 for SHA256, 48 for SHA384, 64 for SHA512).
     */
    @Throws(GeneralSecurityException::class)
    fun buildHmacParams(): HmacParams? {
        val keySize = first as Int?
        if (keySize != null) {
            if (second as Int? != null) {
                if (third as HmacHash? != null) {
                    if (fourth as KeyVariant? != null) {
                        // Checked before the tag size, so a 12-byte key with a 5-byte tag reports
                        // the key size.
                        if (keySize < 16) {
                            throw InvalidAlgorithmParameterException(
                                String.format(
                                    "Invalid key size in bytes %d; must be at least 16 bytes",
                                    keySize
                                )
                            )
                        }
                        val tagSize = second as Int
                        val hash = third as HmacHash
                        if (tagSize < 10) {
                            throw GeneralSecurityException(
                                String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize)
                            )
                        }
                        // Example: SHA256 with a 32-byte tag passes, but a 33-byte tag throws;
                        // SHA1 with a 21-byte tag also throws.
                        if (hash == HmacHash.SHA1) {
                            if (tagSize > 20) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize)
                                )
                            }
                        } else if (hash == HmacHash.SHA224) {
                            if (tagSize > 28) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize)
                                )
                            }
                        } else if (hash == HmacHash.SHA256) {
                            if (tagSize > 32) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize)
                                )
                            }
                        } else if (hash == HmacHash.SHA384) {
                            if (tagSize > 48) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize)
                                )
                            }
                        } else {
                            // A hash that matches none of the cases above and is not SHA512 ends
                            // in ErrorHelper.fail and a null result, not an exception.
                            if (hash != HmacHash.SHA512) {
                                ErrorHelper.fail("unknown hash type; must be SHA256, SHA384 or SHA512")
                                return null
                            }
                            if (tagSize > 64) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize)
                                )
                            }
                        }
                        // The argument order differs from the slot order: the variant (fourth) is
                        // passed before the hash (third).
                        return HmacParams(keySize, tagSize, fourth as KeyVariant, hash)
                    }
                    ErrorHelper.fail("variant is not set")
                    return null
                }
                ErrorHelper.fail("hash type is not set")
                return null
            }
            ErrorHelper.fail("tag size is not set")
            return null
        }
        ErrorHelper.fail("key size is not set")
        return null
    }

    /**
     * Turns the text in first into a SpannableString and returns null when there is no text.
     * Annotations in second add spans over their own ranges. Then a URL from fourth and a language
     * tag read from third each add one span over the whole text. All spans use flag 0 and may
     * overlap.
     */
    fun toSpannable(): SpannableString? {
        if (first as String? == null) {
            return null
        }
        val string = SpannableString(first as String)
        val annotations = second as List<*>?
        if (annotations != null) {
            for (annotation in annotations as List<TextAnnotation>) {
                // The annotation kind is chosen by enum ordinal: ordinal 0 gets a verbatim TtsSpan
                // from start to end, ordinal 1 is cast to LocaleAnnotation and gets a LocaleSpan
                // for its language tag, and any other ordinal is skipped.
                val kind = EnumUtil.ordinal(annotation.type)
                if (kind != 0) {
                    if (kind != 1) {
                        continue
                    }
                    // Locale.forLanguageTag does not throw on a malformed tag; it builds the
                    // locale from whatever part of the tag is well formed.
                    val locale = Locale.forLanguageTag((annotation as LocaleAnnotation).languageTag)
                    string.setSpan(LocaleSpan(locale), annotation.start, annotation.end, 0)
                    continue
                }
                string.setSpan(
                    TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                    annotation.start,
                    annotation.end,
                    0
                )
            }
        }
        // An empty URL or language tag is treated like null and adds no span.
        val url = fourth as String?
        if (url != null && !url.isEmpty()) {
            string.setSpan(URLSpan(url), 0, (first as String).length, 0)
        }
        val languageTag = third as String?
        if (languageTag != null && !languageTag.isEmpty()) {
            val locale = Locale.forLanguageTag(languageTag)
            string.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
        }
        return string
    }

    /**
     * Picks the refresh path from the pending list in third: if the list has an entry, a
     * SessionTask built from the manager and this holder runs through the manager's runner;
     * otherwise the result of fetch(false) is used. Either result then goes to the manager's sink.
     * refreshOnce wraps this call with a lock and a completion check.
     */
    suspend fun refresh() {
        val sessions = fourth as SessionManager
        val pending = third as List<*>?
        val sessionResult: SessionResult
        if (pending != null && !pending.isEmpty()) {
            val runner = sessions.runner()
            sessionResult = runner.run(SessionTask(sessions, this, null)) as SessionResult
        } else {
            sessionResult = sessions.fetch(false) as SessionResult
        }
        sessions.sink.publish(sessionResult)
    }

    /**
     * Returns the Executor held in fourth; this works only for instances whose fourth slot was
     * given an Executor.
     */
    override fun executor(): Executor {
        return fourth as Executor
    }

    /**
     * Handles storage actions for a holder with the Application in first, a ConsentStore in second
     * and a consent bridge in third. write stores each JSON entry in the preference file its name
     * resolves to and records the name in the store; clear removes the listed keys. Both return
     * true even if nothing was stored, and any other action name returns false.
     */
    override fun handleAction(action: String, json: JSONObject): Boolean {
        val store = second as ConsentStore
        val application = first as Application
        var enabled = false
        when (action) {
            "write" -> {
                // A new StorageWriter for each call, so editors and tracked values never carry
                // over from one write action to the next.
                val writer = StorageWriter(application)
                val iterator = json.keys()
                val editors = writer.editors
                val tracked = writer.trackedValues
                while (iterator.hasNext()) {
                    val name = iterator.next()
                    val value = json.opt(name)
                    Log.d(UMP_TAG, "Writing to storage: [$name] $value")
                    val writerContext = writer.context
                    // Maps the JSON name to a preference file and key; a null result means the
                    // name cannot be stored, and the value falls through to the failure log.
                    val storageKey = StorageKeys.resolve(writerContext, name)
                    if (storageKey != null) {
                        val prefKey = storageKey.key
                        val fileName = storageKey.fileName
                        // One editor per preference file, created on first use, so all keys for a
                        // file are committed together after the loop.
                        if (!editors.containsKey(fileName)) {
                            editors[fileName] = writerContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
                        }
                        val editor = editors[fileName] as SharedPreferences.Editor
                        // JSON numbers arrive as Integer, Long or Double depending on how they
                        // were parsed. Only Integer values are tracked, and only when the resolved
                        // key is in TRACKED_KEYS; these tracked values drive the Firebase consent
                        // update below.
                        if (value is Int) {
                            editor.putInt(prefKey, value)
                            if (StorageWriter.TRACKED_KEYS.contains(prefKey)) {
                                tracked[prefKey] = value
                            }
                            store.writtenKeys.add(name)
                            continue
                        }
                        if (value is Long) {
                            editor.putLong(prefKey, value)
                            store.writtenKeys.add(name)
                            continue
                        }
                        // SharedPreferences has no double type, so doubles are narrowed to float,
                        // and a value read back and widened to double can differ slightly from the
                        // JSON value.
                        if (value is Double) {
                            editor.putFloat(prefKey, value.toFloat())
                            store.writtenKeys.add(name)
                            continue
                        }
                        if (value is Float) {
                            editor.putFloat(prefKey, value)
                            store.writtenKeys.add(name)
                            continue
                        }
                        if (value is Boolean) {
                            editor.putBoolean(prefKey, value)
                            store.writtenKeys.add(name)
                            continue
                        }
                        if (value is String) {
                            editor.putString(prefKey, value)
                            store.writtenKeys.add(name)
                            continue
                        }
                    }
                    // Reached for names that do not resolve and for values of other types, such as
                    // nested objects, arrays or JSONObject.NULL.
                    Log.d(UMP_TAG, "Failed writing key: $name")
                }
                // The set of written names is saved before the per-file editors commit; reset
                // later uses this set to find every key this handler wrote.
                store.prefs.edit().putStringSet("written_values", store.writtenKeys).commit()
                for (editor in editors.values) {
                    editor.commit()
                }
                // The Firebase update runs only when more than one tracked value was written; with
                // zero or one, the write action returns true here.
                if (tracked.size > 1) {
                    val bridge = third as FirebaseConsentBridge
                    val reflection = bridge.reflection
                    val available = reflection.available
                    val metadata = reflection.metadata
                    val typeValueOf = reflection.typeValueOf
                    val statusValueOf = reflection.statusValueOf
                    val setConsent = reflection.setConsentMethod
                    val analytics = reflection.analyticsInstance
                    // available caches the lookup result. A stored Boolean is reused. Otherwise a
                    // null context stores false, and a successful first lookup stores the
                    // getInstance result, the setConsent method and both valueOf methods before it
                    // stores true.
                    if (available.get() != null) {
                        enabled = available.get() as Boolean
                    } else {
                        val reflectionContext = reflection.context
                        if (reflectionContext == null) {
                            available.set(false)
                        } else {
                            try {
                                // Any exception while resolving these classes or methods, such as
                                // ClassNotFoundException when the analytics library is absent,
                                // stores false, so later writes skip the lookup.
                                val analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                                analytics.set(
                                    analyticsClass.getDeclaredMethod("getInstance", Context::class.java)
                                        .invoke(null, reflectionContext)
                                )
                                setConsent.set(analyticsClass.getDeclaredMethod("setConsent", Map::class.java))
                                val statusClass =
                                    Class.forName("com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus")
                                val typeClass =
                                    Class.forName("com.google.firebase.analytics.FirebaseAnalytics\$ConsentType")
                                val statusMethod = statusClass.getDeclaredMethod("valueOf", String::class.java)
                                val typeMethod = typeClass.getDeclaredMethod("valueOf", String::class.java)
                                statusValueOf.set(statusMethod)
                                typeValueOf.set(typeMethod)
                                available.set(true)
                                enabled = true
                            } catch (e: Exception) {
                                Log.w(UMP_TAG, "No Firebase class found. ", e)
                                available.set(false)
                                enabled = false
                            }
                        }
                    }
                    if (enabled) {
                        val bridgeContext = bridge.context
                        // Manifest metadata is read once with PackageManager.GET_META_DATA and
                        // cached; if the lookup fails it stays null, and status 5 below then logs
                        // No default metadata instead of applying a default.
                        if (metadata.get() == null) {
                            try {
                                val wrapper = ContextWrappers.wrap(bridgeContext)
                                val packageName = bridgeContext.packageName
                                metadata.set(
                                    (wrapper.target as Context).packageManager
                                        .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
                                )
                            } catch (e: PackageManager.NameNotFoundException) {
                                Log.w(UMP_TAG, "Failed to get metadata. ", e)
                            } catch (e: NullPointerException) {
                                Log.w(UMP_TAG, "Failed to get metadata. ", e)
                            }
                        }
                        // Used only by the eu_consent_policy fallback; it is null when this write
                        // included no tracked gdprApplies value.
                        val gdprApplies = tracked["IABTCF_gdprApplies"]
                        val consentMap = HashMap<String, String>()
                        for (key in tracked.keys) {
                            if (key != "IABTCF_gdprApplies") {
                                val metaKey: String
                                val consentType: String
                                // Only the four CoMo purpose keys map to a Firebase consent type
                                // and a manifest default key; any other tracked key is skipped.
                                when (key) {
                                    "UMP_CoMoAdPersonalizationPurposeConsentStatus" -> {
                                        metaKey = "google_analytics_default_allow_ad_personalization_signals"
                                        consentType = "AD_PERSONALIZATION"
                                    }
                                    "UMP_CoMoAnalyticsStoragePurposeConsentStatus" -> {
                                        metaKey = "google_analytics_default_allow_analytics_storage"
                                        consentType = "ANALYTICS_STORAGE"
                                    }
                                    "UMP_CoMoAdStoragePurposeConsentStatus" -> {
                                        metaKey = "google_analytics_default_allow_ad_storage"
                                        consentType = "AD_STORAGE"
                                    }
                                    "UMP_CoMoAdUserDataPurposeConsentStatus" -> {
                                        metaKey = "google_analytics_default_allow_ad_user_data"
                                        consentType = "AD_USER_DATA"
                                    }
                                    else -> continue
                                }
                                val status = tracked[key] as Int
                                // Status -1 skips the key without logging; 1 and 2 set the type
                                // directly, 5 uses the manifest default, and values with no case
                                // are logged as invalid.
                                if (status != -1) {
                                    var granted = "GRANTED"
                                    when (status) {
                                        1 -> consentMap[consentType] = "GRANTED"
                                        2 -> consentMap[consentType] = "DENIED"
                                        // Status 4 leaves the consent type untouched.
                                        4 -> {}
                                        5 -> {
                                            // Fall back to the defaults declared in the manifest metadata.
                                            val fallback: Any?
                                            if (metadata.get() != null) {
                                                // Only Boolean and String defaults are kept; a
                                                // default of any other type counts as missing.
                                                val raw = (metadata.get() as Bundle).get(metaKey)
                                                if (raw != null) {
                                                    if (raw is Boolean) {
                                                        fallback = raw
                                                    } else if (raw is String) {
                                                        fallback = raw
                                                    } else {
                                                        fallback = null
                                                    }
                                                } else {
                                                    fallback = null
                                                }
                                            } else {
                                                fallback = null
                                            }
                                            if (fallback == null) {
                                                Log.w(UMP_TAG, "No default metadata")
                                            } else if (fallback is Boolean) {
                                                if (!fallback) {
                                                    granted = "DENIED"
                                                }
                                                consentMap[consentType] = granted
                                            } else if (fallback is String && fallback == "eu_consent_policy"
                                                && (consentType == "AD_PERSONALIZATION"
                                                        || consentType == "AD_USER_DATA") && gdprApplies != null
                                            ) {
                                                // The eu_consent_policy default applies only to
                                                // AD_PERSONALIZATION and AD_USER_DATA, and only when
                                                // gdprApplies was written: a gdprApplies of 1
                                                // denies, and any other number grants.
                                                if (gdprApplies == 1) {
                                                    granted = "DENIED"
                                                }
                                                consentMap[consentType] = granted
                                            } else {
                                                Log.w(UMP_TAG, "Failed to get the default eu_consent_policy value.")
                                            }
                                        }
                                        else -> Log.w(UMP_TAG, "Invalid CoMo consent status: $status")
                                    }
                                }
                            }
                        }
                        Log.d(UMP_TAG, "Update Firebase: " + consentMap.toString())
                        // Converts the string map to enum keys and values through the cached
                        // valueOf methods; a name the enum lacks throws inside invoke, which is
                        // logged and drops only that entry.
                        val firebaseConsent = HashMap<Enum<*>, Enum<*>>()
                        val typeIterator = consentMap.keys.iterator()
                        while (typeIterator.hasNext()) {
                            val typeName = typeIterator.next()
                            try {
                                val typeEnum = (typeValueOf.get() as Method).invoke(null, typeName) as Enum<*>
                                val statusMethod = statusValueOf.get() as Method
                                firebaseConsent[typeEnum] = statusMethod.invoke(null, consentMap[typeName]) as Enum<*>
                            } catch (e: Exception) {
                                Log.w(UMP_TAG, "Failed to invoke the Firebase static method.", e)
                            }
                        }
                        // setConsent is called on the cached analytics instance only when at least
                        // one entry converted, so nothing is sent if every conversion failed.
                        if (setConsent.get() != null && !firebaseConsent.isEmpty()) {
                            try {
                                (setConsent.get() as Method).invoke(analytics.get(), firebaseConsent)
                            } catch (e: Exception) {
                                Log.w(UMP_TAG, "Failed to invoke Firebase method. ", e)
                            }
                        }
                    }
                    // Clears the writer's tracked values after the update attempt, whether or not
                    // Firebase was available.
                    tracked.clear()
                    return true
                }
                return true
            }
            "clear" -> {
                // clear needs a non-empty keys array. Empty entries are logged by index and left
                // out, and a missing or empty array is logged together with the whole JSON. Both
                // paths still return true.
                val array: JSONArray? = json.optJSONArray("keys")
                if (array != null && array.length() != 0) {
                    val keys = HashSet<String>()
                    val length = array.length()
                    for (i in 0 until length) {
                        val key = array.optString(i)
                        if (TextUtils.isEmpty(key)) {
                            Log.d(UMP_TAG, "Action[clear]: empty key at index: $i")
                        } else {
                            keys.add(key)
                        }
                    }
                    StorageKeys.clear(application, keys)
                    return true
                }
                Log.d(UMP_TAG, "Action[clear]: wrong args." + json.toString())
                return true
            }
        }
        // Returned for any action name other than write or clear.
        return false
    }

    /**
     * Mode 17 returns a new response processor; every other mode builds a fresh ConsentInfo and
     * calls each provider's get() on every call, so any caching is left to the providers.
     */
    override fun get(): Any {
        when (mode) {
            17 -> return createResponseProcessor()
            else -> {
                val store = (first as ValueSource).get() as ConsentStore
                val components = (second as ComponentsProvider).get()
                val formLoader = (third as ValueSource).get() as FormLoader
                val metrics = (fourth as ValueSource).get() as Metrics
                return ConsentInfo(store, components, formLoader, metrics)
            }
        }
    }

    /**
     * Dispatches a channel call by mode: mode 9 serves the MobileAds preloading methods and every
     * other mode serves the consent methods. Synchronous branches answer through result before
     * they return, while the form and update branches pass result to callbacks. Missing or
     * unsupported arguments answer with an error, and unknown method names answer notImplemented.
     */
    override fun handleMethodCall(call: ChannelCall, result: ChannelResult) {
        when (mode) {
            // Preloading channel.
            9 -> {
                val adManager = second as AdManager
                val preloadAdsMap = fourth as HashMap<String, String>
                // Each preloading method takes className, which must be InterstitialAd, RewardedAd
                // or AppOpenAd, and goes to that type's shared preloader; any other class name
                // answers PreloadError, except in pollAd, which answers null.
                when (call.method) {
                    "MobileAds#destroyAllPreloaders" -> {
                        val className = call.argument<String>("className")
                        if (null == className) {
                            result.error("PreloadError", "Missing className argument.", null)
                            return
                        }

                        if (className == "InterstitialAd") {
                            InterstitialPreloads.preloader.destroyAll()
                        } else if (className == "RewardedAd") {
                            RewardedPreloads.preloader.destroyAll()
                        } else if (className == "AppOpenAd") {
                            AppOpenPreloads.preloader.destroyAll()
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }
                        // Drops the id map's entries that no preloader still holds, so the
                        // destroyed class's preload ids lose their ad unit ids and the other
                        // classes keep theirs.
                        preloadAdsMap.keys.retainAll(InterstitialPreloads.preloader.getConfigurations().keys +
                            RewardedPreloads.preloader.getConfigurations().keys + AppOpenPreloads.preloader.getConfigurations().keys)
                        result.success(null)
                    }

                    "MobileAds#getPreloadConfiguration" -> {
                        val preloadId = call.argument<String>("preloadId")
                        val className = call.argument<String>("className")
                        if (null == className || null == preloadId) {
                            result.error("PreloadError", "Missing required argument.", null)
                            return
                        }

                        val preloadConfig: PreloadConfig?
                        if (className == "InterstitialAd") {
                            preloadConfig = InterstitialPreloads.preloader.getConfiguration(preloadId)
                        } else if (className == "RewardedAd") {
                            preloadConfig = RewardedPreloads.preloader.getConfiguration(preloadId)
                        } else if (className == "AppOpenAd") {
                            preloadConfig = AppOpenPreloads.preloader.getConfiguration(preloadId)
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }
                        // A missing configuration makes buildPreloadInfo return null, so an
                        // unknown preload id succeeds with null rather than an error.
                        result.success(buildPreloadInfo(preloadId, preloadConfig))
                    }

                    "MobileAds#pollAd" -> {
                        // Polls one ready ad for the preload id, takes the result of runBlocking
                        // synchronously, and registers the ad with the AdManager under the adId
                        // the caller passed.
                        val preloadId = call.argument<String>("preloadId")
                        val className = call.argument<String>("className")
                        val adId = call.argument<Int>("adId")

                        // adId is required even though it is used only when an ad comes back.
                        if (null == preloadId || null == className || null == adId) {
                            result.error("PreloadError", "Missing arguments.", null)
                            return
                        }

                        var info: HashMap<String, Any?>?
                        if (className == "InterstitialAd") {
                            val preloader = InterstitialPreloads.preloader
                            // All three types get the poller through the same lookup; only the
                            // last bw2 argument differs per type (1 here, 2 for rewarded, 0 for
                            // app open).
                            val poller = (d21.a() as vh0).z1.get()
                            val polled = runBlocking(z24(), bw2(poller, preloadId, null, 1)) as InterstitialPollResult?
                            val ad = if (polled != null) or1(polled) else null
                            if (ad != null) {
                                val preloadConfig = preloader.getConfiguration(preloadId)
                                // Falls back to an empty ad unit id when the preloader no longer
                                // has a configuration for this id.
                                val adUnitId = if (preloadConfig != null) preloadConfig.request.adUnitId else ""
                                // The wrapper is built with an all-null AdRequestSpec and receives
                                // the polled ad directly; the response info is stored with the
                                // manager before the wrapper is registered under adId.
                                val wrapper = InterstitialAdWrapper(
                                    adId, adManager, adUnitId,
                                    AdRequestSpec(null, null, null, null, null, null, null, null, null),
                                    AdLoadHelper(21)
                                )
                                wrapper.ad = ad
                                adManager.setResponseInfo(adId, ad.getResponseInfo())
                                adManager.registerAd(wrapper, adId)
                                // The reply holds only the ad unit id and the wrapped response
                                // info; when no ad was ready the reply is null.
                                info = HashMap()
                                info["adUnitId"] = adUnitId
                                info["responseInfo"] = ResponseInfoWrapper(ad.getResponseInfo())
                            } else {
                                info = null
                            }
                        } else if (className == "RewardedAd") {
                            val preloader = RewardedPreloads.preloader
                            val poller = (d21.a() as vh0).z1.get()
                            val polled = runBlocking(z24(), bw2(poller, preloadId, null, 2)) as vq1?
                            val ad = if (polled != null) xb3(polled) else null
                            if (ad != null) {
                                val preloadConfig = preloader.getConfiguration(preloadId)
                                val adUnitId = if (preloadConfig != null) preloadConfig.request.adUnitId else ""
                                val wrapper = RewardedAdWrapper(
                                    adId, adManager, adUnitId,
                                    AdRequestSpec(null, null, null, null, null, null, null, null, null),
                                    AdLoadHelper(21)
                                )
                                wrapper.ad = ad
                                adManager.setResponseInfo(adId, ad.getResponseInfo())
                                adManager.registerAd(wrapper, adId)
                                info = HashMap()
                                info["adUnitId"] = adUnitId
                                info["responseInfo"] = ResponseInfoWrapper(ad.getResponseInfo())
                            } else {
                                info = null
                            }
                        } else if (className == "AppOpenAd") {
                            val preloader = AppOpenPreloads.preloader
                            val poller = (d21.a() as vh0).z1.get()
                            val polled = runBlocking(z24(), bw2(poller, preloadId, null, 0)) as km1?
                            val ad = if (polled != null) nl(polled) else null
                            if (ad != null) {
                                val preloadConfig = preloader.getConfiguration(preloadId)
                                val adUnitId = if (preloadConfig != null) preloadConfig.request.adUnitId else ""
                                val wrapper = AppOpenAdWrapper(
                                    adId, adManager, adUnitId,
                                    AdRequestSpec(null, null, null, null, null, null, null, null, null), null,
                                    AdLoadHelper(21)
                                )
                                wrapper.ad = ad
                                adManager.setResponseInfo(adId, ad.getResponseInfo())
                                adManager.registerAd(wrapper, adId)
                                info = HashMap()
                                info["adUnitId"] = adUnitId
                                info["responseInfo"] = ResponseInfoWrapper(ad.getResponseInfo())
                            } else {
                                info = null
                            }
                        } else {
                            // An unknown class name answers success with null, unlike the other
                            // preloading methods, which answer an error.
                            info = null
                        }
                        result.success(info)
                    }

                    "MobileAds#getPreloadConfigurations" -> {
                        val className = call.argument<String>("className")
                        if (null == className) {
                            result.error("PreloadError", "Missing required argument.", null)
                            return
                        }
                        val preloadConfigs: Map<*, *>?
                        if (className == "InterstitialAd") {
                            preloadConfigs = InterstitialPreloads.preloader.getConfigurations()
                        } else if (className == "RewardedAd") {
                            preloadConfigs = RewardedPreloads.preloader.getConfigurations()
                        } else if (className == "AppOpenAd") {
                            preloadConfigs = AppOpenPreloads.preloader.getConfigurations()
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }

                        // Maps each id to its info from the preloader's configurations; a null map
                        // from the preloader gives an empty reply, and a null configuration maps
                        // to null.
                        val responseBundle = HashMap<String, Any?>()
                        if (null != preloadConfigs) {
                            for (entry in preloadConfigs.entries) {
                                responseBundle[entry.key] =
                                    buildPreloadInfo(entry.key, entry.value)
                            }
                        }

                        result.success(responseBundle)
                    }

                    "MobileAds#destroyPreloader" -> {
                        val preloadId = call.argument<String>("preloadId")
                        val className = call.argument<String>("className")
                        if (null == className || null == preloadId) {
                            result.error("PreloadError", "Missing required argument.", null)
                            return
                        }

                        if (className == "InterstitialAd") {
                            InterstitialPreloads.preloader.destroy(preloadId)
                        } else if (className == "RewardedAd") {
                            RewardedPreloads.preloader.destroy(preloadId)
                        } else if (className == "AppOpenAd") {
                            AppOpenPreloads.preloader.destroy(preloadId)
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }
                        // Only this preload id is removed from the id map after the preloader
                        // destroys it.
                        preloadAdsMap.remove(preloadId)
                        result.success(null)
                    }

                    "MobileAds#startPreloading" -> {
                        // Starts preloading under preloadId. bufferSize and request are optional;
                        // without a request, a default one is built that carries a framework
                        // version string. The id map entry is written only after start was called
                        // for a supported type.
                        val preloadId = call.argument<String>("preloadId")
                        val adUnitId = call.argument<String>("adUnitId")
                        val bufferSize = call.argument<Int?>("bufferSize")
                        val className = call.argument<String>("className")
                        val preloadAdRequest = call.argument<AdRequestSpec>("request")
                        if (null == className || null == preloadId || null == adUnitId) {
                            result.error("PreloadError", "Missing required arguments.", null)
                            return
                        }

                        // A request argument is bound to adUnitId through toRequest; without one,
                        // the branch below reads template versions from the app manifest.
                        val adRequest: AdRequestData
                        if (preloadAdRequest != null) {
                            adRequest = preloadAdRequest.toRequest(adUnitId)
                        } else {
                            val context = first as Context
                            var templateVersionNews: String? = null
                            var templateVersionGame: String? = null
                            try {
                                val applicationInfo: ApplicationInfo
                                // From API 33 on, getApplicationInfo takes a flags object; older
                                // releases take the int flag GET_META_DATA.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    applicationInfo = context.applicationContext.packageManager
                                        .getApplicationInfo(
                                            context.packageName,
                                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                                        )
                                } else {
                                    applicationInfo = context.applicationContext.packageManager
                                        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                                }
                                // When metadata is absent, no suffix is appended to the framework
                                // version below.
                                val metaData: BaseBundle? = applicationInfo.metaData
                                if (metaData != null) {
                                    templateVersionGame =
                                        metaData.getString("io.flutter.plugins.googlemobileads.FLUTTER_GAME_TEMPLATE_VERSION")
                                    templateVersionNews = applicationInfo.metaData
                                        .getString("io.flutter.plugins.googlemobileads.FLUTTER_NEWS_TEMPLATE_VERSION")
                                } else {
                                    templateVersionGame = null
                                    templateVersionNews = null
                                }
                            } catch (e: PackageManager.NameNotFoundException) {
                                // Template versions stay unset.
                            } catch (e: ClassCastException) {
                                // Template versions stay unset.
                            }
                            // Example: with news version 2 and game version 3 in the manifest, the
                            // result is Flutter-GMA-9.3.0_News-2_Game-3; the news suffix always
                            // comes first.
                            val frameworkVersionBuilder = StringBuilder("Flutter-GMA-9.3.0")
                            if (null != templateVersionNews) {
                                frameworkVersionBuilder.append("_News-")
                                frameworkVersionBuilder.append(templateVersionNews)
                            }
                            if (null != templateVersionGame) {
                                frameworkVersionBuilder.append("_Game-")
                                frameworkVersionBuilder.append(templateVersionGame)
                            }
                            val frameworkVersion = frameworkVersionBuilder.toString()
                            adRequest = AdRequestSpec(null, null, null, null, null, null, null, frameworkVersion, null)
                                .toRequest(adUnitId)
                        }

                        // A null bufferSize goes to PreloadConfig as null.
                        val preloadConfig = PreloadConfig(adRequest, bufferSize)

                        // One callback built from this handler goes to whichever preloader is
                        // started.
                        val callback = Carrier(6, this)

                        if (className == "InterstitialAd") {
                            InterstitialPreloads.preloader.start(preloadId, preloadConfig, callback)
                        } else if (className == "RewardedAd") {
                            RewardedPreloads.preloader.start(preloadId, preloadConfig, callback)
                        } else if (className == "AppOpenAd") {
                            AppOpenPreloads.preloader.start(preloadId, preloadConfig, callback)
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }
                        // Recorded only after a supported type started, so buildPreloadInfo can
                        // report the ad unit id; starting the same id again overwrites the entry.
                        preloadAdsMap[preloadId] = adUnitId
                        result.success(null)
                    }

                    "MobileAds#isPreloadedAdAvailable" -> {
                        // Answers whether the preloader has an ad ready for this id, as a Boolean.
                        val preloadId = call.argument<String>("preloadId")
                        val className = call.argument<String>("className")
                        if (null == className || null == preloadId) {
                            result.error("PreloadError", "Missing required argument.", null)
                            return
                        }
                        val adAvailable: Boolean
                        if (className == "InterstitialAd") {
                            adAvailable = InterstitialPreloads.preloader.isAvailable(preloadId)
                        } else if (className == "RewardedAd") {
                            adAvailable = RewardedPreloads.preloader.isAvailable(preloadId)
                        } else if (className == "AppOpenAd") {
                            adAvailable = AppOpenPreloads.preloader.isAvailable(preloadId)
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }
                        result.success(adAvailable)
                    }

                    "MobileAds#getNumAdsAvailable" -> {
                        // Answers the number of ads ready for this id, as an Int.
                        val preloadId = call.argument<String>("preloadId")
                        val className = call.argument<String>("className")
                        if (null == className || null == preloadId) {
                            result.error("PreloadError", "Missing required argument.", null)
                            return
                        }

                        val adAvailableCount: Int
                        if (className == "InterstitialAd") {
                            adAvailableCount = InterstitialPreloads.preloader.availableCount(preloadId)
                        } else if (className == "RewardedAd") {
                            adAvailableCount = RewardedPreloads.preloader.availableCount(preloadId)
                        } else if (className == "AppOpenAd") {
                            adAvailableCount = AppOpenPreloads.preloader.availableCount(preloadId)
                        } else {
                            result.error("PreloadError", "Unsupported className: $className", null)
                            return
                        }
                        result.success(adAvailableCount)
                    }

                    else -> result.notImplemented()
                }
                return
            }
            // Consent (UMP) channel.
            else -> {
                when (call.method) {
                    "ConsentInformation#reset" -> {
                        // Reset clears the cached form info, removes every storage key recorded as
                        // written along with the recorded set, deletes the stored consent
                        // preferences, and marks the update as not called, so getConsentStatus
                        // answers 0 until the next update.
                        val info = consentInformation()
                        info.formLoader.formInfo.set(null)
                        val store = info.store
                        val application = store.application
                        val writtenKeys = store.writtenKeys
                        StorageKeys.clear(application, writtenKeys)
                        writtenKeys.clear()
                        // commit writes synchronously, so the removals are persisted before
                        // success is sent.
                        store.prefs.edit().remove("stored_info").remove("consent_status").remove("consent_type")
                            .remove("privacy_options_requirement_status").remove("is_pub_misconfigured")
                            .remove("written_values").commit()
                        // updateCalled is guarded by updateLock, the same lock
                        // requestConsentInfoUpdate takes when it sets the flag.
                        synchronized(info.updateLock) {
                            info.updateCalled = false
                        }
                        result.success(null)
                    }

                    "UserMessagingPlatform#loadAndShowConsentFormIfRequired" -> {
                        // An activity must be present in fourth; without one, the call answers
                        // error code 0 at once.
                        val activity = fourth as Activity?
                        if (activity == null) {
                            result.error(
                                "0",
                                "UserMessagingPlatform#loadAndShowConsentFormIfRequired called before plugin has been registered to an activity.",
                                null
                            )
                            return
                        }
                        val callback = FormResultCallback(result, 0)
                        val components = UmpComponents.from(activity)
                        // When ads can already be requested, the callback completes with a null
                        // error and no form is loaded.
                        if ((components.consentInfoProvider.get() as ConsentInfo).canRequestAds()) {
                            callback.onResult(null)
                            return
                        }
                        ((components.metricsProvider.get() as Metrics).loadAndShowTimes.get() as Queue<Long>)
                            .add(System.currentTimeMillis())
                        val formLoader = components.formLoaderProvider.get() as FormLoader
                        MainThread.assertMain()
                        // The load must start on the main thread, which assertMain checks; this
                        // call passes true where loadConsentForm passes false, and the linked
                        // callback carries the activity and the result callback.
                        formLoader.load(LinkedCallback(activity, 19, callback), FailureForwarder(callback), true)
                    }

                    "ConsentInformation#requestConsentInfoUpdate" -> {
                        // This call also needs an activity and answers error 0 without one.
                        if (fourth as Activity? == null) {
                            result.error(
                                "0",
                                "ConsentInformation#requestConsentInfoUpdate called before plugin has been registered to an activity.",
                                null
                            )
                            return
                        }
                        val params = call.argument<ConsentParamsArgs>("params")
                        val requestParams: ConsentRequestParams
                        // Without params, an empty builder is used; otherwise each optional field
                        // is copied only when present.
                        if (params == null) {
                            val builder = ConsentRequestParams()
                            requestParams = ConsentRequestParams(builder)
                        } else {
                            val activity = fourth as Activity
                            val builder = ConsentRequestParams()
                            val underAge = params.underAge
                            if (underAge != null) {
                                builder.underAge = underAge
                            }
                            val debugSettings = params.debugSettings
                            if (debugSettings != null) {
                                val debugBuilder = DebugSettingsBuilder(activity)
                                val geography = debugSettings.geography
                                if (geography != null) {
                                    debugBuilder.geography = geography
                                }
                                val testDeviceIds = debugSettings.testDeviceIds
                                if (testDeviceIds != null) {
                                    for (id in testDeviceIds as List<String>) {
                                        (debugBuilder.testDeviceIds as ArrayList<String>).add(id)
                                    }
                                }
                                builder.debugSettings = debugBuilder.build()
                            }
                            val syncId = params.syncId
                            if (syncId != null) {
                                // The sync id must be 22 to 150 characters long, all from the
                                // allowed set; an id that does not match is logged and left out,
                                // and the request still goes ahead.
                                if (!syncId.matches(Regex("^[0-9a-zA-Z+.=\\/_,\$\\-{}]{22,150}\$"))) {
                                    Log.e(
                                        UMP_TAG,
                                        "The UMP SDK requires a valid consent sync ID matching the following regex: ^[0-9a-zA-Z+.=\\/_,\$\\-{}]{22,150}\$. See the setConsentSyncId() API documentation for more details."
                                    )
                                } else {
                                    builder.syncId = syncId
                                }
                            }
                            requestParams = ConsentRequestParams(builder)
                        }
                        val info = consentInformation()
                        val activity = fourth as Activity
                        val onSuccess = Wrapper(27, result)
                        val onFailure = Carrier(25, result)
                        // The update is marked as called before the request is queued, so
                        // showPrivacyOptionsForm can retry with lastParams even while this request
                        // is still running.
                        synchronized(info.updateLock) {
                            info.updateCalled = true
                        }
                        // showPrivacyOptionsForm reuses lastParams when it retries.
                        info.lastParams = requestParams
                        (info.metrics.requestTimes.get() as Queue<Long>).add(System.currentTimeMillis())
                        val components = info.components
                        // The request runs on the components' executor; the success and failure
                        // wrappers answer the channel result later.
                        val task = RequestTask(components, activity, requestParams, onSuccess, onFailure, 1)
                        (components.executor as Executor).execute(task)
                    }

                    "ConsentForm#show" -> {
                        // A null form argument answers error 0 with the method name as the
                        // message.
                        val consentForm = call.argument<ConsentFormImpl>("consentForm")
                        if (consentForm == null) {
                            result.error("0", "ConsentForm#show", null)
                            return
                        }
                        consentForm.show(fourth as Activity?, DismissCallback(result))
                    }

                    "ConsentForm#dispose" -> {
                        // Dispose always succeeds; a known form is removed from the shared codec
                        // state by its hash code.
                        val consentForm = call.argument<ConsentFormImpl>("consentForm")
                        if (consentForm == null) {
                            Log.w(TAG, "Called dispose on ad that has been freed")
                        } else {
                            (first as UmpCodecState).forms.remove(consentForm.hashCode())
                        }
                        result.success(null)
                    }

                    "UserMessagingPlatform#showPrivacyOptionsForm" -> {
                        // Needs an activity. The branches below either show the loaded privacy
                        // form, post an error code to the callback on the main handler, or post
                        // error 1 and may start a single retry of the last consent update.
                        val activity = fourth as Activity?
                        if (activity == null) {
                            result.error(
                                "0",
                                "UserMessagingPlatform#showPrivacyOptionsForm called before plugin has been registered to an activity.",
                                null
                            )
                            return
                        }
                        val callback = FormResultCallback(result, 1)
                        val formLoader =
                            UmpComponents.from(activity).formLoaderProvider.get() as FormLoader
                        MainThread.assertMain()
                        val info =
                            UmpComponents.from(activity).consentInfoProvider.get() as ConsentInfo?
                        if (info == null) {
                            // Error codes posted through ErrorPoster: 0 when there is no consent
                            // info, 1 when there is no form info, 2 when the privacy status is 2,
                            // and 3 when no form is loaded.
                            MainThread.handler.post(ErrorPoster(callback, 0))
                            return
                        }
                        // Taken when form info exists or the privacy status is 2; status 2 wins
                        // and answers error 2 even if a form is available.
                        if (info.formLoader.formInfo.get() != null || info.privacyOptionsStatus() == 2) {
                            if (info.privacyOptionsStatus() == 2) {
                                MainThread.handler.post(ErrorPoster(callback, 2))
                                return
                            }
                            val form = formLoader.loadedForm.get()
                            if (form == null) {
                                MainThread.handler.post(ErrorPoster(callback, 3))
                                return
                            }
                            form.show(activity, callback)
                            // After the form is shown, a QueuedTask(17) runs on the form loader's
                            // executor.
                            formLoader.executor.execute(QueuedTask(17, formLoader))
                            return
                        }
                        // Error 1 is answered first; the retry below only refreshes the consent
                        // info for later calls and never answers this result.
                        MainThread.handler.post(ErrorPoster(callback, 1))
                        // A retry starts only when an update was requested before and no retry is
                        // running; the flag is set under retryLock before the task is queued with
                        // lastParams.
                        if (info.updateWasCalled()) {
                            val retrying = synchronized(info.retryLock) { info.retryInProgress }
                            if (!retrying) {
                                synchronized(info.retryLock) {
                                    info.retryInProgress = true
                                }
                                val components = info.components
                                val lastParams = info.lastParams
                                val onSuccess = FailureForwarder(info)
                                val onFailure = StatusCallback(13, info)
                                val task = RequestTask(components, activity, lastParams, onSuccess, onFailure, 1)
                                (components.executor as Executor).execute(task)
                                return
                            }
                        }
                        // When no retry starts, both conditions are logged.
                        val updateCalled = info.updateWasCalled()
                        val retrying = synchronized(info.retryLock) { info.retryInProgress }
                        Log.w(
                            UMP_TAG,
                            "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + updateCalled +
                                    ", retryRequestIsInProgress=" + retrying
                        )
                    }

                    "ConsentInformation#isConsentFormAvailable" ->
                        result.success(consentInformation().formLoader.formInfo.get() != null)

                    "UserMessagingPlatform#loadConsentForm" -> {
                        // Loads a form without showing it, using the context in second, and
                        // records the load time in metrics before the load starts.
                        val context = second as Context
                        val onLoaded = LinkedCallback(this, result, 13, false)
                        val onFailure = ResultForwarder(22, result)
                        val components = UmpComponents.from(context)
                        ((components.metricsProvider.get() as Metrics).loadTimes.get() as Queue<Long>)
                            .add(System.currentTimeMillis())
                        (components.formLoaderProvider.get() as FormLoader).load(onLoaded, onFailure, false)
                    }

                    "ConsentInformation#getPrivacyOptionsRequirementStatus" -> {
                        // Maps the status ordinal for the channel: ordinal 1 answers 0, ordinal 2
                        // answers 1, and any other ordinal answers 2.
                        val status = EnumUtil.ordinal(consentInformation().privacyOptionsStatus())
                        if (status != 1) {
                            if (status != 2) {
                                result.success(2)
                                return
                            }
                            result.success(1)
                            return
                        }
                        result.success(0)
                    }

                    "ConsentInformation#canRequestAds" -> result.success(consentInformation().canRequestAds())

                    "ConsentInformation#getConsentStatus" -> {
                        val info = consentInformation()
                        // Answers the stored consent_status only after an update was requested;
                        // before that, or after reset, it answers 0.
                        result.success(if (info.updateWasCalled()) info.store.prefs.getInt("consent_status", 0) else 0)
                    }

                    else -> result.notImplemented()
                }
                return
            }
        }
    }

    /**
     * Returns the ConsentInfo cached in third and resolves it from the context in second on first
     * use; later calls reuse it.
     */
    fun consentInformation(): ConsentInfo {
        val cached = third as ConsentInfo?
        if (cached != null) {
            return cached
        }
        val info = UmpComponents.from(second as Context).consentInfoProvider.get() as ConsentInfo
        third = info
        return info
    }

    /**
     * Sends a method call on the channel: the codec in third encodes the method and arguments, the
     * messenger in first sends to the name in second, and a reply adapter is attached only when a
     * callback is given.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: ChannelResult?) {
        (first as Messenger).send(
            second as String,
            (third as CallCodec).encodeCall(ChannelCall(arguments, method)),
            if (callback == null) null else ReplyAdapter(this, 1, callback)
        )
    }

    /**
     * Creates a new Handler on the main looper for each event and posts a DeferredTask that holds
     * this holder and the event.
     */
    fun postEvent(event: HashMap<*, *>) {
        Handler(Looper.getMainLooper()).post(DeferredTask(this, event, 8, false))
    }

    /**
     * Runs [refresh] once, guarded by the lock in [first] and the completion marker in [second].
     */
    suspend fun refreshOnce() {
        // Fast path: once the completion is done, later calls return without taking the lock.
        if ((second as Completion).isDone()) {
            return
        }
        val lock = first as Mutex
        lock.lock()
        try {
            // Checked again under the lock so that callers who waited behind the first one do not
            // refresh again; if refresh throws, the completion stays unset and a later call tries
            // again.
            if (!(second as Completion).isDone()) {
                refresh()
                (second as Completion).complete(Unit)
            }
        } finally {
            // unlock sits in finally, so an exception from refresh does not leave the lock held.
            lock.unlock(null)
        }
    }

    /**
     * Works like invokeMethod, but encodes a plain message with the MsgCodec in third and uses
     * reply adapter mode 0.
     */
    fun sendMessage(message: Any?, reply: ReplyCallback?) {
        (first as Messenger).send(
            second as String,
            (third as MsgCodec).encode(message),
            if (reply == null) null else ReplyAdapter(this, 0, reply)
        )
    }

    /**
     * Returns null for a missing configuration; otherwise it returns a map with the ad unit id
     * that startPreloading recorded, or an empty string if none was recorded, and the
     * configuration's buffer size.
     */
    fun buildPreloadInfo(key: String, value: PreloadConfig?): HashMap<String, Any?>? {
        if (null == value) {
            return null
        }

        val args = HashMap<String, Any?>()
        val adUnitId = (fourth as HashMap<*, *>)[key] as String?
        if (null != adUnitId) {
            args["adUnitId"] = adUnitId
        } else {
            args["adUnitId"] = ""
        }
        args["bufferSize"] = value.bufferSize
        return args
    }

    /**
     * Sets the IV size in second to 12 bytes without going through setIvSize; 12 is one of the two
     * values that setIvSize accepts.
     */
    fun useDefaultIvSize() {
        second = 12
    }

    @Throws(GeneralSecurityException::class)
    fun setIvSize(size: Int) {
        // Only 12 or 16 bytes are accepted; for example, 8 throws and leaves the earlier value in
        // second.
        if (size != 12 && size != 16) {
            throw GeneralSecurityException(
                String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", size)
            )
        }
        second = size
    }

    /**
     * Accepts AES key sizes of 16, 24 or 32 bytes in every mode and stores the value in first; any
     * other size throws and leaves first unchanged.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        when (mode) {
            3 -> {
                if (size != 16 && size != 24 && size != 32) {
                    throw InvalidAlgorithmParameterException(
                        String.format(
                            "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                            size
                        )
                    )
                }
                first = size
            }
            else -> {
                if (size != 16 && size != 24 && size != 32) {
                    throw InvalidAlgorithmParameterException(
                        String.format(
                            "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                            size
                        )
                    )
                }
                first = size
            }
        }
    }

    /**
     * Registers a raw message handler on the channel named in second, on the task queue in fourth
     * when one is set; a null handler is passed to the messenger as null instead of being wrapped.
     */
    fun setMessageHandler(handler: MessageListener?) {
        val channel = second as String
        val queue = fourth as TaskQueue?
        val messenger = first as Messenger
        if (queue != null) {
            messenger.setHandlerOnQueue(channel, if (handler != null) HandlerAdapter(this, 4, handler) else null, queue)
            return
        }
        messenger.setHandler(channel, if (handler != null) HandlerAdapter(this, 4, handler) else null)
    }

    /**
     * Registers like setMessageHandler, but wraps the handler with adapter mode 20 instead of 4.
     */
    fun setMethodCallHandler(handler: CallHandler?) {
        val channel = second as String
        val queue = fourth as TaskQueue?
        val messenger = first as Messenger
        if (queue != null) {
            messenger.setHandlerOnQueue(channel, if (handler != null) HandlerAdapter(this, 20, handler) else null, queue)
            return
        }
        messenger.setHandler(channel, if (handler != null) HandlerAdapter(this, 20, handler) else null)
    }

    /**
     * Sets the tag size in third to 16 bytes in every mode.
     */
    fun useDefaultTagSize() {
        when (mode) {
            3 -> third = 16
            else -> third = 16
        }
    }

    /**
     * Resolves the dispatcher, action handler, store and metrics from the providers and returns a
     * mode 22 holder with the slot layout that processResponse reads.
     */
    fun createResponseProcessor(): UmpConsentHandler {
        val dispatcher = (first as ValueSource).get() as ActionDispatcher
        val actionHandler = (second as ActionHandlerProvider).get()
        val store = (third as ValueSource).get() as ConsentStore
        val metrics = (fourth as ValueSource).get() as Metrics
        return UmpConsentHandler(dispatcher, actionHandler, store, metrics, 22)
    }

    /**
     * Turns a server response into a ConsentResult. It first saves is_pub_misconfigured, which is
     * true only for status code 8, then maps the codes, saves the token and stored_info, and
     * queues write or clear actions on the dispatcher's executor with the handler in second.
     */
    fun processResponse(response: ConsentResponse): ConsentResult {
        val store = third as ConsentStore
        val metrics = fourth as Metrics
        val statusCode = response.statusCode
        val misconfigured = statusCode == 8
        store.prefs.edit().putBoolean("is_pub_misconfigured", misconfigured).commit()
        // Status codes map through code minus one: codes 2 to 4 give consent status 3, 5 gives 2
        // and 6 gives 1. Code 7 throws invalid response and 8 throws publisher misconfiguration,
        // while 1, negative codes and codes above 8 throw invalid response.
        val statusIndex = statusCode - 1
        // Zero throws NullPointerException after the misconfiguration flag is saved but before any
        // mapping.
        if (statusCode == 0) {
            throw NullPointerException()
        }
        var privacyStatus = 3
        val consentStatus: Int
        when (statusIndex) {
            1, 2, 3 -> consentStatus = 3
            4 -> consentStatus = 2
            5 -> consentStatus = 1
            6 -> throw UmpException(1, "Invalid response from server: " + response.errorMessage)
            7 -> throw UmpException(3, "Publisher misconfiguration: " + response.errorMessage)
            else -> throw UmpException(1, "Invalid response from server.")
        }
        // Privacy code 2 keeps privacy status 3 and code 3 gives 2; 0 throws NullPointerException,
        // and any other code throws invalid response.
        val privacyCode = response.privacyCode
        val privacyIndex = privacyCode - 1
        if (privacyCode == 0) {
            throw NullPointerException()
        }
        if (privacyIndex != 1) {
            if (privacyIndex != 2) {
                throw UmpException(1, "Invalid response from server.")
            }
            privacyStatus = 2
        }
        val formKey = response.formKey
        // A form descriptor is built only when the response has a form key; otherwise the result
        // carries a null form.
        val form = if (formKey == null) null else FormDescriptor(response.formPayload, formKey)
        val token = response.token
        metrics.lastToken.set(token)
        // stored_info is replaced by this response's set and committed synchronously.
        val storedInfo = HashSet<String>(response.storedInfo as Collection<String>)
        store.prefs.edit().putStringSet("stored_info", storedInfo).commit()
        for (action in response.actions) {
            // Action types: 1 is ignored, 2 queues write and 3 queues clear; 0 throws
            // NullPointerException and any other type throws RuntimeException, which ends the loop
            // with the earlier actions already queued.
            val type = action.type
            val typeIndex = type - 1
            if (type == 0) {
                throw NullPointerException()
            }
            val actionName: String?
            if (typeIndex != 0) {
                if (typeIndex != 1) {
                    if (typeIndex != 2) {
                        throw RuntimeException(null as String?, null)
                    }
                    actionName = "clear"
                } else {
                    actionName = "write"
                }
            } else {
                actionName = null
            }
            if (actionName != null) {
                val dispatcher = first as ActionDispatcher
                val payload = action.payload
                val handlers = arrayOf<StorageAction>(second as UmpConsentHandler)
                // Actions run on the dispatcher's executor, so this method can return before their
                // preferences are written.
                val task = ActionTask(10, actionName, payload, handlers)
                dispatcher.executor.execute(task)
            }
        }
        return ConsentResult(consentStatus, privacyStatus, form)
    }

    companion object {
        /**
         * Log tag used only by the ConsentForm#dispose warning.
         */
        private const val TAG = "0"
        /**
         * Log tag for the storage action, sync id and retry messages.
         */
        private const val UMP_TAG = "UserMessagingPlatform"

        /**
         * Process-wide holder that getInstance creates.
         */
        private var instance: UmpConsentHandler? = null

        /**
         * Synchronized lazy singleton: the first call builds a mode 0 holder with charge, battery,
         * network and storage trackers bound to the application context and the given runner;
         * later calls return that holder and ignore their arguments.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, taskRunner: TaskRunner): UmpConsentHandler {
            var current = instance
            if (current == null) {
                current = UmpConsentHandler(0)
                val applicationContext = context.applicationContext
                current.first = ChargeTracker(applicationContext, taskRunner)
                current.second = BatteryTracker(applicationContext, taskRunner)
                current.third = NetworkTracker(applicationContext, taskRunner)
                current.fourth = StorageTracker(applicationContext, taskRunner)
                instance = current
            }
            return current
        }
    }
}
