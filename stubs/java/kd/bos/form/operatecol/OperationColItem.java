/* Plain stand-in of the host platform: one link in a list's operation column; it can be hidden. */
package kd.bos.form.operatecol;

public class OperationColItem {

    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
