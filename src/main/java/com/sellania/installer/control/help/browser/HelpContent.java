/*
 * Holds the content path and display timeout of one help entry. The image is read from that path
 * only on the first getImage call and is cached for later calls.
 */
package com.sellania.installer.control.help.browser;

import com.sellania.installer.util.Utils;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains information about a single page/image to load
 *
 */
public class HelpContent
{
    private static final Logger LOG = LoggerFactory.getLogger(HelpContent.class);

    /**
     * Location of the content page
     */
    private String contentPath;

    /**
     * Container for the images
     */
    private BufferedImage image;

    /**
     * Time to wait
     */
    private int timeout;

    public HelpContent(String path, int sleep)
    {
        this.contentPath = path;
        // A timeout of -1 means "no timeout". HelpStep passes -1 when the timeout attribute is
        // absent, and LoopLoader skips waiting in that case.
        this.timeout = sleep;
    }

    public int getTimeout()
    {
        return this.timeout;
    }

    public BufferedImage getImage()
    {
        // If an earlier read threw an exception, image is still null, so each later call tries the
        // read again and logs again.
        if(this.image == null)
        {
            try
            {
                this.image = ImageIO.read(Utils.loadFile(contentPath));
            }
            catch (Exception e)
            {
                LOG.error("Could not load image: " + contentPath, e);
            }
        }
        return this.image;
    }
}
