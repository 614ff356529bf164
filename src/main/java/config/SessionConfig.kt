/*
 * Declares SessionConfig, an interface with no members.
 */
package config

interface SessionConfig
