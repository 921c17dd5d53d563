/* Plain stand-in of the host platform: the channel through which a page sends actions to its client. */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
