// Stand-in for the platform's emds.epi.impl.adapter.stream.BinaryDeSerializerConfig.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * The configuration of the binary (de)serializer: its name and the primary and sub type it reads.
 */
public class BinaryDeSerializerConfig extends MessageSerializationConfig {
	private String serializerTypeName;
	private String primaryType = "application";
	private String subType = "octet-stream";

	public BinaryDeSerializerConfig() {
		super(null);
	}

	public void setSerializerTypeName(String serializerTypeName) {
		this.serializerTypeName = serializerTypeName;
	}

	public void setPrimaryType(String primaryType) {
		this.primaryType = primaryType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	@Override
	public String getDefaultContentType() {
		return primaryType + "/" + subType;
	}

	@Override
	public String toString() {
		return serializerTypeName + " " + getDefaultContentType();
	}
}
