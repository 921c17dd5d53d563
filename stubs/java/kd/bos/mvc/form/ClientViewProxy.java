/* Plain stand-in of the host platform: takes the actions a page sends to its client; there is no client here. */
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    @Override
    public void addAction(String action, Object param) {
        // no client here to take the action
    }
}
