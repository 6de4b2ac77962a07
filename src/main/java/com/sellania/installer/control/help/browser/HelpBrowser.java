package com.sellania.installer.control.help.browser;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.Utils;
import com.sellania.installer.view.GuiMain;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all displayed HelpSteps and their HelpContent. The Window
 * is called directly to display a new Help Content every time a step
 * is initialized.
 *
 */
public class HelpBrowser
{
    private static final Logger LOG = LoggerFactory.getLogger(HelpBrowser.class);

    /**
     * Path to the Config XML File
     */
    private String configXML;

    /**
     * Root Element
     */
    private Element configRoot;

    /**
     * Map List with all Image Paths, by ID
     */
    private HashMap<String, String> images;

    /**
     * Map List with all Sites/Site Paths, by ID
     */
    private HashMap<String, String> sites;

    /**
     * Map list with all steps amd their HelpContents, by ID
     */
    private HashMap<String, HelpStep> steps;

    /**
     * Current Step ID
     */
    private volatile String currentStepID;

    /**
     * Instance of the HelpWindow
     */
    private GuiMain guimain;

    /**
     * ExecutorService for the ThreadPool, used only for loop loaders
     */
    private ExecutorService loopthreads = Executors.newCachedThreadPool();

    /**
     * Instance of the current  loop loader
     */
    private LoopLoader looploader;

    /**
     * Sets the relative config XML File with relations to Step/Site/Image
     * Information
     * @param theConfig
     */
    public void setConfigFile(String theConfig)
    {
        this.configXML = theConfig;
    }

    /**
     * Halts a current loop if a timeout is set for a image/site. Since it uses
     * the currentStepID for checking it sould be able to react within 10-20 Mil.
     * Seconds away from a new Content being loaded
     * @param stepID
     * @param theContent
     * @throws InterruptedException
     */
    private void timeOut(String stepID, HelpContent theContent) throws InterruptedException
    {
        // Timeout is given in seconds and converted to milliseconds, so a timeout of 3 waits about
        // 3000 ms.
        long timeoutSec = theContent.getTimeout();
        long startTime = System.currentTimeMillis();
        long waitTime = 1000*timeoutSec;
        //use -1 to indicate NO DIFFERENCE YET
        long difference = -1;
        // The wait ends early as soon as another step is set, because the loop re-checks
        // currentStepID on every 10 ms pass.
        while(stepID.equals(currentStepID))
        {
            difference = System.currentTimeMillis() - startTime;
            Thread.sleep(10);
            // Elapsed time is never -1 once it is measured, so only the elapsed time compared
            // against waitTime ends the wait here.
            if(difference == -1 || difference > waitTime)
                break;
        }
    }

    /**
     * Opens the config XML destined in the config line (see setConfigFile)
     */
    public void init()
    {
        // Order matters: images and sites must be loaded before the steps, because each HelpStep
        // resolves its content IDs from those maps when it is built.
        setRootElement();
        loadImages();
        loadSites();
        loadSteps();
    }

    /**
     * Loads all HelpSteps from the respective Step XML for the current SystemConfiguration
     */
    private void loadSteps()
    {
        this.steps = new HashMap<>();
        List<Element> stepList = null;

        // Which step list is read depends on the application type; any other type leaves the step
        // map empty, so setStep then finds no step.
        if(Constants.APPLICATION_TYPE == Constants.APP_TYPE.INSTALLER)
        {
            // A missing installsteps element makes getChild return null and throws here.
            stepList = this.configRoot.getChild(XMLConstants.ELEMENT_INSTALLSTEPS).getChildren();
        }
        else if(Constants.APPLICATION_TYPE == Constants.APP_TYPE.SYSTEMCHECK)
        {
            stepList = this.configRoot.getChild(XMLConstants.ELEMENT_SYSCHECKSTEPS).getChildren();
        }
        else
        {
            return;
        }
        for(Element currentStep : stepList)
        {
            HelpStep curStep = new HelpStep(currentStep, this.sites, this.images);
            this.steps.put(curStep.getStepID(), curStep);
        }
    }

    /**
     * Loads all webpage locations, depending on local system language (so tat the proper information is provided
     */
    private void loadSites()
    {
        String systemLang = Language.getString("ControlMain.system.language");
        this.sites = new HashMap<String, String>();
        Element pages = configRoot.getChild(XMLConstants.ELEMENT_PAGES);
        // The pages element is optional and leaves the site map empty, unlike the images element,
        // which loadImages requires.
        if(pages == null)
            return;
        List<Element> siteList = pages.getChildren();
        for(Element currentPage : siteList)
        {
            String siteID = currentPage.getAttributeValue(XMLConstants.ATTRIBUTE_ID);
            String path = currentPage.getAttributeValue(XMLConstants.ATTRIBUTE_LOCATION);
            String langs = currentPage.getAttributeValue(XMLConstants.ATTRIBUTE_LANG);
            // A lang attribute holds a comma-separated list such as "de,en", and it must be
            // present, or split fails on null. Entries are compared exactly, so "de, en" would not
            // match "en".
            String[] langArr = langs.split(",");
            for(String curLang : langArr)
            {
                if(curLang.equals(systemLang))
                {
                    // A site is kept only when one of its languages matches the system language; a
                    // later entry with the same ID replaces an earlier one.
                    this.sites.put(siteID, path);
                }
            }
        }
    }

