// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// an iterator the platform hands to the core.

package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
