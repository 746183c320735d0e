// Stand-in for the card gateway that otpassist talks to (not the real server): a small HTTP
// server on 127.0.0.1 at a free port. It serves "<paymentUrl>_payment" (initiation), the submit-OTP
// URL and the resend URL that the initiation answer gives. Which flow an initiation gets is read
// from the card number's last four digits: 1111 native OTP, 2222 issuer URL, 3333 ACS template,
// 4444 already successful; any other card is not enrolled, and a request without a card number
// gets an answer without otpDetails. OTPs are random; a caller reads them with otpFor, as a
// person reads an SMS.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CardGatewayStandIn : AutoCloseable {
    private class Payment(val txnId: String, var otp: String) {
        var submitsLeft = SUBMIT_ATTEMPTS
        var resendsLeft = RESEND_ATTEMPTS
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:" + server.address.port
    private val payments = ConcurrentHashMap<String, Payment>()
    private val random = SecureRandom()

    /** What the merchant's app passes as OtpAssistConfig.paymentUrl. */
    val paymentUrl = "$base/pay"

    /** Each initiation's form fields, in order of arrival. */
    val initiations = CopyOnWriteArrayList<Map<String, String>>()

    /** The next this many requests, of any kind, are answered with a gateway error page. */
    @Volatile
    var gatewayErrors = 0

    init {
        server.createContext("/") { exchange ->
            val form = parseForm(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            if (gatewayErrors > 0) {
                gatewayErrors--
                reply(exchange, 504, "<html>504 Gateway Timeout</html>")
            } else {
                val answer = when (exchange.requestURI.path) {
                    "/pay_payment" -> initiate(form)
                    "/submitOtp" -> submit(form)
                    "/resendOtp" -> resend(form)
                    else -> null
                }
                if (answer == null) reply(exchange, 404, "{}") else reply(exchange, 200, answer.toString())
            }
        }
        server.start()
    }

    fun otpFor(referenceId: String?): String? = payments[referenceId]?.otp

    private fun initiate(form: Map<String, String>): JSONObject {
        initiations.add(form)
        val txnId = form["txnid"] ?: ""
        val card = form["ccnum"] ?: return JSONObject().put("metaData", JSONObject().put("txnStatus", "failure")
            .put("message", "card number missing"))
        val referenceId = UUID.randomUUID().toString()
        val flow = card.takeLast(4)
        val metaData = JSONObject().put("referenceId", referenceId).put("txnId", txnId)
            .put("txnStatus", if (flow == "4444") "success" else "pending")
            .put("enrollmentStatus", if (flow in listOf("1111", "2222", "3333", "4444")) "Enrolled" else "Not Enrolled")
        val otpDetails = JSONObject().put("nativeOtpSupported", flow == "1111")
        val authDetails = JSONObject()
        when (flow) {
            "1111" -> {
                payments[referenceId] = Payment(txnId, newOtp())
                otpDetails.put("messagePrefix", "Enter the OTP sent to").put("messageSuffix", "your phone")
                authDetails.put("submitOtpUrl", "$base/submitOtp").put("resendOtpUrl", "$base/resendOtp")
            }
            "2222" -> authDetails.put("issuerUrl", "$base/issuer").put("issuerPostParams", JSONObject()
                .put("md", referenceId).put("paReq", base64("pareq:$txnId")).put("termUrl", "$base/term"))
            "3333" -> authDetails.put("acsTemplate",
                base64("<html><form action=\"$base/acs\"><input name=\"md\" value=\"$referenceId\"/></form></html>"))
        }
        return JSONObject().put("metaData", metaData).put("otpDetails", otpDetails).put("authDetails", authDetails)
    }

    private fun submit(form: Map<String, String>): JSONObject {
        val referenceId = form["referenceId"]
        val payment = payments[referenceId]
            ?: return JSONObject().put("metaData", JSONObject().put("message", "unknown reference").put("statusCode", "404"))
        val status = JSONObject()
        val message: String
        if (payment.submitsLeft > 0 && form["otp"] == payment.otp) {
            payment.submitsLeft = 0
            status.put("status", "success")
            message = "Transaction successful"
        } else {
            payment.submitsLeft = maxOf(0, payment.submitsLeft - 1)
            status.put("status", "failed").put("attemptsLeft", payment.submitsLeft)
            message = if (payment.submitsLeft > 0) "Invalid OTP, ${payment.submitsLeft} attempts left" else "Invalid OTP"
        }
        return JSONObject().put("metaData", JSONObject().put("message", message).put("referenceId", referenceId)
            .put("txnId", payment.txnId).put("submitOtp", status))
    }

    private fun resend(form: Map<String, String>): JSONObject {
        val payment = payments[form["referenceId"]]
        val status = JSONObject()
        if (payment != null && payment.resendsLeft > 0) {
            payment.resendsLeft--
            payment.otp = newOtp()
            status.put("status", "success").put("attemptsLeft", payment.resendsLeft)
        } else {
            status.put("status", "failed")
        }
        return JSONObject().put("metaData", JSONObject().put("referenceId", form["referenceId"]).put("resendOtp", status))
    }

    private fun newOtp() = String.format("%06d", random.nextInt(1_000_000))

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

    private fun parseForm(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }.associate {
        val at = it.indexOf('=')
        val value = if (at < 0) "" else it.substring(at + 1)
        URLDecoder.decode(if (at < 0) it else it.substring(0, at), "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        const val SUBMIT_ATTEMPTS = 3
        const val RESEND_ATTEMPTS = 2
    }
}
