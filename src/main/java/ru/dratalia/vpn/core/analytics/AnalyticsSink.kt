/*
 * Contract for an analytics backend: setup state, collection toggle, instance id, logging.
 */
package ru.dratalia.vpn.core.analytics

interface AnalyticsSink {
    fun isConfigured(): Boolean
    fun setCollectionEnabled(enabled: Boolean)
    fun appInstanceId(): String?
    fun log(payload: AnalyticsPayload)
}
