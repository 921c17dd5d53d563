/* Plain stand-in of the host platform: a property holding one plain value (not a collection). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
