/*
 * Signs on to an IBM i server with the stored server name, user and password. It then checks the
 * login user's special authorities and whether an installation is already active. makeConnection
 * must succeed first, because both checks use the connection it stores. Each check returns a
 * boolean and reports a failure to the log and, when a label was given, as visible HTML text on
 * that label.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ExtendedIllegalArgumentException;
import com.ibm.as400.access.User;
import com.sellania.installer.language.Language;

import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLogin {

  private static final Logger LOG        = LoggerFactory.getLogger(ServerLogin.class);
  private String              server;
  private String              user;
  private String              password;
  private AS400               ibmsrv;
  private User                ibmuser;
  /**
   * Optional label for error text; when it is null, setErrorText does nothing.
   */
  private JLabel              errorMessage;

  public User getIbmuser() {
    return this.ibmuser;
  }

  public void setIbmuser(User ibmuser) {
    this.ibmuser = ibmuser;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public AS400 getIbmsrv() {
    return ibmsrv;
  }

  public void setIbmsrv(AS400 ibmsrv) {
    // The previous connection's services are disconnected before it is replaced, so one instance
    // keeps at most one live connection.
    if (this.ibmsrv != null) this.ibmsrv.disconnectAllServices();
    this.ibmsrv = ibmsrv;
  }

  private void setErrorText(String errorText) {
    if (this.errorMessage != null) {
      this.errorMessage.setText(errorText);
      this.errorMessage.setVisible(true);
    }
  }

  /**
   * Every permission in the required list must be a special authority of the login user; the loop
   * stops at the first missing one, and an empty list passes. Any exception, for example when no
   * connection exists yet or the user lookup fails, is caught and returns false, with the server's
   * message shown on the label.
   */
  public boolean checkUserPrivileges(InstallerValues userValues) {
    try {
      this.setIbmuser(new User(getIbmsrv(), getUser()));
      // User information must be loaded before hasSpecialAuthority can answer from it.
      getIbmuser().loadUserInformation();
      boolean permissionsPassed = true;
      for (String permission : userValues.getRequiredPermissions()) {
        if (!getIbmuser().hasSpecialAuthority(permission)) {
          permissionsPassed = false;
          break;
        }
      }
      if (permissionsPassed) {
        return true;
      }
      else {
        LOG.error("Error while checking userpermissions server said: You don't have permission to install Software");
        setErrorText(Language.getString("ServerLogin.error.login.permission"));
      }
    } catch (Exception e) {
      LOG.error("Error while connectiong to Server " + this.server, e);
      setErrorText("<html>An error occurred during login. Server said: <font color='red'><b>" + e.getMessage() + "</b></font>");
    }
    return false;
  }

  public boolean checkInstallActive(InstallerValues userValues) {
    try {
      // Returns true only when no installation is active; an exception while checking also returns
      // false.
      if (!userValues.isInstallActive()) {
        return true;
      }
      else {
        LOG.error("Installation is already running, can not continue");
        setErrorText(Language.getString("ServerLogin.error.login.active.install"));
      }
    } catch (Exception e) {
      LOG.error("Error while checking active installation at server [" + this.server + "]", e);
      setErrorText("<html>Error checking active installation. Server said: <font color='red'><b>" + e.getMessage() + "</b></font>");
    }
    return false;
  }

  /**
   * Builds a fresh AS400 object and stores it only after validateSignon and the SIGNON service
   * connection both succeed, so a failed attempt leaves any earlier connection in place. Only the
   * four caught exception types turn into false with an error label; any other exception
   * propagates.
   */
  public boolean makeConnection() {
    try {
      AS400 connection = new AS400();
      connection.setMustAddLanguageLibrary(true);
      connection.setThreadUsed(true);
      connection.setGuiAvailable(true);
      connection.setSystemName(getServer());
      connection.setUserId(getUser());
      connection.setPassword(getPassword());
      // Credentials are verified before a service connection is opened, so bad credentials fail at
      // this step.
      connection.validateSignon();
      connection.connectService(AS400.SIGNON);
      this.setIbmsrv(connection);
      return true;
    } catch (AS400SecurityException | IOException | ExtendedIllegalArgumentException | PropertyVetoException e) {
      LOG.error("Error while logging in to server [" + this.server + "] with user name [" + this.user + "]", e);
      setErrorText("<html>" + Language.getString("ServerLogin.error.login") + "<br><font color='red'><b>" + e.getLocalizedMessage()
          + "</b></font>");
      return false;
    }
  }

  public ServerLogin(String server, String user, String password, JLabel errorMessage) {
    this.server = server;
    this.user = user;
    this.password = password;
    this.errorMessage = errorMessage;
  }

}
