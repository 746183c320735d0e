/*
 * The callback for a finished request: the request type, the body, the headers when an answer
 * came, and the HTTP status or 0.
 */
package com.payu.otpassist.network

import okhttp3.Headers

/** Receives a request's answer on the main thread; responseCode is 0 when no answer came. */
interface PayUAsyncTaskResponse {
    fun onPayUAsyncTaskResponse(requestType: String, response: String, headers: Headers?, responseCode: Int)
}
