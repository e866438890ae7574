// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central).
// Written from the app's calls only. It moves no packets: a BoxService opens the TUN through the platform and
// starts its default-interface monitor; the command server and clients deliver status (traffic counters as
// they are: zero, since nothing flows) and outbound groups; a URL test measures a real TCP connect to each
// member's server and server_port taken from the config given to newService.

package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    /** The started command server; clients reach it as they would over the core's local socket. */
    static volatile CommandServer server;

    private Libbox() {
    }

    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        return new BoxService(new JSONObject(configContent), platform);
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, int maxLines) {
        return new CommandServer();
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }
}
