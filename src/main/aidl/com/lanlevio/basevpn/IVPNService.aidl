package com.lanlevio.basevpn;

import com.lanlevio.basevpn.IConnectionStateListener;
import com.lanlevio.basevpn.state.ConnectionState;

/**
 * What a bound client may do with the VPN service: follow its state and ask for it.
 */
interface IVPNService {
    void registerCallback(IConnectionStateListener listener);

    void unregisterCallback(IConnectionStateListener listener);

    ConnectionState getState();
}
