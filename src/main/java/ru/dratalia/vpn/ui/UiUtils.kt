package ru.dratalia.vpn.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.graphics.ColorUtils

/**
 * Открывает [url] во внешнем браузере. Для http/https сначала пробуем Custom Tab
 * через браузер из списка предпочтительных, затем явный VIEW-intent на первый
 * установленный пакет из списка. Только если ничего не сработало — резервно
 * пробуем ACTION_VIEW без пакета.
 */
fun openUrl(context: Context, url: String): Boolean {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return false

    // Any exception from parsing yields false rather than propagating to the caller.
    val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return false

    // The scheme check ignores case. A null scheme, as for schemeless input, skips both browser
    // steps and goes straight to the system handler.
    if (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) {
        // 1) Custom Tabs через предпочтительный браузер
        if (launchCustomTab(context, uri)) return true
        // 2) VIEW-intent на первый установленный предпочтительный браузер
        if (launchPreferredBrowser(context, uri)) return true
    }

    // 3) Резерв — системный обработчик
    return runCatching {
        // This is reached for non-web schemes too. If no activity handles the intent,
        // startActivity throws and the result is false.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK lets this start from a non-Activity context such as the application
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        true
    }.getOrDefault(false)
}

private fun launchCustomTab(context: Context, uri: Uri): Boolean {
    // With no usable Custom Tabs provider this returns false, so openUrl moves on to a plain VIEW
    // intent.
    val pkg = resolveCustomTabsPackage(context) ?: return false
    return runCatching {
        val accent = Color.parseColor("#F12632")
        val bg = Color.parseColor("#08090B")
        val colors = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(bg)
            .setNavigationBarColor(bg)
            .setSecondaryToolbarColor(ColorUtils.setAlphaComponent(accent, 0xFF))
            .build()
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setShowTitle(true)
            .setDefaultColorSchemeParams(colors)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .build()
            .apply {
                // Pinning the package keeps the tab in the provider chosen above, never a blocked
                // or system-picked one.
                intent.setPackage(pkg)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        customTabsIntent.launchUrl(context, uri)
        true
    }.getOrDefault(false)
}

/**
 * Order matters. First the explicit list, then the library's pick limited to preferred packages,
 * then its pick from any provider. Every step filters out the blocked set, and null means none
 * qualified.
 */
private fun resolveCustomTabsPackage(context: Context): String? {
    val pm = context.packageManager
    // 1) Предпочтительный пакет из явного списка
    PREFERRED_BROWSER_PACKAGES.forEach { pkg ->
        if (pkg !in BLOCKED_BROWSER_PACKAGES && supportsCustomTabs(pm, pkg)) return pkg
    }
    // 2) Системный выбор Custom Tabs, но с фильтрацией заблокированных
    CustomTabsClient.getPackageName(context, PREFERRED_BROWSER_PACKAGES)
        ?.takeIf { it !in BLOCKED_BROWSER_PACKAGES }
        ?.let { return it }
    CustomTabsClient.getPackageName(context, emptyList())
        ?.takeIf { it !in BLOCKED_BROWSER_PACKAGES }
        ?.let { return it }
    // 3) Ни один Custom Tabs не подходит — fall-back на VIEW-intent
    return null
}

private fun launchPreferredBrowser(context: Context, uri: Uri): Boolean {
    for (pkg in PREFERRED_BROWSER_PACKAGES) {
        // Blocked and uninstalled packages are skipped. A launch failure on one package tries the
        // next instead of aborting.
        if (pkg in BLOCKED_BROWSER_PACKAGES) continue
        if (!isPackageInstalled(context, pkg)) continue
        val ok = runCatching {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        }.getOrDefault(false)
        if (ok) return true
    }
    return false
}

/**
 * A package counts as supporting Custom Tabs only if it resolves a service for the connection
 * action. Lookup errors count as no.
 */
private fun supportsCustomTabs(pm: PackageManager, packageName: String): Boolean {
    return try {
        val intent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            .setPackage(packageName)
        pm.resolveService(intent, 0) != null
    } catch (_: Exception) {
        false
    }
}

private fun isPackageInstalled(context: Context, packageName: String): Boolean {
    return try {
        // API 33 takes a flags object and older levels take an int. A missing package throws,
        // which the catch turns into false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
        }
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * Приоритетный список браузеров в порядке убывания предпочтительности.
 */
private val PREFERRED_BROWSER_PACKAGES = listOf(
    "com.android.chrome",
    "com.chrome.beta",
    "com.chrome.dev",
    "com.google.android.apps.chrome",
    "com.yandex.browser",
    "org.mozilla.firefox",
    "com.microsoft.emmx",
    "com.brave.browser"
)

/**
 * Известные OEM-браузеры, которые никогда не используются для открытия ссылок.
 */
private val BLOCKED_BROWSER_PACKAGES = setOf(
    "com.mi.globalbrowser",       // Xiaomi Mi Browser
    "com.android.browser",        // Generic OEM stock browser
    "com.huawei.browser",         // Huawei Browser
    "com.sec.android.app.sbrowser" // Samsung Internet
)
