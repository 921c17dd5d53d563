/* Plain stand-in of the host platform: the data type of a DataSet column. */
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
