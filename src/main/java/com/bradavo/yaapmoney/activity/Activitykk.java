/*
 * Shows the kk layout, where button1 closes the screen. The layout and the listener are set only
 * when checkSingletonStatus passes in onCreate; onResume runs the same check again.
 */
package com.bradavo.yaapmoney.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradavo.yaapmoney.R;

public class Activitykk extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(checkSingletonStatus()){
			setContentView(R.layout.kk);
			
			Button myButton1 = (Button)findViewById(R.id.button1);
			myButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activitykk.this.finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!checkSingletonStatus()){
			return;
		}

	}
}
