/*
 * Binds the views of a FragmentRegistroInducido2 to its fields and clears them again. inject looks
 * each view up by resource id through the given Finder, casts it to the field's declared type and
 * stores it. reset writes null into the same fields. The fragment calls ButterKnife.inject from
 * onCreateView, which routes to inject here, so none of these fields hold a view before that call.
 */
package com.bradavo.yaapmoney.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.widgets.SeekButton;
import com.romainpiel.shimmer.ShimmerTextView;

// Generated code from Butter Knife. Do not modify!
public class FragmentRegistroInducido2$$ViewInjector {
  /**
   * Every lookup is required: findRequiredView fails when source has no view with that id, and the
   * quoted text names the field in the failure. If a layout view is not of the cast type, a
   * ClassCastException is thrown here rather than at first use. Fields typed as plain View
   * (buttonLayout, defaultDestino, myButtonEnviar, myButtonSolicitar) take no cast, so the layout
   * may use any view class for them.
   */
  public static void inject(ButterKnife.Finder finder, final com.bradavo.yaapmoney.activity.FragmentRegistroInducido2 target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.buttonMoney4, "field 'myButtonMoney4'");
    target.myButtonMoney4 = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.textViewNumber, "field 'myTextViewNumber'");
    target.myTextViewNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.buttonLayout, "field 'buttonLayout'");
    target.buttonLayout = view;
    view = finder.findRequiredView(source, R.id.defaultDestino, "field 'defaultDestino'");
    target.defaultDestino = view;
    view = finder.findRequiredView(source, R.id.buttonMoney2, "field 'myButtonMoney2'");
    target.myButtonMoney2 = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.buttonEnviar, "field 'myButtonEnviar'");
    target.myButtonEnviar = view;
    view = finder.findRequiredView(source, R.id.buttonOk, "field 'myButtonOk'");
    target.myButtonOk = (SeekButton) view;
    view = finder.findRequiredView(source, R.id.editTextMensaje, "field 'myEditTextMensaje'");
    target.myEditTextMensaje = (EditText) view;
    view = finder.findRequiredView(source, R.id.buttonSolicitar2, "field 'myButtonSolicitar2'");
    target.myButtonSolicitar2 = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.textViewInitials, "field 'myTextViewInitials'");
    target.myTextViewInitials = (TextView) view;
    view = finder.findRequiredView(source, R.id.imageViewFlecha, "field 'myImageViewFlecha'");
    target.myImageViewFlecha = (ImageView) view;
    view = finder.findRequiredView(source, R.id.buttonEnviar2, "field 'myButtonEnviar2'");
    target.myButtonEnviar2 = (ImageButton) view;
    // Ids and field names do not always match: buttonDestino feeds myImageViewDestino,
    // imageViewOrigen feeds myImageViewOrigin and containerDestino feeds destinoLayout, so
    // renaming either side must keep these pairs.
    view = finder.findRequiredView(source, R.id.buttonDestino, "field 'myImageViewDestino'");
    target.myImageViewDestino = (ImageViewRounded) view;
    view = finder.findRequiredView(source, R.id.shimmerText, "field 'shimmerText'");
    target.shimmerText = (ShimmerTextView) view;
    view = finder.findRequiredView(source, R.id.imageViewOrigen, "field 'myImageViewOrigin'");
    target.myImageViewOrigin = (ImageViewRounded) view;
    view = finder.findRequiredView(source, R.id.textViewVersion, "field 'myTextViewVersion'");
    target.myTextViewVersion = (TextView) view;
    view = finder.findRequiredView(source, R.id.textViewName, "field 'myTextViewName'");
    target.myTextViewName = (TextView) view;
    view = finder.findRequiredView(source, R.id.buttonSolicitar, "field 'myButtonSolicitar'");
    target.myButtonSolicitar = view;
    view = finder.findRequiredView(source, R.id.buttonMoney4relleno, "field 'myButtonMoney4Relleno'");
    target.myButtonMoney4Relleno = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.buttonMoney1, "field 'myButtonMoney1'");
    target.myButtonMoney1 = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.buttonMoney3, "field 'myButtonMoney3'");
    target.myButtonMoney3 = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.containerDestino, "field 'destinoLayout'");
    target.destinoLayout = (FrameLayout) view;
  }

  /**
   * Nulls the same 22 fields that inject sets, in the same order, so once it runs the fragment
   * holds no reference into the old view hierarchy. Any field added to inject needs a matching
   * line here.
   */
  public static void reset(com.bradavo.yaapmoney.activity.FragmentRegistroInducido2 target) {
    target.myButtonMoney4 = null;
    target.myTextViewNumber = null;
    target.buttonLayout = null;
    target.defaultDestino = null;
    target.myButtonMoney2 = null;
    target.myButtonEnviar = null;
    target.myButtonOk = null;
    target.myEditTextMensaje = null;
    target.myButtonSolicitar2 = null;
    target.myTextViewInitials = null;
    target.myImageViewFlecha = null;
    target.myButtonEnviar2 = null;
    target.myImageViewDestino = null;
    target.shimmerText = null;
    target.myImageViewOrigin = null;
    target.myTextViewVersion = null;
    target.myTextViewName = null;
    target.myButtonSolicitar = null;
    target.myButtonMoney4Relleno = null;
    target.myButtonMoney1 = null;
    target.myButtonMoney3 = null;
    target.destinoLayout = null;
  }
}
