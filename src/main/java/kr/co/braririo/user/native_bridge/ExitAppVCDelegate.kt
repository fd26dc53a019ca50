/*
 * Implemented by the activity that ExitAppAction calls for "exitApp".
 */
package kr.co.braririo.user.native_bridge

interface ExitAppVCDelegate {
    fun exitAppAction()
}
