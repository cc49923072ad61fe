/*
 * Renders the phone login screen: a segmented choice between SMS-code and password login, the
 * matching inputs, a send-code button with a 60-second resend countdown, a login button, a WeChat
 * login link and an optional register or reset-password dialog. All form state lives in
 * LoginScreen as remembered Compose state, and the private composables below only draw it and
 * report edits back through callbacks. Each network action sets isLoading, calls AuthManager in a
 * coroutine, clears isLoading, and then either shows an error text or passes a token and phone to
 * onLoginSuccess.
 */
package com.bellavia.ring.ui.screens

import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellavia.ring.data.AnalyticsTracker
import com.bellavia.ring.data.network.AuthManager
import com.bellavia.ring.signin.WeChatSignIn
import com.bellavia.ring.ui.components.AppLogo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val LoginBg = Color(0xFFF6EEE4)
private val LoginInk = Color(0xFF2C1810)
private val LoginAccent = Color(0xFFC09060)
private val LoginSubtitle = Color(0xFF9B6E3C)
/**
 * Internal rather than private, so it is visible to other files in the module, unlike the other
 * palette colors here.
 */
internal val LoginMuted = Color(0xFF8C7060)
private val LoginSegmentBg = Color(0xFFF0E8DF)
private val LoginBorder = Color(0xFFE8DDD4)
private val LoginBtnDisabled = Color(0xFFCCBBAA)
internal val LoginError = Color(0xFFC0392B)

