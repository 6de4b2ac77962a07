/*
 * Extends the Toolbox Product to find which of a caller-given list of language feature IDs have an
 * installed secondary-language load, and in which library. refresh clears the earlier result,
 * refreshes the base product data, and then checks each listed language except the primary one.
 * Each check calls QSZRTVPR, hands the raw receiver and error buffers to fetchData, and records
 * the language if the parsed load state is installed. The checks share one ProgramCall and the
 * buffer and result fields, so they must run one after another. A failed language is logged and
 * skipped, and does not stop refresh.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.Product;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.Trace;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedProduct extends Product
{

	private static final Logger LOG = LoggerFactory.getLogger(ExtendedProduct.class);

	/**
	 * The system API program called once per checked language.
	 */
	private static final String APICMD = "/QSYS.LIB/QSZRTVPR.PGM";

	/**
	 * Error ID on which a language check ends quietly without recording the language.
	 */
	private static final String PRODUCTLOAD_UNKNOWN = "CPF0C1F";

	/**
	 * One ProgramCall on the product's system is reused; setProgram replaces its parameters on
	 * every check.
	 */
	private ProgramCall pgm;

	/**
	 * Raw output of the latest check, stored by checkLanguage and parsed by fetchData.
	 */
	private byte[] errdata;
	private byte[] outdata;

	private String err_id = "";
	private String err_msg = "";

	private String out_prodid = "";
	private String out_release = "";
	private String out_prodopt = "";
	private String out_loadid = "";
	private String out_loadtype = "";
	private String out_symload = "";
	private String out_loaderr = "";
	private String out_loadstat = "";
	private String out_supported = "";
	private String out_regtype = "";
	private String out_regval = "";
	private String out_level = "";
	private String out_SecondaryLanguageLibrary = "";


	/**
	 * The constructor replaces this list with the caller's collection reference, which refresh
	 * then iterates.
	 */
	private Collection<String> supportedLanguages = new ArrayList<String>();
	private Collection<SecondaryLanguage> secondaryLanguages = new ArrayList<SecondaryLanguage>();

	public ExtendedProduct(AS400 system, String productID, String productOption, String releaseLevel, Collection<String> supportedLangs)
	{
		super(system, productID, productOption, releaseLevel, "*CODE");
		pgm = new ProgramCall(getSystem());
		supportedLanguages = supportedLangs;
	}

	private void resetError()
	{
		err_id = "";
		err_msg = "";
	}

	private void checkLanguage(String language) throws PropertyVetoException, IOException, AS400SecurityException,
			ErrorCompletingRequestException, InterruptedException, ObjectDoesNotExistException, LanguageCheckException
	{

		// The fields are joined in a fixed order. For example, "2MEBEFF"+"V2R8M0"+"0000"+"2924"
		// gives 21 characters, which the 27-byte text field below pads with blanks.
		String prodinfo = getProductID() + getReleaseLevel() + getProductOption() + language;
		ProgramParameter[] parms = new ProgramParameter[6];

		// The receiver is 208 bytes, and parms[1] passes that same length as a 4-byte binary.
		parms[0] = new ProgramParameter(208);
		parms[1] = new ProgramParameter((new AS400Bin4()).toBytes(208));
		parms[2] = new ProgramParameter((new AS400Text(8, getSystem())).toBytes("PRDR0200"));
		parms[3] = new ProgramParameter((new AS400Text(27, getSystem())).toBytes(prodinfo));
		// The error-code parameter sends 200 as its input value and reserves a 200-byte output
		// buffer.
		parms[4] = new ProgramParameter((new AS400Bin4()).toBytes(200), 200);
		parms[5] = new ProgramParameter((new AS400Text(8, getSystem())).toBytes("PRDI0100"));
		pgm.setProgram(APICMD, parms);

		if (pgm.run())
		{
			// The buffers must be stored before fetchData, which reads them. resetError clears the
			// previous language's error, because the success path in fetchData never clears
			// err_id.
			outdata = parms[0].getOutputData();
			errdata = parms[4].getOutputData();
			resetError();
			fetchData();

			if (err_id.length() > 0)
			{

				if (PRODUCTLOAD_UNKNOWN.equals(err_id))
				{
					return;
				}

				else
				{
					throw new LanguageCheckException("Error during language check, received Exception ID: " + err_id + "\n"
							+ " Message: " + err_msg);

				}

			}
			else
			{

				// Only an installed load records the language, together with the library found for
				// it.
				if (LOAD_STATE_INSTALLED.equals(out_loadstat))
				{
					secondaryLanguages.add(new SecondaryLanguage(language, out_SecondaryLanguageLibrary));
				}

			}

		}
		else
		{
			// refresh catches this and logs it, so a failed call skips only this language.
			throw new LanguageCheckException("/QSYS.LIB/QSZRTVPR.PGM check for Secondary language run returned false");
		}

	}

	@Override
	public boolean refresh() throws AS400Exception, AS400SecurityException, ErrorCompletingRequestException, InterruptedException,
			IOException, ObjectDoesNotExistException
	{

		boolean refreshed = false;

		// Clearing first keeps repeated refresh calls from adding the same languages again.
		this.secondaryLanguages.clear();

		refreshed = super.refresh();

		for (String language : supportedLanguages)
		{

			// Only the primary language read by the base refresh just above is skipped.
			if (getPrimaryLanguageFeatureID().equals(language))
			{
				continue;
			}
			else
			{

				try
				{
					checkLanguage(language);
				}
				catch (Throwable t)
				{
					LOG.error("Module: " + getFeatureID() + " Error checking secondary language: " + language, t);
				}

			}
		}

		// The result reflects only the base product refresh, not the language checks.
		return refreshed;
	}

	private void fetchData()
	{

		// Offset 4 of each buffer holds a 4-byte count of available bytes. Any error bytes, or an
		// empty receiver, take the error path.
		int err_bavail = (new AS400Bin4()).toInt(errdata, 4);
		int out_bavail = (new AS400Bin4()).toInt(outdata, 4);

		if (err_bavail > 0 || out_bavail <= 0)
		{
			err_id = ((new AS400Text(7)).toObject(errdata, 8)).toString();
			// The message text is everything from byte 16 to the end, which is 184 bytes for the
			// 200-byte error buffer.
			err_msg = ((new AS400Text(errdata.length - 16)).toObject(errdata, 16)).toString();
		}
		else
		{
			out_prodid = ((new AS400Text(7)).toObject(outdata, 12)).toString();
			out_release = ((new AS400Text(6)).toObject(outdata, 19)).toString();
			out_prodopt = ((new AS400Text(4)).toObject(outdata, 25)).toString();
			out_loadid = ((new AS400Text(4)).toObject(outdata, 29)).toString();
			out_loadtype = ((new AS400Text(10)).toObject(outdata, 33)).toString();
			out_symload = ((new AS400Text(10)).toObject(outdata, 43)).toString();
			out_loaderr = ((new AS400Text(10)).toObject(outdata, 53)).toString();
			out_loadstat = ((new AS400Text(2)).toObject(outdata, 63)).toString();
			out_supported = ((new AS400Text(1)).toObject(outdata, 65)).toString();
			out_regtype = ((new AS400Text(2)).toObject(outdata, 66)).toString();
			out_regval = ((new AS400Text(14)).toObject(outdata, 68)).toString();
			out_level = ((new AS400Text(3)).toObject(outdata, 105)).toString();

			// The integer at byte 124 is an offset into outdata. Each library record starts with a
			// 4-byte offset to the next record, and its library name is the 10 bytes at record
			// offset +14. For example, a first record at 150 gives a name from bytes 164–173.
			int offsetToFirstLibraryRecord = BinaryConverter.byteArrayToInt(outdata, 124);
			LOG.trace("Offset to 1st installed library for secondary language [{}]", offsetToFirstLibraryRecord);

			int offsetToSecondLibraryRecord = BinaryConverter.byteArrayToInt(outdata, offsetToFirstLibraryRecord);
			LOG.trace("Offset to 2nd installed library for secondary language [{}]", offsetToSecondLibraryRecord);

			if (offsetToSecondLibraryRecord == 0)
			{
				LOG.warn("No installed library found for secondary language");
			}

			// The name is read from the first record even when the warning above was logged.
			out_SecondaryLanguageLibrary = ((new AS400Text(10)).toObject(outdata, offsetToFirstLibraryRecord + 14)).toString().trim();

			// An offset of 0 ends the chain: there is no second record to read from.
			int offsetToThirdLibraryRecord = offsetToSecondLibraryRecord == 0 ? 0
					: BinaryConverter.byteArrayToInt(outdata, offsetToSecondLibraryRecord);
			LOG.trace("Offset to 1st installed library for secondary language [{}]", offsetToThirdLibraryRecord);

			// A nonzero offset in the second record means a further record follows, and only a
			// warning is logged.
			if (offsetToThirdLibraryRecord > 0)
			{
				LOG.warn("More than one installed library found for secondary language");
			}

		}

		// The parsed fields are logged only while Toolbox information tracing is on.
		if (Trace.isTraceInformationOn())
		{
			printOutput();
		}

	}

	private void printOutput()
	{
		if (err_id.length() > 0)
		{
			LOG.info("error, ID\t\t: " + err_id);
			LOG.info("error, Message: " + err_msg);
		}
		else
		{
			LOG.info("out, Product ID\t\t\t: " + out_prodid);
			LOG.info("out, Product Release\t\t: " + out_release);
			LOG.info("out, Product Option\t\t: " + out_prodopt);
			LOG.info("out, Product Load ID\t\t: " + out_loadid);
			LOG.info("out, Product Load Type\t\t: " + out_loadtype);
			LOG.info("out, Product Symbolic Load State: " + out_symload);
			LOG.info("out, Product Load Error\t\t: " + out_loaderr);
			LOG.info("out, Product Load State\t\t: " + out_loadstat);
			LOG.info("out, Product Supported\t\t: " + out_supported);
			LOG.info("out, Product Reg. Type\t\t: " + out_regtype);
			LOG.info("out, Product Reg. Value\t\t: " + out_regval);
			LOG.info("out, Product Level\t\t: " + out_level);
			LOG.info("out, Secondary Language Library\t: " + out_SecondaryLanguageLibrary);
			LOG.info("====================");

		}

	}

	public Collection<String> getSecondaryLanguages()
	{
		// Returns a new list of the IDs alone, without their libraries.
		return secondaryLanguages.stream().map(SecondaryLanguage::getId).collect(Collectors.toList());
	}

	public Collection<SecondaryLanguage> getSecondaryLanguagesWithLibrary()
	{
		// Returns the internal collection itself, which the next refresh clears and refills.
		return secondaryLanguages;
	}

	/**
	 * Command-line check: connects with literal host and credentials, refreshes one product
	 * against a fixed language list, and prints its identity and the secondary languages found.
	 */
	public static void main(String[] args) throws Exception
	{

		List<String> langs = new ArrayList<String>();
		langs.add("2924");
		langs.add("2984");
		langs.add("2909");
		langs.add("2938");
		langs.add("2929");

		langs.add("2939");
		langs.add("2962");

		langs.add("2930");

		ExtendedProduct lp = new ExtendedProduct(new AS400("as400.example", "USER", "PASSWORD"), "2MEBEFF", "0000", "V2R8M0", langs);
		try
		{
			lp.refresh();

			System.out.println("Product\t\t\t: " + lp.getProductID());
			System.out.println("Option\t\t\t: " + lp.getProductOption());
			System.out.println("Release\t\t\t: " + lp.getReleaseLevel());
			System.out.println("Primary Language\t: " + lp.getPrimaryLanguageFeatureID());

			for (String lang : lp.getSecondaryLanguages())
			{
				System.out.println("Secondary Language\t: " + lang);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * The inner class is non-static, so each instance is tied to an ExtendedProduct. Because it
	 * extends Throwable directly, it is checked but not an Exception.
	 */
	public class LanguageCheckException extends Throwable
	{
		private static final long serialVersionUID = 1L;

		public LanguageCheckException(String msg, Throwable cause)
		{
			super(msg, cause);
		}

		public LanguageCheckException(String msg)
		{
			super(msg);
		}

	}

}
