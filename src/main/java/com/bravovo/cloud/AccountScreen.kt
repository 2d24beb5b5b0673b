/*
 * Shows one form that switches between signing in and registering, keeping every field in saveable
 * state and asking LoginFormValidator for the current error on each recomposition. That error both
 * fills the hint line and gates the primary button. The identity state adds the loading and
 * restoring flags and a server message, which wins over the validator's hint. The button passes
 * the trimmed username and the untrimmed password to onLogin or onRegister, and each
 * legal-document link passes its type to onOpenLegal.
 */
package com.bravovo.cloud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 登录 / 注册。规则与提示全部来自 LoginFormValidator；注册需确认密码并同意用户协议与隐私政策。
 */
@Composable
fun AccountScreen(
    identityState: IdentityState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onOpenLegal: (LegalDocumentType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the mode and every field across configuration changes. Switching mode
    // clears nothing, so a name typed while logging in is still there after switching to register.
    var registering by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Recomputed from the current fields on every recomposition, and null means the form is
    // acceptable for the chosen mode. In login mode the confirmation and the agreement box are not
    // passed in, so values left over from registering cannot block a login.
    val error = if (registering) LoginFormValidator.registrationError(username, password, confirmation, agreed)
    else LoginFormValidator.loginError(username, password)
    // Restoring a session disables the button as loading does, but only isLoading shows the
    // overlay below.
    val busy = identityState.isLoading || identityState.isRestoring

    LoadingOverlay(identityState.isLoading)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(if (registering) "注册账号" else "登录账号", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // take(20) cuts longer input. For example, a 25-character paste keeps its first 20
        // characters. Spaces count toward the 20 because trimming happens only on submit.
        AccountField("用户名", username, { username = it.take(20) })
        if (registering) {
            // The random name is assigned directly, so it does not pass through the 20-character
            // cut above.
            TextButton(onClick = { username = LoginFormValidator.randomUsername() }) { Text("随机用户名", color = brand) }
        }
        // Capped at 64 characters and never trimmed, so leading or trailing spaces stay part of
        // the password that is sent.
        AccountField("密码", password, { password = it.take(64) }, secret = true)
        // The confirmation field and the agreement row show only while registering, yet their
        // state is kept while the login form is visible.
        if (registering) AccountField("确认密码", confirmation, { confirmation = it.take(64) }, secret = true)
        if (registering) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = agreed,
                    onCheckedChange = { agreed = it },
                    colors = CheckboxDefaults.colors(checkedColor = brand, uncheckedColor = textSecondary),
                )
                Text("我已阅读并同意", color = textSecondary, fontSize = 13.sp)
                // The order of LegalDocumentType.entries sets the link order, and "与" goes before
                // every title after the first. With two entries this reads "我已阅读并同意 A 与 B".
                LegalDocumentType.entries.forEachIndexed { index, type ->
                    if (index > 0) Text("与", color = textSecondary, fontSize = 13.sp)
                    Text(
                        type.title,
                        color = brand,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable { onOpenLegal(type) }.padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                }
            }
        }
        // The validator's hint appears once something is typed; the server's message replaces it.
        val message = identityState.message ?: error.takeIf { username.isNotEmpty() || password.isNotEmpty() }
        message?.let {
            // A validator hint is always shown in the error colour. A server message is red only
            // when isError is set, and otherwise shows in the secondary colour.
            Text(it, color = if (identityState.message == null || identityState.isError) statusError else textSecondary, fontSize = 13.sp)
        }
        PrimaryButton(
            text = when {
                // While a request runs, the label says which request it is, based on the current
                // mode.
                identityState.isLoading -> if (registering) "注册中…" else "登录中…"
                registering -> "注册"
                else -> "登录"
            },
            onClick = { if (registering) onRegister(username.trim(), password) else onLogin(username.trim(), password) },
            enabled = error == null && !busy,
        )
        // Toggling the mode immediately recomputes the error for the other form, so the button's
        // enabled state can change without any typing.
        TextButton(onClick = { registering = !registering }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text(if (registering) "已有账号？去登录" else "没有账号？去注册", color = brand)
        }
    }
}

/**
 * A single-line outlined field with the app's glass colours. When secret is true it masks the text
 * and asks for a password keyboard; otherwise it asks for an ASCII keyboard.
 */
@Composable
private fun AccountField(label: String, value: String, onValueChange: (String) -> Unit, secret: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Ascii),
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
            focusedContainerColor = glassBg, unfocusedContainerColor = glassBg,
            cursorColor = brand,
            focusedBorderColor = brand, unfocusedBorderColor = strokeGlass,
        ),
    )
}
