package com.sellania.installer.util.module;

import com.ibm.as400.access.Product;
import com.ibm.as400.access.ProductList;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is an object of loading and storing modules.
 * When using this class, userValues instance member is required as constructor parameter
 */

public class ModuleLoader {
	private static final Logger LOG = LoggerFactory.getLogger(ModuleLoader.class);
//	members
	private Map<Integer,ModuleGroup> moduleGroups = new TreeMap<Integer,ModuleGroup>();
	private Map<String, Module>  	modules = new TreeMap<String, Module>();
	
	private boolean isLoaded = false;
	private JLabel moduleDescription = null; // small reference to use for loading descriptions
	
//	user values that are actually in use
	private InstallerValues userValues;
	
	public ModuleLoader(InstallerValues values, JLabel moduleDescription){
		this.userValues = values;
		this.moduleDescription = moduleDescription;
	}
	
	public boolean isLoaded(){
		return this.isLoaded;
	}
	
	/**
	 * Builds groups and modules from the module definition tree. Each group must have a numeric
	 * "order" attribute, or parseInt throws; two groups with the same order overwrite each other
	 * in the map.
	 */
	public void load(boolean checkpreselect){
		Element modulesRoot = userValues.getModulesRoot();
		Collection<Element> modgroups = modulesRoot.getChildren();
		Collection<Element> modelems = new ArrayList<Element>();
		
		String rawval = null;
		
		Module currentModule;
		ModuleGroup currentGroup;
		
//		load the modules and add them to moduleGroups map and organize them into groups
		for (Element group : modgroups){
			Integer grouporder = Integer.parseInt(group.getAttributeValue("order"));
			
			currentGroup = new ModuleGroup();
			currentGroup.groupOrder(grouporder); 
			
//			Put the name and description through the Language-class's getString method 
			rawval = group.getAttributeValue("name");
			currentGroup.groupname(Language.getString(rawval));
			rawval = group.getAttributeValue("description");
			currentGroup.description(Language.getString(rawval));
	
			currentGroup.locked("true".equalsIgnoreCase(group.getAttributeValue("locked")));
			currentGroup.expand("true".equalsIgnoreCase(group.getAttributeValue("expand")));
			moduleGroups.put(currentGroup.groupOrder(), currentGroup);
			
			// A module ID already seen in an earlier group is skipped, so the first definition
			// wins and later duplicates get no dependencies.
			for (Element module : group.getChildren("module", group.getNamespace())) {
				String mod_id = module.getAttributeValue("id");
				if(modules.containsKey(mod_id)){ // ignore duplicate modules, the first definition is used
					continue;
				}
				String mod_opt = module.getAttributeValue("option");
				String mod_name = module.getAttributeValue("name");
				String mod_desc = module.getAttributeValue("description");
				boolean mod_locked = "true".equalsIgnoreCase(module.getAttributeValue("locked"));
				boolean doSelect = "true".equalsIgnoreCase(module.getAttributeValue("preselected"));
				
				// run pre-select if this is new install or if explicitly set
				boolean preselect = checkpreselect ? 
									doSelect || userValues.getInstallType() == InstallType.NEW
									: false;
				currentModule = new Module(userValues, mod_id, mod_opt, mod_name, mod_desc);
				currentModule.setLocked(mod_locked);
				currentModule.setGroup(currentGroup);
				currentModule.setChosen(preselect);
				
				modelems.add(module);
				
				modules.put(currentModule.getModuleID(), currentModule);
				currentGroup.addModule(currentModule);
			}
			currentGroup.refresh();
		}
	
		// Dependencies are linked only after all modules exist, so a module can depend on one
		// defined later in the file.
		loadModuleDependencies(modelems);
		userValues.setNumberOfKnownModules(modules.size());
		this.isLoaded = true;
	}
	
	private void loadModuleDependencies(Collection<Element> modelems){
		// iterate the module elements again, now that all modules are known, and set dependencies
		for (Element modelem : modelems) {
			String modid = modelem.getAttributeValue("id");
			if(!modules.containsKey(modid)){
				continue;
			}
			
			Module theModule = modules.get(modid);
			Collection<Module> theDependencies = new ArrayList<Module>();			
			for (Element dependMod : modelem.getChildren("depends", modelem.getNamespace())) {
				// An unknown dependency ID is left out.
				Module dependency = modules.get(dependMod.getAttributeValue("id"));
				if (dependency != null) {
					theDependencies.add(dependency);
				}
			}
			theModule.setDependencies(theDependencies);
		}
	}
	
	public Map<Integer, ModuleGroup> getModuleGroupList()
	{
		return moduleGroups;
	}
	
	public Map<String, Module> getModuleList(){
		return modules;
	}
	
