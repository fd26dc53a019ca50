package kr.co.braririo.user

import kr.co.braririo.user.native_bridge.BridgeAction
import kr.co.braririo.user.native_bridge.ExitAppAction
import kr.co.braririo.user.native_bridge.HideIntroAction

/**
 * MainActivity's first load must be PAGE_URL (the launch test checks this), and the tests build
 * page paths by appending to it.
 */
object Const {
    /** Stand-in address on this machine: set it to the web app's address. */
    const val PAGE_URL = "http://localhost:8080/"

    /** Commands the page may send through Android.nativeBridge(cmd, data, callback). */
    val APP_BRIDGE_LIST: List<BridgeAction> = listOf(HideIntroAction(), ExitAppAction())
}
