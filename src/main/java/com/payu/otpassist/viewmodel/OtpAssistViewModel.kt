/*
 * Drives an OTP card-payment screen: startPayment posts the payment request, the network handler
 * calls back onPayUAsyncTaskResponse with a request type, and each type is routed to a handler
 * that parses the gateway JSON and updates the MutableLiveData fields the UI observes. An enrolled
 * card whose response allows native OTP enters the native flow, with OTP auto-read, an expiry
 * timer and later submitOtp and resendOtp calls keyed by referenceId; otherwise handleIssuerFlow
 * hands an issuer URL or decoded ACS template to the session callback. Outcomes go to the session
 * callback and to analytics through trackEvent, which tags each event with transaction id,
 * merchant key and the current flowType. cancelAll ends any path by stopping timers and requests
 * and clearing the shared session callback and config, so callback and config reads must come
 * before it. The view model also acts as the TimeAnimator listener that advances the progress
 * value.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.animation.TimeAnimator
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.payu.otpassist.OtpAssistSession
import com.payu.otpassist.R
import com.payu.otpassist.models.InitiatePaymentResponse
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.models.ResendOtpResponse
import com.payu.otpassist.models.ResendOtpStatus
import com.payu.otpassist.models.SubmitOtpResponse
import com.payu.otpassist.models.SubmitOtpStatus
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.utils.Constants
import com.payu.otpassist.utils.NetworkUtils
import com.payu.otpassist.utils.PaymentUtils
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.DeviceAnalytics
import com.payu.payuanalytics.analytics.model.EventAnalytics

import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

import okhttp3.Headers

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state of one payment attempt and is its own network response listener and its own
 * TimeAnimator listener, so every handler below works directly on these fields and the LiveData
 * they publish.
 */
@Suppress("DEPRECATION")
class OtpAssistViewModel(private val application: Application, private val payUAnalytics: EventAnalytics) : AndroidViewModel(application), PayUAsyncTaskResponse, TimeAnimator.TimeListener {

    /**
     * Parsed initiate response; resendOtp and handleIssuerFlow read their URLs and issuer data
     * from it, so handleInitiateResponse must have set it first.
     */
    var paymentResponse: InitiatePaymentResponse? = null
    /**
     * Set by submitOtp and read when the submit response arrives, to choose the manual or auto
     * analytics event.
     */
    var manualSubmit = true
    /**
     * Overwritten from the resend response's attemptsLeft; a submit failure uses its own
     * attemptsLeft from the submit response instead.
     */
    var attemptsLeft = 1

    /**
     * Empty until a flow is chosen; once set, trackEvent appends it to every event value, so value
     * X is logged as X_ followed by the flow.
     */
    var flowType = ""
    /**
     * Sent as the referenceId form field on submit and on resend; taken from the initiate response
     * metadata.
     */
    var referenceId: String? = null
    /**
     * Target of submitOtp; while it is null or empty, submitOtp sends nothing.
     */
    var submitOtpUrl: String? = null
    /**
     * With progressMax, one step per animator frame means 10 000 / 25 = 400 frames to fill the
     * progress bar.
     */
    val progressStep = 25
    val progressMax = 10_000
    /**
     * 3 × 60 × 1000 = 180 000 ms, the length given to OtpExpiryTimer when the native flow starts.
     */
    val otpTimeoutMillis = 3 * 60 * 1000

