// Stand-in for the maker's analytics library (com.payu.payuanalytics): see model/Analytics.kt.
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.DeviceAnalytics
import com.payu.payuanalytics.analytics.model.EventAnalytics

/** Hands out one log per type for the whole process, so what was logged can be read back. */
class AnalyticsFactory(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun getAnalytics(type: AnalyticsType): EventAnalytics = synchronized(logs) {
        logs.getOrPut(type) { if (type == AnalyticsType.PAYU_DEVICE_ANALYTICS) DeviceAnalytics() else EventAnalytics() }
    }

    private companion object {
        val logs = HashMap<AnalyticsType, EventAnalytics>()
    }
}
