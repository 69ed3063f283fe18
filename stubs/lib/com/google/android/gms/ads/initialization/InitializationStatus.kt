// Stand-in for Google Mobile Ads' initialisation types (see ../MobileAds.kt), only what
// WanderjoyApp reads: the adapter status map.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor(val adapterStatusMap: Map<String, AdapterStatus>)

interface AdapterStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
