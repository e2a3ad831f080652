/*
 * Stand-in for the consent server that RequestTask asks (a remote service, not rebuilt). It computes
 * the response from the request: debug geography EEA (1) or an under-age request needs consent,
 * with a form and write actions, unless consent was obtained before; a regulated US state (3) needs
 * no consent but offers privacy options with a form; other geographies need neither and clear the
 * stored values; a geography above 4 is an invalid request.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

object ConsentServer {
    private val CLEARED = listOf("IABTCF_gdprApplies", "UMP_CoMoAdStoragePurposeConsentStatus", "UMP_CoMoAnalyticsStoragePurposeConsentStatus")

    fun request(appId: String, params: ConsentRequestParams?, priorStatus: Int): ConsentResponse {
        val geography = params?.debugSettings?.geography ?: 0
        val token = appId + ":" + (params?.syncId ?: "unsynced")
        val storedInfo = (params?.debugSettings?.testDeviceIds ?: emptyList<Any>()).map { it.toString() }
        if (geography !in 0..4) {
            return ConsentResponse(7, 2, null, null, token, storedInfo, emptyList(), "unknown debug geography $geography")
        }
        if (geography == 1 || params?.underAge == true) {
            val status = if (priorStatus == 3) 2 else 5
            val denied = if (params?.underAge == true) 2 else 1
            val write = JSONObject().put("IABTCF_gdprApplies", 1).put("UMP_CoMoAdStoragePurposeConsentStatus", denied)
                .put("UMP_CoMoAnalyticsStoragePurposeConsentStatus", denied)
            return ConsentResponse(status, 2, "consent-$appId", "Consent form for $appId", token, storedInfo,
                listOf(ResponseAction(2, write)), null)
        }
        val clear = ResponseAction(3, JSONObject().put("keys", JSONArray(CLEARED)))
        if (geography == 3) {
            return ConsentResponse(6, 2, "privacy-$appId", "Privacy options for $appId", token, storedInfo, listOf(clear), null)
        }
        return ConsentResponse(6, 3, null, null, token, storedInfo, listOf(clear), null)
    }
}
