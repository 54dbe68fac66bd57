/*
 * Shows a layout whose logo, when tapped, opens a dialog: the yes button opens the site URL taken
 * from a string resource, and the no button closes this activity through onClickClose.
 */
package jp.zenberen.android.TimePlayerWidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class HamiltonActivity extends Activity {

	/**
	 * Created once in onCreate and kept for every tap; each tap sets the title, message and both
	 * buttons again, and show then builds a new dialog from it.
	 */
	AlertDialog.Builder jump;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.hamilton);
		jump = new AlertDialog.Builder(this);

		ImageView logoView = (ImageView) findViewById(R.id.logo);
		logoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				jump.setTitle("Go to Official Site");
				//TODO:Localize 
				jump.setMessage(R.string.disp_mes_officalsite);
				
				jump.setPositiveButton(R.string.diag_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// ACTION_VIEW hands the parsed URL to whatever app the system
								// picks, and this activity is not finished, so it stays behind the
								// opened page.
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(HamiltonActivity.this.getString(R.string.officalsite_url)));
								startActivity(intent);
							}
						});

				jump.setCancelable(true);

				jump.setNegativeButton(R.string.diag_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onClickClose();
							}
						});

				jump.show();

			}
		});
	}

	public void onClickClose(){
		finish();
	}
	
	public void MenuShow(){
		openOptionsMenu();
	}
	

}
