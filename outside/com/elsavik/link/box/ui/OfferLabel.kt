package com.elsavik.link.box.ui

import com.elsavik.link.box.BoxFirmware

internal object OfferLabel : (BoxFirmware.Offer) -> CharSequence {

    /**
     * For example, label "Modem", installed 1.2 and target 1.3 give "Modem 1.2→1.3".
     */
    override fun invoke(offer: BoxFirmware.Offer): CharSequence = "${offer.part.label} ${offer.installed}→${offer.target}"
}
