/* Plain stand-in of the host platform: the in-memory DataSet engine. */
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
