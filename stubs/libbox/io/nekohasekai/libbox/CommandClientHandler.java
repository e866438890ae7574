// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// the callbacks a command client delivers to.

package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void writeLogs(StringIterator messageList);

    void writeStatus(StatusMessage status);

    void writeGroups(OutboundGroupIterator groups);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnections(Connections message);
}
