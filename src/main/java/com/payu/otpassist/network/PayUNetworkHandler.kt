/*
 * Sends form-encoded POSTs and hands every outcome back through the main looper. executeApi
 * records each call in a shared list, deliver removes the call on the main thread before invoking
 * the listener, and cancel empties the list. A result that arrives after cancel therefore finds
 * nothing to remove and is dropped.
 */
package com.payu.otpassist.network

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Posts each request with OkHttp and hands its answer back on the main thread. A call that got
 * no answer is delivered with responseCode 0; a call cancelled by [cancel] is not delivered.
 */
class PayUNetworkHandler {
    /**
     * Copy-on-write lets cancel iterate over the calls while others are added or removed from
     * other threads.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun executeApi(data: PayUNetworkData, listener: PayUAsyncTaskResponse) {
        val request = try {
            // A null address becomes the empty string, which Request.Builder rejects with
            // IllegalArgumentException, just as it rejects a malformed URL. That case is reported
            // like a failed call, with code 0, and is still posted to the main thread.
            Request.Builder().url(data.address ?: "")
                .post((data.body ?: "").toRequestBody(FORM))
                .build()
        } catch (e: IllegalArgumentException) {
            mainHandler.post { listener.onPayUAsyncTaskResponse(data.requestType, "", null, 0) }
            return
        }
        val call = client.newCall(request)
        calls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(call, listener, data.requestType, "", null)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    // use closes the response even when reading the body throws. A missing body
                    // reads as empty.
                    response.use { it.body?.string() ?: "" }
                } catch (e: IOException) {
                    deliver(call, listener, data.requestType, "", null)
                    return
                }
                deliver(call, listener, data.requestType, body, response)
            }
        })
    }

    private fun deliver(call: Call, listener: PayUAsyncTaskResponse, type: String, body: String, response: Response?) {
        mainHandler.post {
            // remove returns false once cancel has cleared the list, so each call is delivered at
            // most once and never after cancel.
            if (calls.remove(call) && !call.isCanceled()) {
                listener.onPayUAsyncTaskResponse(type, body, response?.headers, response?.code ?: 0)
            }
        }
    }

    fun cancel() {
        for (call in calls) {
            call.cancel()
        }
        calls.clear()
    }

    companion object {
        private val FORM = "application/x-www-form-urlencoded".toMediaType()
        private val client = OkHttpClient()
    }
}
