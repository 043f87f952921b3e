// Stand-in for the platform's emds.epi.graph.dialogs.LinkedPanelDescriptor.
package emds.epi.graph.dialogs;

/**
 * A page of a designer dialog, linked to the pages before and after it.
 */
public class LinkedPanelDescriptor {
	private LinkedPanelDescriptor prev;
	private LinkedPanelDescriptor next;

	public void setNext(LinkedPanelDescriptor next) {
		this.next = next;
	}

	public void setPrev(LinkedPanelDescriptor prev) {
		this.prev = prev;
	}
}
