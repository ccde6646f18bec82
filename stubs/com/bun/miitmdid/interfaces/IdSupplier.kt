// Stand-in for the MSA OAID SDK's IdSupplier (SDK not served by any registry).
package com.bun.miitmdid.interfaces

interface IdSupplier {
    val oaid: String?
}
