/*
 * String keys shared by the OTP flow and its analytics events. The first group names the flow
 * taken or the action made, and the second names the fields of one event record.
 */
package com.payu.otpassist.utils

/** Flow names and analytics keys shared by the view model and its events. */
object Constants {
    const val NATIVE_FLOW = "native_otp"
    const val WEB_FLOW_THROUGH_ISSUER_URL = "web_issuer_url"
    const val WEB_FLOW_THROUGH_ACS_TEMPLATE = "web_acs_template"
    const val PAYMENT_OPTION = "payment_option"
    const val OTP_ASSIST_SHOULD_HANDLE_FALLBACK = "should_handle_fallback"
    const val OTP_RESEND = "otp_resend"
    const val OTP_SUBMIT_MANUALLY = "otp_submit_manual"
    const val OTP_SUBMIT_AUTO = "otp_submit_auto"

    const val EVENT_KEY = "event_key"
    const val VALUE = "event_value"
    const val TIMESTAMP = "ts"
    const val VERSION_CODE = "application_version"
}
