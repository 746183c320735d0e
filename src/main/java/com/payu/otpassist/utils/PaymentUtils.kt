/*
 * Converts between the gateway's text formats and the model classes. parseInitiatePaymentResponse
 * walks the JSON answer into nested model objects and turns absent or JSON-null fields into null.
 * getParamsMap and getPostData translate between a form-encoded string and a map.
 */
package com.payu.otpassist.utils

import com.payu.otpassist.models.AuthDetails
import com.payu.otpassist.models.InitiatePaymentResponse
import com.payu.otpassist.models.IssuerPostParams
import com.payu.otpassist.models.MetaData
import com.payu.otpassist.models.OtpDetails
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder

object PaymentUtils {

    /** Throws JSONException when the response is not a JSON object; absent parts stay null. */
    fun parseInitiatePaymentResponse(response: String): InitiatePaymentResponse {
        val json = JSONObject(response)
        val metaData = json.optJSONObject("metaData")?.let {
            MetaData(it.optNullable("txnStatus"), it.optNullable("enrollmentStatus"), it.optNullable("referenceId"))
        }
        val otpDetails = json.optJSONObject("otpDetails")?.let {
            OtpDetails(it.optNullable("messagePrefix"), it.optNullable("messageSuffix"), it.optBoolean("nativeOtpSupported"))
        }
        val authDetails = json.optJSONObject("authDetails")?.let {
            val post = it.optJSONObject("issuerPostParams")?.let { p ->
                IssuerPostParams(p.optNullable("md"), p.optNullable("paReq"), p.optNullable("termUrl"))
            }
            AuthDetails(
                it.optNullable("submitOtpUrl"), it.optNullable("resendOtpUrl"), it.optNullable("issuerUrl"),
                post, it.optNullable("acsTemplate")
            )
        }
        return InitiatePaymentResponse(metaData, otpDetails, authDetails)
    }

    /**
     * isNull is true both for a missing key and for a JSON null. optString alone would give "" for
     * the first and the text "null" for the second, so both are mapped to null instead.
     */
    private fun JSONObject.optNullable(name: String): String? = if (isNull(name)) null else optString(name)

    /** "a=1&b=x%26y" gives {a=1, b=x&y}; null for a null request. */
    fun getParamsMap(postData: String?): HashMap<String, String>? {
        if (postData == null) return null
        val params = HashMap<String, String>()
        // Pairs are split on '&' before decoding, so an encoded %26 stays inside its value. The
        // empty pieces left by "&&" or a trailing '&' are skipped.
        for (pair in postData.split("&")) {
            if (pair.isEmpty()) continue
            // Only the first '=' splits a pair, so "a=b=c" gives key a with value b=c. A pair with
            // no '=' keeps its key with an empty value, and a repeated key keeps its last value.
            val at = pair.indexOf('=')
            val key = if (at < 0) pair else pair.substring(0, at)
            val value = if (at < 0) "" else pair.substring(at + 1)
            params[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return params
    }

    /** The reverse of getParamsMap: each key and value URL-encoded. */
    fun getPostData(params: Map<String, String>): String =
        params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
}
