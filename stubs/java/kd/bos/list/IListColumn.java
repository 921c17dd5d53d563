/* Plain stand-in of the host platform: a column of a list (its field key and visibility flags). */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setVisible(int visible);
}