	public ArrayList<Module> getSelectedModules(){
		ArrayList<Module> selectedModules = new ArrayList<Module>();
		Module currentModule;
		for (Iterator<Module> iter = modules.values().iterator(); iter.hasNext() ; ) {
			currentModule = iter.next();
			if(currentModule.isChosen()){
				selectedModules.add(currentModule);
			}
		}
		return selectedModules;
	}
	
	/**
	 * Locked modules keep their state. The lock argument is applied to every module changed here,
	 * so locking a group stops later group changes.
	 */
	public void setChosen(ModuleGroup group, boolean chosen, boolean lock){
		for (Module currentModule : group.moduleList()) {
			if(currentModule.isLocked()){
				continue;
			}
			setChosen(currentModule, chosen, lock);
		}
	}

	private void setPreinstalled(Module m, String release){
		m.setInstalledRelease(release);
	}
	
	/**
	 * Looking the module up by ID reaches the loaded instance even when the argument is another
	 * object with the same ID. A chosen module brings the modules it depends on.
	 */
	public void setChosen(Module module, boolean chosen, boolean lock){
			module.setChosen(chosen);
			module.setLocked(lock);
			modules.get(module.getModuleID()).setChosen(chosen);
			if (chosen) {
				activateDependencies(modules.get(module.getModuleID()));
			}
			modules.get(module.getModuleID()).getGroup().refresh();
			module.getGroup().refresh();
	}
	
	/**
	 * The ID must be loaded, or this throws. Dependencies are chosen without updating their group
	 * counts.
	 */
	public void setChosen(String moduleId){
		Module module = modules.get(moduleId);
		module.setChosen(true);
		module.getGroup().refresh();
		activateDependencies(module);
	}
	
	/**
	 * Recursive with no visited set, so a dependency cycle never ends. Dependencies are not
	 * checked for lock state.
	 */
	private void activateDependencies(Module module){
		for(Module depModule : module.getDependencies()){ 
			LOG.info("Select module " + depModule.getModuleName() + "(" + depModule.getModuleID() + ")");
			depModule.setChosen(true);
			if(!depModule.getDependencies().isEmpty()){
				activateDependencies(depModule);
			}
		}
	}
	
	public void setModuleDescription(Module module){
		if(moduleDescription != null){
			// The "<html>" prefix makes the Swing label render and wrap the description as HTML.
			moduleDescription.setText("<html>"+module.getDescription());
		}
	}
	
	public void setModuleDescription(ModuleGroup modgroup){
		if(moduleDescription != null){
			moduleDescription.setText("<html>"+modgroup.description());
		}
	}

	/**
	 * Marks each module whose feature ID is installed for the same product ID and release as the
	 * existing product, then chooses and locks it. Any failure is logged and stops the scan.
	 */
	public void loadPreInstalledModules() {
		try{
			ProductList pl = new ProductList(userValues.getSystemConnection());
			pl.setProductFilter("*INSTLD");
			String ieffectReleaseLevel = userValues.getExistingProductToUse().getReleaseLevel();
			String ieffectID = userValues.getExistingProductToUse().getProductID();
			for(Product p : pl.getProducts()){
				if(p.isInstalled()){
					String productFeatureID = p.getFeatureID();
					String productReleaseLevel = p.getReleaseLevel();
					String productID = p.getProductID();
					// translate featureID 5001 to 5000
					if(productFeatureID.equals("5001")){
						productFeatureID = "5000";
					}
					// check if release level and product ID match the existing product to use
					if(!productReleaseLevel.equals(ieffectReleaseLevel) || !productID.equals(ieffectID)){
						continue;
					}
					// crawl the modules and check which ones are installed for this release
					for (ModuleGroup mg : moduleGroups.values()) {
						for(Module m : mg.moduleList()){
							if(m.getModuleID().equals(productFeatureID)){
								setChosen(m, true, true);
								setPreinstalled(m, productReleaseLevel);
								userValues.getPreInstalledModules().put(m.getModuleID(), m);
								LOG.info("Module [{}] ID [{}] is preinstalled", m.getModuleName(), m.getModuleID());
							}
						}
					}
				}
			}
		}catch (Exception exc){
			LOG.error("Error while searching for installed modules", exc);
		}
	}
	
	/**
	 * Rebuilds the selected-module map from scratch, so modules that are no longer chosen drop
	 * out.
	 */
	public void setSelectedModules(){
		// set the selected modules 
		userValues.getSelectedModules().clear();
		for(Module selectedModule : getSelectedModules()){
			userValues.getSelectedModules().put(selectedModule.getModuleID(), selectedModule);
			LOG.info("Module [{}] ID [{}] selected for install", selectedModule.getModuleName(), selectedModule.getModuleID());
		}
	}
}
