/*
 * Implemented by the activity that HideIntroAction calls on the UI thread.
 */
package kr.co.braririo.user.native_bridge

interface HideIntroVCDelegate {
    fun hideIntroAction()
}
