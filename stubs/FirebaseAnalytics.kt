/*
 * Stand-in for the analytics library that the storage write action finds by reflection (its maker's,
 * not rebuilt): one instance per process from getInstance, and setConsent, which merges the consent
 * it is given into the consent it holds, so that it can be read back.
 */
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    val consent = HashMap<ConsentType, ConsentStatus>()

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        synchronized(consent) { consent.putAll(consentSettings) }
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics = instance ?: FirebaseAnalytics().also { instance = it }
    }
}
