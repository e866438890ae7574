/*
 * Holds an event name and its parameters, ready to report.
 */
package ru.dratalia.vpn.core.analytics

data class AnalyticsPayload(val name: String, val parameters: Map<String, Any>)
