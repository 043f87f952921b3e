// Stand-in for the platform's emds.epi.impl.modell.OrchestraModelImpl.
package emds.epi.impl.modell;

import emds.epi.decl.modell.MessageSerializerDescriptor;

/**
 * The platform's model: the serializers known by name.
 */
public class OrchestraModelImpl {
	private static final OrchestraModelImpl instance = new OrchestraModelImpl();

	public static OrchestraModelImpl getInstance() {
		return instance;
	}

	public MessageSerializerDescriptor lookupMessageSerializerDescriptor(String name) {
		return new MessageSerializerDescriptor(name);
	}
}
