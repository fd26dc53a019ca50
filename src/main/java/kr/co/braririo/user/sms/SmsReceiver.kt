/*
 * Accepts only successful SMS Retriever broadcasts that carry a message, pulls the first run of
 * four or more digits out of it, and passes that run on as a local broadcast; a message without
 * such a run produces nothing.
 */
package kr.co.braririo.user.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** Takes the code out of the SMS that Play services retrieved and sends it as SMS_CODE_RECEIVED. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        // A missing or non-Status extra gives null, and null is not SUCCESS, so the next line
        // returns.
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        if (status?.statusCode != CommonStatusCodes.SUCCESS) return
        val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        // Only the first match is used: in "code 123456, ref 9" the code is 123456, while a lone
        // "123" matches nothing.
        Regex("\\d{4,}").find(message)?.let {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("SMS_CODE_RECEIVED").putExtra("smsCode", it.value))
        }
    }
}
