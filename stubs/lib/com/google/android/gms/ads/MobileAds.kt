// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not on Maven Central),
// with only the members WanderjoyApp and the screen call: initialisation finishes at once, with
// no mediation adapters.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // This calls back at once, unlike the real, asynchronous SDK.
        listener.onInitializationComplete(InitializationStatus(emptyMap()))
    }
}

class AdRequest internal constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError internal constructor(val message: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}
