/*
 * Reads device details from android.os.Build once, when the object is first accessed, and exposes
 * them as fixed values for subscription binding. Initializer order matters: model is computed by
 * friendlyModel, which reads manufacturer, and deviceName copies model. deviceType tries the TV
 * check first, then the tablet heuristic, and otherwise falls back to "mobile".
 */
package ru.dratalia.vpn.core.api

import android.os.Build
import java.util.Locale

/**
 * Метаданные устройства для привязки к подписке.
 * Значения статичны для процесса, поэтому читаем из [Build.*] сразу в val.
 */
object ClientMeta {

    val appVersion: String = "1.2.3"
    const val PLATFORM: String = "android"
    val osVersion: String = Build.VERSION.RELEASE ?: ""
    val manufacturer: String = (Build.MANUFACTURER ?: "").trim()
    /**
     * Must stay below manufacturer, because if it were declared earlier, friendlyModel would read
     * manufacturer before it is set.
     */
    val model: String = friendlyModel()
    val deviceName: String = model
    val deviceType: String =
        if (isTelevision()) "tv" else if (isTabletHeuristic()) "tablet" else "mobile"

    /**
     * Человеко-понятное имя модели.
     * **Manufacturer + Model (непустой)** ⇒ `"Samsung SM-S928B"`.
     */
    private fun friendlyModel(): String {
        val m = (Build.MODEL ?: "Android").trim()
        val man = manufacturer
        if (man.isBlank()) return m
        // Example: manufacturer "Google" with model "Google Pixel 8" returns the model unchanged,
        // not "Google Google Pixel 8".
        if (m.contains(man, ignoreCase = true)) return m
        // titlecase первой буквы manufacturer: "samsung" → "Samsung".
        val titledManufacturer = man.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase() else ch.toString()
        }
        return "$titledManufacturer $m".trim()
    }

    private fun isTelevision(): Boolean {
        return try {
            val m = Build.MODEL
            if (m != null && m.contains("TV", ignoreCase = true)) return true
            val d = Build.DEVICE
            if (d != null && d.contains("tv", ignoreCase = true)) return true
            val p = Build.PRODUCT
            p != null && p.contains("tv", ignoreCase = true)
        } catch (_: Throwable) {
            false
        }
    }

    private fun isTabletHeuristic(): Boolean {
        val joined = listOf(Build.DEVICE, Build.PRODUCT, Build.MODEL)
            .mapNotNull { it?.lowercase(Locale.ROOT) }
            .joinToString(" ")
        // This is a plain substring test, so any combined string containing "pad" counts as a
        // tablet.
        return joined.contains("tablet") || joined.contains("pad")
    }
}
