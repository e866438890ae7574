// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// one outbound group (selector or urltest) sent to command clients.

package io.nekohasekai.libbox;

public class OutboundGroup {
    public String tag;
    public String selected;
    public OutboundGroupItemIterator items;
}
