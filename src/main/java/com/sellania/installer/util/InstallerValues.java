package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JDBCDriver;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.EnvironmentVariable;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.FTP;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.Product;
import com.ibm.as400.access.ProductList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SystemValue;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.constants.Variables;
import com.sellania.installer.control.systemcheck.CheckLibraryLockContainer;
import com.sellania.installer.util.module.Module;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerValues {
	private static final Logger LOG = LoggerFactory.getLogger(InstallerValues.class);

	private boolean isSystemcheck = false;
	private InstallType installType;

	private boolean syscheckPassed;

	private boolean hasInstallActiveMark = false;

	private boolean licenceAgreed = false;
	private Path licenseFile = null;
	private Path webctrlKey = null;
	private Path webctrlCrt = null;
	private int buildNumber;

	private final Map<String, String> vars = new TreeMap<>();

	private final Map<String, Module> selectedModules = new HashMap<>();
	private final Collection<String> selectedSecondaryLanguages = new HashSet<>();

	// the used log file for the current installation
	private File realLogFile = null;
	private File lockfile = null;
	// the extended log file with more information, than the real log-file
	private File extendedLogFile = null;



	// destination library paths (system, application)
	private String destSysInstallPath;
	private String destAppInstallPath;

	// system connection by host name and login data
	private AS400 systemConnection;

	// system ftp connection by host name and login data
	private FTP systemFtpConnection;

	// all devices in system
	private List<AspDevice> aspDevices;

	// OS version of the connected system ("IBM i" version/release)
	private String osVersion;

	// a list of already installed i-effect versions
	private final Map<String, Product> ieffectProducts = new HashMap<>();
	private Product existingProductToUse = null;
	private String existingASPDeviceToUse = null;

	private final Map<String, Module> preInstalledModules = new HashMap<>();

	private Map<String, Map<Integer, QSYSObjectPathName>> ieffectLibraries = new HashMap<>();
	private String preInstalledVersion = null;

	private Element configRoot = null;
	private Element languageRoot = null;
	private Element modulesRoot = null;

	private Namespace ns = null;

	private final List<String> requiredPermissions = new ArrayList<>();

	private String softwareversion;

	private String softwareVersionName;

	private int numberOfKnownModules = 0;

	private final Map<String, Element> supportedLanguages = new TreeMap<>();

	private CheckLibraryLockContainer lockChecker;

	/**
	 * return the software to install version
	 * 
	 * @return
	 */
	public String getSoftwareVersion() {
		return softwareversion;
	}

	public InstallType getInstallType() {
		return installType;
	}

	public void setInstallType(InstallType installType) {
		this.installType = installType;
	}

	/**
	 * return destination system installation folder
	 * 
	 * @return
	 */
	public String getDestInstallPath() {
		return this.destSysInstallPath;
	}

	/**
	 * set destination system installation folder
	 * 
	 * @param sysLibrary
	 */
	public void setDestInstallPath(String sysLibrary) {
		// convert the provided value to upper case
		sysLibrary = sysLibrary.toUpperCase();

		// IFSFile.getName keeps only the last path element, so "/QSYS.LIB/ABC.LIB" and "ABC" both
		// give "ABC". The ".LIB" suffix is then added again to build the full path.
		String sysInstallName = new IFSFile(this.systemConnection, sysLibrary)
				.getName().replace(".LIB", "");
		String sysInstallNameFQN = sysInstallName + ".LIB";
		String sysInstallPath = "/QSYS.LIB/" + sysInstallNameFQN;

		addVar("%sys_lib%", sysInstallName);

		this.destSysInstallPath = sysInstallPath;
	}

	public Map<String, Module> getPreInstalledModules() {
		return this.preInstalledModules;
	}

	public Map<String, Module> getSelectedModules() {
		return this.selectedModules;
	}

	public Map<String, Product> getIeffectProducts(boolean load) {
		if (load) {
			// The cache is cleared before loading. On an error, the products found so far stay in
			// the map.
			this.ieffectProducts.clear();

			ProductList pl = new ProductList(getSystemConnection());
			pl.setProductFilter("*INSTLD");
			pl.setProductOption("*BASE");

			try {
				for (Product product : pl.getProducts()) {
					// Only the installed *BASE options whose product id matches the configuration
					// are kept, keyed by release level. A second product with the same release
					// would replace the first.
					String configProductId = this.getConfigRoot().getAttributeValue("id");
					if (product.getProductID().equals(configProductId)) {
						this.ieffectProducts.put(product.getReleaseLevel(), product);
						LOG.info("Found i-effect version " + product.getReleaseLevel());
					}
				}
				if (this.ieffectProducts.size() == 0) {
					LOG.info("No pre-installed i-effect versions found");
				} else {
					this.setPreInstalledVersion();
				}
			} catch (Exception e) {
				LOG.error("Error while getting system information", e);
			}
		}

		return this.ieffectProducts;
	}

	/**
	 * the OS version for the connected IBM i machine must have the format
	 * 
	 * [V1R1M1]
	 * 
	 * @return
	 */
	public String getSystemVersion() {
		return this.osVersion;
	}

	public String getTempInstallPath() {
		return getVar("%temp_dir%");
	}

	/**
	 * set the temporary installation directory
	 * 
	 * @param tmpPath
	 */
	public void setTempInstallPath(String tmpPath) {
		addVar("%temp_dir%", tmpPath);
	}

	/**
	 * add a new required permission to the list if not already contained
	 * 
	 * @param permission
	 */
	private void addPermission(String permission) {
		if (!this.requiredPermissions.contains(permission)) {
			this.requiredPermissions.add(permission);
		}
	}

	public List<String> getRequiredPermissions() {
		return this.requiredPermissions;
	}

	/**
	 * adds a new variable to the installer variable collection
	 * 
	 * @param var   - variable name
	 * @param value - variable alue
	 */
	public void addVar(String var, String value) {
		value = checkVar(var, value);
		this.vars.put(var, value);
	}

	/**
	 * check the value and correct it if necessary
	 * 
	 * 
	 * @param name
	 * @param value
	 */
	private String checkVar(String name, String value) {
		// Null values are rejected so that later string replacement over all variables never meets
		// a null value from here.
		if (value == null) {
			throw new NullPointerException("Variable [" + name + "] can not be null.");
		}

		// The placeholders are matched exactly and are case sensitive. Any other value passes
		// through unchanged.
		switch (value) {
		case "*CURRENTDATE":
			value = Variables.VALUE_CURRENT_DATE;
			break;
		case "*CURRENTTIME":
			value = Variables.VALUE_CURRENT_TIME;
			break;
		case "*VERSION":
			// "*VERSION" takes the software version, which is only set after init(). Before that
			// it is null, and startsWith throws.
			value = this.softwareversion;
			break;

		default:
			break;
		}

		// A value like "%%user.home" is replaced by that Java system property. An undefined
		// property returns null, which is stored as is, despite the null check above.
		if (value.startsWith("%%")) {
			value = value.replace("%%", "");
			value = System.getProperty(value);
		}

		return value;
	}

	/**
	 * return value from variable with name
	 * 
	 * @param var
	 * @return
	 */
	public String getVar(String var) {
		return this.vars.get(var);
	}

	public Map<String, String> getVars() {
		return this.vars;
	}

	/**
	 * collection of selected secondary languages
	 * 
	 * @return
	 */
	public Collection<String> getSecondaryLanguages() {
		return this.selectedSecondaryLanguages;
	}

	/**
	 * load asp devices from system
	 */
	private void loadAspDevices() {
		final String CATALOG_NAME = "CATALOG_NAME";
		final String CATALOG_ASPGRP = "CATALOG_ASPGRP";
		final String CATALOG_TYPE = "CATALOG_TYPE";

		final String SELECT_CATALOG_WITH_ASP = "SELECT CATALOG_NAME,CATALOG_ASPGRP,CATALOG_TYPE"
				+ " FROM qsys2.syscatalogs WHERE CATALOG_STATUS = 'AVAILABLE'";

		this.aspDevices = new ArrayList<>();

		AS400JDBCDriver driver = new AS400JDBCDriver();
		try {
			try (Connection conn = driver.connect(this.getSystemConnection());
					Statement statement = conn.createStatement();
					ResultSet result = statement.executeQuery(SELECT_CATALOG_WITH_ASP);) {
				while (result.next()) {
					String name;
					// Rows without an ASP group are kept only for the LOCAL catalog, which is
					// mapped to *SYSBAS. Other rows without a group are skipped.
					if (result.getString(CATALOG_ASPGRP) == null) {
						if (result.getString(CATALOG_TYPE).trim().equals("LOCAL")) {
							// System Base i-ASP
							name = "*SYSBAS";
						} else {
							continue;
						}
					} else {
						name = result.getString(CATALOG_ASPGRP);
					}
					String catalog = result.getString(CATALOG_NAME);
					this.aspDevices.add(new AspDevice(name, catalog));
				}
			}
		} catch (Exception exc) {
			LOG.error("Could not get ASP devices", exc);
			this.aspDevices.clear();
			this.aspDevices.add(new AspDevice("*SYSBAS", "unknown"));
		}

		// Loading devices always resets both the application and database devices to *SYSBAS. This
		// also switches the connection's IASP group to *NONE.
		setApplicationIaspDevice("*SYSBAS");
		setDatabaseIaspDevice("*SYSBAS");
	}

	/**
	 * Map containing all supported languages
	 * 
	 * @return
	 */
	public Map<String, Element> getSupportedLanguages() {
		return this.supportedLanguages;
	}

	/**
	 * load all asp device information from system
	 * 
	 * @return
	 */
	public List<AspDevice> getAspDevices() {
		if (this.aspDevices == null) {
			loadAspDevices();
		}
		return this.aspDevices;
	}

	/**
	 * init required variables from the configuration file.
	 */
	public void init() {
		Element versions = configRoot.getChild("version", ns);

		this.softwareversion = versions.getChild("software", ns).getAttributeValue("version");
		this.softwareVersionName = versions.getChild("software", ns).getAttributeValue("name");

		loadGlobalVariables();
		loadLanguages();
		loadPermissions();

		LOG.info("Software being installed: i-effect " + this.softwareversion);
	}

	/**
	 * load all required permissions from configuration file.
	 */
	private void loadPermissions() {
		Element permissions = configRoot.getChild("userpermissions", ns);
		for (Element perm : permissions.getChildren()) {
			String permission = perm.getAttributeValue("name");
			// Entries without a name, or with an empty one, are ignored. addPermission drops
			// duplicates and keeps the first-seen order.
			if (permission != null && permission.length() > 0) {
				addPermission(permission);
			}
		}
	}

	/**
	 * fetch all supported languages from the language configuration
	 */
	private void loadLanguages() {
		this.supportedLanguages.clear();

		Namespace ns = this.languageRoot.getNamespace();
		Element eleSupported = this.languageRoot.getChild("supported", ns);

		for (Element lang : eleSupported.getChildren("language", ns)) {
			this.supportedLanguages.put(lang.getAttributeValue("id"), lang);
		}
	}

	public Product getExistingProductToUse() {
		return this.existingProductToUse;
	}

	public void setExistingProductToUse(Product existingProductToUse) {
		this.existingProductToUse = existingProductToUse;
	}

	public String getPreInstalledVersion() {
		return this.preInstalledVersion;
	}

	/**
	 * Activate the use to use the previous version and add the value to variable
	 * %previous_version%.
	 * 
	 * @param enable
	 */
	public void activatePreInstalledVersion(boolean enable) {
		if (enable) {
			addVar("%previous_version%", this.preInstalledVersion);
		} else {
			addVar("%previous_version%", getSoftwareVersion());
		}
	}

	/**
	 * set the logfile to use
	 * 
	 * @param logfile
	 */
	public void setRealLogFile(File logfile) {
		this.realLogFile = logfile;

		// create extended logfile from it
		String path = logfile.getAbsolutePath();
		// This assumes a four-character extension such as ".log". For example, "install.log"
		// becomes "install_extended.log". A shorter name throws, and other extensions are cut
		// wrongly.
		path = path.substring(0, path.length() - 4);
		path += "_extended.log";

		this.extendedLogFile = new File(path);
	}

	/**
	 * returns the real log file
	 * 
	 * @return
	 */
	public File getRealLogFile() {
		return this.realLogFile;
	}

	/**
	 * returns the extended log file
	 * 
	 * @return
	 */
	public File getExtendedLogFile() {
		return this.extendedLogFile;
	}

	public File getLockfile() {
		return this.lockfile;
	}

	public void setLockfile(File lockfile) {
		this.lockfile = lockfile;
	}

	/**
	 * returns the root element of the configuration file
	 * 
	 * @return
	 */
	public Element getConfigRoot() {
		return this.configRoot;
	}

	/**
	 * returns the root element of the modules configuration
	 * 
	 * @return
	 */
	public Element getModulesRoot() {
		return this.modulesRoot;
	}

	/**
	 * set root elements for installation
	 * 
	 * @param configRoot
	 * @param languageRoot
	 * @param modulesRoot
	 */
	public void setElementRoots(Element configRoot, Element languageRoot, Element modulesRoot) {
		this.configRoot = configRoot;
		this.languageRoot = languageRoot;
		this.modulesRoot = modulesRoot;
	}

	/**
	 * find out the highest pre installed version that is allowed for upgrade.
	 */
	private void setPreInstalledVersion() {
		List<String> allowedVersions = getValidSoftwareVersionsFromXml();

		String lastVersion = null;

		// Only releases listed as upgrade sources in the configuration (or equal to the version
		// being installed) are candidates. The result is null when none of the installed releases
		// is allowed.
		for (String currentRelease : this.ieffectProducts.keySet()) {
			if (allowedVersions.contains(currentRelease)) {
				if (lastVersion == null) {
					lastVersion = currentRelease;
				} else {
					// Releases are compared digit by digit at fixed positions 1, 3 and 5, so this
					// only works for single-digit "VxRyMz" strings such as "V2R8M0". A two-digit
					// part would be misread, and a non-digit character there throws
					// NumberFormatException.
					int v_current = Integer.parseInt(currentRelease.charAt(1) + "");
					int r_current = Integer.parseInt(currentRelease.charAt(3) + "");
					int m_current = Integer.parseInt(currentRelease.charAt(5) + "");

					int v_last = Integer.parseInt(lastVersion.charAt(1) + "");
					int r_last = Integer.parseInt(lastVersion.charAt(3) + "");
					int m_last = Integer.parseInt(lastVersion.charAt(5) + "");

					// check e.g: 3 / 2 / 1
					if (v_current < v_last) {
						// ignore it
						continue;
					}
					if (v_current > v_last) {
						lastVersion = currentRelease;
						continue;
					}

					if (r_current < r_last) {
						continue;
					}
					if (r_current > r_last) {
						lastVersion = currentRelease;
						continue;
					}

					if (m_current < m_last) {
						continue;
					}
					if (m_current > m_last) {
						lastVersion = currentRelease;
						continue;
					}
				}
			}
		}
		LOG.info("The previous version is set to [{}]", lastVersion);
		this.preInstalledVersion = lastVersion;
	}

	/**
	 * returns a list of valid previous versions to upgrade from based on the
	 * configuration file and the current software version
	 * 
	 * @return
	 */
	private List<String> getValidSoftwareVersionsFromXml() {
		LOG.info("Get all valid software upgrade paths");

		List<String> versions = new ArrayList<>();

		versions.add(getSoftwareVersion());

		for (Element upgradeStack : this.configRoot.getChildren("upgrade_from", ns)) {
			String[] releases = upgradeStack.getAttributeValue("release").split(" ");
			for (String release : releases) {
				versions.add(release);
				LOG.info("Found upgrade path from [{}]", release);
			}
		}
		return versions;
	}

	public boolean licenceAgreed() {
		return this.licenceAgreed;
	}

	public void agreeLicence(boolean state) {
		this.licenceAgreed = state;
	}

	public String getDestAppInstallPath() {
		return this.destAppInstallPath;
	}

	/**
	 * set the application library for installation
	 * 
	 * @param appLibrary
	 */
	public void setApplicationLibrary(String appLibrary) {
		// convert the provided value to upper case
		appLibrary = appLibrary.toUpperCase();

		// The same name normalisation as setDestInstallPath: "/QSYS.LIB/APP.LIB" and "APP" both
		// give the library APP.
		String appInstallName = new IFSFile(this.systemConnection, appLibrary).getName().replace(".LIB", "");
		String appInstallNameFQN = appInstallName + ".LIB";
		String appInstallPath = "/QSYS.LIB/" + appInstallNameFQN;

		addVar("%application_schema%", appInstallName);

		this.destAppInstallPath = appInstallPath;
	}

	/**
	 * set the application library iasp for installation
	 * 
	 * @param deviceVal
	 */
	public void setApplicationIaspDevice(String deviceVal) {
		LOG.debug("Set IASP group [{}]", deviceVal);
		addVar("%application_device%", deviceVal);
		// getCatalogOfIasp may trigger loadAspDevices. That is only safe here because
		// loadAspDevices sets aspDevices before it calls back into this method.
		addVar("%application_catalog%", this.getCatalogOfIasp(deviceVal));
		try {
			// *SYSBAS is the installer's name for the system ASP. The connection expects *NONE for
			// that case.
			if ("*SYSBAS".equals(deviceVal)) {
				this.systemConnection.setIASPGroup("*NONE");
			} else {
				this.systemConnection.setIASPGroup(deviceVal);
			}
		} catch (AS400SecurityException | ErrorCompletingRequestException | IOException | InterruptedException
				| PropertyVetoException exc) {
			LOG.error("Could not set IASP group [{}] for system connection", deviceVal);
		}
	}

	/**
	 * set the database library iasp for installation
	 * 
	 * @param device
	 */
	public void setDatabaseIaspDevice(String device) {
		addVar("%database_device%", device);
	}

	/**
	 * returns the application library ASP devicename (or *SYSBAS if none is used)
	 * 
	 * @return
	 */
	public String getApplicationIaspDevice() {
		return getVar("%application_device%");
	}

	/**
	 * returns the application library ASP devicename catalog
	 * 
	 * @return
	 */
	public String getApplicationIaspCatalog() {
		return getVar("%application_catalog%");
	}

	/**
	 * returns the database library ASP device name (or *SYSBAS)
	 * 
	 * @return
	 */
	public String getDatabaseIaspDevice() {
		return getVar("%database_device%");
	}

	/**
	 * returns the database library iASP device catalog
	 * 
	 * @return
	 */
	public String getDatabaseIaspCatalog() {
		return getVar("%database_catalog%");
	}

	public String getCatalogOfIasp(String aspName) {
		for (AspDevice asp : getAspDevices()) {
			if (aspName.equals(asp.getName())) {
				return asp.getCatalog();
			}
		}
		// For an unknown device this marker text is returned instead of null and is stored as the
		// catalog variable.
		return "device not found";
	}

	/**
	 * set the system connection and reload the system information
	 * 
	 * @param ibmsrv
	 */
	public void setSystemConnection(AS400 ibmsrv) {
		// disconnect existing connection
		if (this.systemConnection != null) {

			try {
				// remove current informations
				removeEnvvarActiveInstall();

				this.osVersion = "";

				this.systemConnection.disconnectAllServices();
			} catch (Exception e) {
				LOG.error("Error closing old system connection: " + this.systemConnection.getSystemName(), e);
			}
		}

		this.systemConnection = ibmsrv;

		// Time sync, the version and the logging run even for a null connection. Their own error
		// handling absorbs the failures, and osVersion keeps "".
		synchronizeServerTime();

		setSystemVersion();
		logSystemData();

		if (ibmsrv != null) {
			LOG.info("Reload information from system");

			// load asp devices
			loadAspDevices();

			// refresh i-effect librarys
			this.ieffectLibraries = new HashMap<>();
		}
	}

	public AS400 getSystemConnection() {
		return this.systemConnection;
	}

	/**
	 * open an additional ftp connection to appropriate system
	 * 
	 * @param server
	 * @param user
	 * @param password
	 */
	public void setSystemFtpConnection(String server, String user, String password) {

		// Any previous FTP session is closed first. If the new connect fails, the field stays null
		// rather than keeping the old session.
		disconnectSystemFtpConnection();

		FTP ftpClient = null;

		try {
			ftpClient = new FTP(server, user, password);
			ftpClient.setDataTransferType(FTP.BINARY);
			ftpClient.setMode(FTP.PASSIVE_MODE);
			ftpClient.connect();

			this.systemFtpConnection = ftpClient;
		} catch (Exception exc) {
			LOG.error("Could not connect with FTP", exc);
		}
	}

	/**
	 * get FTP connection to appropriate system
	 * 
	 * @return
	 */
	public FTP getSystemFtpConnection() {
		return this.systemFtpConnection;
	}

	/**
	 * disconnect ftp transfer connection
	 */
	private void disconnectSystemFtpConnection() {
		if (this.systemFtpConnection != null) {
			try {
				this.systemFtpConnection.disconnect();
			} catch (Exception exc) {
				LOG.warn("Could not disconnect FTP clean from [{}]", this.systemFtpConnection.getServer());
			}
		}
		this.systemFtpConnection = null;
	}

	/**
	 * open a new connection to i-effect application schema / library
	 * 
	 * @param schema
	 * @param aspName
	 * @return
	 * @throws SQLException
	 */
	public Connection openSqlConnection(String schema, String aspName) throws SQLException {
		AS400 as400 = this.getSystemConnection();
		AS400JDBCDriver driver = new AS400JDBCDriver();
		Properties prop = new Properties();
		if (aspName != null) {
			prop.setProperty("database name", aspName);
		}

		// connect with a clone of the system connection
		boolean cloneAS400Object = true;

		LOG.debug("Open SQL connection with database name [{}] and schema [{}]", aspName, schema);

		return driver.connect(as400, prop, schema, cloneAS400Object);
	}

	/**
	 * fetch the i-effect libraries of a release, mapped by library type
	 * 
	 * @return
	 */
	public Map<Integer, QSYSObjectPathName> getIeffectLibraries(String release) {
		// Results are cached per release until setSystemConnection replaces the map. A lookup that
		// fell back to defaults stays cached as well.
		if (this.ieffectLibraries.containsKey(release)) {
			return this.ieffectLibraries.get(release);
		}
		LOG.debug("Fetch libraries for version [{}]", release);

		Map<Integer, QSYSObjectPathName> ieffectlibs = new HashMap<>();

		// get system library / description message file
		Product p = getIeffectProducts(false).get(release);
		try {
			String[] patharr = p.getDescriptionMessageFile().split("/");
			StringBuilder pathStr = new StringBuilder();

			// don't add the first element since it's empty
			for (int cnt = 1; cnt < patharr.length - 1; cnt++) {
				pathStr.append("/").append(patharr[cnt]);
			}
			ieffectlibs.put(Constants.TYPE_SYSLIBRARY, new QSYSObjectPathName(pathStr.toString()));
		} catch (Exception e) {
			LOG.error("Error while getting system information (system library) for i-effect release: " + release, e);
		}

		// get application library from envvar
		try {
			// Release V2R7M0 stores its application library under the _IASPLIB variable, while
			// every other release uses _APPSCHEMA. For example, release V2R8M0 reads
			// IEFFECT_V2R8M0_APPSCHEMA.
			String suffix = release.equals("V2R7M0") ? "_IASPLIB" : "_APPSCHEMA";
			String applibenv = "IEFFECT_" + release + suffix;
			EnvironmentVariable applibvar = new EnvironmentVariable(this.systemConnection, applibenv);
			String applib = applibvar.getValue();
			String applibfqn = "/QSYS.LIB";
			applibfqn += "/" + applib + ".LIB";

			QSYSObjectPathName applibpath = new QSYSObjectPathName(applibfqn);
			ieffectlibs.put(Constants.TYPE_APPLIBRARY, applibpath);
		} catch (Exception e) {
			LOG.error("Error while getting system information (application library) for i-effect release: " + release,
					e);
			// If the environment variable cannot be read, the default application library IEFFECT
			// is used, so the map always holds an application library entry.
			String applibfqn = "/QSYS.LIB";
			applibfqn += "/IEFFECT.LIB";
			QSYSObjectPathName applibpath = new QSYSObjectPathName(applibfqn);
			ieffectlibs.put(Constants.TYPE_APPLIBRARY, applibpath);
		}

		// Releases before V2R8M0 have no database library. It is a lexical comparison, not a
		// numeric one.
		if (release.compareToIgnoreCase("V2R8M0") >= 0) {
			// get database library
			try {
				String datalibenv = "IEFFECT_" + release + "_DBSCHEMA";
				EnvironmentVariable datalibvar = new EnvironmentVariable(this.systemConnection, datalibenv);
				String datalibfqn = "/QSYS.LIB/" + datalibvar.getValue() + ".LIB";
				QSYSObjectPathName datalibpath = new QSYSObjectPathName(datalibfqn);
				ieffectlibs.put(Constants.TYPE_DATALIBRARY, datalibpath);
			} catch (Exception e) {
				LOG.error("Error while getting system information (database library) for i-effect release: " + release,
						e);
				// If the variable cannot be read, the default database library IEFFECTDB is used.
				String datalibfqn = "/QSYS.LIB/IEFFECTDB.LIB";
				QSYSObjectPathName datalibpath = new QSYSObjectPathName(datalibfqn);
				ieffectlibs.put(Constants.TYPE_DATALIBRARY, datalibpath);
			}
		}

		// get secondarylanguage library
		if (release.compareToIgnoreCase("V2R8M0") >= 0) {
			try {
				// get environment variable for secondarylanguage library
				String lnglibenv = "IEFFECT_" + release + "_LNGSCHEMA";
				EnvironmentVariable lnglibvar = new EnvironmentVariable(this.systemConnection, lnglibenv);
				if (!lnglibvar.getValue().equalsIgnoreCase("NONE")) {
					String lnglibfqn = "/QSYS.LIB/" + lnglibvar.getValue() + ".LIB";
					QSYSObjectPathName lnglibpath = new QSYSObjectPathName(lnglibfqn);
					ieffectlibs.put(Constants.TYPE_LNGLIBRARY, lnglibpath);
				}
			} catch (Exception e) {
				LOG.error("Error while getting system information (secondarylanguage library) for i-effect release: "
						+ release, e);
			}
		}

		this.ieffectLibraries.put(release, ieffectlibs);
		return ieffectlibs;
	}

	public void setExistingDeviceToUse(String dev) {
		this.existingASPDeviceToUse = dev;
	}

	public String getExistingASPDeviceToUse() {
		return this.existingASPDeviceToUse;
	}

	/**
	 * load all global variables and their values from config file.
	 */
	private void loadGlobalVariables() {
		List<Element> globalVars = this.configRoot.getChildren("defaults", this.ns);
		for (Element variable : globalVars) {
			loadVariables(variable);
		}
	}

	/**
	 * load all variables and their values from config file.
	 * 
	 * @param variable
	 */
	private void loadVariables(Element variable) {

		// key value.
		String varName = variable.getAttributeValue("key");
		// A defaults element without a value attribute makes varVal null and throws a
		// NullPointerException at the replace.
		String varVal = variable.getAttributeValue("value");

		// Only variables defined earlier (in TreeMap key order plus those added by previous
		// defaults elements) are substituted. Later defaults cannot be referenced here;
		// runVariableSpecialHandling resolves the rest.
		for (Entry<String, String> entry : this.vars.entrySet()) {
			// search for any values like %xyz% and replace them in already known variables
			// value
			varVal = varVal.replace(entry.getKey(), entry.getValue());
		}

		addVar("%" + varName + "%", varVal);
	}

	/**
	 * retrun the system element based on the detected system version
	 * 
	 * @return
	 */
	public Element getSystemElement() {
		List<Element> osList = this.configRoot.getChildren("os", this.ns);

		for (Element curOSElement : osList) {
			String elemOSVersion = curOSElement.getAttributeValue("release");
			if (elemOSVersion != null) {
				if (elemOSVersion.equals(this.osVersion)) {
					return curOSElement;
				}
			}
		}

		LOG.warn("Operating system element for OS version '" + this.osVersion + "' could not be found");

		return null;
	}

	/**
	 * returns the software version label
	 * 
	 * @return
	 */
	public String getSoftwareVersionName() {
		return this.softwareVersionName;
	}

	/**
	 * returns true, if syscheck passed successfully
	 * 
	 * @return
	 */
	public boolean systemCheckPassed() {
		return this.syscheckPassed;
	}

	public void systemCheckPassed(boolean passed) {
		this.syscheckPassed = passed;
	}

	/**
	 * fetch the system version
	 */
	private void setSystemVersion() {
		try {
			this.osVersion = "V" + systemConnection.getVersion() + "R" + systemConnection.getRelease() + "M"
					+ systemConnection.getModification();
		} catch (Exception e) {
			LOG.error("Error retrieving system version", e);
		}
	}

	/**
	 * log current system data
	 */
	private void logSystemData() {
		try {
			LOG.info("Login Information:");
			LOG.info("=================================");
			LOG.info("{} : {}", Utils.fillRight("Server", 20), this.systemConnection.getSystemName());

			try {
				SystemValue sysval = new SystemValue(this.systemConnection, "QSRLNBR");
				LOG.info("{} : {}", Utils.fillRight("Serial no.", 20), sysval.getValue().toString().trim());
			} catch (Throwable serialException) {
				// the serial number is only logged when it can be read
			}

			LOG.info("{} : {}", Utils.fillRight("OS Version", 20), getSystemVersion());
			LOG.info("{} : {}", Utils.fillRight("User", 20), this.systemConnection.getUserId());

			// get job information
			Job[] jobs = this.systemConnection.getJobs(AS400.COMMAND);
			for (Job systemJob : jobs) {
				systemJob.loadStatistics();
				systemJob.loadInformation();

				QSYSObjectPathName subsystem = new QSYSObjectPathName(systemJob.getSubsystem());

				LOG.info("{} : {}", Utils.fillRight("Job Name", 20), systemJob.getName());
				LOG.info("{} : {}", Utils.fillRight("Job Number", 20), systemJob.getNumber());
				LOG.info("{} : {}", Utils.fillRight("Job User", 20), systemJob.getUser());
				LOG.info("{} : {}", Utils.fillRight("Job Subsystem", 20), subsystem.getObjectName());
				LOG.info("{} : {}", Utils.fillRight("Job CCSID", 20), systemJob.getCodedCharacterSetID());
			}

			LOG.info("=================================");
		} catch (Exception e) {
			LOG.error("Error retreiving job attributes for current AS400 job", e);
		}
	}

	/**
	 * synchronize time with the host and log the offset
	 *
	 */
	private void synchronizeServerTime() {
		LOG.info("Synchronizing time with remote server...");
		DateSynchronizer datesync = DateSynchronizer.getInstance(this.systemConnection);

		LOG.info("Offset to server is " + datesync.getOffset() + " ms");
	}

	/**
	 * returns the database schema of the current installation
	 * 
	 * @return
	 */
	public String getDatabaseSchema() {
		return getVar("%database_schema%");
	}

	/**
	 * set the database library for installation
	 * 
	 * @param destDatabaseSchema
	 */
	public void setDatabaseSchema(String destDatabaseSchema) {
		// convert the provided value to upper case and strip the .LIB suffix
		destDatabaseSchema = destDatabaseSchema.toUpperCase().replace(".LIB", "");
		addVar("%database_schema%", destDatabaseSchema);
	}

	/**
	 * @return the isSystemcheck
	 */
	public boolean isSystemcheck() {
		return this.isSystemcheck;
	}

	/**
	 * @param isSystemcheck the isSystemcheck to set
	 */
	public void setSystemcheck(boolean isSystemcheck) {
		LOG.info("Set system check to [" + isSystemcheck + "]");
		this.isSystemcheck = isSystemcheck;
	}

	public void disableApplyData() {
		activatePreInstalledVersion(false);
	}

	public boolean isDataApplied() {
		// This assumes %previous_version% was set by activatePreInstalledVersion; otherwise it
		// throws a NullPointerException.
		return !getVar("%previous_version%").equals(getSoftwareVersion());
	}

	/**
	 * do additional actions for variables before install process
	 */
	public void runVariableSpecialHandling() {

		// add asp device information
		addVar("%database_device%", "*SYSBAS");

		// add selected secondary languages
		if (getSecondaryLanguages().size() > 0) {
			StringBuffer varLanguageList = new StringBuffer(10);
			for (String selectedLanguage : getSecondaryLanguages()) {
				varLanguageList.append(selectedLanguage).append(',');
			}

			// remove comma
			varLanguageList.deleteCharAt(varLanguageList.length() - 1);

			addVar("%secondary_language%", varLanguageList.toString());
		}

		// add selected modules
		if (getSelectedModules().size() < this.numberOfKnownModules) {
			StringBuilder sbModuleList = new StringBuilder(120);

			List<String> shortIds = new ArrayList<>();
			for (Module module : getSelectedModules().values()) {
				// The first two characters of each module id are dropped. For example, an id
				// "XX12" becomes "12". Ids shorter than two characters throw an exception.
				shortIds.add(module.getModuleID().substring(2));
			}
			// sort the id list
			Collections.sort(shortIds);

			// now add all ids to string
			for (String str : shortIds) {
				sbModuleList.append(str).append(",");
			}

			// remove comma
			if (sbModuleList.length() > 0) {
				sbModuleList.deleteCharAt(sbModuleList.length() - 1);
			}

			addVar("%modules%", sbModuleList.toString());
		}

		// parse all other values already set to variables
		for (Entry<String, String> entry1 : getVars().entrySet()) {
			if (entry1.getValue().contains("%")) {
				String value = entry1.getValue();

				for (Entry<String, String> entry2 : getVars().entrySet()) {
					// don't use own variable
					if (!entry1.getKey().equals(entry2.getKey())) {
						value = value.replace(entry2.getKey(), entry2.getValue());
					}
				}

				entry1.setValue(value);
			}
		}
	}

	/**
	 * warm up the checker to validate a library locking state
	 */
	public void lockWarmUp() {
		this.lockChecker = new CheckLibraryLockContainer(this);
	}

	/**
	 * returns the library lock checker to validate library locking information
	 * 
	 * @return
	 */
	public CheckLibraryLockContainer getLockChecker() {
		return this.lockChecker;
	}

	/**
	 * add envvar to system which currently perform an i-effect installation
	 */
	public void addEnvvarActiveInstall() {
		// do not set in systemcheck option
		if (this.isSystemcheck) {
			return;
		}

		try {
			EnvironmentVariable appDeviceVar = new EnvironmentVariable(this.systemConnection, "IEFFECT_INSTALL_ACTIVE");
			appDeviceVar.setValue("*YES");
			this.hasInstallActiveMark = true;
		} catch (Exception e) {
			LOG.error("Could not add ENVVAR [IEFFECT_INSTALL_ACTIVE], continue without duplicate install protection",
					e);
		}
	}

	/**
	 * remove envvar from system which currently perform an i-effect installation
	 */
	public void removeEnvvarActiveInstall() {
		// Only a mark this instance created is removed, so another installer's mark is never
		// deleted.
		if (this.systemConnection == null || !this.hasInstallActiveMark) {
			return;
		}

		try {
			EnvironmentVariable appDeviceVar = new EnvironmentVariable(this.systemConnection, "IEFFECT_INSTALL_ACTIVE");
			appDeviceVar.delete();
		} catch (ObjectDoesNotExistException e) {
			// already removed, nothing to do
		} catch (Exception e) {
			LOG.error("Could not remove ENVVAR [IEFFECT_INSTALL_ACTIVE], remove manually to install", e);
		}

		// The flag is cleared even when deletion failed, so removal is attempted only once.
		this.hasInstallActiveMark = false;
	}

	/**
	 * Check whether an installation is running at the connected iSeries host.
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isInstallActive() throws Exception {
		EnvironmentVariable appDeviceVar = new EnvironmentVariable(this.systemConnection, "IEFFECT_INSTALL_ACTIVE");

		// A missing variable counts as no active installation. Connection errors while creating it
		// propagate to the caller.
		try {
			return "*YES".equals(appDeviceVar.getValue());
		} catch (ObjectDoesNotExistException exc) {
			return false;
		}
	}

	/**
	 * @return the licenseFile
	 */
	public Path getLicenseFile() {
		return this.licenseFile;
	}

	/**
	 * @param licenseFile the licenseFile to set
	 */
	public void setLicenseFile(Path licenseFile) {
		this.licenseFile = licenseFile;
	}

	/**
	 * return the webctrl key file
	 * 
	 * @return
	 */
	public Path getWebctrlKey() {
		return this.webctrlKey;
	}

	public void setWebctrlKey(Path webctrlKey) {
		this.webctrlKey = webctrlKey;
	}

	/**
	 * return the webctrl cert file
	 * 
	 * @return
	 */
	public Path getWebctrlCrt() {
		return this.webctrlCrt;
	}

	public void setWebctrlCrt(Path webctrlCrt) {
		this.webctrlCrt = webctrlCrt;
	}

	/**
	 * set number of all known modules in i-effect
	 * 
	 * @param numberOfKnownModules
	 */
	public void setNumberOfKnownModules(int numberOfKnownModules) {
		this.numberOfKnownModules = numberOfKnownModules;
	}

	/**
	 * returns the build sequence number
	 * 
	 * @return
	 */
	public int getBuildNumber() {
		return this.buildNumber;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}
}
