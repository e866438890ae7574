// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// a network interface as the platform describes it to the core.

package io.nekohasekai.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    /** 0 wifi, 1 cellular, 2 ethernet, 3 other. */
    public int type;
    public StringIterator dnsServer;
    /** CIDR strings. */
    public StringIterator addresses;
    public int flags;
    public boolean metered;
}
