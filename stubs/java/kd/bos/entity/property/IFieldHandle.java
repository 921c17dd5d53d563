/* Plain stand-in of the host platform: a field that may be imported and exported. */
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isImportable();

    boolean isExportable();
}
