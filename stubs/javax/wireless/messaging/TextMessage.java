/*
 * Stand-in for the phone's JSR-120 API (not served by a registry): only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);
}
