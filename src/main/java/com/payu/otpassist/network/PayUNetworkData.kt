/*
 * A mutable request description whose setters replace one field each. requestType starts empty, so
 * delivery always has a non-null type.
 */
package com.payu.otpassist.network

/** One request: its form-encoded body, its URL and the type its answer is delivered under. */
class PayUNetworkData {
    var body: String? = null
        private set
    var address: String? = null
        private set
    var requestType: String = ""
        private set

    fun setRequest(request: String?) {
        body = request
    }

    fun setUrl(url: String?) {
        address = url
    }

    fun setType(type: String) {
        requestType = type
    }
}
