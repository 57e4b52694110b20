/*
 * Pairs a forward operation key with the operation key that undoes it; ApiProxyInfo holds a list
 * of these.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

public class ApiProxyOp {
	// 正向操作
	private String opKey;
	// 逆向操作
	private String undoOpKey;

	public String getOpKey() {
		return opKey;
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}

	public String getUndoOpKey() {
		return undoOpKey;
	}

	public void setUndoOpKey(String undoOpKey) {
		this.undoOpKey = undoOpKey;
	}

}
