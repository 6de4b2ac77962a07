/*
 * Static helpers shared by the installer: readable text for PTF group states and message types,
 * log prefixes for server messages, the OS release string, placeholder substitution, byte-size
 * formatting, space padding and trimming, library list additions, and loading of images, URLs,
 * paths and streams. The loaders share one rule: a file at the given path on disk wins, and
 * otherwise the path is looked up on the classpath from its root.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.PTFGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  /**
   * PTF_GROUP_STATUS_INSTALLED and any unlisted value give "Unknown".
   */
  public static String ptfStateToString(int state) {
    String retval = "";
    switch (state) {
     case PTFGroup.PTF_GROUP_STATUS_NOT_APPLICABLE: retval= "Not Applicable";
         break;
     case PTFGroup.PTF_GROUP_STATUS_SUPPORTED_ONLY: retval= "Supported only";
     	break;
     case PTFGroup.PTF_GROUP_STATUS_NOT_INSTALLED: retval=  "Not installed";
         break;
     case PTFGroup.PTF_GROUP_STATUS_ERROR: retval= "Error";
     	break;
     case PTFGroup.PTF_GROUP_STATUS_NOT_FOUND: retval= "Not found";
     	break;
     case PTFGroup.PTF_GROUP_STATUS_APPLY_AT_NEXT_IPL: retval= "Apply at next IPL";
     	break;
     case PTFGroup.PTF_GROUP_STATUS_RELATED_GROUP: retval= "related to another PTF Group";
     	break;
     case PTFGroup.PTF_GROUP_STATUS_ON_ORDER: retval= "On Order";
     	break;
     default:
        retval = "Unknown";
    }
    return retval;
  }

  /**
   * Every known type maps to an 11-character label so that prefixes line up in the log; unknown
   * types give a longer "OTHER (n) " text.
   */
  private static String as400MessageTypeToString(int aType) {
    switch (aType) {
     case AS400Message.COMPLETION:
          return "COMPLETION ";
     case AS400Message.INQUIRY:
          return "INQUIRY    ";
     case AS400Message.DIAGNOSTIC:
           return "DIAGNOSTIC ";
     case AS400Message.INFORMATIONAL:
           return "INFORMATION";
     case AS400Message.NOTIFY:
           return "NOTIFY     ";
     case AS400Message.ESCAPE:
           return "ESCAPE     ";
     case AS400Message.REQUEST:
           return "REQUEST    ";
     case AS400Message.REQUEST_WITH_PROMPTING:
           return "RQST_PROMPT";
     case AS400Message.NOTIFY_NOT_HANDLED:
           return "NOTIFY_NOT_";
     case AS400Message.ESCAPE_NOT_HANDLED:
           return "ESCAPE_NOT_";
     default:
          return "OTHER (" + toStringWithWhitespace(aType) + ") ";
    }
  }

  /**
   * Values below 10 get a leading space, so 5 becomes " 5" while 40 stays "40", which keeps
   * two-digit severities aligned.
   */
  private static String toStringWithWhitespace(int i) {
    if(i < 10) {
      return " " + i;
    } else {
      return Integer.toString(i);
    }
  }

  /**
   * A callerPrefix of "QSHELL " produces "[QSHELL ] ", followed by the bracketed ID, the
   * 11-character type, the two-character severity and the arrival time in the default locale's
   * date format.
   */
  public static String getPrefix(AS400Message message, String callerPrefix) {
    StringBuffer msgInfo = new StringBuffer(120);
    msgInfo.append('[').append(callerPrefix).append("] ");
    msgInfo.append('[').append(message.getID()).append("] ");
    msgInfo.append('[').append(as400MessageTypeToString(message.getType())).append("] ");
    msgInfo.append('[').append(toStringWithWhitespace(message.getSeverity())).append("] ");
    msgInfo.append("[arrived ").append(DateFormat.getDateTimeInstance().format(message.getDate().getTime())).append("]  ");
    return msgInfo.toString();
  }

  /**
   * Formats the release as, for example, "V7R4M0"; on a security or I/O failure the error is
   * logged and an empty string is returned.
   */
  public static String getOperatingSystem(AS400 connection) {
    String release = "";
    try {
      release = "V" + connection.getVersion() + "R" + connection.getRelease() + "M" + connection.getModification();
    } catch (AS400SecurityException | IOException e) {
      LOG.error("Error while getting i5OS version", e);
    }
    return release;
  }

  /**
   * Each key is replaced literally, in the map's iteration order, so a value that contains another
   * key may be replaced again by a later entry: {"%LIB%"->"MYLIB"} turns "CALL %LIB%/PGM" into
   * "CALL MYLIB/PGM".
   */
  public static String replaceVars(Map<String, String> vars, String text) {
    for (Map.Entry<String, String> entry : vars.entrySet()) {
      text = text.replace(entry.getKey(), entry.getValue());
    }
    return text;
  }

  /**
   * Each unit keeps only the remainder of the next smaller unit as its fraction, cut rather than
   * rounded to two decimals: 1536 gives 1 KB plus 512/1024, shown as "1.50 KB", and 1572864 gives
   * 1 MB plus 512 KB, shown as "1.50 MB". Values under 1024 print as, for example, "500.00 B", and
   * GB is the largest unit. The decimal separator follows the default locale.
   */
  public static String getHumanLength(long theBytes) {
    DecimalFormat numberFormat = new DecimalFormat("###0.00");

    if (theBytes < 1024)
      return numberFormat.format(theBytes) + " B";

    long bytes = theBytes % 1024;
    long kbytes = theBytes / 1024;
    if (kbytes < 1024) {
      double retVal = kbytes + (bytes / 1024.0);
      retVal = ((int) (retVal * 100.0)) / 100.0;
      return numberFormat.format(retVal) + " KB";
    }
    long mbytes = kbytes / 1024;
    kbytes = kbytes % 1024;
    if (mbytes < 1024) {
      double retVal = mbytes + (kbytes / 1024.0);
      retVal = ((int) (retVal * 100.0)) / 100.0;
      return numberFormat.format(retVal) + " MB";
    }

    long gbytes = mbytes / 1024;
    mbytes = mbytes % 1024;
    double retVal = gbytes + (mbytes / 1024.0);
    retVal = ((int) (retVal * 100.0)) / 100.0;
    return numberFormat.format(retVal) + " GB";
  }

  public static String getCurrentDate(String format) {
    // A new formatter is created on each call, because SimpleDateFormat keeps internal state and
    // is not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(Calendar.getInstance().getTime());
  }

  /**
   * Strips only trailing space characters, not tabs: "AB  " gives "AB", a string of only spaces
   * gives "", and an empty string comes back unchanged.
   */
  public static String trimRight(String text) {
    int idx = text.length() - 1;

    if (idx >= 0) {
      while (idx >= 0 && text.charAt(idx) == ' ')
        idx--;
      if (idx < 0) {
        return "";
      }
      else {
        return text.substring(0, idx + 1);
      }
    }
    else {
      return text;
    }
  }

  private static boolean addSystemLibrary(AS400 connection, String lib) throws AS400SecurityException, ErrorCompletingRequestException,
      IOException, InterruptedException {
    // Appends the library to the end of the job's library list, so objects found in earlier
    // libraries take precedence.
    String command = "QSYS/ADDLIBLE LIB(" + lib + ") POSITION(*LAST)";
    CommandCall call = new CommandCall(connection, command);
    return call.run();
  }

  /**
   * Every library is tried even after a failure; the result is true only if all additions
   * succeeded, and an empty list gives true. An exception stops the loop and propagates.
   */
  public static boolean addSystemLibraries(AS400 connection, ArrayList<String> libs) throws AS400SecurityException,
      ErrorCompletingRequestException, IOException, InterruptedException {
    boolean allAdded = true;
    for (String lib : libs) {
      boolean added = addSystemLibrary(connection, lib);
      if (!added) {
        allAdded = false;
      }
    }
    return allAdded;
  }

  public static ImageIcon loadImage(String path) {
    File file = new File(path);
    if (file.exists()) {
      return new ImageIcon(path);
    }
    // A leading slash makes the lookup relative to the classpath root instead of the package of
    // Utils.
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    try {
      URL imgurl = Utils.class.getResource(path);
      return new ImageIcon(imgurl);
    } catch (Exception e) {}
    return null;
  }

  public static URL loadURL(String path) throws MalformedURLException {
    File file = new File(path);
    if (file.exists()) {
      return file.toURI().toURL();
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    // Returns null when the resource does not exist.
    return Utils.class.getResource(path);
  }

  public static String loadStringPath(String path) {
    File file = new File(path);
    if (file.exists()) {
      return file.getAbsolutePath();
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return Utils.class.getResource(path).getPath();
  }

  public static InputStream loadFile(String path) throws FileNotFoundException {
    File file = new File(path);
    if (file.exists()) {
      return new FileInputStream(file);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    // Returns null when neither a file nor a resource is found; the caller owns the returned
    // stream and must close it.
    return Utils.class.getResourceAsStream(path);
  }

  /**
   * Pads with spaces up to length, so fillRight("AB",4) gives "AB  "; text that is already that
   * long or longer comes back unchanged.
   */
  public static String fillRight(String text, int length) {
    int missing = length - text.length();
    StringBuilder sb = new StringBuilder(length);
    sb.append(text);
    for (int i = 0; i < missing; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }

  public static String fillRight(Object obj, int length) {
    return fillRight(obj.toString(), length);
  }

  /**
   * Same padding on the left, so fillLeft("42",5) gives "   42".
   */
  public static String fillLeft(String text, int length) {
    int missing = length - text.length();
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < missing; i++) {
      sb.append(' ');
    }
    sb.append(text);
    return sb.toString();
  }

  public static String fillLeft(Object obj, int length) {
    return fillLeft(obj.toString(), length);
  }

}
