// Stand-in for the MSA OAID SDK's IIdentifierListener (SDK not served by any registry).
package com.bun.miitmdid.interfaces

interface IIdentifierListener {
    fun onSupport(supplier: IdSupplier?)
}
