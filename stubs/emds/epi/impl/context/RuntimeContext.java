// Stand-in for the platform's emds.epi.impl.context.RuntimeContext.
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;

/**
 * Opens the transaction context of a unit of work (the stand-in has no transactions).
 */
public class RuntimeContext {
	public static RuntimeContextHandle createContext(boolean global, QualityOfService qos) {
		return new RuntimeContextHandle() {
			@Override
			public void commit() {
			}

			@Override
			public void rollback() {
			}

			@Override
			public void close() {
			}
		};
	}
}
