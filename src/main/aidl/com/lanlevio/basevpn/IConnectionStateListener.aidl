package com.lanlevio.basevpn;

import com.lanlevio.basevpn.state.ConnectionState;

/**
 * Callbacks from the VPN service; oneway, so a slow client never holds the service up.
 */
oneway interface IConnectionStateListener {
    void stateChanged(in ConnectionState state);

    void trafficUpdate(long totalTx, long totalRx, long diffTx, long diffRx);
}
