/*
 * Holds OpenVPN connection settings as a parcelable configuration and renders them as client
 * config text. buildConfig puts the stored fields among fixed directives for a tun client with
 * bounded connect and resolve retries.
 */
package com.lanlevio.openvpn.configuration

import com.lanlevio.basevpn.configuration.IVpnConfiguration
import kotlinx.parcelize.Parcelize

@Parcelize
data class OpenVPNConfig(
    val name: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val type: String? = null,
    val cipher: String? = null,
    val auth: String? = null,
    val ca: String? = null,
    val key: String? = null,
    val cert: String? = null,
    val tlsCrypt: String? = null,
    val configuration: String? = null
) : IVpnConfiguration {
    /**
     * Null fields are not skipped: string templates print them as "null", so a missing port yields
     * "remote <host> null <type>".
     */
    fun buildConfig(): String {
        val server = "remote $host $port $type\n"
        val ciphers = "cipher $cipher\n"
        val hash = "auth $auth\n"
        // ca, key, cert and tlsCrypt are added verbatim, one line each, so each must already be
        // complete config text.
        val ca = "$ca\n"
        val key = "$key\n"
        val cert = "$cert\n"
        val hmac = "$tlsCrypt\n"
        return ("# Config for OpenVPN 3 C++\n" +
                "client\n" +
                "verb 4\n" +
                "connect-retry 2 300\n" +
                "connect-retry-max 3\n" +
                "resolv-retry 60\n" +
                "dev tun\n" +
                server +
                "nobind\n" +
                "remote-cert-tls server\n" +
                ciphers +
                hash +
                "persist-tun\n" +
                "preresolve\n" +
                ca +
                key +
                cert +
                hmac)
    }
}
