// Stand-in for libpag's PAGPlayer (the served libpag artifact is Android native code that cannot
// load on the JVM): keeps composition and progress but renders nothing.
package org.libpag

open class PAGPlayer {
    var composition: PAGComposition? = null
    var progress: Double = 0.0

    /**
     * True on every call with a composition; in libpag, true only when the content changed.
     */
    open fun flush(): Boolean = composition != null

    open fun duration(): Long = composition?.duration() ?: 0

    open fun release() {
        composition = null
    }
}
