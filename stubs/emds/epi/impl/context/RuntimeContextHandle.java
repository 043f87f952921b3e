// Stand-in for the platform's emds.epi.impl.context.RuntimeContextHandle.
package emds.epi.impl.context;

/**
 * The handle of a transaction context.
 */
public interface RuntimeContextHandle {
	void commit();

	void rollback();

	void close();
}
