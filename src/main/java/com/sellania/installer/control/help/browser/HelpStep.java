package com.sellania.installer.control.help.browser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all necessary information about a single step
 *
 */
public class HelpStep
{
    /**
     * Constant to identify browser based html-content
     */
    private static final String TYPE_BROWSER = "browser";

    private static final Logger LOG = LoggerFactory.getLogger(HelpStep.class);

    /**
     * Element of the current step
     * (contains all necessary information
     */
    private Element stepElement;

    /**
     * List of all known websites, so they can be set by ID
     */
    private HashMap<String, String> sites;

    /**
     * List of all images, so they can be set by ID
     */
    private HashMap<String, String> images;

    /**
     * List of all HelpContents for the given Step
     * (Sites or Images)
     */
    private ArrayList<HelpContent> content;

    /**
     * ID of the current Step
     */
    private String stepID;

    /**
     * Name of the step
     */
    private String stepType;

    private boolean loop = false;

    public HelpStep(Element theElement, HashMap<String, String> theSites,
                    HashMap<String, String> theImages)
    {
        this.stepElement = theElement;
        this.sites = theSites;
        this.images = theImages;
        // Only loop="true" turns looping on.
        this.loop = Boolean.parseBoolean(theElement.getAttributeValue(XMLConstants.ATTRIBUTE_LOOP));
        init();
    }

    /**
     * Returns the current step ID, of this step
     * @return
     */
    public String getStepID()
    {
        return this.stepID;
    }

    /**
     * Returns the type of this steps' content
     * @return
     */
    public String getType()
    {
        return this.stepType;
    }

    /**
     * Initliazes all variables for the current step
     */
    private void init()
    {
        this.stepType = this.stepElement.getAttributeValue(XMLConstants.ATTRIBUTE_TYPE);
        this.stepID = this.stepElement.getAttributeValue(XMLConstants.ATTRIBUTE_ID);
        initStepContent();
    }

    /**
     * Returns all HelpContent classes of this step
     * @return
     */
    public ArrayList<HelpContent> getHelpContent()
    {
        return this.content;
    }

    /**
     * Returns true if loop is set true in the config file
     * @return
     */
    public boolean loop()
    {
        return this.loop;
    }

    /**
     * Initializes all content for the current step
     * (Adds them to the this.content variable)
     */
    private void initStepContent()
    {
        List<Element> contentList = this.stepElement.getChildren();
        this.content = new ArrayList<HelpContent>();
        for(Element currentContent : contentList)
        {
            String id = currentContent.getAttributeValue(XMLConstants.ATTRIBUTE_ID);
            String sleep = currentContent.getAttributeValue(XMLConstants.ATTRIBUTE_TIMEOUT);
            String content = this.images.get(id);
            // Browser steps look the ID up in the site map and other steps in the image map. An ID
            // missing for the system language gives a null path.
            if(this.stepType.equals(TYPE_BROWSER))
            {
                content = this.sites.get(id);
            }
            int timeout = -1;
            if(sleep != null)
            {
                // A timeout attribute that is not an integer throws NumberFormatException out of
                // the constructor.
                timeout = Integer.parseInt(sleep);
            }
            HelpContent theContent = new HelpContent(content, timeout);
            if(this.stepType.equals(TYPE_BROWSER))
            {
                // Browser content is still added to the list, and this error is logged once for
                // each content element.
                LOG.error("Help type Browser is no longer supported");
            }
            this.content.add(theContent);
        }
    }
}
