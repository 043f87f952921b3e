// Stand-in for the platform's emds.epi.decl.server.landscape.LandscapeCleanup.
package emds.epi.decl.server.landscape;

/**
 * Releases what a connection factory holds.
 */
public interface LandscapeCleanup {
	void releaseAll();
}
