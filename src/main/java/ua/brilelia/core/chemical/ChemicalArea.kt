/*
 * Holds an area's searchable street text and its list of slugs.
 */
package ua.brilelia.core.chemical

class ChemicalArea(val streets: String, val slugs: List<String>)
