package com.elsavik.link.boxlink

/**
 * The credential to attach to a `prepare`.
 */
sealed class BoxCredential {
    /** The user's account token — sent as `Account`. */
    class Account(val token: String) : BoxCredential() {
        /**
         * Only the kind is printed, so logging a credential never prints the token, badge bytes or
         * ticket value.
         */
        override fun toString() = "account"
    }

    /**
     * A badge — sent as `Badge` (uid + blob).
     */
    class Badge(val uid: ByteArray, val blob: ByteArray) : BoxCredential() {
        override fun toString() = "badge"
    }

    /** A ticket — sent as `Ticket`. */
    class Ticket(val value: String) : BoxCredential() {
        override fun toString() = "ticket"
    }
}
