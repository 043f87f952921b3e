/*
 * Builds the Swing settings form for an email channel on a seven-column JGoodies form, adding a
 * component row plus a spacer row on each append call. The server combo box and a read-only
 * description field are linked: selecting a server loads its entry from the scenario and shows its
 * description. readChannelState fills the controls from the channel's server and user references,
 * and writeChannelState stores the selected references back into the channel.
 */
package emds.epi.impl.adapter.email;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.graph.ChannelPanelBuilder;
import emds.util.EnvironmentPanelChangeListener;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor for configuring the EmailChannel.
 * 
 */
public abstract class  EmailChannelEditor extends ChannelPanelBuilder 
						implements EnvironmentPanelChangeListener, ItemListener {

    private JEnvironmentPanel<EmailServer> serverEntryPanel;
  
    private JTextField serverDescription;
    
    private JSecurityComboBox userBox;
    
    protected EmailServer selectedServer;

    protected DefaultFormBuilder builder;
    private JPanel settingsPanel;
    private CellConstraints defaultCellConstraints;
    private int currentRow;

    public EmailChannelEditor() 
    {
        // Columns are 1 label, 3 a main field that grows, 5 a secondary label and 7 a trailing
        // field, with 4dlu gaps at 2, 4 and 6; the row spec starts empty and rows are appended per
        // component.
        FormLayout formLayout = new FormLayout(
                "right:pref, 4dlu, fill:pref:grow, 4dlu, right:pref, 4dlu, fill:pref",
                "");

        builder = new DefaultFormBuilder(formLayout);
        builder.setBorder(BorderFactory
                .createEmptyBorder(4, 4, 4, 4));

        defaultCellConstraints = new CellConstraints();
        // Form rows are 1-based; currentRow always points at the next content row.
        currentRow = 1;
    }
    
    public boolean needsScrollPane()
    {
    	return true;
    }
    
    public JPanel getSettingsPanel()
    {
    	// The panel is taken from the builder once and cached, so later calls return the same
    	// instance.
    	if (this.settingsPanel == null)
    		this.settingsPanel = builder.getPanel();
    	
    	return this.settingsPanel;
    }
    
    public JLabel appendComponent(String title,Component component)
    {
        // Each append adds a content row and a 4dlu spacer, so currentRow advances by two; for
        // example the first call fills row 1 and the next one starts at row 3.
        builder.appendRow("pref");
        builder.appendRow("4dlu");
        
        JLabel label = new JLabel(title);
        builder.add(label, defaultCellConstraints.xy(1, currentRow));
        // A width of 5 from column 3 spans columns 3 to 7, covering the secondary label and
        // trailing columns as well.
        builder.add(component, defaultCellConstraints.xyw(3, currentRow, 5));
        currentRow+=2;
        
        return label;
    }

    public void appendComponent(JLabel label,Component component,Component component2)
    {
        builder.appendRow("pref");
        builder.appendRow("4dlu");
        	      
        builder.add(label, defaultCellConstraints.xy(1, currentRow));
        // Here the main component spans only columns 3 to 5, leaving column 7 for the second
        // component.
        builder.add(component, defaultCellConstraints.xyw(3, currentRow, 3));
        builder.add(component2, defaultCellConstraints.xy(7, currentRow));
        currentRow+=2;
    }
    
    public void appendComponent(Component component)
    {
        builder.appendRow("pref");
        builder.appendRow("4dlu");
        // A width of 7 from column 1 spans the whole row, with no label.
        builder.add(component, defaultCellConstraints.xyw(1, currentRow, 7));
        currentRow+=2;
    }

    public final void appendSeparator(String title)    
    {
    	 builder.appendRow("pref");
         builder.appendRow("4dlu");
         builder.addSeparator(title, defaultCellConstraints.xyw(1, currentRow, 7));  
         currentRow+=2;
    }

    protected void createComponents() 
    {
    	super.createComponents();
    	
    	this.serverEntryPanel = new JEnvironmentPanel<EmailServer>(EmailServer.class);
        this.serverDescription = new JTextField(30);
        this.serverDescription.setEditable(false);
        
        // The panel listener and the combo item listener both lead to selectItem, so the
        // description follows either kind of change.
        this.serverEntryPanel.addPanelStateListener(this);
        this.serverEntryPanel.getComboBox().addItemListener(this);
        
        this.userBox = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
    }
    
    protected void layoutComponents()
    {
       	appendComponent(super.headerPanel);
        appendComponent(LocalizedStringRepository.get("description.server_entry"), this.serverEntryPanel);
        appendComponent(this.serverDescription);
        appendComponent(LocalizedStringRepository.get("description.user"), this.userBox);   
    }
    
    @Override
    protected EmailConfig getChannel()
    {
    	return (EmailConfig)super.getChannel();
    }

    protected void readChannelState(boolean onInit)
    {
      	super.readChannelState(onInit);
      	
    	EmailConfig emailConfig = (EmailConfig)this.channel;
     	NamedReference<Credential> userRef = emailConfig.getUserRef();
    	    	
    	// The panel is initialized with the scenario before the stored reference is selected in
    	// it.
    	this.serverEntryPanel.initialize(this.scenario);
        this.serverEntryPanel.selectByReference(emailConfig.getServerReference());
        this.userBox.initialize(this.scenario,LocalizedStringRepository.get("description.not_used"));
        this.userBox.selectByReference(userRef);
        // Refreshes the description from the current selection directly instead of waiting for an
        // item event; with nothing selected the description is left unchanged.
        panelStateChanged(this.serverEntryPanel);
    }

    protected void writeChannelState() throws EpiBaseException
    {
    	super.writeChannelState();
    	
    	EmailConfig emailConfig = (EmailConfig)this.channel;
     	NamedReference<Credential> userRef = this.userBox.getSelectedReference();
    	
     	emailConfig.setServerReference(this.serverEntryPanel.getSelectedReference());
    	emailConfig.setUserRef(userRef);
    	
    }

    /** loads the selected server entry and shows its description */
    protected void selectItem(ScenarioElementInfo<EmailServer> object) 
    {
    	Reference<EmailServer> serverRef = object.getReference();
		// Loads the full server entry from the scenario; the result is kept in selectedServer for
		// subclasses.
		this.selectedServer = this.scenario.load(serverRef);
    	
    	String descr = this.selectedServer.getDescription();
        this.serverDescription.setText(descr);
    }
    
    /** called when the itemstate changes in the server list */
    public void itemStateChanged(ItemEvent e) 
    {
    	// A combo box change fires DESELECTED for the old item and SELECTED for the new one; for
    	// example switching from server A to server B loads only B.
    	if (e.getStateChange() == ItemEvent.SELECTED)
    	{
	        Object item = e.getItem();
	        selectItem((ScenarioElementInfo<EmailServer>)item);
    	}
    }

    /** called when the selectionstate changes in the server list panel */
	public void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> eventSource) 
	{
		Object item = eventSource.getComboBox().getSelectedItem();
		if (item != null)
			selectItem((ScenarioElementInfo<EmailServer>)item);
	}
}
