/*
 * Declares Callback, an interface with no members.
 */
package callbacks

interface Callback
