package ru.dratalia.vpn.core.analytics

import android.content.Context

/**
 * Единая точка входа продуктовой аналитики. Конкретный SDK инжектится через [configure];
 * пока [sink] равен null, события не отправляются.
 */
object AppAnalytics {
    const val PREFS = "proon_ui"
    const val ENABLED_KEY = "ph_analytics_enabled"
    private const val ONCE_PREFIX = "ph_analytics_once_"

    @Volatile
    private var context: Context? = null

    @Volatile
    var sink: AnalyticsSink? = null
        private set

    fun configure(context: Context, sink: AnalyticsSink?) {
        // Keeps the application context, so the singleton never holds on to an Activity.
        this.context = context.applicationContext
        this.sink = sink
        // Pushes the stored opt-out to a newly injected sink straight away.
        sink?.setCollectionEnabled(isEnabled())
    }

    /**
     * Counts as enabled before configure and while the key has never been written.
     */
    fun isEnabled(): Boolean =
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getBoolean(ENABLED_KEY, true) ?: true

    fun setEnabled(value: Boolean) {
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(ENABLED_KEY, value)?.apply()
        sink?.setCollectionEnabled(value)
    }

    val isConfigured: Boolean
        get() = sink?.isConfigured() == true

    /** Идентификатор инсталляции в нижнем регистре; null, если аналитика выключена или id не прошёл проверку. */
    val appInstanceId: String?
        get() {
            if (!isConfigured || !isEnabled()) return null
            val raw = sink?.appInstanceId() ?: return null
            val normalized = raw.lowercase()
            return if (AnalyticsPolicy.isAppInstanceId(normalized)) normalized else null
        }

    fun log(event: AnalyticsEvent) {
        // Events the policy rejects are dropped before the sink is even looked at.
        val payload = AnalyticsPolicy.payload(event) ?: return
        val s = sink ?: return
        if (!s.isConfigured() || !isEnabled()) return
        s.log(payload)
    }

    /** Шлёт событие не более одного раза на устройство (по `key`). */
    fun logOnce(event: AnalyticsEvent, key: String) {
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is written before logging, so an event dropped by policy or opt-out is never
        // retried for this key.
        if (prefs.getBoolean(ONCE_PREFIX + key, false)) return
        prefs.edit().putBoolean(ONCE_PREFIX + key, true).apply()
        log(event)
    }
}
