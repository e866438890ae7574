/*
 * A two-step email sign-in bottom sheet: the user enters an address and asks the view model to
 * send a code, then enters a six-digit code and confirms it. Local state holds email, code,
 * codeSent, busy and errorMessage. codeSent switches the sheet between the request and confirm
 * steps. busy locks the inputs, the button and dismissal while a coroutine awaits the view model.
 * Typed email text is mirrored into viewModel.loginEmailDraft, and view model errors (lastError,
 * or a fallback text) appear under the fields and scroll the sheet to the bottom.
 */
package ru.dratalia.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import ru.dratalia.vpn.core.util.EmailInputCheck
import ru.dratalia.vpn.core.util.EmailInputProblem
import ru.dratalia.vpn.ui.PrimaryButton
import ru.dratalia.vpn.ui.UiTokens

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailLoginSheet(
    viewModel: VpnViewModel,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit = onDismiss,
) {
    // The draft is read only on first composition, because remember runs its initializer once;
    // later changes to loginEmailDraft elsewhere do not reset this field.
    val email = remember { mutableStateOf(viewModel.loginEmailDraft) }
    val code = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Прокручиваем в конец после появления ошибки или поля для кода
    LaunchedEffect(errorMessage.value, codeSent.value) {
        if (errorMessage.value != null || codeSent.value) {
            // Suspending once before reading maxValue gives layout a chance to include the newly
            // shown error or code field, so the scroll reaches the real bottom.
            yield()
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    val inputColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = UiTokens.textPrimary,
        unfocusedTextColor = UiTokens.textPrimary,
        disabledTextColor = UiTokens.textSecondary,
        cursorColor = UiTokens.accent,
    )
    // Format hints are computed only in the first step; once the code is sent the email field is
    // disabled and no hint is shown.
    val emailProblem =
        if (!codeSent.value) EmailInputCheck.problem(email.value) else null

    // Dismiss requests are ignored while busy is true, so the sheet cannot close while a request
    // or confirmation is still pending.
    ModalBottomSheet(
        onDismissRequest = { if (!busy.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = UiTokens.bgElevated,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(scrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Вход и регистрация",
                style = MaterialTheme.typography.titleLarge,
                color = UiTokens.textPrimary,
            )
            Text(
                "Пришлём код на вашу почту. Если аккаунта ещё нет, создадим его после подтверждения.",
                color = UiTokens.textSecondary,
            )
            Text(
                "Если вы уже оплатили на сайте, входите той же почтой, что указали при оплате.",
                color = UiTokens.textSecondary,
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it; viewModel.loginEmailDraft = it; errorMessage.value = null },
                label = { Text("Email") },
                singleLine = true,
                enabled = !busy.value && !codeSent.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                colors = inputColors,
                modifier = Modifier.fillMaxWidth(),
            )
            if (codeSent.value) {
                Text(
                    "Код отправлен. Проверьте входящие и папку «Спам».",
                    color = UiTokens.textSecondary,
                )
                OutlinedTextField(
                    value = code.value,
                    onValueChange = {
                        code.value = it.filter { c -> c.isDigit() }.take(6)
                        errorMessage.value = null
                    },
                    label = { Text("6-значный код") },
                    singleLine = true,
                    enabled = !busy.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = inputColors,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            when (emailProblem) {
                EmailInputProblem.HAS_SPACES ->
                    Text("В адресе почты не должно быть пробелов.", color = UiTokens.danger)

                EmailInputProblem.MISSING_AT ->
                    Text("В адресе почты не хватает «@».", color = UiTokens.danger)

                null -> Unit
            }
            val showError = errorMessage.value
            if (showError != null) {
                Text(showError, color = UiTokens.danger)
            }
            val submitLabel = when {
                busy.value -> "Подождите…"
                codeSent.value -> "Подтвердить"
                else -> "Получить код"
            }
            PrimaryButton(
                text = submitLabel,
                enabled = !busy.value && run {
                    val e = email.value.trim()
                    when {
                        codeSent.value -> code.value.length == 6
                        !e.contains('@') -> false
                        emailProblem != null -> false
                        e.length > 254 -> false
                        else -> true
                    }
                },
                onClick = {
                    busy.value = true
                    errorMessage.value = null
                    coroutineScope.launch {
                        // try/finally wraps both branches so busy is released on success, on
                        // failure and if the call throws.
                        try {
                            if (codeSent.value) {
                                // The same email text that requested the code is sent with the
                                // code; the field cannot be edited while codeSent is true.
                                val ok = viewModel.confirmEmailCode(email.value, code.value)
                                if (ok) {
                                    // onSuccess defaults to onDismiss, so a successful
                                    // confirmation closes the sheet unless the caller passes a
                                    // different action.
                                    onSuccess()
                                } else {
                                    errorMessage.value = viewModel.lastError.value ?: "Не удалось войти"
                                }
                            } else {
                                val ok = viewModel.requestEmailCode(email.value)
                                if (ok) {
                                    // Setting codeSent reveals the code field, disables the email
                                    // field, and through the LaunchedEffect scrolls to the bottom.
                                    codeSent.value = true
                                } else {
                                    errorMessage.value = viewModel.lastError.value ?: "Не удалось отправить код"
                                }
                            }
                        } finally {
                            // busy is reset even if the coroutine is cancelled, because finally
                            // still runs, so the inputs do not stay locked.
                            busy.value = false
                        }
                    }
                },
            )
            if (codeSent.value) {
                // Returns to the first step: the code and any error are cleared, but the email is
                // kept so it can be edited and a new code requested.
                TextButton(
                    onClick = {
                        codeSent.value = false
                        code.value = ""
                        errorMessage.value = null
                    },
                    enabled = !busy.value,
                ) { Text("Изменить email") }
            }
        }
    }
}
