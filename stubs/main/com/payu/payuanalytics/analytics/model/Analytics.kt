// Stand-in for the maker's analytics library (com.payu.payuanalytics): only the members that the
// otpassist view model calls. Nothing is sent anywhere; each logged event is kept in memory.
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    PAYU_ANALYTICS,
    PAYU_DEVICE_ANALYTICS
}

/** Keeps every event it is given, in order, in [events]. */
open class EventAnalytics {
    val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun log(data: String) {
        events.add(data)
    }
}

/** The device-information log. */
class DeviceAnalytics : EventAnalytics()
