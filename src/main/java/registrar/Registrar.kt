/*
 * Registrar declares no members, so it serves only as a type.
 */
package registrar

interface Registrar
