// Stand-in for the platform's emds.epi.decl.modell.MessageSerializationConfig.
package emds.epi.decl.modell;

import java.util.List;

/**
 * The configuration of a message (de)serializer: the content type it writes or reads.
 */
public class MessageSerializationConfig implements Cloneable {
	protected String defaultContentType;

	public MessageSerializationConfig(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}

	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	@Override
	public MessageSerializationConfig clone() {
		try {
			return (MessageSerializationConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDefaultContentType() {
		return defaultContentType;
	}
}
