/*
 * Notified when an object's small or big icon becomes available.
 */
package com.galvalor.tv.gp.mbl.intarfaces;

public interface IconFragment {
	public void iconLoaded(ObjectWithIcon iconObject, boolean isBigIcon);
}
