/*
 * Holds the settings of a channel that writes e-mail: sender, subject, recipient lists, body text,
 * body and attachment content types with their serializers and stream steps, and a mode number.
 * getParameters turns the mode and the parameter names that ParameterParser finds in the address,
 * subject and body strings into the channel's input parameters. onCreation seeds defaults and then
 * builds the default request interface from that list. copyState transfers every field onto
 * another instance, and the two reference methods walk the serializer configs and both stream step
 * lists.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.ConfigurationException;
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
import emds.util.LocalizedStringRepository;
import emds.util.ParameterParser;
import emds.util.ServiceInterfaceUtil;
import emds.util.StreamStepHelper;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EmailWriterConfig extends EmailConfig {

	private String senderAddress;
	private String subject;
	private String primaryAddresses;
	private String ccAddresses;
	private String bccAddresses;
	private String bodyText;
	
	/**
	 * Set to "application/xml" by onCreation; the serializer config beside it may stay null, which
	 * the reference and copy code check for.
	 */
	private String bodyType;	
	private MessageSerializationConfig bodySerializerConfig;
	private List<StreamStepConfig> bodyStreamSteps;
	
	private String attachmentsType;
	private MessageSerializationConfig attSerializerConfig;
	private List<StreamStepConfig> attStreamSteps;
	
	/**
	 * Selects which fixed message parameters getParameters creates, using cases 0 to 4; any other
	 * value creates none, leaving only the parameters parsed from strings.
	 */
	private int mode;
	
	/**
	 * Both flags are only stored and copied here; no code in this class reads them.
	 */
	private boolean ovewriteBodyContentType;
	private boolean ovewriteAttContentType;

	public EmailWriterConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (bodySerializerConfig != null){
			bodySerializerConfig.getReferenceElements(scenario, referenceList);
		}
		if (attSerializerConfig != null){
			attSerializerConfig.getReferenceElements(scenario, referenceList);
		}
		StreamStepHelper.getReferenceElements(scenario, bodyStreamSteps, referenceList);
		StreamStepHelper.getReferenceElements(scenario, attStreamSteps, referenceList);
	}
	
	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		super.getNamedReferences(scenario, referenceList);
		StreamStepHelper.getNamedReferences(scenario, bodyStreamSteps, referenceList);
		StreamStepHelper.getNamedReferences(scenario, attStreamSteps, referenceList);
	}
	
	@Override
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		super.onCreation(scenario);
		this.senderAddress = "";
		this.subject = "";
		this.primaryAddresses = "";
		this.ccAddresses = "";
		this.bccAddresses = "";
		this.bodyType = "application/xml";
		this.bodyStreamSteps = new LinkedList<>();
		
		this.attStreamSteps = new LinkedList<>();
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, getParameters());
	}
	
	public boolean supportsCopy(){
		return true;
	}

    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        // The cast throws ClassCastException for any other Channel type; the base state is copied
        // first.
        EmailWriterConfig targetConfig = (EmailWriterConfig)target;
        super.copyState(scenario, targetConfig);

        targetConfig.senderAddress = this.senderAddress;
        targetConfig.subject = this.subject;
        targetConfig.primaryAddresses = this.primaryAddresses;
        targetConfig.ccAddresses = this.ccAddresses;
        targetConfig.bccAddresses = this.bccAddresses;
        targetConfig.bodyText = this.bodyText;

        targetConfig.bodyType = this.bodyType;
        // The serializer is cloned so that both configs do not share one object; when this one is
        // null the target keeps whatever serializer it already had.
        if (this.bodySerializerConfig != null) targetConfig.bodySerializerConfig = this.bodySerializerConfig.clone();
        // Each stream step list is rebuilt through copyStreamStepConfig rather than assigned by
        // reference.
        targetConfig.bodyStreamSteps = StreamChannel.copyStreamStepConfig(this.bodyStreamSteps);

        targetConfig.attachmentsType = this.attachmentsType;
        if (this.attSerializerConfig != null) targetConfig.attSerializerConfig = this.attSerializerConfig.clone();
        targetConfig.attStreamSteps = StreamChannel.copyStreamStepConfig(this.attStreamSteps);

        targetConfig.mode = this.mode;
        targetConfig.ovewriteBodyContentType = this.ovewriteBodyContentType;
        targetConfig.ovewriteAttContentType = this.ovewriteAttContentType;
    }

	
	public String getBodyType() {
		return bodyType;
	}


	public void setBodyType(String bodyType) {
		this.bodyType = bodyType;
	}


	public MessageSerializationConfig getBodySerializerConfig() {
		return bodySerializerConfig;
	}


	public void setBodySerializerConfig(MessageSerializationConfig bodySerializerConfig) {
		this.bodySerializerConfig = bodySerializerConfig;
	}


	/**
	 * Returns the live list, so changes made by callers alter this config directly.
	 */
	public List<StreamStepConfig> getBodyStreamSteps() {
		return bodyStreamSteps;
	}


	public void setBodyStreamSteps(List<StreamStepConfig> bodyStreamSteps) {
		this.bodyStreamSteps = bodyStreamSteps;
	}


	public String getAttachmentsType() {
		return attachmentsType;
	}


	public void setAttachmentsType(String attachmentsType) {
		this.attachmentsType = attachmentsType;
	}


	public MessageSerializationConfig getAttSerializerConfig() {
		return attSerializerConfig;
	}


	public void setAttSerializerConfig(MessageSerializationConfig attSerializerConfig) {
		this.attSerializerConfig = attSerializerConfig;
	}


	public List<StreamStepConfig> getAttStreamSteps() {
		return attStreamSteps;
	}


	public void setAttStreamSteps(List<StreamStepConfig> attStreamSteps) {
		this.attStreamSteps = attStreamSteps;
	}


	public String getSenderAddress() {
		return senderAddress;
	}


	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}


	public String getSubject() {
		return subject;
	}


	public void setSubject(String defaultSubject) {
		this.subject = defaultSubject;
	}


	public String getPrimaryAddresses() {
		return primaryAddresses;
	}


	public void setPrimaryAddresses(String adresses) {
		this.primaryAddresses = adresses;
	}

	
	/**
	 * Builds a fresh list on each call: first the fixed parameters for the current mode, then one
	 * STRING input for each distinct name parsed from the strings. For example, mode 2 with one
	 * name found in the subject yields ATTACHMENT, ATTACHMENTNAME and that name.
	 */
	public List<Parameter> getParameters() throws ConfigurationException{
		List<Parameter> parameters = new ArrayList<Parameter>();
		
		// the mode decides which message parts are expected as input
		switch (mode){
		// Mode 0 expects one message plus a message list; MSG is the only parameter here created
		// with the flag true.
		case 0:
			Parameter msgPar = new Parameter("MSG", PropertyTypes.MESSAGE, UsagePattern.INPUT, true, LocalizedStringRepository.get("description.Message"));
			parameters.add(msgPar);
			Parameter attachmentsPar = new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, UsagePattern.INPUT, false, "Attachments");
			parameters.add(attachmentsPar);
			break;
		// Mode 1 pairs an optional message with a single attachment and its file name.
		case 1:
			Parameter msgPar2 = new Parameter("MSG", PropertyTypes.MESSAGE, UsagePattern.INPUT, false, "Message");
			parameters.add(msgPar2);
			Parameter attachmentPar = new Parameter("ATTACHMENT", PropertyTypes.MESSAGE, UsagePattern.INPUT, false, "Attachments");
			parameters.add(attachmentPar);
			Parameter attachmentName = new Parameter("ATTACHMENTNAME", PropertyTypes.STRING, UsagePattern.INPUT, false, "Filename of single attachment");
			parameters.add(attachmentName);
			break;
		// Mode 2 takes only a single attachment and its name; the body comes from bodyText
		// instead.
		case 2:
			Parameter attachmentPar2 = new Parameter("ATTACHMENT", PropertyTypes.MESSAGE, UsagePattern.INPUT, false, "single attachment");
			parameters.add(attachmentPar2);
			Parameter attachmentName2 = new Parameter("ATTACHMENTNAME", PropertyTypes.STRING, UsagePattern.INPUT, false, "Filename of single attachment");
			parameters.add(attachmentName2);
			break;
		// Mode 3 takes only a list of attachments, and it also draws its body from bodyText.
		case 3:
			Parameter attachmentsPar2 = new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, UsagePattern.INPUT, false, "Attachments");
			parameters.add(attachmentsPar2);
			break;
		// Mode 4, the HTML case, adds an alternative text message and a list of images next to the
		// message and the attachments.
		case 4:
			Parameter htmlMsgPar = new Parameter("MSG", PropertyTypes.MESSAGE, UsagePattern.INPUT, true, LocalizedStringRepository.get("description.Message"));
			parameters.add(htmlMsgPar);
			Parameter altMsgPar = new Parameter("ALTMSG", PropertyTypes.MESSAGE, UsagePattern.INPUT, false, "Alternative message text");
			parameters.add(altMsgPar);
			Parameter imagesPar = new Parameter("IMAGES", PropertyTypes.MESSAGELIST, UsagePattern.INPUT, false, "Contained Images");
			parameters.add(imagesPar);
			Parameter htmlAttachmentsPar = new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, UsagePattern.INPUT, false, "Attachments");
			parameters.add(htmlAttachmentsPar);		
			break;
		}
		
		
		// Keyed by name, so a name that occurs in several strings yields one parameter. Later
		// loops overwrite earlier ones: a name found in both the subject and the sender address
		// ends up with the description "Sender".
		HashMap<String, Parameter> parameterMap = new HashMap<>();
		
		for (String paramName : ParameterParser.parseParameters(this.subject)){
			parameterMap.put(paramName, new Parameter(paramName, PropertyTypes.STRING, UsagePattern.INPUT, true, "Subject"));
		}
		for (String paramName : ParameterParser.parseParameters(this.primaryAddresses)){
			parameterMap.put(paramName, new Parameter(paramName, PropertyTypes.STRING, UsagePattern.INPUT, true, "Receiver"));
		}
		for (String paramName : ParameterParser.parseParameters(this.ccAddresses)){
			parameterMap.put(paramName, new Parameter(paramName, PropertyTypes.STRING, UsagePattern.INPUT, true, "CC Receiver"));
		}
		for (String paramName : ParameterParser.parseParameters(this.bccAddresses)){
			parameterMap.put(paramName, new Parameter(paramName, PropertyTypes.STRING, UsagePattern.INPUT, true,  "BCC Receiver"));
		}
		for (String paramName : ParameterParser.parseParameters(this.senderAddress)){
			parameterMap.put(paramName, new Parameter(paramName, PropertyTypes.STRING, UsagePattern.INPUT, true, "Sender"));
		}
		
		// Body text names are parsed only in modes 2 and 3, the same condition as useBodyText; in
		// other modes a set bodyText adds no parameters.
		if (this.mode == 2 || this.mode == 3) {
			for (String paramName : ParameterParser.parseParameters(this.bodyText)){
				parameterMap.put(paramName, new Parameter(paramName, PropertyTypes.STRING, UsagePattern.INPUT, true, "Parameter for Bodytext"));
			}
		}
		
		// The parsed parameters follow the mode parameters, and their order among themselves is
		// whatever the HashMap iteration gives.
		parameters.addAll(parameterMap.values());
		return parameters;
	}

	public int getMode() {
		return this.mode;
	}
	
	public void setMode(int mode){
		this.mode = mode;
	}
	
	/**
	 * Uses the same test as getParameters; both must change together if the mode numbers change.
	 */
	public boolean useBodyText(){
		return this.mode == 2 || this.mode == 3;
	}
	
	/**
	 * True only for mode 4, which is the case that declares ALTMSG and IMAGES.
	 */
	public boolean isHTMLMail(){
		return this.mode == 4;
	}


	public String getBodyText() {
		return bodyText;
	}


	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}


	public String getCcAddresses() {
		return ccAddresses;
	}


	public void setCcAddresses(String ccAddresses) {
		this.ccAddresses = ccAddresses;
	}


	public String getBccAddresses() {
		return bccAddresses;
	}


	public void setBccAddresses(String bccAddresses) {
		this.bccAddresses = bccAddresses;
	}


	public boolean isOvewriteBodyContentType() {
		return ovewriteBodyContentType;
	}


	public void setOvewriteBodyContentType(boolean ovewriteBodyContentType) {
		this.ovewriteBodyContentType = ovewriteBodyContentType;
	}


	public boolean isOvewriteAttContentType() {
		return ovewriteAttContentType;
	}


	public void setOvewriteAttContentType(boolean ovewriteAttContentType) {
		this.ovewriteAttContentType = ovewriteAttContentType;
	}
	
}
