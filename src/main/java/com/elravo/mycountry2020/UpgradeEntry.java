/*
 * Holds one upgrade record's alias, name, version, and the offset and size of its data.
 */
package com.elravo.mycountry2020;

public class UpgradeEntry {
	public String alias;
	public int offset;
	public int size;
	public String name;
	public int version;
}
