/*
 * Wires a FragmentSaldo to its layout: inject finds each view in the source through the
 * ButterKnife finder, stores it in the fragment's field and attaches click listeners that call
 * onRecargar or onRetirar, while reset clears those fields again.
 */
package com.bradavo.yaapmoney.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class FragmentSaldo$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FragmentSaldo target, Object source) {
    View view;
    // The description text names both the field and the method bound to this id, so a missing view
    // can be reported with that text.
    view = finder.findRequiredView(source, R.id.buttonRecargar, "field 'buttonRecargar' and method 'onRecargar'");
    target.buttonRecargar = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onRecargar();
        }
      });
    target.myTextViewSaldo = (TextView) finder.findRequiredView(source, R.id.textViewSaldo, "field 'myTextViewSaldo'");
    view = finder.findRequiredView(source, R.id.buttonRetirar, "field 'buttonRetirar' and method 'onRetirar'");
    target.buttonRetirar = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onRetirar();
        }
      });
  }

  /**
   * Nulls all three view references; the click listeners set by inject stay on the views
   * themselves.
   */
  public static void reset(FragmentSaldo target) {
    target.buttonRecargar = null;
    target.myTextViewSaldo = null;
    target.buttonRetirar = null;
  }
}
