/*
 * Binds the cbRetirarTodo checkbox of an ActivityCashout to its myCbRetirarTodoImporte field and
 * sends its clicks to onRetirarTodo; reset sets the field back to null so the activity stops
 * holding the view.
 */
package com.bradavo.yaapmoney.activity;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.bradavo.yaapmoney.R;

public class ActivityCashout$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final ActivityCashout target, Object source) {
    View view;
    view= finder.findRequiredView(source, R.id.cbRetirarTodo, "field 'myCbRetirarTodoImporte' and method 'onRetirarTodo'");
    target.myCbRetirarTodoImporte= (CheckBox) view;
    view.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        target.onRetirarTodo();
      }
    });
  }

  public static void reset(ActivityCashout target) {
    target.myCbRetirarTodoImporte= null;
  }
}
