/*
 * Stand-in for the IBM i host: a product load of the stand-in host. The host file lists them as
 * product.ID.RELEASE.OPTION.FEATURE=LOADSTATE|DESCRIPTION[|MESSAGEFILE]; load state 90 is installed.
 * *OPSYS is the product named by os.product.
 */
package com.ibm.as400.access;

import java.util.Map;

public class Product {
	private final AS400 system;
	private final String productID;
	private final String productOption;
	private final String releaseLevel;
	private final String featureID;
	/** Release, feature and the host entry of the load found by refresh, null when there is none. */
	private String[] found;

	public Product(AS400 system, String productID) {
		this(system, productID, "*BASE", "*CUR", "*CODE");
	}

	public Product(AS400 system, String productID, String productOption, String releaseLevel, String featureID) {
		this.system = system;
		this.productID = productID;
		this.productOption = "*BASE".equals(productOption) ? "0000" : String.format("%4s", productOption).replace(' ', '0');
		this.releaseLevel = releaseLevel;
		this.featureID = featureID;
	}

	Product(AS400 system, String productID, String productOption, String releaseLevel, String featureID, String entry) {
		this(system, productID, productOption, releaseLevel, featureID);
		this.found = new String[] { releaseLevel, featureID, entry };
	}

	/** Finds the load; *CUR matches every release, *CODE every code load (features 5xxx). */
	public boolean refresh() throws ObjectDoesNotExistException {
		String id = "*OPSYS".equals(productID) ? StandInHost.get().value("os.product") : productID;
		for (Map.Entry<String, String> load : StandInHost.get().entries("product." + id + ".").entrySet()) {
			String[] key = load.getKey().split("\\.");
			if (key[1].equals(productOption) && (releaseLevel.equals(key[0]) || "*CUR".equals(releaseLevel))
					&& (featureID.equals(key[2]) || ("*CODE".equals(featureID) && key[2].startsWith("5")))) {
				found = new String[] { key[0], key[2], load.getValue() };
				return true;
			}
		}
		throw new ObjectDoesNotExistException(productID + " option " + productOption + " release " + releaseLevel,
				ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
	}

	private String field(int index) throws ObjectDoesNotExistException {
		if (found == null) {
			refresh();
		}
		String[] fields = found[2].split("\\|");
		return index < fields.length ? fields[index] : "";
	}

	public boolean isInstalled() throws ObjectDoesNotExistException {
		return "90".equals(field(0));
	}

	public String getLoadState() throws ObjectDoesNotExistException {
		return field(0);
	}

	public String getDescriptionText() throws ObjectDoesNotExistException {
		return field(1);
	}

	public String getDescriptionMessageFile() throws ObjectDoesNotExistException {
		return field(2);
	}

	public String getReleaseLevel() throws ObjectDoesNotExistException {
		field(0);
		return found[0];
	}

	public String getFeatureID() throws ObjectDoesNotExistException {
		field(0);
		return found[1];
	}

	public String getPrimaryLanguageFeatureID() {
		return StandInHost.get().value("os.primaryLanguage");
	}

	public String getProductID() {
		return productID;
	}

	public String getProductOption() {
		return productOption;
	}

	public AS400 getSystem() {
		return system;
	}
}
