/*
 * A Compose dialog that collects an email and password and passes them to either the login or the
 * register callback, depending on a saveable mode flag. Each callback also receives a completion
 * function. Calling it with null clears the password and any error. Calling it with a message
 * shows that message in red below the fields. While state.busy is true, submitting, switching
 * modes and dismissing are all blocked. The private Field helper draws each single-line input with
 * its placeholder and picks the keyboard type.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Accent
import com.daltedex.novel.ui.theme.bodyTextStyle
import com.daltedex.novel.ui.theme.controlSurface
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkFaint
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.Line
import com.daltedex.novel.ui.theme.OnAccent
import com.daltedex.novel.ui.theme.PaperSink

// 登录/注册对话框：只有邮箱 + 密码，没有验证码。
@Composable
fun LoginDialog(
    state: AppViewModel.LoginState,
    onLogin: (String, String, (String?) -> Unit) -> Unit,
    onRegister: (String, String, (String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // 0=登录，1=注册，用下面一行链接切换。
    var creating by rememberSaveable { mutableIntStateOf(0) }
    // Any value other than 1 counts as login, so only the toggle below should write creating.
    val creatingTab = creating == 1
    // rememberSaveable reads state.email only when first created, so later changes to state.email
    // never overwrite what the user has typed.
    var email by rememberSaveable { mutableStateOf(state.email) } // 预填 state 中的邮箱
    var password by rememberSaveable { mutableStateOf("") }
    // Unlike email and password, the error uses plain remember, so it is lost on configuration
    // change while the typed fields survive.
    var error by remember { mutableStateOf<String?>(null) }
    val canSubmit = !state.busy && email.contains("@") && email.length >= 5 && password.length >= 8

    // canSubmit is checked again here because the keyboard Done action calls submit directly and
    // is not gated like the button's clickable.
    fun submit() {
        if (!canSubmit) return
        // On success the password is wiped so it does not linger in saved state; on failure it is
        // kept so the user can retry after reading the error.
        val done: (String?) -> Unit = {
            error = it
            if (it == null) password = ""
        }
        // email is already trimmed by its onChange, so no further cleanup happens before the
        // callback.
        if (creatingTab) onRegister(email, password, done) else onLogin(email, password, done)
    }

    AppDialog(
        onDismiss = { if (!state.busy) onDismiss() },
        icon = {},
        title = {
            Text(if (creatingTab) "注册" else "登录", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        },
    ) {
        Column(Modifier.width(286.dp)) {
            Text(
                if (creatingTab) "填一个邮箱和密码就能用。没有验证码，也不会给你发邮件。" else "用邮箱和密码登录。",
                color = InkSoft,
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(14.dp))

            // Trimming on every keystroke means spaces can never be entered in the email. Editing
            // also clears any shown error. Only onDone is handled, so Next falls back to its
            // default action.
            Field(email, { email = it.trim(); error = null }, "you@example.com", number = false, ime = ImeAction.Next, onDone = {})
            Spacer(Modifier.height(9.dp))
            Field(
                value = password,
                onChange = { password = it; error = null },
                hint = if (creatingTab) "设一个密码，至少 8 位" else "密码",
                number = false,
                ime = ImeAction.Done,
                onDone = { submit() },
                password = true,
            )

            // The spacer sits inside let, so there is no extra gap when there is no error.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Accent, fontSize = 11.5.sp, lineHeight = 17.sp)
            }

            Spacer(Modifier.height(16.dp))
            // Both the colour and the click are gated by canSubmit, so a busy state or invalid
            // input greys out the button and ignores taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (canSubmit) Accent else Line)
                    .clickable(enabled = canSubmit) { submit() },
                contentAlignment = Alignment.Center,
            ) {
                // The busy label takes precedence over the mode label, whichever tab is active.
                Text(
                    if (state.busy) "处理中…" else if (creatingTab) "注册并登录" else "登录",
                    color = if (canSubmit) OnAccent else InkFaint,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                // 切换登录/注册。
                Text(
                    text = if (creatingTab) "已有账号，去登录" else "还没有账号？注册一个",
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = !state.busy) {
                            // Switching modes keeps the typed email and password but clears the
                            // error, so a login failure does not show under the register form.
                            creating = if (creatingTab) 0 else 1
                            error = null
                        }
                        .padding(horizontal = 4.dp, vertical = 3.dp),
                    color = if (state.busy) InkFaint else InkSoft,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "不登录也能写。登录之后才有会员编号，以及云端 AI 的每日额度。",
                color = InkFaint,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The context is read during composition because the clickable lambda below cannot
            // read composition locals itself.
            val context = LocalContext.current
            Text(
                // 点击打开官网。
                text = "进不去？官网 ${Web.home.removePrefix("https://")}",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { Web.open(context) }
                    .padding(vertical = 3.dp),
                color = InkSoft,
                fontSize = 10.5.sp,
            )
        }
    }
}

/**
 * A single-line text field whose keyboard type and masking come from the password and number
 * flags. The Done key runs onDone.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    number: Boolean,
    ime: ImeAction,
    onDone: () -> Unit,
    password: Boolean = false,
) {
    // In the decorationBox the hint is drawn only while value is empty, and before inner(), so the
    // cursor and text render on top of it.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = bodyTextStyle().copy(color = Ink, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                // password is checked before number, so password = true wins even if number is
                // also true; with both false the email keyboard is used.
                password -> KeyboardType.Password
                number -> KeyboardType.NumberPassword
                else -> KeyboardType.Email
            },
            imeAction = ime,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Accent),
        modifier = Modifier
            .fillMaxWidth()
            .controlSurface(RoundedCornerShape(10.dp), PaperSink, inset = true)
            .border(1.dp, Line, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 13.dp),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(hint, color = InkFaint, fontSize = 15.sp)
            inner()
        },
    )
}
