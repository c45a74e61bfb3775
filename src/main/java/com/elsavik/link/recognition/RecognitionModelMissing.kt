package com.elsavik.link.recognition

/** Thrown when the recognition model is not in this build. */
class RecognitionModelMissing : UnsupportedOperationException("Recognition model not in this build")
