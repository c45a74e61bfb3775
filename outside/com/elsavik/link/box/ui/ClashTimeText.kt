package com.elsavik.link.box.ui

import com.elsavik.link.config.CronStudio

object ClashTimeText : Function1<CronStudio.Clash, CharSequence> {
    /**
     * A clash shows only its at text.
     */
    override fun invoke(clash: CronStudio.Clash): CharSequence = clash.at
}
