/*
 * Stand-in for the phone's JSR 120 (Wireless Messaging API), which no registry serves:
 * only the types and members that SmsSender uses.
 */
package javax.wireless.messaging;

/**
 * JSR 120 also declares getPayloadText, which this stub lacks.
 */
public interface TextMessage extends Message {
	void setPayloadText(String text);
}
