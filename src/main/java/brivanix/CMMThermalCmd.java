/*
 * Enumerates two thermal command kinds, FUELG and TEMPS.
 */
package brivanix;

enum CMMThermalCmd {
	FUELG,
	TEMPS,
}
