/*
 * An empty class in the game package with no members.
 */
package com.elravo.mycountry2020;

public class Amazon_GC {
}
