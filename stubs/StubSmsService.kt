// Stand-in for the phone's SMS service: the "isms" binder that SmsManager looks up on SDK 35 and that
// Robolectric does not register. With it, SmsManager.divideMessage works and the app's
// sendMultipartTextMessage reaches Robolectric's ShadowSmsManager, which records what is sent.
package us.renvonex.templatedtexts.stubs

import android.os.Binder
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

object StubSmsService {
    fun register() {
        val binder = Binder()
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            // A GSM phone with one SIM: its subscription, 0, is the preferred one, and it has no SMS over
            // IMS (the only boolean that divideMessage asks for); other calls answer nothing.
            when {
                method.name == "asBinder" -> binder
                method.name == "getPreferredSmsSubscription" -> 0
                method.returnType == Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
        ShadowServiceManager.setServiceAvailability("isms", true)
    }
}
