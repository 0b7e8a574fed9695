/*
 * A callback with a single method that receives a state code and a type id.
 */
package com.zallanor.sparklehome;

/** Told the state of an update check or download. */
public interface Istate {
	void state(int state, int typeID);
}