    /**
     * LiveData.setValue must run on the main thread, so every method here that writes these
     * fields, the network callbacks included, is expected to be called on that thread.
     */
    val showWaitingDialog = MutableLiveData<Boolean>()
    val acsTemplate = MutableLiveData<String>()
    val loaderVisible = MutableLiveData<Boolean>()
    val webFlowVisible = MutableLiveData<Boolean>()
    val otpTitle = MutableLiveData<String>()
    val otpSubtitle = MutableLiveData<String>()
    val otpMessage = MutableLiveData<String>()
    val otpHint = MutableLiveData<String>()
    val issuerUrl = MutableLiveData<String>()
    val issuerPostData = MutableLiveData<String>()
    val resendEnabled = MutableLiveData<Boolean>()
    val autoSubmitEnabled = MutableLiveData<Boolean>()
    val tapToEnterText = MutableLiveData<String>()
    val submitEnabled = MutableLiveData<Boolean>()
    val isOtpValid = MutableLiveData<Boolean>()
    val isOtpInvalid = MutableLiveData<Boolean>()
    val otpErrorMessage = MutableLiveData<String>()
    val bankIcon = MutableLiveData<Drawable>()
    val buttonLabel = MutableLiveData<String>()
    val resendAvailable = MutableLiveData<Boolean>()
    val statusText = MutableLiveData<String>()
    val progress = MutableLiveData<Int>()
    val timedOut = MutableLiveData<Boolean>()
    val statusMessage = MutableLiveData<String>()
    /**
     * Carries the raw initiate response to the UI when the native OTP flow starts.
     */
    val nativeFlowResponse = MutableLiveData<String>()
    val errorMessage = MutableLiveData<String>()
    val processCompleted = MutableLiveData<Boolean>()
    /**
     * Published so the UI can attach this view model to its TimeAnimator; onTimeUpdate then drives
     * progress.
     */
    val timeListener = MutableLiveData<TimeAnimator.TimeListener>()
    val toastMessage = MutableLiveData<String>()
    val otpInputEnabled = MutableLiveData<Boolean>()

    fun disableSubmit() {
        submitEnabled.value = false
    }

    /**
     * Builds the masked card label from the ccnum field: 123456789012 gives ****9012, while a
     * missing field or one shorter than four characters gives ****. The map itself must not be
     * null.
     */
    fun maskCardNumber(paymentPostParams: HashMap<String, String>?): String {
        var cardNumber: String
        if(paymentPostParams!!.containsKey("ccnum") && paymentPostParams["ccnum"]!!.length >= 4) {
            cardNumber = paymentPostParams["ccnum"]!!
            cardNumber = cardNumber.takeLast(4)
            cardNumber = "****$cardNumber"
        } else {
            cardNumber = "****"
        }

        return cardNumber
    }

    /**
     * Parses the initiate response and picks the path: an immediate success, the native OTP flow,
     * the issuer or ACS web flow, or failure. The callback sees the raw response before parsing,
     * so it is told even when parsing then throws.
     */
    fun handleInitiateResponse(response: String) {
        try {
            OtpAssistSession.callback?.onPaymentInitiate(response)
            paymentResponse = PaymentUtils.parseInitiatePaymentResponse(response)
            // Both metadata and OTP details must be present; otherwise the outer else shows a
            // generic error and ends the session.
            if (paymentResponse!!.metaData != null && paymentResponse!!.otpDetails != null) {
                // A transaction already marked success needs no OTP; vibrateOnSuccess runs before
                // cancelAll because cancelAll clears the session config it reads.
                if (paymentResponse!!.metaData!!.txnStatus.equals("success", ignoreCase = true)) {
                OtpAssistSession.callback?.onPaymentSuccess(null, response)
                vibrateOnSuccess()
                cancelAll()
                } else {

                // Only an Enrolled card continues to OTP entry; any other enrollment status
                // reports failure with the raw response.
                if (paymentResponse?.metaData?.enrollmentStatus == "Enrolled") {

                // The message is shown only when both halves exist, joined with one space.
                if (paymentResponse?.otpDetails?.messagePrefix != null && paymentResponse?.otpDetails?.messageSuffix != null) {
                    otpMessage.value = paymentResponse?.otpDetails?.messagePrefix + " " + paymentResponse?.otpDetails?.messageSuffix
                }

                // Native OTP: auto-read starts, the submit URL and reference id are kept for
                // submitOtp, and the expiry timer returned by start() is stored so cancelAll can
                // stop it.
                if (paymentResponse?.otpDetails?.nativeOtpSupported!!) {
                    flowType = Constants.NATIVE_FLOW

                    trackEvent(
                        "otp_assist_event",
                        Constants.PAYMENT_OPTION + "_" + Constants.NATIVE_FLOW
                    )

                    nativeFlowResponse.value = response
                    resendAvailable.value = false
                    startOtpAutoRead()
                    setButtonLabel(application.getString(R.string.payu_auto_reading_otp))
                    submitOtpUrl = paymentResponse?.authDetails?.submitOtpUrl
                    referenceId = paymentResponse?.metaData?.referenceId
                    otpExpiryTimer = OtpExpiryTimer(this, otpTimeoutMillis.toLong()).start()

                } else {
                    // Without native OTP support the issuer URL or ACS template path is tried.
                    handleIssuerFlow()
                }

            } else {
                OtpAssistSession.callback?.onPaymentFailure(null, response)
                cancelAll()
            }

        }


            }else{
                // Reached when metaData or otpDetails is missing from the parsed response.
                errorMessage.value = "Something went wrong , please verify with your server."
                cancelAll()
            }

        } catch (e: JSONException) {
            // A body the parser rejects is shown as the same generic error and also ends the
            // session.
            errorMessage.value = "Something went wrong , please verify with your server."
            cancelAll()
        }
    }


