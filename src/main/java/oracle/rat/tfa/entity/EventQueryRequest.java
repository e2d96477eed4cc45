/*
 * Holds a request string together with the list of nodes it is addressed to, as a plain bean with
 * setters, getters and a toString that prints both fields.
 */
package oracle.rat.tfa.entity;

import java.util.List;

public class EventQueryRequest {
	private List<String> nodes;
	private String request;

	public EventQueryRequest() {};

	public EventQueryRequest(List<String> nodes, String request) {
		this.nodes = nodes;
		this.request = request;
	}

	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}

	@Override
    public String toString() {
        return "EventQueryRequest [nodes=" + nodes + ", request=" + request + "]";
    }

	public List<String> getNodes() {
		return nodes;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getRequest() {
		return request;
	}
	
}
