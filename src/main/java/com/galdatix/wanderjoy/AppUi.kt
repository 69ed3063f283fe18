/*
 * Builds the single Compose screen from MainViewModel's uiState. Each recomposition reads one
 * snapshot, picks the text for its language through tr, and sends every user action back to the
 * view model, which owns the state. Around the layout it keeps the VPN-permission request, a
 * broadcast receiver for timer and OpenVPN events tied to the composition's life, and a one-second
 * clock for the free-time countdown. Opening the store page and showing a rewarded ad are plain
 * functions below, each starting its own activity or load.
 */
package com.galdatix.wanderjoy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlinx.coroutines.delay

/** Picks the Korean (KR), Chinese (CN) or, for any other code, English text. */
internal fun tr(lang: String, ko: String, zh: String, en: String): String = when (lang) {
    "KR" -> ko
    "CN" -> zh
    else -> en
}

/**
 * Stacks the label, in the accent color, over its value, with the caller's modifier on the column.
 */
@Composable
internal fun SpeedTile(label: String, value: String, accent: Color, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = accent, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * The main screen: settings, the login or create-account form when logged out, the connection
 * controls when logged in, and the debug log.
 */
@Composable
fun AppUi(viewModel: MainViewModel, onBuySubscription: () -> Unit) {
    // collectAsState makes the screen recompose on each new uiState value; state below is that
    // value for this pass.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    val lang = state.languageCode
    val context = LocalContext.current
    val appContext = context.applicationContext
    val colors = MaterialTheme.colorScheme
    // Both start afresh whenever the user logs in or out.
    val showRegister = remember(state.isLoggedIn) { mutableStateOf(false) }
    val confirmPassword = remember(state.isLoggedIn) { mutableStateOf("") }

    // The action waits here while the system asks the user to allow the VPN.
    val pendingVpnAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Starts the system's VPN consent screen; the callback runs the waiting action only on
    // RESULT_OK.
    val vpnPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) pendingVpnAction.value?.invoke()
        // Cleared whether the user allowed it or not, so a refused request can't run its action
        // later.
        pendingVpnAction.value = null
    }
    // VpnService.prepare returns null once this app already holds VPN consent, so the action runs
    // at once; otherwise it waits for the launcher's result.
    val requestVpnPermission: (() -> Unit) -> Unit = { action ->
        val intent = VpnService.prepare(context)
        if (intent == null) {
            action()
        } else {
            pendingVpnAction.value = action
            vpnPermission.launch(intent)
        }
    }

    // Keyed on context: the receiver is registered on entering the composition, and the returned
    // result's dispose runs when it leaves or the context changes. RECEIVER_NOT_EXPORTED keeps
    // other apps from sending it the timer-expired or OpenVPN-event broadcasts.
    DisposableEffect(context) {
        val receiver = AppEventReceiver(viewModel)
        val filter = IntentFilter(TimerService.ACTION_TIMER_EXPIRED)
        filter.addAction(OpenVpnProcessProbeService.ACTION_OPENVPN_EVENT)
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        UnregisterReceiverOnDispose(context, receiver)
    }

    // Ticks once a second until the free timer's end, for the countdown.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever the end time changes. The do-while always runs once, so with no timer (0)
    // it sets now, waits a second and stops. With an end 90 s away it ticks about 90 times and
    // then stops.
    LaunchedEffect(state.timerEndAtMillis) {
        do {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        } while (now.longValue < state.timerEndAtMillis)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each keystroke goes to updateApiBaseUrl, and the field shows whatever uiState then
        // holds.
        OutlinedTextField(
            value = state.apiBaseUrl,
            onValueChange = viewModel::updateApiBaseUrl,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr(lang, "서버 URL", "服务器地址", "Server URL")) },
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val setLanguage = SetLanguageAction(viewModel)
            // The current language's button is disabled, which marks it as chosen.
            for (code in listOf("KR", "CN", "EN")) {
                OutlinedButton(onClick = { setLanguage(code) }, enabled = lang != code) { Text(code) }
            }
        }
        Button(onClick = { openStorePage(context) }) {
            GooglePlayButtonLabel(lang).invoke(this)
        }
        if (state.statusMessage.isNotBlank()) {
            Text(state.statusMessage)
        }

        // Three cases: logged out with the create-account form open, logged out with the login
        // form, and logged in with the connection controls.
        if (!state.isLoggedIn && showRegister.value) {
            Card {
                CreateAccountContent(
                    viewModel,
                    OutlinedTextFieldDefaults.colors(),
                    confirmPassword,
                    uiState,
                    colors,
                    showRegister
                )
            }
        } else if (!state.isLoggedIn) {
            OutlinedTextField(
                value = state.username,
                onValueChange = UpdateUsernameAction(viewModel),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr(lang, "아이디", "用户名", "Username")) },
                singleLine = true
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = UpdatePasswordAction(viewModel),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr(lang, "비밀번호", "密码", "Password")) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled while isBusy, so a second login or a form switch can't
                // start while a request is in flight.
                Button(onClick = viewModel::login, enabled = !state.isBusy) {
                    Text(tr(lang, "로그인", "登录", "Log in"))
                }
                OutlinedButton(onClick = { showRegister.value = true }, enabled = !state.isBusy) {
                    Text(tr(lang, "계정 만들기", "创建账户", "Create account"))
                }
            }
        } else {
            Text(tr(lang, "연결 상태", "连接状态", "Connection") + ": " + state.connectionState.name)
            // The countdown shows only while an end time is stored, since 0 means none.
            if (state.timerEndAtMillis > 0L) {
                // Whole seconds left, never negative. An end 125 400 ms away gives 125, shown as
                // 02:05, and an end already passed shows 00:00.
                val left = (state.timerEndAtMillis - now.longValue).coerceAtLeast(0L) / 1000L
                Text(
                    tr(lang, "무료 시간", "免费时间", "Free time") +
                        " (${state.timerMinutes ?: 0} min): %02d:%02d".format(left / 60, left % 60)
                )
            }
            Text(
                if (state.isPremium) {
                    tr(lang, "프리미엄", "高级版", "Premium") + ": ${state.premiumRemainingDays} " +
                        tr(lang, "일 남음", "天剩余", "days left")
                } else {
                    tr(lang, "무료 사용자", "免费用户", "Free user")
                }
            )
            Card {
                // The traffic card is handed requestVpnPermission, which runs an action only once
                // VPN consent is held or granted.
                TrafficCardContent(lang, colors, uiState, viewModel, requestVpnPermission, appContext)
                    .invoke(this)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.disconnect(appContext) }) {
                    Text(tr(lang, "연결 끊기", "断开连接", "Disconnect"))
                }
                OutlinedButton(onClick = viewModel::recheckConnectivity) {
                    Text(tr(lang, "연결 다시 확인", "重新检查连接", "Recheck connection"))
                }
            }
            Button(onClick = onBuySubscription) { PremiumButtonLabel(uiState) }
            // The rewarded ad needs an Activity, so the composition's context is cast to one.
            Button(onClick = { showRewardedAd(context as Activity, viewModel) }) {
                Text(tr(lang, "광고 보고 5분 추가", "看广告加 5 分钟", "Watch an ad: +5 minutes"))
            }
            OutlinedButton(onClick = { LogoutAction(viewModel).invoke() }) {
                Text(tr(lang, "로그아웃", "退出登录", "Log out"))
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "디버그 로그", "调试日志", "Debug log"), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = { ClearDebugLogAction(viewModel).invoke() }) {
                Text(tr(lang, "지우기", "清除", "Clear"))
            }
        }
        // One Text per log line, in list order; the column's scroll covers them all.
        for (line in state.debugLogLines) {
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Drawn after the column so it appears over the screen. Tapping outside and OK both call
    // dismissTimeoutDialog, and a null message shows as empty text.
    if (state.showTimeoutDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissTimeoutDialog,
            confirmButton = { TextButton(onClick = viewModel::dismissTimeoutDialog) { Text("OK") } },
            text = { Text(state.timeoutMessage.orEmpty()) }
        )
    }
}

// The store page is opened by whatever handles the link: the Play Store app or a browser.
private fun openStorePage(context: Context) {
    // Points at this app's own listing by its package name.
    val uri = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
    // runCatching drops the failure when no activity can open the link.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

// Loads a rewarded ad and shows it at once; the earned reward adds the free minutes.
private fun showRewardedAd(activity: Activity, viewModel: MainViewModel) {
    // Loading is asynchronous; nothing shows until one of the two callbacks runs.
    RewardedAd.load(
        activity,
        REWARDED_AD_UNIT_ID,
        AdRequest.Builder().build(),
        object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                // The reward callback runs only when the user earns the reward, not merely when
                // the ad closes.
                ad.show(activity) { viewModel.grantAdReward() }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // A failed load only sets a status message, so tapping the button again retries.
                viewModel.setStatusMessage("Ad not available: ${error.message}")
            }
        }
    )
}

// Google's published test unit for rewarded ads; a release build puts its own unit here.
private const val REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"
