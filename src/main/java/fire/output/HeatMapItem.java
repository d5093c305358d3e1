/*
 * One cell of a heat map: the row and column labels it sits at, and its value.
 */
package fire.output;

import java.io.Serializable;

public class HeatMapItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String rowLabel;
	public String colLabel;
	public double value;

	public HeatMapItem(String rowLabel, String colLabel, double value) {
		this.rowLabel = rowLabel;
		this.colLabel = colLabel;
		this.value = value;
	}
}
