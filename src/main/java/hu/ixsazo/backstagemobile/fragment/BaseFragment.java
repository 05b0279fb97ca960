package hu.ixsazo.backstagemobile.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import hu.ixsazo.backstagemobile.FragmentInteractionListener;
import hu.ixsazo.backstagemobile.R;

/**
 * Base of every screen: holds the host listener and the beep manager, and reports itself as the
 * active fragment on resume.
 */
public abstract class BaseFragment extends Fragment {
    protected FragmentInteractionListener mListener;
    protected BeepManager beepManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (FragmentInteractionListener) context;
        beepManager = new BeepManager(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.setActiveFragment(this);
    }

    /**
     * Shows the server's message for a refused or failed call.
     */
    protected AlertDialog callFailed(int code, String message) {
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error) + " (" + code + ")")
                .setMessage(message)
                .setNeutralButton("ok", null)
                .create();
        alert.show();
        return alert;
    }
}
