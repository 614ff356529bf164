/*
 * Declares Settings, an interface with no members.
 */
package config

interface Settings
