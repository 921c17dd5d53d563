/* Plain stand-in of the host platform: handles messages sent to a running task; a task without one
 * returns null from getMessageHandle. */
package kd.bos.schedule.api;

public class MessageHandler {
}
