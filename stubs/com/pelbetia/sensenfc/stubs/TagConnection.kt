/*
 * Part of the NFC stand-in: Robolectric's own shadow of android.nfc.tech.BasicTagTechnology only
 * flips a flag on connect and close, so the platform's Ndef, NfcV and NdefFormatable would never
 * reach a tag. This shadow runs the platform's real connect, close and isConnected, which talk to
 * the tag service behind the Tag, e.g. a SimulatedNtag5. robolectric.properties registers it.
 */
package com.pelbetia.sensenfc.stubs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class TagConnection {
    @RealObject private lateinit var technology: Any

    private val real get() = reflector(Platform::class.java, technology)

    @Implementation fun connect() = real.connect()

    @Implementation fun close() = real.close()

    @Implementation fun isConnected(): Boolean = real.isConnected()

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface Platform {
        @Direct fun connect()
        @Direct fun close()
        @Direct fun isConnected(): Boolean
    }
}
