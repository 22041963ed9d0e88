/*
 * Enumerates three check stages: blade thermal, chassis thermal and health.
 */
package brivanix;

enum CheckStage {
	BLADE_THERMAL,
	CHASSIS_THERMAL,
	HEALTH,
}
