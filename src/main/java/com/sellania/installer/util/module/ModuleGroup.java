/*
 * Groups modules for the selection tree. It keeps them in a name-ordered set, together with
 * display flags and a cached count of chosen modules. The half-checked and full-checked states are
 * read from that count, so refresh must be called after any module in the group changes its chosen
 * flag.
 */
package com.sellania.installer.util.module;

import java.util.Collection;
import java.util.TreeSet;

public class ModuleGroup {
	private String groupname;
	private String description;
	/**
	 * Only refresh updates this count; it does not follow module changes on its own.
	 */
	private int selectedModules = 0; // 0 means none selected
	/**
	 * A TreeSet ordered by Module.compareTo, so modules appear by display name, and adding a
	 * module whose name matches one already present leaves the set unchanged.
	 */
	private Collection<Module>	modulelst	= new TreeSet<Module>();
	private boolean locked = false;
	private boolean expand = false;
	private int groupOrder = -1;
	
	public int groupOrder(){
		return groupOrder;
	}

	void groupOrder(int groupOrder){
		this.groupOrder = groupOrder;
	}
	
	public boolean locked(){
		return locked;
	}

	void locked(boolean locked){
		this.locked = locked;
	}
	
	public boolean halfChecked(){
		return (selectedModules > 0 && selectedModules < modulelst.size());		
	}

	/**
	 * An empty group counts as fully checked, since both values are 0.
	 */
	public boolean fullChecked(){
		return selectedModules == modulelst.size();		
	}
	
	public String groupname(){
		return groupname;
	}

	void groupname(String name){
		this.groupname = name;
	}
	
	public String description(){
		return description;
	}
	
	void description(String desc){
		this.description = desc;
	}

	public Collection<Module> moduleList(){
		return modulelst;
	}
	
	void addModule(Module mod){
		modulelst.add(mod);
	}
	
	public void refresh(){
		int selmods = 0;
		for(Module m : modulelst){
			if(m.isChosen()){
				selmods++;
			}
		}
		this.selectedModules = selmods;
	}
	
	public int getModuleSelectionCount(){
		return selectedModules;
	}
	
	@Override
	public String toString() {
		return this.groupname;
	}

	void expand(boolean b){
		this.expand = b;
	}
	
	public boolean expand(){
		return expand;
	}	
}
