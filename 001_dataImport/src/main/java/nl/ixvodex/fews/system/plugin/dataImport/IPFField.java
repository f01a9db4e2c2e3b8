/*
 * Immutable description of one IPF column: its position, its name and the value that marks missing
 * data.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

class IPFField {
	public final String name;
	public final float missingValue;
	public final int index;
	
	IPFField( int index, String name, float missingValue) {
		this.index = index;
		this.name = name;
		this.missingValue = missingValue;
	}
}
