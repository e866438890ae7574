/*
 * Names the three app phases, declared in the order splash, onboarding, main.
 */
package ru.dratalia.vpn.core.model

enum class AppPhase { SPLASH, ONBOARDING, MAIN }
