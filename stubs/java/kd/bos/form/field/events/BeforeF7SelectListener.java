/* Plain stand-in of the host platform: receives the event fired before a base-data field opens its
 * selection list. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
