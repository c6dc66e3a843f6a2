/*
 * Opens the JAR behind a URL as a JarFile: a URL whose protocol is not jar is first wrapped as a
 * jar: URL pointing at the archive root, then read through a JarURLConnection.
 */
package com.callavo.chaos.provisioning.utils;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.logging.Logger;

@SuppressWarnings({ "checkstyle:hideutilityclassconstructor" })
public final class JarFileHelper
{
    /**
     * LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(JarFileHelper.class.getName());

    private JarFileHelper()
    {
    }

    /**
     * Given a jar as url, return the jarfile.
     * 
     * @param jarUrl
     *            the jarUrl.
     * @return the jarfile.
     */
    public static JarFile getJarFile(final URL jarUrl)
    {
        if (jarUrl == null)
        {
            throw new IllegalArgumentException("The URL of jar should be not null.");
        }
        JarFile result = null;
        URL jarConnectionUrl = null;
        if (!jarUrl.getProtocol().equals("jar"))
        {
            try
            {
                // For example, file:/tmp/a.jar becomes jar:file:/tmp/a.jar!/, the form a
                // JarURLConnection needs.
                jarConnectionUrl = new URL("jar:" + jarUrl + "!/");
            }
            catch (MalformedURLException e)
            {
                throw new SecurityException("JAR at " + jarUrl + " is unresolvable.", e);
            }
        }
        else
        {
            jarConnectionUrl = jarUrl;
        }

        try
        {
            JarURLConnection conn = (JarURLConnection) jarConnectionUrl.openConnection();
            // With caching off, the connection does not hand back a JarFile from its shared cache.
            conn.setUseCaches(false);
            result = conn.getJarFile();
        }
        catch (IOException e)
        {
            // An I/O failure is only logged, so callers get null and must check for it.
            LOGGER.info(e.getMessage());
        }
        return result;
    }
}
