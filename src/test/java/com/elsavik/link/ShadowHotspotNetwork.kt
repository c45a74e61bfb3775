package com.elsavik.link

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Robolectric's Network, able to carry the requests pinned to a joined hotspot
 * (`Network.openConnection`): the platform resolves the host on that network with libcore's
 * `InetAddress.getAllByNameOnNet`, which the JVM lacks; here the JVM resolves it (the box's
 * address is a literal). The rest of the request is the platform's own, on sockets bound to the
 * network by ShadowNetwork.
 */
@Implements(Network::class)
class ShadowHotspotNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
