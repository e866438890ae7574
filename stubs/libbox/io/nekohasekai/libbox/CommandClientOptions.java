// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// the options of a command client (1 = status, 5 = groups; interval in ns).

package io.nekohasekai.libbox;

public class CommandClientOptions {
    public int command;
    public long statusInterval;
}
