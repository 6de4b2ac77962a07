/*
 * Checked exception for installation failures. Each constructor passes its message, cause and
 * suppression or stack-trace flags straight to Exception.
 */
package com.sellania.installer.control.installation;

public class InstallationException extends Exception
{
    /**
     * A fixed serial version keeps serialized forms compatible as long as the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = -6925714780594120218L;

    public InstallationException()
    {

    }
    
    public InstallationException(String message)
    {
        super(message);
    }

    public InstallationException(Throwable cause)
    {
        super(cause);
    }

    public InstallationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InstallationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
