/*
 * A marker interface for API clients; it declares no members.
 */
package api

interface ApiClient
