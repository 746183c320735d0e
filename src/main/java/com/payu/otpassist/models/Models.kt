/*
 * Plain data classes for the gateway's answers: the initiation result with its metadata, OTP and
 * authentication parts, the results of OTP submit and resend, and the request handed to the
 * merchant for a fallback page. Every field is nullable because any part may be missing from an
 * answer.
 */
package com.payu.otpassist.models

/** The gateway's answer to a payment initiation; PaymentUtils.parseInitiatePaymentResponse builds it. */
class InitiatePaymentResponse(
    val metaData: MetaData?,
    val otpDetails: OtpDetails?,
    val authDetails: AuthDetails?
)

class MetaData(val txnStatus: String?, val enrollmentStatus: String?, val referenceId: String?)

/**
 * When built by parseInitiatePaymentResponse, nativeOtpSupported is never null, since optBoolean
 * reads a missing value as false.
 */
class OtpDetails(val messagePrefix: String?, val messageSuffix: String?, val nativeOtpSupported: Boolean?)

class AuthDetails(
    val submitOtpUrl: String?,
    val resendOtpUrl: String?,
    val issuerUrl: String?,
    val issuerPostParams: IssuerPostParams?,
    val acsTemplate: String?
)

class IssuerPostParams(val md: String?, val paReq: String?, val termUrl: String?)

/** What the merchant needs to show the issuer's page or the ACS template itself. */
class PayUAcsRequest {
    var issuerUrl: String? = null
    var issuerPostData: String? = null
    var acsTemplate: String? = null
}

class SubmitOtpStatus(val status: String?, val attemptsLeft: Int?)

class SubmitOtpResponse(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val submitOtp: SubmitOtpStatus?,
    val txnId: String?,
    val unmappedStatus: String?
)

class ResendOtpStatus(val status: String?, val attemptsLeft: Int?)

class ResendOtpResponse(
    val message: String?,
    val referenceId: String?,
    val statusCode: String?,
    val resendOtp: ResendOtpStatus?,
    val txnId: String?,
    val unmappedStatus: String?
)
