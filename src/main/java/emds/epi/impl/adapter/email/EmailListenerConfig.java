/*
 * Model for an email listener channel. Besides server and user, it holds polling timing, an event
 * limit, a filter, expected types and deserializer settings for body, alternative body and
 * attachments, and folder moves for success and error. onCreation fills defaults and creates a
 * default request interface whose parameters come from getParameters, which depends on the current
 * type settings. copyState clones timing and deserializer configs and shares strings and flags,
 * and the reference methods add nested configs and stream steps to the collectors.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.Duration;
import emds.util.LogHelper;
import emds.util.ServiceInterfaceUtil;
import emds.util.StreamStepHelper;
import emds.util.TimeUnit;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EmailListenerConfig extends EmailConfig {
	
	/**
	 * Only consulted when timing is null; getTiming then derives a timer from it.
	 */
	private Duration pollingDuration;
	private PeriodicallyTimerBase timing;
	
	private int maxEventCount;
	private String emailFilter;

   	/** expected type of the received body part */
	private String bodyType;
	private MessageSerializationConfig bodyDeserializerConfig;
	private List<StreamStepConfig> bodyStreamSteps;
	
	/** expected type of the received attachment */
	private String attachmentsType;
	private MessageSerializationConfig attDeserializerConfig;
	private List<StreamStepConfig> attStreamSteps;
	
	/** expected type of the received alternative body part */
	private String altBodyType;
	private MessageSerializationConfig altBodyParserConfig;

	/** control, if the body shall also be provided as a message (in RFC 822 format) */
	private boolean rfc822Required = false;
	
	/** move on Sucess or Error */
	private boolean moveOnSuccess;
	private String successFolder;
	private boolean moveOnError;
	private String errorFolder;
	
	
	public EmailListenerConfig(String processSenarioID, long ID) 
	{
        super(processSenarioID, ID);
    }

    public void getReferenceElements(ProcessScenarioReader scenario,List<Reference<?>> referenceList) 
    {
        super.getReferenceElements(scenario, referenceList);

        // Each deserializer config is optional and only contributes references when present; the
        // stream step lists are passed to the helper in any case.
        if (this.bodyDeserializerConfig != null)
        	this.bodyDeserializerConfig.getReferenceElements(scenario, referenceList); 
        
        if (this.altBodyParserConfig != null)
        	this.altBodyParserConfig.getReferenceElements(scenario, referenceList); 
        
        if (this.attDeserializerConfig != null)
        	this.attDeserializerConfig.getReferenceElements(scenario, referenceList);
        
        StreamStepHelper.getReferenceElements(scenario, this.bodyStreamSteps, referenceList);
        StreamStepHelper.getReferenceElements(scenario, this.attStreamSteps, referenceList);
    }
    
    public void getNamedReferences(ProcessScenarioReader scenario,List<NamedReference<?>> referenceList) 
    {
    	super.getNamedReferences(scenario, referenceList);
    	
    	// Unlike getReferenceElements, the nested deserializer configs are not asked for named
    	// references; only the two stream step lists are.
    	StreamStepHelper.getNamedReferences(scenario, this.bodyStreamSteps, referenceList);
        StreamStepHelper.getNamedReferences(scenario, this.attStreamSteps, referenceList);
     }

	public void onCreation(ProcessScenario scenario) throws EpiBaseException 
	{
		super.onCreation(scenario);

		// Defaults: a periodic timer set to 5 minutes, an event limit of 20, text bodies of any
		// subtype, empty step lists and no folder moves.
		this.timing = new PeriodicallyTimer("PeriodicallyTiming", -1, TimeUnit.MINUTE, 5);
		this.maxEventCount = 20;
		this.bodyType = "text/*";
		this.bodyStreamSteps = new LinkedList<StreamStepConfig>();
		this.attStreamSteps = new LinkedList<StreamStepConfig>();
		
		this.moveOnSuccess = false;
		this.moveOnError = false;
		this.successFolder = "";
		this.errorFolder = "";
		
        ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
        // getParameters runs after the defaults above are set. For a fresh config, where the
        // attachment and alternative types are unset and rfc822Required is false, the default
        // interface gets only HEADER and MSG.
        interfaceHelper.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, getParameters());
	}
	
	public List<Parameter> getParameters()
	{
		List<Parameter> parameters = new ArrayList<Parameter>();
		
		Parameter msgHeader = new Parameter("HEADER",PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "Received message header");
		Parameter msgPar = new Parameter("MSG",PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "Received message content");
		
		parameters.add(msgHeader);
        parameters.add(msgPar);
  
        if (this.rfc822Required)
        {
        	Parameter msgBinary = new Parameter("BINARY",PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "Message in RFC 822 format");
        	parameters.add(msgBinary);
        }
        
        // An empty attachment type counts as unset, but for the alternative body below only null
        // does, so an empty altBodyType still adds IMAGES and ALTMSG.
        if (this.attachmentsType != null && !this.attachmentsType.isEmpty())
		{
			Parameter attachmentsPar = new Parameter("ATTACHMENTS",PropertyTypes.MESSAGELIST, Parameter.UsagePattern.INPUT, false, "Received attachments");
			parameters.add(attachmentsPar);
		}
		
		if (this.altBodyType != null)
		{
			Parameter altMsgPar = new Parameter("ALTMSG",PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, false, "Alternative message text");
			Parameter imagesPar = new Parameter("IMAGES",PropertyTypes.MESSAGELIST, Parameter.UsagePattern.INPUT, false, "Contained images");
			// IMAGES is added before ALTMSG, so it comes first in the list.
			parameters.add(imagesPar);
			parameters.add(altMsgPar);
		}
		
		return parameters;
	}

	public boolean supportsCopy() {
		return true;
	}

	@Override
	public void copyState(ProcessScenario scenario, Channel target)
			throws EpiBaseException 
	{
		EmailListenerConfig targetConfig = (EmailListenerConfig)target;
        
		super.copyState(scenario, targetConfig);
		// Timing is cloned through getTiming, so a source with only a polling duration gives the
		// target an explicit timer rather than the duration.
		targetConfig.timing = cloneTiming();
		targetConfig.maxEventCount = this.maxEventCount;
		
		targetConfig.emailFilter = this.emailFilter;
		
		targetConfig.bodyType = this.bodyType;		
		// Deserializer configs are cloned only when present; otherwise the target keeps whatever
		// value it already had.
		if (this.bodyDeserializerConfig != null)
			targetConfig.bodyDeserializerConfig = this.bodyDeserializerConfig.clone();
		
		targetConfig.bodyStreamSteps = StreamChannel.copyStreamStepConfig(this.bodyStreamSteps);
		
		targetConfig.altBodyType = this.altBodyType;
		if (this.altBodyParserConfig != null)
			targetConfig.altBodyParserConfig = this.altBodyParserConfig.clone();
		
		targetConfig.attachmentsType = this.attachmentsType;
		if (this.attDeserializerConfig != null)
		  targetConfig.attDeserializerConfig = this.attDeserializerConfig.clone();
		
		targetConfig.attStreamSteps = StreamChannel.copyStreamStepConfig(this.attStreamSteps);
	    
		targetConfig.moveOnSuccess = this.moveOnSuccess;
		// Folder names and type strings are assigned directly; sharing them is enough because
		// strings are immutable.
		targetConfig.successFolder =  this.successFolder;
		targetConfig.moveOnError = this.moveOnError;
		targetConfig.errorFolder = this.errorFolder;
		
		targetConfig.rfc822Required = this.rfc822Required;
	}
	
	private PeriodicallyTimerBase cloneTiming()
	{
		// Reads through getTiming so that a timer derived from pollingDuration is cloned too; a
		// clone failure is logged and the target ends up with no timing.
		PeriodicallyTimerBase result = this.getTiming();
		
		try
		{
			if (result == null)
				return null;
			
			return result.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			LogHelper.logError("Failed to clone timer", cnse);
			return null;
		}
	}

	public PeriodicallyTimerBase getTiming() 	
	{
		// With no explicit timer but a polling duration, a new timer is built on each call and is
		// not stored; only setTiming, or copyState on a target, keeps one.
		if (this.timing == null && this.pollingDuration != null)
			return new PeriodicallyTimer("PeriodicallyTiming", -1, this.pollingDuration);
		else
		    return timing;
	}

	public void setTiming(PeriodicallyTimerBase timing) {
		this.timing = timing;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

	public String getEmailFilter() {
		return emailFilter;
	}

	public void setEmailFilter(String emailFilter) {
		this.emailFilter = emailFilter;
	}

	public String getBodyType() 
	{
		return this.bodyType;
	}
	
	public void setBodyType(String bodyType)
	{
		this.bodyType = bodyType;
	}


	public MessageSerializationConfig getBodyDeserializerConfig() {
		return bodyDeserializerConfig;
	}

	public void setBodyDeserializerConfig(
			MessageSerializationConfig bodyDeserializerConfig) {
		this.bodyDeserializerConfig = bodyDeserializerConfig;
	}

	public List<StreamStepConfig> getBodyStreamSteps() {
		return bodyStreamSteps;
	}

	public void setBodyStreamSteps(List<StreamStepConfig> bodyStreamSteps) 
	{
		this.bodyStreamSteps = bodyStreamSteps;
	}
	
	/** Gets the expected type of an alternative representation of the email body */
	public String getAlternativeBodyType() 
	{
		return altBodyType;
	}

	/** Sets the expected type of an alternative representation of the email body */
	public void setAlternativeBodyType(String bodyType) 
	{
		// Any non-null value, even an empty one, makes getParameters add ALTMSG and IMAGES.
		this.altBodyType = bodyType;
	}

	/** Gets the parser configuration for the alternative body */
	public MessageSerializationConfig getAlternativeBodyParserConfig() {
		return altBodyParserConfig;
	}

	/** Sets the parser configuration for the alternative body */
	public void setAlternativeBodyParserConfig(MessageSerializationConfig bodyParserConfig) {
		this.altBodyParserConfig = bodyParserConfig;
	}

	public String getAttachmentsType() 
	{
		return this.attachmentsType;
	}
	
	public void setAttachmentsType(String attachmentsType)
	{
		// A null or empty value leaves ATTACHMENTS out of getParameters.
		this.attachmentsType = attachmentsType;
	}

	public MessageSerializationConfig getAttDeserializerConfig() {
		return attDeserializerConfig;
	}

	public void setAttDeserializerConfig(MessageSerializationConfig attDeserializerConfig) {
		this.attDeserializerConfig = attDeserializerConfig;
	}

	public List<StreamStepConfig> getAttStreamSteps() {
		return attStreamSteps;
	}

	public void setAttStreamSteps(List<StreamStepConfig> attStreamSteps) 
	{
		this.attStreamSteps = attStreamSteps;
	}

	public boolean isMoveOnSuccess() {
		return moveOnSuccess;
	}

	public void setMoveOnSuccess(boolean moveOnSuccess) 
	{
		this.moveOnSuccess = moveOnSuccess;
	}

	public boolean isMoveOnError() {
		return moveOnError;
	}

	public void setMoveOnError(boolean moveOnError) 
	{
		this.moveOnError = moveOnError;
	}

	public String getSuccessFolder() {
		return successFolder;
	}

	public void setSuccessFolder(String successFolder) 
	{
		this.successFolder = successFolder;
	}

	public String getErrorFolder() {
		return errorFolder;
	}

	public void setErrorFolder(String errorFolder) 
	{
		this.errorFolder = errorFolder;
	}

	/** Gets a value indicating, if the body shall be also provided in the message in RFC 822 format */
	public boolean isRFC822MessageRequired() {
		return rfc822Required;
	}

	/** Sets a value indicating, if the body shall be also provided in the message in RFC 822 format */
	public void setRFC822MessageRequired(boolean rfc822Required) {
		// Affects getParameters: when true, its next call also includes BINARY.
		this.rfc822Required = rfc822Required;
	}
	
}
