// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// a status message sent to command clients.

package io.nekohasekai.libbox;

public class StatusMessage {
    public boolean trafficAvailable;
    public long uplinkTotal;
    public long downlinkTotal;
}
