/*
 * Caches the child views of one list row. It switches between an initials text and a portrait
 * image, shows a marker image according to setIsYaapContact, and exposes the selection check box.
 */
package com.bradavo.yaapmoney.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavo.yaapmoney.R;

class ViewHolder {
	protected TextView myTextViewName;
	protected TextView myTextViewInitials;
	protected ImageView myImageView;
	protected ImageView myImageViewYaap;
	protected CheckBox myCheckBoxSelected;

	public CheckBox getCheckBoxSelected() {
		return myCheckBoxSelected;
	}

	/**
	 * Looks up each child once; an id missing from aView leaves its field null, and the setter
	 * that uses it would then fail.
	 */
	public ViewHolder(View aView) {
		myTextViewName = (TextView) aView.findViewById(R.id.textView);
		myTextViewInitials = (TextView) aView.findViewById(R.id.textViewInitials);
		myImageView = (ImageView) aView.findViewById(R.id.imageView);
		myImageViewYaap = (ImageView) aView.findViewById(R.id.imageViewYaap);
		myCheckBoxSelected = (CheckBox) aView
				.findViewById(R.id.checkBoxSelected);

	}

	public void setName(String name) {
		myTextViewName.setText(name);
	}

	/**
	 * setInitials and setPortrait exclude each other: each shows its own view and hides the other
	 * with GONE, so only one takes up space.
	 */
	public void setInitials(String initials) {
		myTextViewInitials.setVisibility(View.VISIBLE);
		myImageView.setVisibility(View.GONE);

		myTextViewInitials.setText(initials);
	}

	public void setPortrait(Drawable d) {
		myTextViewInitials.setVisibility(View.GONE);
		myImageView.setVisibility(View.VISIBLE);

		myImageView.setImageDrawable(d);
	}

	public void setIsYaapContact(boolean isYaapContact) {
		// INVISIBLE keeps the marker's space so rows line up either way, while the check box below
		// uses GONE and frees its space.
		myImageViewYaap.setVisibility(isYaapContact ? View.VISIBLE : View.INVISIBLE);
	}

	public void setCheckBoxEnabled(boolean enable) {
		myCheckBoxSelected.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public boolean isChecked() {
		return myCheckBoxSelected.isChecked();
	}

	public void setChecked(boolean isChecked) {
		myCheckBoxSelected.setChecked(isChecked);
	}

}
