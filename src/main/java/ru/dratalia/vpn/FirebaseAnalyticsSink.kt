/*
 * Forwards analytics events to Firebase Analytics. The instance is resolved once at construction,
 * and each call then either uses it or returns early. Parameters are copied into a Bundle, and the
 * app instance id is fetched with a bounded blocking wait.
 */
package ru.dratalia.vpn

import android.content.Context
import android.os.Bundle

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.concurrent.TimeUnit

import ru.dratalia.vpn.core.analytics.AnalyticsPayload
import ru.dratalia.vpn.core.analytics.AnalyticsSink

/**
 * [AnalyticsSink] backed by Firebase Analytics. When no `FirebaseApp` is initialized,
 * every method no-ops instead of crashing.
 */
class FirebaseAnalyticsSink(context: Context) : AnalyticsSink {
    private val appContext = context.applicationContext
    /**
     * Null when no FirebaseApp exists or getInstance throws, so isConfigured reports false.
     */
    private val analytics: FirebaseAnalytics? =
        if (FirebaseApp.getApps(appContext).isEmpty()) null
        else runCatching { FirebaseAnalytics.getInstance(appContext) }.getOrNull()

    override fun isConfigured(): Boolean = analytics != null

    override fun setCollectionEnabled(enabled: Boolean) {
        analytics?.setAnalyticsCollectionEnabled(enabled)
    }

    override fun log(payload: AnalyticsPayload) {
        val fa = analytics ?: return
        val bundle = Bundle()
        // Int values are widened and stored as Long.
        for ((key, value) in payload.parameters) {
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> return // unsupported value type: the event is not logged
            }
        }
        // An empty parameter map sends null instead of an empty Bundle.
        fa.logEvent(payload.name, bundle.takeIf { !it.isEmpty })
    }

    override fun appInstanceId(): String? {
        val fa = analytics ?: return null
        // Blocks the caller for up to two seconds; a timeout or failure yields null.
        return runCatching { Tasks.await(fa.appInstanceId, 2, TimeUnit.SECONDS) }.getOrNull()
    }
}
