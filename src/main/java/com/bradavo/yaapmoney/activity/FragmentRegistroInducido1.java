/*
 * Shows the first screen of an induced registration flow. The skip text and its surrounding layout
 * both call goLogin on the host activity. The start button opens the second registration step and
 * finishes the current activity. The host must be a FragmentActivityRegistroInducido1, or the skip
 * listeners fail their cast.
 */
package com.bradavo.yaapmoney.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavo.yaapmoney.R;

public class FragmentRegistroInducido1 extends Fragment {

	/**
	 * Returns a new instance of the fragment with its arguments set.
	 * 
	 * @return A new instance of fragment FragmentRegistroInducido1.
	 */
	public static FragmentRegistroInducido1 newInstance() {
		FragmentRegistroInducido1 fragment = new FragmentRegistroInducido1();
		// The arguments bundle is always empty.
		Bundle args = getCallingArguments();
		fragment.setArguments(args);

		return fragment;
	}

	private static Bundle getCallingArguments() {
		return new Bundle();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((TextView) getActivity().findViewById(R.id.textViewSaltar)).setOnClickListener(new View.OnClickListener() {

			// Casts the host activity, so this fragment works only inside
			// FragmentActivityRegistroInducido1.
			@Override
			public void onClick(View v) {
				((FragmentActivityRegistroInducido1) getActivity()).goLogin();
			}
		});

		((LinearLayout) getActivity().findViewById(R.id.lnLytSaltar)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((FragmentActivityRegistroInducido1) getActivity()).goLogin();
			}
		});

		((Button) getActivity().findViewById(R.id.buttonEmpezar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts step two and finishes this activity, so Back does not return to step one.
				startActivity(FragmentActivityRegistroInducido2.getCallingIntent(getActivity(), false));
				getActivity().finish();
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass result is ignored; the inflated layout is returned instead.
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_registro_inducido_1, container, false);
	}

}
