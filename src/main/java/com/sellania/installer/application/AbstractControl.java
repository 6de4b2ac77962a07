package com.sellania.installer.application;

/**
 * Each installer step control must both reset its GUI components and restore saved selections.
 */
public abstract class AbstractControl {
	/** Sets all GUI components to a default state. */
	public abstract void setDefaultData();

	/** Restores all user selections of the current installing phase. */
	public abstract void restoreData();
}
