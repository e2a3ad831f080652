/*
 * Robolectric tests that drive the consent plugin through TestHost. Each call goes in as a method
 * name such as ConsentInformation#update, and its answer is checked by its kind ("success") or by
 * its value, which for errors is the code as a string. The state is then read back from two
 * SharedPreferences files (the package's default preferences and UMP_INTERNAL) and from the host's
 * info object, so a test checks both the reply and what was stored. Calls that open a dialog are
 * started with umpLater, which returns a poller: it gives null until the dialog is dismissed and
 * host.flush has run the pending work.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_PERSONALIZATION
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_USER_DATA
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh host and state
     * does not pass between tests through these fields.
     */
    private val host = TestHost()
    private val pkg = host.app.packageName
    /**
     * The IABTCF_ and IABGPP_ keys land in this file, the one named after the package with
     * _preferences. UMP_ keys and bookkeeping such as written_values and stored_info land in
     * internal.
     */
    private val iab = host.app.getSharedPreferences(pkg + "_preferences", Context.MODE_PRIVATE)
    private val internal = host.app.getSharedPreferences("UMP_INTERNAL", Context.MODE_PRIVATE)

    /**
     * Reads the four getters in this order, so every list compared with status() is [consent
     * status, canRequestAds, privacy options requirement status, form available].
     */
    private fun status() = listOf("getConsentStatus", "canRequestAds", "getPrivacyOptionsRequirementStatus", "isConsentFormAvailable")
        .map { host.ump("ConsentInformation#$it")?.value }

    // An update asks the server, stores its answer and runs its write actions.
    @Test
    fun updateStoresTheServersAnswer() {
        assertEquals(listOf(0, false, 2, false), status())
        // The sync id "bad id" is not carried into the token, which ends in unsynced instead. The
        // id of the second update is kept as given.
        assertEquals("success", host.update(1, syncId = "bad id")?.kind)
        // Answer 1 turns the readings from [0, false, 2, false] into [2, false, 1, true] and runs
        // write actions into both files.
        assertEquals(listOf(2, false, 1, true), status())
        assertEquals(1, iab.getInt("IABTCF_gdprApplies", -1))
        assertEquals(1, internal.getInt("UMP_CoMoAdStoragePurposeConsentStatus", -1))
        assertEquals(setOf("dev"), internal.getStringSet("stored_info", null))
        assertEquals("$pkg:unsynced", (host.info.metrics.lastToken.get()))

        val syncId = "abcdefghij0123456789-_.="
        host.update(2, syncId = syncId)
        // The second answer also removes IABTCF_gdprApplies, which the first one stored.
        assertEquals(listOf(1, true, 0, false), status())
        assertEquals("$pkg:$syncId", host.info.metrics.lastToken.get())
        assertFalse(iab.contains("IABTCF_gdprApplies"))

        // An answer the processor rejects comes back as an error rather than a success, with the
        // code as a string in its value.
        val invalid = host.update(5)!!
        assertEquals("1", invalid.value)
        assertTrue(invalid.message!!.startsWith("Invalid response from server"))
    }

    // processResponse maps the codes and stops on those it does not know.
    @Test
    fun processResponseRejectsUnknownCodes() {
        // Calls processResponse directly on the app's response processor, with no server round
        // trip.
        val processor = UmpComponents.from(host.app).responseProcessor.get() as UmpConsentHandler
        // Only the consent status, privacy status and actions vary. The last argument, why, is the
        // text appended to the invalid-response message.
        fun response(status: Int, privacy: Int = 2, actions: List<ResponseAction> = emptyList()) =
            ConsentResponse(status, privacy, null, null, "t", emptyList(), actions, "why")

        // Consent status 3 is kept, privacy status 3 comes back as 2, and no form is attached.
        val result = processor.processResponse(response(3, 3))
        assertEquals(listOf(3, 2, null), listOf(result.consentStatus, result.privacyStatus, result.form))
        // Status 8 fails with code 3 and leaves is_pub_misconfigured set in the internal file.
        assertEquals(3, assertThrows(UmpException::class.java) { processor.processResponse(response(8)) }.code)
        assertTrue(internal.getBoolean("is_pub_misconfigured", false))
        assertEquals("Invalid response from server: why", assertThrows(UmpException::class.java) { processor.processResponse(response(7)) }.message)
        // Status 1, and an unknown privacy status 4, both fail with code 1. Status 0 has no
        // mapping and ends in a NullPointerException.
        assertEquals(1, assertThrows(UmpException::class.java) { processor.processResponse(response(1)) }.code)
        assertEquals(1, assertThrows(UmpException::class.java) { processor.processResponse(response(6, 4)) }.code)
        assertThrows(NullPointerException::class.java) { processor.processResponse(response(0)) }
        // A write action placed before a failing action of type 4 is not undone. Its work still
        // runs once host.flush runs the pending work, so UMP_x is stored even though
        // processResponse threw.
        val write = ResponseAction(2, JSONObject().put("UMP_x", "queued"))
        assertThrows(RuntimeException::class.java) { processor.processResponse(response(6, 2, listOf(write, ResponseAction(4, JSONObject())))) }
        host.flush()
        assertEquals("queued", internal.getString("UMP_x", null))
    }

    // reset clears written keys, stored consent and the update flag.
    @Test
    fun resetForgetsTheUpdate() {
        host.update(1)
        assertEquals("success", host.ump("ConsentInformation#reset")?.kind)
        assertEquals(listOf(0, false, 2, false), status())
        assertFalse(iab.contains("IABTCF_gdprApplies"))
        // written_values, the record of the keys that the write action stored, is removed as well.
        assertFalse(internal.contains("written_values"))
        assertFalse(host.info.updateWasCalled())
    }

    // A loaded form is answered as an object, shown on the activity and disposed.
    @Test
    fun loadShowAndDisposeAForm() {
        // Before any update there is no form to load, and the call fails with code 3.
        assertEquals("3", host.ump("UserMessagingPlatform#loadConsentForm")?.value)
        host.update(1)
        // After an update, the value is the form object itself, which later calls pass back under
        // consentForm.
        val form = host.ump("UserMessagingPlatform#loadConsentForm")?.value as ConsentFormImpl
        assertEquals("consent-$pkg", form.descriptor.key)

        // show waits on the dialog. Its poller stays null until the dialog is dismissed and the
        // pending work is flushed.
        val shown = host.umpLater("ConsentForm#show", mapOf("consentForm" to form))
        assertNull(shown())
        ShadowDialog.getLatestDialog().dismiss()
        host.flush()
        assertEquals("success", shown()?.kind)
        // Once the form has closed, canRequestAds reads true.
        assertEquals(true, host.ump("ConsentInformation#canRequestAds")?.value)

        assertEquals("success", host.ump("ConsentForm#dispose", mapOf("consentForm" to form))?.kind)
        // dispose removes the form from the state map, which keys forms by their hashCode. A show
        // with no form then fails with code 0.
        assertFalse(host.umpState.forms.containsKey(form.hashCode()))
        assertEquals("0", host.ump("ConsentForm#show", mapOf("consentForm" to null))?.value)
    }

    // loadAndShowConsentFormIfRequired shows the form only while consent is needed.
    @Test
    fun loadAndShowOnlyWhenRequired() {
        // Without an update, this call fails with code 3, as loadConsentForm does.
        assertEquals("3", host.ump("UserMessagingPlatform#loadAndShowConsentFormIfRequired")?.value)
        host.update(1)
        val shown = host.umpLater("UserMessagingPlatform#loadAndShowConsentFormIfRequired")
        ShadowDialog.getLatestDialog().dismiss()
        host.flush()
        assertEquals("success", shown()?.kind)
        // Clears the dialog record so the next check sees only dialogs from the next call. That
        // call succeeds without showing one, because after the form closed it is no longer
        // required.
        ShadowDialog.reset()
        assertEquals("success", host.ump("UserMessagingPlatform#loadAndShowConsentFormIfRequired")?.kind)
        assertNull(ShadowDialog.getLatestDialog())

        // With the activity detached, both form calls fail with code 0.
        host.plugin.onDetachedFromActivity()
        assertEquals("0", host.ump("UserMessagingPlatform#loadAndShowConsentFormIfRequired")?.value)
        assertEquals("0", host.ump("UserMessagingPlatform#showPrivacyOptionsForm")?.value)
    }

    // showPrivacyOptionsForm's error codes, its form and the retry of the last update.
    @Test
    fun privacyOptionsFormErrorsAndRetry() {
        val show = "UserMessagingPlatform#showPrivacyOptionsForm"
        // Without a prior update, the call fails with code 1 and logs that the retry of the last
        // request was not executed.
        assertEquals("1", host.ump(show)?.value)
        assertTrue(ShadowLog.getLogsForTag("UserMessagingPlatform").any { it.msg.startsWith("Retry request is not executed") })
        host.update(2)
        // After answer 2 the code is 2. After answer 3 the form is shown and closes with success.
        assertEquals("2", host.ump(show)?.value)

        host.update(3)
        val shown = host.umpLater(show)
        ShadowDialog.getLatestDialog().dismiss()
        host.flush()
        assertEquals("success", shown()?.kind)

        // Without a loaded form the code is 3. With the form info also missing, the code is 1;
        // that call fills the form info again and leaves no retry running.
        host.info.formLoader.loadedForm.set(null)
        assertEquals("3", host.ump(show)?.value)
        host.info.formLoader.formInfo.set(null)
        assertEquals("1", host.ump(show)?.value)
        assertNotNull(host.info.formLoader.formInfo.get())
        assertFalse(host.info.retryInProgress)
    }

    // Updates forward consent to analytics; write types values into the file each name resolves
    // to and forwards two or more tracked values; clear removes; others fail.
    @Test
    fun storageActionsWriteAndClear() {
        val store = host.info.store
        // A separate handler over the same store, built in mode 2, so that handleAction can be
        // called directly.
        val holder = UmpConsentHandler(host.app, store, FirebaseConsentBridge(host.app), UmpComponents.from(host.app).executor, 2)
        // The analytics consent map is cleared, so only this test's forwarding shows in it.
        val analytics = FirebaseAnalytics.getInstance(host.app).consent.apply { clear() }
        // Manifest defaults that a status of 5 falls back to.
        host.setMetaData(Bundle().apply {
            putBoolean("google_analytics_default_allow_ad_storage", true)
            putString("google_analytics_default_allow_ad_user_data", "eu_consent_policy")
            putString("google_analytics_default_allow_ad_personalization_signals", "eu_consent_policy")
        })
        // One value of each JSON type (Int, a Long beyond Int range, Double, Boolean, String),
        // plus a key with no known prefix and a nested object.
        val values = JSONObject().put("IABTCF_gdprApplies", 1).put("UMP_CoMoAdStoragePurposeConsentStatus", 2)
            .put("IABGPP_long", 5_000_000_000L).put("UMP_double", 0.5).put("IABTCF_flag", true).put("UMP_text", "s")
            .put("other", 1).put("IABTCF_object", JSONObject())
        assertTrue(holder.handleAction("write", values))

        // Ints, Longs, Booleans and Strings are stored as they are, and the Double as a Float.
        // IABTCF_ and IABGPP_ keys go to the package's preferences, UMP_ keys to UMP_INTERNAL.
        assertEquals(listOf(1, 2, 5_000_000_000L, 0.5f, true, "s"), listOf(iab.getInt("IABTCF_gdprApplies", 0),
            internal.getInt("UMP_CoMoAdStoragePurposeConsentStatus", 0), iab.getLong("IABGPP_long", 0),
            internal.getFloat("UMP_double", 0f), iab.getBoolean("IABTCF_flag", false), internal.getString("UMP_text", null)))
        // The key with no prefix and the object value are skipped in both files, and
        // written_values lists only the six stored keys.
        assertFalse(iab.contains("IABTCF_object") || iab.contains("other") || internal.contains("other"))
        val written = setOf("IABTCF_gdprApplies", "UMP_CoMoAdStoragePurposeConsentStatus", "IABGPP_long", "UMP_double", "IABTCF_flag", "UMP_text")
        assertEquals(written, internal.getStringSet("written_values", null))
        // The write holds two tracked values, so ad storage status 2 is forwarded as DENIED.
        assertEquals(DENIED, analytics[AD_STORAGE])

        // Status 5 takes the manifest default: a Boolean, or eu_consent_policy decided by gdprApplies.
        assertTrue(holder.handleAction("write", JSONObject().put("IABTCF_gdprApplies", 1).put("UMP_CoMoAdStoragePurposeConsentStatus", 5)
            .put("UMP_CoMoAdUserDataPurposeConsentStatus", 5).put("UMP_CoMoAdPersonalizationPurposeConsentStatus", 5)))
        // AD_STORAGE takes the Boolean default, true. The two eu_consent_policy defaults give
        // DENIED while gdprApplies is 1, and GRANTED when it is 0.
        assertEquals(listOf(GRANTED, DENIED, DENIED), listOf(analytics[AD_STORAGE], analytics[AD_USER_DATA], analytics[AD_PERSONALIZATION]))
        assertTrue(holder.handleAction("write", JSONObject().put("IABTCF_gdprApplies", 0).put("UMP_CoMoAdUserDataPurposeConsentStatus", 5)))
        assertEquals(GRANTED, analytics[AD_USER_DATA])
        // One tracked value forwards nothing.
        assertTrue(holder.handleAction("write", JSONObject().put("UMP_CoMoAdStoragePurposeConsentStatus", 2)))
        // AD_STORAGE keeps its earlier GRANTED even though this write holds status 2.
        assertEquals(GRANTED, analytics[AD_STORAGE])

        // The empty key in the list is skipped. A clear with no keys still returns true, and an
        // unknown action returns false.
        assertTrue(holder.handleAction("clear", JSONObject().put("keys", JSONArray(listOf("IABGPP_long", "", "UMP_text")))))
        assertFalse(iab.contains("IABGPP_long") || internal.contains("UMP_text"))
        assertTrue(holder.handleAction("clear", JSONObject()))
        assertFalse(holder.handleAction("other", JSONObject()))

        // Updates reach the write action through processResponse's action tasks.
        host.update(1)
        // Answer 1 grants both ad and analytics storage. Answer 2 with underAge denies both.
        assertEquals(listOf(GRANTED, GRANTED), listOf(analytics[AD_STORAGE], analytics[ANALYTICS_STORAGE]))
        host.update(2, underAge = true)
        assertEquals(listOf(DENIED, DENIED), listOf(analytics[AD_STORAGE], analytics[ANALYTICS_STORAGE]))
    }
}
