package ru.dratalia.vpn

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/** The UI language; DrataLiaRoot provides the view model's choice to the whole tree. Russian is the source text. */
val LocalAppLanguage = compositionLocalOf { AppLanguage.RU }

/** [text] in the current UI language, for places that need a String rather than a Text. */
@Composable
fun translated(text: String): String = UiTranslator.translate(text, LocalAppLanguage.current)

/** material3 Text that shows its Russian source [text] in the current UI language. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    androidx.compose.material3.Text(
        translated(text), modifier, color, fontSize,
        fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing,
        textAlign = textAlign, lineHeight = lineHeight, style = style,
    )
}
