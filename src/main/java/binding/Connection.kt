/*
 * Declares two interfaces with no members, Connection and Registration.
 */
package binding

interface Connection

interface Registration
