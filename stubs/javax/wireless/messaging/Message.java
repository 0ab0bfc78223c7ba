/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120), which no registry serves: only the
 * members the trainer calls. The sms connection behind it is com.sun.cdc.io.j2me.sms.Protocol.
 */
package javax.wireless.messaging;

public interface Message {
}
