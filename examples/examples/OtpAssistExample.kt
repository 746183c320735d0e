/*
 * Kotlin Robolectric test that drives OtpAssistViewModel through two card payments against the
 * gateway. pay installs the shared OtpAssistSession config and callback, starts the payment, waits
 * for the OTP page or an early outcome, then submits OTPs chosen by otpFor until a callback sets
 * outcome. Only the callback writes outcome, and its value ends both the waits and the loop.
 */
package examples

import com.payu.otpassist.OtpAssistCallback
import com.payu.otpassist.OtpAssistConfig
import com.payu.otpassist.OtpAssistSession
import com.payu.otpassist.models.PayUAcsRequest
import com.payu.otpassist.viewmodel.OtpAssistViewModel
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CardGatewayStandIn

/**
 * Plays the merchant's app: two card payments with an OTP against the gateway stand-in, one with
 * the OTP the stand-in sent and one with wrong OTPs until no attempt is left.
 * Run: mvn -B test -Dtest=OtpAssistExample
 */
@RunWith(RobolectricTestRunner::class)
class OtpAssistExample {
    @Test
    fun run() {
        CardGatewayStandIn().use { gateway ->
            pay(gateway, "txn-1") { gateway.otpFor(it)!! }
            // Types 000000 unless that is the OTP sent, then 999999, so every try is wrong.
            pay(gateway, "txn-2") { "000000".takeIf { o -> o != gateway.otpFor(it) } ?: "999999" }
        }
    }

    private fun pay(gateway: CardGatewayStandIn, txnId: String, otpFor: (String?) -> String) {
        var outcome: String? = null
        // Both session settings are replaced before each payment, so the second payment never
        // reports to the first one's callback.
        OtpAssistSession.config = OtpAssistConfig(paymentUrl = gateway.paymentUrl, waitingTime = 20_000L)
        OtpAssistSession.callback = object : OtpAssistCallback {
            override fun onPaymentInitiate(response: String?) = println("initiated: $response")
            override fun onPaymentSuccess(merchantResponse: String?, payUResponse: String?) {
                outcome = "payment successful: $payUResponse"
            }
            override fun onPaymentFailure(merchantResponse: String?, payUResponse: String?) {
                outcome = "payment failed: $payUResponse"
            }
            override fun onError(errorCode: String?, errorMessage: String?) {
                outcome = "error $errorCode: $errorMessage"
            }
            override fun shouldHandleFallback(payUAcsRequest: PayUAcsRequest) = false
        }
        val application = RuntimeEnvironment.getApplication()
        val analytics = AnalyticsFactory(application).getAnalytics(AnalyticsType.PAYU_ANALYTICS)
        val viewModel = OtpAssistViewModel(application, analytics)
        viewModel.startPayment("key=merchant-key&txnid=$txnId&amount=10.00&ccnum=4111111111111111")
        // submitOtpUrl set means the OTP step is ready; an outcome first means the payment ended
        // before any OTP was asked for, and the loop is skipped.
        Await.until { viewModel.submitOtpUrl != null || outcome != null }
        while (outcome == null) {
            val otp = otpFor(viewModel.referenceId)
            println("submitting OTP $otp")
            // Remembering the message shown before submitting lets the wait end on a new refusal
            // as well as on an outcome.
            val answered = viewModel.otpErrorMessage.value
            viewModel.submitOtp(otp, true)
            Await.until { outcome != null || viewModel.otpErrorMessage.value != answered }
            viewModel.otpErrorMessage.value?.takeIf { outcome == null }?.let { println("gateway: $it") }
        }
        println(outcome)
    }
}
