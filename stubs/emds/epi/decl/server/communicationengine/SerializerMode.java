// Stand-in for the platform's emds.epi.decl.server.communicationengine.SerializerMode.
package emds.epi.decl.server.communicationengine;

/**
 * The direction a serializer works in.
 */
public enum SerializerMode {
	INGOING, OUTGOING
}
