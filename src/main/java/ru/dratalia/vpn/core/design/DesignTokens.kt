package ru.dratalia.vpn.core.design

/**
 * Design tokens / constants for DrataliaVPN Android client.
 *
 * Colors are stored as Long ARGB values.
 * Use Color(DesignTokens.BG) on the Compose side.
 */
object DesignTokens {

    // -------------------------------------------------------------------------
    // Core backgrounds
    // -------------------------------------------------------------------------

    /** #08090B — primary background. */
    const val BG = 0xFF08090BL

    /** #0E1014 — elevated surface. */
    const val BG_ELEVATED = 0xFF0E1014L

    /** #12151A — card surface. */
    const val BG_CARD = 0xFF12151AL

    /** #161A21 — input field background. */
    const val BG_INPUT = 0xFF161A21L

    // -------------------------------------------------------------------------
    // Accent — brand red
    // -------------------------------------------------------------------------

    /** #C91A1C — primary brand red. */
    const val ACCENT = 0xFFC91A1CL

    /** #E42A2D — brighter red. */
    const val ACCENT_BRIGHT = 0xFFE42A2DL

    /** #A30F1B — deep red. */
    const val ACCENT_DEEP = 0xFFA30F1BL

    // -------------------------------------------------------------------------
    // Ready status — green
    // -------------------------------------------------------------------------

    /** #3DDC84 — "ready" / success status color. */
    const val SUCCESS = 0xFF3DDC84L

    // -------------------------------------------------------------------------
    // Error / warning
    // -------------------------------------------------------------------------

    /** #F12632 — error / danger color. */
    const val DANGER = 0xFFF12632L

    /** #E6A23C — warning color. */
    const val WARN = 0xFFE6A23CL

    // -------------------------------------------------------------------------
    // Text
    // -------------------------------------------------------------------------

    /** #F5F6F7 — primary text. */
    const val TEXT_PRIMARY = 0xFFF5F6F7L

    /** #969BA5 — secondary text. */
    const val TEXT_SECONDARY = 0xFF969BA5L

    /** #6B7280 — tertiary text. */
    const val TEXT_TERTIARY = 0xFF6B7280L

    // -------------------------------------------------------------------------
    // Corner radii (dp as Float)
    // -------------------------------------------------------------------------

    const val CARD_RADIUS = 20f
    /**
     * Radii are Float so the Compose side can turn them into dp with no conversion.
     */
    const val BUTTON_RADIUS = 12f

    // -------------------------------------------------------------------------
    // API
    // -------------------------------------------------------------------------

    const val API_BASE_URL = "https://vpn-service.example/mobile/client/v1"
    /**
     * This is an Int, unlike the Float radii. It is a layout value even though it sits under the
     * API header.
     */
    const val SCREEN_PADDING = 20

    // -------------------------------------------------------------------------
    // Product copy
    // -------------------------------------------------------------------------

    const val SLOGAN = "Интернет работает\nБез лишних действий"
    /**
     * The mock device entries report this same string as their clientApp.
     */
    const val PRODUCT_NAME = "VulPiNe"
    /**
     * These three links share their host with API_BASE_URL, so a domain change has to touch all
     * four constants.
     */
    const val TERMS_URL = "https://vpn-service.example/terms-of-use"
    const val PRIVACY_POLICY_URL = "https://vpn-service.example/privacy-policy"
    const val WEBSITE_URL = "https://vpn-service.example"

    // -------------------------------------------------------------------------
    // Support
    // -------------------------------------------------------------------------

    const val TELEGRAM_BOT = "example_bot"
    const val SUPPORT_EMAIL = "info@company.example"
    /**
     * Like TELEGRAM_BOT, this has no "@" prefix.
     */
    const val SUPPORT_USERNAME = "ExampleSupport"
}
