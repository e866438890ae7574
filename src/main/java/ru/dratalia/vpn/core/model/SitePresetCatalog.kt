/*
 * Defines a fixed catalog of eight site presets and a separate map of which presets start enabled,
 * keyed by preset id. The two collections are tied together only by matching id strings, so adding
 * or renaming a preset means editing both in step.
 */
package ru.dratalia.vpn.core.model

object SitePresetCatalog {
    /**
     * Callers receive the presets in this declaration order. YouTube's list also names shared
     * Google hosts such as googleapis.com, gstatic.com and accounts.google.com, so it covers more
     * than YouTube's own domains.
     */
    val all: List<SitePreset> = listOf(
        SitePreset(
            id = "youtube",
            title = "YouTube",
            subtitle = "Видео и Shorts",
            tint = 0xFFFF0000,
            domains = listOf(
                "youtube.com",
                "youtu.be",
                "yt.be",
                "youtube-nocookie.com",
                "youtubeeducation.com",
                "googlevideo.com",
                "ytimg.com",
                "ggpht.com",
                "googleapis.com",
                "googleusercontent.com",
                "gstatic.com",
                "gvt1.com",
                "gvt2.com",
                "gvt3.com",
                "accounts.google.com",
                "accounts.youtube.com",
                "doubleclick.net",
                "googlesyndication.com",
                "googleadservices.com",
            ),
        ),
        SitePreset("tiktok", "TikTok", "Короткие видео", 0xFF69C9D0, listOf("tiktok.com", "tiktokv.com", "tiktokcdn.com", "ibytedtos.com", "byteoversea.com")),
        SitePreset("instagram", "Instagram", "Лента и Reels", 0xFFE1306C, listOf("instagram.com", "cdninstagram.com", "fbcdn.net")),
        SitePreset("whatsapp", "WhatsApp", "Чаты и звонки", 0xFF25D366, listOf("whatsapp.com", "whatsapp.net")),
        SitePreset("telegram", "Telegram", "Каналы, звонки, медиа", 0xFF2AABEE, listOf("telegram.org", "t.me", "telegram.me", "telesco.pe", "cdn-telegram.org")),
        SitePreset("discord", "Discord", "Голос и чаты", 0xFF5865F2, listOf("discord.com", "discord.gg", "discordapp.com", "discordapp.net", "discord.media")),
        SitePreset("chatgpt", "ChatGPT", "AI / OpenAI", 0xFF10A37F, listOf("chatgpt.com", "openai.com", "oaistatic.com", "oaiusercontent.com")),
        SitePreset("cloudflare", "Cloudflare", "CDN и сервисы", 0xFFF38020, listOf("cloudflare.com")),
    )

    /**
     * Every id in all has an entry here. Four presets start enabled (youtube, instagram, whatsapp
     * and telegram) and the other four start disabled. An id missing from this map would give null
     * from get rather than false.
     */
    val defaultEnabled: Map<String, Boolean> = mapOf(
        "youtube" to true,
        "tiktok" to false,
        "instagram" to true,
        "whatsapp" to true,
        "telegram" to true,
        "discord" to false,
        "chatgpt" to false,
        "cloudflare" to false,
    )
}
