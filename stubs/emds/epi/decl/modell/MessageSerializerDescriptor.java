// Stand-in for the platform's emds.epi.decl.modell.MessageSerializerDescriptor.
package emds.epi.decl.modell;

/**
 * Describes a kind of message serializer by its name.
 */
public class MessageSerializerDescriptor {
	private final String name;

	public MessageSerializerDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
