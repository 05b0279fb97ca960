/*
 * Contract that a hosting component implements so its fragments can switch views, set the navbar
 * title, report network failures, and reach shared settings, the backend client, and the current
 * point-of-sale and event identifiers.
 */
package hu.ixsazo.backstagemobile;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import hu.ixsazo.backstagemobile.retrofit.BackstageAPIClient;
import hu.ixsazo.backstagemobile.retrofit.ServiceGenerator;

/**
 * Handle interaction events of the fragments.
 */
public interface FragmentInteractionListener {

  void showFragment(Fragment fragment);
  /**
   * Unlike showFragment, this picks the fragment by an integer identifier instead of an instance.
   */
  void initFragment(int fragmentId);
  void setActiveFragment(Fragment fragment);
  void notifyAboutNetworkIssue(Throwable t);

  void setNavbarTitle(int resId);
  void setNavbarTitle(String title);

  /**
   * Show the event selector view
   */
  void showEventSelector();

  SharedPreferences getSharedPreferences();
  ServiceGenerator serviceGenerator();
  BackstageAPIClient backend();
  String getPOS();
  String getEventId();
}
