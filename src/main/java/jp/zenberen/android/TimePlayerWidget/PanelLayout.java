/*
 * Holds nine ints in two ways, as a 3 by 3 grid and as a flat array.
 */
package jp.zenberen.android.TimePlayerWidget;

//パネルの並び
public class PanelLayout{
	//パネルの並び。
	public int[][] pl = new int[3][3];
	public int[] pl2 = new int[9];
	
	PanelLayout(){
		
	}

}
