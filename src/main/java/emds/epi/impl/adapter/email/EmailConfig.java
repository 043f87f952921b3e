/*
 * Channel model holding an email server reference and an optional user credential reference,
 * reporting both to the scenario's reference collectors and copying them onto another config.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.impl.modell.AliasResolver;

import java.util.List;

public class EmailConfig extends Channel {
	private Reference<EmailServer> serverReference;
	private NamedReference<Credential> userRef;

  
    public EmailConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public void getReferenceElements(ProcessScenarioReader scenario,
            List<Reference<?>> referenceList) 
    {
        super.getReferenceElements(scenario, referenceList);
         	
        referenceList.add(this.serverReference);
        // The user credential goes through alias resolution rather than being added directly,
        // unlike the server reference, which is added as it is.
        AliasResolver.resolveAlias(scenario, Credential.class, this.userRef,referenceList);
    }
    
    public void getNamedReferences(ProcessScenarioReader scenario,
            List<NamedReference<?>> referenceList) {
    	
    	// A missing user reference is skipped, matching the editor's option to leave the user
    	// unused.
    	if (this.userRef != null)
            referenceList.add(this.userRef);
     }

	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException 
	{
		EmailConfig targetConfig = (EmailConfig)target;
		
		super.copyState(scenario, targetConfig);
		
		// The target shares the same reference objects; nothing is duplicated.
		targetConfig.serverReference = this.serverReference;
		targetConfig.userRef = this.userRef;
	}

	public Reference<EmailServer> getServerReference() {
		return serverReference;
	}

	public void setServerReference(Reference<EmailServer> serverReference) {
		this.serverReference = serverReference;
	}

	public NamedReference<Credential> getUserRef() {
		return userRef;
	}

	public void setUserRef(NamedReference<Credential> userRef) {
		this.userRef = userRef;
	}

}
