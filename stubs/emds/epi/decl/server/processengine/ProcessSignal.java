// Stand-in for the platform's emds.epi.decl.server.processengine.ProcessSignal.
package emds.epi.decl.server.processengine;

/**
 * A signal of a running process.
 */
public class ProcessSignal {
}
