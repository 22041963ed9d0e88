/*
 * Enumerates the enclosure-info and blade-info phases of an info retrieval.
 */
package brivanix;

enum GetEnclosureBladeInfoPhase {
	GET_ENCLOSURE_INFO,
	GET_BLADE_INFO
}
