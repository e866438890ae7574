// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// a type the app names only.

package io.nekohasekai.libbox;

public class SystemProxyStatus {
}
