/*
 * Holds a compile-time flag that marks this build as non-debug.
 */
package ru.dratalia.vpn.core.state

object BuildConfig {
    const val DEBUG = false
}
