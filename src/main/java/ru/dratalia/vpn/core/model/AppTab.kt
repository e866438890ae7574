/*
 * Names the four tabs, declared in the order home, mode, support, settings.
 */
package ru.dratalia.vpn.core.model

enum class AppTab { HOME, MODE, SUPPORT, SETTINGS }
