package com.google.android.pano.form;

import android.os.Bundle;

/**
 * Listener interface to receive the result of a form page.
 */
public interface FormPageResultListener {

  /**
   * Called when the callback needs to get the result bundle from the form page.
   *
   * @param page The form page returning the result.
   * @param result The bundle holding the page result.
   */
  void onBundlePageResult(FormPage page, Bundle result);
}
