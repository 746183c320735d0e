/*
 * Tests the OTP-assist view model against a local card-gateway fixture, where each card number
 * selects one gateway behaviour: native OTP, already successful, issuer page, ACS template or not
 * enrolled. newPayment() sets the static session config and a callback that records calls as
 * strings, then builds a fresh view model; tests that run a second payment call cancelAll() and
 * newPayment() again. start() and submit() block until the view model's busy flags clear, and
 * timers are driven by idling the Robolectric main looper rather than by waiting in real time.
 * end() cancels timers and closes the gateway after each test.
 */
package com.payu.otpassist.viewmodel

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Vibrator
import com.payu.otpassist.OtpAssistCallback
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistSession
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.utils.Constants
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import examples.Await
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CardGatewayStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtpAssistViewModelTest {
    private val gateway = CardGatewayStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same analytics instance is given to the view model, so lastEvent() reads what the view
     * model logged.
     */
    private val analytics = AnalyticsFactory(app).getAnalytics(AnalyticsType.PAYU_ANALYTICS)
    private val calls = ArrayList<String>()
    /**
     * Returned from shouldHandleFallback; tests set it false to make the merchant decline the
     * issuer page.
     */
    private var handlesFallback = true
    private var acsRequest: PayUAcsRequest? = null
    private lateinit var vm: OtpAssistViewModel

    @Before
    fun newPayment() {
        // Config and callback are static; the view model clears them on completion or cancel, so
        // newPayment() sets them again before each payment.
        OtpAssistSession.config = OtpAssistConfig(gateway.paymentUrl, 10_000L, true)
        OtpAssistSession.callback = object : OtpAssistCallback {
            override fun onPaymentInitiate(response: String?) { calls += "initiate" }
            override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) { calls += "success" }
            override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) { calls += "failure" }
            override fun onError(errorCode: String?, errorMessage: String?) { calls += "error $errorCode" }
            override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest): Boolean {
                acsRequest = payUAcsRequest
                return handlesFallback
            }
        }
        vm = OtpAssistViewModel(app, analytics)
    }

    @After
    fun end() {
        vm.cancelAll()
        gateway.close()
    }

    private fun start(card: String?, extra: String = "") {
        // Builds a form-encoded request; a null card leaves out ccnum entirely, and extra is
        // appended as it is, so it must begin with an ampersand.
        vm.startPayment("key=k1&txnid=t1&amount=5" + (card?.let { "&ccnum=$it" } ?: "") + extra)
        Await.until { !vm.paymentInitiating }
    }

    private fun submit(otp: String?) {
        // A null OTP is sent as an empty string.
        vm.submitOtp(otp ?: "", true)
        Await.until { !vm.submittingOtp }
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun lastEvent() = JSONObject(analytics.events.last())

    @Test
    fun startPaymentOpensNativeOtpFlow() {
        // sdk_platform is a URL-encoded JSON array with one entry named app; the request sent must
        // keep that entry first, add an otp_assist entry after it and set txn_s2s_flow to 4.
        start("4111111111111111", "&sdk_platform=%5B%7B%22name%22%3A%22app%22%7D%5D")
        assertEquals(listOf("initiate"), calls)
        assertEquals(Constants.NATIVE_FLOW, vm.flowType)
        assertEquals("Enter the OTP sent to your phone", vm.otpMessage.value)
        assertEquals(app.getString(com.payu.otpassist.R.string.payu_auto_reading_otp), vm.buttonLabel.value)
        val sent = gateway.initiations.single()
        assertEquals("4", sent["txn_s2s_flow"])
        val platforms = JSONArray(sent["sdk_platform"])
        assertEquals("app", platforms.getJSONObject(0).getString("name"))
        assertEquals("otp_assist", platforms.getJSONObject(1).getString("name"))
        // Device analytics, a separate instance from the same factory, must have logged
        // transaction id t1.
        val device = AnalyticsFactory(app).getAnalytics(AnalyticsType.PAYU_DEVICE_ANALYTICS).events.last()
        assertEquals("t1", JSONObject(device).getString("txnid"))
    }

    @Test
    fun rightOtpCompletesPaymentWithVibration() {
        // VIBRATE is granted before the payment, so the success path may vibrate.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        start("4111111111111111")
        submit(gateway.otpFor(vm.referenceId))
        assertEquals(listOf("initiate", "success"), calls)
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals(true, vm.processCompleted.value)
        // A finished payment clears the static session config.
        assertNull(OtpAssistSession.config)
        assertEquals("success_" + Constants.NATIVE_FLOW, lastEvent().getString(Constants.VALUE))
    }

    @Test
    fun wrongOtpKeepsScreenUntilNoAttemptLeft() {
        start("4111111111111111")
        // Sends 000000, or 999999 if 000000 is the real OTP. The first wrong try leaves 2
        // attempts, a disabled submit button and no callback; two more wrong tries use them up and
        // report failure once.
        submit("000000".takeIf { it != gateway.otpFor(vm.referenceId) } ?: "999999")
        assertEquals("Invalid OTP, 2 attempts left", vm.otpErrorMessage.value)
        assertEquals(true, vm.isOtpInvalid.value)
        assertEquals(false, vm.submitEnabled.value)
        assertEquals(listOf("initiate"), calls)
        repeat(2) { submit("x") }
        assertEquals(listOf("initiate", "failure"), calls)
    }

    @Test
    fun resendAsksForNewOtpAndRestartsAutoRead() {
        start("4111111111111111")
        val firstAutoRead = vm.autoReadTimer
        vm.resendOtp()
        // resendOtp works asynchronously, so the test waits for the toast before checking attempts
        // and timers.
        Await.until { vm.toastMessage.value != null }
        assertEquals("Otp sent successfully!", vm.toastMessage.value)
        assertEquals(CardGatewayStandIn.RESEND_ATTEMPTS - 1, vm.attemptsLeft)
        assertEquals(false, vm.resendAvailable.value)
        // Resend must replace the auto-read timer with a new instance, not restart the old one.
        assertTrue(vm.autoReadTimer != null && vm.autoReadTimer !== firstAutoRead)
        assertEquals(Constants.OTP_RESEND + "_" + Constants.NATIVE_FLOW, lastEvent().getString(Constants.VALUE))
        // After cancelAll, running the looper through a full auto-read period must leave resend
        // unavailable, so the cancelled timer no longer fires.
        vm.cancelAll()
        idleFor(AutoReadTimer.AUTO_READ_MILLIS)
        assertEquals(false, vm.resendAvailable.value)
    }

    @Test
    fun timersOfferResendThenExpireOtp() {
        start("4111111111111111")
        // Once the native flow starts, the view model registers itself as the time listener.
        assertEquals(vm, vm.timeListener.value)
        // Timeline: after AUTO_READ_MILLIS resend is offered and the tap-to-enter text shows 10;
        // 10 seconds later resend is enabled and the button reads submit; after otpTimeoutMillis
        // more, submit is disabled and timedOut turns true.
        idleFor(AutoReadTimer.AUTO_READ_MILLIS)
        assertEquals(true, vm.resendAvailable.value)
        assertEquals(app.getString(com.payu.otpassist.R.string.payu_tap_to_enter_otp, 10L), vm.tapToEnterText.value)
        idleFor(10_000)
        assertEquals(true, vm.resendEnabled.value)
        assertEquals(app.getString(com.payu.otpassist.R.string.payu_submit_otp), vm.buttonLabel.value)
        assertNull(vm.timedOut.value)
        idleFor(vm.otpTimeoutMillis.toLong())
        assertEquals(false, vm.submitEnabled.value)
        assertEquals(true, vm.timedOut.value)
    }

    @Test
    fun progressFillsInFourHundredTicks() {
        // onTimeUpdate is called directly: 400 calls leave timedOut unset, and the 401st fills
        // progress to progressMax and sets timedOut.
        repeat(400) { vm.onTimeUpdate(null, 0, 0) }
        assertNull(vm.timedOut.value)
        vm.onTimeUpdate(null, 0, 0)
        assertEquals(vm.progressMax, vm.progress.value)
        assertEquals(true, vm.timedOut.value)
    }

    @Test
    fun unansweredSubmitShowsWaitingDialog() {
        // Port 0 picks a free loopback port; the socket never accepts or answers, so the submit
        // hangs and SUBMIT_WAIT_MILLIS of looper time must bring up the waiting dialog. cancelAll
        // must then clear the submit timer and the static callback.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            vm.submitOtpUrl = "http://127.0.0.1:${silent.localPort}/submitOtp"
            vm.submitOtp("123456", false)
            idleFor(SubmitOtpTimer.SUBMIT_WAIT_MILLIS)
            assertEquals(true, vm.showWaitingDialog.value)
            vm.cancelAll()
            assertNull(vm.submitOtpTimer)
            assertNull(OtpAssistSession.callback)
        }
    }

    @Test
    fun maskCardNumberKeepsLastFourDigits() {
        // Only the last four digits follow four asterisks; a number shorter than four digits
        // becomes just four asterisks.
        assertEquals("****1111", vm.maskCardNumber(hashMapOf("ccnum" to "4111111111111111")))
        assertEquals("****", vm.maskCardNumber(hashMapOf("ccnum" to "411")))
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, startPayment logs 1001 joined to the method name, URL-encoded as
        // 1001%7CstartPayment, and submitOtp reports error 1001 with the no-network toast, while
        // nothing reaches the gateway.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        vm.startPayment("key=k1&txnid=t1&ccnum=4111111111111111")
        assertEquals("1001%7CstartPayment", lastEvent().getString(Constants.VALUE))
        vm.submitOtpUrl = gateway.paymentUrl
        vm.submitOtp("123456", true)
        assertEquals(listOf("error 1001"), calls)
        assertEquals(app.getString(com.payu.otpassist.R.string.payu_otp_no_network), vm.toastMessage.value)
        assertTrue(gateway.initiations.isEmpty())
        assertTrue(!vm.submittingOtp)
    }

    @Test
    fun initiationWithoutAnswerIsTimeout() {
        // With the gateway closed, initiation reports error 1002 and the process completes.
        gateway.close()
        start("4111111111111111")
        assertEquals(listOf("error 1002"), calls)
        assertEquals(true, vm.processCompleted.value)
    }

    @Test
    fun gatewayErrorIsRetriedOnceThenReported() {
        // One gateway error is retried, so the gateway records one initiation and the flow goes
        // native; with two errors the retry fails too, the gateway still records one initiation
        // and error 1003 is reported.
        gateway.gatewayErrors = 1
        start("4111111111111111")
        assertEquals(1, gateway.initiations.size)
        assertEquals(Constants.NATIVE_FLOW, vm.flowType)
        vm.cancelAll()
        newPayment()
        calls.clear()
        gateway.gatewayErrors = 2
        start("4111111111111111")
        assertEquals(1, gateway.initiations.size)
        assertEquals(listOf("error 1003"), calls)
    }

    @Test
    fun alreadySuccessfulPaymentNeedsNoOtp() {
        // This card's answer completes the payment at once, so success follows initiate with no
        // OTP step.
        start("4000000000004444")
        assertEquals(listOf("initiate", "success"), calls)
        assertEquals(true, vm.processCompleted.value)
    }

    @Test
    fun issuerPageShownOnlyWhenMerchantHandlesIt() {
        // This card selects the issuer-page flow: the issuer URL and the MD, PaReq and TermUrl
        // post data are exposed only while shouldHandleFallback returns true; when it returns
        // false the process completes with no issuer URL.
        start("4000000000002222")
        assertEquals(Constants.WEB_FLOW_THROUGH_ISSUER_URL, vm.flowType)
        assertEquals(gateway.paymentUrl.replace("/pay", "/issuer"), vm.issuerUrl.value)
        assertTrue(vm.issuerPostData.value!!.matches(Regex("MD=[-0-9a-f]+&PaReq=.+&TermUrl=http.+/term")))
        assertNull(vm.processCompleted.value)
        vm.cancelAll()
        newPayment()
        handlesFallback = false
        start("4000000000002222")
        assertEquals(true, vm.processCompleted.value)
        assertNull(vm.issuerUrl.value)
    }

    @Test
    fun acsTemplateIsDecodedForMerchant() {
        // The ACS template reaches the view model as decoded HTML, and the merchant receives the
        // original request string as issuerPostData.
        start("4000000000003333")
        assertEquals(Constants.WEB_FLOW_THROUGH_ACS_TEMPLATE, vm.flowType)
        assertTrue(vm.acsTemplate.value!!.startsWith("<html><form"))
        assertEquals("key=k1&txnid=t1&amount=5&ccnum=4000000000003333", acsRequest!!.issuerPostData)
        assertEquals(true, vm.webFlowVisible.value)
    }

    @Test
    fun notEnrolledFailsAndIncompleteAnswerShowsError() {
        // A not-enrolled card ends in failure; a request without a card number gets initiate, then
        // the generic error message instead of an OTP screen.
        start("4000000000005555")
        assertEquals(listOf("initiate", "failure"), calls)
        newPayment()
        calls.clear()
        start(null)
        assertEquals(listOf("initiate"), calls)
        assertEquals("Something went wrong , please verify with your server.", vm.errorMessage.value)
    }

    @Test
    fun submitFailuresEndSession() {
        // A submit answer without the expected fields gives error 1000, a gateway error during
        // submit gives 1003, and a closed gateway at submit gives 1002.
        vm.handleSubmitOtpResponse("{\"metaData\":1}")
        assertEquals(listOf("error 1000"), calls)
        calls.clear()
        start("4111111111111111")
        gateway.gatewayErrors = 1
        submit("123456")
        assertEquals(listOf("initiate", "error 1003"), calls)
        newPayment()
        calls.clear()
        // Set directly because this fresh view model ran no initiation to supply a submit URL.
        vm.submitOtpUrl = gateway.paymentUrl.replace("/pay", "/submitOtp")
        gateway.close()
        submit("123456")
        assertEquals(listOf("error 1002"), calls)
    }
}
