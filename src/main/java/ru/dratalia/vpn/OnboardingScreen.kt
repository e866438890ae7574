/*
 * Shows a four-slide onboarding pager with a language chip bar, skip buttons, page-indicator dots
 * and a primary button. The pager state drives everything else: `last` is derived from
 * `pagerState.currentPage`, and it switches the button labels, hides the top skip button and
 * decides what the primary button does. The primary button moves to the next slide, and on the
 * final slide it sets the local `showEmailLogin` flag, which opens `EmailLoginSheet`. Every skip
 * path calls `viewModel.completeOnboarding()` directly, and a successful login calls it after
 * closing the sheet.
 */
package ru.dratalia.vpn

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.dratalia.vpn.ui.BrandMark
import ru.dratalia.vpn.ui.IconBadge
import ru.dratalia.vpn.ui.LanguageChipBar
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.DrataLiaTitle
import ru.dratalia.vpn.ui.SignalBackground
import ru.dratalia.vpn.ui.UiTokens

@Composable
fun OnboardingScreen(viewModel: VpnViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `collectAsState` recomposes the screen whenever the view model's language flow emits, so the
    // chip bar always shows the value that `setLanguage` last stored.
    val language by viewModel.language.collectAsState()
    // Because this uses `remember` rather than `rememberSaveable`, the flag survives recomposition
    // but not recreation of the activity, so an open login sheet closes after a configuration
    // change.
    var showEmailLogin by remember { mutableStateOf(false) }
    // Remembering the list keeps the same slide objects across recompositions. The titles and
    // bodies are fixed literals, so they do not follow the selected `language`.
    val slides = remember {
        listOf(
            OnboardingSlide(Icons.Filled.Bolt, "Включай стабильность", "Smart-режим сам решает, что пустить через VPN, а что оставить напрямую — без лишних переключений."),
            OnboardingSlide(Icons.Filled.Shield, "VulPiNe", "Безопасное подключение к серверам ProON по вашей подписке."),
            OnboardingSlide(Icons.Filled.Tune, "Тариф под ваши задачи", "Выберите нужный объём трафика и число устройств. Возможности и точная цена всегда показаны перед оплатой."),
            OnboardingSlide(Icons.Filled.Forum, "Поддержка 24/7", "Вопросы и помощь — прямо в чате приложения.")
        )
    }
    // The page count is read through a lambda from `slides.size`, which gives four pages with
    // indices 0 to 3.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // With four slides `lastIndex` is 3, so `last` is true only on page 3. It is recomputed on
    // every recomposition as `currentPage` changes during swipes or animated scrolls.
    val last = pagerState.currentPage >= slides.lastIndex

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SignalBackground()
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .height(36.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                LanguageChipBar(language, onSelect = { viewModel.setLanguage(it) })
                Spacer(Modifier.weight(1f))
                // The top skip button is hidden on the final slide, where the bottom text button
                // offers "Продолжить без входа" instead.
                if (!last) {
                    TextButton(onClick = { viewModel.completeOnboarding() }) {
                        Text(
                            "Пропустить",
                            color = UiTokens.textSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            BrandMark(56.dp)
            DrataLiaTitle(24, Modifier.padding(top = 14.dp), true)

            // `weight(1f)` gives the pager all the vertical space left after the header, brand
            // mark and controls, which keeps the dots and buttons pinned to the bottom.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) { page ->
                val item = slides[page]
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    IconBadge(item.icon)
                    Text(
                        item.title,
                        Modifier.padding(top = 20.dp),
                        color = UiTokens.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        item.body,
                        Modifier.padding(top = 12.dp),
                        color = UiTokens.textSecondary,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp
                    )
                }
            }

            Row(
                Modifier.padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each dot compares its index with the current page. On page 1, for example, the
                // second dot is 18dp wide in the accent colour and the other three are 7dp and
                // translucent.
                slides.indices.forEach { index ->
                    val active = index == pagerState.currentPage
                    Box(
                        Modifier
                            .height(7.dp)
                            .width(if (active) 18.dp else 7.dp)
                            .background(
                                if (active) UiTokens.accent else UiTokens.textTertiary.copy(alpha = 0.45f),
                                CircleShape
                            )
                    )
                }
            }

            // Both the label and the action depend on `last`. "Далее" advances the pager, and
            // "Начать" opens the email login sheet instead of finishing onboarding.
            PrimaryButton(
                if (last) "Начать" else "Далее",
                onClick = {
                    if (last) {
                        showEmailLogin = true
                    } else {
                        // `animateScrollToPage` is a suspend function, so it runs in the
                        // composition-bound scope. `currentPage + 1` never goes past the end
                        // because this branch runs only when the pager is not on the last page.
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    }
                }
            )
            // This button finishes onboarding without login in both states; only its label changes
            // with `last`.
            TextButton(onClick = { viewModel.completeOnboarding() }, Modifier.padding(top = 8.dp, bottom = 28.dp)) {
                Text(
                    if (last) "Продолжить без входа" else "Пропустить",
                    color = UiTokens.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }

    // The sheet is composed after the main layout while the flag is set. Dismissing it only clears
    // the flag and leaves the user on the last slide, while success both clears the flag and
    // completes onboarding.
    if (showEmailLogin) {
        EmailLoginSheet(
            viewModel = viewModel,
            onDismiss = { showEmailLogin = false },
            onSuccess = {
                showEmailLogin = false
                viewModel.completeOnboarding()
            }
        )
    }
}

private fun openWhitelist(context: Context) {
    context.startActivity(
        Intent().setClassName(context.packageName, "ru.dratalia.vpn.whitelist.WhitelistActivity")
    )
}
