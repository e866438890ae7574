// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// the callbacks of the command server.

package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void serviceReload() throws Exception;

    void postServiceClose();
}
