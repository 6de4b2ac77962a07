/*
 * Builds the installer's welcome page. The constructor takes the banner, body and tail panels from
 * the main window, and setDefaultData fills them: banner text first, then an HTML welcome file in
 * a read-only pane, then the Next button is made non-opaque. In system-check-only mode the welcome
 * file key is read from SystemCheckMessages instead of Language, and the banner is left unchanged.
 */
package com.sellania.installer.control;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.language.Language;
import com.sellania.installer.language.SystemCheckMessages;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 *
 * Control for the welcome page
 *
 */
public class InstallationControlWelcome extends AbstractControl{



    /**
     * Set once in the constructor; picks the message bundle for the welcome file and whether
     * banner text is written.
     */
    private final boolean isSyscheckOnly;

    private GuiBanner guiBanner;
    private GuiInstallContent guiBody;
    private GuiTail guiTail;


    public InstallationControlWelcome(GuiMain gui, InstallerValues iv, boolean isSyscheckOnly){
        super();
        
        this.isSyscheckOnly = isSyscheckOnly;

        this.guiBanner = gui.getGuiHead();
        this.guiBody = gui.getGuiBody();
        this.guiTail  = gui.getGuiTail();
        
    }

    /**
     * Loads the welcome page into the body.
     */
    private void setWelcomeText(){
        String file;
        if (this.isSyscheckOnly) 
            file = SystemCheckMessages.getString("ControlWelcome.welcomeFile");
        else
            file = Language.getString("ControlWelcome.welcomeFile");

        JEditorPane welcomePane = new JEditorPane();
 
        welcomePane.setEditable(false);
        welcomePane.setContentType("text/html");
        welcomePane.putClientProperty("Synthetica.opaque",Boolean.FALSE); 
        // If the URL cannot be resolved or setPage fails, the pane switches to plain text and
        // shows a fixed error line, so the page is never blank.
        try{
            URL welcomeFile = Utils.loadURL(file);
            welcomePane.setPage(welcomeFile);
        }catch(Exception e){
            welcomePane.setContentType("text/plain");
            welcomePane.setText("Error loading Welcome File");
        } 

        JPanel panel = new JPanel();
        // Margins of 40px left, 30px top and 10px right and bottom surround a growing centre cell,
        // which is where the pane is placed (2,2).
        panel.setLayout(new FormLayout(
                    "fill:40px,fill:pref:grow,fill:10px",       //col
                    "fill:30px,fill:pref:grow,fill:10px"        //row
                    ));
        panel.add(welcomePane, CC.xy(2, 2, "fill,fill"));
        guiBody.setDefaultData();
        guiBody.add(panel);
    }


    /**
     * Initiates the values for GuiBanner.
     */
    private void setBannerValues() {
        // In system-check-only mode the banner keeps whatever text it already shows.
        if (!isSyscheckOnly){
            guiBanner.getDescriptionHead().setText(Language.getString("ControlWelcome.description.head"));
            guiBanner.getDescriptionbody().setText(Language.getString("ControlWelcome.description.body"));
            
        }
    }

    public void setFocus(){
        guiTail.getNext().requestFocus();

    }

    /**
     * Executes the tasks for the Welcome GUI.
     */
    @Override
    public void setDefaultData(){
        setBannerValues();
        setWelcomeText();
        guiTail.getNext().setOpaque(false);
        
        
    }

    @Override
    public void restoreData(){

    }
    
    
    
}
