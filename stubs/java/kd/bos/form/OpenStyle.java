/* Plain stand-in of the host platform: where and how a form opens (show type, target container);
 * nothing here lays out pages, so neither is kept. */
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    public void setShowType(ShowType showType) {
        // no layout here
    }

    public void setTargetKey(String targetKey) {
        // no layout here
    }
}
