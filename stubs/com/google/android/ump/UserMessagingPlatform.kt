// Stand-in for Google's User Messaging Platform (consent), which no reachable registry serves.
// Consent is REQUIRED until a shown form is dismissed, then OBTAINED, kept in the app's data.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {

    fun getConsentInformation(context: Context) = ConsentInformation(context)

    fun loadConsentForm(
        context: Context,
        success: OnConsentFormLoadSuccessListener,
        failure: OnConsentFormLoadFailureListener
    ) = success.onConsentFormLoadSuccess(ConsentForm(getConsentInformation(context)))

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}

class ConsentInformation(context: Context) {

    /**
     * The real class also has UNKNOWN and NOT_REQUIRED.
     */
    enum class ConsentStatus { REQUIRED, OBTAINED }

    internal val preferences = context.getSharedPreferences("ump", Context.MODE_PRIVATE)

    val isConsentFormAvailable = true

    val consentStatus
        get() = if (preferences.getBoolean("obtained", false)) ConsentStatus.OBTAINED else ConsentStatus.REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) = success.onConsentInfoUpdateSuccess()

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

class ConsentForm(private val information: ConsentInformation) {

    /** Showing the form stands for the user answering it: consent is obtained, then it is dismissed. */
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        // Records consent with no UI, while the real form waits for the user's answer.
        information.preferences.edit().putBoolean("obtained", true).apply()
        listener.onConsentFormDismissed(null)
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class ConsentRequestParameters {

    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this

        fun build() = ConsentRequestParameters()
    }
}

class FormError(val message: String)