    /**
     * Loads all image paths, depending on local system language (so that the proper information is provided
     */
    private void loadImages()
    {
        String systemLang = Language.getString("ControlMain.system.language");
        this.images = new HashMap<String, String>();
        // The images element must exist, or getChild returns null and this line throws.
        List<Element> imageList = configRoot.getChild(XMLConstants.ELEMENT_IMAGES).getChildren();
        for(Element currentImage : imageList)
        {
            String id = currentImage.getAttributeValue(XMLConstants.ATTRIBUTE_ID);
            String path = currentImage.getAttributeValue(XMLConstants.ATTRIBUTE_LOCATION);
            String langs = currentImage.getAttributeValue(XMLConstants.ATTRIBUTE_LANG);
            String[] langArr = langs.split(",");
            for(String curLang : langArr)
            {
                if(curLang.equals(systemLang))
                {
                    // An image is kept only when one of its languages matches the system language;
                    // a later entry with the same ID replaces an earlier one.
                    this.images.put(id, path);
                }
            }
        }
    }

    /**
     * Sets the Root Element from the config XML File
     */
    private void setRootElement()
    {
        SAXBuilder builder  = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External general and parameter entities are switched off so the parser never fetches or
        // expands outside resources while reading the config.
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc;
        try
        {
            doc = builder.build(Utils.loadFile(this.configXML));
            this.configRoot = doc.getRootElement();
        }
        catch (JDOMException | IOException e)
        {
            // On failure configRoot stays null and the load steps that follow in init throw on
            // their first access to it.
            LOG.error("Exception occurred during init HelpBrowser", e);
        }
    }

    /**
     * Gets the current (or newest) step ID
     * @return
     */
    public synchronized String getStep()
    {
        return this.currentStepID;
    }

    /**
     * Sets the current step and by that loads the content of that step to the GUI
     * @param stepID
     */
    public void setStep(String stepID)
    {
        // The field is set before the old loader is halted, so a running loader and its timeOut
        // wait see the step change and stop.
        this.currentStepID = stepID;
        // An unknown step ID returns null from the map and makes the next line throw.
        HelpStep step = this.steps.get(this.currentStepID);
        int helpsize = step.getHelpContent().size();
        if(looploader != null)
        {
            looploader.halt();
        }
        // A step with one content is shown directly. A step with several is cycled by a background
        // loader. A step with no content only halts the previous loader.
        if(helpsize == 1)
        {
            HelpContent content = step.getHelpContent().get(0);
            guimain.getGuiHelp().setContent(content);
        }
        else if(helpsize > 1)
        {
            //Create new instance as well
            looploader = new LoopLoader(step);
            // Runs on the cached pool, so a halted loader that is still sleeping in timeOut never
            // blocks the new one.
            loopthreads.submit(looploader);
        }
    }

    public void setWindowConnector(GuiMain theGui)
    {
        this.guimain = theGui;
    }

    /**
     * Handles loop processes for help content, in parallel
     *
     */
    private class LoopLoader implements Runnable
    {
        private List<HelpContent> content;
        private HelpStep step;
        /**
         * Written by setStep on another thread.
         */
        private volatile boolean halt =  false;
        private int counter = 0;

        public LoopLoader(HelpStep aStep)
        {
            this.step = aStep;
            this.content = aStep.getHelpContent();
        }

        public void halt()
        {
            this.halt = true;
        }

        @Override
        public void run()
        {
            while(counter < content.size())
            {
                 try
                 {
                     HelpContent curContent = content.get(counter);
                     if(halt)
                     {
                         return;
                     }
                     guimain.getGuiHelp().setContent(curContent);
                     // A timeout of -1 means no attribute was set, so the loader moves on at once
                     // with no wait.
                     if(curContent.getTimeout() != -1)
                     {
                         timeOut(step.getStepID(),curContent);
                     }
                     // Stops this loader once the user has moved to another step during the wait.
                     if(!step.getStepID().equals(currentStepID))
                     {
                         return;
                     }
                     //if it is the last content in the list and loop is true, reset the counter
                     if(counter == content.size()-1 && step.loop())
                     {
                         // Set to -1 because counter++ below raises it to 0, which restarts the
                         // list when looping. Without loop the while ends after the last item.
                         counter = -1;
                     }
                 }
                 catch (Exception e)
                 {
                     // An error on one content is logged and the loader moves on to the next item
                     // instead of stopping.
                     LOG.error("Error in LoopLoader", e);
                 }
                 counter++;
            }
        }
    }
}
