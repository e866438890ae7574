// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// one member of an outbound group; delay in ms, time in ms since the epoch, both 0 until tested.

package io.nekohasekai.libbox;

public class OutboundGroupItem {
    public String tag;
    public int urlTestDelay;
    public long urlTestTime;
}
