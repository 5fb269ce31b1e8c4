package com.soltatia.iconnect

import android.content.Context
import android.net.VpnService
import android.os.ResultReceiver

class CloakOpenVpnService : VpnService() {
    companion object {
        fun connect(context: Context, config: CloakOpenVpnTransportConfig, receiver: ResultReceiver) {}
        fun stop(context: Context, receiver: ResultReceiver? = null) {}
        fun query(context: Context, receiver: ResultReceiver, evenWhenIdle: Boolean) {}
    }
}
