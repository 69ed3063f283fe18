package com.lanlevio.basevpn.state;

parcelable ConnectionState;
