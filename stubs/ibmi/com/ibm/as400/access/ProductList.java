/*
 * Stand-in for the IBM i host: the list of the product loads of the stand-in host.
 */
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductList {
	private final AS400 system;
	private String filter = "*ALL";
	private String option = "*ALL";

	public ProductList(AS400 system) {
		this.system = system;
	}

	/** *INSTLD lists the installed loads only. */
	public void setProductFilter(String filter) {
		this.filter = filter;
	}

	public void setProductOption(String option) {
		this.option = "*BASE".equals(option) ? "0000" : option;
	}

	public Product[] getProducts() {
		List<Product> products = new ArrayList<>();
		for (Map.Entry<String, String> load : StandInHost.get().entries("product.").entrySet()) {
			// ID.RELEASE.OPTION.FEATURE
			String[] key = load.getKey().split("\\.");
			boolean installed = load.getValue().startsWith("90|");
			if ((installed || !"*INSTLD".equals(filter)) && ("*ALL".equals(option) || option.equals(key[2]))) {
				products.add(new Product(system, key[0], key[2], key[1], key[3], load.getValue()));
			}
		}
		return products.toArray(new Product[0]);
	}
}
