/*
 * Base class for an installer's start-up and main window; subclasses provide
 * createUserExitListener and loadStep. init() parses the three XML configuration files into
 * userValues, starts logging to a timestamped file, reads the build number and guards against a
 * second running instance. createGUI() then applies the look and feel and builds the main window,
 * the exit listener, the help browser and a hidden key-sequence listener. loadDefaults() and
 * setButtonKeys() reset the shared Back/Next/Abort buttons so each installation step can attach
 * its own listeners.
 */
package com.sellania.installer.application;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.control.help.browser.HelpBrowser;
import com.sellania.installer.language.Language;
import com.sellania.installer.listeners.UserExitListener;
import com.sellania.installer.log.InstallerLoggerConfigurator;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;
import com.sellania.installer.util.tetris.Tetris;
import com.sellania.installer.view.GuiMain;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaPlainLookAndFeel;

import java.awt.Cursor;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Application {
	private static final Logger LOG = LoggerFactory.getLogger(Application.class);

	/**
	 * Shared state for the whole run: init() fills it with the parsed XML roots, the log file, the
	 * build number and the lock file, and subclasses read it through getValues().
	 */
	protected InstallerValues userValues = new InstallerValues();

	protected HelpBrowser helpBrowser;

	protected GuiMain guiMain;

	/**
	 * Assigned only by the subclass's createUserExitListener(), so it stays null until createGUI()
	 * has called that method.
	 */
	protected UserExitListener defaultUserExitListener;

	private File lockfile;

	/**
	 * Static so the look and feel is installed once per JVM, however many Application instances
	 * call initLooknFeel().
	 */
	private static boolean lnfInitialized = false;

	public abstract void loadStep(int step);

	public InstallerValues getValues() {
		return userValues;
	}

	public GuiMain getGuiMain() {
		return guiMain;
	}

	public UserExitListener getDefaultExit() {
		return defaultUserExitListener;
	}

	protected void setButtonKeys() {
		// Makes Enter trigger Next anywhere in the root pane; the mnemonics below give Alt
		// shortcuts, with German letters only for a "de" locale.
		getGuiMain().getRootPane().setDefaultButton(getGuiMain().getGuiTail().getNext());

		if (Language.getLocale().getLanguage().equals("de")) {
			getGuiMain().getGuiTail().getNext().setMnemonic(KeyEvent.VK_W);
			getGuiMain().getGuiTail().getPrev().setMnemonic(KeyEvent.VK_Z);
			getGuiMain().getGuiTail().getAbort().setMnemonic(KeyEvent.VK_A);
		} else {
			getGuiMain().getGuiTail().getNext().setMnemonic(KeyEvent.VK_N);
			getGuiMain().getGuiTail().getPrev().setMnemonic(KeyEvent.VK_B);
			getGuiMain().getGuiTail().getAbort().setMnemonic(KeyEvent.VK_C);
		}
	}

	/**
	 * Called before building a step: it empties head and body and restores the default button
	 * texts.
	 */
	protected void loadDefaults() {
		getGuiMain().getGuiHead().removeAll();
		getGuiMain().getGuiBody().removeAll();
		getGuiMain().getGuiTail().getPrev().setText(Language.getString("GuiTail.back"));
		getGuiMain().getGuiTail().getNext().setText(Language.getString("GuiTail.next"));
		getGuiMain().getGuiTail().getAbort().setText(Language.getString("GuiTail.abort"));

		// Every ActionListener is removed from the three tail buttons; without this, listeners
		// added by earlier steps would fire again alongside the new step's own.
		for (ActionListener al : getGuiMain().getGuiTail().getPrev().getListeners(ActionListener.class)) {
			getGuiMain().getGuiTail().getPrev().removeActionListener(al);
		}

		for (ActionListener al : getGuiMain().getGuiTail().getAbort().getListeners(ActionListener.class)) {
			getGuiMain().getGuiTail().getAbort().removeActionListener(al);
		}

		for (ActionListener al : getGuiMain().getGuiTail().getNext().getListeners(ActionListener.class)) {
			getGuiMain().getGuiTail().getNext().removeActionListener(al);
		}

		defaultUserExitListener.showLoginfo(false);
		defaultUserExitListener.removeThreadController();
	}

	private void setLogFile() {
		String tmpdir = null;
		Element configRoot = userValues.getConfigRoot();

		// Get Logfile
		List<Element> defaults = configRoot.getChildren("defaults", configRoot.getNamespace());

		// The folder sits under APPDATA on Windows and under user.home elsewhere; it is created
		// only if a "logfile" default is found.
		if (System.getProperty ("os.name").startsWith ("Windows")) {
			tmpdir = System.getenv("APPDATA") + File.separator + ".ieffect";
		} else {
			tmpdir = System.getProperty("user.home") + File.separator + ".ieffect";
		}

		File tmpFolder = new File(tmpdir);
		for (int i = 0; i < defaults.size(); i++) {
			// Only the first "defaults" entry whose key is "logfile" is used, because of the break
			// below; with no such entry no log file is configured.
			if (defaults.get(i).getAttributeValue("key").equals("logfile")) {
				tmpFolder.mkdirs();
				// The configured name gets a "yyyyMMdd_HHmmss_" prefix, so each run normally
				// writes a fresh file; a same-second clash is deleted first.
				String fileName = Utils.getCurrentDate("yyyyMMdd_HHmmss") + "_" + defaults.get(i).getAttributeValue("value");
				File logfile = new File(tmpFolder, fileName);
				if (logfile.exists()) {
					logfile.delete();
				}
				userValues.setRealLogFile(logfile);

				InstallerLoggerConfigurator.initLoggerFromPackageConfigFile(logfile, userValues.getExtendedLogFile());

				LOG.info("Logging started...");
				LOG.info("Extended Log File : " + userValues.getExtendedLogFile().getAbsolutePath());
				break;
			}
		}
	}

	public void createGUI() throws IOException {
		// The look and feel must be installed before GuiMain is constructed so its components use
		// it.
		initLooknFeel();
		guiMain = new GuiMain();

		// Must run before addWindowListener, because it is what sets defaultUserExitListener.
		createUserExitListener();

		guiMain.addWindowListener(defaultUserExitListener);
		guiMain.setVisible(true);
		guiMain.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

		guiMain.printSize();

		// create HelpBrowser for all applications
		initHelpBrowser();

		// start tetris listener
		initTetris();
	}

	protected abstract void createUserExitListener();

	/**
	 * Order matters: setLogFile() and userValues.init() read the config root that loadXML()
	 * stores, so the XML has to be parsed first.
	 */
	public void init() throws JDOMException, IOException {
		// load all required xmls
		loadXML();

		// setup logger
		setLogFile();

		// load mandatory values
		userValues.init();

		// read ISO build number
		readBuildNumber();

		StringBuilder languageMessage = new StringBuilder(75);
		languageMessage.append("Loaded message bundle [").append(Language.getString("IntallerLanguage.value"));
		languageMessage.append("] for locale [").append(Locale.getDefault().getDisplayLanguage(Locale.ENGLISH)).append("]");
		LOG.info(languageMessage.toString());

		// check if another instance is already running
		checkForRunningInstance();
	}

	private void initTetris() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
		addKeyEventPostProcessor(new KeyEventPostProcessor() {
			// The sequence is matched on KEY_RELEASED; index counts how many keys in a row have
			// matched so far.
			private final int keystroke[] = { KeyEvent.VK_J, KeyEvent.VK_R, KeyEvent.VK_8, KeyEvent.VK_5 };
			private int index = 0;
			private Tetris tetris = null;

			@Override
			public boolean postProcessKeyEvent(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_RELEASED) {
					// A wrong key resets index to 0 without being checked as a new first key.
					if (e.getKeyCode() == keystroke[index]) {
						index++;
						if (index == keystroke.length) {
							// Completing the sequence toggles the game: the first time it creates
							// the Tetris panel, moves focus to it and shows it in the help area;
							// the next time it returns focus to guiMain and removes the panel.
							if (tetris == null) {
								tetris = new Tetris();
								KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
								KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot(tetris);
								tetris.requestFocus();
								tetris.requestFocusInWindow();
								tetris.setOpaque(false);
								guiMain.getGuiHelp().setTetris(tetris);
								tetris.startGame();
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										guiMain.getGuiHelp().revalidate();
										guiMain.getGuiHelp().repaint();
									}
								});
							} else {
								KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
								KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot(guiMain);
								guiMain.requestFocus();
								guiMain.requestFocusInWindow();

								guiMain.getGuiHelp().setTetris(null);
								tetris = null;
							}
							index = 0;
						}
					} else {
						index = 0;
					}
				}
				// Returning false leaves the event unconsumed, so other post-processors still
				// receive it.
				return false;
			}
		});
	}

	private void initHelpBrowser() {
		helpBrowser = new HelpBrowser();
		helpBrowser.setConfigFile(userValues.getVar("%browser_config%"));
		// The help browser is attached to guiMain, so this must run after the window is created.
		helpBrowser.setWindowConnector(guiMain);
		helpBrowser.init();
	}

	private void loadXML() throws JDOMException, IOException {
		// Non-validating parser with external general and parameter entities disabled, so the
		// config files cannot pull in outside content.
		SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		String configFile = "config/xml/config.xml";
		String languageFile = "config/xml/languages.xml";
		String moduleFile = "config/xml/modules.xml";

		// Configuration XML
		Element eConfig;
		// Each file is read through its own try-with-resources pair, so both streams close even if
		// parsing throws; an exception aborts init() before userValues is set.
		try (InputStream inStream = Utils.loadFile(configFile)) {
			try (InputStream bis = new BufferedInputStream(inStream)) {
				eConfig = builder.build(bis).getRootElement();
			}
		}

		// Language XML
		Element eLanguage;
		try (InputStream inStream = Utils.loadFile(languageFile)) {
			try (InputStream bis = new BufferedInputStream(inStream)) {
				eLanguage = builder.build(bis).getRootElement();
			}
		}

		// Module XML
		Element eModules;
		try (InputStream inStream = Utils.loadFile(moduleFile)) {
			try (InputStream bis = new BufferedInputStream(inStream)) {
				eModules = builder.build(bis).getRootElement();
			}
		}

		userValues.setElementRoots(eConfig, eLanguage, eModules);
	}

	/**
	 * Build number rules: a missing file gives -1, any text containing "RC" gives 999, otherwise
	 * the digits between the second dot and the first space are used.
	 */
	private void readBuildNumber() throws IOException {
		File file = new File("./2MEBEFF/software/2MEBEFF.build");
		if (!file.exists()) {
			LOG.info("ISO build number not found [{}]", file.getAbsolutePath());
			userValues.setBuildNumber(-1);
			return;
		}

		try (InputStream inStream = Utils.loadFile("./2MEBEFF/software/2MEBEFF.build")) {
			try (InputStream bis = new BufferedInputStream(inStream)) {

				String versionText;
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					int bread = 0;
					// The whole file is read in Constants.FBUFLEN-sized chunks into memory before
					// parsing.
					byte[] buffer = new byte[Constants.FBUFLEN];
					while((bread = bis.read(buffer, 0, buffer.length)) != -1) {
						baos.write(buffer, 0, bread);
					}
					versionText = baos.toString();
				}

				if (versionText.contains("RC")) {
					LOG.info("ISO build number is RC");
					userValues.setBuildNumber(999);
				} else {
					// Example: "1.2.345 final" gives firstDot 1, secondDot 3 and endIndex 7, so
					// substring(4, 7) is "345" and the build number is 345. The text needs two
					// dots before the first space, or substring or Integer.valueOf throws.
					int firstDot = versionText.indexOf(".");
					int secondDot = versionText.indexOf(".", firstDot+1);
					int endIndex = versionText.indexOf(" ");
					String buildString = versionText.substring(secondDot+1, endIndex);

					LOG.info("ISO build number [{}]", buildString);

					userValues.setBuildNumber(Integer.valueOf(buildString));
				}
			}
		}
	}

	private void checkForRunningInstance() {
		String lockfilePath;
		if (System.getProperty ("os.name").startsWith ("Windows")) {
			lockfilePath = System.getenv("TEMP") + System.getProperty("file.separator") +  "installer.lock";
		} else {
			lockfilePath = "/tmp/installer.lock";
		}

		lockfile = new File(lockfilePath);

		try {
			// createNewFile returns false when the lock already exists; the user may then stop
			// (exit status 1) or carry on.
			if (!lockfile.createNewFile()) {
				int returnValue = JOptionPane.showConfirmDialog(null,
						Language.getString("ControlMain.warning.anotherprocess.value"),
						Language.getString("ControlMain.warning.anotherprocess.head"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (returnValue == JOptionPane.NO_OPTION) {
					System.exit(1);
				}
				// Both branches register deletion at normal JVM exit, so the lock is removed when
				// this process ends.
				lockfile.deleteOnExit();
			} else {
				lockfile.deleteOnExit();
			}

			userValues.setLockfile(lockfile);
		} catch (IOException e) {
			LOG.error("Error while checking for running instance - continue", e);
		}
	}

	/** Initializes the own Look'n'Feel with Synthetica */
	public static synchronized void initLooknFeel() {
		// The flag is set only after a successful install, so a failed attempt is retried on the
		// next call.
		if (lnfInitialized) {
			return;
		}

		try {
			UIManager.put("Synthetica.license.info", Constants.LOOKNFEEL_LICINFO);
			UIManager.put("Synthetica.license.key", Constants.LOOKNFEEL_LICKEY);

			String plainconf = "config/xml/SyntheticaPlainLookAndFeel.xml";

			// Default look'n'feel
			SyntheticaPlainLookAndFeel plainlook = new SyntheticaPlainLookAndFeel();
			// The Synthetica plain theme is configured from an XML file before being installed;
			// the global font is set only after setLookAndFeel succeeds.
			try (InputStream plainstream = Utils.loadFile(plainconf)) {
				plainlook.load(plainstream, SyntheticaPlainLookAndFeel.class);
			}
			UIManager.setLookAndFeel(plainlook);

			SyntheticaLookAndFeel.setFont(ConstantsGui.FONT_ARIAL);

			lnfInitialized = true;
		} catch (IllegalArgumentException | IOException | ParseException | UnsupportedLookAndFeelException e) {
			LOG.error("Could not initialize Look'n'Feel", e);
		}
	}

	private static String parseUIDefault(Object value) {
		return value.toString();
	}

	public HelpBrowser getHelpBrowser() {
		return helpBrowser;
	}
}
