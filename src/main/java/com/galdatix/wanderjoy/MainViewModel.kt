package com.galdatix.wanderjoy

private const val SERVER3_WG_QUICK_CONFIG = """
[Interface]
PrivateKey = <WIREGUARD_PRIVATE_KEY>
Address = 10.0.0.4/24
DNS = 8.8.8.8, 1.1.1.1

[Peer]
PublicKey = ieoKcNxR/44JE/6Kukft1PrO3tjl5xOEsLy8p1WT5WQ=
Endpoint = 203.0.113.10:51820
AllowedIPs = 0.0.0.0/0
PersistentKeepalive = 25
"""
private const val FREE_SESSION_MINUTES = 5
private const val PREMIUM_PASS_DAYS = 30
private const val FORCE_IPV4_ONLY = true
private const val VPN_NETWORK_WAIT_MS = 30_000L
private const val MAX_LOG_LINES = 300
/**
 * Long arithmetic, so 30 days is 2,592,000,000 ms, past Int's maximum, without overflow.
 */
private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
