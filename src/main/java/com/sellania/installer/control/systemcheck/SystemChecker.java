/*
 * Checks a host system against requirements read from the installer's system XML element and
 * records a status for each requirement element. The constructor sorts that element's children
 * into product, choice and PTF-group collections. checkSystem then runs the group check, each
 * product check and each choice check in that order, writing every outcome into one ordered result
 * map. checkProduct clears and refills the shared PTF maps on each call, so checkChoice can read
 * the PTF results of the product it has just checked. Descriptions fetched along the way stay
 * available through getDescription, and passing products push their default variables into the
 * shared installer values.
 */
package com.sellania.installer.control.systemcheck;

import com.ibm.as400.access.PTF;
import com.ibm.as400.access.PTFGroup;
import com.ibm.as400.access.PTFGroupList;
import com.ibm.as400.access.Product;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemChecker {
	
	public static final String NO_DESCRIPTION = "No description available";
	
	/**
	 * PTFMISSING comes only from product checks, and PTF groups and choices end as OK or
	 * NOTINSTALLED.
	 */
	public enum RESULT { OK, NOTINSTALLED, LOADERROR, PTFMISSING };
	
	private final static Logger LOG = LoggerFactory.getLogger(SystemChecker.class);

	/**
	 * Keyed by upper-cased id; a later element with the same id replaces the earlier one but keeps
	 * the first one's position in iteration.
	 */
	private Map<String, Element> products = new LinkedHashMap<>(); 
	private Map<String, Element> ptfGroups = new LinkedHashMap<>();
	private List<Element> choices = new ArrayList<>();
	/**
	 * Holds only the PTF results of the most recent checkProduct call, in document order.
	 */
	private Map<Element, RESULT> ptfmap = new LinkedHashMap<>();
	private Map<String, String> ptfLoadStates = new HashMap<>();
	private Map<String, Exception> ptfLoadErrors = new HashMap<>();
	/**
	 * Product and PTF ids are stored as written in the XML but group names upper-cased, so lookups
	 * must use the same case.
	 */
	private Map<String, String> descriptions = new HashMap<>();
	/**
	 * Null until checkSystem runs; each run replaces it with a new map.
	 */
	private Map<Element, RESULT> checkResult;
	
	private InstallerValues userValues;
	
	public SystemChecker(InstallerValues vals) {
		this.userValues = vals;
		Element oselem = userValues.getSystemElement();
		
		// Children with any other element name are ignored.
		for (Element child : oselem.getChildren()) {
			if ("productload".equals(child.getName())) {
				products.put(child.getAttributeValue("id").toUpperCase(), child);
			} else if ("choice".equals(child.getName())) {
				choices.add(child);
			} else if ("ptfgroup".equals(child.getName())) {
				ptfGroups.put(child.getAttributeValue("id").toUpperCase(), child);
			}
		}
	}
	
	/**
	 * Returns LOADERROR when the product lookup fails, NOTINSTALLED when the product is absent,
	 * PTFMISSING when any listed PTF is not applied or cannot be read, and OK otherwise; an
	 * installed product with no ptf children is OK. With choice true nothing is logged per product
	 * and nothing goes into checkResult, leaving the caller to use the return value and ptfmap.
	 */
	private RESULT checkProduct(Element p, boolean choice) { 
		String description = null;
		String id = p.getAttributeValue("id");
		String option = "*BASE";
		String feature = "*CODE";
		String release = "*CUR";
		String special = null;
		RESULT result = RESULT.NOTINSTALLED;
		
		// Clearing first keeps PTF results of an earlier product out of this product's entries.
		ptfmap.clear();
		ptfLoadErrors.clear();
		ptfLoadStates.clear();
		
		if (p.getAttributeValue("option") != null) {
			option = p.getAttributeValue("option");
		}
		
		if (p.getAttributeValue("release") != null) {
			release = p.getAttributeValue("release");
		}
		
		if (p.getAttributeValue("feature") != null) {
			feature = p.getAttributeValue("feature");
		}
		
		Element eleSpecial = p.getChild("speciallogic", p.getNamespace());
		if (eleSpecial != null) {
			special = eleSpecial.getText();
		}
		
		// Missing option, release or feature attributes fall back to *BASE, *CODE and *CUR.
		Product prod = new Product(userValues.getSystemConnection(), id, option, release, feature);
		
		try {
			prod.refresh();
			description = prod.getDescriptionText().trim();
			descriptions.put(id, description);
			
			if (prod.isInstalled()) {
				List<Element> ptflist = p.getChildren("ptf", p.getNamespace());
				boolean ptfCheck = true;
				
				for (Element ptfelem : ptflist) {
					String ptfid = ptfelem.getAttributeValue("id");
					PTF ptf = new PTF(userValues.getSystemConnection(), ptfid);
					
					try {
						ptf.refresh();
						
						// Symptom strings are joined with a trailing slash, e.g. A and B give
						// "A/B/"; the trim below does not remove that slash.
						StringBuffer desc = new StringBuffer();
						for (String symptom : ptf.getSymptomStrings()) {
							desc.append(symptom).append("/");
						}
						
						descriptions.put(ptfid, desc.toString().trim());
						
						String loadState = ptf.getLoadedStatus();
						// Only applied, permanently applied and superseded PTFs count as installed.
						// Any other value is kept in ptfLoadStates so it can be logged later.
						if (PTF.STATUS_APPLIED.equals(loadState) || 
							PTF.STATUS_APPLIED_PERMANENT.equals(loadState) || 
							PTF.STATUS_SUPERSEDED.equals(loadState) ) {
							
							ptfmap.put(ptfelem, RESULT.OK);
							
						} else {
							ptfmap.put(ptfelem, RESULT.NOTINSTALLED);
							ptfLoadStates.put(ptfid, loadState);
							
							if (ptfCheck) {
								ptfCheck = false;
							}
						}
						
					} catch (Exception e) {
						// A PTF that cannot be read counts against the product just like one that
						// is not applied.
						ptfmap.put(ptfelem, RESULT.LOADERROR);
						ptfLoadErrors.put(ptfid, e);
						
						if (ptfCheck) {
							ptfCheck = false;
						}
					}
				}
				
				if (ptfCheck) {
					result = RESULT.OK;
					if (! choice) {
						LOG.info("Product:   {} Option: {} Feature: {} Release: {} is correctly installed", 
						Utils.fillRight(id, 10), 
						Utils.fillLeft(option, 10), 
						Utils.fillRight(feature, 10),
						Utils.fillRight(release, 10));
					}
					// Defaults are applied only when the product and all its listed PTFs pass.
					loadVariables(p);
				} else {
					result = RESULT.PTFMISSING;
					if (! choice) {
						LOG.info("Product:   {} Option: {} Feature: {} Release: {} is missing required PTF", 
						Utils.fillRight(id, 10), 
						Utils.fillLeft(option, 10), 
						Utils.fillRight(feature, 10),
						Utils.fillRight(release, 10));
					}
				}
		
			} else {
				result = RESULT.NOTINSTALLED;
				if (! choice) {
					LOG.info("Product:   {} Option: {} Feature: {} Release: {} is not installed, Load State: {}", 
						Utils.fillRight(id, 10), 
						Utils.fillLeft(option, 10), 
						Utils.fillRight(feature, 10),
						Utils.fillRight(release, 10),
						prod.getLoadState());
				}
			}
			
		} catch (Exception e) {
			// If this happens after some PTFs were checked, ptfmap keeps those entries and they
			// are still written below.
			result = RESULT.LOADERROR;
			if (! choice) {
				LOG.error("Error during check for Product: " + id + " Option: " + option + " Feature: " +
							feature + " Release: " + release, e);
			} else {
				LOG.error("Error during check for Product in a Choice", e);
			}
		}
		
		if (result == RESULT.OK && special != null) {
		}
		
		//Hier muss die Checkliste zusammengesetzt werden.
		//Wenn es kein Choice ist, dann wird jetzt das Ergebnis des Produkt Checks geschrieben!
		if (! choice) {
			checkResult.put(p, result);
			// PTF entries follow their product in checkResult because the map keeps insertion
			// order.
			checkResult.putAll(ptfmap);
			
			for (Element ptf : ptfmap.keySet()) {
				String ptfid = ptf.getAttributeValue("id");
				RESULT res = ptfmap.get(ptf);
				
				switch (res) {
					case LOADERROR:
						LOG.error("Error while checking PTF [" + ptfid + "]", ptfLoadErrors.get(ptfid));
						break;
					case NOTINSTALLED:
						LOG.error("PTF [{}] is not correctly installed; Load State: {}", ptfid, ptfLoadStates.get(ptfid));
						break;
					case OK:
						LOG.info("PTF [{}] correctly installed", ptfid);
						break;
					default:
						LOG.warn("PTF [{}] unknown install state: {}", ptfid, res);
				}
			}
		}
		
		return result;
	}

	/**
	 * Of the groups on the system whose upper-cased name matches a required group, only those in
	 * installed status count, and the highest level among them is kept; e.g. installed levels 12
	 * and 15 keep 15, which passes a required level of 14. Required groups with no installed match
	 * end as NOTINSTALLED.
	 */
	private void checkPTFGroups() throws Exception {
		PTFGroupList ptfglist = new PTFGroupList(userValues.getSystemConnection());
		Map<String, PTFGroup> foundmap = new HashMap<>();
		
		for (PTFGroup ptfg : ptfglist.getPTFGroup()) {
			String ptfgname = ptfg.getPTFGroupName().toUpperCase();

			if (ptfGroups.containsKey(ptfgname)) {
				// Only installed groups are considered. Groups in any other status are logged
				// here and later reported as not found.
				if (PTFGroup.PTF_GROUP_STATUS_INSTALLED != ptfg.getPTFGroupStatus()) {
					LOG.error("PTF Group: {} Level: {} is not installed, State: {}",
										Utils.fillRight(ptfg.getPTFGroupName(), 10),
										Utils.fillLeft(ptfg.getPTFGroupLevel(), 10),
										Utils.ptfStateToString(ptfg.getPTFGroupStatus()));
				} else {
					//Wenn die Übereinstimmung gefunden wurde, dann nur die Abhängigkeiten merken
					// und spätern zuordnen.
					if (foundmap.containsKey(ptfgname)) {
						if (ptfg.getPTFGroupLevel() > foundmap.get(ptfgname).getPTFGroupLevel()) {
							foundmap.put(ptfgname, ptfg);
						}
					} else {
						foundmap.put(ptfgname, ptfg);
					}
				}
			}
		}

		for (String ptfgname : foundmap.keySet()) {
			PTFGroup foundgrp = foundmap.get(ptfgname);
			// The level attribute must hold an integer; a NumberFormatException propagates out of
			// checkSystem.
			int requiredLevel = Integer.parseInt(ptfGroups.get(ptfgname).getAttributeValue("level"));
			
			descriptions.put(ptfgname, foundgrp.getPTFGroupDescription().trim());
			
			if (foundgrp.getPTFGroupLevel() >= requiredLevel) {
				LOG.info("PTF Group: {} Level: {} correctly installed",
								Utils.fillRight(foundgrp.getPTFGroupName(), 10),
								Utils.fillLeft(foundgrp.getPTFGroupLevel(), 10));
				
				checkResult.put(ptfGroups.get(ptfgname), RESULT.OK);
			} else {
				LOG.error("PTF Group: {} Level: {} is too old, required level: {}",
										Utils.fillRight(foundgrp.getPTFGroupName(), 10),
										Utils.fillLeft(foundgrp.getPTFGroupLevel(), 10),
										Utils.fillRight(requiredLevel, 10));
				
				checkResult.put(ptfGroups.get(ptfgname), RESULT.NOTINSTALLED);
			}
		}

		// Covers groups absent from the system as well as groups present only in a non-installed
		// status.
		for (String ptfgname : ptfGroups.keySet()) {
			if (! foundmap.containsKey(ptfgname)) {
				Element ptfgelem = ptfGroups.get(ptfgname);
				
				checkResult.put(ptfgelem, RESULT.NOTINSTALLED);
				LOG.error("PTF Group: {} Level: {} was not found on the System", 
						Utils.fillRight(ptfgname, 10),
						Utils.fillLeft(ptfgelem.getAttributeValue("level"), 10));
			}
		}
	}
	
	/**
	 * Products are tried in document order and the first OK one fulfils the choice; breaking there
	 * leaves ptfmap holding that product's PTF results. When none passes, only the choice element
	 * is recorded, not its individual products.
	 */
	private void checkChoice(Element choice) {
		String choiceDesc = choice.getAttributeValue("description");
		Element foundProduct = null;
		
		for (Element product : choice.getChildren("productload", choice.getNamespace())) {
			RESULT result = checkProduct(product, true);
			
			if (RESULT.OK == result) {
				foundProduct = product;
				break;
			}
		}
		
		if (foundProduct == null) {
			checkResult.put(choice, RESULT.NOTINSTALLED);
			LOG.error("Choice: " + choiceDesc + " is NOT fullfilled");
		} else {
			String id = foundProduct.getAttributeValue("id");
			String option = "*BASE";
			String feature = "*CODE";
			String release = "*CUR";
			
			if (foundProduct.getAttributeValue("option") != null) {
				option = foundProduct.getAttributeValue("option");
			}
			
			if (foundProduct.getAttributeValue("release") != null) {
				release = foundProduct.getAttributeValue("release");
			}
			
			if (foundProduct.getAttributeValue("feature") != null) {
				feature = foundProduct.getAttributeValue("feature");
			}
			
			checkResult.put(foundProduct, RESULT.OK);
			// These are all OK, since the product check passed only if every listed PTF did.
			for (Element ptf : ptfmap.keySet()) {
				checkResult.put(ptf, ptfmap.get(ptf));
			}
			
			LOG.info("Choice " + choiceDesc + " is fullfilled");
			LOG.info("Product:   {} Option: {} Feature: {} Release: {} is correctly installed", 
					Utils.fillRight(id, 10), Utils.fillLeft(option, 10), Utils.fillRight(feature, 10), 
					Utils.fillRight(release, 10));
			for (Element ptf : ptfmap.keySet()) {
				LOG.info("PTF: " + ptf.getAttributeValue("id"));
			}
		}
	}
	
	/**
	 * Synchronized because every check writes to the shared instance maps; an exception from the
	 * group check ends the run before any product is checked.
	 */
	public synchronized Map<Element, RESULT> checkSystem() throws Exception {
		checkResult = new LinkedHashMap<>();

		checkPTFGroups();
		
		for (Element product : products.values()) {
			checkProduct(product, false);
		}
		
		for (Element choice : choices) {
			checkChoice(choice);
		}
		
		// The returned map is the field itself; a later run builds a new map and leaves this one
		// unchanged.
		return checkResult;
	}

	/**
	 * Each defaults child becomes a variable whose name is wrapped in percent signs, e.g. key LIB
	 * with value " MYLIB " is stored as %LIB% = MYLIB; both attributes must be present.
	 */
	private void loadVariables(Element prod) {
		List<Element> defaults = prod.getChildren("defaults", prod.getNamespace());
		
		for (Element def : defaults) {
			String varname = def.getAttributeValue("key").trim();
			String varvalue = def.getAttributeValue("value").trim();
			
			userValues.addVar("%" + varname + "%", varvalue);
		}
	}
	
	/**
	 * Ids that no check has looked up yet, including every id before checkSystem has run, give
	 * NO_DESCRIPTION.
	 */
	public String getDescription(String id) {
		String retval = NO_DESCRIPTION;
		
		if (descriptions.containsKey(id)) {
			retval = descriptions.get(id);
		}
		
		return retval;
	}
}
