/*
 * Lists the three commands the VPN code tells apart: start, stop and measure.
 */
package com.lanlevio.basevpn.intent

internal enum class Action {
    START,
    STOP,
    MEASURE,
}
