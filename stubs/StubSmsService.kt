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
            if (method.name == "asBinder") binder else null
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
        ShadowServiceManager.setServiceAvailability("isms", true)
    }
}
