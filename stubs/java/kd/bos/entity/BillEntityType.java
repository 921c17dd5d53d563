/* Plain stand-in of the host platform: a bill entity type with its bill number property. */
package kd.bos.entity;

public class BillEntityType extends RefEntityType {

    private String billNo = "billno";

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
