/*
 * Pairs two Components; Component itself declares no members.
 */
package scheduling

interface Component

class ComponentPair(@JvmField val first: Component, @JvmField val second: Component)
