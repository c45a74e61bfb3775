package com.elsavik.link.box.ui

import com.elsavik.link.boxlink.BoxApi

/**
 * Looks up the box file by kind; a null result is passed straight back.
 */
internal suspend fun readBoxFile(api: BoxApi, kind: String): BoxApi.BoxFile? = api.file(kind)