    /**
     * Sends the merchant's payment request to the gateway; the reply returns asynchronously as
     * initiate_payment_response. initiateResponseReceived calls this again with the stored request
     * for its single gateway-timeout retry.
     */
    fun startPayment(paymentRequest: String) {
        if (NetworkUtils.isNetworkAvailable(application)) {
            // Marks a request in flight until initiateResponseReceived clears it; the request
            // string is kept for that retry and as post data for the ACS fallback.
            paymentInitiating = true
            mPaymentRequest = paymentRequest
            // Both key and txnid are needed for the device analytics record; without them the
            // payment still goes out, and merchantKey and transactionId keep their earlier values.
            val paymentRequestParams = PaymentUtils.getParamsMap(mPaymentRequest)!!
            if (paymentRequestParams.containsKey("key") &&
                paymentRequestParams.containsKey("txnid")
            ) {
                merchantKey = paymentRequestParams["key"].toString()
                transactionId = paymentRequestParams["txnid"].toString()

                val contextReference = WeakReference<Context>(application)
                val deviceInfo = JSONObject()
                // Any failure while building or logging the device record is only printed; the
                // payment request is sent regardless.
                try {
                    deviceInfo.put("txnid", transactionId)
                    deviceInfo.put("merchant_key", merchantKey)
                    deviceInfo.put("os_version", "" + Build.VERSION.SDK_INT)
                    deviceInfo.put("device_manufacturer", Build.MANUFACTURER)
                    deviceInfo.put("device_model", Build.MODEL)
                    deviceInfo.put("otp_assist_sdk_version", "1.3.2")
                    deviceInfo.put("package_name", contextReference.get()!!.packageName)
                    val deviceAnalytics = AnalyticsFactory(contextReference.get()!!.applicationContext)
                        .getAnalytics(AnalyticsType.PAYU_DEVICE_ANALYTICS)
                    (deviceAnalytics as DeviceAnalytics).log(deviceInfo.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // The flow field is appended to the raw query string before it is parsed, so it
            // travels with the other parameters.
            val paymentRequestWithFlow = mPaymentRequest + "&txn_s2s_flow=4"

            statusMessage.value = application.getString(R.string.payu_processing_your_payment)

            val payUNetworkData = PayUNetworkData()

            val requestParams = PaymentUtils.getParamsMap(paymentRequestWithFlow)!!
            var sdkPlatform: String? = ""
            if (requestParams.containsKey("sdk_platform")) {
                sdkPlatform = requestParams["sdk_platform"]
            }

            // Adds this SDK to the sdk_platform list sent with the request
            var sdkPlatformArray: JSONArray? = null
            // An absent or empty value starts a new array, giving a one-element array; text that
            // is not a JSON array throws, sdkPlatformArray becomes null and the merchant's
            // sdk_platform value is sent unchanged.
            try {
                sdkPlatformArray = if (!TextUtils.isEmpty(sdkPlatform)) JSONArray(sdkPlatform) else JSONArray()
                val platformJson = JSONObject()
                platformJson.put("platform", "android")
                platformJson.put("name", "otp_assist")
                platformJson.put("version", "1.3.2")
                sdkPlatformArray.put(platformJson)
            } catch (e: JSONException) {
                sdkPlatformArray = null
            }
            if (sdkPlatformArray != null) {
                requestParams["sdk_platform"] = sdkPlatformArray.toString()
            }

            payUNetworkData.setRequest(PaymentUtils.getPostData(requestParams))

            payUNetworkData.setType("initiate_payment_response")
            // The request type set here is the key onPayUAsyncTaskResponse uses to route the
            // reply; the URL is the configured payment URL with _payment appended.
            payUNetworkData.setUrl(OtpAssistSession.config?.paymentUrl + "_payment")

            mPayUNetworkHandler.executeApi(
                payUNetworkData, this@OtpAssistViewModel
            )
        } else {
            // Without a network nothing is sent; the merchant gets error 1001 through the
            // callback.
            reportError("1001", "No Internet", "startPayment")
        }
    }

    /**
     * Taken from the key and txnid request fields and attached to every analytics event; null
     * until startPayment has read them.
     */
    var merchantKey: String? = null
    var transactionId: String? = null
    var mPaymentRequest: String = ""
    /**
     * One handler serves initiate, submit and resend requests, so cancelAll's cancel stops
     * whichever is pending.
     */
    val mPayUNetworkHandler: PayUNetworkHandler = PayUNetworkHandler()

    /**
     * Progress units advanced by onTimeUpdate, from 0 up to progressMax.
     */
    var elapsedTime: Int = 0

    /**
     * In-flight flags, each cleared when the matching response arrives.
     */
    var paymentInitiating: Boolean = false
    var submittingOtp: Boolean = false

    /**
     * Called on every animator frame once the UI attaches this listener. It publishes before
     * advancing, so the first frame shows 0; from 9 975 a frame publishes 9 975 and moves to 10
     * 000, the next publishes 10 000 and sets timedOut, and timedOut is set again on each later
     * frame.
     */
    override fun onTimeUpdate(animation: TimeAnimator?, totalTime: Long, deltaTime: Long) {
        progress.value = elapsedTime

        if (elapsedTime >= progressMax) {
            timedOut.value = true
        } else {
            elapsedTime = min(progressMax, elapsedTime + progressStep)
        }
    }

    fun showWaiting() {
        showWaitingDialog.value = true
    }

    fun setButtonLabel(label: String) {
        buttonLabel.value = label
    }

    var waitingTimer: CountDownTimer? = null
    var submitOtpTimer: CountDownTimer? = null
    var otpExpiryTimer: CountDownTimer? = null

    /**
     * Runs only when the session config has a waitingTime, and a second call replaces the running
     * countdown. Each tick shows whole seconds left, so 29 500 ms left shows 29; at the end resend
     * is enabled and the button reads submit OTP.
     */
    fun startWaitingTimer() {
        if (OtpAssistSession.config?.waitingTime != null) {
            waitingTimer?.cancel()
            waitingTimer = object : CountDownTimer(OtpAssistSession.config?.waitingTime!!, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                   tapToEnterText.value = application.getString(R.string.payu_tap_to_enter_otp, millisUntilFinished / 1000)
                }

                override fun onFinish() {
                    resendEnabled.value = true
                    setButtonLabel(application.getString(R.string.payu_submit_otp))
                }
            }.start()
        }
    }

    /**
     * Logs an analytics event whose value is code|method, e.g. 1001|startPayment plus any flow
     * suffix trackEvent adds, then passes code and reason to the merchant callback if one is set.
     */
    fun reportError(code: String?, reason: String?, method: String?) {
        trackEvent(
            "otp_assist_event",
            code + "|" + method
        )
        OtpAssistSession.callback?.onError(code, reason)
    }

    /**
     * Posts the OTP as referenceId=<id>&otp=<otp> to submitOtpUrl and the answer arrives as
     * submit_otp. With no network only a toast is shown; with no submit URL nothing happens.
     */
    fun submitOtp(otp: String, isManualSubmit: Boolean) {
        manualSubmit = isManualSubmit
        if (NetworkUtils.isNetworkAvailable(application)) {
            if (!TextUtils.isEmpty(submitOtpUrl)) {
                submittingOtp = true
                // The submit timer starts before the request, stopping one still running.
                // submitOtpResponseReceived cancels it on every outcome.
                submitOtpTimer?.cancel()
                submitOtpTimer = SubmitOtpTimer(this).start()
                statusMessage.value = application.getString(R.string.payu_confirming_your_payment)
                val payload = "referenceId=" + referenceId + "&otp=" + otp
                val payUNetworkData = PayUNetworkData()
                payUNetworkData.setRequest(payload)
                payUNetworkData.setUrl(submitOtpUrl)
                payUNetworkData.setType("submit_otp")
                mPayUNetworkHandler.executeApi(payUNetworkData, this@OtpAssistViewModel)
            }
        } else {
            toastMessage.value = application.getString(R.string.payu_otp_no_network)
        }
    }

    /**
     * Asks the gateway for a new OTP at the resend URL of the initiate response; the answer comes
     * back as "resend_otp".
     */
    fun resendOtp() {
        val resendOtpUrl = paymentResponse?.authDetails?.resendOtpUrl
        // With no resend URL in the initiate response the call does nothing.
        if (!TextUtils.isEmpty(resendOtpUrl)) {
            val payUNetworkData = PayUNetworkData()
            payUNetworkData.setRequest("referenceId=" + referenceId)
            payUNetworkData.setUrl(resendOtpUrl)
            payUNetworkData.setType("resend_otp")
            mPayUNetworkHandler.executeApi(payUNetworkData, this@OtpAssistViewModel)
        }
    }

    /**
     * Ends the session from any path: stops and drops all four timers, tells the UI the process is
     * complete, cancels pending requests and clears the shared session callback and config.
     * Anything that must reach the callback or read config has to run before this call.
     */
    fun cancelAll() {
        otpExpiryTimer?.cancel()
        waitingTimer?.cancel()
        autoReadTimer?.cancel()
        submitOtpTimer?.cancel()
        otpExpiryTimer = null
        waitingTimer = null
        autoReadTimer = null
        submitOtpTimer = null
        processCompleted.value = true
        mPayUNetworkHandler.cancel()
        OtpAssistSession.callback = null
        OtpAssistSession.config = null
    }

    /**
     * Entry point for every network reply; requestType is the string given to setType when the
     * request was built, and an unrecognised type is ignored.
     */
    override fun onPayUAsyncTaskResponse(
        requestType: String,
        response: String,
        headers: Headers?,
        responseCode: Int
    ) {
        when (requestType) {
            "initiate_payment_response" -> initiateResponseReceived(response,responseCode)
            "submit_otp" -> submitOtpResponseReceived(response,responseCode)
            "resend_otp" -> resendOtpResponseReceived(response)
        }
    }

    /**
     * Counts gateway-timeout retries of the initiate call; nothing in this class resets it, so a
     * second timeout ends the attempt.
     */
    var retryCount = 0

    /**
     * A response code of 0 is treated as a network timeout, error 1002. A body that is not a JSON
     * object, or one carrying the gateway-timeout key, counts as a gateway error: the first
     * resends the stored request, the second reports 1003 and ends the session.
     */
    private fun initiateResponseReceived(response: String, responseCode: Int) {
        paymentInitiating = false
        if (responseCode == 0) {
            reportError(
                "1002",
                "Network timeout, please verify with your server.",
                "checkInitiateResponse"
            )
            cancelAll()
        } else {
            val isGatewayError: Boolean = try {
                JSONObject(response).has("Gateway timeout, please verify with your server.")
            } catch (e: JSONException) {
                true
            }

            if (isGatewayError) {
                // The payment is retried once before the timeout is reported
                if (retryCount == 0) {
                    retryCount++
                    if (!TextUtils.isEmpty(mPaymentRequest)) {
                        startPayment(mPaymentRequest)
                    }
                } else {
                    reportError(
                        "1003",
                        "Gateway timeout, please verify with your server.",
                        "checkInitiateResponse"
                    )
                    cancelAll()
                }
            } else {
                handleInitiateResponse(response)
            }
        }
    }

    /**
     * Follows initiateResponseReceived without the retry: code 0 gives 1002, a gateway error gives
     * 1003, and both end the session. Otherwise the submit mode is logged and the body handled.
     * The last two lines run on every path, so the timer started in submitOtp always stops here.
     */
    private fun submitOtpResponseReceived(response: String, responseCode: Int) {
        submittingOtp = false
        if (responseCode == 0) {
            reportError(
                "1002",
                "Network timeout, please verify with your server.",
                "checkSubmitOtpResponse"
            )
            cancelAll()
        } else {
            val isGatewayError: Boolean = try {
                JSONObject(response).has("Gateway timeout, please verify with your server.")
            } catch (e: JSONException) {
                true
            }
            if (isGatewayError) {
                reportError(
                    "1003",
                    "Gateway timeout, please verify with your server.",
                    "checkSubmitOtpResponse"
                )
                cancelAll()
            } else {
                try {
                    if (manualSubmit) {
                        trackEvent(
                            "otp_assist_event",
                            Constants.OTP_SUBMIT_MANUALLY
                        )
                    } else {
                        trackEvent("otp_assist_event", Constants.OTP_SUBMIT_AUTO)
                    }
                    handleSubmitOtpResponse(response)
                } catch (e: JSONException) {
                    reportError("1000", "Something went wong.", "checkSubmitOtpResponse")
                }
            }
        }
        submittingOtp = false
        submitOtpTimer?.cancel()
    }

    /**
     * Builds a SubmitOtpResponse from metaData and acts on submitOtp.status. A lowercased failed
     * marks the OTP invalid and disables submit; with attempts left the server message is shown,
     * with none failure is reported and the session ends. Any other status, or no metaData or
     * submitOtp, leaves the screen unchanged.
     */
    fun handleSubmitOtpResponse(response: String) {
        try {
            val responseJson = JSONObject(response)
            val payUOtpSubmitBankResponse: SubmitOtpResponse? = if (responseJson.has("metaData")) {
                val metaData = responseJson.getJSONObject("metaData")
                val submitOtpStatus = if (metaData.has("submitOtp")) {
                    SubmitOtpStatus(metaData.getJSONObject("submitOtp").optString("status"), metaData.getJSONObject("submitOtp").optInt("attemptsLeft"))
                } else {
                    null
                }
                SubmitOtpResponse(
                    metaData.optString("message"),
                    metaData.optString("referenceId"),
                    metaData.optString("statusCode"),
                    submitOtpStatus,
                    metaData.optString("txnId"),
                    metaData.optString("unmappedStatus")
                )
            } else {
                null
            }
            if (payUOtpSubmitBankResponse!= null && payUOtpSubmitBankResponse.submitOtp!= null) {
                val txnStatus = payUOtpSubmitBankResponse.submitOtp?.status
                if (!txnStatus.isNullOrEmpty()) {
                    val txnStatusInLowerCase = txnStatus.lowercase(Locale.ROOT)
                    // Example: FAILED with attemptsLeft 2 shows the message and keeps the screen
                    // open; with attemptsLeft 0, or a missing field that optInt reads as 0, the
                    // payment is reported as failed.
                    if (txnStatusInLowerCase == "failed") {
                        isOtpValid.value = false
                        isOtpInvalid.value = true
                        disableSubmit()
                        setButtonLabel(application.getString(R.string.payu_submit_otp))

                        val attemptsLeft = payUOtpSubmitBankResponse.submitOtp?.attemptsLeft
                        if (attemptsLeft!= null && attemptsLeft > 0) {
                            val txnFailReason = payUOtpSubmitBankResponse.message
                            if (!txnFailReason.isNullOrEmpty()) {
                                otpErrorMessage.value = txnFailReason
                            }
                        } else {
                                trackEvent(
                                    "trxn_status_otp_assist_sdk",
                                    "failure"
                                )
                                OtpAssistSession.callback?.onPaymentFailure(null, response)
                                cancelAll()
                            }
                        }

                    // Compared exactly, unlike the lowercased failed check, so only lowercase
                    // success matches here.
                    if (payUOtpSubmitBankResponse.submitOtp?.status == "success") {
                            trackEvent(
                                "trxn_status_otp_assist_sdk",
                                "success"
                            )
                            // Success reaches the callback and vibrateOnSuccess reads config
                            // before cancelAll clears both.
                            OtpAssistSession.callback?.onPaymentSuccess(null, response)
                            vibrateOnSuccess()
                            cancelAll()
                        }
                    }
            }
        } catch (e: JSONException) {
            reportError(
                "1000",
                "Something went wong.",
                "handleSubmitOtpResponse"
            )
        }
    }

    var autoReadTimer: CountDownTimer? = null

    /**
     * Restarts the auto-read countdown and publishes this view model as the animator listener;
     * progress continues from the current elapsedTime.
     */
    private fun startOtpAutoRead() {
        autoReadTimer?.cancel()
        autoReadTimer = AutoReadTimer(this).start()
        timeListener.value = this
    }

    /**
     * Vibrates once for 500 ms when the config asks for it and the app holds the VIBRATE
     * permission; API 26 and later use a one-shot VibrationEffect, older versions the millisecond
     * call covered by the class-level suppression. Config must still be set, so this runs before
     * cancelAll.
     */
    fun vibrateOnSuccess() {
        val vibrator: Vibrator?
        if (OtpAssistSession.config!!.shouldVibrateAfterPaymentSuccess) {
            val permissionStatus =
                ContextCompat.checkSelfPermission(
                    application,
                    Manifest.permission.VIBRATE
                )
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                vibrator = application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(
                            500,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator?.let {
                        it.vibrate(500)
                    }
                }
            }
        }
    }

    /**
     * Chooses the web fallback. An issuer URL takes precedence, with MD, PaReq and TermUrl joined
     * as form data; otherwise a Base64 ACS template is decoded. The callback's
     * shouldHandleFallback decides: true publishes the data and keeps the reference id, false ends
     * the session. With neither an issuer URL nor a template nothing happens.
     */
    fun handleIssuerFlow() {
        if (!paymentResponse?.authDetails?.issuerUrl.isNullOrEmpty()) {
            webFlowVisible.value = true
            val postData = ("MD=" + paymentResponse?.authDetails?.issuerPostParams?.md
                    + "&PaReq=" + paymentResponse?.authDetails?.issuerPostParams?.paReq
                    + "&TermUrl=" + paymentResponse?.authDetails?.issuerPostParams?.termUrl)

            flowType = Constants.WEB_FLOW_THROUGH_ISSUER_URL
            trackEvent(
                "otp_assist_event",
                Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ISSUER_URL
            )

            val payUAcsRequest = PayUAcsRequest()
            payUAcsRequest.issuerUrl = paymentResponse?.authDetails?.issuerUrl
            payUAcsRequest.issuerPostData = postData
            // A null result means no callback is registered, which also ends the session.
            val handleFallback = OtpAssistSession.callback?.shouldHandleFallback(payUAcsRequest)
            if (handleFallback != null) {
                trackEvent(
                    "otp_assist_event",
                    Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + handleFallback
                )
                if (handleFallback) {
                    issuerPostData.value = postData
                    issuerUrl.value = paymentResponse?.authDetails?.issuerUrl
                    if(!paymentResponse?.metaData?.referenceId.isNullOrEmpty()){
                        referenceId = paymentResponse?.metaData?.referenceId
                    }
                } else {
                    cancelAll()
                }
            } else {
                cancelAll()
            }
        } else if (!paymentResponse?.authDetails?.acsTemplate.isNullOrEmpty()) {
            flowType = Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE
            trackEvent(
                "otp_assist_event",
                Constants.PAYMENT_OPTION + "_" + Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE
            )
            webFlowVisible.value = true
            var acsTemplate: String? = null
            // Decoded as UTF-8 text; malformed Base64 throws IllegalArgumentException, leaving the
            // template null, and that null is still passed to the callback and published.
            try {
                acsTemplate = String(
                    Base64.decode(
                        paymentResponse?.authDetails?.acsTemplate,
                        Base64.DEFAULT
                    ), Charsets.UTF_8
                )
            } catch (ignored: IllegalArgumentException) {
            }

            val payUAcsRequest = PayUAcsRequest()

            // The ACS request carries the merchant's original payment request string as its post
            // data, not issuer fields.
            payUAcsRequest.issuerPostData = mPaymentRequest
            payUAcsRequest.acsTemplate = acsTemplate
            val handleFallback = OtpAssistSession.callback?.shouldHandleFallback(payUAcsRequest)
            if (handleFallback != null) {
                trackEvent(
                    "otp_assist_event",
                    Constants.OTP_ASSIST_SHOULD_HANDLE_FALLBACK + "_" + handleFallback
                )
                if (handleFallback) {
                    this@OtpAssistViewModel.acsTemplate.value = acsTemplate
                    if(!paymentResponse?.metaData?.referenceId.isNullOrEmpty()){
                        referenceId = paymentResponse?.metaData?.referenceId
                    }
                } else {
                    cancelAll()
                }
            } else {
                cancelAll()
            }
        }
    }


    /**
     * Sends one analytics record: transaction id, merchant key, event name, the encoded value with
     * any flowType suffix, package name, a local timestamp and the app's versionName. A failed
     * timestamp or version lookup leaves that field empty; any other failure logs {} instead.
     */
    fun trackEvent(event: String, value: String) {
        var value = value
        if (!TextUtils.isEmpty(flowType)) {
            value = value + "_" + flowType
        }
        var versionName: String? = ""
        val analyticsJson = try {
            val eventJson = JSONObject()
            eventJson.put("txnid", transactionId)
            eventJson.put("merchant_key", merchantKey)
            eventJson.put(Constants.EVENT_KEY, event)
            // URL-encoded as UTF-8, so value a b with flowType F is sent as a+b_F.
            eventJson.put(Constants.VALUE, URLEncoder.encode(value, "UTF-8"))
            eventJson.put("package_name", application.packageName)
            val timestamp = try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis()))
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            eventJson.put(Constants.TIMESTAMP, timestamp)
            try {
                versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            eventJson.put(Constants.VERSION_CODE, versionName)
            eventJson.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
        payUAnalytics.log(analyticsJson)
    }

    /**
     * Logs the resend, then reads metaData.resendOtp. When attemptsLeft is present it is stored
     * and resend is hidden, and if it is zero or more auto-read restarts and a toast confirms the
     * send. Without metaData or attemptsLeft nothing changes; a parse failure reports error 1000.
     */
    private fun resendOtpResponseReceived(response: String) {
        trackEvent("otp_assist_event", Constants.OTP_RESEND)
        try {
            val responseJson = JSONObject(response)
            val payUOtpResendBankResponse: ResendOtpResponse? = if (responseJson.has("metaData")) {
                val metaData = responseJson.getJSONObject("metaData")
                val resendOtpStatus = if (metaData.has("resendOtp") && metaData.getJSONObject("resendOtp").has("attemptsLeft")) {
                    ResendOtpStatus(metaData.getJSONObject("resendOtp").optString("status"), metaData.getJSONObject("resendOtp").optInt("attemptsLeft"))
                } else {
                    null
                }
                ResendOtpResponse(
                    metaData.optString("message"),
                    metaData.optString("referenceId"),
                    metaData.optString("statusCode"),
                    resendOtpStatus,
                    metaData.optString("txnId"),
                    metaData.optString("unmappedStatus")
                )
            } else {
                null
            }
            if (payUOtpResendBankResponse!= null && payUOtpResendBankResponse.resendOtp?.attemptsLeft != null) {
                attemptsLeft = payUOtpResendBankResponse.resendOtp?.attemptsLeft!!
                resendAvailable.value = false
                if (attemptsLeft >= 0) {
                    resendAvailable.value = false
                    startOtpAutoRead()
                    toastMessage.value = "Otp sent successfully!"
                }
            }

        } catch (e: JSONException) {
            reportError("1000", "Something went wong.", "handleResendOtpResponse")
        }
    }
}