@Composable
fun LoginScreen(onLoginSuccess: (token: String, phone: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()

    // Holds only digits and at most 11 of them, because the phone field's change handler filters
    // every edit.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(LoginMode.SMS) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var countdown by remember { mutableIntStateOf(0) }
    var hasSentCode by remember { mutableStateOf(false) }
    // null: no dialog; true: 注册账号; false: 重置密码
    var accountDialog by remember { mutableStateOf<Boolean?>(null) }

    // Resend countdown: each change re-launches the effect, ticking once per second down to 0.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Used only as the analytics label, so full numbers are not tracked. For example,
    // "12345678901" becomes "123****8901"; any shorter value is sent as typed.
    val maskedPhone = remember(phone) {
        if (phone.length == 11) "${phone.take(3)}****${phone.takeLast(4)}" else phone
    }

    // Only decides whether the button is enabled; the click handler re-checks the code length or
    // password before calling AuthManager.
    val isLoginEnabled = when (mode) {
        LoginMode.SMS -> phone.length == 11 && code.length == 6
        LoginMode.PASSWORD -> phone.length == 11 && password.isNotEmpty()
    }
    // Also false while any request is running, so a second send cannot start during a pending one.
    val canSendCode = phone.length == 11 && countdown == 0 && !isLoading

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginBg)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                focusManager.clearFocus()
            }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .imePadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(96.dp))
            LogoSection()
            Spacer(Modifier.height(36.dp))

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                SegmentedPicker(
                    selected = mode,
                    onSelect = { newMode ->
                        mode = newMode
                        error = ""
                        code = ""
                        password = ""
                    }
                )

                PhoneInputField(
                    value = phone,
                    onValueChange = { raw ->
                        phone = raw.filter { it.isDigit() }.take(11)
                        error = ""
                    }
                )

                if (mode == LoginMode.SMS) {
                    SmsCodeRow(
                        code = code,
                        onCodeChange = { raw ->
                            code = raw.filter { it.isDigit() }.take(6)
                            error = ""
                        },
                        countdown = countdown,
                        canSendCode = canSendCode,
                        onSendCode = {
                            if (phone.length != 11) {
                                error = "请输入正确的11位手机号"
                                return@SmsCodeRow
                            }
                            error = ""
                            isLoading = true
                            AnalyticsTracker.track(
                                "click",
                                "Login",
                                if (hasSentCode) "重新获取验证码" else "获取验证码",
                                mapOf("phone" to maskedPhone)
                            )
                            scope.launch {
                                // The countdown starts only after a successful response, so a
                                // failed send can be retried at once.
                                val response = AuthManager.sendSmsCode(phone)
                                isLoading = false
                                if (response.isSuccess) {
                                    countdown = 60
                                    hasSentCode = true
                                    error = ""
                                } else {
                                    // A blank server message falls back to a fixed text, so the
                                    // error line never shows empty.
                                    error = response.message.ifBlank { "发送失败，请稍后重试" }
                                }
                            }
                        }
                    )
                } else {
                    PasswordField(
                        value = password,
                        onValueChange = {
                            password = it
                            error = ""
                        }
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Both links open the same dialog; the Boolean chooses register (true) or
                        // reset (false).
                        Text("注册账号", color = LoginAccent, fontSize = 13.sp, modifier = Modifier.clickable { accountDialog = true })
                        Text("忘记密码？", color = LoginAccent, fontSize = 13.sp, modifier = Modifier.clickable { accountDialog = false })
                    }
                }

                // Each edit or mode change clears error, so this text disappears as soon as the
                // user changes any input.
                if (error.isNotEmpty()) {
                    Text(
                        text = error,
                        color = LoginError,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                LoginButton(
                    enabled = isLoginEnabled && !isLoading,
                    isLoading = isLoading,
                    onClick = {
                        error = ""
                        isLoading = true
                        AnalyticsTracker.track("click", "Login", "立即登录", mapOf("phone" to maskedPhone))
                        scope.launch {
                            // The when branches produce the AuthManager response; validation
                            // failures return early from the coroutine with isLoading already
                            // reset.
                            val response = when (mode) {
                                LoginMode.SMS -> {
                                    if (code.length != 6) {
                                        isLoading = false
                                        error = "请输入6位验证码"
                                        return@launch
                                    }
                                    AuthManager.loginByCode(context, phone, code)
                                }
                                LoginMode.PASSWORD -> {
                                    if (password.isEmpty()) {
                                        isLoading = false
                                        error = "请输入密码"
                                        return@launch
                                    }
                                    AuthManager.loginByPassword(context, phone, password)
                                }
                            }
                            isLoading = false
                            if (response.isSuccess) {
                                // Reads a "token" key only if the response data is a Map with a
                                // String value there; otherwise it uses the token AuthManager can
                                // return, and an empty string if that is null.
                                val token = (response.data as? Map<*, *>)?.get("token") as? String
                                if (token != null) {
                                    onLoginSuccess(token, phone)
                                } else {
                                    onLoginSuccess(AuthManager.getToken(context) ?: "", phone)
                                }
                            } else {
                                error = response.message.ifBlank { "登录失败，请重试" }
                            }
                        }
                    }
                )

                Text(
                    text = "未注册手机号验证码登录后将自动注册",
                    color = LoginMuted.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )

                Text(
                    text = "微信登录",
                    color = LoginAccent,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, LoginAccent, RoundedCornerShape(14.dp))
                        .clickable(enabled = !isLoading) {
                            error = ""
                            isLoading = true
                            AnalyticsTracker.track("click", "Login", "微信登录")
                            scope.launch {
                                // WeChat authorization runs first, and its result is passed
                                // straight to loginByWeChat in the same coroutine.
                                val response = AuthManager.loginByWeChat(context, WeChatSignIn.authorize(context))
                                isLoading = false
                                if (response.isSuccess) {
                                    // WeChat login supplies no phone number, so an empty phone is
                                    // passed to the success callback.
                                    onLoginSuccess(AuthManager.getToken(context) ?: "", "")
                                } else {
                                    error = response.message.ifBlank { "微信登录失败，请重试" }
                                }
                            }
                        }
                        .padding(vertical = 14.dp)
                )
            }

            Spacer(Modifier.height(40.dp))
        }
    }

    // Drawn after the main Box, so the dialog composes on top of the form. It starts from the
    // current phone, and on success it writes the phone back and clears the password so the user
    // can sign in with the new credentials.
    accountDialog?.let { register ->
        AccountPasswordDialog(
            register = register,
            initialPhone = phone,
            onDismiss = { accountDialog = null },
            onDone = { donePhone ->
                accountDialog = null
                phone = donePhone
                password = ""
                error = ""
                Toast.makeText(context, if (register) "注册成功，请登录" else "密码已重置，请登录", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Draws the static brand header with the logo, the app title, a decorative divider and two
 * subtitle lines.
 */
@Composable
private fun LogoSection() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The box is fixed at 113 dp tall with the logo aligned to its top, so the spacing below
        // follows the box height rather than the 140 dp logo size.
        Box(
            modifier = Modifier
                .width(140.dp)
                .height(113.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            AppLogo(size = 140.dp)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "轻知健康指环",
            color = LoginInk,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two hairlines each take weight 1f, so they split the width left over beside the
            // star equally and keep it centered.
            Box(Modifier.weight(1f).height(0.5.dp).background(LoginAccent.copy(alpha = 0.35f)))
            Text("  ✦  ", color = LoginAccent, fontSize = 10.sp)
            Box(Modifier.weight(1f).height(0.5.dp).background(LoginAccent.copy(alpha = 0.35f)))
        }
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("🍃", color = LoginSubtitle.copy(alpha = 0.8f), fontSize = 10.sp)
            Text("循月而养，顺时调身", color = LoginSubtitle, fontSize = 16.sp, letterSpacing = 2.sp)
            Text("🍃", color = LoginSubtitle.copy(alpha = 0.8f), fontSize = 10.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "· 轻轻知道你，并陪伴你 ·",
            color = LoginSubtitle.copy(alpha = 0.7f),
            fontSize = 13.sp
        )
    }
}

/**
 * Shows one equal-width segment for each LoginMode entry in declaration order and reports taps.
 * The parent decides what a selection does.
 */
@Composable
private fun SegmentedPicker(
    selected: LoginMode,
    onSelect: (LoginMode) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(LoginSegmentBg)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        LoginMode.entries.forEach { mode ->
            val isSelected = selected == mode
            // Background and text colors animate toward their targets when selection changes, so
            // the highlight fades between segments instead of jumping.
            val bg by animateColorAsState(
                targetValue = if (isSelected) LoginAccent else Color.Transparent,
                label = "segmentBg"
            )
            val fg by animateColorAsState(
                targetValue = if (isSelected) Color.White else LoginMuted,
                label = "segmentFg"
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(bg)
                    .clickable { onSelect(mode) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Uses an exhaustive when, so a new LoginMode entry must get a label here before
                // this code compiles.
                Text(
                    text = when (mode) {
                        LoginMode.SMS -> "验证码登录"
                        LoginMode.PASSWORD -> "密码登录"
                    },
                    color = fg,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * Phone entry with a fixed "+86" label that is only displayed and never part of value; filtering
 * is left to onValueChange.
 */
@Composable
private fun PhoneInputField(
    value: String,
    onValueChange: (String) -> Unit
) {
    LoginInputShell {
        Text(
            "+86",
            color = LoginMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 16.dp, end = 12.dp)
        )
        Box(Modifier.width(1.dp).height(22.dp).background(LoginBorder))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(color = LoginInk, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next
            ),
            singleLine = true,
            cursorBrush = SolidColor(LoginAccent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn under the inner text field and only while the value
                    // is empty, so it vanishes with the first character.
                    if (value.isEmpty()) {
                        Text("请输入手机号", color = LoginMuted, fontSize = 15.sp)
                    }
                    inner()
                }
            },
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 16.dp)
        )
    }
}

/**
 * Puts the SMS code field and the send-code button in one row; the row owns no state, and the
 * countdown and enablement come from the caller.
 */
@Composable
private fun SmsCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    canSendCode: Boolean,
    onSendCode: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LoginInputShell(modifier = Modifier.weight(1f)) {
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                textStyle = TextStyle(color = LoginInk, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                singleLine = true,
                cursorBrush = SolidColor(LoginAccent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        if (code.isEmpty()) {
                            Text("请输入验证码", color = LoginMuted, fontSize = 15.sp)
                        }
                        inner()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
        }
        // The fixed 52 dp height matches LoginInputShell, so the button lines up with the field
        // beside it.
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(
                    width = if (canSendCode) 1.5.dp else 1.dp,
                    color = if (canSendCode) LoginAccent else LoginBorder,
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable(enabled = canSendCode, onClick = onSendCode),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (countdown > 0) "${countdown}s后重发" else "获取验证码",
                color = when {
                    // During a countdown the text is always muted; after it, the accent color
                    // appears only when sending is actually possible.
                    countdown > 0 -> LoginMuted
                    canSendCode -> LoginAccent
                    else -> LoginMuted
                },
                fontSize = 13.sp,
                fontWeight = if (countdown > 0) FontWeight.Medium else FontWeight.SemiBold
            )
        }
    }
}

/**
 * Masked password entry with a password keyboard; unlike the phone and code fields, its text is
 * passed on without filtering.
 */
@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit) {
    LoginInputShell {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(color = LoginInk, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(LoginAccent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Placeholder logic as in the phone field, shown only while nothing has been
                    // typed.
                    if (value.isEmpty()) {
                        Text("请输入密码", color = LoginMuted, fontSize = 15.sp)
                    }
                    inner()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )
    }
}

/**
 * Shared white, rounded, bordered 52 dp row that wraps every text input so they look the same. Its
 * content runs in RowScope, so callers can give children weight, as the phone field does.
 */
@Composable
private fun LoginInputShell(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, LoginBorder, RoundedCornerShape(12.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

/**
 * Full-width primary button that shows a spinner in place of its label while a request runs.
 */
@Composable
private fun LoginButton(enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) LoginAccent else LoginBtnDisabled)
            .clickable(enabled = enabled && !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                "登录",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
