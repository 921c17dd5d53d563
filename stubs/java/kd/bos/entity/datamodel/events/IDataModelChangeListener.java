/* Plain stand-in of the host platform: told when a field value of a model changes. */
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);
}
