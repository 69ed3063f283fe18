package com.lanlevio.openvpn.model

/**
 * Tun settings gathered from the management interface; nothing in the library fills them yet.
 */
class TunOptions
