package jp.zennolor.gemini.io.socket;

/**
 * Passed with incoming messages and events so the receiver can answer the sender.
 */
public interface IOAcknowledge {

	/**
	 * A packet of data, it can be arbitrary JSON data or simple string data.
	 * 
	 * @param args parameters of ack function
	 */
	public void ack(Object... args);
}
