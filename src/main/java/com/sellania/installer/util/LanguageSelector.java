/*
 * Determines the installation's primary language and maintains the user's selection of secondary
 * languages in the shared InstallerValues. The constructor reads the operating system's primary
 * language feature ID from the *OPSYS product and looks it up in the supported-language map. That
 * ID, or "NONE" if it is not in the map, is stored as the primary language and published as the
 * %primary_language% variable. For installs other than NEW, the secondary languages of every
 * pre-installed module are added to the shared collection. Later add and remove calls edit that
 * same collection in place.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Product;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.util.module.Module;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageSelector
{

	public enum SYSTEM_SUPPORT
	{
		SYSLANG_UNSUPPORTED, SYSLANG_SUPPORTED
	}

	private static final Logger LOG = LoggerFactory.getLogger(LanguageSelector.class);

	private AS400 ibmsrv;
	private InstallerValues userValues;

	/**
	 * Starts as unsupported and is set by loadPrimaryLanguage during construction.
	 */
	private SYSTEM_SUPPORT sysLangSupported = SYSTEM_SUPPORT.SYSLANG_UNSUPPORTED;

	private String primaryLanguage;
	private String systemLanguageId = "";

	public LanguageSelector(InstallerValues iv)
	{
		this.ibmsrv = iv.getSystemConnection();
		this.userValues = iv;

		// The order matters: loadPrimaryLanguage looks up the ID that setSystemLanguage stores.
		setSystemLanguage();
		loadPrimaryLanguage();
		loadPreInstalledLanguages();
	}

	private void loadPrimaryLanguage()
	{
		Element eLanguage = userValues.getSupportedLanguages().get(systemLanguageId);

		if (eLanguage != null)
		{
			sysLangSupported = SYSTEM_SUPPORT.SYSLANG_SUPPORTED;
			LOG.info("The primary language [{}] is supported and used for i-effect", systemLanguageId);
			userValues.addVar("%primary_language%", systemLanguageId);
			primaryLanguage = systemLanguageId;
		}
		else
		{
			sysLangSupported = SYSTEM_SUPPORT.SYSLANG_UNSUPPORTED;
			LOG.warn("The primary language [{}] is not suported, set to NONE", systemLanguageId);
			userValues.addVar("%primary_language%", "NONE");
			primaryLanguage = "NONE";
		}

	}

	private void setSystemLanguage()
	{
		Product p1 = new Product(ibmsrv, "*OPSYS");
		try
		{
			p1.refresh();
			systemLanguageId = p1.getPrimaryLanguageFeatureID();
		}
		catch (Exception e)
		{
			LOG.error("Exception occurred during scan for system language", e);
			// A failed scan leaves no usable ID, so the lookup that follows misses and the primary
			// language becomes "NONE".
			systemLanguageId = "";
		}
	}

	private void loadPreInstalledLanguages()
	{
		// load secondary languages as well

		if (userValues.getInstallType() != InstallType.NEW)
		{
			for (Module m : userValues.getPreInstalledModules().values())
			{
				// Languages from all pre-installed modules are merged into the selection the user
				// edits.
				userValues.getSecondaryLanguages().addAll(m.getSecondaryLanguages());
			}
		}

	}

	public void addSecondaryLanguage(String langID)
	{
		// Duplicates and the primary language are ignored. For example, with primary "2924",
		// adding "2924" changes nothing.
		if (userValues.getSecondaryLanguages().contains(langID))
		{
			// this language is already selected
			return;
		}

		if (primaryLanguage.equals(langID))
		{
			return;
		}

		userValues.getSecondaryLanguages().add(langID);
		LOG.info("Added language [{}]", langID);
	}

	public void removeLanguage(String langID)
	{
		// The removal is logged even if the ID was not in the selection.
		userValues.getSecondaryLanguages().remove(langID);
		LOG.info("Removed language [{}]", langID);
	}

	public SYSTEM_SUPPORT getSysLangSupported()
	{
		return sysLangSupported;
	}

	public String getPrimary()
	{
		return primaryLanguage;
	}

}
