/* Plain stand-in of the host platform: the model behind a list control; the number of rows its
 * query found. */
package kd.bos.mvc.list;

public class ListModel {

    private int billDataCount;

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
