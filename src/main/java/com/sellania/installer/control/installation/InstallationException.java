package com.sellania.installer.control.installation;

/**
 * Checked exception for installation failures; each constructor passes its arguments straight to
 * Exception.
 */
public class InstallationException extends Exception
{
    private static final long serialVersionUID = -6925714780594120218L;

    public InstallationException()
    {

    }
    
    public InstallationException(String arg0)
    {
        super(arg0);
    }

    public InstallationException(Throwable arg0)
    {
        super(arg0);
    }

    public InstallationException(String arg0, Throwable arg1)
    {
        super(arg0, arg1);
    }

    /**
     * The two flags are the suppression and writable-stack-trace switches of the Throwable
     * constructor.
     */
    public InstallationException(String arg0, Throwable arg1, boolean arg2, boolean arg3)
    {
        super(arg0, arg1, arg2, arg3);
    }

}
