package ru.dratalia.vpn.core.tunnel

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.StringIterator

/**
 * Throws when the socket could not be protected, so libbox gets an error instead of a socket that
 * would loop back into the tunnel.
 */
internal fun requireProtectedSocket(fd: Int, protect: (Int) -> Boolean) {
    if (!protect(fd)) error("VpnService.protect($fd) failed")
}

internal class ListNetworkInterfaceIterator(
    private val iterator: Iterator<NetworkInterface>,
) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): NetworkInterface = iterator.next()
}

internal class ListStringIterator(private val values: List<String>) : StringIterator {
    private val iterator = values.iterator()
    override fun len(): Int = values.size
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): String = iterator.next()
}

internal object EmptyStringIterator : StringIterator {
    override fun len(): Int = 0
    override fun hasNext(): Boolean = false
    override fun next(): String = throw NoSuchElementException()
}
