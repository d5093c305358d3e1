package fire.nodes.sessionize;

import java.io.Serializable;

/**
 * One row of NodeSessionize's output: an IP and the number of its session.
 */
public class IPSession implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ip;
	public int sessionId;

	public IPSession() {
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
