// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// an iterator the core hands to command clients.

package io.nekohasekai.libbox;

public interface OutboundGroupItemIterator {
    boolean hasNext();

    OutboundGroupItem next();
}
