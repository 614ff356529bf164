/*
 * Makes measurement.MeasurementHost available under the name AnalyticsCore in app.multi.
 */
package app.multi

typealias AnalyticsCore = measurement.MeasurementHost
