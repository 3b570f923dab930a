package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

// abstracto comun para la implementacion de todos los fragment
abstract public class AbstractFragment extends Fragment implements IFragment {
	
	/**
	 * Set by startFragmentForResult. It stays 0 until then.
	 */
	int myRequestCode;
	
	public int getRequestCode() {
		return myRequestCode;
	}
	
	public void onUserImagedChanged() {
		
	}
	
	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	public void setRequestCode(int aRequestCode) {
		myRequestCode = aRequestCode;
	}
	
	/** Controlar si esta o no vivo el singleton */
	protected boolean checkSingletonStatus() {
		boolean retorno = true;
		// Uses isValid(). On failure the host activity opens the splash and finishes, so callers
		// must stop when this returns false.
		if (!MoneyUtils.isValid()) {
			// si el singleton no es valido, voy al splash 
			retorno = false;
			MoneyUtils.launchSplash(getActivity());
			getActivity().finish();
		}
		return retorno;	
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

		@Override
		public void onBackPressedNotInmediate() {
			// Queues the pop instead of running it now, unlike onBackPressed, which pops
			// immediately.
			getFragmentManager().popBackStack();			
		}
		
		/** Limpiar cualquier activity result que exista almacenado para sacarme de encima cualquier activity result */
		protected void cleanActivityResult() {
			((MainActivity)getActivity()).cleanActivityResult();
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
		
		/** Ver si el resume es el que me interesa (si habia un fragment pusheado es TRUE)
		 * @return TRUE si el onResume es el de quien me interesa
		 * 
		 * */
		public boolean onResumeResult() {
			
			boolean retorno = false;
			
			// Identity check: only the fragment that pushed itself in startFragmentForResult and
			// is on top consumes this resume. Popping it means a later resume returns false.
			if (((MainActivity)getActivity()).peekFragment() == this) {
				// si yo era el ultimo que estaba...soy yo el que tengo que realizar las acciones
				retorno = true;
				((MainActivity)getActivity()).popFragment();
			}
			return retorno;
		}
		
		// ---------------------------------------------------------------------------------------------------------
		// para imitar el comportamiento de las actividades en base al comportamiento del backstack de los fragments
		// ---------------------------------------------------------------------------------------------------------
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {			
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		
		/** Para pasarme como intent virtual a mi fragment return */
		protected void setFragmentIntent(Intent aIntent) {
			((MainActivity)getActivity()).setFragmentIntent(aIntent);
		}
		
		/** Recojo un intent virtual pasado a la entrada del fragment */
		protected Intent getFragmentIntent() {
			return ((MainActivity)getActivity()).getFragmentIntent();
		}
		
		/** Limpio el intent virtual de la entrada del fragment */
		protected void clearFragmentIntent() {
			((MainActivity)getActivity()).setFragmentIntent(null);
		}
	
		/** Cuando quiero arrancar un fragmento como si fuera una actividad */
		protected void startFragmentForResult(Fragment aFragment, int aRequestId) {
			startFragmentForResult(aFragment, aRequestId, null);
		}
		
		/** Cuando quiero arrancar un fragmento como si fuera una actividad */
		protected void startFragmentForResult(Fragment aFragment, int aRequestId, Intent i) {
			((MainActivity)getActivity()).pushFragment(this);
			// This caller was pushed just above, before the transaction. That way onResumeResult
			// recognises it when the child is popped and the caller resumes.
			setRequestCode(aRequestId);
			// A null intent leaves any earlier fragment intent in place. Use clearFragmentIntent
			// to drop it.
			if (i != null) {
				setFragmentIntent(i);
			}
		    // replace() removes the caller from content_frame. The back stack entry, named after
		    // the caller's class, brings it back on pop.
		    getFragmentManager().beginTransaction()
		    					.replace(R.id.content_frame, aFragment) 
		                        .addToBackStack(getClass().getSimpleName()) 
		                        .commit(); 
		}
		    
	    /** Pongo un resultado de vuelta, como si fuera una activity */
		public void setResult(int aCode, Intent aIntent) {
			// Same as setResult(Intent, int), with the arguments swapped.
			setResult(aIntent, aCode);
		}
		
		/** Pongo un resultado de vuelta, como si fuera una activity */
		public void setResult(Intent aIntent, int aCode) {
			if (aIntent == null) {
				// A missing intent becomes an empty one, so the code always travels in the
				// RESULT_FRAGMENT extra.
				aIntent = new Intent();
			}
			aIntent.putExtra("RESULT_FRAGMENT", aCode);
			((MainActivity)getActivity()).setIntentReturn(aIntent);
	
		}
		
		/** Obtengo el resultado devuelto por fragmento como si fuera el devuelto por una activity*/
		public Intent getResult() {
			return ((MainActivity)getActivity()).getIntentReturn();
		}
		
		/** Obtengo el resultado devuelto por fragmento como si fuera de una activity*/
		public int getResultCode() {
			// Returns 0 when detached or when no return intent is stored. Returns RESULT_CANCELED
			// when the intent lacks the extra.
			int retorno = 0;
			if (getActivity() != null && ((MainActivity)getActivity()).getIntentReturn() != null) {
				retorno = ((MainActivity)getActivity()).getIntentReturn().getIntExtra("RESULT_FRAGMENT", MainActivity.RESULT_CANCELED);
			}
			return retorno;
		}
		
		/** Preguntar si es un ok lo que se ha obtenido */
		public boolean isResultOk() {
			// Requires a stored return intent, since it is dereferenced without a check. The extra
			// defaults to RESULT_CANCELED.
			return ((MainActivity)getActivity()).getIntentReturn().getIntExtra("RESULT_FRAGMENT", MainActivity.RESULT_CANCELED) == MainActivity.RESULT_OK;
			
		}
		
		// Back pressed normal 
		public void onBackPressed() {
						
			if (getFragmentManager() != null) {
				// The fragment manager may be null once detached, so back does nothing then.
				getFragmentManager().popBackStackImmediate();
			}
		}
}
