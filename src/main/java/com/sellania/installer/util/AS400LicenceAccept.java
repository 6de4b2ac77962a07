/*
 * Accepts the software agreement for one product on the connected server by calling the system
 * program QLPACAGR. The product ID and option are fixed, while the release comes from the user's
 * installer values. The call takes four positional parameters: three fixed-length text fields and
 * a 500-byte error-code buffer. If the program call reports failure, every returned server message
 * is gathered into one text and thrown as an Exception.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;

public class AS400LicenceAccept
{

	

	public static void acceptLicence(InstallerValues uservalues) throws Exception
	{

		ProgramCall call = new ProgramCall();

		call.setSystem(uservalues.getSystemConnection());
		call.setProgram("/QSYS.LIB/QLPACAGR.PGM");

		// Each text converter has a fixed byte length and uses the connection's CCSID. toBytes
		// pads shorter values with blanks to that length.
		AS400Text product_id = new AS400Text(7, uservalues.getSystemConnection());
		AS400Text product_release = new AS400Text(6, uservalues.getSystemConnection());
		AS400Text product_prodoption = new AS400Text(4, uservalues.getSystemConnection());

		ProgramParameter parm_productid = new ProgramParameter(product_id.toBytes("2MEBEFF"));
		ProgramParameter parm_prodrelease = new ProgramParameter(product_release.toBytes(uservalues.getSoftwareVersion()));
		ProgramParameter parm_prodoption = new ProgramParameter(product_prodoption.toBytes("0000"));

		// This parameter only receives output, a 500-byte buffer that the program may fill with
		// error details.
		ProgramParameter parm_errorcode = new ProgramParameter(500);

		// The program reads its parameters by position, so the order of these four calls must stay
		// the same.
		call.addParameter(parm_productid);
		call.addParameter(parm_prodrelease);
		call.addParameter(parm_prodoption);
		call.addParameter(parm_errorcode);

		// run returns false when the program does not complete; the messages it left are then read
		// back from the call.
		boolean success = call.run();

		if (!success)
		{

			AS400Message[] messagelist = call.getMessageList();

			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Error accepting Software Agreement on Server for Batch Installation\n\n");
			// Each message adds three lines to the text: its ID, its text and its help.
			for (AS400Message msg : messagelist)
			{
				errorMessage.append(msg.getID());
				errorMessage.append("\n");
				errorMessage.append(msg.getText());
				errorMessage.append("\n");
				errorMessage.append(msg.getHelp());
				errorMessage.append("\n");
			}

			throw new Exception(errorMessage.toString());
		}

	}

}
