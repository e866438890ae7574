package ru.dratalia.vpn.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Проверка наличия интернета в сетях телефона помимо VPN и подмена
 * сообщения об ошибке, если интернета нет.
 */
object NetworkAvailability {

    const val NO_INTERNET_MESSAGE =
        "Нет интернета. Проверьте мобильную сеть или Wi-Fi и попробуйте снова"

    /**
     * Each pair is (has internet, is VPN), so a VPN network alone never counts.
     */
    fun hasUnderlyingInternet(networks: List<Pair<Boolean, Boolean>>): Boolean =
        networks.any { (hasInternet, isVpn) -> hasInternet && !isVpn }

    /** Подставляет человеческое сообщение, если интернета правда нет. */
    fun failureMessage(default: String, underlyingInternetAvailable: Boolean): String =
        if (underlyingInternetAvailable) default
        else "Нет интернета. Проверьте мобильную сеть или Wi-Fi и попробуйте снова"

    /**
     * Matches by exact text, so it must stay identical to NO_INTERNET_MESSAGE and the
     * failureMessage text.
     */
    fun isNoInternetMessage(message: String?): Boolean =
        message == "Нет интернета. Проверьте мобильную сеть или Wi-Fi и попробуйте снова"

    @Suppress("DEPRECATION")
    fun isUnderlyingInternetAvailable(context: Context): Boolean {
        // При неясном состоянии не гасим ошибку (лучше старый текст, чем фальшивый).
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        // Any error while listing networks also reports internet as available, keeping the
        // original error.
        return runCatching {
            val networks = cm.allNetworks.mapNotNull { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) to
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
            hasUnderlyingInternet(networks)
        }.getOrDefault(true)
    }
}
