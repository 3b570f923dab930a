package com.bradavo.yaapmoney.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.fragments.WalkthroughPage1Fragment;
import com.bradavo.yaapmoney.fragments.WalkthroughPage2Fragment;
import com.bradavo.yaapmoney.fragments.WalkthroughPage3Fragment;
import com.bradavo.yaapmoney.fragments.WalkthroughPage4Fragment;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The four walkthrough pages. From Settings it just closes at the end; on a first run it goes on
 * to the first-time entry screen.
 */
public class WalkthroughActivity extends FragmentActivityAbstract {

	public static final String EXTRA_FROM_SETTINGS = "EXTRA_FROM_SETTINGS";
	private static final int PAGES = 4;

	private ViewPager myPager;
	private Button myButtonSiguiente;

	public static Intent getCallingIntent(Context context, boolean fromSettings) {
		Intent intent = new Intent(context, WalkthroughActivity.class);
		intent.putExtra(EXTRA_FROM_SETTINGS, fromSettings);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) {
			return;
		}
		setContentView(R.layout.activity_walkthrough);
		myPager = (ViewPager) findViewById(R.id.walkthrough_pager);
		myPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return PAGES;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return WalkthroughPage1Fragment.newInstance();
				case 1:
					return WalkthroughPage2Fragment.newInstance();
				case 2:
					return WalkthroughPage3Fragment.newInstance();
				default:
					return WalkthroughPage4Fragment.newInstance();
				}
			}
		});
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.walkthrough_indicator);
		indicator.setViewPager(myPager);
		// The indicator listens to the pager, so page changes are heard through it.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButton();
			}
		});

		findViewById(R.id.walkthrough_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEnd();
			}
		});
		myButtonSiguiente = (Button) findViewById(R.id.walkthrough_next);
		myButtonSiguiente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myPager.getCurrentItem() < PAGES - 1) {
					myPager.setCurrentItem(myPager.getCurrentItem() + 1, false);
				} else {
					onEnd();
				}
			}
		});
		updateButton();
	}

	private void updateButton() {
		myButtonSiguiente.setText(myPager.getCurrentItem() < PAGES - 1 ? R.string.walkthrough_siguiente : R.string.walkthrough_empezar);
	}

	protected void onEnd() {
		if (!getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false)) {
			startActivity(new Intent(this, ActivityLoginRegister.class));
		}
		finish();
	}
}
