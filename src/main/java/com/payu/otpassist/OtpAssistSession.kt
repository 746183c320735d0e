/*
 * Holds the process-wide inputs of one OTP payment and the types that describe them.
 * OtpAssistSession keeps the config and callback in plain mutable fields, so they must be set
 * before the flow reads them. OtpAssistConfig is a mutable holder in which every field except the
 * vibration switch may be left null.
 */
package com.payu.otpassist

import com.payu.otpassist.models.PayUAcsRequest

/**
 * What the merchant's app hands to one OTP payment: it fills [config] and [callback] before it
 * creates the OtpAssistViewModel, which clears both when the payment ends.
 */
object OtpAssistSession {
    /**
     * Both fields are nullable, so every reader has to handle a payment whose callback or config
     * was never set or has already been cleared.
     */
    var callback: OtpAssistCallback? = null
    var config: OtpAssistConfig? = null
}

/** The merchant's answers to one payment's outcome. */
interface OtpAssistCallback {
    fun onPaymentInitiate(response: String?)
    fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?)
    fun onPaymentFailure(merchantResponse: String?, payUResponse: String?)
    fun onError(errorCode: String?, errorMessage: String?)

    /** true when the merchant shows the issuer's or ACS page itself. */
    fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean
}

/**
 * [paymentUrl] is the gateway's base URL ("_payment" is appended to it); [waitingTime], in
 * milliseconds, is how long the user waits before resend is offered.
 */
class OtpAssistConfig(
    var paymentUrl: String? = null,
    var waitingTime: Long? = null,
    var shouldVibrateAfterPaymentSuccess: Boolean = false
)
