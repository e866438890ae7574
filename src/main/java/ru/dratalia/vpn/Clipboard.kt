package ru.dratalia.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Puts [text] on the system clipboard as plain text; callers show their own toast. */
fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
}

@JvmName("copyToClipboardFrom")
fun Context.copyToClipboard(text: String) = copyToClipboard(this, text)
