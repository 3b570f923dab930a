package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

// abstracto comun para la implementacion de todos los fragment
abstract public class AbstractListFragment extends ListFragment implements IFragment {
	
	int myRequestCode;
	
	public int getRequestCode() {
		return myRequestCode;
	}
	
	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}
	
	public void onUserImagedChanged() {
		
	}

	@Override
	public void onDrawerOpened() {
		
	}
	
	@Override
	public void onDrawerClosed() {
		
	}
	
	@Override
	public void onDrawerStateChanged(int newState) {
		
	}
	
	/** Controlar si esta o no vivo el singleton */
	protected boolean checkSingletonStatus() {
		boolean retorno = true;
		// On failure the host activity opens the splash and finishes. Callers must stop on false.
		if (!MoneyUtils.isValid()) {
			// si el singleton no es valido, voy al splash 
			retorno = false;
			MoneyUtils.launchSplash(getActivity());
			getActivity().finish();
		}
		return retorno;	
	}
	// Muestra una popup de Ok  
	public void showPopup(String aMessage) {
		 
		new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.app_name))
				.setMessage(aMessage)
				.setPositiveButton(getActivity().getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// no hay que hacer nada							
							}
						}).show();
		
	}
	
	public void setRequestCode(int aRequestCode) {
		myRequestCode = aRequestCode;
	}
	
	/**
	 * 
	 * @return request de un result
	 */
	public int getActivityResultRequestcode() {
		return ((MainActivity)getActivity()).getActivityResultRequestcode();
	}

	/**
	 * 
	 * @return result code de un result
	 */
	public int getActivityResultResultCode() {
		return ((MainActivity)getActivity()).getActivityResultResultCode();
	}
	
	/**
	 * 
	 * @return data de un result
	 */
	public Intent getActivityResultData() {
		return ((MainActivity)getActivity()).getActivityResultData();
	}
	
	/** Limpiar cualquier activity result que exista almacenado para sacarme de encima cualquier activity result */
	protected void cleanActivityResult() {
		((MainActivity)getActivity()).cleanActivityResult();
	}
	
	/** Para pasarme como intent virtual a mi fragment return */
	protected void setFragmentIntent(Intent aIntent) {
		((MainActivity)getActivity()).setFragmentIntent(aIntent);
	}
	
	/** Limpio el intent virtual de la entrada del fragment */
	protected void clearFragmentIntent() {
		((MainActivity)getActivity()).setFragmentIntent(null);
	}
	
	/** Recojo un intent virtual pasado a la entrada del fragment */
	protected Intent getFragmentIntent() {
		return ((MainActivity)getActivity()).getFragmentIntent();
	}
	
	/** Cuando quiero arrancar un fragmento como si fuera una actividad */
	protected void startFragmentForResult(Fragment aFragment, int aRequestId) {
		startFragmentForResult(aFragment, aRequestId, null);
	}
	
	/** Cuando quiero arrancar un fragmento como si fuera una actividad */
	protected void startFragmentForResult(Fragment aFragment, int aRequestId, Intent i) {
		((MainActivity)getActivity()).pushFragment(this);
		// This caller is pushed just above, before the transaction. onResumeResult relies on it
		// being on top when the child is popped.
		setRequestCode(aRequestId);
		// A null intent keeps any earlier fragment intent. clearFragmentIntent drops it.
		if (i != null) {
			setFragmentIntent(i);
		}
	    // replace() takes the caller out of content_frame. The back stack entry named after its
	    // class restores it on pop.
	    getFragmentManager().beginTransaction()
	    					.replace(R.id.content_frame, aFragment) 
	                        .addToBackStack(getClass().getSimpleName()) 
	                        .commit(); 
	}
    
	/** Ver si el resume es el que me interesa (si habia un fragment pusheado es TRUE)
	 * @return TRUE si el onResume es el de quien me interesa
	 * 
	 * */
	public boolean onResumeResult() {
		
		boolean retorno = false;
		
		// Only the fragment on top of MainActivity's stack handles this resume. Popping it makes
		// later resumes return false.
		if (((MainActivity)getActivity()).peekFragment() == this) {
			// si yo era el ultimo que estaba...soy yo el que tengo que realizar las acciones
			retorno = true;
			((MainActivity)getActivity()).popFragment();
		}
		return retorno;
	}
	
	/** Pongo un resultado de vuelta, como si fuera una activity */
	public void setResult(int aCode, Intent aIntent) {
		setResult(aIntent, aCode);
	}
	
	/** Pongo un resultado de vuelta, como si fuera una activity */
	public void setResult(Intent aIntent, int aCode) {
		if (aIntent == null) {
			// A missing intent becomes an empty one, so the code always sits in RESULT_FRAGMENT.
			aIntent = new Intent();
		}
		aIntent.putExtra("RESULT_FRAGMENT", aCode);
		((MainActivity)getActivity()).setIntentReturn(aIntent);

	}
	
	/** Obtengo el resultado devuelto por fragmento como si fuera el devuelto por una activity*/
	public Intent getResult() {
		return ((MainActivity)getActivity()).getIntentReturn();
	}
	
	/** Obtengo el resultado devuelto por fragmento como si fuera de una activity (99999 si no hay resultado) */
	public int getResultCode() {
		// 99999 marks no stored result. With a result lacking the extra the code is 0. These
		// defaults differ from AbstractFragment's.
		int retorno = 99999;
		if (getResult() != null) {
			retorno = getResult().getIntExtra("RESULT_FRAGMENT", 0);
		}
		return retorno;
	}
	
	/** Preguntar si es un ok lo que se ha obtenido */
	public boolean isResultOk() {
		// Null-safe: with no stored return intent this is false.
		return getResult() != null && getResult().getIntExtra("RESULT_FRAGMENT", 0) == MainActivity.RESULT_OK;
	}
	
	// Back pressed normal 
	public void onBackPressed() {
		
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStackImmediate();
		}
	}
	
	@Override
	public void onBackPressedNotInmediate() {
		// Queues the pop, while onBackPressed pops immediately.
		getFragmentManager().popBackStack();		
	}
	
}
