// Stand-in for the platform's emds.util.type.PropertyTypes.
package emds.util.type;

/**
 * The types of parameters.
 */
public enum PropertyTypes {
	STRING, MESSAGE, MESSAGELIST
}
