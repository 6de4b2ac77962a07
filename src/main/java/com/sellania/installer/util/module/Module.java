/*
 * Holds one installable module: its ID, display name and description (localized when built), its
 * group, its dependencies, and chosen and locked flags used by the selection screens. Once an
 * installed release is known, it builds a product record for that release. From that record it
 * lazily works out which secondary languages are installed and also supported by the installer.
 * Modules sort by display name.
 */
package com.sellania.installer.util.module;

import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.ExtendedProduct;
import com.sellania.installer.util.InstallerValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for storing information about a module
 * 
 */
public class Module implements Comparable<Module>
{
	private static final Logger LOG = LoggerFactory.getLogger(Module.class);
	private final String				moduleID;
	private final String				moduleName;
	private final InstallerValues userValues;
	private final String description;	
	private Collection<String>			secondaryLanguages	= null;
	private Collection<Module>			dependencies		= null;
	private boolean						chosen				= false;
	private boolean						lockstate			= false;
	private InstallType					installType;
	private ModuleGroup					moduleGroup;

	private String productRelease;           
	private ExtendedProduct product;

	/**
	 * Maps a module ID to a product option, for example "*BASE" or "5001" to "00" and "5003" to
	 * "03" by dropping the first two characters. IDs of two characters or fewer are returned
	 * unchanged.
	 */
	private static String moduleIDToOption(String id){
		if("*BASE".equals(id) || "5001".equals(id)){
			return "00";
		} else if (id.length() > 2){
			return id.substring(2);
		} 
		return id;
	}
	Module(InstallerValues uservals, String aModID, String aModOption, String aModName, String aDescription)
	{
		moduleID = aModID;
		// Name and description are passed through Language.getString, so the stored values are the
		// localized texts.
		moduleName = Language.getString(aModName);
		description = Language.getString(aDescription);
		this.userValues = uservals;
	}

	public String getInstalledVersion(){
		return productRelease;
	}

	/**
	 * Builds the product record that getSecondaryLanguages relies on, for the option derived from
	 * this module's ID and the supported language keys.
	 */
	void setInstalledRelease(String release){
		productRelease = release;

		product = new ExtendedProduct(userValues.getSystemConnection(), "2MEBEFF", moduleIDToOption(moduleID), productRelease, userValues.getSupportedLanguages().keySet());		
	}

	public InstallType getInstallType(){
		return installType;
	}

	public void setInstallType(InstallType installType)
	{
		this.installType = installType;
	}

	public ModuleGroup getGroup(){
		return moduleGroup;
	}

	void setGroup(ModuleGroup g){
		moduleGroup = g;
	}
	
	void setChosen(boolean isChosen){
		chosen = isChosen;
	}
	
	public boolean isChosen(){
		return chosen;
	}
	
	public Collection<Module> getDependencies(){
		return dependencies;
	}

	void setDependencies(Collection<Module> dependencies){
		this.dependencies = dependencies;
	}
	
	public String getModuleID(){
		return moduleID;
	}
	public String getModuleName(){
		return moduleName;
	}
	public String getDescription(){
		return description;
	}
	
	public String toString(){
		return moduleName;
	}

	/**
	 * Computed once and cached, even when the lookup fails part-way. If setInstalledRelease was
	 * never called, product is null, the failure is logged, and an empty list is returned from
	 * then on.
	 */
	public Collection<String> getSecondaryLanguages(){
		if(secondaryLanguages == null){
			secondaryLanguages = new ArrayList<String>();
			try{
				product.refresh();
				List<String> supported = new ArrayList<String>();
				// Supported language IDs are taken from each element's "id" attribute, not from
				// the map keys.
				for (Element suplang : userValues.getSupportedLanguages().values()) {
					String lid = suplang.getAttributeValue("id");
					supported.add(lid);
				}
		
				String prilang = product.getPrimaryLanguageFeatureID();
				for(String seclang : product.getSecondaryLanguages()){
					if(supported.contains(seclang)){
						// A secondary language equal to the primary one is only logged, so the
						// result never contains the primary language.
						if(prilang.equals(seclang)){
							LOG.info("Secondary language [{}] for module [{}] equals primary language [{}]", seclang, moduleID, prilang);
						} else {
							LOG.info("Add secondary language [{}] for module [{}]", seclang, moduleID);
							secondaryLanguages.add(seclang);
						}
					} else {
						LOG.warn("Found unsupported secondary language [{}] for module [{}]; ignore language", seclang, moduleID);
					}
				}
			} catch(Exception e){
				LOG.error("Error while checking secondary languages for: " + product, e);			
			}
		}
		return secondaryLanguages;
	}

	public boolean isLocked(){
		return lockstate;
	}

	void setLocked(boolean lockstate){
		this.lockstate = lockstate;
	}

	/**
	 * Ordering by localized name means a TreeSet of modules, such as the one in ModuleGroup, holds
	 * only one of two modules with the same name.
	 */
	@Override
	public int compareTo(Module module) {
		return moduleName.compareTo(module.moduleName);
	}
	
}
