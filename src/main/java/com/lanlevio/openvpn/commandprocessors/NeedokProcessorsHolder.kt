/*
 * Exposes a map from string keys to needok command processors.
 */
package com.lanlevio.openvpn.commandprocessors

import com.lanlevio.openvpn.commandprocessors.needok.NeedokCommandProcessor

interface NeedokProcessorsHolder {
    val commandProcessors: Map<String, NeedokCommandProcessor>
}
