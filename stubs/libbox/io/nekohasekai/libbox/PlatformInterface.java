// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// what the app provides to the core (the TUN descriptor, socket protection, networks).

package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    LocalDNSTransport localDNSTransport();

    boolean useProcFS();

    String packageNameByUid(int uid) throws Exception;

    int uidByPackageName(String packageName) throws Exception;

    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    void writeLog(String message);

    void sendNotification(Notification notification) throws Exception;
}
